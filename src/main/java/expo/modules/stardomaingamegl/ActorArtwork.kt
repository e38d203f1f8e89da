/*
 * Bundles a loaded actor atlas bitmap, its named regions, tile sizes, font, default avatar and
 * glyph advances, and shares them by reference count: the creator holds the first reference, and
 * every retain needs a matching release.
 */
package expo.modules.stardomaingamegl

import android.graphics.Bitmap
import android.graphics.Typeface
import java.util.concurrent.atomic.AtomicInteger

class ActorArtwork(
    val generation: Long,
    val config: ActorArtConfig,
    val font: Typeface,
    val defaultAvatar: Bitmap,
    val atlas: Bitmap,
    val regions: Map<String, ActorArtRegion>,
    val tileWidth: Int,
    val tileHeight: Int,
    val staticHeight: Int,
    val badgeWidth: Float,
    val badgeHeight: Float,
    val glyphAdvances: Map<Char, Float>,
) {
    val layout = ActorAtlasLayout(tileWidth, tileHeight, staticHeight)
    private val owners = AtomicInteger(1)

    /**
     * Derived from tile width over 96, so a 288-wide tile gives 3.
     */
    val rasterScale: Float get() = tileWidth / GameGlActorArt.LOGICAL_TILE_WIDTH

    fun retain() {
        owners.incrementAndGet()
    }

    // Bitmaps are recycled once the last owner releases.
    fun release() {
        if (owners.decrementAndGet() == 0) {
            if (!defaultAvatar.isRecycled) defaultAvatar.recycle()
            if (!atlas.isRecycled) atlas.recycle()
        }
    }
}
