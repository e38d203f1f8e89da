package expo.modules.stardomainspine

/**
 * One timed 2D key with the easing toward the next.
 */
internal data class VectorKeyframe(
  val curve: TimelineCurve?,
  val time: Float,
  val x: Float,
  val y: Float
)
