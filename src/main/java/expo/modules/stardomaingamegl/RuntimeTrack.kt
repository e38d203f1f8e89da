/*
 * Interpolates one property's value between keyframes, easing each segment.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeTrack(val property: String, val keys: List<RuntimeKeyframe>, val easing: String) {
  /**
   * Needs a non-empty keys list ordered by ascending at, since first() throws on empty and the
   * scan stops at the first later key.
   */
  fun valueAt(time: Double): Float {
    if (time <= keys.first().at)
      return keys.first().value
    for (i in 1 until keys.size) {
      val next = keys[i]
      if (time <= next.at) {
        val previous = keys[i - 1]
        // E.g. previous at 0 value 10, next at 100 value 20, time 25 gives t 0.25; easeOut turns
        // it into 0.4375, result 14.375.
        var t = ((time - previous.at) / (next.at - previous.at)).coerceIn(0.0, 1.0)
        if (easing == "easeOut")
          t = 1.0 - (1.0 - t) * (1.0 - t)
        else if (easing == "easeInOut")
          t = if (t < 0.5) 2.0 * t * t else 1.0 - (2.0 * (1.0 - t) * (1.0 - t))
        return (previous.value + (next.value - previous.value) * t).toFloat()
      }
    }
    // Times after the last keyframe hold its value.
    return keys.last().value
  }
}
