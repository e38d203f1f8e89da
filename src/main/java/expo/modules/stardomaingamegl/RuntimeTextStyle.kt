/*
 * Holds every input for drawing one text block; as a data class, styles with equal fields are
 * equal.
 */
package expo.modules.stardomaingamegl

data class RuntimeTextStyle(val text: String, val fontId: String?, val fontSize: Float, val width: Float, val height: Float, val color: RuntimeColor, val align: String, val bold: Boolean = false, val stroke: RuntimeColor = RuntimeColor(0f, 0f, 0f, 1f), val strokeWidth: Float = 0f, val fontFamily: String? = null)
