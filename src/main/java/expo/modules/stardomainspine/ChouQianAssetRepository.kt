/*
 * Loads the ChouQian animations and textures once on a background thread and decodes the custom
 * binary frame format. The first call to load submits the decoding work and caches its future;
 * each call, including that first one, then queues a waiter on the same single-thread executor
 * that blocks on the future and posts the outcome to the main thread. Because the executor has one
 * thread and the load task is queued first, the waiter never blocks on a task that is still
 * waiting behind it. Errors reach the callback unwrapped from the executor's exception.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.esotericsoftware.spine.BlendMode
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object ChouQianAssetRepository {
  private const val ROOT = "stardomain-spine/chou-qian"
  /**
   * Must stay single-threaded: the waiter in load relies on the load task running ahead of it on
   * this thread.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Never cleared, so a failed load stays cached and every later call gets the same error.
   */
  private var loadFuture: Future<LoadedChouQianAssets>? = null

  @Synchronized
  fun load(context: Context, callback: (LoadedChouQianAssets?, Throwable?) -> Unit) {
    val appContext = context.applicationContext
    val future = loadFuture ?: executor.submit<LoadedChouQianAssets> {
      LoadedChouQianAssets(
        idle = loadAnimation(appContext, "idle.cqf"),
        jieguo1 = loadAnimation(appContext, "jieguo1.cqf"),
        jieguo2 = loadAnimation(appContext, "jieguo2.cqf"),
        resultTexture = loadTexture(appContext, "QYQX_jieguo.png"),
        scrimTexture = AndroidBitmapTexture(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).also {
          it.eraseColor(Color.BLACK)
        }),
        shakeTexture = loadTexture(appContext, "QYQX_yaoqian.png")
      )
    }.also {
      loadFuture = it
    }

    executor.execute {
      try {
        val assets = future.get()
        mainHandler.post { deliverResult(callback, assets) }
      } catch (error: Throwable) {
        mainHandler.post { deliverError(callback, error) }
      }
    }
  }

  private fun deliverResult(
    callback: (LoadedChouQianAssets?, Throwable?) -> Unit,
    assets: LoadedChouQianAssets
  ) {
    callback(assets, null)
  }

  private fun deliverError(
    callback: (LoadedChouQianAssets?, Throwable?) -> Unit,
    error: Throwable
  ) {
    // future.get wraps failures in ExecutionException, so the cause is passed on when present.
    callback(null, error.cause ?: error)
  }

  /**
   * Reads big-endian data: the magic CQF1, version 1, fps, a position divisor, one unused field, a
   * frame count from 1 to 2000 and a duration. Then, for each frame, it reads a command count of
   * at most 128 and the commands themselves. Any mismatch throws IllegalStateException from check.
   */
  @Throws(IOException::class)
  internal fun loadAnimation(
    context: Context,
    name: String,
    assetRoot: String = ROOT,
    scale: Float = 1f
  ): ChouQianAnimationFrames {
    return DataInputStream(BufferedInputStream(context.assets.open("$assetRoot/$name"))).use { input ->
      val magic = ByteArray(4)
      input.readFully(magic)
      check(String(magic, Charsets.US_ASCII) == "CQF1") {
        "Invalid ChouQian frame magic in $name"
      }
      check(input.readUnsignedShort() == 1) { "Unsupported ChouQian frame version in $name" }
      // Zero fps or a zero divisor are raised to 1 to avoid division by zero later.
      val fps = input.readUnsignedShort().coerceAtLeast(1)
      val positionDivisor = input.readUnsignedShort().coerceAtLeast(1).toFloat()
      // Unused header field
      input.readUnsignedShort()
      val frameCount = input.readInt()
      check(frameCount in 1..2000) { "Invalid ChouQian frame count in $name" }
      val durationMs = input.readFloat().coerceAtLeast(0f)
      val frames = Array(frameCount) {
        val commandCount = input.readUnsignedShort()
        check(commandCount <= 128) { "Invalid ChouQian command count in $name" }
        ChouQianFrame(Array(commandCount) {
          val blendModeValue = input.readUnsignedByte()
          // Any unknown blend value falls back to normal.
          val blendMode = when (blendModeValue) {
            1 -> BlendMode.additive
            2 -> BlendMode.multiply
            3 -> BlendMode.screen
            else -> BlendMode.normal
          }
          // Unused command field
          input.readUnsignedByte()
          // Color bytes are stored in b, g, r, a order, the dark color first, then the light
          // color; each is scaled to 0..1.
          val db = input.readUnsignedByte() / 255f
          val dg = input.readUnsignedByte() / 255f
          val dr = input.readUnsignedByte() / 255f
          val da = input.readUnsignedByte() / 255f
          val b = input.readUnsignedByte() / 255f
          val g = input.readUnsignedByte() / 255f
          val r = input.readUnsignedByte() / 255f
          val a = input.readUnsignedByte() / 255f
          val vertexCount = input.readUnsignedShort()
          val indexCount = input.readUnsignedShort()
          check(vertexCount in 1..16384 && indexCount in 1..49152) {
            "Invalid ChouQian mesh size in $name"
          }
          val vertices = FloatArray(vertexCount * 2)
          val uvs = FloatArray(vertexCount * 2)
          for (index in 0 until vertexCount) {
            val vertexIndex = index * 2
            // Positions are fixed-point: a stored 500 with a divisor of 100 and a scale of 2 gives
            // 10.0.
            vertices[vertexIndex] = input.readShort() / positionDivisor * scale
            vertices[vertexIndex + 1] = input.readShort() / positionDivisor * scale
            // UVs span the full unsigned range, so 65535 maps to 1.0.
            uvs[vertexIndex] = input.readUnsignedShort() / 65535f
            uvs[vertexIndex + 1] = input.readUnsignedShort() / 65535f
          }
          // Indices above 32767 wrap to negative shorts but keep their bit pattern.
          val indices = ShortArray(indexCount) { input.readUnsignedShort().toShort() }
          ChouQianFrameCommand(blendMode, da, db, dg, dr, indices, a, b, g, r, vertices, uvs)
        })
      }
      // The whole file must be consumed; extra bytes mean the header or counts were misread.
      check(input.read() == -1) { "Trailing data in ChouQian frame asset $name" }
      ChouQianAnimationFrames(durationMs, fps, frames)
    }
  }

  @Throws(IOException::class)
  private fun loadTexture(context: Context, name: String): AndroidBitmapTexture {
    val options = BitmapFactory.Options().apply {
      // Disable density scaling so atlas pixels stay aligned with the mesh UVs.
      inScaled = false
    }
    val bitmap = context.assets.open("$ROOT/$name").use {
      BitmapFactory.decodeStream(it, null, options)
    } ?: throw IllegalStateException("Unable to decode ChouQian texture $name")
    return AndroidBitmapTexture(bitmap)
  }
}
