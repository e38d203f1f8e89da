/*
 * Reports a readiness snapshot only when the presented state differs from the last one reported.
 */
package expo.modules.stardomaingamegl

internal class RuntimeReadiness {
    private var previous: RuntimeReadySnapshot? = null
    private var generation = -1
    private var resetSequence = -1L

    /**
     * Returns null when generation, scene id, epoch, node count and reset sequence all match; the
     * sequence alone is not compared.
     */
    fun presented(state: RuntimeState, nextGeneration: Int): RuntimeReadySnapshot? {
        val prior = previous
        if (prior != null &&
            generation == nextGeneration &&
            prior.sceneId == state.scene.id &&
            prior.epoch == state.epoch &&
            prior.nodeCount == state.nodes.size &&
            resetSequence == state.resetSequence
        ) return null
        return RuntimeReadySnapshot.from(state).also {
            previous = it
            generation = nextGeneration
            resetSequence = state.resetSequence
        }
    }

    /**
     * Resets to sentinel values so the next presented call always reports.
     */
    fun clear() {
        previous = null
        generation = -1
        resetSequence = -1L
    }
}
