/*
 * The game character view's jobs through the module as the registry joins it, with a surface
 * handed in by the start's device step and the GPU recorded: du-jie scenes by phase, the shen-zun
 * settlement timeline, pause and performance samples, frames again after the background, errors,
 * and disposal on unmount.
 */
package expo.modules.stardomainspine

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlRecorder::class, GlUtilsRecorder::class, EglRecorder::class])
class GameCharacterSpineTest {
  private val testing = SpineViewTesting("StarDomainGameCharacterSpine")

  private fun duJie(phase: String) = """{"kind":"duJie","designWidth":750,"designHeight":1334,
    "actors":[{"key":"a","skin":"skin1","x":-100,"anchorMode":"foot"},{"key":"b","skin":"skin2","x":100},{"key":" ","skin":"skin1"}],
    "flights":[{"key":"f","actorKey":"b","animation":"xianxing","skin":"skin2","originX":375,"originY":400}],
    "effect":{"phase":"$phase","strikeRealm":2,"failedRealm":1,"breakElapsedMs":500}}"""

  private fun pieces(frame: List<Draw>) = frame.map { it.colour to it.indices }

  @Test
  fun duJieDrawsAmbientActorsFlightsShieldsAndLightningByPhase() {
    testing.mount("dj", mapOf("paused" to true, "sceneJson" to duJie("attention")))
    testing.until { testing.events("onReady").isNotEmpty() && GlRecorder.frames.any { it.isNotEmpty() } }
    // Ambient, actor a (actor b flies, the blank key is skipped), the flight, five shields.
    val attention = listOf(Color.rgb(20, 24, 60) to 6, Color.rgb(255, 140, 0) to 6, Color.rgb(0, 200, 220) to 6, Color.rgb(60, 200, 90) to 30)
    assertEquals(attention, pieces(GlRecorder.frames.last { it.isNotEmpty() }))
    val strike = testing.frameAfter("dj", mapOf("sceneJson" to duJie("strike")))
    assertEquals(attention + (Color.rgb(255, 230, 0) to 6), pieces(strike))
    // In break the failed realm (drawn second) plays shibai from 500 ms: half faded; no lightning.
    val shields = testing.frameAfter("dj", mapOf("sceneJson" to duJie("break"))).last()
    assertEquals(30, shields.indices)
    assertEquals(1f, shields.light(0)[3], 0.01f)
    assertEquals(0.5f, shields.light(4)[3], 0.01f)
    assertEquals(listOf("onReady null"), testing.events("onReady"))
    assertTrue(testing.events("onError").isEmpty())
  }

  @Test
  fun aRunningSceneDrawsAgainWhenTheAppReturnsFromTheBackground() {
    testing.mount("dj", mapOf("sceneJson" to duJie("attention")))
    testing.drawsAgainAfterBackground()
  }

  @Test
  fun shenZunSettlementPlaysRevealAndSupremeClips() {
    val reveal = """{"kind":"shenZun","designWidth":750,"designHeight":1334,"settlement":{"key":"s1","phase":"reveal","elapsedMs":500,
      "realms":[{"realmOriginX":200,"realmOriginY":900,"glyphOriginX":200,"glyphOriginY":820},
      {"failed":true,"mirrorX":true,"realmOriginX":550,"realmOriginY":900,"glyphOriginX":550,"glyphOriginY":820,"startMs":300}]}}"""
    testing.mount("sz", mapOf("paused" to true, "sceneJson" to reveal))
    // Boss, then body and glyph of each realm: five quads from the one packed atlas.
    testing.until { GlRecorder.frames.any { frame -> frame.map { it.indices } == listOf(30) } }
    val supreme = reveal.replace("\"s1\",\"phase\":\"reveal\",\"elapsedMs\":500", "\"s2\",\"phase\":\"supreme\",\"elapsedMs\":1000")
    // The black backdrop and the supreme sprite on it.
    assertEquals(listOf(12), testing.frameAfter("sz", mapOf("sceneJson" to supreme)).map { it.indices })
    val ended = supreme.replace("\"elapsedMs\":1000", "\"elapsedMs\":2500").replace("s2", "s3")
    assertEquals(emptyList<Draw>(), testing.frameAfter("sz", mapOf("sceneJson" to ended)))
  }

  @Test
  fun pauseStopsTimeAndPerformanceSamplesComeWhileATestIdIsSet() {
    testing.mount("pf", mapOf("performanceTestId" to " perf-1 ", "sceneJson" to duJie("attention")))
    testing.until { testing.events("onPerformanceSample").isNotEmpty() }
    assertTrue(testing.events("onPerformanceSample").first().contains("\"label\":\"perf-1\""))
    val ambient = { frame: List<Draw> -> frame.first().light(0) }
    val first = testing.frameAfter("pf", mapOf("paused" to true))
    val seen = GlRecorder.frames.size
    testing.harness.waitMs(300)
    // Paused: no vsync frames, and a forced frame shows the same moment.
    assertEquals(seen, GlRecorder.frames.size)
    assertEquals(ambient(first), ambient(testing.frameAfter("pf", mapOf("sceneJson" to duJie("attention")))))
    val running = testing.frameAfter("pf", mapOf("paused" to false, "performanceTestId" to null))
    testing.harness.waitMs(300)
    assertNotEquals(ambient(running), ambient(GlRecorder.frames.last()))
  }

  @Test
  fun badSceneJsonSendsOneErrorAndUnmountStopsTheRenderThread() {
    testing.mount("e", mapOf("sceneJson" to "{bad"))
    testing.harness.setProps("e", mapOf("sceneJson" to "{\"actors\":[{\"key\":\"a\"}]}"))
    testing.until { testing.events("onError").isNotEmpty() }
    testing.harness.waitMs(100)
    assertEquals(1, testing.events("onError").size)
    val running = testing.threads("GameCharactersGL")
    testing.harness.unmount("e")
    assertEquals(running - 1, testing.threads("GameCharactersGL"))
  }
}
