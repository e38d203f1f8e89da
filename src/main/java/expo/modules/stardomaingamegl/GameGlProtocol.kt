/*
 * Fixed protocol version numbers and upper limits on nodes, polygon points and textures.
 */
package expo.modules.stardomaingamegl

object GameGlProtocol {
    const val ENGINE_API_VERSION = 1
    const val SCENE_SCHEMA_VERSION = 1
    const val ACTORS_VERSION = 1
    const val MAX_NODES = 1_024
    const val MAX_POLYGON_POINTS = 256
    const val MAX_TEXTURES = 64
}
