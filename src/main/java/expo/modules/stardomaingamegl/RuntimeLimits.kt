/*
 * Collects fixed caps shared across the runtime: counts of nodes, textures, fonts and cache
 * entries, plus edge, pixel and byte sizes, and visibility counts.
 */
package expo.modules.stardomaingamegl

internal object RuntimeLimits {
    const val NODES = 2048
    const val TEXTURES = 128
    const val FONTS = 8
    const val EDGE = 4096
    const val PIXELS = 32_000_000L
    const val SOURCE_IMAGE_EDGE = 65_536
    const val ENCODED_IMAGE_BYTES = 32 * 1024 * 1024
    const val TEXT_CACHE_ENTRIES = 256
    const val TEXT_CACHE_PIXELS = 8_000_000L
    const val PACKET_BYTES = 512 * 1024
    const val VISIBILITY_RAYS = 128
    const val VISIBILITY_SEGMENTS = 256
    const val VISIBILITY_NODES = 8
}
