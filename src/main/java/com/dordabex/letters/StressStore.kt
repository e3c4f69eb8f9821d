/*
 * Saves and loads the stress-mode flag in the "session" preferences file, not in "settings". The
 * mode is off when nothing has been stored.
 */
package com.dordabex.letters

import android.content.Context

class StressStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadMode(): Boolean {
        return prefs.getBoolean(KEY_MODE, DEFAULT_MODE)
    }

    fun saveMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MODE, enabled).apply()
    }

    private companion object {
        const val PREFS = "session"
        const val KEY_MODE = "stress_mode"
        const val DEFAULT_MODE = false
    }
}
