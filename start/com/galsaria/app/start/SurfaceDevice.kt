/*
 * The window compositor's part for the GL views drawn on a TextureView (the game character,
 * chou-qian and da-tao-sheng Spine views): without hardware drawing no SurfaceTexture is ever
 * made, so "textureSurface" hands a mounted view (or the TextureView inside it) a SurfaceTexture
 * of the given size, and "textureSurfaceDestroyed" takes it away again, as the compositor does.
 */
package com.galsaria.app.start

import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

private val surfaces = HashMap<TextureView, SurfaceTexture>()

private fun textureView(view: View): TextureView? = view as? TextureView
  ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { textureView(group.getChildAt(it)) } }

val surfaceSteps: Map<String, DeviceStep> = mapOf(
  "textureSurface" to { step ->
    val id = step.getString("id")
    val view = textureView(view(id)) ?: throw IllegalArgumentException("No TextureView in $id")
    // Without a size, the view's own (or the window's, before its first layout).
    val width = step.optInt("width", view.width.takeIf { it > 0 } ?: activity.window.decorView.width)
    val height = step.optInt("height", view.height.takeIf { it > 0 } ?: activity.window.decorView.height)
    val texture = SurfaceTexture(false).apply { setDefaultBufferSize(width, height) }
    surfaces[view] = texture
    view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, width, height)
    idle()
    "surface $id ${width}x$height"
  },
  "textureSurfaceDestroyed" to { step ->
    val id = step.getString("id")
    val view = textureView(view(id)) ?: throw IllegalArgumentException("No TextureView in $id")
    val texture = surfaces.remove(view) ?: throw IllegalArgumentException("No surface on $id")
    // The listener's true means the compositor may release the texture.
    if (view.surfaceTextureListener?.onSurfaceTextureDestroyed(texture) != false) texture.release()
    idle()
    "surface $id destroyed"
  },
)
