/*
 * Holds a pulse's duration in milliseconds and its alpha bounds.
 */
package expo.modules.stardomaingamegl

data class GameGlPulse(
    val durationMs: Float,
    val maximumAlpha: Float,
    val minimumAlpha: Float,
)
