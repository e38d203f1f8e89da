/*
 * Holds one sprite of the scene as immutable data: which texture region to draw, where and how
 * large, its anchor, rotation, tint, alpha and blend mode, plus optional animation, path motion
 * and pulse. The id and zIndex are passed to GameGlNode.
 */
package expo.modules.stardomaingamegl

internal data class GameGlSpriteNode(
    override val id: String,
    override val zIndex: Int,
    val alpha: Float,
    val anchorX: Float,
    val anchorY: Float,
    val animation: GameGlSpriteAnimation?,
    val blendMode: GameGlBlendMode,
    val frameRow: Int,
    val height: Float,
    val motion: GameGlPathMotion?,
    val pulse: GameGlPulse?,
    val rotationDegrees: Float,
    val sourceHeight: Float?,
    val sourceWidth: Float?,
    val sourceX: Float,
    val sourceY: Float,
    val textureId: String,
    val tint: GameGlColor,
    val visible: Boolean,
    val width: Float,
    val x: Float,
    val y: Float
) : GameGlNode(id, zIndex)
