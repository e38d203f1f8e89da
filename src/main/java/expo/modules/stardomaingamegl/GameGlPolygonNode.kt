/*
 * Scene node describing a colored polygon by its outline points, with a visibility flag.
 */
package expo.modules.stardomaingamegl

data class GameGlPolygonNode(
    override val id: String,
    override val zIndex: Int,
    val color: GameGlColor,
    val points: List<GameGlPoint>,
    val visible: Boolean,
) : GameGlNode(id, zIndex, null)
