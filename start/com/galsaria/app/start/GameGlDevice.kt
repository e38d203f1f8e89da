/*
 * Device steps for the game GL view: the window compositor's part. Under Robolectric a
 * SurfaceView's holder never creates a surface, so "gameGlSurface" hands each SurfaceView in the
 * view a Surface over a SurfaceTexture (surfaceCreated, then surfaceChanged with the size that
 * the window's layout gives it, unless the step names one), and "gameGlSurfaceGone" takes it away
 * again (surfaceDestroyed, then the Surface is released).
 */
package com.galsaria.app.start

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf

/** A holder whose surface is the one the device handed in. */
private class DeviceHolder(holder: SurfaceHolder, private val surface: Surface) : SurfaceHolder by holder {
  override fun getSurface(): Surface = surface
}

private val handed = WeakHashMap<SurfaceView, DeviceHolder>()

private fun surfaceViews(view: View): List<SurfaceView> = when (view) {
  is SurfaceView -> listOf(view)
  is ViewGroup -> (0 until view.childCount).flatMap { surfaceViews(view.getChildAt(it)) }
  else -> emptyList()
}

private fun callbacks(view: SurfaceView) = shadowOf(view).fakeSurfaceHolder.callbacks.toList()

/** The window's layout pass, which runs before the compositor makes a new view's surface. */
private fun Harness.layoutWindow() {
  val window = activity.window.decorView
  window.measure(View.MeasureSpec.makeMeasureSpec(window.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(window.height, View.MeasureSpec.EXACTLY))
  window.layout(0, 0, window.width, window.height)
}

val gameGlSteps: Map<String, DeviceStep> = mapOf(
  "gameGlSurface" to { step ->
    val id = step.getString("id")
    val views = surfaceViews(view(id))
    layoutWindow()
    val sizes = views.map { surfaceView ->
      val width = step.optInt("width", surfaceView.width)
      val height = step.optInt("height", surfaceView.height)
      val texture = SurfaceTexture(0).apply { setDefaultBufferSize(width, height) }
      val holder = DeviceHolder(surfaceView.holder, Surface(texture))
      handed[surfaceView] = holder
      callbacks(surfaceView).forEach { it.surfaceCreated(holder) }
      callbacks(surfaceView).forEach { it.surfaceChanged(holder, PixelFormat.OPAQUE, width, height) }
      "${width}x$height"
    }
    idle()
    "surface $id given to ${views.size} view(s) ${sizes.joinToString()}"
  },
  "gameGlSurfaceGone" to { step ->
    val id = step.getString("id")
    val views = surfaceViews(view(id)).filter { it in handed }
    views.forEach { surfaceView ->
      val holder = handed.remove(surfaceView)!!
      callbacks(surfaceView).forEach { it.surfaceDestroyed(holder) }
      holder.surface.release()
    }
    idle()
    "surface $id taken from ${views.size} view(s)"
  },
)
