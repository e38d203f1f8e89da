/*
 * The runtime path of the game GL view, reached through the module registry as JavaScript would:
 * runtimeSceneJson, updateRuntime, timelines, Spine nodes and runtime time, seen through the view's
 * events and the prepared scene that reaches the renderer (GL draws no pixels here). Then the
 * parser's limits, the packet rules of the state and the completion ledger.
 */
package expo.modules.stardomaingamegl

import com.galsaria.app.start.Harness
import com.galsaria.app.start.gameGlSteps
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

/**
 * Events arrive asynchronously from the view, so each case polls for them with await instead of
 * reading them once.
 */
@RunWith(RobolectricTestRunner::class)
class GameGlRuntimeTest {
  /**
   * The base of every asset URI in the scenes and Spine specs below.
   */
  private val dir = "file://start/gamegl-runtime"
  /**
   * Lazy, so the Harness is built on first use inside a case.
   */
  private val harness by lazy { Harness() }

  /**
   * Builds a version 2 scene on a 200x100 design with text raster scale 2 and one font. nodes and
   * textures are pasted raw into the arrays, so an empty nodes string gives an empty node list.
   */
  private fun scene(id: String = "arena", nodes: String = NODES, textures: String = TEXTURES) =
    """{"version":2,"id":"$id","designWidth":200,"designHeight":100,"textRasterScale":2,
      "textures":[$textures],"fonts":[{"id":"mono","uri":"$dir/font.ttf"}],"nodes":[$nodes]}"""

  /**
   * The Spine spec uses the shared atlas and skeleton. extra is pasted inside the object, so it
   * must begin with a comma.
   */
  private fun spine(animation: String, extra: String = "") =
    """{"atlasUri":"$dir/spine.atlas","skeletonUri":"$dir/spine.json","format":"json","animation":"$animation","startMs":0$extra}"""

  /**
   * Builds a packet for scene arena at timeMs 0. fields is pasted raw, as in packet(1,
   * ",\"reset\":true").
   */
  private fun packet(sequence: Int, fields: String, epoch: String = "e1") =
    """{"version":2,"sceneId":"arena","epoch":"$epoch","sequence":$sequence,"timeMs":0$fields}"""

  private fun mount(props: Map<String, Any?>) {
    // The view is mounted at 400x200, twice the 200x100 design. The gameGlSurface step then runs
    // for view g.
    harness.mount("g", "StarDomainGameGl", props, 400, 200)
    gameGlSteps.getValue("gameGlSurface")(harness, JSONObject("""{"id":"g"}"""))
  }

  /**
   * Each harness event's second part is the event name, a space and a JSON body. This keeps the
   * bodies for one name in the order they arrived.
   */
  private fun events(name: String) =
    harness.events.filter { it.second.startsWith("$name ") }.map { JSONObject(it.second.substringAfter(' ')) }

  private fun await(name: String, count: Int = 1): List<JSONObject> {
    // Polls up to 500 rounds of 20 ms and returns as soon as count events of that name exist.
    repeat(500) { if (events(name).size >= count) return events(name); harness.waitMs(20) }
    fail("no $count x $name in ${harness.events}")
    // fail always throws, but its declared type is Unit, so error gives the function a branch of
    // type Nothing.
    error("unreachable")
  }

  /**
   * updateRuntime itself must resolve with no code. Packet errors come later as onError events.
   */
  private fun update(json: String) = assertNull(harness.callView("g", "updateRuntime", json).code)

  private fun runtime(): GameGlRuntimeResources {
    // Reads the view's private surface field and then that surface's private runtime field by
    // reflection. Renaming either field breaks this helper.
    val surface = StarDomainGameGlView::class.java.getDeclaredField("surface").apply { isAccessible = true }.get(harness.view("g"))
    return GameGlSurface::class.java.getDeclaredField("runtime").apply { isAccessible = true }.get(surface) as GameGlRuntimeResources
  }

  /** The newest prepared scene, as the renderer would install it. */
  private fun prepared(): RuntimePrepared = checkNotNull(runtime().restoreForContext()).also { it.release() }

