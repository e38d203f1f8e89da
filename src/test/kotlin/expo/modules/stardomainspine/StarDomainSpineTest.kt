/*
 * StarDomainSpine as the registry joins it: each scene's skeleton drawn from the app's assets onto
 * the view's Canvas (pixels read from the window), playback, errors and disposal, then the layout
 * and flight-instance rules. The placeholder skeletons are one 40x40 square of a solid colour per
 * scene, whose animation darkens the tint from white to 0.25 over one second.
 */
package expo.modules.stardomainspine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.galsaria.app.start.Harness
import com.galsaria.app.start.drawFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StarDomainSpineTest {
  private val harness = Harness()

  @Test
  fun minerIsDrawnInItsLowerLeftBoxAtItsPhaseAndIsReadyOnce() {
    show("m", mapOf("scene" to "miner", "paused" to true), 320, 200)
    // 320 px over 393 units; the 40x40 square fills the 54-unit height of the box 26 units in.
    val unit = 320f / 393f
    val side = 54 * unit
    val left = 26 * unit
    val bottom = 200 - 26 * unit
    val shot = harness.screenshot()
    // The phase 0.32 of one second tints by 1 - 0.75 * 0.32.
    assertEquals(0.76f, tint(shot, "m", left + side / 2, bottom - side / 2, MINER)!!, 0.02f)
    assertNull(tint(shot, "m", left - 4, bottom - side / 2, MINER))
    assertNull(tint(shot, "m", left + side + 4, bottom - side / 2, MINER))
    assertNull(tint(shot, "m", left + side / 2, bottom + 4, MINER))
    harness.drawFrames(100)
    harness.screenshot()
    assertEquals(listOf("onReady null"), events("m"))
  }

  @Test
  fun iconScenesAreFittedAndCentred() {
    for ((scene, color) in listOf("transport" to TRANSPORT, "duJie" to DUJIE, "shenZun" to SHENZUN)) {
      show(scene, mapOf("scene" to scene, "paused" to true), 200, 100)
      // 96% of the 100 px height, centred at (100, 50).
      val shot = harness.screenshot()
      assertEquals(1f, tint(shot, scene, 100f, 50f, color)!!, 0.02f)
      assertNotNull(tint(shot, scene, 54f, 4f, color))
      assertNull(tint(shot, scene, 50f, 50f, color))
      assertNull(tint(shot, scene, 150f, 50f, color))
      assertEquals(listOf("onReady null"), events(scene))
      harness.unmount(scene)
    }
  }

  @Test
  fun flightRuntimePlaysAtItsOriginInTheDesignSpace() {
    // Design 150x200 in a 300x400 view: 2 px per unit. The square is 40 * 0.5 units wide.
    show("f", mapOf("scene" to "flight", "paused" to true, "flightDesignWidth" to 150, "flightDesignHeight" to 200,
      "flightOriginX" to 40, "flightOriginY" to 50, "flightContentScale" to 0.5), 300, 400)
    var shot = harness.screenshot()
    assertNotNull(tint(shot, "f", 80f, 100f, FLIGHT))
    assertNotNull(tint(shot, "f", 62f, 82f, FLIGHT))
    assertNull(tint(shot, "f", 80f, 122f, FLIGHT))
    harness.setProps("f", mapOf("flightOriginX" to 100, "flightOriginY" to 150, "flightContentScale" to 1))
    shot = harness.screenshot()
    assertNull(tint(shot, "f", 80f, 100f, FLIGHT))
    assertNotNull(tint(shot, "f", 200f, 300f, FLIGHT))
    assertNotNull(tint(shot, "f", 162f, 262f, FLIGHT))
    // The default animation, xianxing, plays: the tint darkens.
    assertEquals(1f, tint(shot, "f", 200f, 300f, FLIGHT)!!, 0.02f)
    harness.setProps("f", mapOf("paused" to false))
    harness.drawFrames(300)
    assertTrue(tint(harness.screenshot(), "f", 200f, 300f, FLIGHT)!! < 0.9f)
  }

  @Test
  fun flightInstancesAreDrawnPerKeyAndKeptAcrossUpdates() {
    val json = instances(
      """{"key": "a", "animation": "xianxing", "skin": "default", "originX": 50, "originY": 50, "startOffsetMs": 500}""",
      """{"key": "b", "animation": "xianxing", "skin": "default", "originX": 150, "originY": 50, "contentScale": 0.5}""",
      """{"key": "done", "animation": "xianxing", "skin": "default", "originX": 50, "originY": 150, "startOffsetMs": 1000}"""
    )
    show("p", mapOf("scene" to "flight", "flightInstancesJson" to json), 200, 200)
    var shot = harness.screenshot()
    assertNotNull(tint(shot, "p", 50f, 50f, FLIGHT))
    assertNotNull(tint(shot, "p", 150f, 50f, FLIGHT))
    assertNull(tint(shot, "p", 150f, 75f, FLIGHT))
    // A finished instance is not drawn.
    assertNull(tint(shot, "p", 50f, 150f, FLIGHT))
    // "a" moves and asks to start over; its key keeps the running animation, which ends soon.
    // "b" is gone; the new "c" starts from the beginning.
    harness.setProps("p", mapOf("flightInstancesJson" to instances(
      """{"key": "a", "animation": "xianxing", "skin": "default", "originX": 150, "originY": 150}""",
      """{"key": "c", "animation": "xianxing", "skin": "default", "originX": 50, "originY": 150}"""
    )))
    shot = harness.screenshot()
    assertNull(tint(shot, "p", 50f, 50f, FLIGHT))
    assertNull(tint(shot, "p", 150f, 50f, FLIGHT))
    assertNotNull(tint(shot, "p", 150f, 150f, FLIGHT))
    harness.drawFrames(750)
    shot = harness.screenshot()
    assertNull(tint(shot, "p", 150f, 150f, FLIGHT))
    assertNotNull(tint(shot, "p", 50f, 150f, FLIGHT))
  }

  @Test
  fun pausedFreezesAndLoopFalsePlaysOnce() {
    show("t", mapOf("scene" to "transport", "paused" to true, "loop" to false), 100, 100)
    harness.drawFrames(300)
    assertEquals(1f, tint(harness.screenshot(), "t", 50f, 50f, TRANSPORT)!!, 0.02f)
    harness.setProps("t", mapOf("paused" to false))
    harness.drawFrames(2000)
    // Played once to its end and held there; a loop would have started over.
    assertEquals(0.25f, tint(harness.screenshot(), "t", 50f, 50f, TRANSPORT)!!, 0.02f)
  }

  @Test
  fun errorsAreReported() {
    show("x", mapOf("scene" to "nowhere"), 100, 100)
    show("a", mapOf("scene" to "transport", "animation" to "fly"), 100, 100)
    show("s", mapOf("scene" to "flight", "skin" to "gold"), 100, 100)
    show("j", mapOf("scene" to "flight", "flightInstancesJson" to "[{"), 100, 100)
    assertEquals(listOf("""onError {"message":"Unknown Spine scene: nowhere"}"""), events("x"))
    assertEquals(listOf("""onError {"message":"Missing Spine animation fly"}"""), events("a"))
    assertEquals(listOf("""onError {"message":"Missing Spine skin gold"}"""), events("s"))
    assertTrue(events("j").first().startsWith("onError"))
    // A missing name set once the skeleton has loaded is reported the same way.
    harness.setProps("a", mapOf("animation" to "dig"))
    assertEquals("""onError {"message":"Missing Spine animation dig"}""", events("a").last())
  }

  @Test
  fun unmountDisposesTheView() {
    val view = show("u", mapOf("scene" to "transport"), 100, 100)
    harness.unmount("u")
    assertEquals(0, drawAlone(view).getPixel(50, 50))
    // A load still under way when the view goes is dropped.
    val pending = harness.mount("v", "StarDomainSpine", mapOf("scene" to "duJie"), 100, 100)
    harness.unmount("v")
    harness.waitMs(300)
    assertEquals(emptyList<String>(), events("v"))
    assertEquals(0, drawAlone(pending).getPixel(50, 50))
  }

  @Test
  fun flightLayoutFitsTheDesignOrFallsBackToTheView() {
    // A 300x300 design in a 300x400 view is centred with 50 px above: origin (150, 150) is y 200.
    show("d", mapOf("scene" to "flight", "paused" to true, "flightDesignWidth" to 300, "flightDesignHeight" to 300,
      "flightOriginX" to 150, "flightOriginY" to 150), 300, 400)
    var shot = harness.screenshot()
    assertNotNull(tint(shot, "d", 150f, 215f, FLIGHT))
    assertNull(tint(shot, "d", 150f, 165f, FLIGHT))
    // With no design size the view's own pixels are the design.
    harness.setProps("d", mapOf("flightDesignWidth" to null, "flightDesignHeight" to null))
    shot = harness.screenshot()
    assertNotNull(tint(shot, "d", 150f, 165f, FLIGHT))
    assertNull(tint(shot, "d", 150f, 195f, FLIGHT))
  }

  @Test
  fun flightInstanceParsingSkipsRepeatedAndBlankKeysAndKeepsTheLastGoodList() {
    // Keys k0..k101 on a grid of 4 px squares, a repeated k0 and a blank key: the first 101 keys
    // are kept.
    val grid = (0..101).map { """{"key": "k$it", "animation": "xianxing", "skin": "default", "originX": ${10 + it % 12 * 16}, "originY": ${10 + it / 12 * 16}, "contentScale": 0.1}""" }
    val json = instances(
      grid[0],
      """{"key": "k0", "animation": "xianxing", "skin": "default", "originX": 190, "originY": 190}""",
      """{"key": " ", "animation": "xianxing", "skin": "default", "originX": 190, "originY": 170}""",
      *grid.drop(1).toTypedArray()
    )
    show("q", mapOf("scene" to "flight", "paused" to true, "flightInstancesJson" to json), 200, 200)
    var shot = harness.screenshot()
    assertNotNull(tint(shot, "q", 10f, 10f, FLIGHT))
    assertNotNull(tint(shot, "q", 10f + 100 % 12 * 16, 10f + 100 / 12 * 16, FLIGHT))
    assertNull(tint(shot, "q", 10f + 101 % 12 * 16, 10f + 101 / 12 * 16, FLIGHT))
    assertNull(tint(shot, "q", 190f, 190f, FLIGHT))
    assertNull(tint(shot, "q", 190f, 170f, FLIGHT))
    // An entry without originX fails the whole list; the drawn instances stay.
    harness.setProps("q", mapOf("flightInstancesJson" to instances(
      """{"key": "z", "animation": "xianxing", "skin": "default", "originX": 190, "originY": 190}""",
      """{"key": "y", "animation": "xianxing", "skin": "default", "originY": 10}"""
    )))
    shot = harness.screenshot()
    assertTrue(events("q").last().let { it.startsWith("onError") && "originX" in it })
    assertNotNull(tint(shot, "q", 10f, 10f, FLIGHT))
    assertNull(tint(shot, "q", 190f, 190f, FLIGHT))
  }

  /** Mounts a view and draws frames until its first event (onReady comes with the first draw). */
  private fun show(id: String, props: Map<String, Any?>, width: Int, height: Int): View {
    val view = harness.mount(id, "StarDomainSpine", props, width, height)
    val end = System.nanoTime() + 10_000_000_000L
    while (events(id).isEmpty() && System.nanoTime() < end) harness.drawFrames(10)
    return view
  }

  private fun events(id: String) = harness.events.filter { it.first == id }.map { it.second }

  private fun instances(vararg items: String) = items.joinToString(",", "[", "]")

  private fun drawAlone(view: View) = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

  /**
   * The tint of [rgb] at a point of the view in the window, or null when the pixel is not that
   * colour darkened.
   */
  private fun tint(shot: Bitmap, id: String, x: Float, y: Float, rgb: IntArray): Float? {
    val origin = IntArray(2).also { harness.view(id).getLocationInWindow(it) }
    val pixel = shot.getPixel(origin[0] + x.toInt(), origin[1] + y.toInt())
    val channels = intArrayOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
    val k = channels.max().toFloat() / rgb.max()
    return k.takeIf { it > 0.1f && channels.indices.all { abs(channels[it] - rgb[it] * k) <= 6 } }
  }

  private companion object {
    val MINER = intArrayOf(230, 40, 40)
    val FLIGHT = intArrayOf(40, 90, 230)
    val TRANSPORT = intArrayOf(40, 200, 60)
    val DUJIE = intArrayOf(230, 200, 30)
    val SHENZUN = intArrayOf(200, 40, 200)
  }
}
