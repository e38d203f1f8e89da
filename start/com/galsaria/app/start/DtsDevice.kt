/*
 * A frame capture for the da-tao-sheng views, as a GPU debugger shows what a frame is asked to
 * draw (the GL stand-in draws no pixels): "dtsFrame" prints the baked clips that the view's scene
 * draws at this moment, back to front, each as "figure-clip x,y facing" in the 1080x2400 design
 * space, with the clip time in ms for the clips that play once.
 */
package com.galsaria.app.start

import expo.modules.stardomainspine.DaTaoShengNativeScene
import expo.modules.stardomainspine.DaTaoShengSpineView
import expo.modules.stardomainspine.DtsRenderState
import expo.modules.stardomainspine.LoadedDaTaoShengAssets
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.shadows.ShadowSystem

/** The view's own render state and loaded assets, as its render thread reads them. */
@Suppress("UNCHECKED_CAST")
private fun <T> DaTaoShengSpineView.shared(name: String): T =
  (DaTaoShengSpineView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as AtomicReference<T>).get()

fun Harness.dtsState(id: String): DtsRenderState = (view(id) as DaTaoShengSpineView).shared("renderState")

fun Harness.dtsFrame(id: String): List<String> {
  val view = view(id) as DaTaoShengSpineView
  val assets = view.shared<LoadedDaTaoShengAssets?>("loadedAssets") ?: return emptyList()
  val names = mapOf(assets.ghost to "ghost", assets.otherPlayer to "other", assets.ownPlayer to "own", assets.warning to "warning", assets.damage to "damage")
  // The view's package reads Robolectric's clock for System.nanoTime(); this one is not instrumented.
  return DaTaoShengNativeScene(assets).figures(view.shared("renderState"), ShadowSystem.nanoTime()).map {
    "${names[it.asset]}-${it.clip} %.0f,%.0f %+.0f".format(it.position.x, it.position.y, it.facing) +
      if (it.loop) "" else " %.0f".format(it.elapsedMs)
  }
}

val dtsSteps: Map<String, DeviceStep> = mapOf(
  "dtsFrame" to { step -> "frame ${step.getString("id")}: " + dtsFrame(step.getString("id")).joinToString("; ") },
)