  @Test
  fun runtimeSceneLoadsAndClears() {
    mount(mapOf("runtimeSceneJson" to scene()))
    val ready = await("onRuntimeReady").single()
    // A scene that has just loaded reports an empty epoch and sequence 0 until a packet arrives.
    // nodeCount counts all seven NODES.
    assertEquals("""{"epoch":"","nodeCount":7,"ready":true,"sceneId":"arena","sequence":0,"version":2}""", ready.toString())
    val shown = prepared()
    // Only the text node gets a raster image.
    assertEquals(setOf("label"), shown.textImages.keys)
    assertEquals(2.0, shown.effectiveTextRasterScale, 0.0)
    // 160x40 is the label's 80x20 box at raster scale 2.
    assertEquals(160 to 40, shown.textImages.getValue("label").bitmap.let { it.width to it.height })
    // There is one Spine node, guard, and the sheet texture is read as a bitmap 8 pixels wide.
    assertTrue(shown.spines.size == 1 && shown.textures.getValue("sheet").bitmap.width == 8)

    harness.setProps("g", mapOf("runtimeSceneJson" to scene("second", """{"id":"a","type":"polygon","points":$SQUARE}""")))
    // The replacing scene fires a second onRuntimeReady with its own id and node count.
    assertEquals(listOf("second", 1), await("onRuntimeReady", 2)[1].let { listOf(it["sceneId"], it["nodeCount"]) })
    // A harmless mistake: a field that polygons do not have.
    harness.setProps("g", mapOf("runtimeSceneJson" to scene("third", """{"id":"a","type":"polygon","width":3,"points":$SQUARE}""")))
    // The rejected scene fires onError and no onRuntimeReady, so the next ready event is the
    // third.
    assertEquals("Unknown node field width", await("onError").single()["message"])
    harness.setProps("g", mapOf("runtimeSceneJson" to null))
    val cleared = await("onRuntimeReady", 3)[2]
    // Clearing reports ready false and no nodes, but it still names second. This shows that the
    // rejected third scene never replaced it.
    assertEquals(listOf("second", false, 0), listOf(cleared["sceneId"], cleared["ready"], cleared["nodeCount"]))
  }

  @Test
  fun updateRuntimeFoldsPackets() {
    mount(mapOf("runtimeSceneJson" to scene()))
    await("onRuntimeReady")
    update(packet(1, ""","reset":true"""))
    // A reset packet adopts epoch e1 and keeps all seven scene nodes.
    assertEquals(listOf("e1", 1, 7), await("onRuntimeReady", 2)[1].let { listOf(it["epoch"], it["sequence"], it["nodeCount"]) })
    // 7 nodes, less hero, window and window's child gem, plus the new dot, leave the 5 asserted
    // below.
    update(packet(2, ""","textures":[{"id":"pink","uri":"$dir/magenta.png"}],"removeTextures":["sheet"],
      "remove":["window","hero"],"upsert":[{"id":"dot","type":"sprite","textureId":"pink","width":4,"height":4}],
      "patch":[{"id":"floor","x":7}]"""))
    assertEquals(listOf(2, 5), await("onRuntimeReady", 3)[2].let { listOf(it["sequence"], it["nodeCount"]) })
    val shown = prepared()
    // spine stays, sheet is removed and pink is added.
    assertEquals(setOf("spine", "pink"), shown.textures.keys)
    assertEquals(7f, shown.state.nodes.getValue("floor").x)
    // A stale sequence is ignored, so this removal never happens.
    update(packet(2, ""","remove":["dot"]"""))
    // A new epoch without a reset is refused with onError.
    update(packet(1, "", epoch = "e2"))
    assertEquals("New runtime epoch requires reset", await("onError").single()["message"])
    // The node set is still the one from sequence 2: neither the stale removal nor the e2 packet
    // took effect.
    assertEquals(setOf("label", "floor", "cone", "guard", "dot"), prepared().state.nodes.keys)
    // Neither refused packet produced another onRuntimeReady.
    assertEquals(3, events("onRuntimeReady").size)
  }

