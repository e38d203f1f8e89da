/*
 * Runs a dedicated display-priority thread that draws onto a Surface only when asked. Callers post
 * frame timestamps through requestFrame, which wakes the loop in run; each wake reads the latest
 * assets and render state from shared atomic references, draws, swaps buffers and reports the
 * first frame, errors and performance samples through callbacks. frameLock guards the pending flag
 * and timestamps, while the surface size and running flag are volatile. stopAndWait ends the loop
 * and waits briefly for the thread to release its GL resources.
 */
package expo.modules.stardomainspine

import android.os.Process
import android.view.Surface
import java.util.concurrent.atomic.AtomicReference

internal class DtsRenderThread(
    private val assets: AtomicReference<LoadedDaTaoShengAssets?>,
    height: Int,
    private val onError: (String) -> Unit,
    private val onFirstFrame: () -> Unit,
    private val onPerformanceSample: (DtsSpinePerformanceEvent) -> Unit,
    private val renderState: AtomicReference<DtsRenderState>,
    private val nativeSurface: Surface,
    width: Int,
) : Thread("DtsSpineGL") {
    private val frameLock = Object()
    @Volatile private var running = true
    @Volatile private var surfaceWidth = width
    @Volatile private var surfaceHeight = height
    /**
     * Starts true so the first pass through the loop draws without waiting for a request.
     */
    private var framePending = true
    private var requestedFrameTimeNanos = System.nanoTime()
    private var lastFrameRequestNanos = 0L

    fun requestFrame(frameTimeNanos: Long) {
        synchronized(frameLock) {
            // Duplicate or older timestamps are dropped, so accepted requests strictly increase;
            // e.g. after 100, a request for 100 or 90 does nothing.
            if (frameTimeNanos <= lastFrameRequestNanos) return
            lastFrameRequestNanos = frameTimeNanos
            requestedFrameTimeNanos = frameTimeNanos
            framePending = true
            frameLock.notifyAll()
        }
    }

    /**
     * Not guarded by frameLock and does not request a frame; the new size takes effect on the next
     * drawn frame.
     */
    fun resize(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    fun stopAndWait() {
        running = false
        synchronized(frameLock) {
            // Setting the flag wakes a waiting loop, and awaitFrame then sees running false and
            // returns null.
            framePending = true
            frameLock.notifyAll()
        }
        // A thread cannot wait for its own exit, so a call from the render thread only signals the
        // loop; other callers wait at most 500 ms.
        if (Thread.currentThread() !== this) {
            try {
                join(500)
            } catch (_: InterruptedException) {
                interrupt()
            }
        }
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
        val renderer = DaTaoShengGlBatchRenderer(true)
        val performanceSampler = NativePerformanceSampler(onPerformanceSample)
        var session: DtsEglSession? = null
        var contextCreated = false
        var scene: DaTaoShengNativeScene? = null
        var currentAssets: LoadedDaTaoShengAssets? = null
        var firstFrameSent = false
        try {
            session = DtsEglSession(nativeSurface, true)
            // Once the EGL session exists, both it and the renderer are released on exit.
            contextCreated = true
            renderer.onSurfaceCreated()
            while (running) {
                val frameTimeNanos = awaitFrame() ?: break
                val nextAssets = assets.get()
                // A scene is rebuilt only when the reference changes to a new non-null asset set;
                // a null keeps the current scene.
                if (nextAssets !== currentAssets && nextAssets != null) {
                    currentAssets = nextAssets
                    scene = DaTaoShengNativeScene(nextAssets)
                }
                // Until assets arrive, each request is consumed without drawing.
                val activeScene = scene ?: continue
                val renderBeganAtNanos = System.nanoTime()
                // The live surface size is passed together with the fixed design size.
                renderer.begin(surfaceWidth, surfaceHeight, DESIGN_WIDTH, DESIGN_HEIGHT)
                val state = renderState.get()
                activeScene.draw(renderer, state, renderBeganAtNanos)
                renderer.end()
                // A failed swap ends the loop through the catch below.
                if (!session.swapBuffers()) {
                    throw IllegalStateException("DTS Spine EGL swap failed: ${session.errorName()}")
                }
                val completedAtNanos = System.nanoTime()
                if (!firstFrameSent) {
                    firstFrameSent = true
                    onFirstFrame()
                }
                // Paused frames are not sampled.
                if (!state.paused) {
                    performanceSampler.record(
                        state.performanceTestId,
                        frameTimeNanos,
                        renderBeganAtNanos,
                        completedAtNanos,
                    )
                }
            }
        } catch (error: Throwable) {
            // Errors raised after stopAndWait cleared the flag are not reported.
            if (running) {
                onError(error.message ?: "DTS Spine native renderer failed")
            }
        } finally {
            if (contextCreated) {
                try {
                    renderer.release()
                } catch (_: Throwable) {}
            }
            session?.release()
        }
    }

    // Blocks until a frame is requested; returns null once the thread is stopping.
    private fun awaitFrame(): Long? {
        synchronized(frameLock) {
            while (running && !framePending) frameLock.wait()
            if (!running) return null
            framePending = false
            return requestedFrameTimeNanos
        }
    }

    companion object {
        const val DESIGN_WIDTH = 1080f
        const val DESIGN_HEIGHT = 2400f
    }
}
