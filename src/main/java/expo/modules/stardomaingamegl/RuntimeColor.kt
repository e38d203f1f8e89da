package expo.modules.stardomaingamegl

/**
 * Holds a colour as four float channels: red, green, blue and alpha.
 */
data class RuntimeColor(val r: Float, val g: Float, val b: Float, val a: Float)
