package com.dordabex.letters

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Registers the device's public key with the speech service. */
class DeviceRegistry {

    /** The service's answer: its HTTP status and the "detail" of a JSON error body, if any. */
    class Response(val status: Int, val detail: String?)

    /** Posts the key and its chain to /snd/register; null when no answer came. */
    fun register(deviceID: String, publicKeyPem: String, chainPem: List<String>): Response? {
        val body = JSONObject()
            .put("device_id", deviceID)
            .put("public_key", publicKeyPem)
            .put("attestation_chain", JSONArray(chainPem))
            .toString().toByteArray(Charsets.UTF_8)
        return try {
            val connection = URL(TtsRequest.baseUrl() + PATH).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                val error = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                Response(status, error?.let { runCatching { JSONObject(it).optString("detail", null) }.getOrNull() })
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "registration request failed: ${e.message}")
            null
        }
    }

    private companion object {
        const val TAG = "DeviceRegistry"
        const val PATH = "/snd/register"
        const val TIMEOUT_MS = 20_000
    }
}
