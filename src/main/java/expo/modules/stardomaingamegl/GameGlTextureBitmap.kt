/*
 * Pairs a Bitmap with a flag telling whether its alpha is premultiplied.
 */
package expo.modules.stardomaingamegl

import android.graphics.Bitmap

internal data class GameGlTextureBitmap(
    val bitmap: Bitmap,
    val premultipliedAlpha: Boolean
)
