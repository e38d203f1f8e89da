/*
 * Rounds an angle to a Long key in units of 1e-5, with halves rounded away from zero.
 */
package expo.modules.stardomaingamegl

import kotlin.math.floor

fun runtimeVisibilityAngleKey(angle: Double): Long {
  val scaled = angle * 100_000.0
  return (if (scaled < 0.0) -floor(-scaled + 0.5) else floor(scaled + 0.5)).toLong()
}
