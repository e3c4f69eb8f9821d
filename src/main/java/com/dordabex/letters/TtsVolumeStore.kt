package com.dordabex.letters

import android.content.Context

/** The word volume in percent; "settings" prefs, tts_ key. */
class TtsVolumeStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadVolume(): Int = prefs.getInt(KEY_VOLUME, DEFAULT_VOLUME)

    fun saveVolume(percent: Int) {
        prefs.edit().putInt(KEY_VOLUME, percent).apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_VOLUME = "tts_word_volume"
        /** 20 %, like SettingsDialogView's default and TtsClient's 0.2f. */
        const val DEFAULT_VOLUME = 20
    }
}
