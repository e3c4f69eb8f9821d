package com.dordabex.letters

/**
 * Parpadeo del marcador de espacio: ciclo de [CYCLE_MS], visible durante la primera
 * fase de [PHASE_MS].
 */
object SpaceBlink {

    const val PHASE_MS = 500L
    /**
     * E.g. 1250 ms → 250 → visible; 1750 → 750 → hidden.
     */
    const val CYCLE_MS = PHASE_MS * 2

    /** Si en [elapsedMs] el punto del espacio debe dibujarse. */
    fun isVisible(elapsedMs: Long): Boolean = (elapsedMs % CYCLE_MS) < PHASE_MS
}
