/*
 * Saves and loads the mute flag under its own key in the "settings" preferences file, which
 * SignatureState also uses. When nothing is stored, sound counts as muted.
 */
package com.dordabex.letters

import android.content.Context

class SoundStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadMuted(): Boolean {
        return prefs.getBoolean(KEY_MUTED, DEFAULT_MUTED)
    }

    fun saveMuted(muted: Boolean) {
        prefs.edit().putBoolean(KEY_MUTED, muted).apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_MUTED = "sound_muted"
        const val DEFAULT_MUTED = true
    }
}