  @Test
  fun timelinesMoveCompleteAndRemove() {
    // mover slides x from 0 to 100 over 400 ms and notifies when done. flash fades over 200 ms and
    // is removed when done, together with its child spark.
    val nodes = """{"id":"mover","type":"polygon","points":$SQUARE,"timeline":{"id":"slide","startMs":0,"durationMs":400,
        "notifyOnComplete":true,"tracks":[{"property":"x","keyframes":[{"atMs":0,"value":0},{"atMs":400,"value":100}]}]}},
      {"id":"flash","type":"group","timeline":{"id":"fade","startMs":0,"durationMs":200,"removeOnComplete":true,
        "tracks":[{"property":"alpha","keyframes":[{"atMs":0,"value":1},{"atMs":200,"value":0}]}]}},
      {"id":"spark","type":"polygon","parentId":"flash","points":$SQUARE}"""
    mount(mapOf("runtimeSceneJson" to scene(nodes = nodes)))
    await("onRuntimeReady")
    update(packet(1, ""","reset":true"""))
    // About half of the 400 ms slide has passed when time is sampled, so x should lie strictly
    // between its ends.
    harness.waitMs(200)
    // Scene time comes from the runtime's presentation clock at Robolectric's current nanoTime.
    // The node is then evaluated with no parent transform.
    val time = prepared().state.timeAt(runtime().presentationNanos(ShadowSystem.nanoTime()))
    val mover = RuntimeTransform().apply { evaluate(prepared().state.nodes.getValue("mover"), time, null) }
    assertTrue("x ${mover.tx}", mover.tx > 0f && mover.tx < 100f)
    // Only mover has notifyOnComplete, so the single event is its completion.
    val complete = await("onRuntimeEvent").single()
    assertEquals("""{"animationId":"slide","epoch":"e1","nodeId":"mover","sceneId":"arena","type":"complete"}""", complete.toString())
    // The finished fade removed flash and spark, leaving only mover.
    assertEquals(1, await("onRuntimeReady", 3)[2]["nodeCount"])
    harness.waitMs(300)
    // Waiting past the end does not repeat the completion event.
    assertEquals(1, events("onRuntimeEvent").size)
    assertEquals(setOf("mover"), prepared().state.nodes.keys)
  }

  @Test
  fun spineNodesPlayAndFailOnMissingAnimation() {
    val nodes = """{"id":"legacy","type":"spine","textureId":"spine","x":60,"y":90,"spine":${spine("idle", ""","skin":"gold","speed":2""")}},
      {"id":"posed","type":"spine","textureId":"spine","x":140,"y":90,"spine":${spine("wave", ""","playbackMode":"absolute","loop":false""")}},
      {"id":"badge","type":"polygon","parentId":"legacy","parentBone":"hand","boneInheritScale":false,"points":$SQUARE}"""
    mount(mapOf("runtimeSceneJson" to scene(nodes = nodes, textures = """{"id":"spine","uri":"$dir/spine.png"}""")))
    // The child badge counts as a node alongside the two Spine nodes.
    assertEquals(3, await("onRuntimeReady").single()["nodeCount"])
    harness.waitMs(300)
    // 300 ms of playback raised no errors.
    assertTrue(events("onError").isEmpty())
    // The child's frame is the bone's, as the renderer takes it: it turns with "idle" (90 degrees a
    // second, at speed 2) and stays upright in the y-down node space.
    val legacy = checkNotNull(prepared().state.nodes.getValue("legacy").spine)
    // The instance is built straight from the prepared Spine data for legacy's key, and dispose
    // frees it below.
    val instance = RuntimeSpineInstance(prepared().spines.getValue(legacy.key), 1)
    val bone = { timeMs: Double -> instance.update(legacy, timeMs); instance.attached(RuntimeTransform(), "hand", true, RuntimeTransform()) }
    // At 0 ms the bone frame has no rotation and sits at offset (24, -48), each value within 0.01.
    bone(0.0).let { listOf(it.a, it.d, it.tx, it.ty) }.zip(listOf(1f, 1f, 24f, -48f)).forEach { (got, want) -> assertEquals(want, got, 0.01f) }
    // At 250 ms, speed 2 plays 500 ms of idle, which turns 45 degrees at 90 degrees a second, so a
    // is cos 45°, about 0.707.
    assertEquals(0.707f, bone(250.0).a, 0.01f)
    instance.dispose()
    // Patching posed to an animation that its skeleton lacks makes the reset packet fail with
    // onError.
    update(packet(1, ""","reset":true,"patch":[{"id":"posed","spine":${spine("jump")}}]"""))
    assertEquals("Missing Spine animation jump", await("onError").single()["message"])
  }

