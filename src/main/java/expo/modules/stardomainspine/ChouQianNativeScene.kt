/*
 * Draws the ChouQian overlay in a 750×1334 design space: a translucent scrim over the whole area,
 * then either the shake animation or up to four staggered result animations. The elapsed time
 * picks a frame from the loaded assets, and its baked mesh commands are replayed through the batch
 * renderer. Only the horizontal offset changes between result slots.
 */
package expo.modules.stardomainspine

internal const val CHOU_QIAN_DESIGN_WIDTH = 750f

internal const val CHOU_QIAN_DESIGN_HEIGHT = 1334f

private const val CHOU_QIAN_IDLE_MS = 7_666.7f

private const val CHOU_QIAN_RESULT_STAGGER_MS = 800f

private const val CHOU_QIAN_SCRIM_ALPHA = 0.86f

private val CHOU_QIAN_RESULT_X = floatArrayOf(-200f, -67f, 67f, 200f)

internal class ChouQianNativeScene(private val assets: LoadedChouQianAssets) {
  fun draw(renderer: DaTaoShengGlBatchRenderer, state: ChouQianRenderState, nowNanos: Long) {
    val scene = state.scene
    if (!scene.active) {
      return
    }
    val elapsed = state.projectedElapsedMs(nowNanos)
    renderer.drawQuad(assets.scrimTexture, 0f, 0f, CHOU_QIAN_DESIGN_WIDTH, CHOU_QIAN_DESIGN_HEIGHT, CHOU_QIAN_SCRIM_ALPHA)
    // Until the idle period ends only the shake animation shows; after that the results replace
    // it.
    if (elapsed < CHOU_QIAN_IDLE_MS) {
      drawFrame(renderer, assets.shakeTexture, assets.idle.frameAt(elapsed), 0f)
      return
    }
    CHOU_QIAN_RESULT_X.indices.forEach { index ->
      val resultElapsedMs = elapsed - CHOU_QIAN_IDLE_MS - index * CHOU_QIAN_RESULT_STAGGER_MS
      if (resultElapsedMs < 0f) {
        return@forEach
      }
      // A missing result entry counts as 0, and only the value 1 selects jieguo2.
      val resultVariant = if (scene.gameResult.getOrElse(index) { 0 } == 1) assets.jieguo2 else assets.jieguo1
      drawFrame(renderer, assets.resultTexture, resultVariant.frameAt(resultElapsedMs), CHOU_QIAN_RESULT_X[index])
    }
  }

  private fun drawFrame(
    renderer: DaTaoShengGlBatchRenderer,
    texture: AndroidBitmapTexture,
    frame: ChouQianFrame,
    offsetX: Float,
  ) {
    frame.commands.forEach { command ->
      renderer.drawBaked(
        texture,
        command.blendMode,
        command.positions,
        command.uvs,
        command.indices,
        command.lightR,
        command.lightG,
        command.lightB,
        command.lightA,
        command.darkR,
        command.darkG,
        command.darkB,
        command.darkA,
        offsetX,
        0f,
      )
    }
  }
}
