/*
 * Describes one animated instance's skin, animation, origin, scale and start offset.
 */
package expo.modules.stardomainspine

internal data class FlightInstanceSpec(
  val animationName: String,
  val key: String,
  val originX: Float,
  val originY: Float,
  val scale: Float,
  val skinName: String,
  val startOffsetSeconds: Float,
)
