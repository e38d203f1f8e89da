/*
 * Immutable scene produced by GameGlSceneParser.parseScene, with nodes already sorted by zIndex.
 */
package expo.modules.stardomaingamegl

data class GameGlSceneSpec(
  val clearColor: GameGlColor,
  val designHeight: Float,
  val designWidth: Float,
  val fit: GameGlFit,
  val id: String,
  val nodes: List<GameGlNode>,
  val textures: List<GameGlTextureSpec>
)
