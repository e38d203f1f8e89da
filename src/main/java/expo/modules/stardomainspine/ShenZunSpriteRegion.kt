/*
 * Holds a sprite's texture rectangle and precomputes its UV pairs in the corner order the player
 * writes.
 */
package expo.modules.stardomainspine

internal data class ShenZunSpriteRegion(
  val bottomV: Float,
  val leftU: Float,
  val rightU: Float,
  val topV: Float,
) {
  val uvs = floatArrayOf(
    leftU, bottomV,
    leftU, topV,
    rightU, topV,
    rightU, bottomV,
  )
}
