/*
 * A libGDX TextureAtlas read from the app's assets, whose pages are decoded into Android bitmaps
 * (AndroidBitmapTexture) instead of GL textures. assetFile gives a FileHandle that reads an asset
 * path, for the atlas parser and for SkeletonJson.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import com.badlogic.gdx.Files
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import java.io.File
import java.io.IOException
import java.io.InputStream

class AndroidBitmapTextureAtlas private constructor(data: TextureAtlasData) : TextureAtlas(data) {
  companion object {
    fun fromAsset(path: String, context: Context): AndroidBitmapTextureAtlas {
      val packFile = assetFile(context.assets, path)
      val data = TextureAtlasData(packFile, packFile.parent(), false)
      // A page that already has a texture is used as it is, so TextureAtlas makes no GL texture.
      for (page in data.pages) {
        val options = BitmapFactory.Options().apply { inScaled = false }
        val bitmap = page.textureFile.read().use { BitmapFactory.decodeStream(it, null, options) }
          ?: throw IOException("Unable to decode Spine atlas page ${page.textureFile.path()}")
        page.texture = AndroidBitmapTexture(bitmap)
      }
      return AndroidBitmapTextureAtlas(data)
    }

    fun assetFile(assets: AssetManager, path: String): FileHandle = AssetFileHandle(assets, File(path))
  }

  /** Reads from the APK's assets; child and parent stay in the assets. */
  private class AssetFileHandle(private val assets: AssetManager, file: File) : FileHandle(file, Files.FileType.Internal) {
    override fun read(): InputStream = assets.open(path())

    override fun child(name: String): FileHandle = AssetFileHandle(assets, File(file.path.takeIf { it.isNotEmpty() }, name))

    override fun parent(): FileHandle = AssetFileHandle(assets, file.parentFile ?: File(""))
  }
}