  @Test
  fun pausingInactivityAndDetachingStopTime() {
    val timeline = """{"id":"a","type":"group","timeline":{"id":"t","startMs":0,"durationMs":300,"notifyOnComplete":true,
      "tracks":[{"property":"x","keyframes":[{"atMs":0,"value":0},{"atMs":300,"value":1}]}]}}"""
    // With performanceTestId set, onPerformanceSample events arrive, and they are read after the
    // loop.
    mount(mapOf("runtimeSceneJson" to scene(nodes = """{"id":"label","type":"text","text":"Hi","fontId":"mono","fontSize":12,"width":40,"height":20},$timeline"""),
      "performanceTestId" to "perf"))
    await("onRuntimeReady")
    // Three ways to stop time, each paired with its undo: the paused prop, the active prop, and
    // taking the view out of its parent and adding it back to the activity's content.
    val stops = listOf<Pair<() -> Unit, () -> Unit>>(
      { harness.setProps("g", mapOf("paused" to true)) } to { harness.setProps("g", mapOf("paused" to false)) },
      { harness.setProps("g", mapOf("active" to false)) } to { harness.setProps("g", mapOf("active" to true)) },
      { (harness.view("g").parent as android.view.ViewGroup).removeView(harness.view("g")) } to
        { harness.activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.addView(harness.view("g")) },
    )
    stops.forEachIndexed { index, (stop, resume) ->
      stop()
      // Each epoch restarts the scene's timeline at time 0.
      update(packet(1, ""","reset":true""", epoch = "s$index"))
      // 600 ms is twice the 300 ms timeline, yet no completion arrives while time is stopped.
      // index counts the completions from earlier rounds.
      harness.waitMs(600)
      assertEquals(index, events("onRuntimeEvent").size)
      resume()
      // Once time resumes, this round's timeline completes and adds one event.
      await("onRuntimeEvent", index + 1)
    }
    harness.waitMs(5200)
    val sample = await("onPerformanceSample").last()
    // Both the requested and the effective text raster scale stay at the scene's 2.
    assertEquals(listOf(2.0, 2.0), listOf(sample.getDouble("requestedTextRasterScale"), sample.getDouble("effectiveTextRasterScale")))
  }

  @Test
  fun parserLimits() {
    // Each scene breaks one parser rule and is paired with the exact message expected. (0..2048)
    // makes 2049 group nodes.
    val bad = mapOf(
      scene(nodes = "").replace("\"version\":2", "\"version\":1") to "Unsupported runtime version",
      scene(nodes = (0..2048).joinToString(",") { """{"id":"n$it","type":"group"}""" }) to "Too many runtime nodes",
      scene(nodes = """{"id":"a","type":"group","parentId":"b"},{"id":"b","type":"group","parentId":"a"}""") to "Runtime parent cycle",
      scene(nodes = """{"id":"a","type":"sprite","textureId":"none","width":1,"height":1}""") to "Missing texture none",
      scene(nodes = """{"id":"a","type":"text","fontId":"none","fontSize":9,"width":1,"height":1}""") to "Missing font none",
      scene(nodes = """{"id":"a","type":"polygon","points":$SQUARE,"colors":["#ffffff"]}""") to "Polygon colors must match points",
      scene(nodes = """{"id":"a","type":"visibility","radius":9,"halfAngleDegrees":30,"segments":[],
        "gradient":[{"offset":0,"color":"#ffffffff"},{"offset":0.5,"color":"#ffffffff"}]}""") to "Visibility gradient must span radius",
      scene(nodes = """{"id":"a","type":"spine","textureId":"sheet","spine":{"atlasUri":"/a","skeletonUri":"/b","animation":"x","startMs":0}}""")
        to "Invalid Spine resource",
      scene(textures = """{"id":"web","uri":"https://example.com/a.png"}""", nodes = "") to "Runtime assets must be local files",
    )
    // RuntimeParser.scene is called directly, with no view. A scene that parsed would give a null
    // message and fail the match.
    bad.forEach { (json, message) ->
      val error = runCatching { RuntimeParser.scene(json) }.exceptionOrNull()
      assertEquals(message, error?.message)
    }
    val state = RuntimeState(RuntimeParser.scene(scene(nodes = "")))
    // The ids n0 to n69999, quoted and comma-separated, take about 619,000 bytes, well over 512
    // KiB, which is 524,288 bytes.
    val big = packet(1, ""","reset":true,"remove":${JSONArray(List(70_000) { "n$it" })}""")
    assertEquals("Runtime packet exceeds 512 KiB", runCatching { RuntimeParser.packet(big, state, 0, false) }.exceptionOrNull()?.message)
  }

