/*
 * Hosts a Spine character scene in a TextureView whose drawing is done by a separate render
 * thread, paced by Choreographer vsync callbacks on the UI thread. Props set from JavaScript are
 * parsed and published as whole new snapshots into a shared AtomicReference render state. Asset
 * loads fill further atomic references that the render thread reads directly, so they can finish
 * before or after a surface exists. The surface callbacks create and tear down the presentation
 * Surface and render thread, and dispose ends everything. Thread callbacks are posted back to the
 * UI thread, where ready and error are each delivered at most once.
 */
package expo.modules.stardomainspine

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Choreographer
import android.view.Surface
import android.view.TextureView
import android.view.Window
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class GameCharacterSpineView(
  context: Context,
  appContext: AppContext,
) : TextureView(context),
  TextureView.SurfaceTextureListener,
  Choreographer.FrameCallback {
  val onReady by EventDispatcher<Unit>()
  val onError by EventDispatcher<DtsSpineErrorEvent>()
  val onPerformanceSample by EventDispatcher<DtsSpinePerformanceEvent>()
  /**
   * Shared with the render thread and never mutated in place: every setter stores a copied state,
   * so the thread always reads one consistent snapshot.
   */
  private val renderState = AtomicReference(GameCharacterRenderState())
  /**
   * The render thread receives this reference itself rather than its value, so assets that finish
   * loading later become visible without restarting the thread.
   */
  private val loadedAssets = AtomicReference<LoadedGameCharacterAssets?>(null)
  private val loadedSettlementAssets = AtomicReference<LoadedShenZunSettlementAssets?>(null)
  private var renderThread: GameCharacterRenderThread? = null
  private var disposed = false
  /**
   * Load callbacks capture the value current when they start and are ignored once it has moved on;
   * dispose bumps it to drop late results.
   */
  private var loadGeneration = 0
  private var frameCallbackScheduled = false
  private var readySent = false
  private var errorSent = false
  /**
   * Settlement assets are requested at most once per view, on the first SHEN_ZUN scene.
   */
  private var settlementLoadStarted = false
  private var presentationSurface: Surface? = null
  private var frameRateWindow: Window? = null

  init {
    surfaceTextureListener = this
    isOpaque = false
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    // Loading starts before any surface exists; a thread created later still sees the result
    // through loadedAssets.
    loadAssets()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Acquired only when not already held, so repeated attaches never acquire twice; it is
    // released on detach and dispose.
    if (frameRateWindow == null) frameRateWindow = SpineWindowFrameRateController.acquire(context)
    scheduleFrameCallback()
  }

  override fun onDetachedFromWindow() {
    stopFrameCallback()
    frameRateWindow?.let(SpineWindowFrameRateController::release)
    frameRateWindow = null
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    // The loop ends while the window is hidden, so showing it again restarts the loop.
    if (visibility == VISIBLE) scheduleFrameCallback()
  }

  override fun doFrame(frameTimeNanos: Long) {
    // Choreographer callbacks are one-shot, so the flag is cleared here and the callback is
    // re-posted at the end to keep the loop running.
    frameCallbackScheduled = false
    // Returning without rescheduling ends the vsync loop until scheduleFrameCallback runs again,
    // from an attach, a new surface or the window showing again.
    if (disposed || !isAttachedToWindow || windowVisibility != VISIBLE) return
    // While paused, no per-vsync frames are requested; requestNativeFrame supplies single frames
    // after changes instead.
    if (!renderState.get().paused) renderThread?.requestFrame(frameTimeNanos)
    scheduleFrameCallback()
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    if (disposed) return
    // The old thread is stopped before its Surface is released, so it never draws into a released
    // surface.
    renderThread?.stopAndWait()
    presentationSurface?.release()
    presentationSurface = Surface(surface).also { spineSurface ->
      configureSpineSurfaceFrameRate(spineSurface, display)
    }
    // Sizes are clamped to at least 1, so a 0 by 0 texture still yields positive design
    // dimensions.
    renderThread = GameCharacterRenderThread(
      assets = loadedAssets,
      height = max(1, height),
      width = max(1, width),
      nativeSurface = presentationSurface!!,
      renderState = renderState,
      settlementAssets = loadedSettlementAssets,
      onError = ::reportError,
      onFirstFrame = ::reportReady,
      onPerformanceSample = ::reportPerformanceSample,
    ).also { it.start() }
    scheduleFrameCallback()
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    renderThread?.resize(max(1, width), max(1, height))
    // Draws at once only when paused; otherwise the next vsync frame already picks up the new
    // size.
    requestNativeFrame()
  }

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    renderThread?.stopAndWait()
    renderThread = null
    presentationSurface?.release()
    presentationSurface = null
    // Returning true lets TextureView release the SurfaceTexture itself.
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

  fun setSceneJson(value: String?) {
    // Null or blank input keeps the current scene.
    if (value.isNullOrBlank()) return
    try {
      val scene = parseScene(JSONObject(value))
      val timestamp = System.nanoTime()
      val state = renderState.get()
      // Elapsed time is rebased to projectedElapsedMs at the new timestamp, so the clock carries
      // over when the scene is replaced.
      renderState.set(state.copy(elapsedMs = state.projectedElapsedMs(timestamp), observedAtNanos = timestamp, scene = scene))
      if (scene.kind == GameCharacterSceneKind.SHEN_ZUN) loadSettlementAssets()
      requestNativeFrame()
    } catch (error: Throwable) {
      // A missing required key or wrong type anywhere aborts the whole scene; only the first error
      // per view reaches JavaScript.
      reportError(error.message ?: "Invalid game character Spine scene data")
    }
  }

  fun setPaused(value: Boolean) {
    val timestamp = System.nanoTime()
    val current = renderState.get()
    // An unchanged value returns early so the elapsed clock is not rebased for nothing.
    if (current.paused == value) return
    renderState.set(current.copy(elapsedMs = current.projectedElapsedMs(timestamp), observedAtNanos = timestamp, paused = value))
    requestNativeFrame()
  }

  fun setPerformanceTestId(value: String?) {
    // " run-1 " becomes "run-1"; null, empty or all-blank input clears the id to null.
    val testId = value?.trim()?.takeIf { it.isNotEmpty() }
    val current = renderState.get()
    if (current.performanceTestId != testId) {
      renderState.set(current.copy(performanceTestId = testId))
    }
  }

  fun dispose() {
    if (disposed) return
    disposed = true
    // Bumping the generation makes any pending asset callback a no-op.
    loadGeneration++
    stopFrameCallback()
    // Frames stop first, then the thread, then its Surface, so nothing draws into a released
    // surface.
    renderThread?.stopAndWait()
    renderThread = null
    presentationSurface?.release()
    presentationSurface = null
    frameRateWindow?.let(SpineWindowFrameRateController::release)
    frameRateWindow = null
    loadedAssets.set(null)
    loadedSettlementAssets.set(null)
  }

  private fun loadAssets() {
    // Pre-increment: the first load runs as generation 1.
    val generation = ++loadGeneration
    GameCharacterAssetRepository.load(context) { loaded, error ->
      if (disposed || generation != loadGeneration) return@load
      if (loaded == null) {
        reportError(error?.message ?: "Game character Spine assets failed to load")
        return@load
      }
      // Like the other setters, this draws immediately only when paused; a running view shows the
      // assets on its next vsync.
      loadedAssets.set(loaded); requestNativeFrame()
    }
  }

  private fun loadSettlementAssets() {
    if (settlementLoadStarted || disposed) return
    settlementLoadStarted = true
    // Not incremented here, so only dispose can invalidate this callback.
    val generation = loadGeneration
    ShenZunSettlementAssetRepository.load(context) { loaded, error ->
      if (disposed || generation != loadGeneration) return@load
      if (loaded == null) {
        reportError(error?.message ?: "ShenZun settlement assets failed to load")
        return@load
      }
      loadedSettlementAssets.set(loaded)
      requestNativeFrame()
    }
  }

  private fun requestNativeFrame() {
    // When paused this is the only path that produces frames; when running it does nothing.
    if (renderState.get().paused) renderThread?.requestFrame(System.nanoTime())
  }

  private fun scheduleFrameCallback() {
    // The flag keeps the same callback from being posted twice in one frame.
    if (disposed || frameCallbackScheduled || !isAttachedToWindow) return
    frameCallbackScheduled = true
    Choreographer.getInstance().postFrameCallback(this)
  }

  private fun stopFrameCallback() {
    if (!frameCallbackScheduled) return
    Choreographer.getInstance().removeFrameCallback(this)
    frameCallbackScheduled = false
  }

  private fun reportReady() {
    // Called from the render thread; posting moves the event to the UI thread, and disposed is
    // rechecked there because dispose may run in between.
    post { if (!disposed && !readySent) { readySent = true; onReady(Unit) } }
  }

  private fun reportError(message: String) {
    post { if (!disposed && !errorSent) { errorSent = true; onError(DtsSpineErrorEvent(message)) } }
  }

  private fun reportPerformanceSample(sample: DtsSpinePerformanceEvent) {
    post { if (!disposed) onPerformanceSample(sample) }
  }

  private companion object {
    fun parseScene(root: JSONObject): GameCharacterSceneSpec {
      // Missing arrays become empty lists, giving a scene with no actors or flights.
      val actors = root.optJSONArray("actors") ?: JSONArray()
      val flightArray = root.optJSONArray("flights") ?: JSONArray()
      val parsedActors = mutableListOf<GameCharacterActorSpec>()
      val actorKeys = mutableSetOf<String>()
      // At most 101 entries are read: with 150 actors only indices 0 to 100 are parsed, and
      // skipped duplicates still count toward that cap.
      for (index in 0 until minOf(101, actors.length())) {
        val actor = actors.getJSONObject(index)
        val key = actor.getString("key").trim()
        // Blank or repeated keys are skipped, so the first entry with a key wins.
        if (key.isEmpty() || !actorKeys.add(key)) continue
        parsedActors += GameCharacterActorSpec(
          key = key,
          skin = actor.getString("skin").trim(),
          scale = actor.optDouble("scale", 1.0).toFloat().coerceAtLeast(0f),
          x = actor.optDouble("x", 0.0).toFloat(),
          y = actor.optDouble("y", 0.0).toFloat(),
          animationOffsetMs = actor.optDouble("animationOffsetMs", 0.0).toFloat(),
          anchorMode = GameCharacterAnchorMode.fromWireValue(actor.optString("anchorMode")),
        )
      }
      val parsedFlights = mutableListOf<GameCharacterFlightSpec>()
      val flightKeys = mutableSetOf<String>()
      for (index in 0 until minOf(101, flightArray.length())) {
        val flight = flightArray.getJSONObject(index)
        val key = flight.getString("key").trim()
        if (key.isEmpty() || !flightKeys.add(key)) continue
        parsedFlights += GameCharacterFlightSpec(
          key = key,
          animation = flight.getString("animation").trim(),
          skin = flight.getString("skin").trim(),
          originX = flight.optDouble("originX", 0.0).toFloat(),
          originY = flight.optDouble("originY", 0.0).toFloat(),
          scale = flight.optDouble("scale", 1.0).toFloat().coerceAtLeast(0f),
          startOffsetMs = flight.optDouble("startOffsetMs", 0.0).toFloat().coerceAtLeast(0f),
          actorKey = flight.optString("actorKey").trim().takeIf { it.isNotEmpty() },
        )
      }
      val effectJson = root.optJSONObject("effect")
      val effect = effectJson?.let {
        // realmOffsetsX always has five entries: [3, 4] yields [3, 4, 0, 0, 0], and a missing
        // array yields all zeros.
        val realmOffsets = it.optJSONArray("realmOffsetsX")
        GameCharacterEffectSpec(
          breakElapsedMs = it.nullableFloat("breakElapsedMs"),
          failedRealm = it.optInt("failedRealm", 0).coerceIn(0, 4),
          phase = it.optString("phase", "ready"),
          realmOffsetsX = List(5) { index -> realmOffsets?.optDouble(index, 0.0)?.toFloat() ?: 0f },
          strikeElapsedMs = it.nullableFloat("strikeElapsedMs"),
          strikeRealm = it.nullableInt("strikeRealm")?.coerceIn(0, 4),
        )
      }
      val settlementJson = root.optJSONObject("settlement")
      val settlement = settlementJson?.let {
        val realmsJson = it.optJSONArray("realms") ?: JSONArray()
        val realms = mutableListOf<ShenZunSettlementRealmSpec>()
        // At most nine settlement realms are read; any further entries are ignored.
        for (index in 0 until minOf(9, realmsJson.length())) {
          val realm = realmsJson.getJSONObject(index)
          realms += ShenZunSettlementRealmSpec(
            failed = realm.optBoolean("failed", false),
            glyphOriginX = realm.optDouble("glyphOriginX", 0.0).toFloat(),
            glyphOriginY = realm.optDouble("glyphOriginY", 0.0).toFloat(),
            mirrorX = realm.optBoolean("mirrorX", false),
            realmOriginX = realm.optDouble("realmOriginX", 0.0).toFloat(),
            realmOriginY = realm.optDouble("realmOriginY", 0.0).toFloat(),
            startMs = realm.optDouble("startMs", 0.0).toFloat().coerceAtLeast(0f),
          )
        }
        ShenZunSettlementEffectSpec(
          elapsedMs = it.optDouble("elapsedMs", 0.0).toFloat().coerceAtLeast(0f),
          key = it.optString("key").trim(),
          phase = it.optString("phase"),
          realms = realms,
        )
      }
      return GameCharacterSceneSpec(
        designWidth = root.optDouble("designWidth", 1.0).toFloat().coerceAtLeast(1f),
        designHeight = root.optDouble("designHeight", 1.0).toFloat().coerceAtLeast(1f),
        actors = parsedActors,
        flights = parsedFlights,
        effect = effect,
        kind = GameCharacterSceneKind.fromWireValue(root.optString("kind")),
        settlement = settlement,
      )
    }

    /**
     * Tells an absent or JSON null field, which gives null, from a real 0; a non-numeric value
     * makes getDouble throw and aborts the scene.
     */
    fun JSONObject.nullableFloat(name: String): Float? =
      if (has(name) && !isNull(name)) getDouble(name).toFloat() else null

    /**
     * Same rule as nullableFloat, for integers read with getInt.
     */
    fun JSONObject.nullableInt(name: String): Int? =
      if (has(name) && !isNull(name)) getInt(name) else null
  }
}
