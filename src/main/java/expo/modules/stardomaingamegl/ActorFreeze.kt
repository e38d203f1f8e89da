/*
 * Records a frozen actor's key, user, position and buffer in milliseconds.
 */
package expo.modules.stardomaingamegl

data class ActorFreeze(
    val key: String,
    val userId: Long,
    val position: ActorPoint,
    val bufferMs: Double,
)
