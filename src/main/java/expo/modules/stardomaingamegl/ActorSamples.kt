/*
 * Holds one decoded samples block: timestamped player poses, removals, capture freezes and
 * releases, tagged with an epoch and generation.
 */
package expo.modules.stardomaingamegl

internal data class ActorSamples(
    val epoch: String,
    val generation: Long,
    val reset: Boolean,
    val offsetMillis: Double,
    val players: List<ActorPose>,
    val removedUserIds: List<Long>,
    val captures: List<ActorFreeze> = emptyList(),
    val releasedCaptures: List<String> = emptyList()
)
