/*
 * Loads five character skeletons from app assets once, on one background thread, and reports them
 * to callers on the main thread. Every load() call shares the first call's Future, and a
 * separately queued task waits on it and posts the value or error through the main-thread Handler.
 * Each asset is a bitmap atlas plus skeleton JSON read against it, and must be Spine 3.7.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.esotericsoftware.spine.SkeletonJson
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object GameCharacterAssetRepository {
  private const val ROOT = "stardomain-spine/characters"

  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Set on the first call and never cleared, so every later caller gets the same result, a failure
   * included.
   */
  private var pendingLoad: Future<LoadedGameCharacterAssets>? = null

  @Synchronized
  fun load(
    context: Context,
    callback: (LoadedGameCharacterAssets?, Throwable?) -> Unit
  ) {
    val applicationContext = context.applicationContext
    val future = pendingLoad ?: executor.submit<LoadedGameCharacterAssets> {
      LoadedGameCharacterAssets(
        loadAsset(applicationContext, "beijingdian"),
        loadAsset(applicationContext, "feitian"),
        loadAsset(applicationContext, "dian"),
        loadAsset(applicationContext, "renwu"),
        loadAsset(applicationContext, "dun")
      )
    }.also { pendingLoad = it }

    // Wait for the shared load on the executor, then report on the main thread.
    executor.execute {
      // With a single-thread executor this task runs only after the load task queued ahead of it,
      // so get() never blocks the loader itself.
      runCatching { future.get() }
        .onSuccess { value -> mainHandler.post { callback(value, null) } }
        .onFailure { error ->
          val cause = error.cause ?: error
          // Taking the cause unwraps the ExecutionException from get(), so the callback receives
          // the loader's own exception.
          mainHandler.post { callback(null, cause) }
        }
    }
  }

  private fun loadAsset(context: Context, name: String): GameCharacterSkeletonAsset {
    val atlasPath = "$ROOT/$name.atlas"
    val skeletonPath = "$ROOT/$name.json"
    val atlas = AndroidBitmapTextureAtlas.fromAsset(atlasPath, context)
    val loader = AndroidBitmapAtlasAttachmentLoader(atlas)
    val skeletonData = SkeletonJson(loader).readSkeletonData(
      AndroidBitmapTextureAtlas.assetFile(context.assets, skeletonPath)
    )
    val version = skeletonData.version.orEmpty()
    // A missing version becomes empty, fails this check, and the message then reports it as
    // unknown.
    check(version.startsWith("3.7.")) {
      "Expected Spine 3.7 asset but found ${version.ifEmpty { "unknown" }} at $skeletonPath"
    }
    return GameCharacterSkeletonAsset(atlas, skeletonData)
  }
}
