/*
 * Tracks, per node id, whether the node's current timeline has been claimed as complete within one
 * epoch. reconcile must run with the latest node map before claim is called. A claim succeeds only
 * once for each timeline and lifetime.
 */
package expo.modules.stardomaingamegl

internal class RuntimeCompletionLedger {
    private val entries = HashMap<String, Entry>()
    private var epoch = ""

    val size get() = entries.size

    fun reconcile(nextEpoch: String, nodes: Map<String, RuntimeNode>) {
        // A changed epoch drops every entry, so earlier claims never carry over.
        if (epoch != nextEpoch) { entries.clear(); epoch = nextEpoch }
        // Ids no longer present in nodes are pruned.
        entries.keys.retainAll(nodes.keys)
        nodes.forEach { (id, node) ->
            val timeline = node.timeline
            if (timeline == null) { entries.remove(id); return@forEach }
            val current = entries[id]
            if (current?.timelineId != timeline.id || current?.lifetime != node.lifetime) {
                // A new timeline or lifetime starts an unclaimed entry.
                entries[id] = Entry(node.lifetime, timeline.id)
            }
        }
    }

    fun claim(nodeId: String, timelineId: String): Boolean {
        val entry = entries[nodeId] ?: return false
        // A stale timeline id or a repeat claim returns false.
        if (entry.timelineId != timelineId || entry.completed) return false
        // Each timeline entry can be claimed only once.
        entry.completed = true
        return true
    }

    fun clear() { entries.clear(); epoch = "" }

    private data class Entry(val lifetime: Long, val timelineId: String, var completed: Boolean = false)
}
