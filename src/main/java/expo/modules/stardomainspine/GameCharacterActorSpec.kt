/*
 * Immutable placement of one character actor: skin, position, scale, anchor mode and animation
 * offset.
 */
package expo.modules.stardomainspine

data class GameCharacterActorSpec(
  val anchorMode: GameCharacterAnchorMode,
  val animationOffsetMs: Float,
  val key: String,
  val scale: Float,
  val skin: String,
  val x: Float,
  val y: Float
)
