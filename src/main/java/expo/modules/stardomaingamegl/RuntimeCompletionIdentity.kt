package expo.modules.stardomaingamegl

/**
 * Identifies a completion by epoch, node, lifetime and timeline; as a data class, equality
 * compares all four.
 */
internal data class RuntimeCompletionIdentity(
  val epoch: String,
  val nodeId: String,
  val lifetime: Long,
  val timelineId: String,
)
