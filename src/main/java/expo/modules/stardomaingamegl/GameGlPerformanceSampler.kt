/*
 * Collects per-frame render durations for one labeled stream. Once the frame timestamps span at
 * least five seconds, it emits a GameGlPerformanceEvent with average fps and 95th-percentile
 * render time, then starts a new window. The window state carries over between record calls and is
 * discarded whenever the label changes or goes blank.
 */
package expo.modules.stardomaingamegl

import kotlin.math.ceil

// Aggregates native frame times locally and reports a summary about every five seconds.
internal class GameGlPerformanceSampler(
    private val onSample: (GameGlPerformanceEvent) -> Unit,
) {
    /**
     * Render times in milliseconds for the current window; only reset empties it.
     */
    private val frameDurationsMs = ArrayList<Double>(360)
    private var label: String? = null
    private var firstFrameNanos = 0L
    private var lastFrameNanos = 0L

    fun record(
        nextLabel: String?,
        frameNanos: Long,
        renderDurationNanos: Long,
        requestedTextRasterScale: Double? = null,
        effectiveTextRasterScale: Double? = null,
        runtimeUvPrecision: String? = null,
        runtimeFragmentHighpPrecisionBits: Int? = null,
    ) {
        // A null or blank label stops sampling and drops any partial window without reporting it.
        if (nextLabel.isNullOrBlank()) {
            reset(null)
            return
        }

        // A new label starts a new window, so frames from different labels are never mixed.
        if (label != nextLabel) {
            reset(nextLabel)
        }

        // Zero marks an empty window, so the first frame after a reset becomes the window start.
        if (firstFrameNanos == 0L) {
            firstFrameNanos = frameNanos
        }

        lastFrameNanos = frameNanos
        frameDurationsMs += renderDurationNanos / 1_000_000.0

        val durationMs = (lastFrameNanos - firstFrameNanos) / 1_000_000.0
        if (durationMs < 5_000.0 || frameDurationsMs.size < 2) {
            return
        }

        val sortedDurations = frameDurationsMs.sorted()
        // Nearest-rank 95th percentile: with 300 frames, ceil(285) - 1 gives index 284, and the
        // coerce keeps the index at 0 or above.
        val percentileIndex = ceil(sortedDurations.size * 0.95).toInt()
            .coerceIn(1, sortedDurations.size) - 1
        // Fps counts intervals between timestamps, not frames: 301 frames over 5000 ms give 300 *
        // 1000 / 5000 = 60.
        onSample(
            GameGlPerformanceEvent(
                averageFps = (frameDurationsMs.size - 1) * 1_000.0 / durationMs,
                frameCount = frameDurationsMs.size,
                frameP95Ms = sortedDurations[percentileIndex],
                label = nextLabel,
                windowDurationMs = durationMs,
                requestedTextRasterScale = requestedTextRasterScale,
                effectiveTextRasterScale = effectiveTextRasterScale,
                runtimeUvPrecision = runtimeUvPrecision,
                runtimeFragmentHighpPrecisionBits = runtimeFragmentHighpPrecisionBits,
            ),
        )
        // Reset keeps the label, so the next frame opens a fresh, non-overlapping window for the
        // same stream.
        reset(nextLabel)
    }

    private fun reset(nextLabel: String?) {
        label = nextLabel
        frameDurationsMs.clear()
        firstFrameNanos = 0L
        lastFrameNanos = 0L
    }
}
