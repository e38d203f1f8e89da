/*
 * Holds a view cone's range, half-angle, ray count, blocking segments and colour gradient.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeVisibility(val radius: Double, val halfAngleDegrees: Double, val rayCount: Int, val segments: List<RuntimeVisibilitySegment>, val gradient: List<RuntimeGradientStop>)
