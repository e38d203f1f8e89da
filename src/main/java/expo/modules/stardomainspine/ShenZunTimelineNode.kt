/*
 * Holds one timeline node: base anchor, angle, opacity, position, scale and size values, each with
 * an optional matching track, plus an active flag, child ints and an optional sprite name.
 */
package expo.modules.stardomainspine

internal data class ShenZunTimelineNode(
  val active: Boolean,
  val anchorX: Float,
  val anchorXTrack: ScalarTrack?,
  val anchorY: Float,
  val anchorYTrack: ScalarTrack?,
  val angle: Float,
  val angleTrack: ScalarTrack?,
  val children: IntArray,
  val height: Float,
  val opacity: Float,
  val opacityTrack: ScalarTrack?,
  val positionTrack: VectorTrack?,
  val positionX: Float,
  val positionY: Float,
  val scaleX: Float,
  val scaleXTrack: ScalarTrack?,
  val scaleY: Float,
  val scaleYTrack: ScalarTrack?,
  val sprite: String?,
  val width: Float
)
