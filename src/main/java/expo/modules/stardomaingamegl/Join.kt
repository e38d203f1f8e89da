/*
 * Holds four underlay points: a start and an end point for each of the left and right sides.
 */
package expo.modules.stardomaingamegl

internal data class Join(
  val leftStart: GameGlUnderlays.Point,
  val leftEnd: GameGlUnderlays.Point,
  val rightStart: GameGlUnderlays.Point,
  val rightEnd: GameGlUnderlays.Point,
)
