package com.dordabex.letters

/** Timing of the word erase while one pointer holds backspace. */
class WordEraseHold(private val firstDelayMs: Long, private val repeatMs: Long) {

    private var pointerId = -1
    private var nextAt: Long? = null

    /** Starts a hold for [pointerId], its first erase due after the first delay; false while another pointer holds. */
    fun begin(pointerId: Int, now: Long): Boolean {
        if (nextAt != null) return false
        this.pointerId = pointerId
        nextAt = now + firstDelayMs
        return true
    }

    /** The due time of the next erase, or null with no hold. */
    fun nextEraseAt(): Long? = nextAt

    /** True when a hold runs and its erase is due; the next one is then due [repeatMs] later. */
    fun elapse(now: Long): Boolean {
        val due = nextAt ?: return false
        if (now < due) return false
        nextAt = due + repeatMs
        return true
    }

    /** Ends the hold if [pointerId] owns it. */
    fun end(pointerId: Int): Boolean {
        if (nextAt == null || pointerId != this.pointerId) return false
        disable()
        return true
    }

    fun disable() {
        nextAt = null
        pointerId = -1
    }
}
