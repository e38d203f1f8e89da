/*
 * The display's part for Canvas-drawn views: under Robolectric nothing draws the window on each
 * frame, so "frames" lets time pass while drawing the window every 16 ms, as the display's vsync
 * would, and prints how many frames it drew.
 */
package com.galsaria.app.start

import android.os.SystemClock

/** Lets [ms] pass, drawing the window after each 16 ms; returns the number of frames. */
fun Harness.drawFrames(ms: Long): Int {
  var frames = 0
  // The end is set by the clock the views animate by: the main looper's, under Robolectric.
  val end = SystemClock.uptimeMillis() + ms
  while (SystemClock.uptimeMillis() < end) {
    waitMs(FRAME_MS)
    screenshot()
    frames++
  }
  return frames
}

private const val FRAME_MS = 16L

val spineSteps: Map<String, DeviceStep> = mapOf(
  "frames" to { step -> "frames ${drawFrames(step.getLong("ms"))}" }
)
