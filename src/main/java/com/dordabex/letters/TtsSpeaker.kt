package com.dordabex.letters

/** The two voices: their name on the speech service and their label in the settings. */
enum class TtsSpeaker(val wireName: String, val labelRes: Int) {
    XENIA("xenia", R.string.tts_speaker_xenia),
    EUGENE("eugene", R.string.tts_speaker_eugene);

    companion object {
        val DEFAULT = XENIA
    }
}
