/*
 * One polygon point in node space.
 */
package expo.modules.stardomaingamegl

internal data class RuntimePoint(val x: Float, val y: Float)
