/*
 * A point in the scene's design space.
 */
package expo.modules.stardomaingamegl

data class GameGlPoint(val x: Float, val y: Float)
