/*
 * A point in the scene's 1080x2400 design space, y growing downwards.
 */
package expo.modules.stardomainspine

data class DtsPoint(
  val x: Float,
  val y: Float,
)
