/*
 * Captures the scene id, node count, epoch and sequence from a runtime state.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeReadySnapshot(val sceneId: String, val nodeCount: Int, val epoch: String, val sequence: Long) {
    companion object {
        fun from(state: RuntimeState): RuntimeReadySnapshot {
            return RuntimeReadySnapshot(
                state.scene.id,
                state.nodes.size,
                state.epoch,
                if (state.epoch.isEmpty()) 0L else state.sequence.coerceAtLeast(0)
            )
        }
    }
}
