package com.dordabex.letters

import android.content.Context

/** The chosen voice; shares the "settings" prefs file, its key carries the tts_ prefix. */
class TtsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** [TtsSpeaker.DEFAULT] until one is saved, and for a stored value that names no voice. */
    fun loadSpeaker(): TtsSpeaker {
        val name = prefs.getString(KEY_SPEAKER, null)
        return TtsSpeaker.entries.firstOrNull { it.name == name } ?: TtsSpeaker.DEFAULT
    }

    fun saveSpeaker(speaker: TtsSpeaker) {
        prefs.edit().putString(KEY_SPEAKER, speaker.name).apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_SPEAKER = "tts_speaker"
    }
}
