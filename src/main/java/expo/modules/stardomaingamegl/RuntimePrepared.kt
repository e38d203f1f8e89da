/*
 * Bundles a runtime state with the images and spine data it draws, plus z-ordered and parent-first
 * node lists, under a reference count that starts at one. Construction retains each resource once,
 * and the release that brings the count to zero releases them.
 */
package expo.modules.stardomaingamegl

import java.util.concurrent.atomic.AtomicInteger

internal class RuntimePrepared(
    val state: RuntimeState,
    val textures: Map<String, RuntimeImage>,
    val textImages: Map<String, RuntimeImage>,
    val generation: Int,
    val effectiveTextRasterScale: Double = 1.0,
    val spines: Map<String, RuntimeSpineData> = emptyMap(),
) {
    private val references = AtomicInteger(1)
    /**
     * A set, so an image found in both maps is retained and released only once.
     */
    val images: Set<RuntimeImage> = buildSet {
        textures.values.forEach(::add)
        textImages.values.forEach(::add)
    }
    val drawNodes: List<RuntimeNode> = state.nodes.values.sortedBy(RuntimeNode::zIndex)

    // Orders nodes so that every parent comes before its children.
    val topologicalNodes: List<RuntimeNode> = state.nodes.values
        .fold(Pair(mutableListOf<RuntimeNode>(), mutableSetOf<String>())) { (result, seen), node ->
            var current: RuntimeNode? = node
            val path = mutableListOf<RuntimeNode>()
            // Walks up through parents until it reaches a node already placed, a root, or a parent
            // id missing from the map; the path is then added root-first.
            while (current != null && !seen.contains(current.id)) {
                path += current
                current = current.parentId?.let { state.nodes[it] }
            }
            path.asReversed().forEach { if (seen.add(it.id)) result += it }
            result to seen
        }.first

    init {
        images.forEach(RuntimeImage::retain)
        spines.values.forEach(RuntimeSpineData::retain)
    }

    fun retain(): RuntimePrepared {
        // Fails once the count has reached zero, so a released instance cannot be retained again.
        check(references.incrementAndGet() > 1)
        return this
    }

    fun release() {
        if (references.decrementAndGet() == 0) {
            images.forEach(RuntimeImage::release)
            spines.values.forEach(RuntimeSpineData::release)
        }
    }
}
