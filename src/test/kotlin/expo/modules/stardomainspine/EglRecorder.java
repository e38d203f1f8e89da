/*
 * Finishes a recorded frame (GlRecorder) at each eglSwapBuffers; the rest of EGL14 is answered by
 * Robolectric's ShadowEGL14.
 */
package expo.modules.stardomainspine;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class EglRecorder extends ShadowEGL14 {
  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    GlRecorder.swapped();
    return true;
  }
}
