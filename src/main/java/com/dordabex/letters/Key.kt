package com.dordabex.letters

/** A key press on the keyboard. */
sealed class Key {
    /**
     * Null for keys that insert no character, such as Backspace and BackspaceWord.
     */
    abstract val typedChar: Char?

    /** A single letter key. */
    data class Letter(val c: Char) : Key() {
        override val typedChar get() = c
    }

    object Space : Key() { override val typedChar = ' ' }
    object Backspace : Key() { override val typedChar: Char? = null }
    /** Deletes the previous word. */
    object BackspaceWord : Key() { override val typedChar: Char? = null }

    /** Punctuation keys. */
    object Period : Key() { override val typedChar = '.' }
    object Comma : Key() { override val typedChar = ',' }
    object Exclamation : Key() { override val typedChar = '!' }
    object Question : Key() { override val typedChar = '?' }

    /** Newline / Enter. */
    object Enter : Key() { override val typedChar = '\n' }
}
