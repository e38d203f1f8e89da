/*
 * The minimum a window must offer GameGlSurfaceLifecycle: attached state, posting, and a
 * transparent-region refresh.
 */
package expo.modules.stardomaingamegl

internal interface GameGlSurfaceWindow {
    val attached: Boolean

    fun post(action: () -> Unit)

    fun refreshTransparentRegion()
}
