/*
 * Decodes a scene's textures off the main thread, each from its URI: asset:///path (app assets),
 * content://, file:// or a bare file path. The callback runs on the main thread with the loaded
 * scene, or with the error that stopped the load (bitmaps decoded so far are recycled).
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors

internal object GameGlAssetLoader {
  // One daemon thread decodes loads in the order they were asked for.
  private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "StarDomainGameGL-assets").apply { isDaemon = true } }
  private val main = Handler(Looper.getMainLooper())

  fun load(context: Context, spec: GameGlSceneSpec, done: (LoadedGameGlScene?, Throwable?) -> Unit) {
    val appContext = context.applicationContext
    worker.execute {
      val textures = LinkedHashMap<String, GameGlTextureBitmap>()
      val result = try {
        spec.textures.forEach { texture ->
          textures[texture.id] = GameGlTextureBitmap(decode(appContext, texture), texture.premultipliedAlpha)
        }
        LoadedGameGlScene(spec, textures)
      } catch (error: Throwable) {
        textures.values.forEach { it.bitmap.recycle() }
        main.post { done(null, error) }
        return@execute
      }
      main.post { done(result, null) }
    }
  }

  private fun decode(context: Context, texture: GameGlTextureSpec): Bitmap {
    val options = BitmapFactory.Options().apply {
      // Full size, no density scaling; straight-alpha textures keep their colours unmultiplied.
      inScaled = false
      inPreferredConfig = Bitmap.Config.ARGB_8888
      inPremultiplied = texture.premultipliedAlpha
    }
    return open(context, texture.uri).use { BitmapFactory.decodeStream(it, null, options) }
      ?: throw IllegalArgumentException("Unable to decode game GL texture ${texture.id}")
  }

  private fun open(context: Context, raw: String): InputStream {
    val uri = Uri.parse(raw)
    return when (uri.scheme?.lowercase()) {
      "asset" -> context.assets.open(uri.path.orEmpty().removePrefix("/"))
      "content" -> requireNotNull(context.contentResolver.openInputStream(uri)) { "Unable to open $raw" }
      "file" -> File(requireNotNull(uri.path)).inputStream()
      null, "" -> File(raw).inputStream()
      else -> throw IllegalArgumentException("Unsupported game GL texture uri $raw")
    }
  }
}
