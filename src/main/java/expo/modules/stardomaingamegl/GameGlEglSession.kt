/*
 * An EGL session for the render thread: the default display, an RGB888 OpenGL ES 2 config and
 * context, and a window surface on the given Surface, made current on the creating thread.
 * swapBuffers presents a frame; release undoes it all. The display itself is not terminated,
 * since other GL views of the process share it.
 */
package expo.modules.stardomaingamegl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLUtils
import android.view.Surface

internal class GameGlEglSession(surface: Surface) {
  // Nullable: the EGL14 sentinels are platform values that a host without EGL leaves null.
  private val display: EGLDisplay? = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
  private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
  private var window: EGLSurface? = EGL14.EGL_NO_SURFACE

  init {
    try {
      check(display != null && display != EGL14.EGL_NO_DISPLAY) { "No EGL display" }
      val version = IntArray(2)
      check(EGL14.eglInitialize(display, version, 0, version, 1)) { "EGL initialize failed: ${errorName()}" }
      val configs = arrayOfNulls<EGLConfig>(1)
      val count = IntArray(1)
      val attributes = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_NONE,
      )
      check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
        "No EGL config for OpenGL ES 2: ${errorName()}"
      }
      val config = configs[0]
      context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
      check(context != null && context != EGL14.EGL_NO_CONTEXT) { "EGL context failed: ${errorName()}" }
      window = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
      check(window != null && window != EGL14.EGL_NO_SURFACE) { "EGL window surface failed: ${errorName()}" }
      check(EGL14.eglMakeCurrent(display, window, window, context)) { "EGL make current failed: ${errorName()}" }
    } catch (error: Throwable) {
      release()
      throw error
    }
  }

  fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, window)

  fun errorName(): String = GLUtils.getEGLErrorString(EGL14.eglGetError())

  fun release() {
    if (display == null || display == EGL14.EGL_NO_DISPLAY) return
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    if (window != null && window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window)
    if (context != null && context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
    window = EGL14.EGL_NO_SURFACE
    context = EGL14.EGL_NO_CONTEXT
    EGL14.eglReleaseThread()
  }
}
