package com.dordabex.letters

import android.content.Context

/**
 * Persists the editor text under one key in its own SharedPreferences namespace.
 */
class TextStore(context: Context) {

    /**
     * The application context keeps the prefs from holding a reference to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The last saved text, or an empty string if nothing has been saved yet. */
    fun load(): String = prefs.getString(KEY_TEXT, "") ?: ""

    fun save(text: String) {
        // apply() writes to disk asynchronously. A load() in the same process returns the new text
        // right away.
        prefs.edit().putString(KEY_TEXT, text).apply()
    }

    private companion object {
        const val PREFS = "session"
        const val KEY_TEXT = "text"
    }
}
