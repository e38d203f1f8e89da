/*
 * Owns one loaded native Spine data handle and shares it through a reference count that starts at
 * one, which belongs to the creator.
 */
package expo.modules.stardomaingamegl

import java.util.concurrent.atomic.AtomicInteger

internal class RuntimeSpineData(atlas: ByteArray, skel: ByteArray, format: String) {
  val handle = RuntimeSpineBridge.load(atlas, skel, if (format == "json") 1 else 0).also {
    check(it != 0L) { "Cannot load Spine 3.8 asset" }
  }
  private val refs = AtomicInteger(1)
  /**
   * Throws if the count had already reached zero, so a freed handle cannot be retained again.
   */
  fun retain() = apply { check(refs.incrementAndGet() > 1) }
  /**
   * Frees the native data only when the last holder releases it.
   */
  fun release() { if (refs.decrementAndGet() == 0) RuntimeSpineBridge.freeData(handle) }
}
