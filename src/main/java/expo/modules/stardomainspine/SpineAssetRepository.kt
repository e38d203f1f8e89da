/*
 * Loads Spine 3.7 skeleton data for a named scene from the app's assets, doing the work on a
 * background pool and reporting back on the main thread. load looks up the scene's spec, shares
 * one pending load per scene through a concurrent map, and queues a second task that waits for it
 * and posts the result or error. loadAsset builds the atlas, attachment loader and skeleton, then
 * checks the version and the named animation.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.esotericsoftware.spine.SkeletonJson
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object SpineAssetRepository {
  /**
   * Every callback path posts through this handler, so callers always get their answer on the main
   * thread, even for an unknown scene.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * These two threads run both the asset loads and the tasks that block waiting on them.
   */
  private val executor: ExecutorService = Executors.newFixedThreadPool(2)
  // One shared load per scene, reused by later callers until it fails
  private val loads = ConcurrentHashMap<String, Future<LoadedSpineAsset>>()

  /**
   * The keys are the only scene names load accepts; only miner sets a samplePhase, and the others
   * keep the default of 0.
   */
  private val specs = mapOf(
    "miner" to SpineAssetSpec(
      animation = "lan_zuandi1",
      atlasPath = "stardomain-spine/miner/miner.atlas",
      jsonPath = "stardomain-spine/miner/miner.json",
      layout = SpineLayout.MINER,
      samplePhase = 0.32f
    ),
    "flight" to SpineAssetSpec(
      animation = "xianxing",
      atlasPath = "stardomain-spine/flight/feitian.atlas",
      jsonPath = "stardomain-spine/flight/feitian.json",
      layout = SpineLayout.FLIGHT
    ),
    "transport" to SpineAssetSpec(
      animation = "animation",
      atlasPath = "stardomain-spine/transport/transport.atlas",
      jsonPath = "stardomain-spine/transport/transport.json",
      layout = SpineLayout.ICON
    ),
    "duJie" to SpineAssetSpec(
      animation = "animation",
      atlasPath = "stardomain-spine/dujie/dujie.atlas",
      jsonPath = "stardomain-spine/dujie/dujie.json",
      layout = SpineLayout.ICON
    ),
    "shenZun" to SpineAssetSpec(
      animation = "animation",
      atlasPath = "stardomain-spine/shenzun/shenzun.atlas",
      jsonPath = "stardomain-spine/shenzun/shenzun.json",
      layout = SpineLayout.ICON
    )
  )

  fun load(context: Context, scene: String, callback: (LoadedSpineAsset?, Throwable?) -> Unit) {
    val spec = specs[scene]
    if (spec == null) {
      // An unknown scene is still answered asynchronously, never inline, so callers see one
      // calling pattern.
      mainHandler.post {
        callback(null, IllegalArgumentException("Unknown Spine scene: $scene"))
      }
      return
    }

    // The application context is captured because the load task is kept in the shared map beyond
    // the caller's lifetime.
    val applicationContext = context.applicationContext
    // computeIfAbsent makes concurrent calls for the same scene, such as two views asking for
    // "miner", share one parse instead of starting two.
    val future = loads.computeIfAbsent(scene) {
      executor.submit(Callable { loadAsset(applicationContext, spec) })
    }

    // future.get blocks, so the wait runs on a pool thread rather than on the caller's thread.
    executor.execute {
      try {
        val result = future.get()
        mainHandler.post {
          callback(result, null)
        }
      } catch (throwable: Throwable) {
        // Future.get wraps a loadAsset failure in an ExecutionException, so taking its cause
        // reports the original error, such as the IllegalStateException from a check. The failed
        // load is dropped from the map, so the next call for the scene tries again.
        val error = throwable.cause ?: throwable
        loads.remove(scene, future)
        mainHandler.post {
          callback(null, error)
        }
      }
    }
  }

  private fun loadAsset(context: Context, spec: SpineAssetSpec): LoadedSpineAsset {
    val atlas = AndroidBitmapTextureAtlas.fromAsset(spec.atlasPath, context)
    val loader = AndroidBitmapAtlasAttachmentLoader(atlas)
    val json = SkeletonJson(loader)
    val skeletonData = json.readSkeletonData(
      AndroidBitmapTextureAtlas.assetFile(context.assets, spec.jsonPath)
    )
    // A missing version becomes empty, which fails the check and is reported as "unknown".
    val version = skeletonData.version.orEmpty()
    check(version.startsWith("3.7.")) {
      "Expected Spine 3.7 asset but found ${version.ifEmpty { "unknown" }} at ${spec.jsonPath}"
    }
    // findAnimation gives null for an absent name, which checkNotNull turns into an
    // IllegalStateException.
    val animation = checkNotNull(skeletonData.findAnimation(spec.animation)) {
      "Missing Spine animation ${spec.animation} at ${spec.jsonPath}"
    }
    return LoadedSpineAsset(
      animation = animation,
      atlas = atlas,
      layout = spec.layout,
      samplePhase = spec.samplePhase,
      skeletonData = skeletonData
    )
  }
}
