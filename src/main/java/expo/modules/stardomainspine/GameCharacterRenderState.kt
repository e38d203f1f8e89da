/*
 * Snapshot of render inputs that projects animation time forward from the moment it was observed,
 * and freezes that time while paused.
 */
package expo.modules.stardomainspine

internal data class GameCharacterRenderState(
  val elapsedMs: Float = 0f,
  val observedAtNanos: Long = System.nanoTime(),
  val paused: Boolean = false,
  val performanceTestId: String? = null,
  val scene: GameCharacterSceneSpec = GameCharacterSceneSpec(
    emptyList(),
    1f,
    1f,
    null,
    emptyList(),
    GameCharacterSceneKind.SHEN_ZUN,
    null,
  ),
) {
  fun projectedElapsedMs(nowNanos: Long): Float {
    val elapsedSinceObservedMs = if (paused) {
      0f
    } else {
      (nowNanos - observedAtNanos).coerceAtLeast(0L) / 1_000_000f
    }
    return elapsedMs + elapsedSinceObservedMs
  }
}
