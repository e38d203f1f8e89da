/*
 * Optional named or bezier easing for a keyframe segment.
 */
package expo.modules.stardomainspine

internal data class TimelineCurve(
  val name: String? = null,
  val bezier: FloatArray? = null
)
