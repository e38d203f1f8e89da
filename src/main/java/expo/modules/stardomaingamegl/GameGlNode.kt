/*
 * The base of the scene's nodes: an id, a draw order and an optional parent id.
 */
package expo.modules.stardomaingamegl

abstract class GameGlNode(
  open val id: String,
  open val zIndex: Int,
  val parentId: String? = null,
)
