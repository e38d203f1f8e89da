/*
 * Bundles a text style, font URI and scale into one value whose data-class equality compares all
 * three.
 */
package expo.modules.stardomaingamegl

data class RuntimeTextRasterKey(val style: RuntimeTextStyle, val fontUri: String?, val scale: Double)
