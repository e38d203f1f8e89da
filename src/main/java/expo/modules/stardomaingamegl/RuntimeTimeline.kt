/*
 * Maps a global clock time onto a timeline's local time, wrapping when looping and clamping
 * otherwise, and reports completion.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeTimeline(val id: String, val startMs: Double, val durationMs: Double, val loop: Boolean, val removeOnComplete: Boolean, val tracks: List<RuntimeTrack>, val notifyOnComplete: Boolean = false) {
  /**
   * Times before startMs give 0; e.g. startMs 100, durationMs 50, time 230 gives 30 when looping,
   * 50 otherwise.
   */
  fun localTime(time: Double) = (time - startMs).coerceAtLeast(0.0).let { if (loop && durationMs > 0) it % durationMs else it.coerceAtMost(durationMs) }
  /**
   * Looping timelines never complete.
   */
  fun complete(time: Double) = !loop && time >= startMs + durationMs
}
