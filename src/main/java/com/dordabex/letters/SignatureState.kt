/*
 * Keeps three values in the "settings" preferences file: whether a signature is required (off by
 * default), a device identifier created on first request, and the time of the last probe in
 * milliseconds.
 */
package com.dordabex.letters

import android.content.Context
import java.util.UUID

class SignatureState(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadSignatureRequired(): Boolean {
        return prefs.getBoolean(KEY_SIGNATURE_REQUIRED, DEFAULT_SIGNATURE_REQUIRED)
    }

    fun saveSignatureRequired(required: Boolean) {
        prefs.edit().putBoolean(KEY_SIGNATURE_REQUIRED, required).apply()
    }

    fun deviceID(): String {
        // Returns the stored identifier if there is one. Otherwise it makes a random UUID, stores
        // it and returns it, so later calls return the same value.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val next = UUID.randomUUID().toString()
        // commit en vez de apply: escritura síncrona.
        prefs.edit().putString(KEY_DEVICE_ID, next).commit()
        return next
    }

    /**
     * Returns 0 when no probe time has been saved.
     */
    fun loadLastProbeAt(): Long = prefs.getLong(KEY_LAST_PROBE_AT, 0L)

    fun saveLastProbeAt(atMillis: Long) {
        prefs.edit().putLong(KEY_LAST_PROBE_AT, atMillis).apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_SIGNATURE_REQUIRED = "tts_signature_required"
        const val KEY_DEVICE_ID = "tts_device_id"
        const val KEY_LAST_PROBE_AT = "tts_last_probe_at"
        const val DEFAULT_SIGNATURE_REQUIRED = false
    }
}
