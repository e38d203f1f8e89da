/*
 * Names the points that underlay joins (Join) are made of.
 */
package expo.modules.stardomaingamegl

internal object GameGlUnderlays {
  data class Point(val x: Float, val y: Float)
}
