/*
 * Snapshot of a scene: its node maps, its textures, and a clock that converts nanosecond readings
 * into scene time. removingCompleted returns a new snapshot without the finished nodes and their
 * descendants. It returns null when the scene or epoch differs, or when nothing matches.
 */
package expo.modules.stardomaingamegl

import org.json.JSONObject

internal data class RuntimeState(
  val scene: RuntimeScene,
  val epoch: String = "",
  val sequence: Long = -1L,
  val timeMs: Double = 0.0,
  val clockNanos: Long = System.nanoTime(),
  val running: Boolean = false,
  val nodes: LinkedHashMap<String, RuntimeNode> = LinkedHashMap(scene.nodes),
  val rawNodes: Map<String, JSONObject> = scene.rawNodes,
  val textures: Map<String, RuntimeAsset> = scene.textures,
  val resetSequence: Long = -1L
) {
  /**
   * Example: with timeMs 1000, running, and a reading 5,000,000 ns after clockNanos, the result is
   * 1005 ms; earlier readings add nothing.
   */
  fun timeAt(now: Long): Double = timeMs + if (running) (now - clockNanos).coerceAtLeast(0L) / 1_000_000.0 else 0.0

  fun removingCompleted(sceneId: String, epoch: String, expected: List<RuntimeNode>): RuntimeState? {
    if (scene.id != sceneId || this.epoch != epoch) {
      return null
    }
    // A node counts as completed only if the current node with its id still has the same lifetime
    // and timeline.
    val completed = expected.filter { node ->
      val current = nodes[node.id]
      current != null && current.lifetime == node.lifetime && current.timeline == node.timeline
    }
    val removed = completed.mapTo(HashSet()) { it.id }
    if (removed.isEmpty()) {
      return null
    }
    // Also remove every descendant of a removed node.
    var changed = true
    // Repeats until a pass adds no id, so descendants several levels deep are caught whatever the
    // map order.
    while (changed) {
      changed = false
      for (node in nodes.values) {
        if (node.parentId in removed && removed.add(node.id)) {
          changed = true
        }
      }
    }
    val retained = LinkedHashMap(nodes)
    val retainedRaw = LinkedHashMap(rawNodes)
    for (id in removed) {
      retained.remove(id)
      retainedRaw.remove(id)
    }
    return copy(nodes = retained, rawNodes = retainedRaw)
  }
}
