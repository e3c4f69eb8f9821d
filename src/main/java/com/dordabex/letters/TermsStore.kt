package com.dordabex.letters

import android.content.Context

/** Persists whether the user has accepted the terms (one flag, own namespace). */
class TermsStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns false until markAccepted has run. apply() updates the in-memory value at once, so
     * this sees it immediately.
     */
    fun isAccepted(): Boolean = prefs.getBoolean(KEY_ACCEPTED, DEFAULT_ACCEPTED)

    fun markAccepted() {
        prefs.edit().putBoolean(KEY_ACCEPTED, true).apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_ACCEPTED = "terms_accepted"
        const val DEFAULT_ACCEPTED = false
    }
}
