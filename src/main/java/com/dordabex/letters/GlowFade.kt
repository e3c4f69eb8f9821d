package com.dordabex.letters

/** Each key's redness, moving linearly toward red or rest, a full swing taking [fadeMs]. */
class GlowFade(private val fadeMs: Long) {

    private class State(var value: Float, var target: Float, var at: Long)

    private val states = HashMap<Key, State>()

    /** The key's redness in 0..1 at [now], moving toward 1 while [red] and back to 0 after. */
    fun redness(key: Key, red: Boolean, now: Long): Float {
        val target = if (red) 1f else 0f
        val state = states.getOrPut(key) { State(0f, 0f, now) }
        val step = (now - state.at).toFloat() / fadeMs
        state.value = if (state.value < target) minOf(target, state.value + step) else maxOf(target, state.value - step)
        state.target = target
        state.at = now
        return state.value
    }

    /** True while any key has not reached its target. */
    fun hasActiveFade(): Boolean = states.values.any { it.value != it.target }

    /** Forgets every key. */
    fun reset() {
        states.clear()
    }
}
