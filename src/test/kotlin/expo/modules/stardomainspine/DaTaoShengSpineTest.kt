/*
 * The da-tao-sheng round view as the registry joins it (StarDomainDaTaoShengSpine and
 * StarDomainDtsStyle2Spine): props into the render state, the clips the scene draws for it on
 * the GL thread, frames again after the background, and the view's events; then the scene's
 * rules (routes, facing, hit progress).
 */
package expo.modules.stardomainspine

import android.graphics.Color
import com.galsaria.app.start.dtsFrame
import com.galsaria.app.start.dtsState
import com.galsaria.app.start.surfaceSteps
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class, GlUtilsRecorder::class, EglRecorder::class])
class DaTaoShengSpineTest {
  private val testing by lazy { SpineViewTesting("StarDomainDaTaoShengSpine") }
  private val harness get() = testing.harness

  private val scene = """{"roundKey": "r1",
    "members": [
      {"key": "a", "roomIndex": 2, "joinedAtMs": 0, "route": [[100, 2000], [600, 2000], [600, 1000]], "target": [600, 900]},
      {"key": "b", "roomIndex": 5, "joinedAtMs": 5000, "route": [[900, 2000], [900, 1400]], "target": [900, 1000]},
      {"key": "c", "roomIndex": 4, "joinedAtMs": 0, "transientOnly": true, "route": [[500, 2000]], "target": [500, 1500]}],
    "own": {"roomIndex": 2, "route": [[540, 2200]], "target": [200, 800], "travelElapsedMs": 950},
    "spectators": [{"key": "s", "position": [60, 300], "animationOffsetMs": 250}],
    "ghostRoute": [[540, 200], [540, 1000], [900, 1000]], "ghostHitPoint": [880, 980], "ghostAttackFacing": -1}"""

  /** Mounts a paused view (its clocks stand still) with the scene given last, and hands it a surface. */
  private fun mount(module: String = "StarDomainDaTaoShengSpine", vararg props: Pair<String, Any?>, sceneJson: String = scene) {
    harness.mount("v", module, mapOf("paused" to true, *props, "sceneJson" to sceneJson))
    surfaceSteps.getValue("textureSurface")(harness, JSONObject(mapOf("id" to "v", "width" to 1080, "height" to 2400)))
    awaitEvent("onReady")
  }

  private fun frame() = harness.dtsFrame("v")

  private fun state() = harness.dtsState("v")

  @After
  fun unmount() = harness.views.keys.toList().forEach(harness::unmount)

  private fun awaitEvent(name: String, limitMs: Long = 10_000) {
    var waited = 0L
    while (harness.events.none { it.second.startsWith(name) } && waited < limitMs) {
      harness.waitMs(20)
      waited += 20
    }
    assertTrue("no $name in ${harness.events}", harness.events.any { it.second.startsWith(name) })
  }

  @Test
  fun aRunningRoundDrawsAgainWhenTheAppReturnsFromTheBackground() {
    mount(props = arrayOf("paused" to false))
    testing.drawsAgainAfterBackground()
  }

  @Test
  fun joiningAndBettingWalkMembersInAndTheOwnPlayerToItsTarget() {
    mount(props = arrayOf("phase" to "joining", "phaseElapsedMs" to 950))
    // a is halfway in time: 0.5 / 0.85 of its leading segments; b has not joined; c walks; own is halfway.
    assertEquals(
      listOf("other-idle 60,300 -1", "other-walk 600,1618 +1", "other-walk 500,2000 -1", "own-walk 370,1500 -1"),
      frame(),
    )
    // BETTING starts at 6000 ms on the round: a idles at its target, b is 1000 ms in, c has gone;
    // the own player's travel stands still while paused.
    harness.setProps("v", mapOf("phase" to "betting"))
    val betting = frame()
    assertEquals(listOf("other-idle 60,300 -1", "other-idle 600,900 +1", "other-walk 900,1628 -1", "own-walk 370,1500 -1"), betting)
    // A route point without y rejects that scene alone; the last good one stays.
    harness.setProps("v", mapOf("sceneJson" to """{"members": [{"key": "x", "route": [[1]], "target": [1, 2]}]}"""))
    awaitEvent("onError")
    assertEquals("""onError {"message":"DTS Spine point must have x and y"}""", harness.events.last().second)
    assertEquals(betting, frame())
  }

