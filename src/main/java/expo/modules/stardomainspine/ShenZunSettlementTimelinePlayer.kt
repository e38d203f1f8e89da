/*
 * Plays settlement effects by walking each clip's node tree and drawing every visible sprite node
 * as a textured quad. draw chooses clips by phase and fixes the timing origin when a settlement
 * key first appears. drawClip turns that time into clip-local seconds and seeds the root
 * transform. drawNode multiplies 2x2 matrices, translations and opacity down the hierarchy, and
 * putCorner writes the corners into one shared buffer for each drawQuad. The scratch arrays are
 * reused by every node, so draws must run one after another on a single thread.
 */
package expo.modules.stardomainspine

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal class ShenZunSettlementTimelinePlayer(private val assets: LoadedShenZunSettlementAssets) {
  /**
   * Key of the settlement now playing; a different key restarts timing, and null makes any later
   * settlement restart.
   */
  private var activeKey: String? = null
  private var startedAtElapsedMs = 0f
  /**
   * Scratch output of the position track; drawNode reads it before recursing, because children
   * overwrite it.
   */
  private val evaluatedPosition = FloatArray(2)
  /**
   * Four x,y corners in the order top-left, bottom-left, bottom-right, top-right, filled by
   * putCorner and consumed by the next drawQuad.
   */
  private val quadPositions = FloatArray(8)

  fun draw(
    renderer: DaTaoShengGlBatchRenderer,
    settlement: ShenZunSettlementEffectSpec?,
    elapsedMs: Float,
    designHeight: Float,
  ) {
    if (settlement == null) {
      activeKey = null
      return
    }
    // Back-dating by settlement.elapsedMs resumes mid-play: first seen at elapsedMs 2000 with
    // settlement.elapsedMs 500, the start becomes 1500, so the clip time is 500 and not 0.
    if (activeKey != settlement.key) {
      activeKey = settlement.key
      startedAtElapsedMs = elapsedMs - settlement.elapsedMs
    }
    val clipElapsedMs = max(0f, elapsedMs - startedAtElapsedMs)
    // Any other phase string draws nothing.
    when (settlement.phase) {
      "reveal" -> {
        drawClip(
          renderer = renderer,
          clipName = "boss",
          clipElapsedMs = clipElapsedMs,
          absoluteX = 383.023f,
          absoluteY = 728.904f,
          mirrorX = false,
          clipStartMs = 0f,
          designHeight = designHeight,
        )
        // A realm's body and glyph clips share realm.startMs, so they start together.
        settlement.realms.forEach { realm ->
          drawClip(
            renderer = renderer,
            clipName = if (realm.failed) "falseRealm" else "trueRealm",
            clipElapsedMs = clipElapsedMs,
            absoluteX = realm.realmOriginX,
            absoluteY = realm.realmOriginY,
            mirrorX = realm.mirrorX,
            clipStartMs = realm.startMs,
            designHeight = designHeight,
          )
          drawClip(
            renderer = renderer,
            clipName = "realmGlyph",
            clipElapsedMs = clipElapsedMs,
            absoluteX = realm.glyphOriginX,
            absoluteY = realm.glyphOriginY,
            mirrorX = false,
            clipStartMs = realm.startMs,
            designHeight = designHeight,
          )
        }
      }
      "supreme" -> {
        drawClip(
          renderer = renderer,
          clipName = "supreme",
          clipElapsedMs = clipElapsedMs,
          absoluteX = 375f,
          absoluteY = 667f,
          mirrorX = false,
          clipStartMs = 0f,
          designHeight = designHeight,
        )
      }
    }
  }

  private fun drawClip(
    renderer: DaTaoShengGlBatchRenderer,
    clipName: String,
    clipElapsedMs: Float,
    absoluteX: Float,
    absoluteY: Float,
    mirrorX: Boolean,
    clipStartMs: Float,
    designHeight: Float,
  ) {
    // An unknown clip name is skipped silently.
    val clip = assets.clips[clipName] ?: return
    val localElapsedMs = clipElapsedMs - clipStartMs
    // Before its start or past its end the clip draws nothing; at exactly the end it still draws
    // its final pose.
    if (localElapsedMs < 0f || localElapsedMs > clip.durationSeconds * 1000f) {
      return
    }
    val time = min(clip.durationSeconds, localElapsedMs / 1000f)
    // The root matrix is diag(mirrorSign, 1), so mirroring flips every descendant horizontally
    // about absoluteX.
    val mirrorSign = if (mirrorX) -1f else 1f
    clip.roots.forEach { nodeIndex ->
      drawNode(
        renderer = renderer,
        clip = clip,
        nodeIndex = nodeIndex,
        time = time,
        parentA = mirrorSign,
        parentB = 0f,
        parentC = 0f,
        parentD = 1f,
        parentX = absoluteX,
        parentY = absoluteY,
        parentOpacity = 1f,
        designHeight = designHeight,
      )
    }
  }

  private fun drawNode(
    renderer: DaTaoShengGlBatchRenderer,
    clip: ShenZunTimelineClip,
    nodeIndex: Int,
    time: Float,
    parentA: Float,
    parentB: Float,
    parentC: Float,
    parentD: Float,
    parentX: Float,
    parentY: Float,
    parentOpacity: Float,
    designHeight: Float,
  ) {
    val node = clip.nodes[nodeIndex]
    // Returning here prunes the whole subtree, not only this node.
    if (!node.active || parentOpacity <= 0.0001f) return

    val positionTrack = node.positionTrack
    if (positionTrack != null) {
      positionTrack.evaluate(time, node.positionX, node.positionY, evaluatedPosition)
    } else {
      evaluatedPosition[0] = node.positionX
      evaluatedPosition[1] = node.positionY
    }
    val position = evaluatedPosition
    val scaleX = node.scaleXTrack?.evaluate(time, node.scaleX) ?: node.scaleX
    val scaleY = node.scaleYTrack?.evaluate(time, node.scaleY) ?: node.scaleY
    val angle = node.angleTrack?.evaluate(time, node.angle) ?: node.angle
    val opacity = node.opacityTrack?.evaluate(time, node.opacity) ?: node.opacity
    // The angle is in degrees and is negated; for example, 90 becomes -π/2.
    val radians = -angle * Math.PI.toFloat() / 180f
    val cos = cos(radians)
    val sin = sin(radians)
    // (localA, localB) and (localC, localD) are the images of the x and y axes: rotation followed
    // by per-axis scale.
    val localA = cos * scaleX
    val localB = sin * scaleX
    val localC = -sin * scaleY
    val localD = cos * scaleY

    // Composes parent times local, so child transforms nest inside their parents.
    val absoluteA = parentA * localA + parentC * localB
    val absoluteB = parentB * localA + parentD * localB
    val absoluteC = parentA * localC + parentC * localD
    val absoluteD = parentB * localC + parentD * localD
    // Node y is negated before the parent transform, so a positive positionY moves along negative
    // parent y.
    val localSpineY = -position[1]
    val absoluteX = parentA * position[0] + parentC * localSpineY + parentX
    val absoluteY = parentB * position[0] + parentD * localSpineY + parentY
    // Opacity runs 0–255; a parent alpha of 0.5 with opacity 127.5 gives 0.25.
    val alpha = parentOpacity * (opacity / 255f).coerceIn(0f, 1f)

    val region = node.sprite?.let { assets.regions[it] }
    // Nodes without a region, with no size or with no visible alpha still pass their transform to
    // children.
    if (region != null && node.width > 0f && node.height > 0f && alpha > 0.0001f) {
      val anchorX = node.anchorXTrack?.evaluate(time, node.anchorX) ?: node.anchorX
      val anchorY = node.anchorYTrack?.evaluate(time, node.anchorY) ?: node.anchorY
      // With width 100 and anchorX 0.5, the edges are at -50 and 50; anchorY 1 puts the origin on
      // the bottom edge and 0 on the top.
      val localLeft = -node.width * anchorX
      val localBottom = -node.height * (1f - anchorY)
      val localRight = localLeft + node.width
      val localTop = localBottom + node.height
      // Corner order matches ShenZunSpriteRegion.uvs: top-left pairs with (leftU, bottomV).
      putCorner(0, localLeft, localTop, absoluteA, absoluteB, absoluteC, absoluteD, absoluteX, absoluteY, designHeight)
      putCorner(2, localLeft, localBottom, absoluteA, absoluteB, absoluteC, absoluteD, absoluteX, absoluteY, designHeight)
      putCorner(4, localRight, localBottom, absoluteA, absoluteB, absoluteC, absoluteD, absoluteX, absoluteY, designHeight)
      putCorner(6, localRight, localTop, absoluteA, absoluteB, absoluteC, absoluteD, absoluteX, absoluteY, designHeight)
      renderer.drawQuad(assets.texture, quadPositions, region.uvs, alpha)
    }

    // Children receive this node's absolute matrix, translation and alpha as their parent values.
    node.children.forEach { childIndex ->
      drawNode(
        renderer = renderer,
        clip = clip,
        nodeIndex = childIndex,
        time = time,
        parentA = absoluteA,
        parentB = absoluteB,
        parentC = absoluteC,
        parentD = absoluteD,
        parentX = absoluteX,
        parentY = absoluteY,
        parentOpacity = alpha,
        designHeight = designHeight,
      )
    }
  }

  private fun putCorner(
    offset: Int,
    localX: Float,
    localY: Float,
    a: Float,
    b: Float,
    c: Float,
    d: Float,
    translateX: Float,
    translateY: Float,
    designHeight: Float,
  ) {
    val spineX = a * localX + c * localY + translateX
    val spineY = b * localX + d * localY + translateY
    quadPositions[offset] = spineX
    // Flip y from the timeline's bottom-up space to the top-down vertex space.
    quadPositions[offset + 1] = designHeight - spineY
  }
}
