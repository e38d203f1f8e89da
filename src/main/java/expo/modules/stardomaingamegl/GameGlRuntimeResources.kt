/*
 * The runtime scene's resources, prepared off the main thread for the GL thread. configure and
 * accept queue ordered work on one worker thread: the scene JSON and then each packet go through
 * RuntimeParser into a RuntimeState, whose textures are decoded under the pixel budget, whose text
 * nodes are rasterized (fonts, runtimeTextRasterScale, a bounded cache) and whose Spine assets are
 * loaded (one RuntimeSpineData per key); the result is bundled as a RuntimePrepared that the GL
 * thread takes with takePending. A generation counts scene configurations, so work, results and
 * errors of an older scene are dropped. The clock leaves out suspended time, and the completion
 * ledger lets each timeline completion be claimed once, even across GL contexts.
 * runtimeEncodedImageBytes reads a whole encoded image stream into memory. It fails on overflow
 * past the limit, on an empty stream, or on a read that returns zero bytes.
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.roundToInt

internal class GameGlRuntimeResources(
  private val context: Context,
  private val requestFrame: () -> Unit,
  private val onError: (String, Int) -> Unit,
) {
  private val worker = Executors.newSingleThreadExecutor()
  private val generation = AtomicInteger()
  private val clock = RuntimeNativeClock()
  private val ledger = RuntimeCompletionLedger()

  @Volatile
  var enabled = false
    private set

  /**
   * Guarded by this object; each holds one reference. pending waits for the GL thread, latest is the
   * newest prepared scene, which a new GL context installs again.
   */
  private var pending: RuntimePrepared? = null
  private var latest: RuntimePrepared? = null

  /**
   * Worker thread only: the state the next packet builds on, and the caches, each entry holding
   * one reference.
   */
  private var state: RuntimeState? = null
  private val images = HashMap<RuntimeAsset, RuntimeImage>()
  private val texts = LinkedHashMap<RuntimeTextRasterKey, RuntimeImage>(16, 0.75f, true)
  private val fonts = HashMap<String, Typeface>()
  private val spines = HashMap<String, RuntimeSpineData>()

  /**
   * Main thread. A blank value turns the runtime off; anything else is a new scene, and the old
   * scene stays drawn until the new one is prepared.
   */
  fun configure(json: String?) {
    val current = generation.incrementAndGet()
    enabled = !json.isNullOrBlank()
    publish(null)
    worker.execute {
      state = null
      if (json.isNullOrBlank()) clearCaches()
      else work(current) { prepare(RuntimeState(RuntimeParser.scene(json)), current) }
    }
  }

  /**
   * Main thread. A stale packet is ignored, a failed one leaves the state as it was.
   */
  fun accept(packet: String) {
    val current = generation.get()
    worker.execute {
      work(current) {
        val previous = checkNotNull(state) { "Runtime packet without a runtime scene" }
        // Suspended time is left out by the clock, so the state itself keeps running.
        RuntimeParser.packet(packet, previous, clock.at(System.nanoTime()), false)?.let { prepare(it, current) }
      }
    }
  }

  fun setSuspended(suspended: Boolean) {
    clock.suspend(suspended, System.nanoTime())
    if (!suspended) requestFrame()
  }

  fun dispose() {
    generation.incrementAndGet()
    enabled = false
    publish(null)
    worker.execute { state = null; clearCaches() }
    worker.shutdown()
  }

  fun isCurrentGeneration(value: Int) = value == generation.get()

  /** GL thread: the newest prepared scene not yet taken, now owned by the caller. */
  fun takePending(): RuntimePrepared? = synchronized(this) { pending.also { pending = null } }

  /** GL thread: a new reference to the newest prepared scene, for a renderer that has none. */
  fun restoreForContext(): RuntimePrepared? = synchronized(this) { latest?.retain() }

  /**
   * GL thread, after next failed to install: it is no longer restored (the installed scene takes
   * its place), and its generation is returned for the error unless it is stale.
   */
  fun rejectCandidate(next: RuntimePrepared, current: RuntimePrepared?): Int? = synchronized(this) {
    if (!isCurrentGeneration(next.generation)) return null
    if (latest === next) {
      next.release()
      latest = current?.takeIf { isCurrentGeneration(it.generation) }?.retain()
    }
    next.generation
  }

  fun presentationNanos(now: Long): Long = clock.at(now)

  fun claimCompletion(nodeId: String, timelineId: String): Boolean = synchronized(ledger) { ledger.claim(nodeId, timelineId) }

  fun reconcileCompletions(prepared: RuntimePrepared) = synchronized(ledger) {
    ledger.reconcile(prepared.state.epoch, prepared.state.nodes)
  }

  /** GL thread: removeOnComplete nodes (and their children) leave the state on the worker. */
  fun removeCompleted(expected: Int, sceneId: String, epoch: String, nodes: List<RuntimeNode>) {
    worker.execute {
      work(expected) { state?.removingCompleted(sceneId, epoch, nodes)?.let { prepare(it, expected) } }
    }
  }

  private inline fun work(expected: Int, block: () -> Unit) {
    if (!isCurrentGeneration(expected)) return
    try {
      block()
    } catch (error: Throwable) {
      onError(error.message ?: "Runtime scene failed", expected)
    }
  }

  /**
   * Builds everything next draws; only when all of it succeeds does next become the state.
   */
  private fun prepare(next: RuntimeState, expected: Int) {
    // Images are decoded once per asset and kept while the state names the asset; the pixel
    // budget spans all of them.
    val assets = next.textures.values.toSet()
    images.entries.removeAll { (asset, image) -> (asset !in assets).also { if (it) image.release() } }
    var remaining = RuntimeLimits.PIXELS - images.values.sumOf { it.pixels }
    val textures = next.textures.mapValues { (_, asset) ->
      images.getOrPut(asset) { decode(asset, remaining).also { remaining -= it.pixels } }
    }
    val spineData = next.nodes.values.mapNotNull { it.spine }.associate { spine ->
      spine.key to spines.getOrPut(spine.key) { RuntimeSpineData(read(spine.atlasUri), read(spine.skeletonUri), spine.format) }
    }
    spines.entries.removeAll { (key, data) -> (key !in spineData).also { if (it) data.release() } }
    next.nodes.values.forEach { node ->
      if (node.type == "sprite") textures.getValue(checkNotNull(node.textureId)).bitmap.let {
        validateRuntimeSpriteSource(node, it.width, it.height)
      }
      // Names are checked here, so a missing one is an error of this packet and not of a frame.
      node.spine?.let { spine ->
        val handle = spineData.getValue(spine.key).handle
        require(RuntimeSpineBridge.hasAnimation(handle, spine.animation)) { "Missing Spine animation ${spine.animation}" }
        spine.skin?.let { require(RuntimeSpineBridge.hasSkin(handle, it)) { "Missing Spine skin $it" } }
      }
      node.parentBone?.let { bone ->
        val parent = checkNotNull(next.nodes[node.parentId]?.spine)
        require(RuntimeSpineBridge.hasBone(spineData.getValue(parent.key).handle, bone)) { "Missing Spine attachment bone $bone" }
      }
    }
    val textNodes = next.nodes.values.filter { it.textStyle != null }
    val scale = runtimeTextRasterScale(
      textNodes.mapTo(HashSet()) { checkNotNull(it.textStyle) },
      textures.values.toSet().sumOf { it.pixels },
      next.scene.textRasterScale
    )
    val textImages = textNodes.associate { node ->
      val style = checkNotNull(node.textStyle)
      val fontUri = style.fontId?.let { next.scene.fonts.getValue(it).uri }
      node.id to texts.getOrPut(RuntimeTextRasterKey(style, fontUri, scale)) { rasterize(style, fontUri, scale) }
    }
    // Past the cache's entry or pixel cap, the least recently used rasters that this state does not
    // show are dropped.
    val shown = textImages.values.toSet()
    var cachedPixels = texts.values.sumOf { it.pixels }
    val cached = texts.values.iterator()
    while ((texts.size > RuntimeLimits.TEXT_CACHE_ENTRIES || cachedPixels > RuntimeLimits.TEXT_CACHE_PIXELS) && cached.hasNext()) {
      val image = cached.next()
      if (image in shown) continue
      cachedPixels -= image.pixels
      image.release()
      cached.remove()
    }
    state = next
    publish(RuntimePrepared(next, textures, textImages, expected, scale, spineData))
  }

  private fun publish(prepared: RuntimePrepared?) {
    synchronized(this) {
      if (prepared != null && !isCurrentGeneration(prepared.generation)) {
        prepared.release()
        return
      }
      pending?.release()
      latest?.release()
      pending = prepared?.retain()
      latest = prepared
    }
    if (prepared != null) requestFrame()
  }

  private fun clearCaches() {
    images.values.forEach(RuntimeImage::release)
    texts.values.forEach(RuntimeImage::release)
    spines.values.forEach(RuntimeSpineData::release)
    images.clear(); texts.clear(); spines.clear(); fonts.clear()
  }

  /**
   * Decodes with the plan's power-of-two sample size, then scales to the planned size.
   */
  private fun decode(asset: RuntimeAsset, remainingPixels: Long): RuntimeImage {
    val bytes = open(asset.uri).use { runtimeEncodedImageBytes(it, RuntimeLimits.ENCODED_IMAGE_BYTES) }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Cannot decode runtime texture ${asset.id}" }
    val plan = runtimeImageDecodePlan(bounds.outWidth, bounds.outHeight, asset.maxEdge, remainingPixels)
    val options = BitmapFactory.Options().apply { inSampleSize = plan.inSampleSize }
    val sampled = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)) {
      "Cannot decode runtime texture ${asset.id}"
    }
    if (sampled.width == plan.width && sampled.height == plan.height) return RuntimeImage(sampled)
    return RuntimeImage(Bitmap.createScaledBitmap(sampled, plan.width, plan.height, true)).also { sampled.recycle() }
  }

  /**
   * Draws the text box at the raster scale: lines wrapped to the box width and aligned in it,
   * centred vertically, the stroke beneath the fill.
   */
  private fun rasterize(style: RuntimeTextStyle, fontUri: String?, scale: Double): RuntimeImage {
    val size = style.rasterSize(scale)
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val family = fontUri?.let { fonts.getOrPut(it) { font(it) } } ?: Typeface.create(style.fontFamily, Typeface.NORMAL)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(family, if (style.bold) Typeface.BOLD else Typeface.NORMAL)
      textSize = style.fontSize
    }
    val alignment = when (style.align) {
      "left" -> Layout.Alignment.ALIGN_NORMAL
      "right" -> Layout.Alignment.ALIGN_OPPOSITE
      else -> Layout.Alignment.ALIGN_CENTER
    }
    val layout = StaticLayout.Builder.obtain(style.text, 0, style.text.length, paint, ceil(style.width).toInt())
      .setAlignment(alignment).build()
    val canvas = Canvas(bitmap)
    canvas.scale(scale.toFloat(), scale.toFloat())
    canvas.translate(0f, (style.height - layout.height) / 2f)
    if (style.strokeWidth > 0f) {
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = style.strokeWidth
      paint.strokeJoin = Paint.Join.ROUND
      paint.color = argb(style.stroke)
      layout.draw(canvas)
      paint.style = Paint.Style.FILL
    }
    paint.color = argb(style.color)
    layout.draw(canvas)
    return RuntimeImage(bitmap)
  }

  private fun argb(color: RuntimeColor) =
    Color.argb((color.a * 255).roundToInt(), (color.r * 255).roundToInt(), (color.g * 255).roundToInt(), (color.b * 255).roundToInt())

  private fun font(uri: String): Typeface = when {
    uri.startsWith("asset://") -> Typeface.createFromAsset(context.assets, uri.removePrefix("asset://").trimStart('/'))
    uri.startsWith("content://") -> checkNotNull(context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")).use {
      Typeface.Builder(it.fileDescriptor).build()
    }
    else -> Typeface.createFromFile(file(uri))
  }

  private fun read(uri: String): ByteArray = open(uri).use { it.readBytes() }

  /** Opens an asset://, content://, file:// or bare-path URI; both asset:// forms keep the whole path. */
  private fun open(uri: String): InputStream = when {
    uri.startsWith("asset://") -> context.assets.open(uri.removePrefix("asset://").trimStart('/'))
    uri.startsWith("content://") -> checkNotNull(context.contentResolver.openInputStream(Uri.parse(uri))) { "Cannot open $uri" }
    else -> file(uri).inputStream()
  }

  private fun file(uri: String) = File(Uri.decode(uri.removePrefix("file://")))
}

internal fun runtimeEncodedImageBytes(
  input: InputStream,
  limit: Int = RuntimeLimits.ENCODED_IMAGE_BYTES
): ByteArray {
  require(limit in 1..RuntimeLimits.ENCODED_IMAGE_BYTES)
  // Both the buffer and the initial capacity are capped at 8 KiB or the limit.
  val output = ByteArrayOutputStream(minOf(limit, 8_192))
  val buffer = ByteArray(minOf(limit, 8_192))
  var total = 0
  while (true) {
    // Allow one byte past the limit so an oversized stream is detected.
    val read = input.read(buffer, 0, minOf(buffer.size, limit - total + 1))
    if (read < 0) break
    require(read > 0) { "Runtime image stream did not advance" }
    total += read
    require(total <= limit) { "Runtime encoded image exceeds 32 MiB" }
    output.write(buffer, 0, read)
  }
  require(total > 0) { "Runtime image is empty" }
  return output.toByteArray()
}
