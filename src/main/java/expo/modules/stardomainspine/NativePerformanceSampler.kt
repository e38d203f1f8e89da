/*
 * Collects per-frame timing for one labelled test and, once a window spans at least five seconds
 * of render time, emits one event summarising it. The event holds frame rate, interval and
 * render-duration percentiles, and the share of intervals over 20 ms. It then starts a new window.
 * Callers pass one call per frame. A blank label, or a change of label, throws away the window in
 * progress.
 */
package expo.modules.stardomainspine

import kotlin.math.min

internal class NativePerformanceSampler(
  private val emit: (DtsSpinePerformanceEvent) -> Unit,
) {
  private var label: String? = null
  private var previousFrameNanos: Long = 0L
  private var windowStartedNanos: Long = 0L
  private val intervals = ArrayList<Double>(360)
  private val renderDurations = ArrayList<Double>(360)

  fun record(testId: String?, frameTimeNanos: Long, startedAtNanos: Long, finishedAtNanos: Long) {
    if (testId.isNullOrBlank()) {
      reset(null)
      return
    }
    if (label != testId) {
      reset(testId)
    }
    if (windowStartedNanos == 0L) windowStartedNanos = frameTimeNanos
    // The first frame after a reset has nothing before it, so it adds a render duration but no
    // interval.
    if (previousFrameNanos > 0L) {
      intervals.add((frameTimeNanos - previousFrameNanos).coerceAtLeast(0L) / 1_000_000.0)
    }
    previousFrameNanos = frameTimeNanos
    renderDurations.add((finishedAtNanos - startedAtNanos).coerceAtLeast(0L) / 1_000_000.0)
    val elapsedMs = (finishedAtNanos - windowStartedNanos) / 1_000_000.0
    if (elapsedMs < 5_000.0 || intervals.isEmpty()) return

    // Frame rate is intervals per second of summed interval time. The 1 ms floor avoids dividing
    // by zero when every interval is 0.
    val durationMs = intervals.sum().coerceAtLeast(1.0)
    emit(
      DtsSpinePerformanceEvent(
        intervals.size * 1000.0 / durationMs,
        renderDurations.size,
        percentile(intervals, 0.95),
        percentile(intervals, 0.99),
        intervals.count { it > 20.0 } * 100.0 / intervals.size,
        testId,
        percentile(renderDurations, 0.95),
        percentile(renderDurations, 0.99),
        elapsedMs,
      ),
    )
    intervals.clear()
    renderDurations.clear()
    // previousFrameNanos is kept, so the next window's first interval still measures from the last
    // frame of this one.
    windowStartedNanos = finishedAtNanos
  }

  private fun reset(nextLabel: String?) {
    label = nextLabel
    intervals.clear()
    renderDurations.clear()
    previousFrameNanos = 0L
    windowStartedNanos = 0L
  }

  private fun percentile(values: List<Double>, ratio: Double): Double {
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    // Nearest rank with no interpolation. For example, 10 values at 0.95 give 9.5, which truncates
    // to index 9, the largest value.
    return sorted[min(sorted.lastIndex, (sorted.size * ratio).toInt())]
  }
}
