/*
 * Drives one native Spine skeleton instance built on shared data; it retains that data on creation
 * and releases it in dispose. update turns scene time into animation seconds, then either samples
 * an absolute pose or advances the animation step by step. geometry writes vertices, and attached
 * combines a bone's transform with a parent transform. The fields appliedSeconds and spec keep the
 * last applied time and request, so the next update can work out its delta and detect restarts.
 */
package expo.modules.stardomaingamegl

import java.nio.ByteBuffer
import kotlin.math.hypot

internal class RuntimeSpineInstance(
  val data: RuntimeSpineData,
  val lifetime: Long
) {
  private val handle = RuntimeSpineBridge.create(data.handle).also {
    check(it != 0L)
    // The retain runs only after create succeeds, and dispose pairs it with a release.
    data.retain()
  }
  private var appliedSeconds = 0.0
  private var spec: RuntimeSpine? = null
  private val bone = FloatArray(6)

  fun update(next: RuntimeSpine, timeMs: Double) {
    // Example: timeMs 2500, startMs 1000 and speed 2 give 3.0 seconds; times before startMs clamp
    // to 0.
    val seconds = (timeMs - next.startMs).coerceAtLeast(0.0) / 1000.0 * next.speed
    if (spec?.skin != next.skin) {
      check(RuntimeSpineBridge.skin(handle, next.skin)) { "Missing Spine skin ${next.skin}" }
    }
    if (next.playbackMode == "absolute") {
      check(RuntimeSpineBridge.sample(handle, next.animation, next.loop, seconds.toFloat())) {
        "Invalid absolute Spine sample"
      }
      appliedSeconds = seconds
      spec = next
      return
    }
    // Restart the animation whenever the playback spec changed; otherwise keep advancing it.
    if (
      spec?.animation != next.animation ||
      spec?.startMs != next.startMs ||
      spec?.loop != next.loop ||
      spec?.playbackMode != next.playbackMode ||
      spec?.skin != next.skin
    ) {
      check(RuntimeSpineBridge.animation(handle, next.animation, next.loop)) {
        "Missing Spine animation ${next.animation}"
      }
      appliedSeconds = 0.0
    }
    // Advances by the time since the last update; if seconds moves backwards without a restart, the
    // step is 0.
    RuntimeSpineBridge.update(handle, (seconds - appliedSeconds).coerceAtLeast(0.0).toFloat())
    appliedSeconds = seconds
    spec = next
  }

  fun geometry(buffer: ByteBuffer) = RuntimeSpineBridge.vertices(handle, buffer)

  fun attached(parent: RuntimeTransform, name: String, inheritScale: Boolean, out: RuntimeTransform): RuntimeTransform {
    check(RuntimeSpineBridge.bone(handle, name, bone)) { "Missing Spine attachment bone $name" }
    if (!inheritScale) {
      // Keep only the bone's rotation by normalizing its basis.
      val scale = hypot(bone[0], bone[1]).coerceAtLeast(1.0e-5f)
      bone[0] /= scale
      bone[1] /= scale
      // Rebuilds the second column as the first one turned 90 degrees, so the basis becomes a pure
      // rotation.
      bone[2] = -bone[1]
      bone[3] = bone[0]
    }
    out.a = parent.a * bone[0] + parent.c * bone[1]
    out.b = parent.b * bone[0] + parent.d * bone[1]
    out.c = parent.a * bone[2] + parent.c * bone[3]
    out.d = parent.b * bone[2] + parent.d * bone[3]
    out.tx = parent.x(bone[4], bone[5])
    out.ty = parent.y(bone[4], bone[5])
    out.alpha = parent.alpha
    out.visible = parent.visible
    out.clipRect = parent.clipRect
    return out
  }

  fun dispose() {
    RuntimeSpineBridge.dispose(handle)
    data.release()
  }
}
