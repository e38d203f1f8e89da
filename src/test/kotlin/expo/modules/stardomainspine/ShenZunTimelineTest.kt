/*
 * The settlement timeline's rules: easing curves, scalar and vector track sampling, and the
 * player's clip windows, realm start times, mirroring and restart on a new settlement key (drawn
 * through the GL batch renderer into the GPU recorder).
 */
package expo.modules.stardomainspine

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class, GlUtilsRecorder::class, EglRecorder::class])
class ShenZunTimelineTest {
  @Test
  fun easingCurvesAndTracks() {
    assertEquals(0.75f, timelineEasing(0.5f, TimelineCurve(name = "quadOut")), 1e-4f)
    assertEquals(0f, timelineEasing(0.9f, TimelineCurve(name = "constant")), 0f)
    // Unknown names are linear, progress is clamped, and a straight bezier stays linear.
    assertEquals(0.3f, timelineEasing(0.3f, TimelineCurve(name = "bounce")), 1e-4f)
    assertEquals(1f, timelineEasing(1.5f, TimelineCurve(name = "quadIn")), 1e-4f)
    assertEquals(0.5f, timelineEasing(0.5f, TimelineCurve(bezier = floatArrayOf(0f, 0f, 1f, 1f))), 0.01f)
    val scalar = ScalarTrack(listOf(ScalarKeyframe(TimelineCurve(name = "quadIn"), 1f, 0f), ScalarKeyframe(null, 3f, 10f)))
    assertEquals(listOf(0f, 2.5f, 10f), listOf(0f, 2f, 5f).map { scalar.evaluate(it, -1f) })
    assertEquals(-1f, ScalarTrack(emptyList()).evaluate(1f, -1f), 0f)
    val vector = VectorTrack(listOf(VectorKeyframe(null, 0f, 0f, 10f), VectorKeyframe(null, 2f, 20f, 30f)))
    val out = FloatArray(2)
    vector.evaluate(0.5f, 0f, 0f, out)
    assertEquals(listOf(5f, 15f), out.toList())
  }

  @Test
  fun playerDrawsEachRealmInsideItsWindowMirroredAndRestartsOnANewKey() {
    // trueRealm: one 20x20 sprite that moves from x 0 to 100 over its one-second clip.
    val move = VectorTrack(listOf(VectorKeyframe(null, 0f, 0f, 0f), VectorKeyframe(null, 1f, 100f, 0f)))
    val node = ShenZunTimelineNode(true, 0.5f, null, 0.5f, null, 0f, null, IntArray(0), 20f, 255f, null, move, 0f, 0f, 1f, null, 1f, null, "s", 20f)
    val assets = LoadedShenZunSettlementAssets(
      mapOf("trueRealm" to ShenZunTimelineClip(1f, listOf(node), intArrayOf(0))),
      mapOf("s" to ShenZunSpriteRegion(1f, 0f, 1f, 0f)),
      AndroidBitmapTexture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
    )
    val player = ShenZunSettlementTimelinePlayer(assets)
    val renderer = DaTaoShengGlBatchRenderer().apply { onSurfaceCreated() }
    fun realm(mirror: Boolean, startMs: Float) = ShenZunSettlementRealmSpec(false, 0f, 0f, mirror, 375f, 667f, startMs)
    // Design x of each quad's centre: clip x back to the 750-wide design.
    fun centres(key: String, settlementElapsedMs: Float, sceneElapsedMs: Float): List<Float> {
      GlRecorder.reset()
      renderer.begin(750, 1334, 750f, 1334f)
      player.draw(renderer, ShenZunSettlementEffectSpec(settlementElapsedMs, key, "reveal", listOf(realm(false, 0f), realm(true, 500f))), sceneElapsedMs, 1334f)
      renderer.end()
      GlRecorder.swapped()
      val draw = GlRecorder.frames.single().singleOrNull() ?: return emptyList()
      return (0 until draw.vertexCount / 4).map { quad -> (0 until 4).map { draw.vertices[(quad * 4 + it) * 12] }.average().toFloat().let { (it + 1f) * 375f } }
    }
    // Resumed 250 ms in: only the first realm has started.
    assertEquals(listOf(400f), centres("k", 250f, 0f), 0.5f)
    // 750 ms in: the second realm, 250 ms into its clip, moves left (mirrored).
    assertEquals(listOf(450f, 350f), centres("k", 250f, 500f), 0.5f)
    // 1250 ms in: the first clip is over.
    assertEquals(listOf(300f), centres("k", 250f, 1000f), 0.5f)
    // A new key starts again from its own elapsed time.
    assertEquals(listOf(375f), centres("k2", 0f, 1000f), 0.5f)
    renderer.release()
  }

  private fun assertEquals(expected: List<Float>, actual: List<Float>, delta: Float) {
    assertEquals(expected.size, actual.size)
    expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, delta) }
  }
}
