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

    /** The listener is called under the lock, so its calls come in the order of the changes. */
    @Synchronized
    fun begin() {
        if (++open == 1) listener?.onStateChanged(true)
    }

    @Synchronized
    fun end() {
        if (--open == 0) listener?.onStateChanged(false)
    }
}
