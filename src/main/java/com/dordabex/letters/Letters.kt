package com.dordabex.letters

/** Helpers for the Russian alphabet (uppercase, including `Ё`). */
object Letters {
    private val VOWELS = setOf('А', 'Е', 'Ё', 'И', 'О', 'У', 'Ы', 'Э', 'Ю', 'Я')

    /**
     * Uppercasing first makes lowercase vowels match too.
     */
    fun isVowel(c: Char): Boolean = c.uppercaseChar() in VOWELS

    /**
     * Any script's letter counts, so Latin letters are consonants here.
     */
    fun isConsonant(c: Char): Boolean = c.isLetter() && !isVowel(c)
}
