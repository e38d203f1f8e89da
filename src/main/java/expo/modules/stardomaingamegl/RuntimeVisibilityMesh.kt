/*
 * Builds a triangle mesh for a visibility cone or circle whose rays are cut short by line
 * segments. Reused arrays keep their contents between builds. build resets the counters, so
 * vertices, rayX and rayY are valid only up to vertexCount and rayCount from the latest build.
 * Rays are gathered from evenly spaced angles and from the angles of nearby segment endpoints,
 * sorted, and clipped to the nearest hit. Each neighbouring pair of rays is then split into
 * gradient bands and emitted as coloured quads.
 */
package expo.modules.stardomaingamegl

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal class RuntimeVisibilityMesh {
  private val nearby = IntArray(RuntimeLimits.VISIBILITY_SEGMENTS)
  private val angles = DoubleArray(MAX_RAYS)
  private val angleKeys = HashSet<Long>(MAX_RAYS)
  private val xs = DoubleArray(MAX_RAYS); private val ys = DoubleArray(MAX_RAYS); private val distances = DoubleArray(MAX_RAYS)
  private val corners = DoubleArray(8); private val cornerColors = FloatArray(16)
  val vertices = FloatArray(419580); var rayCount = 0; private set; var vertexCount = 0; private set; fun rayX(index: Int) = xs[index]; fun rayY(index: Int) = ys[index]

  fun build(shape: RuntimeVisibility, x: Double, y: Double, rotation: Double) {
    rayCount = 0; vertexCount = 0; angleKeys.clear()
    // Normalizes the rotation into the range 0 to 360. For example, -90 becomes 270.
    val facing = (rotation % 360.0 + 360.0) % 360.0
    val cullRadius = shape.radius + 1 + EPSILON
    var nearbyCount = 0
    for (i in shape.segments.indices) {
      val segment = shape.segments[i]
      // Keeps only segments whose bounding box overlaps the padded square around the viewer.
      if (max(segment.a.x, segment.b.x) < x - cullRadius || min(segment.a.x, segment.b.x) > x + cullRadius || max(segment.a.y, segment.b.y) < y - cullRadius || min(segment.a.y, segment.b.y) > y + cullRadius) continue
      nearby[nearbyCount++] = i
    }
    // Makes rayCount+1 evenly spaced angles that include both edges. With rayCount 4, half-angle
    // 45 and facing 0, they are -45, -22.5, 0, 22.5 and 45.
    for (i in 0..shape.rayCount) addAngle(facing, shape, facing - shape.halfAngleDegrees + i.toDouble() / shape.rayCount * shape.halfAngleDegrees * 2)
    // Each nearby endpoint adds rays just before, at and after it, so the edges of walls stay
    // sharp.
    for (i in 0 until nearbyCount) { val segment = shape.segments[nearby[i]]; addEndpoint(x, y, shape, facing, segment.a); addEndpoint(x, y, shape, facing, segment.b) }
    // Sorting puts the rays in fan order, which the band quads below rely on.
    angles.sort(0, rayCount)
    for (i in 0 until rayCount) {
      val angle = Math.toRadians(angles[i]); val cos = cos(angle); val sin = sin(angle); var distance = shape.radius
      // Misses return NaN, and every comparison with NaN is false, so the distance stays at the
      // nearest hit, capped at the radius.
      for (j in 0 until nearbyCount) { val hit = intersection(x, y, cos, sin, shape.segments[nearby[j]]); if (hit < distance) distance = hit }
      distances[i] = distance; xs[i] = x + cos * distance; ys[i] = y + sin * distance
    }
    // A full circle closes the fan by repeating the first ray.
    if (shape.halfAngleDegrees == 180.0 && rayCount > 1) { xs[rayCount] = xs[0]; ys[rayCount] = ys[0]; distances[rayCount] = distances[0]; rayCount++ }
    for (ray in 1 until rayCount) for (band in 1 until shape.gradient.size) {
      val near = shape.gradient[band - 1].offset; val far = shape.gradient[band].offset
      // Skips the band when both rays end before the band's inner edge.
      if (max(distances[ray - 1], distances[ray]) <= shape.radius * near) continue
      corner(0, ray - 1, near, x, y, shape); corner(1, ray - 1, far, x, y, shape); corner(2, ray, far, x, y, shape); corner(3, ray, near, x, y, shape); emit(0); emit(1); emit(2); emit(0); emit(2); emit(3)
    }
  }

  private fun addEndpoint(x: Double, y: Double, shape: RuntimeVisibility, facing: Double, point: RuntimeVisibilityPoint) {
    if (hypot(point.x - x, point.y - y) > shape.radius + 1) return
    val center = Math.toDegrees(atan2(point.y - y, point.x - x))
    addAngle(facing, shape, center - CORNER_OFFSET); addAngle(facing, shape, center); addAngle(facing, shape, center + CORNER_OFFSET)
  }

  // Adds an angle inside the view cone once, keyed to drop near-duplicates.
  private fun addAngle(facing: Double, shape: RuntimeVisibility, value: Double) {
    // Wraps the difference into -180 to 180. With value 350 and facing 10, (340+540)%360-180 gives
    // -20.
    val relative = ((value - facing + 540) % 360) - 180
    if (relative < -shape.halfAngleDegrees - EPSILON || relative > shape.halfAngleDegrees + EPSILON) return
    val angle = facing + relative; if (angleKeys.add(runtimeVisibilityAngleKey(angle))) angles[rayCount++] = angle
  }

  private fun corner(slot: Int, index: Int, bandOffset: Double, x: Double, y: Double, shape: RuntimeVisibility) {
    // The band edge sits at bandOffset times radius along the ray, but never past the ray's hit
    // point. With radius 100, an offset of 0.5 and a hit at 40, progress is min(1, 50/40), which
    // is 1.
    val progress = min(1.0, bandOffset * shape.radius / max(0.001, distances[index]))
    val cornerX = x + (xs[index] - x) * progress; val cornerY = y + (ys[index] - y) * progress
    corners[slot * 2] = cornerX; corners[(slot * 2) + 1] = cornerY
    // Colour uses the corner's real normalized distance, so a corner clamped to a hit point takes
    // the gradient colour at that point.
    val offset = (hypot(cornerX - x, cornerY - y) / shape.radius).coerceIn(0.0, 1.0); var upper = 1
    while (upper < shape.gradient.lastIndex && shape.gradient[upper].offset < offset) upper++
    val lower = shape.gradient[upper - 1]; val high = shape.gradient[upper]; val ratio = ((offset - lower.offset) / (high.offset - lower.offset)).coerceIn(0.0, 1.0).toFloat()
    val colorIndex = slot * 4
    cornerColors[colorIndex] = lower.color.r + (high.color.r - lower.color.r) * ratio
    cornerColors[colorIndex + 1] = lower.color.g + (high.color.g - lower.color.g) * ratio
    cornerColors[colorIndex + 2] = lower.color.b + (high.color.b - lower.color.b) * ratio
    cornerColors[colorIndex + 3] = lower.color.a + (high.color.a - lower.color.a) * ratio
  }

  // Each vertex is x, y followed by r, g, b, a.
  private fun emit(slot: Int) {
    // Each vertex takes STRIDE floats.
    val index = vertexCount++ * STRIDE
    vertices[index] = corners[slot * 2].toFloat(); vertices[index + 1] = corners[(slot * 2) + 1].toFloat()
    for (channel in 0 until 4) vertices[index + 2 + channel] = cornerColors[(slot * 4) + channel]
  }

  private fun intersection(x: Double, y: Double, cos: Double, sin: Double, segment: RuntimeVisibilitySegment): Double {
    // Finds the ray-segment crossing with 2D cross products. A near-zero denominator means they
    // are parallel, which counts as no hit.
    val dx = segment.b.x - segment.a.x; val dy = segment.b.y - segment.a.y; val denominator = cos * dy - sin * dx
    if (abs(denominator) <= EPSILON) return Double.NaN
    val rx = segment.a.x - x; val ry = segment.a.y - y
    // distance is the length along the ray, and offset is the segment parameter, 0 at a and 1 at
    // b.
    val distance = (dy * rx - dx * ry) / denominator; val offset = (rx * sin - ry * cos) / denominator
    // A hit behind the ray or outside the segment, beyond EPSILON, returns NaN. A tiny negative
    // distance is clamped to 0.
    return if (distance < -EPSILON || offset < -EPSILON || offset > 1 + EPSILON) Double.NaN else max(0.0, distance)
  }

  companion object {
    private const val STRIDE = 6; const val MAX_RAYS = 1666; const val EPSILON = 1e-6; const val CORNER_OFFSET = 0.035
  }
}
