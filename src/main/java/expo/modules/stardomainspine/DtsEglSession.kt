/*
 * An EGL14 session on one window Surface: the default display, an RGBA8888 ES 2 config, a context
 * and a window surface made current on the calling thread. It is created, used and released on
 * the render thread that owns it. Failures throw IllegalStateException with the EGL error name.
 */
package expo.modules.stardomainspine

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

internal class DtsEglSession(surface: Surface, translucent: Boolean) {
  // Nullable: the EGL_NO_* handles are null until EGL14's native class init has run.
  private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
  private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
  private var windowSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

  init {
    try {
      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
      check(display != null && display != EGL14.EGL_NO_DISPLAY) { "eglGetDisplay failed: ${errorName()}" }
      val version = IntArray(2)
      check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed: ${errorName()}" }
      // A translucent view needs destination alpha so the compositor can blend it over the layout.
      val attributes = intArrayOf(
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, if (translucent) 8 else 0,
        EGL14.EGL_NONE,
      )
      val configs = arrayOfNulls<EGLConfig>(1)
      val count = IntArray(1)
      check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
        "eglChooseConfig failed: ${errorName()}"
      }
      val config = checkNotNull(configs[0]) { "No EGL config" }
      context = EGL14.eglCreateContext(
        display,
        config,
        EGL14.EGL_NO_CONTEXT,
        intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
        0,
      )
      check(context != null && context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed: ${errorName()}" }
      windowSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
      check(windowSurface != null && windowSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed: ${errorName()}" }
      check(EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)) { "eglMakeCurrent failed: ${errorName()}" }
    } catch (error: Throwable) {
      // A half-built session frees what it made before the error reaches the render thread.
      release()
      throw error
    }
  }

  fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, windowSurface)

  fun errorName(): String = when (val code = EGL14.eglGetError()) {
    EGL14.EGL_SUCCESS -> "EGL_SUCCESS"
    EGL14.EGL_NOT_INITIALIZED -> "EGL_NOT_INITIALIZED"
    EGL14.EGL_BAD_ALLOC -> "EGL_BAD_ALLOC"
    EGL14.EGL_BAD_CONFIG -> "EGL_BAD_CONFIG"
    EGL14.EGL_BAD_CONTEXT -> "EGL_BAD_CONTEXT"
    EGL14.EGL_BAD_DISPLAY -> "EGL_BAD_DISPLAY"
    EGL14.EGL_BAD_MATCH -> "EGL_BAD_MATCH"
    EGL14.EGL_BAD_NATIVE_WINDOW -> "EGL_BAD_NATIVE_WINDOW"
    EGL14.EGL_BAD_SURFACE -> "EGL_BAD_SURFACE"
    EGL14.EGL_CONTEXT_LOST -> "EGL_CONTEXT_LOST"
    else -> "0x${Integer.toHexString(code)}"
  }

  fun release() {
    if (display == null || display == EGL14.EGL_NO_DISPLAY) return
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    if (windowSurface != null && windowSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, windowSurface)
    if (context != null && context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
    EGL14.eglReleaseThread()
    EGL14.eglTerminate(display)
    windowSurface = EGL14.EGL_NO_SURFACE
    context = EGL14.EGL_NO_CONTEXT
    display = EGL14.EGL_NO_DISPLAY
  }
}
