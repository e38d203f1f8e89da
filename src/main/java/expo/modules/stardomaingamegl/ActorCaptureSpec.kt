/*
 * Holds one capture's key, user, position and client-time window, with an optional actor attached.
 */
package expo.modules.stardomaingamegl

data class ActorCaptureSpec(
    val key: String,
    val userId: Long,
    val position: ActorPoint,
    val startedAtClientMillis: Double,
    val endsAtClientMillis: Double,
    val actor: ActorDescriptor? = null,
)
