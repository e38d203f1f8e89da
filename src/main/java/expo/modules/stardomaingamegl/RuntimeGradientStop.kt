/*
 * Holds one gradient stop, which is a color placed at an offset.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeGradientStop(val offset: Double, val color: RuntimeColor)
