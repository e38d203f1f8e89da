/*
 * Calls show when a window is attached, and calls hide once when it is detached or disposed. On
 * that retire it refreshes the old window's transparent region, then refreshes it again on the
 * window's next posted frame. After dispose, attach is ignored.
 */
package expo.modules.stardomaingamegl

internal class GameGlSurfaceLifecycle(
    private val show: () -> Unit,
    private val hide: () -> Unit
) {
    private var disposed = false
    private var retired = false
    /**
     * Bumped on each attach and retire, so the posted refresh can tell whether a reattach happened
     * in between.
     */
    private var revision = 0L
    private var window: GameGlSurfaceWindow? = null

    fun attach(nextWindow: GameGlSurfaceWindow) {
        if (disposed) return
        revision += 1
        window = nextWindow
        retired = false
        show()
    }

    fun detach() {
        retire()
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        retire()
    }

    private fun retire() {
        // Makes a detach followed by dispose call hide only once.
        if (retired) return
        retired = true
        revision += 1
        val retiredRevision = revision
        hide()

        val retiredWindow = window
        if (retiredWindow?.attached != true) return

        retiredWindow.refreshTransparentRegion()
        // Refresh once more on the next frame, unless the surface was attached again in between.
        retiredWindow.post {
            if (retired && revision == retiredRevision && window === retiredWindow && retiredWindow.attached) {
                retiredWindow.refreshTransparentRegion()
            }
        }
    }
}
