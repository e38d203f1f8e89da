/*
 * Maps a tile index to a page and pixel origin on square atlas pages, filling rows left to right.
 */
package expo.modules.stardomaingamegl

class ActorAtlasLayout(
    val tileWidth: Int,
    val tileHeight: Int,
    val staticHeight: Int,
    val edge: Int = 2048,
) {
    val columns = edge / tileWidth
    /**
     * With edge 2048, 256 by 256 tiles and static 512, there are 8 columns, 48 first-page slots
     * and 64 per later page, so index 50 lands on page 1 at x 512, y 0.
     */
    val firstPageSlots = ((edge - staticHeight) / tileHeight) * columns
    val laterPageSlots = columns * (edge / tileHeight)
    init {
        require(tileWidth in 1..edge && tileHeight in 1..edge && staticHeight in 0..edge && laterPageSlots > 0)
    }

    fun page(index: Int): Int = if (index < firstPageSlots) 0 else 1 + (index - firstPageSlots) / laterPageSlots

    // The first page starts below the static area; later pages use the full edge.
    fun slot(index: Int): ActorAtlasSlot {
        require(index >= 0)
        val firstPage = index < firstPageSlots
        val local = if (firstPage) index else (index - firstPageSlots) % laterPageSlots
        return ActorAtlasSlot(
            page(index),
            x = local % columns * tileWidth,
            y = (if (firstPage) staticHeight else 0) + local / columns * tileHeight,
        )
    }
}
