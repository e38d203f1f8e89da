/*
 * Shows an animated scene drawn by a background render thread onto this view's surface, with the
 * scene, pause state and test id set as props from JavaScript. The props replace an immutable
 * render-state snapshot that the render thread reads. While the scene is active and not paused, a
 * Choreographer callback loop asks the thread for a frame on each vsync. Assets load in the
 * background from construction onward, and a generation counter drops results that arrive too
 * late. Callbacks from the thread are posted to the main thread before events are sent, and ready
 * and error are each sent at most once.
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
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

class ChouQianSpineView(context: Context, appContext: AppContext) : TextureView(context), TextureView.SurfaceTextureListener, Choreographer.FrameCallback {
  val onReady by EventDispatcher<Unit>()
  val onError by EventDispatcher<DtsSpineErrorEvent>()
  val onPerformanceSample by EventDispatcher<DtsSpinePerformanceEvent>()
  /**
   * Shared with the render thread; it stays null until the asset load finishes and is cleared
   * again on dispose.
   */
  private val loadedAssets = AtomicReference<LoadedChouQianAssets?>()
  /**
   * Replaced whole on every change, so the render thread always reads a consistent combination of
   * scene, pause flag and clock anchor.
   */
  private val renderState = AtomicReference(ChouQianRenderState())

  private var renderThread: ChouQianRenderThread? = null
  private var frameCallbackScheduled = false
  private var frameRateWindow: Window? = null
  private var presentationSurface: Surface? = null
  /**
   * Increased by each load and by dispose; a load callback whose captured value no longer matches
   * is ignored.
   */
  private var loadGeneration = 0
  private var disposed = false
  private var errorSent = false
  private var readySent = false

  init {
    surfaceTextureListener = this
    isOpaque = false
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    // Assets can arrive before any surface exists, and the render thread reads loadedAssets once
    // it is created.
    loadAssets()
  }

  /**
   * A blank value keeps the current scene, and JSON that fails to parse reports an error while
   * leaving the state unchanged.
   */
  fun setSceneJson(rawJson: String?) {
    if (rawJson.isNullOrBlank()) {
      return
    }

    try {
      val nextScene = parseScene(JSONObject(rawJson))
      val now = System.nanoTime()
      val currentState = renderState.get()
      val projectedElapsedMs = currentState.projectedElapsedMs(now)
      // A new scene key, or a scene that just became active, starts from its own elapsed time;
      // otherwise the running clock carries on.
      val rebaseElapsed = nextScene.key != currentState.scene.key ||
        (nextScene.active && !currentState.scene.active)
      // Example: the key is unchanged and the scene is already active, with a projected time of
      // 1200 ms; an incoming elapsedMs of 0 is ignored, the scene continues at 1200, and the
      // anchor moves to now.
      renderState.set(
        currentState.copy(
          scene = nextScene.copy(elapsedMs = if (rebaseElapsed) nextScene.elapsedMs else projectedElapsedMs),
          observedAtNanos = now
        )
      )
      requestNativeFrame()
      scheduleFrameCallback()
    } catch (error: Throwable) {
      reportError(error.message ?: "Invalid ChouQian native scene data")
    }
  }

  /**
   * Stores the elapsed time projected to now and re-anchors the clock, so unpausing resumes from
   * the frozen time without a jump; an unchanged value returns early so the anchor is not reset.
   */
  fun setPaused(value: Boolean) {
    val now = System.nanoTime()
    val currentState = renderState.get()
    if (currentState.paused == value) {
      return
    }

    renderState.set(
      currentState.copy(
        paused = value,
        observedAtNanos = now,
        scene = currentState.scene.copy(elapsedMs = currentState.projectedElapsedMs(now))
      )
    )
    requestNativeFrame()
    // Pausing cancels nothing here, because the next doFrame sees paused and does not reschedule.
    if (!value) {
      scheduleFrameCallback()
    }
  }

  /**
   * Surrounding whitespace is trimmed, and blank or null input becomes null; no frame is
   * requested, so the render thread picks it up on its next frame.
   */
  fun setPerformanceTestId(rawValue: String?) {
    val nextId = rawValue?.trim()?.takeIf { it.isNotEmpty() }
    val currentState = renderState.get()
    if (currentState.performanceTestId == nextId) {
      return
    }

    renderState.set(
      currentState.copy(
        performanceTestId = nextId
      )
    )
  }

  /**
   * The generation bump makes any pending load drop its result, and the render thread is stopped
   * and awaited before its surface is released.
   */
  fun dispose() {
    if (disposed) {
      return
    }

    disposed = true
    loadGeneration += 1
    stopFrameCallback()
    renderThread?.stopAndWait()
    renderThread = null
    presentationSurface?.release()
    presentationSurface = null
    frameRateWindow?.let(SpineWindowFrameRateController::release)
    frameRateWindow = null
    loadedAssets.set(null)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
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
    if (visibility == VISIBLE) {
      scheduleFrameCallback()
    }
  }

  /**
   * Choreographer callbacks fire only once, so the flag is cleared first; the loop ends by not
   * rescheduling when the view is detached, hidden, inactive or paused.
   */
  override fun doFrame(frameTimeNanos: Long) {
    frameCallbackScheduled = false
    if (disposed || !isAttachedToWindow || windowVisibility != VISIBLE) {
      return
    }

    val currentState = renderState.get()
    if (!currentState.scene.active || currentState.paused) {
      return
    }

    renderThread?.requestFrame(frameTimeNanos)
    scheduleFrameCallback()
  }

  /**
   * Any earlier thread and surface are torn down first, and sizes are clamped to at least 1 so a
   * zero-sized layout never reaches the renderer.
   */
  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    if (disposed) {
      return
    }

    renderThread?.stopAndWait()
    presentationSurface?.release()
    presentationSurface = Surface(surface).also { presentationSurface ->
      configureSpineSurfaceFrameRate(presentationSurface, display)
    }
    renderThread = ChouQianRenderThread(
      assets = loadedAssets,
      surfaceHeight = height.coerceAtLeast(1),
      onError = ::reportError,
      onFirstFrame = ::reportReady,
      onPerformanceSample = ::reportPerformanceSample,
      renderState = renderState,
      nativeSurface = requireNotNull(presentationSurface),
      surfaceWidth = width.coerceAtLeast(1)
    ).also { it.start() }
    scheduleFrameCallback()
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    renderThread?.resize(width.coerceAtLeast(1), height.coerceAtLeast(1))
    requestNativeFrame()
  }

  /**
   * Returning true lets the TextureView release the SurfaceTexture itself.
   */
  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    renderThread?.stopAndWait()
    renderThread = null
    presentationSurface?.release()
    presentationSurface = null
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

  private fun loadAssets() {
    val generation = ++loadGeneration
    ChouQianAssetRepository.load(context) { assets, error ->
      if (disposed || generation != loadGeneration) {
        return@load
      }

      if (assets == null) {
        reportError(error?.message ?: "ChouQian native assets failed to load")
        return@load
      }

      loadedAssets.set(assets)
      requestNativeFrame()
    }
  }

  /**
   * Does nothing until a surface has created the render thread.
   */
  private fun requestNativeFrame() {
    renderThread?.requestFrame(System.nanoTime())
  }

  /**
   * The flag keeps the same callback from being posted twice; when the view is not attached,
   * onAttachedToWindow schedules it later.
   */
  private fun scheduleFrameCallback() {
    if (disposed || frameCallbackScheduled || !isAttachedToWindow) {
      return
    }

    frameCallbackScheduled = true
    Choreographer.getInstance().postFrameCallback(this)
  }

  private fun stopFrameCallback() {
    if (!frameCallbackScheduled) {
      return
    }

    Choreographer.getInstance().removeFrameCallback(this)
    frameCallbackScheduled = false
  }

  /**
   * Called from the render thread, so the flag check and the dispatch both run on the main thread,
   * where the flags are only ever changed.
   */
  private fun reportReady() {
    post {
      if (disposed || readySent) {
        return@post
      }

      readySent = true
      onReady(Unit)
    }
  }

  /**
   * errorSent is never reset, so after the first error every later one from this view is dropped.
   */
  private fun reportError(message: String) {
    post {
      if (disposed || errorSent) {
        return@post
      }

      errorSent = true
      onError(DtsSpineErrorEvent(message))
    }
  }

  private fun reportPerformanceSample(sample: DtsSpinePerformanceEvent) {
    post {
      if (disposed) {
        return@post
      }

      onPerformanceSample(sample)
    }
  }

  private companion object {
    /**
     * Missing fields fall back to defaults, and gameResult is padded or cut to 4 entries, each
     * clamped to 0..1, e.g. [1, 5, -2] becomes [1, 1, 0, 0]; a negative elapsedMs becomes 0.
     */
    fun parseScene(root: JSONObject): ChouQianSceneSpec {
      val gameResult = root.optJSONArray("gameResult") ?: JSONArray()
      return ChouQianSceneSpec(
        active = root.optBoolean("active", false),
        elapsedMs = root.optDouble("elapsedMs", 0.0).toFloat().coerceAtLeast(0f),
        gameResult = IntArray(4) { index -> gameResult.optInt(index, 0).coerceIn(0, 1) },
        key = root.optString("key").trim()
      )
    }
  }
}
