/*
 * Snapshot of render state whose elapsed times are projected forward from the moment it was
 * observed, so a reader can use it at any later instant.
 */
package expo.modules.stardomainspine

import kotlin.math.min

data class DtsRenderState(
    val ghostRoom: Int = 0,
    val observedAtNanos: Long = System.nanoTime(),
    val paused: Boolean = false,
    val performanceTestId: String? = null,
    val phase: DtsPhase = DtsPhase.BETTING,
    val phaseElapsedMs: Float = 0f,
    val animationElapsedMs: Float = 0f,
    val animationObservedAtNanos: Long = observedAtNanos,
    val selectedRoom: Int = 0,
    val scene: DtsSceneSpec = DtsSceneSpec(
        configuredAtNanos = System.nanoTime(),
        ghostRoute = emptyList(),
        members = emptyList(),
        own = null,
        roundKey = "",
        spectators = emptyList(),
    ),
) {
    fun projectedElapsedMs(nowNanos: Long): Float {
        // A paused state reports only the stored time, and a clock earlier than the snapshot
        // counts as zero; e.g. 1000 ms stored and observed 500_000_000 ns ago gives 1500, capped
        // at the phase's duration.
        val liveElapsed = if (paused) 0f else ((nowNanos - observedAtNanos).coerceAtLeast(0L) / 1_000_000f)
        return min(phaseDurationMs(phase), phaseElapsedMs + liveElapsed)
    }

    fun projectedAnimationElapsedMs(nowNanos: Long): Float {
        // Unlike the phase time, this value is never capped.
        val liveElapsed = if (paused) 0f else ((nowNanos - animationObservedAtNanos).coerceAtLeast(0L) / 1_000_000f)
        return animationElapsedMs + liveElapsed
    }
}
