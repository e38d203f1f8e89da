/*
 * A dedicated GL thread that owns an EGL session on the Surface and redraws the ChouQian scene
 * each time a frame is requested. requestFrame posts frame times under a shared lock and wakes
 * awaitFrame. Each wake reads the newest render state and assets from atomic references, then
 * draws, swaps, and reports the first frame and performance samples. stopAndWait clears running
 * and wakes the loop so that it exits and releases GL and EGL resources.
 */
package expo.modules.stardomainspine

import android.os.Process
import android.view.Surface
import java.util.concurrent.atomic.AtomicReference

internal class ChouQianRenderThread(
  private val assets: AtomicReference<LoadedChouQianAssets?>,
  @Volatile private var surfaceHeight: Int,
  private val onError: (String) -> Unit,
  private val onFirstFrame: () -> Unit,
  private val onPerformanceSample: (DtsSpinePerformanceEvent) -> Unit,
  private val renderState: AtomicReference<ChouQianRenderState>,
  private val nativeSurface: Surface,
  @Volatile private var surfaceWidth: Int,
) : Thread("ChouQianGL") {
  @Volatile private var running = true
  private val frameLock = Object()
  /**
   * Starts true so that the first pass through the loop draws without waiting for a request.
   */
  private var framePending = true
  private var requestedFrameTimeNanos = System.nanoTime()
  private var lastFrameRequestNanos = 0L

  fun requestFrame(frameTimeNanos: Long) {
    synchronized(frameLock) {
      // Frame times that are not newer than the last accepted one are ignored, so duplicate or
      // out-of-order requests do not cause extra draws.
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
      framePending = true
      frameLock.notifyAll()
    }
    // The render thread cannot finish while it waits on itself, so it only sets the stop flag;
    // other callers wait at most 500 ms.
    if (currentThread() !== this) {
      try {
        join(500L)
      } catch (_: InterruptedException) {
        interrupt()
      }
    }
  }

  override fun run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
    val renderer = DaTaoShengGlBatchRenderer()
    val performanceSampler = NativePerformanceSampler(onPerformanceSample)
    val eglSession = try {
      DtsEglSession(nativeSurface, true)
    } catch (error: Throwable) {
      // Errors are reported only while running, so failures caused by a deliberate stop stay
      // silent.
      if (running) onError(error.message ?: "ChouQian native renderer failed")
      return
    }

    try {
      renderer.onSurfaceCreated()
      var reportedFirstFrame = false
      var scene: ChouQianNativeScene? = null
      var cachedAssets: LoadedChouQianAssets? = null

      while (running) {
        val frameTimeNanos = awaitFrame() ?: break
        val renderSnapshot = renderState.get()
        // Without assets the request is used up, and the loop waits for the next one.
        val currentAssets = assets.get() ?: continue
        // The scene is rebuilt only when a different assets object is published.
        if (currentAssets !== cachedAssets) {
          scene = ChouQianNativeScene(currentAssets)
          cachedAssets = currentAssets
        }
        val activeScene = scene ?: continue
        val drawNanos = System.nanoTime()
        renderer.begin(surfaceWidth, surfaceHeight, CHOU_QIAN_DESIGN_WIDTH, CHOU_QIAN_DESIGN_HEIGHT)
        activeScene.draw(renderer, renderSnapshot, drawNanos)
        renderer.end()
        if (!eglSession.swapBuffers()) {
          throw IllegalStateException("ChouQian EGL swap failed: ${eglSession.errorName()}")
        }
        val swappedNanos = System.nanoTime()
        if (!reportedFirstFrame) {
          onFirstFrame()
          reportedFirstFrame = true
        }
        // Frames that are idle or paused are left out of the performance samples.
        if (renderSnapshot.scene.active && !renderSnapshot.paused) {
          performanceSampler.record(renderSnapshot.performanceTestId, frameTimeNanos, drawNanos, swappedNanos)
        }
      }
    } catch (error: Throwable) {
      if (running) onError(error.message ?: "ChouQian native renderer failed")
    } finally {
      try {
        renderer.release()
      } catch (_: Throwable) {
        // Best-effort GL cleanup; the EGL context is destroyed immediately afterwards.
      }
      eglSession.release()
    }
  }

  @Throws(InterruptedException::class)
  private fun awaitFrame(): Long? {
    synchronized(frameLock) {
      // stopAndWait sets framePending and notifies, so a stop also breaks this wait.
      while (running && !framePending) {
        frameLock.wait()
      }
      if (!running) return null
      framePending = false
      return requestedFrameTimeNanos
    }
  }
}
