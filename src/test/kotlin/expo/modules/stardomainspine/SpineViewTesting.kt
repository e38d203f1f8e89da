/*
 * What the GL Spine view tests share: a harness with the GPU recorder, mounting a module's view and
 * handing it a surface (the start's device step), waiting for a condition, sending the app to the
 * background and back, and reading events.
 */
package expo.modules.stardomainspine

import com.galsaria.app.start.Harness
import com.galsaria.app.start.deviceSteps
import com.galsaria.app.start.surfaceSteps
import java.time.Duration
import org.json.JSONObject
import org.robolectric.shadows.ShadowSystemClock

class SpineViewTesting(private val module: String) {
  val harness = Harness().also { GlRecorder.reset() }

  fun mount(id: String, props: Map<String, Any?>) {
    harness.mount(id, module, props, 375, 667)
    surfaceSteps.getValue("textureSurface")(harness, JSONObject(mapOf("id" to id, "width" to 375, "height" to 667)))
  }

  /** Lets time pass until the check holds; fails after [limitMs]. */
  fun until(limitMs: Long = 30_000, check: () -> Boolean) {
    var waited = 0L
    while (!check()) {
      check(waited < limitMs) { "Timed out; events ${harness.events}" }
      harness.waitMs(20)
      waited += 20
    }
  }

  fun events(name: String) = harness.events.filter { it.second.startsWith("$name ") }.map { it.second }

  /** GL threads of this name that are running. */
  fun threads(name: String) = Thread.getAllStackTraces().keys.count { it.name == name && it.isAlive }

  /** Sends the app to the background and back (the start's device steps); fails unless frames are swapped again. */
  fun drawsAgainAfterBackground() {
    deviceSteps.getValue("background")(harness, JSONObject())
    harness.waitMs(100)
    val seen = GlRecorder.frames.size
    deviceSteps.getValue("foreground")(harness, JSONObject())
    until(limitMs = 2_000) { GlRecorder.frames.size > seen }
  }

  /**
   * Changes props and returns the first frame swapped after the change. The clock first moves on
   * a little, as it has on a phone by then: a frame asked at the very time of the last vsync is
   * not newer than it.
   */
  fun frameAfter(id: String, props: Map<String, Any?>, accept: (List<Draw>) -> Boolean = { true }): List<Draw> {
    val seen = GlRecorder.frames.size
    ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    harness.setProps(id, props)
    var frame: List<Draw>? = null
    until { frame = GlRecorder.frames.drop(seen).firstOrNull(accept); frame != null }
    return frame!!
  }
}
