/*
 * Declares the native Spine calls from the gamegl_spine library, which is loaded when the object
 * is first used; Long values are native handles, data handles from load and instance handles from
 * create.
 */
package expo.modules.stardomaingamegl

import java.nio.ByteBuffer

internal object RuntimeSpineBridge {
  init {
    System.loadLibrary("gamegl_spine")
  }

  /**
   * format is 1 for JSON and 0 otherwise, as RuntimeSpineData passes it; RuntimeSpineData treats a
   * 0 result as a failed load.
   */
  external fun load(atlas: ByteArray, skel: ByteArray, format: Int): Long
  external fun freeData(data: Long)
  external fun create(data: Long): Long
  external fun update(instance: Long, seconds: Float)
  external fun animation(instance: Long, name: String, loop: Boolean): Boolean
  external fun sample(instance: Long, name: String, loop: Boolean, seconds: Float): Boolean
  external fun skin(instance: Long, name: String?): Boolean
  /**
   * Fills matrix with six floats; RuntimeSpineInstance reads indices 0 to 3 as a 2x2 basis and 4
   * to 5 as a position.
   */
  external fun bone(instance: Long, name: String, matrix: FloatArray): Boolean
  external fun vertices(instance: Long, buffer: ByteBuffer): Int
  external fun hasAnimation(data: Long, name: String): Boolean
  external fun hasSkin(data: Long, name: String): Boolean
  external fun hasBone(data: Long, name: String): Boolean
  external fun dispose(instance: Long)
}