  @Test
  fun warningThenTheHuntThenTheResult() {
    // The own player stands in room 2 from the start.
    val standing = scene.replace("\"travelElapsedMs\": 950", "\"travelElapsedMs\": null")
    mount(props = arrayOf("ghostRoom" to 2, "selectedRoom" to 2, "phase" to "warning", "phaseElapsedMs" to 500), sceneJson = standing)
    assertEquals("warning-warning 540,1200 +1", frame().last())
    // 7000 of 7440 ms along the ghost's route, past its turn to the right.
    harness.setProps("v", mapOf("phase" to "hunt", "phaseElapsedMs" to 7000))
    assertEquals("ghost-run 831,1000 +1", frame().last())
    // Halfway through the hit: room 2 (a and the own player) dies, b idles, the ghost attacks.
    harness.setProps("v", mapOf("phaseElapsedMs" to 8973.35))
    assertEquals(
      listOf(
        "other-idle 60,300 -1", "other-death 600,900 +1 267", "other-idle 900,1000 -1", "own-death 200,800 -1 267",
        "ghost-attack 880,980 -1 1533", "damage-damage 880,980 +1 267",
      ),
      frame(),
    )
    // Damage shows for the selected room only; RESULT holds the dead.
    harness.setProps("v", mapOf("selectedRoom" to 5))
    assertTrue(frame().none { "damage" in it })
    harness.setProps("v", mapOf("phase" to "result"))
    assertEquals(listOf("other-death 600,900 +1 533", "own-death 200,800 -1 533"), frame().filter { "death" in it })
  }

  @Test
  fun theGpuGetsEachClipStandingOnItsPointMirroredByItsFacing() {
    mount(props = arrayOf("ghostRoom" to 2, "selectedRoom" to 2, "phase" to "hunt"))
    val frame = testing.frameAfter("v", mapOf("phaseElapsedMs" to 8973.35))
    // The four players share one texture and batch into one draw; then the ghost, then the damage.
    assertEquals(listOf(Color.rgb(40, 120, 230) to 24, Color.rgb(110, 30, 140) to 6, Color.rgb(230, 30, 30) to 6), frame.map { it.colour to it.indices })
    // The ghost's 440x480 quad at scale 0.86, feet on (880, 980) top-down, 1420 up in the y-up
    // clips; the 1080x2400 surface maps the design to clip space 1:1. Facing left mirrors it, so
    // u 0 lands on the right.
    val ghost = frame[1].vertices.toList().chunked(12).map { "%.0f %.3f %.3f".format(it[2], it[0], it[1]) }
    assertEquals(listOf("0 0.980 0.527", "0 0.980 0.183", "1 0.279 0.183", "1 0.279 0.527"), ghost)
  }

  @Test
  fun roomsClampAndTheClockMovesWithElapsedAndStopsWhilePaused() {
    mount(props = arrayOf("ghostRoom" to 9, "selectedRoom" to -3, "phase" to "HUNT"))
    assertEquals(listOf(7, 0, DtsPhase.HUNT), state().let { listOf(it.ghostRoom, it.selectedRoom, it.phase) })
    harness.setProps("v", mapOf("phaseElapsedMs" to 2000, "paused" to false))
    harness.waitMs(300)
    val running = state().projectedElapsedMs(System.nanoTime())
    assertTrue("$running", running >= 2250f)
    harness.setProps("v", mapOf("paused" to true))
    val paused = state().projectedElapsedMs(System.nanoTime())
    harness.waitMs(200)
    assertEquals(paused, state().projectedElapsedMs(System.nanoTime()))
    // On resume the own player walks on from 950 + 300 ms of its travel; the pause does not count.
    harness.setProps("v", mapOf("paused" to false))
    assertEquals("own-walk 316,1279 -1", frame().single { it.startsWith("own") })
    // An unknown phase name falls back to BETTING and restarts its clock.
    harness.setProps("v", mapOf("phase" to "lobby"))
    assertEquals(DtsPhase.BETTING to 0f, state().let { it.phase to it.phaseElapsedMs })
  }

