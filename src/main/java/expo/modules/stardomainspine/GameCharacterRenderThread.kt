/*
 * Runs a dedicated display-priority GL thread that draws game characters onto a Surface whenever a
 * frame is requested. Callers post frame times through requestFrame, which wakes the loop blocked
 * in awaitFrame. Each pass reads the shared render state and asset references, rebuilds the native
 * scene when those inputs change, draws, swaps buffers, and reports the first frame and
 * performance samples. resize only updates volatile dimensions that the next draw reads.
 * stopAndWait clears running, wakes the loop and waits briefly, after which the renderer and EGL
 * session are released on this thread.
 */
package expo.modules.stardomainspine

import android.os.Process
import android.view.Surface
import java.util.concurrent.atomic.AtomicReference

internal class GameCharacterRenderThread(
  private val assets: AtomicReference<LoadedGameCharacterAssets?>,
  height: Int,
  private val onError: (String) -> Unit,
  private val onFirstFrame: () -> Unit,
  private val onPerformanceSample: (DtsSpinePerformanceEvent) -> Unit,
  private val renderState: AtomicReference<GameCharacterRenderState>,
  private val settlementAssets: AtomicReference<LoadedShenZunSettlementAssets?>,
  private val nativeSurface: Surface,
  width: Int,
) : Thread("GameCharactersGL") {
  /**
   * Guards framePending, lastFrameRequestNanos and requestedFrameTimeNanos, and is the monitor
   * that the render loop waits on.
   */
  private val frameLock = Object()
  @Volatile private var running = true
  @Volatile private var surfaceWidth = width
  @Volatile private var surfaceHeight = height
  /**
   * Starts true so the first loop pass draws without waiting for a request.
   */
  private var framePending = true
  private var lastFrameRequestNanos = 0L
  private var requestedFrameTimeNanos = System.nanoTime()

  fun requestFrame(frameTimeNanos: Long) {
    synchronized(frameLock) {
      // Only strictly newer timestamps wake the loop; e.g. a second request at 1000 after one at
      // 1000 is dropped.
      if (frameTimeNanos <= lastFrameRequestNanos) return
      lastFrameRequestNanos = frameTimeNanos
      requestedFrameTimeNanos = frameTimeNanos
      framePending = true
      frameLock.notifyAll()
    }
  }

  fun resize(width: Int, height: Int) {
    surfaceWidth = width
    surfaceHeight = height
  }

  fun stopAndWait() {
    running = false
    synchronized(frameLock) {
      // Marking a frame pending wakes a waiting awaitFrame, which then sees running false and
      // returns null.
      framePending = true
      frameLock.notifyAll()
    }
    // Skips join when called on the render thread itself, which would otherwise wait for its own
    // termination.
    if (currentThread() !== this) {
      try {
        // Waits at most 500 ms; the thread may still be finishing after this returns.
        join(500L)
      } catch (_: InterruptedException) {
        interrupt()
      }
    }
  }

  override fun run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
    val renderer = DaTaoShengGlBatchRenderer()
    val frameSampler = NativePerformanceSampler(onPerformanceSample)
    var glSession: DtsEglSession? = null
    try {
      glSession = DtsEglSession(nativeSurface, true)
      renderer.onSurfaceCreated()
      var reportedFirstFrame = false
      var scene: GameCharacterNativeScene? = null
      var lastAssets: LoadedGameCharacterAssets? = null
      var lastSettlementAssets: LoadedShenZunSettlementAssets? = null
      var lastSceneKind: GameCharacterSceneKind? = null
      while (running) {
        val frameTimeNanos = awaitFrame()
        if (frameTimeNanos == null) break
        val state = renderState.get()
        val currentAssets = assets.get()
        val currentSettlementAssets = settlementAssets.get()
        // Rebuild the scene only when its inputs change
        if (currentAssets !== lastAssets || currentSettlementAssets !== lastSettlementAssets || state.scene.kind != lastSceneKind) {
          lastSceneKind = state.scene.kind
          // SHEN_ZUN scenes also need settlement assets; without them scene becomes null and
          // frames are skipped until the assets arrive.
          scene = if (currentAssets == null || (state.scene.kind == GameCharacterSceneKind.SHEN_ZUN && currentSettlementAssets == null)) {
            null
          } else {
            GameCharacterNativeScene(currentAssets, currentSettlementAssets)
          }
        }
        lastAssets = currentAssets
        lastSettlementAssets = currentSettlementAssets
        // With no scene the loop goes back to awaitFrame without drawing or swapping.
        val activeScene = scene ?: continue
        val drawStartedAtNanos = System.nanoTime()
        renderer.begin(surfaceWidth, surfaceHeight, state.scene.designWidth, state.scene.designHeight)
        activeScene.draw(renderer, state, drawStartedAtNanos)
        renderer.end()
        // Throwing here sends a failed swap to the catch, which reports it through onError and
        // ends the loop.
        if (!glSession.swapBuffers()) {
          throw IllegalStateException("Game character Spine EGL swap failed: ${glSession.errorName()}")
        }
        val finishedAtNanos = System.nanoTime()
        if (!reportedFirstFrame) {
          onFirstFrame()
          reportedFirstFrame = true
        }
        if (!state.paused) {
          frameSampler.record(state.performanceTestId, frameTimeNanos, drawStartedAtNanos, finishedAtNanos)
        }
      }
    } catch (throwable: Throwable) {
      // Errors raised after stopAndWait has cleared running are not reported.
      if (running) onError(throwable.message ?: "Game character native renderer failed")
    } finally {
      // Cleanup runs only if the EGL session was created; a failure in renderer.release is
      // swallowed so the session is still released.
      glSession?.let { session ->
        runCatching { renderer.release() }
        session.release()
      }
    }
  }

  private fun awaitFrame(): Long? {
    synchronized(frameLock) {
      // The while loop guards against spurious wakeups; the returned time is the latest requested
      // one and becomes frameTimeNanos.
      while (running && !framePending) frameLock.wait()
      if (!running) return null
      framePending = false
      return requestedFrameTimeNanos
    }
  }
}
