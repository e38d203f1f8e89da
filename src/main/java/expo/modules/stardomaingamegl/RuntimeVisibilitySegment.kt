/*
 * Segment from a to b that blocks visibility rays.
 */
package expo.modules.stardomaingamegl

data class RuntimeVisibilitySegment(val a: RuntimeVisibilityPoint, val b: RuntimeVisibilityPoint)
