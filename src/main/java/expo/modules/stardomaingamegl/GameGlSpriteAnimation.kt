/*
 * Describes a sprite-sheet animation: grid size, frame rate and frame range.
 */
package expo.modules.stardomaingamegl

data class GameGlSpriteAnimation(
  val columns: Int,
  val fps: Float,
  val frameCount: Int,
  val rows: Int,
  val startFrame: Int,
)
