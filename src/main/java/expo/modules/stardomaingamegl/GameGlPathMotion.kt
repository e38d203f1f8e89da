/*
 * Immutable settings for moving something along a polyline of points.
 */
package expo.modules.stardomaingamegl

data class GameGlPathMotion(
    val loop: Boolean,
    val pingPong: Boolean,
    val points: List<GameGlPoint>,
    val speed: Float,
    val startOffsetMs: Float,
)
