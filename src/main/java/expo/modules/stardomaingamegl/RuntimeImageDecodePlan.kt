/*
 * Bundles source dimensions, a decode sample size and the resulting sampled dimensions.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeImageDecodePlan(
    val width: Int, val height: Int, val inSampleSize: Int,
    val sampledWidth: Int, val sampledHeight: Int
)
