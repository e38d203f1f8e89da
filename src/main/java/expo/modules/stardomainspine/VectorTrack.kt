/*
 * Interpolates 2D keyframes, expected in ascending time order, writing x then y into an output
 * array of at least two elements.
 */
package expo.modules.stardomainspine

import kotlin.math.max

internal data class VectorTrack(
  val keys: List<VectorKeyframe>
) {
  fun evaluate(time: Float, fallbackX: Float, fallbackY: Float, output: FloatArray) {
    if (keys.isEmpty()) {
      output[0] = fallbackX
      output[1] = fallbackY
      return
    }
    // Times outside the key range clamp to the first or last key.
    if (time < keys.first().time) {
      output[0] = keys.first().x
      output[1] = keys.first().y
      return
    }
    if (time >= keys.last().time) {
      output[0] = keys.last().x
      output[1] = keys.last().y
      return
    }

    for (index in 0 until keys.lastIndex) {
      val current = keys[index]
      val next = keys[index + 1]
      if (time < next.time) {
        // With keys at times 0 and 2 and time 0.5, the raw fraction is 0.25 before easing. The
        // 1e-6 floor avoids dividing by zero for keys at equal times.
        val normalizedTime = timelineEasing(
          (time - current.time) / max(1.0e-6f, next.time - current.time),
          current.curve
        )
        output[0] = current.x + ((next.x - current.x) * normalizedTime)
        output[1] = current.y + ((next.y - current.y) * normalizedTime)
        return
      }
    }

    output[0] = fallbackX
    output[1] = fallbackY
  }
}
