/*
 * Loads decoded textures and animation clips for several figures once per process on a single
 * background thread, and keeps the resulting future so later callers reuse it. Each call queues a
 * waiter that blocks on that future and posts either the assets or the error to the main thread. A
 * failed load clears the cached future, so the next call tries again.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object DaTaoShengAssetRepository {
  private const val ROOT = "stardomain-spine/dts-style2"
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Read and written only while holding this object's monitor.
   */
  private var pendingLoad: Future<LoadedDaTaoShengAssets>? = null

  @Synchronized
  fun load(context: Context, callback: (LoadedDaTaoShengAssets?, Throwable?) -> Unit) {
    val applicationContext = context.applicationContext
    val future = pendingLoad ?: executor.submit(Callable {
      // Both player variants share one decoded texture.
      val playerTexture = loadTexture(applicationContext, "player")
      val playerClips = listOf("idle", "walk", "death")
      LoadedDaTaoShengAssets(
        ghost = loadAsset(applicationContext, "ghost", listOf("attack", "run"), scale = 0.86f),
        otherPlayer = loadAsset(applicationContext, "player", playerClips, scale = 0.45f, texture = playerTexture),
        ownPlayer = loadAsset(applicationContext, "player", playerClips, scale = 0.5f, texture = playerTexture),
        warning = loadAsset(applicationContext, "warning", listOf("warning"), scale = 1f),
        damage = loadAsset(applicationContext, "damage", listOf("damage"), scale = 0.35f)
      )
    }).also { pendingLoad = it }
    // The executor has one thread and the load task is queued first, so this waiter runs only
    // after the load has finished and get does not block it.
    executor.execute {
      try {
        val loaded = future.get()
        mainHandler.post { callback(loaded, null) }
      } catch (error: Throwable) {
        // The identity check means only this failed future is cleared, never a newer one.
        synchronized(this) {
          if (pendingLoad === future) {
            pendingLoad = null
          }
        }
        // get wraps task failures in ExecutionException, and cause unwraps the original exception.
        mainHandler.post { callback(null, error.cause ?: error) }
      }
    }
  }

  @Throws(IOException::class)
  private fun loadAsset(context: Context, name: String, clips: List<String>, scale: Float, texture: AndroidBitmapTexture = loadTexture(context, name)): DaTaoShengSkeletonAsset {
    // For example, name ghost with clip run loads ghost-run.cqf under ROOT.
    val animations = clips.associateWith { clip ->
      ChouQianAssetRepository.loadAnimation(context, "$name-$clip.cqf", ROOT, scale)
    }
    return DaTaoShengSkeletonAsset(texture, animations)
  }

  @Throws(IOException::class)
  private fun loadTexture(context: Context, name: String): AndroidBitmapTexture {
    // inScaled false keeps the pixel size independent of screen density, and inPremultiplied false
    // keeps straight alpha.
    val options = BitmapFactory.Options().apply {
      inScaled = false
      inPremultiplied = false
    }
    val bitmap = context.assets.open("$ROOT/$name.png").use { stream ->
      BitmapFactory.decodeStream(stream, null, options)
    }
    // decodeStream returns null for data it cannot decode, and this throws so the failure reaches
    // the callback as an error.
    checkNotNull(bitmap) { "Unable to decode doomsday texture $name" }
    return AndroidBitmapTexture(bitmap)
  }
}
