/*
 * An integer scissor rectangle that counts as empty when its width or height is zero.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeScissor(val x: Int, val y: Int, val width: Int, val height: Int) {
    val empty: Boolean
        get() = width == 0 || height == 0
}
