/*
 * Maps design-space points to OpenGL clip coordinates for one surface size, using the chosen fit
 * to scale the design and centre it on the surface.
 */
package expo.modules.stardomaingamegl

internal class GameGlViewportTransform(
  designHeight: Float,
  designWidth: Float,
  fit: GameGlFit,
  private val surfaceHeight: Int,
  private val surfaceWidth: Int,
) {
  private val scaleX: Float
  private val scaleY: Float
  private val offsetX: Float
  private val offsetY: Float

  init {
    val fitX = surfaceWidth / designWidth
    val fitY = surfaceHeight / designHeight
    if (fit == GameGlFit.STRETCH) {
      scaleX = fitX
      scaleY = fitY
      offsetX = 0f
      offsetY = 0f
    } else {
      // COVER takes the larger ratio, so the design fills the surface and may overflow it. Any
      // other non-STRETCH fit takes the smaller ratio. Example: a 100x200 design on a 400x400
      // surface gives fitX 4 and fitY 2, so COVER uses 4 and offsetY is (400-800)/2 = -200.
      val scale = if (fit == GameGlFit.COVER) maxOf(fitX, fitY) else minOf(fitX, fitY)
      scaleX = scale
      scaleY = scale
      offsetX = (surfaceWidth - designWidth * scale) / 2f
      offsetY = (surfaceHeight - designHeight * scale) / 2f
    }
  }

  fun map(point: GameGlPoint): FloatArray = floatArrayOf(mapX(point.x), mapY(point.y))
  fun mapX(x: Float): Float = ((offsetX + x * scaleX) / surfaceWidth) * 2f - 1f
  /**
   * The y axis is flipped: y 0 maps to +1 and the surface's full height maps to -1.
   */
  fun mapY(y: Float): Float = 1f - ((offsetY + y * scaleY) / surfaceHeight) * 2f
}
