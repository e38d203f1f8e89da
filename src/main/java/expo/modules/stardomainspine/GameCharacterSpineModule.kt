/*
 * Registers an Expo native view module named StarDomainGameCharacterSpine. It passes each
 * JavaScript prop to its setter on GameCharacterSpineView and disposes the view when Expo destroys
 * it.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class GameCharacterSpineModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("StarDomainGameCharacterSpine")

    View(GameCharacterSpineView::class) {
      UseCSSProps()
      Events("onReady", "onError", "onPerformanceSample")

      Prop("sceneJson") { view: GameCharacterSpineView, sceneJson: String? ->
        view.setSceneJson(sceneJson)
      }
      // A null or missing value becomes false, so the view's flag always holds a definite Boolean.
      Prop("paused") { view: GameCharacterSpineView, paused: Boolean? ->
        view.setPaused(paused ?: false)
      }
      Prop("performanceTestId") { view: GameCharacterSpineView, performanceTestId: String? ->
        view.setPerformanceTestId(performanceTestId)
      }

      // Calls dispose when Expo tears the view down, so the view can release what it holds.
      OnViewDestroys { view: GameCharacterSpineView ->
        view.dispose()
      }
    }
  }
}
