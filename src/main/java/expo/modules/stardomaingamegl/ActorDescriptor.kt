/*
 * Describes one actor to draw: identity, display text, position, visibility and shield state, plus
 * an optional route.
 */
package expo.modules.stardomaingamegl

data class ActorDescriptor(
    val userId: Long,
    val nickname: String,
    val avatarUri: String?,
    val position: ActorPoint,
    val hidden: Boolean = false,
    val self: Boolean = false,
    val investedText: String? = null,
    val shield: Boolean = false,
    val shieldSeconds: Int? = null,
    val route: ActorRoute? = null,
)
