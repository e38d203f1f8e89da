/*
 * Frame-rate hints for the GL Spine views: the display's highest refresh rate at the current
 * resolution, asked of the window (preferredSpineRefreshRate) and of each presentation Surface
 * (configureSpineSurfaceFrameRate), the way the game GL view asks for its surface.
 */
package expo.modules.stardomainspine

import android.os.Build
import android.view.Display
import android.view.Surface

/**
 * The fastest mode with the current mode's size, or null without a display or when that is no
 * faster than the current rate (then there is nothing to ask for).
 */
internal fun Display?.preferredSpineRefreshRate(): Float? {
  val display = this ?: return null
  val current = display.mode
  val fastest = display.supportedModes
    .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
    .maxOfOrNull { it.refreshRate } ?: return null
  return fastest.takeIf { it > current.refreshRate }
}

internal fun configureSpineSurfaceFrameRate(surface: Surface, display: Display?) {
  // Surface.setFrameRate exists only from API R; an invalid surface or no display skips it, and a
  // failing call is ignored.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !surface.isValid) return
  val refreshRate = display?.let { it.preferredSpineRefreshRate() ?: it.refreshRate } ?: return
  runCatching { surface.setFrameRate(refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT) }
}
