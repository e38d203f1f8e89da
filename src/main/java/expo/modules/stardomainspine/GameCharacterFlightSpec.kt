/*
 * Immutable description of one flight: its key, optional actor key, skin, animation, origin, scale
 * and start offset.
 */
package expo.modules.stardomainspine

data class GameCharacterFlightSpec(
    val actorKey: String?,
    val animation: String,
    val key: String,
    val originX: Float,
    val originY: Float,
    val scale: Float,
    val skin: String,
    val startOffsetMs: Float,
)
