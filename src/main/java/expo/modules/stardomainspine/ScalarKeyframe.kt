/*
 * One key of a scalar track: a value at a time, plus the curve that eases toward the next key.
 */
package expo.modules.stardomainspine

internal data class ScalarKeyframe(
  val curve: TimelineCurve?,
  val time: Float,
  val value: Float,
)
