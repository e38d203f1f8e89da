/*
 * One spectator, placed at a point with its own animation offset.
 */
package expo.modules.stardomainspine

data class DtsSpectatorSpec(
    val animationOffsetMs: Float,
    val key: String,
    val position: DtsPoint,
)
