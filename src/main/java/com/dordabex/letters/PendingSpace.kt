package com.dordabex.letters

/** The space that ends the text, which the card underlines until the next letter. */
object PendingSpace {

    /** Index of the space that ends [text], or -1 when it doesn't end with a space. */
    fun indexOf(text: String): Int = if (text.endsWith(' ')) text.length - 1 else -1
}
