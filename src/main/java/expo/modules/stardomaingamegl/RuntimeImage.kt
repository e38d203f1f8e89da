/*
 * Holds a bitmap with a reference count that starts at one, and reports its area in pixels.
 */
package expo.modules.stardomaingamegl

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicInteger

internal class RuntimeImage(val bitmap: Bitmap) {
    private val references = AtomicInteger(1)
    val pixels: Long = bitmap.width.toLong() * bitmap.height

    fun retain(): RuntimeImage { check(references.incrementAndGet() > 1); return this }
    /**
     * The last release recycles the bitmap, so it must not be used afterwards.
     */
    fun release() { if (references.decrementAndGet() == 0) bitmap.recycle() }
}
