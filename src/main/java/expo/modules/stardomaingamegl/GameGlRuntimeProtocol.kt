/*
 * Computes numbers for the GL runtime: a bottom-origin scissor box from a design-space clip, a
 * decode plan with a power-of-two sample size under edge and pixel budgets, a check that a
 * sprite's source rectangle lies inside its texture, and a text raster scale. Each function is a
 * standalone computation with no shared state. Only runtimeTextRasterScale calls another of them,
 * rasterSize.
 */
package expo.modules.stardomaingamegl

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal val runtimeNodeLifetimes = AtomicLong()

internal fun runtimeScissor(
  clip: RuntimeClipRect,
  designWidth: Float,
  designHeight: Float,
  fit: String,
  width: Int,
  height: Int
): RuntimeScissor {
  // An empty clip or a zero-size surface yields a zero box.
  if (clip.empty || width <= 0 || height <= 0) return RuntimeScissor(0, 0, 0, 0)
  var scaleX = width.toDouble() / designWidth
  var scaleY = height.toDouble() / designHeight
  // Example: a 100x50 design on a 200x200 surface gives scaleX 2 and scaleY 4. "cover" takes 4,
  // any other non-stretch value takes 2, and "stretch" keeps both.
  if (fit != "stretch") {
    val scale = if (fit == "cover") max(scaleX, scaleY) else min(scaleX, scaleY)
    scaleX = scale
    scaleY = scale
  }
  // Centers the scaled design. At scale 2 the design is 100 high, which leaves offsetY 50. Under
  // cover the offsets go negative.
  val offsetX = (width - designWidth * scaleX) / 2.0
  val offsetY = (height - designHeight * scaleY) / 2.0
  // Left and top use floor while right and bottom use ceil, so partly covered pixels stay inside
  // the box. Every edge is clamped to the surface.
  val left = floor(offsetX + clip.x * scaleX).coerceIn(0.0, width.toDouble()).toInt()
  val top = floor(offsetY + clip.y * scaleY).coerceIn(0.0, height.toDouble()).toInt()
  val right = ceil(offsetX + (clip.x + clip.width) * scaleX).coerceIn(0.0, width.toDouble()).toInt()
  val bottom = ceil(offsetY + (clip.y + clip.height) * scaleY).coerceIn(0.0, height.toDouble()).toInt()
  // Scissor y is measured from the bottom edge of the surface.
  return RuntimeScissor(left, height - bottom, (right - left).coerceAtLeast(0), (bottom - top).coerceAtLeast(0))
}

internal fun runtimeImageDecodePlan(
  sourceWidth: Int,
  sourceHeight: Int,
  maxEdge: Int,
  remainingPixels: Long
): RuntimeImageDecodePlan {
  require(sourceWidth in 1..RuntimeLimits.SOURCE_IMAGE_EDGE && sourceHeight in 1..RuntimeLimits.SOURCE_IMAGE_EDGE) {
    "Invalid runtime image source dimensions"
  }
  require(maxEdge in 1..RuntimeLimits.EDGE) { "Invalid runtime image decode edge" }
  // Caps the longest edge at maxEdge and never upscales. Example: an 8000x4000 source with maxEdge
  // 2048 gives a scale of 0.256 and a 2048x1024 target.
  val desiredScale = min(1.0, maxEdge.toDouble() / maxOf(sourceWidth, sourceHeight))
  val decodedWidth = (sourceWidth * desiredScale).toInt().coerceAtLeast(1)
  val decodedHeight = (sourceHeight * desiredScale).toInt().coerceAtLeast(1)
  require(decodedWidth.toLong() * decodedHeight <= remainingPixels) {
    "Runtime decoded pixel budget exceeded"
  }
  // Doubles the sample size while the sampled size stays at least the target. With 8000x4000, a
  // sample of 2 gives 4000x2000, and 4 would give 2000, which is under 2048, so it stops at 2.
  var sampleSize = 1
  while (sampleSize < maxOf(sourceWidth, sourceHeight)) {
    val nextSampleSize = sampleSize * 2
    val nextWidth = (sourceWidth + nextSampleSize - 1) / nextSampleSize
    val nextHeight = (sourceHeight + nextSampleSize - 1) / nextSampleSize
    if (nextWidth < decodedWidth || nextHeight < decodedHeight) break
    sampleSize = nextSampleSize
  }
  fun sampled(value: Int): Int = (value + sampleSize - 1) / sampleSize
  // Keeps doubling until each sampled edge is at most 4096 and the area fits remainingPixels.
  // Example: 4000x2000 with 4M pixels remaining moves to a sample of 4, giving 2000x1000.
  while (
    sampled(sourceWidth) > RuntimeLimits.EDGE ||
      sampled(sourceHeight) > RuntimeLimits.EDGE ||
      sampled(sourceWidth).toLong() * sampled(sourceHeight) > remainingPixels
  ) {
    sampleSize *= 2
  }
  return RuntimeImageDecodePlan(
    width = decodedWidth,
    height = decodedHeight,
    inSampleSize = sampleSize,
    sampledWidth = sampled(sourceWidth),
    sampledHeight = sampled(sourceHeight)
  )
}

internal fun validateRuntimeSpriteSource(
  node: RuntimeNode,
  textureWidth: Int,
  textureHeight: Int
) {
  // A null source size means the whole texture, so any positive offset then fails.
  val spriteWidth = node.sourceWidth?.toDouble() ?: textureWidth.toDouble()
  val spriteHeight = node.sourceHeight?.toDouble() ?: textureHeight.toDouble()
  require(
    node.sourceX + spriteWidth <= textureWidth &&
      node.sourceY + spriteHeight <= textureHeight
  ) { "Runtime sprite source is outside decoded texture" }
}

internal fun RuntimeTextStyle.rasterSize(scale: Double): RuntimeTextRasterSize =
  RuntimeTextRasterSize(
    ceil(width * scale).toInt().coerceAtLeast(1),
    ceil(height * scale).toInt().coerceAtLeast(1)
  )

internal fun runtimeTextRasterScale(
  styles: Collection<RuntimeTextStyle>,
  texturePixels: Long,
  requested: Double
): Double {
  require(requested.isFinite() && requested in 1.0..4.0) { "Invalid text raster scale" }
  // Fails if a style exceeds a 4096 edge, if text pixels pass 8M in total, or if text plus
  // texturePixels pass 32M.
  fun fits(scale: Double): Boolean {
    var scaledPixels = 0L
    styles.forEach { style ->
      val size = style.rasterSize(scale)
      if (size.width > RuntimeLimits.EDGE || size.height > RuntimeLimits.EDGE) return false
      scaledPixels += size.pixels
      if (scaledPixels > 8_000_000L || texturePixels + scaledPixels > RuntimeLimits.PIXELS) return false
    }
    return texturePixels <= RuntimeLimits.PIXELS
  }
  require(fits(1.0)) { "Runtime text exceeds base pixel or texture edge budget" }
  // Try scales from the requested one down in steps of 1/16.
  val steps = floor(requested * 16).toInt()
  // Example: a requested 2.5 gives 40 steps, so it tries 2.5, 2.4375 and so on down to 1.0.
  for (step in steps downTo 16) {
    val scale = step / 16.0
    if (fits(scale)) return scale
  }
  return 1.0
}
