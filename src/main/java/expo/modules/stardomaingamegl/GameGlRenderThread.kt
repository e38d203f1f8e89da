/*
 * Runs a display-priority thread that owns an EGL session on a native Surface and draws frames
 * only when asked. Callers post frame times through requestFrame, which wakes awaitFrame. Each
 * frame draws either the runtime renderer's output or the loaded scene, frees retired scene
 * bitmaps, swaps buffers, and reports readiness and performance samples. Other threads share state
 * with it through atomic flags and references. stopAndWait clears running and wakes the loop, so
 * the thread exits and releases its GL objects before the session.
 */
package expo.modules.stardomaingamegl

import android.os.Process
import android.view.Surface
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class GameGlRenderThread(
  private val active: AtomicBoolean,
  private val actors: GameGlActors,
  private val runtime: GameGlRuntimeResources,
  private val actorsEnabled: AtomicBoolean,
  private val actorReadyPending: AtomicBoolean,
  private val dynamicState: AtomicReference<GameGlDynamicState>,
  height: Int,
  private val loadedScene: AtomicReference<LoadedGameGlScene?>,
  private val nativeSurface: Surface,
  private val onError: (String) -> Unit,
  private val onRuntimeError: (String, Int) -> Unit,
  private val onPerformanceSample: (GameGlPerformanceEvent) -> Unit,
  private val onReady: () -> Unit,
  private val onActorsReady: (Int) -> Unit,
  private val onRuntimeReady: (RuntimeReadySnapshot, Boolean, Int) -> Unit,
  private val onRuntimeEvent: (String, String, String, String, Int) -> Unit,
  private val paused: AtomicBoolean,
  private val retiredScenes: ConcurrentLinkedQueue<LoadedGameGlScene>,
  width: Int,
) : Thread("StarDomainGameGL") {
  /**
   * Guards framePending, lastRequestNanos and requestedFrameNanos; every wait and notify on it
   * happens while it is held.
   */
  private val frameLock = Object()

  @Volatile
  private var running = true

  @Volatile
  private var surfaceHeight = height

  @Volatile
  private var surfaceWidth = width

  @Volatile
  var performanceTestId: String? = null

  /**
   * Starts true, so the first frame draws without any request.
   */
  private var framePending = true
  private var lastRequestNanos = 0L
  private var requestedFrameNanos = System.nanoTime()

  fun requestFrame(frameTimeNanos: Long) {
    synchronized(frameLock) {
      // Only strictly newer times are accepted, so a repeat or older request (100 after 120)
      // neither wakes the loop nor replaces the stored time.
      if (frameTimeNanos > lastRequestNanos) {
        lastRequestNanos = frameTimeNanos
        requestedFrameNanos = frameTimeNanos
        framePending = true
        frameLock.notifyAll()
      }
    }
  }

  /**
   * The next drawn frame reads the new size; no frame is requested here.
   */
  fun resize(width: Int, height: Int) {
    surfaceWidth = width
    surfaceHeight = height
  }

  fun stopAndWait() {
    running = false
    synchronized(frameLock) {
      // Setting the flag and notifying wakes a waiting awaitFrame, which then sees running false
      // and returns null.
      framePending = true
      frameLock.notifyAll()
    }
    // Joining from the render thread itself would only block for the full timeout.
    if (currentThread() !== this) {
      try {
        // Waits at most 700 ms, so the thread may still be releasing resources after this returns.
        join(700)
      } catch (e: InterruptedException) {
        // This interrupts the render thread, not the caller.
        interrupt()
      }
    }
  }

  override fun run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
    var session: GameGlEglSession? = null
    val renderer = GameGlRenderer()
    val runtimeRenderer =
      GameGlRuntimeRenderer(runtime, onRuntimeReady, onRuntimeEvent, onRuntimeError)
    val performanceSampler = GameGlPerformanceSampler(onPerformanceSample)
    try {
      session = GameGlEglSession(nativeSurface)
      renderer.onSurfaceCreated()
      runtimeRenderer.onSurfaceCreated()
      var firstFramePresented = false
      while (true) {
        // Null means the thread was stopped, and breaking out leads to the cleanup in finally.
        awaitFrame() ?: break
        // While inactive, the request is consumed but nothing is drawn or swapped.
        if (!active.get()) continue
        val sampleFrameStart = System.nanoTime()
        // The runtime renderer draws the frame when it can; otherwise the loaded scene is drawn.
        val runtimePresented = runtimeRenderer.render(sampleFrameStart, surfaceWidth, surfaceHeight)
        if (!runtimePresented) {
          // With neither a runtime frame nor a scene, the swap and all reporting are skipped.
          val scene = loadedScene.get() ?: continue
          renderer.render(
            loadedScene = scene,
            dynamicState = dynamicState.get(),
            nowNanos = sampleFrameStart,
            surfaceWidth = surfaceWidth,
            surfaceHeight = surfaceHeight,
            paused = paused.get(),
            actors = if (actorsEnabled.get()) actors else null,
          )
        }
        // Bitmaps of retired scenes are freed on this thread, after this frame's drawing.
        var retiredScene = retiredScenes.poll()
        while (retiredScene != null) {
          retiredScene.disposeBitmaps()
          retiredScene = retiredScenes.poll()
        }
        // A failed swap throws, and the catch reports it only while still running.
        if (!session.swapBuffers()) {
          throw IllegalStateException("Game GL EGL swap failed: ${session.errorName()}")
        }
        if (runtimePresented) {
          runtimeRenderer.presented()
        }
        // getAndSet clears the flag even when actors are disabled, so that ready event is dropped.
        if (actorReadyPending.getAndSet(false) && actorsEnabled.get()) {
          onActorsReady(actors.actorCount)
        }
        val presentedFrameTime = System.nanoTime()
        if (!firstFramePresented) {
          firstFramePresented = true
          onReady()
        }
        // The duration spans from the start of drawing to after the swap.
        performanceSampler.record(
          performanceTestId,
          presentedFrameTime,
          presentedFrameTime - sampleFrameStart,
          if (runtimePresented) runtimeRenderer.requestedTextRasterScale else null,
          if (runtimePresented) runtimeRenderer.effectiveTextRasterScale else null,
          if (runtimePresented) runtimeRenderer.uvPrecision else null,
          if (runtimePresented) runtimeRenderer.fragmentHighpPrecisionBits else null,
        )
      }
    } catch (error: Throwable) {
      // Errors thrown after stopAndWait has cleared running are not reported.
      if (running) {
        onError(error.message ?: "Game GL renderer failed")
      }
    } finally {
      // GL objects are released only when a session was created, and failures are ignored so the
      // session is still released.
      if (session != null) {
        try {
          actors.releaseGL()
          renderer.release()
          runtimeRenderer.release()
        } catch (ignored: Throwable) {
        }
      }
      session?.release()
    }
  }

  private fun awaitFrame(): Long? {
    synchronized(frameLock) {
      while (running && !framePending) {
        frameLock.wait()
      }
      if (!running) {
        return null
      }
      framePending = false
      return requestedFrameNanos
    }
  }
}
