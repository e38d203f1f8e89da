/*
 * Pairs a float value with the position it applies at.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeKeyframe(val at: Double, val value: Float)
