/*
 * Describes a frame animation on a grid of columns and rows, with its frame rate and starting
 * frame.
 */
package expo.modules.stardomaingamegl

data class RuntimeAnimation(
  val columns: Int,
  val rows: Int,
  val frameCount: Int,
  val fps: Float,
  val startFrame: Int,
)
