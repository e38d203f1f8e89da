/*
 * Registers an Expo native module with a single view type, which takes a scene, phase, rooms,
 * pause state and test id from JavaScript props and can emit ready, error and performance-sample
 * events.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * The default name is used unless a subclass passes another, which lets the same view be
 * registered under a different module name.
 */
open class DaTaoShengSpineModule(
  private val moduleName: String = "StarDomainDaTaoShengSpine"
) : Module() {
  override fun definition() = ModuleDefinition {
    Name(moduleName)

    View(DaTaoShengSpineView::class) {
      UseCSSProps()
      Events("onReady", "onError", "onPerformanceSample")

      Prop("sceneJson") { view: DaTaoShengSpineView, value: String? ->
        view.setSceneJson(value)
      }
      Prop("phase") { view: DaTaoShengSpineView, value: String? ->
        view.setPhase(value)
      }
      // A null or cleared prop is stored as 0f, 0 or false here and below, so unsetting it resets
      // the view field.
      Prop("phaseElapsedMs") { view: DaTaoShengSpineView, value: Float? ->
        view.setPhaseElapsedMs(value ?: 0f)
      }
      Prop("ghostRoom") { view: DaTaoShengSpineView, value: Int? ->
        view.setGhostRoom(value ?: 0)
      }
      Prop("selectedRoom") { view: DaTaoShengSpineView, value: Int? ->
        view.setSelectedRoom(value ?: 0)
      }
      Prop("paused") { view: DaTaoShengSpineView, value: Boolean? ->
        view.setPaused(value ?: false)
      }
      Prop("performanceTestId") { view: DaTaoShengSpineView, value: String? ->
        view.setPerformanceTestId(value)
      }

      OnViewDestroys { view: DaTaoShengSpineView -> view.dispose() }
    }
  }
}
