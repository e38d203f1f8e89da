/*
 * Evaluates eased values between keys, which must be sorted by time, and holds the first or last
 * value outside their range.
 */
package expo.modules.stardomainspine

import kotlin.math.max

internal data class ScalarTrack(val keys: List<ScalarKeyframe>) {
  fun evaluate(time: Float, fallback: Float): Float {
    if (keys.isEmpty()) return fallback
    if (time < keys.first().time) return keys.first().value
    if (time >= keys.last().time) return keys.last().value
    for (index in 0 until keys.lastIndex) {
      val current = keys[index]
      val next = keys[index + 1]
      if (time < next.time) {
        // The floor guards against two keys at the same time. For example, keys at 1 and 3 with
        // values 0 and 10, read at time 2, give progress 0.5, eased by the first key's curve.
        val span = max(0.000001f, next.time - current.time)
        val progress = timelineEasing((time - current.time) / span, current.curve)
        return current.value + (next.value - current.value) * progress
      }
    }
    return fallback
  }
}
