/*
 * The display's part for Canvas-drawn views: under Robolectric nothing draws the window on each
 * frame, so "frames" lets time pass while drawing the window every 16 ms, as the display's vsync
 * would, and prints how many frames it drew.
 */
package com.galsaria.app.start

/** Lets [ms] of real time pass, drawing the window after each 16 ms; returns the number of frames. */
fun Harness.drawFrames(ms: Long): Int {
  var frames = 0
  // Drawing takes time too, so the end is set by the clock the views animate by.
  val end = System.nanoTime() + ms * 1_000_000
  while (System.nanoTime() < end) {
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
