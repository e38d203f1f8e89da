/*
 * Registers an Expo native view module named StarDomainChouQianSpine for ChouQianSpineView. It
 * passes each JavaScript prop to its setter on the view and disposes the view when Expo destroys
 * it.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ChouQianSpineModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("StarDomainChouQianSpine")

    View(ChouQianSpineView::class) {
      UseCSSProps()
      Events("onReady", "onError", "onPerformanceSample")

      Prop("sceneJson") { view: ChouQianSpineView, sceneJson: String? ->
        view.setSceneJson(sceneJson)
      }
      // A null or missing value becomes false.
      Prop("paused") { view: ChouQianSpineView, paused: Boolean? ->
        view.setPaused(paused ?: false)
      }
      Prop("performanceTestId") { view: ChouQianSpineView, performanceTestId: String? ->
        view.setPerformanceTestId(performanceTestId)
      }

      OnViewDestroys { view: ChouQianSpineView ->
        view.dispose()
      }
    }
  }
}
