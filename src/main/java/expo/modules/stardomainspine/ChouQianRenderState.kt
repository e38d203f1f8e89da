/*
 * A snapshot of the scene stamped with the time it was observed, so the elapsed time can be
 * carried forward to the moment of drawing.
 */
package expo.modules.stardomainspine

data class ChouQianRenderState(
  val observedAtNanos: Long = System.nanoTime(),
  val paused: Boolean = false,
  val performanceTestId: String? = null,
  val scene: ChouQianSceneSpec = ChouQianSceneSpec(),
) {
  fun projectedElapsedMs(nowNanos: Long): Float {
    if (paused || !scene.active) return scene.elapsedMs
    // Clamped so that a draw time earlier than the snapshot never winds the animation back.
    val elapsedNanos = (nowNanos - observedAtNanos).coerceAtLeast(0L)
    return scene.elapsedMs + elapsedNanos / 1_000_000f
  }
}