  @Test
  fun statePacketRules() {
    // a, b and c form a parent chain, and d stands alone.
    val nodes = """{"id":"a","type":"group"},{"id":"b","type":"group","parentId":"a"},{"id":"c","type":"group","parentId":"b"},{"id":"d","type":"group"}"""
    val base = RuntimeState(RuntimeParser.scene(scene(nodes = nodes)))
    // A reset at sequence 5 with timeMs 1000, applied at clock 0.
    val reset = checkNotNull(RuntimeParser.packet(packet(5, ""","reset":true""").replace("\"timeMs\":0", "\"timeMs\":1000"), base, 0, false))
    // A reset starts from the scene's nodes with fresh lifetimes, and time runs from its timeMs.
    assertTrue(reset.nodes.keys.all { reset.nodes.getValue(it).lifetime != base.nodes.getValue(it).lifetime })
    // At clock 500,000,000 ns, half a second later, scene time is 1000 + 500 = 1500 ms.
    assertEquals(listOf(5L, 1500.0), listOf(reset.resetSequence, reset.timeAt(500_000_000)))
    // Sequence 5 again returns null: a stale packet is ignored rather than raising an error.
    assertNull(RuntimeParser.packet(packet(5, ""","remove":["d"]"""), reset, 0, false))
    // Sequence 6 arrives at clock 1 s. Removing a takes b and c with it, and the upsert sets d's x
    // to 3.
    val next = checkNotNull(RuntimeParser.packet(packet(6, ""","remove":["a"],"upsert":[{"id":"d","type":"group","x":3}]"""), reset, 1_000_000_000, false))
    // Removing a node takes its descendants; an upsert keeps the node's lifetime; time never goes back.
    assertEquals(setOf("d"), next.nodes.keys)
    assertEquals(listOf(reset.nodes.getValue("d").lifetime, 3f), next.nodes.getValue("d").let { listOf(it.lifetime, it.x) })
    // The packet says timeMs 0, yet time is 2000 ms, the reset's 1000 plus 1 s of clock.
    // resetSequence stays 5.
    assertEquals(listOf(2000.0, 5L), listOf(next.timeMs, next.resetSequence))
    val rejected = listOf(
      packet(7, ""","patch":[{"id":"zz","x":1}]""") to "Unknown patch node zz",
      packet(7, ""","upsert":[{"id":"e","type":"group","parentId":"a"}]""") to "Missing parent a",
      packet(1, "", epoch = "e2") to "New runtime epoch requires reset",
      packet(7, "").replace("arena", "other") to "Runtime packet scene mismatch",
    )
    // Each packet is applied to next, and each throws with its listed message rather than
    // returning null.
    rejected.forEach { (json, message) -> assertEquals(message, runCatching { RuntimeParser.packet(json, next, 0, false) }.exceptionOrNull()?.message) }
    val completed = next.nodes.values.toList()
    // A different epoch than the state's e1 gives null.
    assertNull(next.removingCompleted("arena", "e2", completed))
    // With the state's epoch and every node marked completed, no node is left.
    assertEquals(emptySet<String>(), next.removingCompleted("arena", "e1", completed)?.nodes?.keys)
  }

