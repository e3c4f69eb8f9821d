package com.dordabex.letters

/** Lets a key's clip start only once its previous start has played out. */
class PlaybackGate {

    private val endsAt = HashMap<Char, Long>()

    /** False while the last clip started for [c] is still playing; else records this start. */
    @Synchronized
    fun tryStart(c: Char, durationMs: Long, now: Long): Boolean {
        if (now < (endsAt[c] ?: Long.MIN_VALUE)) return false
        endsAt[c] = now + durationMs
        return true
    }

    @Synchronized
    fun cancel(c: Char) {
        endsAt.remove(c)
    }
}
