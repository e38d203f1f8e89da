/*
 * Keeps a reference count per window of requests to raise its preferred refresh rate. The first
 * acquire on a window stores the window's current rate and applies the display's preferred value
 * when one exists. Later acquires only bump the count, and the final matching release restores the
 * stored rate. Each non-null window from acquire needs exactly one release.
 */
package expo.modules.stardomainspine

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import java.util.WeakHashMap

object SpineWindowFrameRateController {
  /**
   * Weak keys let a discarded window's lease vanish without a release.
   */
  private val leases = WeakHashMap<Window, Lease>()

  @Synchronized
  fun acquire(context: Context): Window? {
    val window = context.findActivity()?.window ?: return null
    val existing = leases[window]
    if (existing != null) {
      existing.count += 1
      return window
    }

    val attributes = window.attributes
    val preferredRefreshRate = window.decorView.display.preferredSpineRefreshRate()
    // Remember the window's original rate so it can be restored on the last release.
    leases[window] = Lease(
      count = 1,
      applied = preferredRefreshRate != null,
      originalRefreshRate = attributes.preferredRefreshRate
    )
    // When no preferred rate exists, attributes stay untouched and release skips restoring.
    if (preferredRefreshRate != null) {
      attributes.preferredRefreshRate = preferredRefreshRate
      window.attributes = attributes
    }
    return window
  }

  @Synchronized
  fun release(window: Window) {
    val lease = leases[window] ?: return
    lease.count -= 1
    if (lease.count > 0) {
      return
    }

    leases.remove(window)
    if (!lease.applied) {
      return
    }

    val attributes = window.attributes
    attributes.preferredRefreshRate = lease.originalRefreshRate
    window.attributes = attributes
  }

  private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
      if (current is Activity) {
        return current
      }
      val base = current.baseContext
      // A wrapper whose base is itself would loop forever, so the walk stops there.
      if (base === current) {
        break
      }
      current = base
    }
    return current as? Activity
  }

  private data class Lease(
    var count: Int,
    val applied: Boolean,
    val originalRefreshRate: Float
  )
}
