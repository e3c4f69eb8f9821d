package com.dordabex.letters

/** Marca de acento en el texto: `+` justo delante de la letra tónica. */
object Stress {

    const val MARK = '+'

    /** Texto con cada acento precedido por [MARK]. */
    fun marked(text: String, marks: Set<Int>): String =
        markedRange(text, marks, 0, text.length)

    /** Como [marked], pero solo para el tramo `[start, end)`. */
    fun markedRange(text: String, marks: Set<Int>, start: Int, end: Int): String {
        // Bounds are clamped to the text.
        val a = start.coerceIn(0, text.length)
        val b = end.coerceIn(0, text.length)
        return buildString(b - a + 2) {
            for (i in a until b) {
                // Indices refer to the unmarked text; marks outside the range are ignored.
                if (i in marks) append(MARK)
                append(text[i])
            }
        }
    }

    /**
     * Texto con marcas → texto limpio más conjunto de índices acentuados.
     *
     * Un `+` que no antecede a una letra se conserva como carácter normal
     * (`C++` queda igual).
     */
    fun parse(marked: String): Pair<String, Set<Int>> {
        val text = StringBuilder(marked.length)
        val marks = mutableSetOf<Int>()
        var pending = false
        for (c in marked) {
            when {
                c == MARK -> {
                    // "++а" → "+а" with marks {1}: the first + is kept as text.
                    if (pending) text.append(MARK) // el anterior no antecedía a una letra
                    pending = true
                }
                pending && c.isLetter() -> {
                    // The index is the letter's position in the clean text, so marked() rebuilds
                    // the input: "x+бы" → ("xбы", {1}).
                    marks.add(text.length)
                    text.append(c)
                    pending = false
                }
                else -> {
                    if (pending) text.append(MARK) // el pendiente era un carácter de verdad
                    text.append(c)
                    pending = false
                }
            }
        }
        // A trailing + is kept as text.
        if (pending) text.append(MARK)
        return text.toString() to marks
    }
}
