/*
 * A libGDX Texture over an Android Bitmap, for drawing Spine attachments on a Canvas. It holds no
 * GL texture: it has no GL handle, loading does nothing, and filter and wrap settings are only
 * remembered. getPaint gives the Paint that samples the bitmap for a Spine blend mode.
 */
package expo.modules.stardomainspine

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Build
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.TextureData
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData
import com.esotericsoftware.spine.BlendMode
import java.util.EnumMap

class AndroidBitmapTexture(val bitmap: Bitmap) : Texture(
  GL20.GL_TEXTURE_2D,
  0,
  // Unmanaged data, so libGDX never tries to reload it through GL.
  GLOnlyTextureData(bitmap.width, bitmap.height, 0, GL20.GL_RGBA, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE)
) {
  private val paints = EnumMap<BlendMode, Paint>(BlendMode::class.java)

  override fun load(data: TextureData) = Unit

  override fun getWidth(): Int = bitmap.width

  override fun getHeight(): Int = bitmap.height

  override fun setFilter(minFilter: TextureFilter, magFilter: TextureFilter) {
    this.minFilter = minFilter
    this.magFilter = magFilter
  }

  override fun setWrap(u: TextureWrap, v: TextureWrap) {
    uWrap = u
    vWrap = v
  }

  /** One Paint per blend mode, made on first use; draws happen on the main thread. */
  fun getPaint(blendMode: BlendMode): Paint = paints.getOrPut(blendMode) {
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
      shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      if (blendMode == BlendMode.multiply && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Spine's multiply keeps the destination under transparent texels; PorterDuff's does not.
        this.blendMode = android.graphics.BlendMode.MULTIPLY
      } else {
        xfermode = PorterDuffXfermode(
          when (blendMode) {
            BlendMode.additive -> PorterDuff.Mode.ADD
            BlendMode.multiply -> PorterDuff.Mode.MULTIPLY
            BlendMode.screen -> PorterDuff.Mode.SCREEN
            else -> PorterDuff.Mode.SRC_OVER
          }
        )
      }
    }
  }
}
