/*
 * A clip's length in seconds, its flat node list, and the indices of its root nodes.
 */
package expo.modules.stardomainspine

internal data class ShenZunTimelineClip(
  val durationSeconds: Float,
  val nodes: List<ShenZunTimelineNode>,
  val roots: IntArray,
)
