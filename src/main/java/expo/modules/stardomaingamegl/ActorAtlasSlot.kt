/*
 * Atlas page number and the tile's top-left pixel within it.
 */
package expo.modules.stardomaingamegl

data class ActorAtlasSlot(val page: Int, val x: Int, val y: Int)
