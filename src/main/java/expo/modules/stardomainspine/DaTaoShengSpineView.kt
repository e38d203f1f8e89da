/*
 * Renders a Spine scene into a transparent TextureView, with drawing done by a DtsRenderThread
 * that is created for each surface texture. React-side setters replace one immutable
 * DtsRenderState snapshot, and the same AtomicReference is handed to the render thread along with
 * the asynchronously loaded assets. While the scene runs, a Choreographer loop requests one frame
 * per vsync. While paused, each state change requests a single explicit frame instead.
 * Render-thread callbacks are posted back to the UI thread, where ready and error fire at most
 * once and nothing fires after dispose.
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

/**
 * Transparent TextureView that hands the DTS Spine scene to a dedicated render
 * thread and drives it from the Choreographer while the scene is running.
 */
class DaTaoShengSpineView(context: Context, appContext: AppContext) :
    TextureView(context),
    TextureView.SurfaceTextureListener,
    Choreographer.FrameCallback {
  /**
   * Raised on the UI thread through the report methods below; onReady and onError fire at most
   * once per view.
   */
  val onReady by EventDispatcher<Unit>()
  val onError by EventDispatcher<DtsSpineErrorEvent>()
  val onPerformanceSample by EventDispatcher<DtsSpinePerformanceEvent>()

  /**
   * Serialises the read-copy-set updates of renderState so that two setters cannot overwrite each
   * other's change.
   */
  private val stateLock = Any()
  private val renderState = AtomicReference(DtsRenderState())
  /**
   * Null until the repository callback succeeds, and null again after dispose; each render thread
   * receives this same reference.
   */
  private val loadedAssets = AtomicReference<LoadedDaTaoShengAssets?>(null)

  /**
   * Bumped by each loadAssets call and by dispose; an asset callback whose captured generation no
   * longer matches is ignored.
   */
  private var loadGeneration = 0
  private var renderThread: DtsRenderThread? = null
  private var presentationSurface: Surface? = null
  private var disposed = false
  /**
   * Prevents posting this callback twice; cleared at the start of doFrame and in
   * stopFrameCallback.
   */
  private var frameCallbackScheduled = false
  private var readySent = false
  private var errorSent = false
  /**
   * Held between attach and detach (or dispose) so that every acquire is paired with one release.
   */
  private var frameRateWindow: Window? = null

  init {
    surfaceTextureListener = this
    isOpaque = false
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    // Loading starts at construction, so assets may arrive before or after the surface exists.
    loadAssets()
  }

  fun setSceneJson(value: String?) {
    // Null or blank input keeps the current scene rather than clearing it.
    if (value.isNullOrBlank()) {
      return
    }
    // Any parse or validation exception is reported through onError, and the previous scene stays
    // in place.
    runCatching {
      // Parsing runs outside the lock; only the swap into the snapshot is synchronised.
      val nextScene = parseScene(JSONObject(value), System.nanoTime())
      synchronized(stateLock) {
        renderState.set(renderState.get().copy(scene = nextScene))
      }
      requestNativeFrame()
    }.onFailure { error ->
      reportError(error.message ?: "Invalid DTS Spine scene data")
    }
  }

  fun setPhase(value: String?) {
    val nextPhase = DtsPhase.fromWireValue(value)
    val nowNanos = System.nanoTime()
    synchronized(stateLock) {
      val previous = renderState.get()
      // Re-sending the current phase keeps its start time, so elapsed time is not reset.
      if (nextPhase == previous.phase) return
      renderState.set(
          previous.copy(
              phase = nextPhase,
              observedAtNanos = nowNanos,
              phaseElapsedMs = 0f,
          ),
      )
    }
    requestNativeFrame()
  }

  fun setPhaseElapsedMs(value: Float) {
    val nowNanos = System.nanoTime()
    synchronized(stateLock) {
      val previous = renderState.get()
      // Elapsed time never moves backwards: if the projection gives 1200 ms and the caller sends
      // 1000, 1200 is kept. Negative input counts as 0. The start time is then rebased to now.
      val elapsed = max(value.coerceAtLeast(0f), previous.projectedElapsedMs(nowNanos))
      renderState.set(
          previous.copy(
              phaseElapsedMs = elapsed,
              observedAtNanos = nowNanos,
          ),
      )
    }
    requestNativeFrame()
  }

  fun setGhostRoom(value: Int) {
    synchronized(stateLock) {
      val previous = renderState.get()
      if (previous.ghostRoom == value) return
      // Stored values are limited to rooms 0..7; for example, 9 is stored as 7.
      renderState.set(previous.copy(ghostRoom = value.coerceIn(0, 7)))
    }
    requestNativeFrame()
  }

  fun setSelectedRoom(value: Int) {
    synchronized(stateLock) {
      val previous = renderState.get()
      val clamped = value.coerceIn(0, 7)
      if (previous.selectedRoom == clamped) return
      renderState.set(previous.copy(selectedRoom = clamped))
    }
    requestNativeFrame()
  }

  fun setPaused(value: Boolean) {
    val nowNanos = System.nanoTime()
    synchronized(stateLock) {
      val previous = renderState.get()
      if (previous.paused == value) return
      // Both clocks are rebased on every pause toggle: the projected elapsed values are stored and
      // the start times reset to now. A resume keeps the scene's play time from before the pause.
      val playedNanos = (previous.animationObservedAtNanos - previous.scene.configuredAtNanos).coerceAtLeast(0L)
      renderState.set(
          previous.copy(
              paused = value,
              phaseElapsedMs = previous.projectedElapsedMs(nowNanos),
              observedAtNanos = nowNanos,
              animationElapsedMs = previous.projectedAnimationElapsedMs(nowNanos),
              animationObservedAtNanos = nowNanos,
              scene = if (value) previous.scene else previous.scene.copy(configuredAtNanos = nowNanos - playedNanos),
          ),
      )
    }
    // Paused React renders enter the native render thread as an explicit frame.
    requestNativeFrame()
  }

  fun setPerformanceTestId(value: String?) {
    // Whitespace-only ids become null; changing the id requests no frame.
    val nextTestId = value?.trim()?.takeIf { candidate -> candidate.isNotEmpty() }
    synchronized(stateLock) {
      val previous = renderState.get()
      if (previous.performanceTestId == nextTestId) return
      renderState.set(previous.copy(performanceTestId = nextTestId))
    }
  }

  /**
   * Calling this again does nothing. Bumping loadGeneration drops any pending asset callback. The
   * render thread is stopped and awaited before its Surface is released.
   */
  fun dispose() {
    if (disposed) return
    disposed = true
    loadGeneration += 1
    stopFrameCallback()
    renderThread?.stopAndWait()
    renderThread = null
    frameRateWindow?.let(SpineWindowFrameRateController::release)
    frameRateWindow = null
    presentationSurface?.release()
    presentationSurface = null
    surfaceTextureListener = null
    loadedAssets.set(null)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Acquired only once even if the view is attached again without an intervening detach.
    if (frameRateWindow == null) {
      frameRateWindow = SpineWindowFrameRateController.acquire(context)
    }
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
    // Cleared first so that scheduleFrameCallback can post again. An early return ends the loop
    // until the next attach, new surface or the window showing again.
    frameCallbackScheduled = false
    if (disposed || !isAttachedToWindow || windowVisibility != VISIBLE) {
      return
    }
    // While paused the loop keeps ticking but sends nothing; paused frames come from
    // requestNativeFrame.
    if (!renderState.get().paused) {
      renderThread?.requestFrame(frameTimeNanos)
    }
    scheduleFrameCallback()
  }

  override fun onSurfaceTextureAvailable(
      surface: SurfaceTexture,
      width: Int,
      height: Int,
  ) {
    if (disposed) return
    // A new texture replaces any previous thread and surface, stopping the old thread before its
    // Surface is released.
    renderThread?.stopAndWait()
    presentationSurface?.release()
    val nextSurface = Surface(surface)
    configureSpineSurfaceFrameRate(nextSurface, display)
    presentationSurface = nextSurface
    renderThread =
        DtsRenderThread(
            nativeSurface = nextSurface,
            width = width.coerceAtLeast(1),
            height = height.coerceAtLeast(1),
            assets = loadedAssets,
            renderState = renderState,
            onError = ::reportError,
            onFirstFrame = ::reportReady,
            onPerformanceSample = ::reportPerformanceSample,
        ).also(DtsRenderThread::start)
    scheduleFrameCallback()
  }

  override fun onSurfaceTextureSizeChanged(
      surface: SurfaceTexture,
      width: Int,
      height: Int,
  ) {
    // requestNativeFrame acts only when paused; a running scene picks up the new size on its next
    // vsync frame.
    renderThread?.resize(width.coerceAtLeast(1), height.coerceAtLeast(1))
    requestNativeFrame()
  }

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    renderThread?.stopAndWait()
    renderThread = null
    presentationSurface?.release()
    presentationSurface = null
    // Returning true lets TextureView release the SurfaceTexture itself, once the thread and the
    // wrapping Surface are gone.
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

  private fun loadAssets() {
    // Captured so the callback can tell whether a later load or dispose has superseded it.
    val generation = ++loadGeneration
    DaTaoShengAssetRepository.load(context) { assets, error ->
      if (disposed || generation != loadGeneration) return@load
      if (assets == null) {
        reportError(error?.message ?: "DTS Spine assets failed to load")
        return@load
      }
      loadedAssets.set(assets)
      requestNativeFrame()
    }
  }

  private fun requestNativeFrame() {
    // A running scene already gets a frame every vsync from doFrame, so only the paused case needs
    // an explicit request.
    if (renderState.get().paused) {
      renderThread?.requestFrame(System.nanoTime())
    }
  }

  private fun scheduleFrameCallback() {
    // Does nothing while detached; onAttachedToWindow, onSurfaceTextureAvailable and
    // onWindowVisibilityChanged restart the loop.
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
    // Callbacks arrive from the render thread; posting keeps the sent flags and event dispatch on
    // the UI thread.
    post {
      if (disposed || readySent) return@post
      readySent = true
      onReady(Unit)
    }
  }

  private fun reportError(message: String) {
    post {
      if (disposed || errorSent) return@post
      errorSent = true
      onError(DtsSpineErrorEvent(message))
    }
  }

  private fun reportPerformanceSample(sample: DtsSpinePerformanceEvent) {
    post {
      if (!disposed) {
        onPerformanceSample(sample)
      }
    }
  }

  private companion object {
    fun parseScene(
        root: JSONObject,
        configuredAtNanos: Long,
    ): DtsSceneSpec {
      // A missing array is treated as empty, which yields an empty list rather than an error.
      val memberJson = root.optJSONArray("members") ?: JSONArray()
      val spectatorJson = root.optJSONArray("spectators") ?: JSONArray()
      val members = ArrayList<DtsMemberSpec>(minOf(120, memberJson.length()))
      val spectators = ArrayList<DtsSpectatorSpec>(minOf(20, spectatorJson.length()))

      // Blank and duplicate keys are skipped; only the first entries are kept.
      for (index in 0 until minOf(120, memberJson.length())) {
        val value = memberJson.getJSONObject(index)
        // getString and getJSONArray throw when "key", "route" or "target" is missing, which
        // rejects the whole scene.
        val key = value.getString("key").trim()
        if (key.isEmpty() || members.any { it.key == key }) continue
        members += DtsMemberSpec(
            key = key,
            roomIndex = value.optInt("roomIndex", 0).coerceIn(0, 7),
            transientOnly = value.optBoolean("transientOnly", false),
            animationOffsetMs = value.optDouble("animationOffsetMs", 0.0).toFloat(),
            joinedAtMs = value.optDouble("joinedAtMs", 0.0).toFloat(),
            entranceElapsedMs = value.nullableFloat("entranceElapsedMs"),
            route = value.getJSONArray("route").toPoints(),
            target = value.getJSONArray("target").toPoint(),
        )
      }

      for (index in 0 until minOf(20, spectatorJson.length())) {
        val value = spectatorJson.getJSONObject(index)
        val key = value.getString("key").trim()
        if (key.isEmpty() || spectators.any { it.key == key }) continue
        spectators += DtsSpectatorSpec(
            key = key,
            position = value.getJSONArray("position").toPoint(),
            animationOffsetMs = value.optDouble("animationOffsetMs", 0.0).toFloat(),
        )
      }

      return DtsSceneSpec(
          configuredAtNanos = configuredAtNanos,
          roundKey = root.optString("roundKey", ""),
          ghostRoute = (root.optJSONArray("ghostRoute") ?: JSONArray()).toPoints(),
          members = members,
          spectators = spectators,
          own =
              root.optJSONObject("own")?.let { value ->
                DtsOwnSpec(
                    roomIndex = value.optInt("roomIndex", 0).coerceIn(0, 7),
                    route = value.optJSONArray("route")?.toPoints() ?: emptyList(),
                    target = value.getJSONArray("target").toPoint(),
                    travelElapsedMs = value.nullableFloat("travelElapsedMs"),
                )
              },
          ghostAttackFacing =
              root.optInt("ghostAttackFacing", 0).let { facing ->
                if (facing == -1 || facing == 1) facing else 0
              },
          ghostHitPoint = root.optJSONArray("ghostHitPoint")?.toPoint(),
      )
    }

    /**
     * Absent keys and JSON null both give null, whereas optDouble would substitute a default.
     */
    fun JSONObject.nullableFloat(name: String): Float? =
        if (has(name) && !isNull(name)) getDouble(name).toFloat() else null

    fun JSONArray.toPoint(): DtsPoint {
      // Elements beyond the first two are ignored, so [3, 4, 5] gives (3, 4).
      require(length() >= 2) { "DTS Spine point must have x and y" }
      return DtsPoint(getDouble(0).toFloat(), getDouble(1).toFloat())
    }

    /**
     * Every element must itself be an array of at least two numbers, or parsing throws.
     */
    fun JSONArray.toPoints(): List<DtsPoint> =
        List(length()) { index -> getJSONArray(index).toPoint() }
  }
}
