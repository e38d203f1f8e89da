/*
 * Rectangle given by left and top corner, width and height.
 */
package expo.modules.stardomaingamegl

data class ActorArtRegion(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
