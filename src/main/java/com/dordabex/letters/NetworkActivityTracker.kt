package com.dordabex.letters

/** Counts the requests under way; [isActive] while any is open, from any thread. */
class NetworkActivityTracker {

    fun interface OnStateChanged {
        fun onStateChanged(active: Boolean)
    }

    private var open = 0
    private var listener: OnStateChanged? = null

    val isActive: Boolean
        @Synchronized get() = open > 0

    fun setOnStateChanged(l: OnStateChanged?) {
        listener = l
    }

    fun begin() {
        // The listener hears only the change from idle to active.
        if (synchronized(this) { ++open == 1 }) listener?.onStateChanged(true)
    }

    fun end() {
        if (synchronized(this) { --open == 0 }) listener?.onStateChanged(false)
    }
}
