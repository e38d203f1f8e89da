/*
 * Hosts a background render thread on a SurfaceView and drives it from the main thread. Property
 * setters parse scene, state, actor and runtime input, store the results in atomics shared with
 * the thread, and then ask for a frame. Each surfaceCreated starts a fresh GameGlRenderThread
 * bound to the new Surface, and surfaceDestroyed or dispose stops it and waits for it to finish. A
 * Choreographer callback keeps requesting frames while the view is attached, visible, active and
 * not paused. Callbacks from the thread are posted back to the main thread and dropped unless the
 * surface generation, and for runtime results the runtime generation, still matches.
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class GameGlSurface(
  context: Context,
  private val onError: (String) -> Unit,
  private val onPerformanceSample: (GameGlPerformanceEvent) -> Unit,
  private val onReady: () -> Unit,
  private val onActorsReady: (Int, Boolean) -> Unit,
  private val onRuntimeReady: (RuntimeReadySnapshot, Boolean) -> Unit,
  private val onRuntimeEvent: (
    sceneId: String,
    epoch: String,
    nodeId: String,
    animationId: String
  ) -> Unit
) : SurfaceView(context),
  SurfaceHolder.Callback,
  Choreographer.FrameCallback {
  /**
   * active and paused are shared with the render thread and read by the frame callback; rendering
   * runs until one of them says otherwise.
   */
  private val active = AtomicBoolean(true)
  private val paused = AtomicBoolean(false)
  /**
   * The scene the render thread draws. A replaced scene is queued in retiredScenes, which the
   * render thread also receives, and whatever is still queued is freed in dispose.
   */
  private val loadedScene = AtomicReference<LoadedGameGlScene?>(null)
  private val retiredScenes = ConcurrentLinkedQueue<LoadedGameGlScene>()
  /**
   * Holds the latest parsed state; setStateJson parses against the current value, and setPaused
   * rewrites elapsedMs and clockNs.
   */
  private val dynamicState = AtomicReference(GameGlDynamicState())
  /**
   * Set by the actors' ready callback and cleared on every new actor config or new surface; the
   * render thread gets the same flag.
   */
  private val actorReadyPending = AtomicBoolean(false)
  private val actorsEnabled = AtomicBoolean(false)
  /**
   * actors and runtime both request a frame when they need one and route their errors through the
   * posted reporters below.
   */
  private val actors =
    GameGlActors(
      context.applicationContext,
      { requestNativeFrame() },
      { actorReadyPending.set(true) },
      { message -> reportError(message) }
    )
  private val runtime =
    GameGlRuntimeResources(
      context.applicationContext,
      { requestNativeFrame() },
      { message, generation -> reportRuntimeError(message, generation) }
    )
  private val surfaceLifecycle =
    GameGlSurfaceLifecycle(
      show = { visibility = View.VISIBLE },
      hide = { visibility = View.GONE }
    )

  /**
   * Plain fields used on the main thread; callbacks from the render thread reach them only inside
   * post blocks.
   */
  private var lastSceneJson: String? = null
  private var performanceTestId: String? = null
  private var runtimeReadySnapshot: RuntimeReadySnapshot? = null
  /**
   * generation counts scene loads and dispose so a late asset load can tell it is stale;
   * surfaceGeneration is bumped on every surface creation and destruction.
   */
  private var generation = 0
  private var surfaceGeneration = 0
  private var disposed = false
  /**
   * readySent and errorSent make onReady and onError fire at most once each; errorSent is reset
   * only by a new scene, readySent also by surface changes.
   */
  private var readySent = false
  private var errorSent = false
  /**
   * Tracks whether this view is posted to Choreographer, so scheduling never double-posts and
   * removal is skipped when nothing is pending.
   */
  private var frameCallbackScheduled = false

  /**
   * Volatile so that every thread calling requestNativeFrame sees the latest thread or null.
   */
  @Volatile
  private var renderThread: GameGlRenderThread? = null

  init {
    holder.addCallback(this)
    // Opaque, drawn beneath the window, not clickable or focusable, and hidden from accessibility,
    // so the view only shows pixels.
    holder.setFormat(PixelFormat.OPAQUE)
    setZOrderOnTop(false)
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  fun setSceneJson(value: String?) {
    // Null, blank and repeated JSON are ignored, so sending the same scene again never reloads
    // assets.
    val normalized = value?.trim()?.takeIf { it.isNotEmpty() }
    if (normalized == null || normalized == lastSceneJson) {
      return
    }

    // On a parse failure an error is reported and lastSceneJson stays unchanged, so the same bad
    // string is parsed again if it is sent again.
    val spec =
      try {
        GameGlSceneParser.parseScene(normalized)
      } catch (error: Throwable) {
        reportError(error.message ?: "Invalid game GL scene")
        return
      }

    lastSceneJson = normalized
    errorSent = false
    readySent = false
    // Captures this load's number. If generation is 3, this load is 4, and a later setSceneJson or
    // dispose moves generation past 4, so this callback discards its result.
    val currentGeneration = generation + 1
    generation = currentGeneration

    GameGlAssetLoader.load(context, spec) { loaded, error ->
      if (disposed || currentGeneration != generation) {
        loaded?.disposeBitmaps()
        return@load
      }
      if (loaded == null) {
        reportError(error?.message ?: "Unable to load game GL scene")
        return@load
      }

      // The previous scene is not freed here because the render thread may still hold it; it is
      // queued instead.
      loadedScene.getAndSet(loaded)?.let { previous ->
        retiredScenes.add(previous)
      }
      requestNativeFrame()
      scheduleFrameCallback()
    }
  }

  fun setStateJson(value: String?) {
    try {
      // The current state is passed in as the base for parsing; if parsing throws, the stored
      // state is left as it was.
      dynamicState.set(GameGlSceneParser.parseState(value, dynamicState.get()))
      requestNativeFrame()
    } catch (error: Throwable) {
      reportError(error.message ?: "Invalid game GL state")
    }
  }

  fun setActorConfigJson(value: String?) {
    if (disposed) {
      return
    }

    // A null or blank config disables actors; pending readiness is cleared so a signal from the
    // old config does not carry over.
    val hasConfig = !value.isNullOrBlank()
    actorsEnabled.set(hasConfig)
    actorReadyPending.set(false)
    actors.configure(value)
    requestNativeFrame()
  }

  fun updateActors(packet: String) {
    if (disposed) {
      return
    }

    actors.accept(packet)
    requestNativeFrame()
  }

  fun setRuntimeSceneJson(value: String?) {
    if (disposed) {
      return
    }

    // Clearing the runtime scene first tells listeners that the last ready snapshot is no longer
    // ready, then forgets it.
    if (value.isNullOrBlank()) {
      runtimeReadySnapshot?.let { snapshot ->
        onRuntimeReady(snapshot, false)
      }
      runtimeReadySnapshot = null
    }
    runtime.configure(value)
    requestNativeFrame()
  }

  fun updateRuntime(packet: String) {
    if (disposed) {
      return
    }

    // No frame is requested directly here; runtime was given requestNativeFrame when it was
    // constructed.
    runtime.accept(packet)
  }

  fun setActive(value: Boolean) {
    // getAndSet makes a repeated call with the same value a no-op.
    val previous = active.getAndSet(value)
    if (previous == value) {
      return
    }

    // The runtime is suspended whenever the view is inactive, paused or in a non-visible window;
    // setPaused and onAttachedToWindow apply the same rule.
    runtime.setSuspended(!value || paused.get() || windowVisibility != View.VISIBLE)
    requestNativeFrame()
    if (value) {
      scheduleFrameCallback()
    } else {
      stopFrameCallback()
    }
  }

  fun setPaused(value: Boolean) {
    val previous = paused.getAndSet(value)
    if (previous == value) {
      return
    }

    runtime.setSuspended(value || !active.get() || windowVisibility != View.VISIBLE)
    // elapsedMs is re-projected to now, advancing only when pausing (the time ran until now; the
    // paused stretch never counts), and clockNs is reset to now so the next projection starts from
    // this instant.
    val now = System.nanoTime()
    val state = dynamicState.get()
    dynamicState.set(
      state.copy(
        elapsedMs = state.projectedElapsedMs(now, paused = !value),
        clockNs = now
      )
    )
    requestNativeFrame()
    // Pausing does not remove the frame callback; doFrame simply stops re-posting itself while
    // paused.
    if (!value) {
      scheduleFrameCallback()
    }
  }

  fun setPerformanceTestId(value: String?) {
    // Stored so that a render thread created later in surfaceCreated picks it up too.
    performanceTestId = value?.trim()?.takeIf { it.isNotEmpty() }
    renderThread?.performanceTestId = performanceTestId
  }

  fun dispose() {
    if (disposed) {
      return
    }

    // Bumping generation makes any in-flight asset load discard its result.
    disposed = true
    generation += 1
    stopFrameCallback()
    surfaceLifecycle.dispose()
    // The thread is stopped and joined before the actors, runtime and scenes it reads are freed.
    renderThread?.stopAndWait()
    renderThread = null

    actors.dispose()
    runtime.dispose()
    loadedScene.getAndSet(null)?.disposeBitmaps()
    // Drains every retired scene until poll returns null.
    while (true) {
      retiredScenes.poll()?.disposeBitmaps() ?: break
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    surfaceLifecycle.attach(GameGlWindowRedraw(rootView))
    runtime.setSuspended(paused.get() || !active.get() || windowVisibility != View.VISIBLE)
    scheduleFrameCallback()
  }

  override fun onDetachedFromWindow() {
    // Detaching suspends the runtime unconditionally; attaching recomputes suspension from the
    // flags.
    runtime.setSuspended(true)
    stopFrameCallback()
    surfaceLifecycle.detach()
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == View.VISIBLE) {
      // Runs on a later main-loop pass, so dispose may have happened by then and is checked first.
      post {
        if (disposed) {
          return@post
        }
        runtime.setSuspended(paused.get() || !active.get())
        scheduleFrameCallback()
      }
    } else {
      post {
        if (disposed) {
          return@post
        }
        runtime.setSuspended(true)
        stopFrameCallback()
      }
    }
  }

  override fun doFrame(frameTimeNanos: Long) {
    // Choreographer callbacks fire only once, so the flag clears as soon as this one runs.
    frameCallbackScheduled = false
    // Frames are dropped and not re-posted when disposed, detached, hidden or inactive; attaching,
    // becoming visible or setActive(true) posts again.
    if (disposed || !isAttachedToWindow || windowVisibility != View.VISIBLE || !active.get()) {
      return
    }

    renderThread?.requestFrame(frameTimeNanos)

    // While paused, this is the last frame; setPaused(false) posts the callback again.
    if (!paused.get()) {
      scheduleFrameCallback()
    }
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    if (disposed) {
      return
    }

    // Any thread left from an earlier surface is stopped before the new one starts.
    configureFrameRate(holder.surface)
    renderThread?.stopAndWait()
    // Every thread callback captures this value; surfaceDestroyed or the next surfaceCreated bumps
    // surfaceGeneration, so messages from an old thread fail the equality checks.
    val currentSurfaceGeneration = surfaceGeneration + 1
    surfaceGeneration = currentSurfaceGeneration

    actorReadyPending.set(false)
    readySent = false
    // Width and height are clamped to at least 1 because the view may still report a zero size
    // here.
    val thread =
      GameGlRenderThread(
        active = active,
        actors = actors,
        runtime = runtime,
        actorsEnabled = actorsEnabled,
        actorReadyPending = actorReadyPending,
        dynamicState = dynamicState,
        height = height.coerceAtLeast(1),
        loadedScene = loadedScene,
        nativeSurface = holder.surface,
        onError = { message -> reportError(message, currentSurfaceGeneration) },
        onRuntimeError = { message, runtimeGeneration ->
          reportRuntimeError(message, runtimeGeneration, currentSurfaceGeneration)
        },
        onPerformanceSample = onPerformanceSample,
        onReady = { reportReady(currentSurfaceGeneration) },
        onActorsReady = { actorCount ->
          post {
            // Actor readiness is forwarded only while actors are still enabled, since a config
            // cleared in the meantime makes the signal stale.
            if (!disposed && actorsEnabled.get() && currentSurfaceGeneration == surfaceGeneration) {
              onActorsReady(actorCount, true)
            }
          }
        },
        onRuntimeReady = { snapshot, ready, runtimeGeneration ->
          post {
            if (
              !disposed &&
              currentSurfaceGeneration == surfaceGeneration &&
              runtime.isCurrentGeneration(runtimeGeneration)
            ) {
              // Only a ready snapshot is kept, so that surfaceDestroyed or clearing the runtime
              // scene can later report it as no longer ready.
              runtimeReadySnapshot = snapshot.takeIf { ready }
              onRuntimeReady(snapshot, ready)
            }
          }
        },
        onRuntimeEvent = { sceneId, epoch, nodeId, animationId, runtimeGeneration ->
          post {
            if (
              !disposed &&
              currentSurfaceGeneration == surfaceGeneration &&
              runtime.isCurrentGeneration(runtimeGeneration)
            ) {
              onRuntimeEvent(sceneId, epoch, nodeId, animationId)
            }
          }
        },
        paused = paused,
        retiredScenes = retiredScenes,
        width = width.coerceAtLeast(1)
      )
    // The thread is started before it is published in renderThread, and a frame callback is queued
    // to drive it.
    thread.performanceTestId = performanceTestId
    thread.start()
    renderThread = thread
    scheduleFrameCallback()
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    configureFrameRate(holder.surface)
    // Zero sizes are clamped to 1, matching the initial size passed at creation.
    renderThread?.resize(width.coerceAtLeast(1), height.coerceAtLeast(1))
    requestNativeFrame()
  }

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    // Bumping the generation first invalidates callbacks that the stopping thread has already
    // posted.
    surfaceGeneration += 1
    actorReadyPending.set(false)
    readySent = false
    if (!disposed && actorsEnabled.get()) {
      // Listeners are told that actors and the runtime are no longer ready, with an actor count of 0.
      onActorsReady(0, false)
    }
    runtimeReadySnapshot?.let { snapshot ->
      if (!disposed) {
        onRuntimeReady(snapshot, false)
      }
    }
    runtimeReadySnapshot = null
    // Blocks until the thread stops, so it never renders into the destroyed Surface.
    renderThread?.stopAndWait()
    renderThread = null
  }

  private fun scheduleFrameCallback() {
    // paused is not checked here, so a scene load or resume while paused still gets one frame, and
    // doFrame then declines to repeat it.
    if (
      disposed ||
      frameCallbackScheduled ||
      !isAttachedToWindow ||
      !active.get()
    ) {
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

  fun requestNativeFrame() {
    // Uses the current clock as the frame time, whereas doFrame passes Choreographer's frame time.
    renderThread?.requestFrame(System.nanoTime())
  }

  private fun reportReady(expectedSurfaceGeneration: Int) {
    post {
      // readySent is reset on each new scene and each surface change, so onReady fires once per
      // scene and surface.
      if (!disposed && !readySent && expectedSurfaceGeneration == surfaceGeneration) {
        readySent = true
        onReady()
      }
    }
  }

  fun reportError(message: String) {
    reportError(message, null)
  }

  private fun reportError(message: String, expectedSurfaceGeneration: Int?) {
    post {
      // Errors without a surface generation, such as scene, state and actor errors, pass whatever
      // the surface; errorSent then blocks further errors until the next scene.
      if (!disposed && !errorSent && (expectedSurfaceGeneration == null || expectedSurfaceGeneration == surfaceGeneration)) {
        errorSent = true
        onError(message)
      }
    }
  }

  fun reportRuntimeError(message: String, expectedGeneration: Int) {
    reportRuntimeError(message, expectedGeneration, null)
  }

  private fun reportRuntimeError(
    message: String,
    expectedGeneration: Int,
    expectedSurfaceGeneration: Int?
  ) {
    post {
      // Runtime errors bypass errorSent, so every error from the current runtime generation is
      // reported.
      if (
        !disposed &&
        runtime.isCurrentGeneration(expectedGeneration) &&
        (expectedSurfaceGeneration == null || expectedSurfaceGeneration == surfaceGeneration)
      ) {
        onError(message)
      }
    }
  }

  private fun configureFrameRate(surface: Surface) {
    // Surface.setFrameRate exists only from API R; a missing display or an invalid surface skips
    // it, and a failing call is ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !surface.isValid) {
      return
    }

    val refreshRate = display?.refreshRate
    if (refreshRate == null) {
      return
    }

    runCatching {
      surface.setFrameRate(refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
    }
  }
}
