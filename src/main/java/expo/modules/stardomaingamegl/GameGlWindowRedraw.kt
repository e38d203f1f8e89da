/*
 * Exposes a root view as a GameGlSurfaceWindow through a weak reference, so it never keeps the
 * view alive. Every call does nothing once the view has been collected.
 */
package expo.modules.stardomaingamegl

import android.view.View
import java.lang.ref.WeakReference

internal class GameGlWindowRedraw(root: View) : GameGlSurfaceWindow {
  private val root = WeakReference(root)

  override val attached: Boolean
    get() = root.get()?.isAttachedToWindow == true

  override fun refreshTransparentRegion() {
    // A view that is not attached is skipped entirely.
    root.get()?.takeIf { it.isAttachedToWindow }?.let { view ->
      view.parent?.requestTransparentRegion(view)
      view.invalidate()
    }
  }

  override fun post(action: () -> Unit) {
    root.get()?.post { action() }
  }
}
