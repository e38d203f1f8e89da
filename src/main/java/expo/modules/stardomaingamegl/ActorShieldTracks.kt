/*
 * Produces the shield's animation curves from an elapsed value: a looping pulse, a glint sweep and
 * an orbit angle in degrees, plus keyframe opacity lookups.
 */
package expo.modules.stardomaingamegl

import kotlin.math.cos

object ActorShieldTracks {
  private val glintTimes = floatArrayOf(0.0f, 0.08f, 0.38f, 0.68f, 1.0f)
  private val glintValues = floatArrayOf(0.0f, 0.18f, 0.86f, 0.20f, 0.0f)
  private val starTimes = floatArrayOf(0.0f, 0.36f, 0.46f, 0.58f, 1.0f)
  private val starValues = floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f)

  fun pulse(elapsed: Double, animated: Boolean): Float =
    if (!animated) {
      0.5f
    } else {
      // Raised cosine over a 2760 cycle: elapsed 1380 gives phase 0.5 and pulse 1, while 0 and
      // 2760 give 0.
      val phase = (elapsed.coerceAtLeast(0.0) % 2760.0) / 2760.0
      ((1.0 - cos(phase * 2.0 * Math.PI)) * 0.5).toFloat()
    }

  fun glint(elapsed: Double, active: Boolean, reduceMotion: Boolean): Float {
    if (reduceMotion) return 0.44f
    if (!active) return 0.0f
    // Cycles every 2730 but divides by 2300, so phase reaches 1 at 2300 and holds there; elapsed
    // 575 gives phase 0.25 and a cubic ease-in-out value of 0.0625.
    val phase =
      ((elapsed.coerceAtLeast(0.0) % 2730.0) / 2300.0)
        .coerceAtMost(1.0)
        .toFloat()
    return if (phase < 0.5f) {
      4.0f * phase * phase * phase
    } else {
      val inverse = 2.0f - 2.0f * phase
      1.0f - (inverse * inverse * inverse) / 2.0f
    }
  }

  fun orbit(elapsed: Double, animated: Boolean): Float =
    if (!animated) {
      0.0f
    } else {
      ((elapsed.coerceAtLeast(0.0) % 5600.0) / 5600.0 * 360.0).toFloat()
    }

  fun glintOpacity(progress: Float): Float =
    ActorCaptureTracks.value(progress, glintTimes, glintValues)

  fun starOpacity(progress: Float): Float =
    ActorCaptureTracks.value(progress, starTimes, starValues)
}
