/*
 * Pairs a user's position with the time in milliseconds when it was sampled.
 */
package expo.modules.stardomaingamegl

internal data class ActorPose(val userId: Long, val position: ActorPoint, val atMillis: Double)
