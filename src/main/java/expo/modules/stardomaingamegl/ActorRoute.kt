/*
 * Moves an actor along a polyline at constant speed: segment lengths are computed once at
 * construction, and positionAt maps elapsed server time to a distance along them.
 */
package expo.modules.stardomaingamegl

import kotlin.math.hypot

class ActorRoute(val points: List<ActorPoint>, val startedAtMillis: Double, val durationMs: Double) {
    /**
     * One Euclidean length per segment, so fewer than two points give an empty array and a zero
     * total.
     */
    private val lengths = FloatArray(maxOf(0, points.size - 1)) { index ->
        hypot((points[index + 1].x - points[index].x).toDouble(), (points[index + 1].y - points[index].y).toDouble()).toFloat()
    }
    private val length = lengths.sum()
    fun positionAt(serverNow: Double, fallback: ActorPoint): ActorPoint {
        if (points.isEmpty()) return fallback
        if (points.size == 1 || durationMs <= 0 || length <= 0f) return points.last()
        val progress = ((serverNow - startedAtMillis) / durationMs).coerceIn(0.0, 1.0).toFloat()
        var remaining = progress * length
        var traversed = 0f
        // Walk the segments until the travelled distance falls inside one, then interpolate within it.
        lengths.forEachIndexed { index, segment ->
            if (traversed + segment >= remaining) {
                // Example: segments of 3 and 1 with progress 0.5 give remaining 2, which lands in
                // the first segment at fraction 2/3; a zero-length segment snaps to its end point.
                val fraction = if (segment <= 0f) 1f else (remaining - traversed) / segment
                val from = points[index]; val to = points[index + 1]
                return ActorPoint(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction)
            }
            traversed += segment
        }
        return points.last()
    }
}
