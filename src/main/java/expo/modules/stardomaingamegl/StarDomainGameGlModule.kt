/*
 * Exposes a native game view to Expo: a constant capabilities map lets JavaScript check limits and
 * feature versions, and a view definition routes JSON props and async update calls into
 * StarDomainGameGlView. Booleans fall back to defaults when null, and the view is disposed when
 * the framework destroys it.
 */
package expo.modules.stardomaingamegl

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class StarDomainGameGlModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("StarDomainGameGl")

    // Every value is a constant and no view is touched, so JavaScript can query this before any
    // view is mounted.
    Function("getCapabilities") {
      mapOf(
        "engineApiVersion" to GameGlProtocol.ENGINE_API_VERSION,
        "sceneSchemaVersion" to GameGlProtocol.SCENE_SCHEMA_VERSION,
        "maxNodes" to GameGlProtocol.MAX_NODES,
        "maxTextures" to GameGlProtocol.MAX_TEXTURES,
        "supportsLocalFileAssets" to true,
        "supportsPolygons" to true,
        "supportsSpriteSheets" to true,
        "supportsPathMotion" to true,
        "supportsActorsVersion" to GameGlProtocol.ACTORS_VERSION,
        "supportsRuntimeVersion" to 2,
        "supportsRuntimeTextScaleVersion" to 1,
        "supportsRuntimeClipVersion" to 1,
        "supportsRuntimeReadyVersion" to 1,
        "supportsRuntimeVisibilityVersion" to 1,
        "supportsRuntimeSpineVersion" to 2,
        "runtimeBackend" to "opengl-es2",
        "maxRuntimeNodes" to RuntimeLimits.NODES,
        "maxRuntimeTextures" to RuntimeLimits.TEXTURES
      )
    }

    View(StarDomainGameGlView::class) {
      UseCSSProps()
      // Each event must be declared here before the view can dispatch it to JavaScript listeners.
      Events("onReady", "onActorsReady", "onRuntimeReady", "onRuntimeEvent", "onError", "onPerformanceSample")

      Prop("sceneJson") { view: StarDomainGameGlView, value: String? ->
        view.setSceneJson(value)
      }

      Prop("stateJson") { view: StarDomainGameGlView, value: String? ->
        view.setStateJson(value)
      }

      Prop("actorConfigJson") { view: StarDomainGameGlView, value: String? ->
        view.setActorConfigJson(value)
      }

      // Called from JavaScript on a view ref, so actor updates reach the view without going
      // through prop changes.
      AsyncFunction("updateActors") { view: StarDomainGameGlView, json: String ->
        view.updateActors(json)
      }

      Prop("runtimeSceneJson") { view: StarDomainGameGlView, value: String? ->
        view.setRuntimeSceneJson(value)
      }

      AsyncFunction("updateRuntime") { view: StarDomainGameGlView, json: String ->
        view.updateRuntime(json)
      }

      // A null or cleared prop means active, while paused below falls back to false.
      Prop("active") { view: StarDomainGameGlView, value: Boolean? ->
        view.setActive(value ?: true)
      }

      Prop("paused") { view: StarDomainGameGlView, value: Boolean? ->
        view.setPaused(value ?: false)
      }

      Prop("performanceTestId") { view: StarDomainGameGlView, value: String? ->
        view.setPerformanceTestId(value)
      }

      // Runs the view's own cleanup once the framework tears the view down.
      OnViewDestroys { view: StarDomainGameGlView ->
        view.dispose()
      }
    }
  }
}
