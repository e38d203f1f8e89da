/*
 * Records what the GL Spine renderer asks of the GPU under Robolectric (which draws no pixels):
 * each glClear starts a frame and eglSwapBuffers finishes it; each glDrawElements adds a draw with
 * the colour of the bitmap uploaded into the bound texture (its top-left pixel), its index count
 * and the vertices it reads (12 floats each). The rest is answered by Robolectric's own shadows
 * (EglRecorder.java finishes frames: a Kotlin shadow cannot hide ShadowEGL14's static).
 */
package expo.modules.stardomainspine

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

class Draw(val colour: Int, val indices: Int, val vertices: FloatArray) {
  val vertexCount get() = vertices.size / 12
  fun light(vertex: Int) = vertices.copyOfRange(vertex * 12 + 4, vertex * 12 + 8).toList()
}

@Implements(GLES20::class)
class GlRecorder : ShadowGLES20() {
  companion object {
    /** Swapped frames, oldest first. */
    val frames = CopyOnWriteArrayList<List<Draw>>()
    val colours = ConcurrentHashMap<Int, Int>()
    @Volatile var bound = 0
    @Volatile private var current: MutableList<Draw>? = null
    private var vertexBuffer: FloatBuffer? = null

    fun reset() {
      frames.clear()
      current = null
    }

    @JvmStatic
    fun swapped() {
      current?.let { frames += it }
      current = null
    }

    @JvmStatic @Implementation
    fun glClear(mask: Int) {
      current = ArrayList()
    }

    @JvmStatic @Implementation
    fun glBindTexture(target: Int, texture: Int) {
      bound = texture
    }

    @JvmStatic @Implementation
    fun glVertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, pointer: Buffer) {
      vertexBuffer = pointer as FloatBuffer
    }

    @JvmStatic @Implementation
    fun glDrawElements(mode: Int, count: Int, type: Int, indices: Buffer) {
      val list = (indices as ShortBuffer).duplicate()
      val used = (0 until count).maxOf { list.get(it).toInt() and 0xffff } + 1
      val floats = FloatArray(used * 12)
      vertexBuffer!!.duplicate().apply { position(0) }.get(floats)
      current?.add(Draw(colours[bound] ?: 0, count, floats))
    }
  }
}

@Implements(GLUtils::class)
class GlUtilsRecorder {
  companion object {
    @JvmStatic @Implementation
    fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
      GlRecorder.colours[GlRecorder.bound] = bitmap.getPixel(0, 0)
    }
  }
}

