/*
 * One pre-baked mesh draw: positions, UVs, triangle indices, blend mode and light and dark tint
 * channels, all passed unchanged to drawBaked.
 */
package expo.modules.stardomainspine

import com.esotericsoftware.spine.BlendMode

data class ChouQianFrameCommand(
    val blendMode: BlendMode,
    val darkA: Float,
    val darkB: Float,
    val darkG: Float,
    val darkR: Float,
    val indices: ShortArray,
    val lightA: Float,
    val lightB: Float,
    val lightG: Float,
    val lightR: Float,
    val positions: FloatArray,
    val uvs: FloatArray,
)
