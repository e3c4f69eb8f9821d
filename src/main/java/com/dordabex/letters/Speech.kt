package com.dordabex.letters

/** Recortes de texto para leer en voz alta: una palabra o una oración. */
object Speech {

    /** Símbolos que cierran una oración. */
    private val SENTENCE_ENDS = setOf('.', '!', '?', '\n')

    /**
     * Rango de la palabra donde cae el símbolo de [index], o null si caemos en un
     * espacio, signo u otro símbolo. Bordes `[inicio, fin]` incluidos.
     */
    fun wordRange(text: String, index: Int): IntRange? {
        // Out-of-range indices, empty text included, give null.
        if (index !in text.indices || !text[index].isLetter()) return null
        var start = index
        while (start > 0 && text[start - 1].isLetter()) start--
        var end = index
        // Only letters count, so digits, apostrophes and hyphens split words: in "don't", index 0
        // gives 0..2.
        while (end + 1 < text.length && text[end + 1].isLetter()) end++
        return start..end
    }

    /** Palabra donde cae [index], o vacío si caemos en un espacio, signo u otro símbolo. */
    fun wordAround(text: String, index: Int): String =
        wordRange(text, index)?.let { text.substring(it) }.orEmpty()

    /**
     * Oración donde cae el símbolo de [index], incluido su signo final si lo hay.
     * En un signo de puntuación se lee la oración que termina ahí, no la siguiente.
     */
    fun sentenceRange(text: String, index: Int): IntRange? {
        if (index !in text.indices) return null
        var start = index
        // Stops just after the previous end mark, so a leading space remains; sentenceAround trims
        // it.
        while (start > 0 && text[start - 1] !in SENTENCE_ENDS) start--
        var end = index
        // On an end mark the range stops there, so the sentence it closes is read. With no closing
        // mark the range runs to the text end.
        if (text[index] !in SENTENCE_ENDS) {
            while (end + 1 < text.length && text[end + 1] !in SENTENCE_ENDS) end++
            if (end + 1 < text.length) end++ // el símbolo final de la oración
        }
        return start..end
    }

    /** Oración donde cae [index], lista para hablar. */
    fun sentenceAround(text: String, index: Int): String =
        sentenceRange(text, index)?.let { text.substring(it).trim() }.orEmpty()
}
