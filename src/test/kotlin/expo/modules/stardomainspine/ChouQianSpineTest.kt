/*
 * The chou-qian view through the StarDomainChouQianSpine module: the scrim and shake clip, then
 * the four result clips (jieguo2 where gameResult is 1), nothing while inactive, frames again
 * after the background, ready and error events, and the render thread's end on unmount.
 */
package expo.modules.stardomainspine

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlRecorder::class, GlUtilsRecorder::class, EglRecorder::class])
class ChouQianSpineTest {
  private val testing = SpineViewTesting("StarDomainChouQianSpine")

  private fun scene(active: Boolean, elapsedMs: Int, key: String) =
    mapOf("sceneJson" to """{"active":$active,"elapsedMs":$elapsedMs,"gameResult":[0,1,0,1],"key":"$key"}""")

  @Test
  fun drawsScrimAndShakeThenTheFourResultsAndNothingWhileInactive() {
    testing.mount("cq", mapOf("paused" to true) + scene(true, 100, "k1"))
    testing.until { GlRecorder.frames.any { it.size == 2 } && testing.events("onReady").isNotEmpty() }
    assertEquals(listOf(Color.BLACK to 6, Color.rgb(40, 180, 80) to 6), GlRecorder.frames.last { it.size == 2 }.map { it.colour to it.indices })
    // After the 7666.7 ms shake and three 800 ms staggers all four results show, from one texture.
    val results = testing.frameAfter("cq", scene(true, 10_100, "k2"))
    assertEquals(listOf(Color.BLACK to 6, Color.rgb(230, 190, 40) to 24), results.map { it.colour to it.indices })
    // jieguo1 samples the left half of the result texture, jieguo2 (gameResult 1) the right half.
    val rightHalf = (0 until 4).map { slot -> results[1].vertices[slot * 4 * 12 + 2] >= 0.5f }
    assertEquals(listOf(false, true, false, true), rightHalf)
    assertEquals(emptyList<Draw>(), testing.frameAfter("cq", scene(false, 0, "k3")))
    assertEquals(1, testing.events("onReady").size)
  }

  @Test
  fun anActiveSceneDrawsAgainWhenTheAppReturnsFromTheBackground() {
    testing.mount("cq", scene(true, 0, "k1"))
    testing.drawsAgainAfterBackground()
  }

  @Test
  fun badSceneJsonSendsOneErrorAndUnmountStopsTheRenderThread() {
    testing.mount("cq", scene(true, 0, "k1"))
    testing.harness.setProps("cq", mapOf("sceneJson" to "[1]"))
    testing.harness.setProps("cq", mapOf("sceneJson" to "{bad"))
    testing.until { testing.events("onError").isNotEmpty() }
    testing.harness.waitMs(100)
    assertEquals(1, testing.events("onError").size)
    val running = testing.threads("ChouQianGL")
    testing.harness.unmount("cq")
    assertEquals(running - 1, testing.threads("ChouQianGL"))
  }
}
