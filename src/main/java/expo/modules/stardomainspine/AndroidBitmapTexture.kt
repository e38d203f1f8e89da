/*
 * A libGDX Texture that holds an Android Bitmap and no GL object, so Spine atlases and baked clips
 * can be loaded off the GL thread. The GL renderer uploads the bitmap into its own texture on
 * first use. (Issue 7 writes only what the GL views need; the Canvas view's part joins here.)
 */
package expo.modules.stardomainspine

import android.graphics.Bitmap
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.TextureData

class AndroidBitmapTexture(val bitmap: Bitmap) : Texture(GL20.GL_TEXTURE_2D, 0, BitmapTextureData(bitmap)) {
  // Texture's constructor calls load; there is nothing to upload until a GL renderer asks.
  override fun load(data: TextureData) = Unit

  override fun getWidth(): Int = bitmap.width

  override fun getHeight(): Int = bitmap.height

  /**
   * Unmanaged data with the bitmap's size; it never yields a Pixmap (libGDX's natives are absent).
   */
  private class BitmapTextureData(private val bitmap: Bitmap) : TextureData {
    override fun getType() = TextureData.TextureDataType.Custom
    override fun isPrepared() = true
    override fun prepare() = Unit
    override fun consumePixmap(): Pixmap = throw UnsupportedOperationException("Bitmap texture data")
    override fun disposePixmap() = false
    override fun consumeCustomData(target: Int) = Unit
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    override fun getFormat() = Pixmap.Format.RGBA8888
    override fun useMipMaps() = false
    override fun isManaged() = false
  }
}
