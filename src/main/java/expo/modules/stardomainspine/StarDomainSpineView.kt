/*
 * Draws a Spine skeleton animation onto an Android Canvas inside an Expo view, using one of two
 * engines. A single Runtime plays one skeleton, while a FixedFlightPool reuses a fixed set of
 * FlightSlot skeletons for many keyed flight instances parsed from JSON. Prop setters normalize
 * their input, return early on unchanged values, and then either invalidate or rebuild whichever
 * engine applies. setScene loads the asset asynchronously, and a generation counter discards stale
 * results. Each onDraw advances time from the last frame, draws, fires onReady once per build, and
 * schedules the next frame while something is still animating and visible.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.AnimationStateData
import com.esotericsoftware.spine.Skeleton
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray

class StarDomainSpineView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {

  /**
   * onReady fires once after the first successful draw of each freshly built runtime or pool;
   * onError carries a load, parse or setup failure message.
   */
  val onReady by EventDispatcher<Unit>()
  val onError by EventDispatcher<SpineErrorEvent>()

  private var sceneName: String? = null
  private var animationName: String? = null
  private var skinName: String? = null
  private var loop = true
  private var paused = false
  private var flightOriginX = 0f
  private var flightOriginY = 0f
  private var flightScale = 1f
  private var flightDesignWidth = 0f
  private var flightDesignHeight = 0f
  private var startOffsetMs = 0f
  private var flightInstancesJson: String? = null
  private var flightInstanceSpecs: List<FlightInstanceSpec> = emptyList()
  /**
   * Incremented by setScene and dispose; a load callback whose captured value no longer matches is
   * ignored.
   */
  private var generation = 0
  private var loadedAsset: LoadedSpineAsset? = null
  private var runtime: Runtime? = null
  private var flightPool: FixedFlightPool? = null
  private var readySent = false
  /**
   * Zero means the next draw only records the time and does not advance the animation, so time
   * spent paused, hidden or rebuilding never causes a jump.
   */
  private var lastFrameNanos = 0L
  /**
   * Wall-clock reference that a single flight-layout Runtime seeks from; resetPlaybackClock
   * restarts it.
   */
  private var configuredAtNanos = System.nanoTime()
  /**
   * Set when flight JSON changes, so a pool built later can tell how long its instances have
   * already been waiting.
   */
  private var flightPoolConfiguredAtNanos = System.nanoTime()

  init {
    // Clearing the will-not-draw flag lets onDraw run for this view.
    setWillNotDraw(false)
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  fun setScene(scene: String?) {
    // A null or blank scene becomes an empty string, which clears everything below without
    // starting a load.
    val normalized = scene?.trim().orEmpty()
    if (normalized == sceneName) return
    sceneName = normalized
    // The generation is bumped and old state is dropped before loading, so the previous scene
    // stops drawing and its pending callback becomes stale.
    val targetGeneration = ++generation
    loadedAsset = null
    runtime = null
    flightPool = null
    readySent = false
    lastFrameNanos = 0L
    invalidate()
    if (normalized.isEmpty()) return

    SpineAssetRepository.load(context, normalized) { asset, error ->
      // Ignore results of loads superseded by a newer scene or a dispose.
      if (targetGeneration != generation || normalized != sceneName) return@load
      if (asset == null) {
        onError(SpineErrorEvent(error?.message ?: "Spine animation failed to load"))
        return@load
      }
      // rebuildRuntime reports a missing skin or animation through onError itself; any other
      // setup failure is reported here.
      try {
        loadedAsset = asset
        rebuildRuntime()
        invalidate()
      } catch (throwable: Throwable) {
        onError(SpineErrorEvent(throwable.message ?: "Spine animation failed to initialize"))
      }
    }
  }

  fun setAnimationName(value: String?) {
    // Blank input becomes null, which makes Runtime fall back to the asset's default animation.
    val normalized = value?.trim()?.takeIf { it.isNotEmpty() }
    if (normalized == animationName) return
    animationName = normalized
    // Restarting the clock before rebuilding makes a flight-layout Runtime seek from zero plus the
    // start offset.
    resetPlaybackClock()
    rebuildRuntime()
  }

  fun setSkinName(value: String?) {
    val normalized = value?.trim()?.takeIf { it.isNotEmpty() }
    if (normalized == skinName) return
    skinName = normalized
    resetPlaybackClock()
    rebuildRuntime()
  }

  fun setLoop(value: Boolean) {
    if (value == loop) return
    loop = value
    resetPlaybackClock()
    rebuildRuntime()
  }

  fun getPaused(): Boolean = paused

  fun setPaused(value: Boolean) {
    if (paused == value) return
    paused = value
    // Clearing the frame time keeps the paused interval from being counted as animation time on
    // resume.
    lastFrameNanos = 0L
    invalidate()
  }

  fun setFlightOriginX(value: Float) {
    if (value == flightOriginX) return
    flightOriginX = value
    invalidate()
  }

  fun setFlightOriginY(value: Float) {
    if (value == flightOriginY) return
    flightOriginY = value
    invalidate()
  }

  fun setFlightScale(value: Float) {
    // A negative value becomes 0, which collapses the content to nothing.
    val normalized = value.coerceAtLeast(0f)
    if (normalized == flightScale) return
    flightScale = normalized
    invalidate()
  }

  fun setFlightDesignWidth(value: Float) {
    // Zero here means the design size falls back to the view's own pixel size.
    val normalized = value.coerceAtLeast(0f)
    if (normalized == flightDesignWidth) return
    flightDesignWidth = normalized
    invalidate()
  }

  fun setFlightDesignHeight(value: Float) {
    val normalized = value.coerceAtLeast(0f)
    if (normalized == flightDesignHeight) return
    flightDesignHeight = normalized
    invalidate()
  }

  /**
   * Runtime only applies this offset, converted from milliseconds to seconds, for the flight
   * layout.
   */
  fun setStartOffsetMs(value: Float) {
    val normalized = value.coerceAtLeast(0f)
    if (normalized == startOffsetMs) return
    startOffsetMs = normalized
    resetPlaybackClock()
    rebuildRuntime()
  }

  fun setFlightInstancesJson(value: String?) {
    if (value == flightInstancesJson) return
    // Parsing happens before anything is stored, so invalid JSON leaves the previous specs in
    // place and reaches onError. With a live pool, newly keyed instances start with no load delay;
    // otherwise, or when the JSON is cleared, rebuildRuntime picks the engine once the asset exists.
    try {
      val instances = value?.let(::parseFlightInstances) ?: emptyList()
      flightInstancesJson = value
      flightInstanceSpecs = instances
      flightPoolConfiguredAtNanos = System.nanoTime()
      val pool = flightPool
      if (pool != null && value != null) {
        pool.sync(instances, loadDelaySeconds = 0f)
        invalidate()
      } else {
        rebuildRuntime()
      }
    } catch (throwable: Throwable) {
      onError(SpineErrorEvent(throwable.message ?: "Invalid pooled Spine flight data"))
    }
  }

  private fun resetPlaybackClock() {
    configuredAtNanos = System.nanoTime()
    lastFrameNanos = 0L
  }

  /**
   * Picks an engine: flight assets with instance JSON get the pool, and everything else gets one
   * Runtime. It returns without doing anything until an asset has loaded.
   */
  private fun rebuildRuntime() {
    val asset = loadedAsset ?: return
    if (asset.layout == SpineLayout.FLIGHT && flightInstancesJson != null) {
      val pool = flightPool ?: FixedFlightPool(asset, FLIGHT_POOL_CAPACITY).also { flightPool = it }
      // The load delay lets instances whose JSON arrived before the asset catch up. For example,
      // JSON set 0.4 s before the asset is ready makes new slots start 0.4 s in, plus their own
      // offset.
      val loadDelaySeconds = if (paused) 0f else {
        ((System.nanoTime() - flightPoolConfiguredAtNanos).coerceAtLeast(0L)) / 1_000_000_000f
      }
      pool.sync(flightInstanceSpecs, loadDelaySeconds)
      // The pool and the runtime are mutually exclusive, and onDraw checks the pool first.
      runtime = null
      readySent = false
      lastFrameNanos = 0L
      invalidate()
      return
    }
    flightPool = null
    // Only the flight layout seeks by elapsed wall time; Runtime ignores this value for the other
    // layouts.
    val initialTimeSeconds = if (asset.layout == SpineLayout.FLIGHT && !paused) {
      ((System.nanoTime() - configuredAtNanos).coerceAtLeast(0L)) / 1_000_000_000f
    } else {
      0f
    }
    // A missing skin or animation leaves no runtime and reaches onError, also from a prop setter.
    runtime = try {
      Runtime(asset, animationName, initialTimeSeconds + startOffsetMs / 1000f, loop, skinName)
    } catch (throwable: Throwable) {
      onError(SpineErrorEvent(throwable.message ?: "Spine animation failed to initialize"))
      null
    }
    readySent = false
    lastFrameNanos = 0L
    invalidate()
  }

  /**
   * Bumping the generation turns any pending load callback into a no-op.
   */
  fun dispose() {
    generation += 1
    loadedAsset = null
    runtime = null
    flightPool = null
    lastFrameNanos = 0L
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Invalidating restarts the frame loop, which stops scheduling itself while detached or
    // hidden.
    lastFrameNanos = 0L
    invalidate()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (visibility == VISIBLE) {
      lastFrameNanos = 0L
      invalidate()
    }
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE) {
      lastFrameNanos = 0L
      invalidate()
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Nothing is drawn at zero size, and onReady does not fire then either.
    if (width <= 0 || height <= 0) return
    flightPool?.let {
      drawFlightPool(canvas, it)
      return
    }
    val current = runtime ?: return
    val now = System.nanoTime()
    // The step is capped at 1/15 s, so a 200 ms stall advances the animation by only about 66.7
    // ms.
    if (!paused && lastFrameNanos != 0L) {
      val delta = ((now - lastFrameNanos) / 1_000_000_000f).coerceAtMost(MAX_FRAME_DELTA_SECONDS)
      current.update(delta)
    }
    lastFrameNanos = now

    val saveCount = canvas.save()
    applyContentTransform(canvas, current)
    current.renderer.draw(canvas, current.skeleton)
    canvas.restoreToCount(saveCount)

    // readySent is cleared on every rebuild, so onReady fires once for each new runtime.
    if (!readySent) {
      readySent = true
      onReady(Unit)
    }
    // Frames are requested about 33 ms apart. A finished non-looping animation or a hidden view
    // stops the loop until something invalidates again.
    if (!paused && current.isAnimating && isAttachedToWindow && isShown && windowVisibility == VISIBLE) {
      postInvalidateDelayed(FRAME_DELAY_MILLIS)
    }
  }

  private fun drawFlightPool(canvas: Canvas, pool: FixedFlightPool) {
    val now = System.nanoTime()
    if (!paused && lastFrameNanos != 0L) {
      pool.update(((now - lastFrameNanos) / 1_000_000_000f).coerceAtMost(MAX_FRAME_DELTA_SECONDS))
    }
    lastFrameNanos = now

    // The design rectangle is fitted inside the view and centered. For example, a 400×800 view
    // with a 200×200 design gives scale 2, left 0 and bottom offset 200, and slot origins in
    // design units are then multiplied by that scale.
    val designWidth = if (flightDesignWidth > 0f) flightDesignWidth else width.toFloat()
    val designHeight = if (flightDesignHeight > 0f) flightDesignHeight else height.toFloat()
    val scale = minOf(width / designWidth, height / designHeight)
    val left = (width - designWidth * scale) / 2f
    val bottom = (height - designHeight * scale) / 2f
    pool.draw { slot ->
      val saveCount = canvas.save()
      canvas.translate(left + slot.originX * scale, bottom + slot.originY * scale)
      // Spine uses a y-up coordinate system, so flip vertically.
      canvas.scale(slot.scale * scale, -slot.scale * scale)
      pool.renderer.draw(canvas, slot.skeleton)
      canvas.restoreToCount(saveCount)
    }

    if (!readySent) {
      readySent = true
      onReady(Unit)
    }
    if (!paused && pool.isAnimating && isAttachedToWindow && isShown && windowVisibility == VISIBLE) {
      // Unlike the single runtime, the pool schedules its next frame on the next animation tick
      // rather than after a fixed delay.
      postInvalidateOnAnimation()
    }
  }

  private fun applyContentTransform(canvas: Canvas, runtime: Runtime) {
    // The flight layout uses the same letterboxed design mapping as the pool, with the origin and
    // scale props in place of per-slot values.
    if (runtime.layout == SpineLayout.FLIGHT) {
      val designWidth = if (flightDesignWidth > 0f) flightDesignWidth else width.toFloat()
      val designHeight = if (flightDesignHeight > 0f) flightDesignHeight else height.toFloat()
      val scale = minOf(width / designWidth, height / designHeight)
      val left = (width - designWidth * scale) / 2f
      val bottom = (height - designHeight * scale) / 2f
      canvas.translate(left + flightOriginX * scale, bottom + flightOriginY * scale)
      canvas.scale(scale * flightScale, -scale * flightScale)
      return
    }

    val bounds = runtime.bounds
    // Clamping to 1 avoids dividing by zero for degenerate bounds.
    val safeWidth = bounds.width().coerceAtLeast(1f)
    val safeHeight = bounds.height().coerceAtLeast(1f)

    // Miner content is fitted into a 62×54 box whose lower-left corner sits 26 units from the
    // view's left and bottom, in units of a 393-wide design. For example, width 786 gives 2 px per
    // unit, and 100×100 bounds give scale min(1.24, 1.08) = 1.08.
    if (runtime.layout == SpineLayout.MINER) {
      val pixelsPerUnit = width / MINER_DESIGN_WIDTH
      val scale = minOf(
        pixelsPerUnit * MINER_TARGET_WIDTH / safeWidth,
        pixelsPerUnit * MINER_TARGET_HEIGHT / safeHeight
      )
      canvas.translate(
        pixelsPerUnit * MINER_LEFT - bounds.left * scale,
        height - pixelsPerUnit * MINER_BOTTOM + bounds.top * scale
      )
      canvas.scale(scale, -scale)
      return
    }

    // Icon content is fitted into 96% of the view and centered. For example, a 100×100 view with
    // 50×25 bounds gives scale min(1.92, 3.84) = 1.92.
    val scale = minOf(width * ICON_CONTENT_FRACTION / safeWidth, height * ICON_CONTENT_FRACTION / safeHeight)
    canvas.translate(
      width / 2f - bounds.centerX() * scale,
      height / 2f + bounds.centerY() * scale
    )
    canvas.scale(scale, -scale)
  }

  /**
   * Expects an array of objects with key, animation, originX, originY and skin, plus optional
   * contentScale (default 1) and startOffsetMs (default 0). A missing required field throws. Blank
   * and repeated keys are skipped, and the first occurrence of a key wins. At most
   * FLIGHT_POOL_CAPACITY entries are kept.
   */
  private fun parseFlightInstances(value: String): List<FlightInstanceSpec> {
    val array = JSONArray(value)
    val capacity = minOf(array.length(), FLIGHT_POOL_CAPACITY)
    val instances = ArrayList<FlightInstanceSpec>(capacity)
    val seen = HashSet<String>()
    for (index in 0 until array.length()) {
      if (instances.size >= FLIGHT_POOL_CAPACITY) break
      val item = array.getJSONObject(index)
      val key = item.getString("key").trim()
      if (key.isEmpty() || !seen.add(key)) continue
      instances.add(
        FlightInstanceSpec(
          key = key,
          animationName = item.getString("animation").trim(),
          originX = item.getDouble("originX").toFloat(),
          originY = item.getDouble("originY").toFloat(),
          scale = item.optDouble("contentScale", 1.0).toFloat().coerceAtLeast(0f),
          skinName = item.getString("skin").trim(),
          startOffsetSeconds = (item.optDouble("startOffsetMs", 0.0) / 1000.0).toFloat().coerceAtLeast(0f)
        )
      )
    }
    return instances
  }

  /**
   * Every slot is created up front with its own skeleton and animation state over shared skeleton
   * data, while all slots share one renderer. The order of drawSlots follows the spec order, which
   * sets the draw order.
   */
  private class FixedFlightPool(asset: LoadedSpineAsset, capacity: Int) {
    val renderer = CanvasSkeletonRenderer()
    private val slots = List(capacity) { FlightSlot(asset) }
    private var drawSlots: List<FlightSlot> = emptyList()

    val isAnimating: Boolean
      get() = drawSlots.any { it.isAnimating }

    // Keeps slots whose key is still wanted, frees the rest and hands free slots to new keys.
    fun sync(specs: List<FlightInstanceSpec>, loadDelaySeconds: Float) {
      val desired = specs.asSequence().map { it.key }.toSet()
      slots.filter { it.key != null && it.key !in desired }.forEach { it.release() }
      val active = slots.mapNotNull { slot -> slot.key?.let { it to slot } }.toMap()
      val inactive = ArrayDeque(slots.filter { it.key == null })
      val nextDraws = ArrayList<FlightSlot>(minOf(specs.size, slots.size))
      specs.forEach { spec ->
        val assigned = active[spec.key] ?: inactive.removeFirstOrNull() ?: return@forEach
        if (assigned.key == null) {
          assigned.assign(spec, loadDelaySeconds)
        } else {
          assigned.updateTransform(spec)
        }
        nextDraws.add(assigned)
      }
      drawSlots = nextDraws
    }

    fun update(deltaSeconds: Float) {
      if (deltaSeconds <= 0f) return
      slots.forEach { if (it.isAnimating) it.update(deltaSeconds) }
    }

    fun draw(drawSlot: (FlightSlot) -> Unit) {
      // Finished slots are skipped, so a flight disappears once its animation ends even though its
      // key stays assigned.
      drawSlots.forEach { if (it.isAnimating) drawSlot(it) }
    }
  }

  /**
   * Plays its animation exactly once, without looping. isAnimating turns false when the slot is
   * free or its time reaches the animation's duration.
   */
  private class FlightSlot(asset: LoadedSpineAsset) {
    private val skeletonData = asset.skeletonData
    val skeleton = Skeleton(skeletonData)
    private val state = AnimationState(AnimationStateData(skeletonData))
    var key: String? = null
      private set
    var originX = 0f
      private set
    var originY = 0f
      private set
    var scale = 1f
      private set
    private var elapsedSeconds = 0f
    private var animationDuration = 0f

    val isAnimating: Boolean
      get() = key != null && elapsedSeconds < animationDuration

    fun assign(spec: FlightInstanceSpec, loadDelaySeconds: Float) {
      key = spec.key
      updateTransform(spec)
      val skin = skeletonData.findSkin(spec.skinName) ?: error("Missing Spine skin ${spec.skinName}")
      val animation = skeletonData.findAnimation(spec.animationName)
        ?: error("Missing Spine animation ${spec.animationName}")
      skeleton.setSkin(skin)
      skeleton.setToSetupPose()
      state.clearTracks()
      state.setAnimation(0, animation, false)
      animationDuration = animation.duration
      // The start time is the offset plus the load delay, capped at the duration. For example,
      // duration 2, offset 0.5 and delay 1.8 give 2, so the slot is already finished and is never
      // drawn.
      elapsedSeconds = minOf(animationDuration, spec.startOffsetSeconds + loadDelaySeconds)
      if (elapsedSeconds > 0f) state.update(elapsedSeconds)
      state.apply(skeleton)
      skeleton.updateWorldTransform()
    }

    fun updateTransform(spec: FlightInstanceSpec) {
      originX = spec.originX
      originY = spec.originY
      scale = spec.scale.coerceAtLeast(0f)
    }

    fun update(deltaSeconds: Float) {
      if (!isAnimating || deltaSeconds <= 0f) return
      // The step is clamped so the elapsed time lands exactly on the duration. For example, with
      // 0.05 s left, a 0.066 s delta advances only 0.05 s.
      val delta = minOf(deltaSeconds, animationDuration - elapsedSeconds)
      elapsedSeconds += delta
      skeleton.update(delta)
      state.update(delta)
      state.apply(skeleton)
      skeleton.updateWorldTransform()
    }

    /**
     * The skeleton pose is left as is; assign resets the skin and setup pose before the slot is
     * reused.
     */
    fun release() {
      key = null
      elapsedSeconds = 0f
      animationDuration = 0f
      state.clearTracks()
    }
  }

  /**
   * Holds one skeleton. Its bounds are measured once at the initial seek pose and are reused by
   * the miner and icon layouts on every frame.
   */
  private class Runtime(
    asset: LoadedSpineAsset,
    animationName: String?,
    initialTimeSeconds: Float,
    private val loop: Boolean,
    skinName: String?
  ) {
    val layout: SpineLayout = asset.layout
    val renderer = CanvasSkeletonRenderer()
    val skeleton = Skeleton(asset.skeletonData)
    val state = AnimationState(AnimationStateData(asset.skeletonData))
    val bounds: RectF
    private var elapsedSeconds: Float
    private var animationDuration: Float

    /**
     * A looping runtime always reports animating, so its frame loop runs until the view is paused
     * or hidden.
     */
    val isAnimating: Boolean
      get() = loop || elapsedSeconds < animationDuration

    init {
      if (skinName != null) {
        val skin = asset.skeletonData.findSkin(skinName)
          ?: error("Missing Spine skin $skinName")
        skeleton.setSkin(skin)
      }
      skeleton.setToSetupPose()
      val animation = if (animationName != null) {
        asset.skeletonData.findAnimation(animationName)
          ?: error("Missing Spine animation $animationName")
      } else {
        asset.animation
      }
      state.setAnimation(0, animation, loop)
      // The flight layout seeks to the supplied time, capped at the duration. The other layouts
      // seek to the asset's samplePhase fraction of the duration; for example, duration 3 and
      // phase 0.5 give 1.5 s.
      val seekSeconds = when {
        asset.layout == SpineLayout.FLIGHT -> minOf(initialTimeSeconds, animation.duration)
        else -> animation.duration * asset.samplePhase
      }
      animationDuration = animation.duration
      elapsedSeconds = seekSeconds
      if (seekSeconds > 0) state.update(seekSeconds)
      state.apply(skeleton)
      skeleton.updateWorldTransform()
      val offset = Vector2()
      val size = Vector2()
      skeleton.getBounds(offset, size, FloatArray())
      // Fall back to the skeleton's declared size when the computed bounds are unusable.
      bounds = if (
        offset.x.isFinite() && offset.y.isFinite() &&
        size.x.isFinite() && size.y.isFinite() && size.x > 0 && size.y > 0
      ) {
        RectF(offset.x, offset.y, offset.x + size.x, offset.y + size.y)
      } else {
        // The fallback uses the declared skeleton size anchored at the origin, with each side at
        // least 1.
        RectF(0f, 0f, asset.skeletonData.width.coerceAtLeast(1f), asset.skeletonData.height.coerceAtLeast(1f))
      }
    }

    fun update(deltaSeconds: Float) {
      if (deltaSeconds <= 0f) return
      // For a non-looping runtime, the elapsed time stops at the duration, which ends isAnimating
      // and with it the frame loop.
      elapsedSeconds = if (loop) elapsedSeconds + deltaSeconds else
        (elapsedSeconds + deltaSeconds).coerceAtMost(animationDuration)
      skeleton.update(deltaSeconds)
      state.update(deltaSeconds)
      state.apply(skeleton)
      skeleton.updateWorldTransform()
    }
  }

  private companion object {
    /**
     * Upper bound on the time a single frame may advance, so long stalls are not replayed in one
     * step.
     */
    private const val MAX_FRAME_DELTA_SECONDS = 1f / 15f
    private const val FRAME_DELAY_MILLIS = 33L
    /**
     * The same limit caps both parsed instances and pool slots, so deduplicated specs never
     * outnumber the slots.
     */
    private const val FLIGHT_POOL_CAPACITY = 101
    /**
     * Miner placement values are in units of a design that is 393 units wide, scaled to the view's
     * actual width.
     */
    private const val MINER_DESIGN_WIDTH = 393f
    private const val MINER_LEFT = 26f
    private const val MINER_BOTTOM = 26f
    private const val MINER_TARGET_WIDTH = 62f
    private const val MINER_TARGET_HEIGHT = 54f
    private const val ICON_CONTENT_FRACTION = 0.96f
  }
}
