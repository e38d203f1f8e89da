/*
 * Maps linear progress to eased progress, using either a cubic Bézier given as control points or a
 * named curve. Unknown or absent names fall back to linear. Progress is clamped to 0..1 first.
 */
package expo.modules.stardomainspine

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

internal fun timelineEasing(progress: Float, curve: TimelineCurve?): Float {
  val t = progress.coerceIn(0f, 1f)
  // The values are x1, y1, x2, y2, and the end points are fixed at (0,0) and (1,1). When present
  // they take precedence over the name.
  curve?.bezier?.let { values ->
    val control1X = values[0]
    val control2X = values[2]
    val control1Y = values[1]
    val control2Y = values[3]
    var lower = 0f
    var upper = 1f
    // Bisect for the curve parameter whose x coordinate matches t
    repeat(10) {
      // Ten halvings narrow the parameter to within 1/1024. This works only if x rises along the
      // curve.
      val midpoint = (lower + upper) / 2f
      if (cubicCoordinate(midpoint, control1X, control2X) < t) {
        lower = midpoint
      } else {
        upper = midpoint
      }
    }
    return cubicCoordinate((lower + upper) / 2f, control1Y, control2Y)
  }
  // For example, quadOut at t=0.5 gives 0.75. constant returns 0, so a track holds the earlier
  // key's value until the next key.
  return when (curve?.name) {
    "sineIn" -> 1f - cos(t * Math.PI.toFloat() / 2f)
    "sineOut" -> sin(t * Math.PI.toFloat() / 2f)
    "sineInOut" -> -(cos(Math.PI.toFloat() * t) - 1f) / 2f
    "quadIn" -> t * t
    "quadOut" -> t * (2f - t)
    "quadInOut" -> if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
    "cubicIn" -> t.pow(3)
    "cubicOut" -> 1f + (t - 1f).pow(3)
    "cubicInOut" -> if (t < 0.5f) 4f * t.pow(3) else (t - 1f) * (2f * t - 2f).pow(2) + 1f
    "expoIn" -> if (t == 0f) 0f else 2f.pow(10f * t - 10f)
    "expoOut" -> if (t == 1f) 1f else 1f - 2f.pow(-10f * t)
    "constant" -> 0f
    else -> t
  }
}

private fun cubicCoordinate(value: Float, control1: Float, control2: Float): Float {
  val inverse = 1f - value
  // One coordinate of a cubic Bézier whose first point is 0 and last is 1, so the final term has a
  // coefficient of 1.
  return 3f * inverse * inverse * value * control1 + 3f * inverse * value * value * control2 + value * value * value
}
