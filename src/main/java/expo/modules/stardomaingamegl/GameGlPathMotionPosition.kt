/*
 * Computes where an object following a GameGlPathMotion sits at a given elapsed time. It measures
 * each segment and converts the total length into a one-way travel time using speed. It then maps
 * the shifted time onto a cycle and walks the segments to interpolate the final point.
 */
package expo.modules.stardomaingamegl

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Returns the point on the path reached after [elapsedMs], honoring loop and ping-pong modes. */
fun GameGlPathMotion.positionAt(elapsedMs: Float): GameGlPoint {
    // With fewer than two points or no positive speed there is no motion; an empty path yields the
    // origin.
    if (points.size < 2 || speed <= 0f) {
        return points.firstOrNull() ?: GameGlPoint(0f, 0f)
    }

    val segmentLengths = FloatArray(points.size - 1)
    var oneWayLength = 0f
    for (index in segmentLengths.indices) {
        val start = points[index]
        val end = points[index + 1]
        segmentLengths[index] = hypot(end.x - start.x, end.y - start.y)
        oneWayLength += segmentLengths[index]
    }
    if (oneWayLength <= 0f) {
        return points.first()
    }

    // Speed is length per second: a path of length 70 at speed 35 takes 2000 ms one way.
    val oneWayDuration = oneWayLength / speed * 1_000f
    val cycleDuration = if (pingPong) oneWayDuration * 2f else oneWayDuration
    val adjustedMs = max(0f, elapsedMs + startOffsetMs)
    // Without loop the time clamps at the cycle end, so the point rests at the last point, or back
    // at the first point for ping-pong.
    val cycleMs = if (loop) adjustedMs % cycleDuration else min(adjustedMs, cycleDuration)
    // The second half of a ping-pong cycle runs backward: with a 2000 ms leg, 2500 ms maps to 1500
    // ms.
    val segmentElapsedMs = if (pingPong && cycleMs > oneWayDuration) {
        cycleDuration - cycleMs
    } else {
        cycleMs
    }
    // Example: points (0,0), (30,0), (30,40) at 1500 of 2000 ms gives 52.5 of length 70, which is
    // 22.5 into the second segment, so (30, 22.5).
    var remaining = (segmentElapsedMs / oneWayDuration).coerceIn(0f, 1f) * oneWayLength

    for (index in segmentLengths.indices) {
        val length = segmentLengths[index]
        val start = points[index]
        val end = points[index + 1]
        val isLastSegment = index == segmentLengths.lastIndex
        // The last segment takes any rounding left over in remaining, so the loop normally returns
        // from here.
        if (remaining <= length || isLastSegment) {
            val progress = if (length <= 0f) 0f else (remaining / length).coerceIn(0f, 1f)
            return GameGlPoint(
                x = start.x + (end.x - start.x) * progress,
                y = start.y + (end.y - start.y) * progress,
            )
        }
        remaining -= length
    }
    return points.last()
}
