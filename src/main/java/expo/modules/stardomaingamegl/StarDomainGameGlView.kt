/*
 * A native Expo view that fills its bounds with one GL surface, passes every prop setter straight
 * through to that surface and turns the surface's callbacks into events for JavaScript. The event
 * dispatchers are declared before the surface, so they are already initialized when the surface's
 * callback lambdas are built. The view is not clickable, focusable or reachable by accessibility,
 * so touches and focus are left to whatever sits around it.
 */
package expo.modules.stardomaingamegl

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class StarDomainGameGlView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onReady by EventDispatcher<Unit>()
  val onActorsReady by EventDispatcher<GameGlActorsReadyEvent>()
  val onRuntimeReady by EventDispatcher<GameGlRuntimeReadyEvent>()
  val onRuntimeEvent by EventDispatcher<GameGlRuntimeEvent>()
  val onError by EventDispatcher<GameGlErrorEvent>()
  val onPerformanceSample by EventDispatcher<GameGlPerformanceEvent>()
  /**
   * Reports a node count of 0 whenever the scene is not ready, so a snapshot with 42 nodes and
   * ready false is sent as nodeCount 0.
   */
  private val surface = GameGlSurface(
    context = context,
    onError = { message ->
      onError(GameGlErrorEvent(message))
    },
    onPerformanceSample = { sample ->
      onPerformanceSample(sample)
    },
    onReady = { onReady(Unit) },
    onActorsReady = { count, ready ->
      onActorsReady(
        GameGlActorsReadyEvent(
          actorCount = count,
          ready = ready
        )
      )
    },
    onRuntimeReady = { snapshot, ready ->
      onRuntimeReady(
        GameGlRuntimeReadyEvent(
          sceneId = snapshot.sceneId,
          nodeCount = if (ready) snapshot.nodeCount else 0,
          ready = ready,
          epoch = snapshot.epoch,
          sequence = snapshot.sequence
        )
      )
    },
    onRuntimeEvent = { sceneId, epoch, nodeId, animationId ->
      onRuntimeEvent(GameGlRuntimeEvent(sceneId, epoch, nodeId, animationId))
    }
  )

  init {
    clipChildren = true
    isClickable = false
    isFocusable = false
    // Hides the surface and all its descendants from accessibility services as well as this view.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    addView(surface, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  /**
   * Places the surface at the view's own origin with the view's size, so left 10 and right 110
   * give the surface a width of 100.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    surface.layout(0, 0, right - left, bottom - top)
  }

  fun setSceneJson(value: String?) = surface.setSceneJson(value)

  fun setStateJson(value: String?) = surface.setStateJson(value)

  fun setActorConfigJson(value: String?) = surface.setActorConfigJson(value)

  fun updateActors(packet: String) = surface.updateActors(packet)

  fun setRuntimeSceneJson(value: String?) = surface.setRuntimeSceneJson(value)

  fun updateRuntime(packet: String) = surface.updateRuntime(packet)

  fun setActive(value: Boolean) = surface.setActive(value)

  fun setPaused(value: Boolean) = surface.setPaused(value)

  fun setPerformanceTestId(value: String?) = surface.setPerformanceTestId(value)

  /**
   * Only the surface is released here; the event dispatchers need no teardown.
   */
  fun dispose() = surface.dispose()
}
