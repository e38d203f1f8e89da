/*
 * Defines keyframe tracks over a 0 to 1900 ms timeline and samples them by linear interpolation.
 * Each track is a pair of equal-length arrays with ascending times. The value method finds the
 * first key at or after the given time and blends toward it from the previous key.
 */
package expo.modules.stardomaingamegl

internal object ActorCaptureTracks {
    /**
     * The avatar fades from 1 to 0 between 250 and 550 ms, while the soul track rises from 0 to
     * 0.88 over the same span.
     */
    private val avatarTimes = floatArrayOf(0f, 250f, 550f, 1900f)
    private val avatarValues = floatArrayOf(1f, 1f, 0f, 0f)
    private val soulTimes = floatArrayOf(0f, 250f, 550f, 1450f, 1650f, 1900f)
    private val soulValues = floatArrayOf(0f, 0f, 0.88f, 0.88f, 0.54f, 0f)
    private val liftTimes = floatArrayOf(0f, 250f, 550f, 850f, 1150f, 1450f, 1900f)
    private val liftValues = floatArrayOf(0f, 0f, -4f, -13f, -27f, -42f, -52f)
    private val warningTimes = floatArrayOf(0f, 70f, 170f, 250f, 1900f)
    private val warningValues = floatArrayOf(0f, 0.88f, 0.88f, 0f, 0f)

    /**
     * Three trail layers, indexed in parallel with trailOpacityValues; later layers start later
     * and stay fainter.
     */
    val trailOpacityTimes = arrayOf(
        floatArrayOf(0f, 460f, 740f, 1390f, 1680f, 1900f),
        floatArrayOf(0f, 620f, 930f, 1500f, 1730f, 1900f),
        floatArrayOf(0f, 820f, 1090f, 1560f, 1800f, 1900f),
    )

    val trailOpacityValues = arrayOf(
        floatArrayOf(0f, 0f, 0.23f, 0.18f, 0.08f, 0f),
        floatArrayOf(0f, 0f, 0.19f, 0.16f, 0.06f, 0f),
        floatArrayOf(0f, 0f, 0.14f, 0.12f, 0.035f, 0f),
    )

    val trailLiftTimes = arrayOf(
        floatArrayOf(0f, 460f, 850f, 1450f, 1900f),
        floatArrayOf(0f, 620f, 1050f, 1510f, 1900f),
        floatArrayOf(0f, 820f, 1140f, 1570f, 1900f),
    )

    val trailLiftValues = arrayOf(
        floatArrayOf(0f, 0f, -5f, -22f, -33f),
        floatArrayOf(0f, 0f, -5f, -20f, -29f),
        floatArrayOf(0f, 0f, -3f, -16f, -23f),
    )

    fun value(time: Float, times: FloatArray, values: FloatArray): Float {
        if (time <= times[0]) return values[0]
        for (index in 1 until times.size) {
            if (time <= times[index]) {
                val start = times[index - 1]
                val end = times[index]
                // Example: lift at 700 ms lies between the keys at 550 and 850, so progress is
                // 0.5, giving -4 + (-9 × 0.5) = -8.5.
                val progress = (time - start) / (end - start)
                return values[index - 1] + (values[index] - values[index - 1]) * progress
            }
        }
        // Times past the last key hold the final value.
        return values.last()
    }

    fun avatar(time: Float) = value(time, avatarTimes, avatarValues)
    fun soul(time: Float) = value(time, soulTimes, soulValues)
    fun lift(time: Float) = value(time, liftTimes, liftValues)
    fun warning(time: Float) = value(time, warningTimes, warningValues)
}
