package com.dordabex.letters

import org.json.JSONObject

/** The request that asks the speech service for a WAV of a text. */
object TtsRequest {

    /** The service's address, a setting: the JVM system property [BASE_PROPERTY] points it elsewhere. */
    private const val BASE_PROPERTY = "letters.tts.base"
    private const val DEFAULT_BASE = "https://tts.example"

    fun baseUrl(): String = System.getProperty(BASE_PROPERTY) ?: DEFAULT_BASE

    /** The path the request is posted to, and the one its signature covers. */
    fun canonicalPath(): String = "/snd/tts"

    /** JSON body: the text, stress marks included, and the voice's name on the service. */
    fun body(text: String, speaker: TtsSpeaker): String =
        JSONObject().put("text", text).put("speaker", speaker.wireName).toString()
}
