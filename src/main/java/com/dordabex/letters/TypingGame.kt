package com.dordabex.letters

/**
 * The text being typed, with its stress marks as indices into the clean text.
 *
 * [marked] is an earlier [markedText], as TextStore saved it.
 */
class TypingGame(marked: String, var autoSpace: Boolean) {

    enum class Result {
        /** The text changed. */
        TYPED,
        /** The key changed nothing. */
        UNCHANGED,
    }

    private val buffer = StringBuilder()
    private val marks = HashSet<Int>()

    init {
        val (clean, stressed) = Stress.parse(marked)
        buffer.append(clean)
        marks.addAll(stressed)
    }

    val text: String get() = buffer.toString()

    /** A copy, so a caller keeps the marks of the text it was given. */
    val stressed: Set<Int> get() = marks.toSet()

    val markedText: String get() = Stress.marked(text, marks)

    fun press(key: Key): Result {
        when (key) {
            Key.Backspace -> {
                if (buffer.isEmpty()) return Result.UNCHANGED
                truncate(buffer.length - 1)
            }
            Key.BackspaceWord -> {
                if (buffer.isEmpty()) return Result.UNCHANGED
                // The spaces and marks after the last word go with it.
                var end = buffer.length
                while (end > 0 && !buffer[end - 1].isLetter()) end--
                while (end > 0 && buffer[end - 1].isLetter()) end--
                truncate(end)
            }
            Key.Space -> {
                // No space at the start or after a space or newline, so the automatic space and a
                // habitual one don't double.
                if (buffer.isEmpty() || buffer.last() == ' ' || buffer.last() == '\n') return Result.UNCHANGED
                buffer.append(' ')
            }
            else -> {
                // Letters, Enter and the marks; with autoSpace a mark is followed by a space.
                val c = key.typedChar ?: return Result.UNCHANGED
                buffer.append(c)
                if (autoSpace && c in MARKS) buffer.append(' ')
            }
        }
        return Result.TYPED
    }

    /** Marks the vowel at [index] as stressed, or unmarks it; other indices change nothing. */
    fun toggleStress(index: Int) {
        if (index !in buffer.indices || !Letters.isVowel(buffer[index])) return
        if (!marks.remove(index)) marks.add(index)
    }

    /** Empties the text and its marks. */
    fun newRound() {
        buffer.clear()
        marks.clear()
    }

    /** Cuts the text at [length]; a removed letter's stress mark goes with it. */
    private fun truncate(length: Int) {
        buffer.setLength(length)
        marks.removeAll { it >= length }
    }

    private companion object {
        const val MARKS = ".,!?"
    }
}
