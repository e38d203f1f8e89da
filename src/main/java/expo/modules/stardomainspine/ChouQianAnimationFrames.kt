/*
 * Holds a decoded frame sequence and maps elapsed time to one of its frames.
 */
package expo.modules.stardomainspine

internal data class ChouQianAnimationFrames(
  val durationMs: Float,
  val fps: Int,
  val frames: Array<ChouQianFrame>
) {
  fun frameAt(elapsedMs: Float): ChouQianFrame {
    // At 30 fps, 1000 ms gives index 30; negative times give frame 0 and times past the end give
    // the last frame.
    val index = ((elapsedMs.coerceAtLeast(0f) * fps) / 1000f).toInt()
      .coerceIn(0, frames.lastIndex)
    return frames[index]
  }
}