  @Test
  fun completionLedgerClaimsOnce() {
    // t is a 10 ms linear timeline on x from 0 to 1.
    val timeline = RuntimeTimeline("t", 0.0, 10.0, false, false, listOf(RuntimeTrack("x", listOf(RuntimeKeyframe(0.0, 0f), RuntimeKeyframe(10.0, 1f)), "linear")))
    val node = RuntimeNode("a", "group", null, 0f, 0f, 0f, 1f, 1f, 1f, 0f, true, timeline)
    val ledger = RuntimeCompletionLedger()
    ledger.reconcile("e1", mapOf("a" to node))
    // A claim succeeds only for the node's own timeline id, and only once.
    assertEquals(listOf(false, true, false), listOf(ledger.claim("a", "other"), ledger.claim("a", "t"), ledger.claim("a", "t")))
    // The same node and timeline reconciled again stay claimed; a new lifetime or epoch claims anew.
    ledger.reconcile("e1", mapOf("a" to node))
    assertEquals(false, ledger.claim("a", "t"))
    ledger.reconcile("e1", mapOf("a" to node.copy(lifetime = node.lifetime + 1)))
    assertEquals(true, ledger.claim("a", "t"))
    ledger.reconcile("e2", mapOf("a" to node.copy(lifetime = node.lifetime + 1)))
    assertEquals(true, ledger.claim("a", "t"))
    ledger.reconcile("e2", emptyMap())
    // Reconciling with no nodes empties the ledger, and a claim for a node that is gone fails.
    assertEquals(listOf(0, false), listOf(ledger.size, ledger.claim("a", "t")))
  }

  private companion object {
    /**
     * A 10x10 square as polygon points.
     */
    const val SQUARE = """[{"x":0,"y":0},{"x":10,"y":0},{"x":10,"y":10},{"x":0,"y":10}]"""
    val TEXTURES = """{"id":"sheet","uri":"file://start/gamegl-runtime/sheet.png"},{"id":"spine","uri":"file://start/gamegl-runtime/spine.png"}"""
    /**
     * Seven nodes: a sprite, a polygon, a text node, a clipping group, a clipped child sprite, a
     * visibility cone and a Spine node.
     */
    val NODES = """
      {"id":"hero","type":"sprite","textureId":"sheet","x":40,"y":50,"width":32,"height":32,"tint":"#ff8080",
        "blendMode":"additive","circleMask":true,"animation":{"columns":2,"rows":2,"fps":4},"frameRow":1},
      {"id":"floor","type":"polygon","points":[{"x":0,"y":90},{"x":200,"y":90},{"x":200,"y":100},{"x":0,"y":100}],"color":"#336633"},
      {"id":"label","type":"text","text":"Hello","fontId":"mono","fontSize":14,"fontWeight":"bold","width":80,"height":20,
        "strokeColor":"#000000","strokeWidth":2,"align":"left","x":100,"y":10},
      {"id":"window","type":"group","clipRect":{"x":120,"y":30,"width":60,"height":40}},
      {"id":"gem","type":"sprite","parentId":"window","textureId":"sheet","x":150,"y":50,"width":80,"height":80,
        "sourceX":4,"sourceY":0,"sourceWidth":4,"sourceHeight":4},
      {"id":"cone","type":"visibility","x":40,"y":50,"radius":60,"halfAngleDegrees":30,"rayCount":16,
        "segments":[{"a":{"x":70,"y":30},"b":{"x":70,"y":70}}],"gradient":[{"offset":0,"color":"#ffffff80"},{"offset":1,"color":"#ffffff00"}]},
      {"id":"guard","type":"spine","textureId":"spine","x":160,"y":90,"zIndex":1,"spine":{"atlasUri":"file://start/gamegl-runtime/spine.atlas",
        "skeletonUri":"file://start/gamegl-runtime/spine.json","format":"json","animation":"idle","startMs":0,"skin":"gold"}}"""
  }
}
