/*
 * Persists one boolean setting in private shared preferences, returning true until a value is
 * saved; apply writes to disk in the background, but later reads in this process see the new value
 * at once.
 */
package com.dordabex.letters

import android.content.Context

class AutoSpaceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadAutoSpace(): Boolean = prefs.getBoolean(KEY_AUTO_SPACE, DEFAULT_AUTO_SPACE)

    fun saveAutoSpace(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SPACE, enabled).apply()
    }

    private companion object {
        private const val PREFS = "settings"
        private const val KEY_AUTO_SPACE = "space_after_punctuation"
        private const val DEFAULT_AUTO_SPACE = true
    }
}
