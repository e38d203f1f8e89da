/*
 * The scene's clock and per-node overrides from stateJson: elapsedMs was the scene time at the
 * anchor clockNs, and while running (and not paused) the time moves on from there.
 */
package expo.modules.stardomaingamegl

data class GameGlDynamicState(
  val elapsedMs: Float = 0f,
  val running: Boolean = true,
  val clockNs: Long = System.nanoTime(),
  val nodeOverrides: Map<String, GameGlNodeOverride> = emptyMap(),
) {
  /** Scene time at [nowNanos]: frozen while stopped or paused, else advanced from the anchor. */
  fun projectedElapsedMs(nowNanos: Long, paused: Boolean): Float =
    if (!running || paused) elapsedMs else elapsedMs + (nowNanos - clockNs).coerceAtLeast(0L) / 1_000_000f
}
