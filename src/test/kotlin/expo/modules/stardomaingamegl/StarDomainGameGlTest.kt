/*
 * The game GL view's scene, state and actor jobs, through the module as the registry joins it, on
 * a surface handed in by the start's device step.
 */
package expo.modules.stardomaingamegl

import com.galsaria.app.start.Harness
import com.galsaria.app.start.gameGlSteps
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarDomainGameGlTest {
  /**
   * Every mount, surface step, view call and prop change goes through this one harness, and the
   * helpers below read the same harness's event log, so each test sees only what its own views
   * sent.
   */
  private val harness = Harness()

  /**
   * The base scene has two textures, a three-point polygon floor, an animated sprite on a looping
   * two-point path and a pulsing sprite. Each bad case copies it through toString, so its edit
   * leaves this object alone; removing point 2 leaves the floor with two points, the count the
   * polygon error names.
   */
  private val scene = JSONObject("""{"engineApiVersion":1,"sceneSchemaVersion":1,"id":"s","designWidth":360,"designHeight":640,
    "textures":[{"id":"sheet","uri":"asset:///gamegl/sheet.png"},{"id":"star","uri":"asset:///gamegl/star.png"}],
    "nodes":[{"id":"floor","type":"polygon","points":[{"x":0,"y":500},{"x":360,"y":500},{"x":0,"y":640}]},
      {"id":"runner","type":"sprite","textureId":"sheet","width":64,"height":64,"animation":{"columns":4,"rows":2},
        "motion":{"points":[{"x":0,"y":0},{"x":100,"y":0}],"speed":50,"loop":true}},
      {"id":"glow","type":"sprite","textureId":"star","width":8,"height":8,"pulse":{"durationMs":500}}]}""")

  /**
   * Passed as actorConfigJson so the view has the actor images and raster scale before any
   * updateActors packet is applied.
   */
  private val config = """{"defaultAvatarUri":"asset:///gamegl/avatar.png","shieldUri":"asset:///gamegl/shield.png",
    "soulUri":"asset:///gamegl/soul.png","gemUri":"asset:///gamegl/gem.png","rasterScale":1}"""

  /**
   * Runs the start's gameGlSurface step for the view with this id, which hands that view a surface
   * to render on.
   */
  private fun surface(id: String) = gameGlSteps.getValue("gameGlSurface")(harness, JSONObject().put("id", id))

  /**
   * Events are kept as (view id, "name payload") pairs; this keeps one view's events of one name
   * and strips the name, leaving the JSON payload. The trailing space stops the name from matching
   * a longer event name that merely begins with it.
   */
  private fun events(id: String, name: String) =
    harness.events.filter { it.first == id && it.second.startsWith("$name ") }.map { it.second.removePrefix("$name ") }

  /**
   * Polls in 50 ms steps of harness time until done holds or limitMs has passed, then checks done
   * once more, so a condition that turns true on the last step still passes; the 20 000 ms default
   * allows 400 steps.
   */
  private fun waitFor(limitMs: Long = 20_000, done: () -> Boolean) {
    var waited = 0L
    while (!done() && waited < limitMs) {
      harness.waitMs(50)
      waited += 50
    }
    assertTrue("waited $limitMs ms", done())
  }

  /**
   * Mounts at 360x640, the scene's design size, then waits 50 ms before the test reads the view.
   */
  private fun mount(id: String, props: Map<String, Any?>): StarDomainGameGlView =
    harness.mount(id, "StarDomainGameGl", props, 360, 640).also { harness.waitMs(50) } as StarDomainGameGlView

  @Suppress("UNCHECKED_CAST")
  private fun <T> StarDomainGameGlView.field(name: String): T {
    // Reads a private field by reflection in two hops: the view's surface field, then the named
    // field on that object. The cast is unchecked, so a wrong T fails only where the value is
    // used.
    val surface = javaClass.getDeclaredField("surface").apply { isAccessible = true }.get(this)
    return surface.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(surface) as T
  }

  /**
   * Each call reads the AtomicReference again, so a value taken earlier keeps the state it saw.
   */
  private fun StarDomainGameGlView.state() = field<AtomicReference<GameGlDynamicState>>("dynamicState").get()

  @Test
  fun capabilities() {
    val capabilities = harness.call("StarDomainGameGl", "getCapabilities").value as Map<*, *>
    assertEquals(1, capabilities["engineApiVersion"])
    assertEquals(1024, capabilities["maxNodes"])
    assertEquals("opengl-es2", capabilities["runtimeBackend"])
  }

  @Test
  fun sceneLoadsAndRendersAndBadScenesReportErrors() {
    mount("gl", mapOf("sceneJson" to scene.toString()))
    surface("gl")
    waitFor { events("gl", "onReady").isNotEmpty() }
    assertEquals(emptyList<String>(), events("gl", "onError"))

    val bad = mapOf(
      "texture" to JSONObject(scene.toString()).apply { getJSONArray("nodes").getJSONObject(1).put("textureId", "nope") },
      "polygon" to JSONObject(scene.toString()).apply { getJSONArray("nodes").getJSONObject(0).getJSONArray("points").remove(2) },
      "version" to JSONObject(scene.toString()).put("engineApiVersion", 2),
      "file" to JSONObject(scene.toString()).apply { getJSONArray("textures").getJSONObject(0).put("uri", "asset:///gamegl/none.png") },
    )
    bad.forEach { (id, json) -> mount(id, mapOf("sceneJson" to json.toString())) }
    waitFor { bad.keys.all { events(it, "onError").isNotEmpty() } }
    assertEquals("""{"message":"Unknown texture id nope for node runner"}""", events("texture", "onError").single())
    assertEquals("""{"message":"Polygon floor has an invalid point count"}""", events("polygon", "onError").single())
    assertEquals("""{"message":"Unsupported game GL engine API version"}""", events("version", "onError").single())
    assertTrue(events("file", "onError").single(), events("file", "onError").single().contains("none.png"))
  }

  @Test
  fun stateReachesTheRendererAndPausedFreezesTime() {
    val view = mount("gl", mapOf("sceneJson" to scene.toString(),
      "stateJson" to """{"elapsedMs":1000,"running":true,"nodes":[{"id":"runner","x":5,"y":6,"alpha":0.5,"rotation":90,"frameRow":1,"visible":false}]}"""))
    surface("gl")
    // The expected override carries the JSON's alpha 0.5, frameRow 1, rotation 90, visible false,
    // x 5 and y 6.
    assertEquals(GameGlNodeOverride(0.5f, 1, 90f, false, 5f, 6f), view.state().nodeOverrides["runner"])
    harness.waitMs(200)
    harness.setProps("gl", mapOf("paused" to true))
    // Pausing keeps the time that ran until now; the paused stretch never counts.
    val atPause = view.state().elapsedMs
    // The state starts at 1000 ms and 200 ms ran before the pause, so 1200 is expected; the bound
    // of 1150 leaves 50 ms of slack.
    assertTrue("$atPause", atPause >= 1_150f)
    harness.waitMs(300)
    harness.setProps("gl", mapOf("paused" to false))
    // The 300 ms spent paused must not add to elapsed time, so the value is compared exactly.
    assertEquals(atPause, view.state().elapsedMs)
    // A bad state is reported and leaves the state as it was.
    harness.setProps("gl", mapOf("stateJson" to """{"running":false,"nodes":[{"id":"runner","x":"far"}]}"""))
    waitFor { events("gl", "onError").isNotEmpty() }
    // The rejected state also carried running false, so running staying true shows none of it was
    // applied.
    assertTrue(view.state().running)
    harness.setProps("gl", mapOf("stateJson" to """{"running":false}"""))
    assertFalse(view.state().running)
    // A good state without nodes replaces the old overrides, dropping runner's.
    assertTrue(view.state().nodeOverrides.isEmpty())
  }

  /**
   * User 1 is the self actor; actor n stands at x 10n, y 20, and nowMillis grows with the
   * sequence.
   */
  private fun packet(sequence: Int, vararg users: Int) = JSONObject(mapOf("version" to 1, "epoch" to "e", "sequence" to sequence, "nowMillis" to 1000 + sequence,
    "actors" to users.map { mapOf("userId" to it, "nickname" to "user $it", "self" to (it == 1), "shield" to true, "shieldSeconds" to 9, "position" to mapOf("x" to 10 * it, "y" to 20)) })).toString()

  @Test
  fun actorsConfigureApplyPacketsInSequenceAndReportBadPackets() {
    mount("gl", mapOf("sceneJson" to scene.toString(), "actorConfigJson" to config))
    surface("gl")
    harness.callView("gl", "updateActors", packet(1, 1, 2))
    waitFor { events("gl", "onActorsReady").isNotEmpty() }
    assertEquals("""{"actorCount":2,"ready":true,"version":1}""", events("gl", "onActorsReady").single())
    // A newer packet applies and a stale one is ignored; a new surface tells readiness again.
    harness.callView("gl", "updateActors", packet(3, 1, 2, 3))
    // Sequence 2 arrives after 3, so it is stale; the later count of 3 actors shows packet 3 is
    // the one kept.
    harness.callView("gl", "updateActors", packet(2, 1))
    gameGlSteps.getValue("gameGlSurfaceGone")(harness, JSONObject().put("id", "gl"))
    surface("gl")
    waitFor { events("gl", "onActorsReady").size == 3 }
    // Event 1 is the readiness sent when the surface goes: no actors and not ready.
    assertEquals("""{"actorCount":0,"ready":false,"version":1}""", events("gl", "onActorsReady")[1])
    assertEquals("""{"actorCount":3,"ready":true,"version":1}""", events("gl", "onActorsReady")[2])

    // This packet has version, epoch and sequence but no actors, and is reported as invalid.
    harness.callView("gl", "updateActors", """{"version":1,"epoch":"e","sequence":4}""")
    waitFor { events("gl", "onError").isNotEmpty() }
    assertTrue(events("gl", "onError").single().contains("Invalid actor packet"))
  }

  @Test
  fun performanceSamplesAndActiveFalseStopsFrames() {
    mount("gl", mapOf("sceneJson" to scene.toString(), "performanceTestId" to "perf"))
    surface("gl")
    waitFor(12_000) { events("gl", "onPerformanceSample").isNotEmpty() }
    val sample = JSONObject(events("gl", "onPerformanceSample").first())
    assertEquals("perf", sample.getString("label"))
    // More than 100 frames must have been counted in the first sample.
    assertTrue(sample.getInt("frameCount") > 100)
    harness.setProps("gl", mapOf("active" to false))
    val count = events("gl", "onPerformanceSample").size
    harness.waitMs(6_000)
    // With active false no further sample arrives in 6 s.
    assertEquals(count, events("gl", "onPerformanceSample").size)
  }

  @Test
  fun unmountStopsTheRenderThread() {
    val view = mount("gl", mapOf("sceneJson" to scene.toString(), "actorConfigJson" to config))
    surface("gl")
    waitFor { events("gl", "onReady").isNotEmpty() }
    // Asserts the render thread exists, then reads it again as non-null to keep a handle after
    // unmount.
    val thread = assertNotNull(view.field<Thread?>("renderThread")).let { view.field<Thread>("renderThread") }
    harness.unmount("gl")
    thread.join(2_000)
    assertFalse(thread.isAlive)
    // After unmount the view's render thread field is cleared as well as the thread ending.
    assertEquals(null, view.field<Thread?>("renderThread"))
  }
}
