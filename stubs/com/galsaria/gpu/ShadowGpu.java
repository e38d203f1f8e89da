/*
 * Stand-in for the phone's GPU limits under Robolectric: its GLES20 shadow answers the calls it
 * knows (textures, shaders, programs) and leaves glGetIntegerv unanswered, so
 * GL_MAX_TEXTURE_SIZE would read 0. This shadow keeps all of that and answers the maximum
 * texture size that a phone's GPU reports.
 */
package com.galsaria.gpu;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
  /** A common maximum among phones' OpenGL ES 2 GPUs. */
  public static final int MAX_TEXTURE_SIZE = 4096;

  @Implementation
  protected static void glGetIntegerv(int name, int[] params, int offset) {
    if (name == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE;
  }
}
