/*
 * The rules the game GL view's jobs rest on: scene and state parsing limits and names, the scene
 * clock, path motion, viewport fit, actor packet sequencing and actor motion.
 */
package expo.modules.stardomaingamegl

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameGlRulesTest {
  private fun scene(nodes: String, textures: String = """[{"id":"t","uri":"asset:///gamegl/star.png"}]""") =
    """{"engineApiVersion":1,"sceneSchemaVersion":1,"id":"s","designWidth":100,"designHeight":200,"textures":$textures,"nodes":$nodes}"""

  private fun fails(json: String): String =
    runCatching { GameGlSceneParser.parseScene(json) }.exceptionOrNull()?.message ?: "parsed"

  @Test
  fun sceneParsingLimitsAndNames() {
    val spec = GameGlSceneParser.parseScene(scene(
      """[{"id":"a","type":"sprite","textureId":"t","width":1,"height":1,"zIndex":2,"rotation":30,"anchorX":4,
           "pulse":{"maxAlpha":0.9,"minAlpha":0.1}},
         {"id":"b","type":"polygon","points":[{"x":0,"y":0},{"x":1,"y":0},{"x":0,"y":1}]},
         {"id":"c","type":"sprite","textureId":"t","width":1,"height":1,"zIndex":2}]"""))
    // Stable zIndex order; the wire's rotation and pulse bounds land in the node's fields.
    assertEquals(listOf("b", "a", "c"), spec.nodes.map { it.id })
    val sprite = spec.nodes[1] as GameGlSpriteNode
    assertEquals(30f, sprite.rotationDegrees)
    assertEquals(1f, sprite.anchorX)
    assertEquals(GameGlPulse(1000f, 0.9f, 0.1f), sprite.pulse)
    assertEquals(GameGlFit.CONTAIN, spec.fit)

    val point = """{"x":0,"y":0}"""
    assertEquals("Polygon p has an invalid point count", fails(scene("""[{"id":"p","type":"polygon","points":[$point,$point]}]""")))
    assertEquals("Polygon p has an invalid point count", fails(scene("""[{"id":"p","type":"polygon","points":${JSONArray(List(257) { JSONObject(point) })}}]""")))
    assertEquals("Unknown texture id x for node a", fails(scene("""[{"id":"a","type":"sprite","textureId":"x","width":1,"height":1}]""")))
    assertEquals("Duplicate game GL node id: b", fails(scene("""[{"id":"b","type":"polygon","points":[$point,$point,$point]},{"id":"b","type":"polygon","points":[$point,$point,$point]}]""")))
    assertEquals("Too many game GL textures", fails(scene("[]", JSONArray(List(65) { JSONObject("""{"id":"t$it","uri":"a"}""") }).toString())))
    assertEquals("Unsupported game GL engine API version", fails(scene("[]").replace("\"engineApiVersion\":1", "\"engineApiVersion\":2")))
    assertEquals("Invalid scene id", fails(scene("[]").replace("\"id\":\"s\"", "\"id\":\"a b\"")))
  }

  @Test
  fun stateParsingAndTheSceneClock() {
    val previous = GameGlDynamicState(elapsedMs = 700f, running = false)
    val state = GameGlSceneParser.parseState("""{"nodes":[{"id":"a","alpha":3,"rotation":45,"frameRow":2,"visible":false,"x":5}]}""", previous)
    // Absent clock fields come from the previous state; overrides are this payload's only.
    assertEquals(700f, state.elapsedMs)
    assertFalse(state.running)
    assertEquals(GameGlNodeOverride(1f, 2, 45f, false, 5f, null), state.nodeOverrides["a"])
    assertTrue(GameGlSceneParser.parseState(" ", state) === state)
    assertTrue(runCatching { GameGlSceneParser.parseState("""{"nodes":[{"id":"a","x":"no"}]}""", state) }.isFailure)

    // Running time moves from the anchor unless paused or stopped.
    val running = GameGlDynamicState(elapsedMs = 100f, running = true, clockNs = 1_000_000_000L)
    assertEquals(350f, running.projectedElapsedMs(1_250_000_000L, paused = false))
    assertEquals(100f, running.projectedElapsedMs(1_250_000_000L, paused = true))
    assertEquals(100f, running.copy(running = false).projectedElapsedMs(1_250_000_000L, paused = false))
  }

  @Test
  fun pathMotion() {
    val points = listOf(GameGlPoint(0f, 0f), GameGlPoint(30f, 0f), GameGlPoint(30f, 40f))
    val once = GameGlPathMotion(loop = false, pingPong = false, points = points, speed = 35f, startOffsetMs = 0f)
    assertEquals(GameGlPoint(30f, 22.5f), once.positionAt(1_500f))
    assertEquals(GameGlPoint(30f, 40f), once.positionAt(9_000f))
    val pingPong = once.copy(loop = true, pingPong = true)
    // 2500 ms is 1500 ms back along the 2000 ms leg; a whole cycle returns to the start.
    assertEquals(GameGlPoint(30f, 22.5f), pingPong.positionAt(2_500f))
    assertEquals(GameGlPoint(0f, 0f), pingPong.positionAt(4_000f))
    // The start offset shifts the time; time before the start rests at the first point.
    assertEquals(GameGlPoint(30f, 22.5f), once.copy(startOffsetMs = 500f).positionAt(1_000f))
    assertEquals(GameGlPoint(0f, 0f), once.copy(startOffsetMs = 500f).positionAt(-900f))
  }

  @Test
  fun viewportFit() {
    // A 100x200 design on a 400x400 surface.
    val contain = GameGlViewportTransform(200f, 100f, GameGlFit.fromWire("contain"), 400, 400)
    assertEquals(-0.5f, contain.mapX(0f), 1e-6f)
    assertEquals(1f, contain.mapY(0f), 1e-6f)
    val cover = GameGlViewportTransform(200f, 100f, GameGlFit.fromWire("cover"), 400, 400)
    assertEquals(-1f, cover.mapX(0f), 1e-6f)
    assertEquals(2f, cover.mapY(0f), 1e-6f)
    val stretch = GameGlViewportTransform(200f, 100f, GameGlFit.fromWire("STRETCH"), 400, 400)
    assertEquals(1f, stretch.mapX(100f), 1e-6f)
    assertEquals(-1f, stretch.mapY(200f), 1e-6f)
  }

  private fun packet(epoch: String, sequence: Long, actors: String = "[]", extra: String = "") =
    ActorPacketParser.parse(JSONObject("""{"version":1,"epoch":"$epoch","sequence":$sequence,"nowMillis":1000,"actors":$actors$extra}"""))

  @Test
  fun actorPacketSequencing() {
    val runtime = GameGlActorRuntime()
    val actor = """{"userId":%d,"position":{"x":1,"y":2}}"""
    assertTrue(runtime.accept(packet("a", 5, "[${actor.format(1)},${actor.format(2)}]"), 0L))
    // Same or older sequence in the same epoch is ignored; a new epoch starts over at any sequence.
    assertFalse(runtime.accept(packet("a", 5, "[]"), 0L))
    assertFalse(runtime.accept(packet("a", 4, "[]"), 0L))
    assertEquals(2, runtime.entries.size)
    assertTrue(runtime.accept(packet("b", 1, "[${actor.format(3)}]"), 0L))
    assertEquals(listOf(3L), runtime.entries.map { it.actor.userId })
    // A packet without an actor list keeps the actors.
    assertTrue(ActorPacketParser.parse(JSONObject("""{"version":1,"epoch":"b","sequence":2,"nowMillis":1}""")).let { runtime.accept(it, 0L) })
    assertEquals(1, runtime.entries.size)
    assertTrue(runCatching { packet("a", -1) }.isFailure)
    assertTrue(runCatching { ActorPacketParser.parse(JSONObject("""{"version":2,"epoch":"a","sequence":1,"nowMillis":1}""")) }.isFailure)
    // The clock runs on from the last packet's time.
    assertEquals(3.5, runtime.now(2_500_000L), 1e-9)
  }

  @Test
  fun actorMotion() {
    val motion = ActorMotion()
    val samples = ActorSamples("e", 1, false, 0.0, listOf(
      ActorPose(7, ActorPoint(0f, 0f), 100.0),
      ActorPose(7, ActorPoint(10f, 0f), 200.0),
      ActorPose(7, ActorPoint(99f, 0f), 150.0),
    ), emptyList())
    motion.append(samples, 0.0)
    // The older out-of-order pose is skipped; reads are buffered and clamp at the ends.
    assertEquals(2, motion.historySize(7))
    assertEquals(ActorPoint(5f, 0f), motion.read(7, 250.0, 100.0, ActorPoint(-1f, -1f)))
    assertEquals(ActorPoint(10f, 0f), motion.read(7, 900.0, 100.0, ActorPoint(-1f, -1f)))
    assertEquals(ActorPoint(-1f, -1f), motion.read(8, 250.0, 100.0, ActorPoint(-1f, -1f)))
    // A capture freezes the user where it was read; a new generation replaces the history.
    motion.append(samples.copy(generation = 2, players = emptyList(), captures = listOf(ActorFreeze("k", 7, ActorPoint(3f, 3f), 100.0))), 250.0)
    assertEquals(ActorPoint(3f, 3f), motion.read(7, 250.0, 100.0, ActorPoint(-1f, -1f)))
    assertEquals(ActorPoint(3f, 3f), motion.frozen("k"))
  }
}
