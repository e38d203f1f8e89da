/*
 * A straight RGBA colour with each channel in 0..1.
 */
package expo.modules.stardomaingamegl

data class GameGlColor(val red: Float, val green: Float, val blue: Float, val alpha: Float)