  @Test
  fun readyOnceAfterTheFirstFrameThenErrorsAndPerformanceSamples() {
    mount(props = arrayOf("performanceTestId" to "  round  ", "paused" to false))
    awaitEvent("onPerformanceSample")
    assertTrue(harness.events.first { it.second.startsWith("onPerformanceSample") }.second.contains("\"label\":\"round\""))
    harness.setProps("v", mapOf("sceneJson" to "{"))
    awaitEvent("onError")
    assertEquals(1, harness.events.count { it.second.startsWith("onReady") })
  }

  @Test
  fun theStyle2ModuleAnswersWithTheSameView() {
    assertTrue(harness.appContext.registry.names.containsAll(listOf("StarDomainDaTaoShengSpine", "StarDomainDtsStyle2Spine")))
    mount("StarDomainDtsStyle2Spine", "phase" to "betting")
    assertEquals("r1", state().scene.roundKey)
    harness.unmount("v")
    assertEquals(0, testing.threads("DtsSpineGL"))
    assertTrue(harness.events.none { it.second.startsWith("onError") })
  }

  @Test
  fun routesPlacePointsByArcLengthAndFaceTheirLastHorizontalMove() {
    val route = listOf(DtsPoint(0f, 0f), DtsPoint(300f, 0f), DtsPoint(300f, 100f), DtsPoint(300f, 100f))
    assertEquals(DtsPoint(200f, 0f), positionAlongRoute(route, 0.5f))
    assertEquals(DtsPoint(300f, 100f), positionAlongRoute(route, 1.5f))
    assertEquals(DtsPoint(0f, 0f), positionAlongRoute(route, -1f))
    assertEquals(DtsPoint(0f, 0f), positionAlongRoute(emptyList(), 0.5f))
    // The entrance spends 85% of its time before the last segment.
    val entrance = listOf(DtsPoint(0f, 0f), DtsPoint(100f, 0f), DtsPoint(100f, 50f))
    assertEquals(DtsPoint(50f, 0f), positionAlongEntranceRoute(entrance, 0.425f))
    assertEquals(DtsPoint(100f, 25f), positionAlongEntranceRoute(entrance, 0.925f))
    // Vertical segments keep the facing before them; no horizontal move faces left.
    assertEquals(1f, facingAlongRoute(route, 0.9f))
    assertEquals(-1f, facingAlongRoute(listOf(DtsPoint(0f, 0f), DtsPoint(0f, 100f)), 0.5f))
    assertEquals(-1f, facingAlongRoute(listOf(DtsPoint(300f, 0f), DtsPoint(0f, 0f), DtsPoint(0f, 9f)), 1f))
    // The entrance's final step faces along it, here back to the left.
    assertEquals(-1f, facingAlongEntranceRoute(listOf(DtsPoint(0f, 0f), DtsPoint(1000f, 0f), DtsPoint(900f, 0f)), 0.9f))
  }

  @Test
  fun hitProgressRampsOnlyTheGhostsRoomAndTheRoundTimelineAddsPhases() {
    assertEquals(0f, hitProgress(DtsPhase.HUNT, 8706.7f, 3, 3))
    assertEquals(0.5f, hitProgress(DtsPhase.HUNT, 8973.35f, 3, 3), 1e-3f)
    assertEquals(1f, hitProgress(DtsPhase.HUNT, 9300f, 3, 3))
    assertEquals(0f, hitProgress(DtsPhase.HUNT, 9300f, 2, 3))
    assertEquals(1f, hitProgress(DtsPhase.RESULT, 0f, 3, 3))
    assertEquals(0f, hitProgress(DtsPhase.WARNING, 9000f, 3, 3))
    assertEquals(53700f, roundElapsedMs(DtsPhase.HUNT, 1000f))
    assertEquals(500f, roundElapsedMs(DtsPhase.JOINING, 500f))
    assertEquals(1700f, DtsRenderState(phase = DtsPhase.WARNING, phaseElapsedMs = 5000f, paused = true).projectedElapsedMs(0L))
  }
}
