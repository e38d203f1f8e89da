/*
 * Tracks a capture's progress as a value from 0 to 1900 across its client-time window. After a
 * suppressed call, or once consumed is set, it returns 1900.
 */
package expo.modules.stardomaingamegl

class ActorCapture(
    val spec: ActorCaptureSpec,
    val actor: ActorDescriptor,
    val point: ActorPoint,
) {
    var consumed = false
    private var previousElapsed = 0f

    // Elapsed value never moves backwards between calls.
    fun elapsed(now: Double, suppressed: Boolean): Float {
        if (suppressed) consumed = true
        val span = spec.endsAtClientMillis - spec.startedAtClientMillis
        // A zero or negative span also gives 1900; halfway through the window gives 950.
        val raw = if (consumed || span <= 0.0) 1900f else (((now - spec.startedAtClientMillis) / span).coerceIn(0.0, 1.0) * 1900.0).toFloat()
        previousElapsed = maxOf(previousElapsed, raw)
        return previousElapsed
    }
}
