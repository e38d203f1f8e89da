/*
 * A rectangle that supports intersection and an emptiness check.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeClipRect(val x: Double, val y: Double, val width: Double, val height: Double) {
  fun intersect(other: RuntimeClipRect): RuntimeClipRect {
    val left = maxOf(x, other.x)
    val top = maxOf(y, other.y)
    val right = minOf(x + width, other.x + other.width)
    val bottom = minOf(y + height, other.y + other.height)
    // Rectangles that do not overlap clamp to zero size. For example, x spans 0..10 and 20..30
    // give left 20 and width 0, which empty then reports.
    return RuntimeClipRect(left, top, (right - left).coerceAtLeast(0.0), (bottom - top).coerceAtLeast(0.0))
  }

  val empty: Boolean get() = width <= 0.0 || height <= 0.0
}
