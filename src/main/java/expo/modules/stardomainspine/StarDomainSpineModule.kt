/*
 * Exposes StarDomainSpineView to JavaScript under the name "StarDomainSpine". Each prop is passed
 * to the view's matching setter. Boolean and number props that arrive as null are replaced with
 * defaults here, so the view's setters for them never see null. String props are passed through
 * as they are, including null.
 */
package expo.modules.stardomainspine

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class StarDomainSpineModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("StarDomainSpine")

    View(StarDomainSpineView::class) {
      UseCSSProps()
      // The view can only dispatch events whose names are declared here.
      Events("onReady", "onError")

      Prop("scene") { view: StarDomainSpineView, value: String? ->
        view.setScene(value)
      }

      Prop("animation") { view: StarDomainSpineView, value: String? ->
        view.setAnimationName(value)
      }

      Prop("skin") { view: StarDomainSpineView, value: String? ->
        view.setSkinName(value)
      }

      // A missing or null loop turns looping on.
      Prop("loop") { view: StarDomainSpineView, value: Boolean? ->
        view.setLoop(value ?: true)
      }

      Prop("flightOriginX") { view: StarDomainSpineView, value: Float? ->
        view.setFlightOriginX(value ?: 0f)
      }

      Prop("flightOriginY") { view: StarDomainSpineView, value: Float? ->
        view.setFlightOriginY(value ?: 0f)
      }

      // A missing scale becomes 1 rather than 0, so the content stays at its natural size.
      Prop("flightContentScale") { view: StarDomainSpineView, value: Float? ->
        view.setFlightScale(value ?: 1f)
      }

      Prop("flightDesignWidth") { view: StarDomainSpineView, value: Float? ->
        view.setFlightDesignWidth(value ?: 0f)
      }

      Prop("flightDesignHeight") { view: StarDomainSpineView, value: Float? ->
        view.setFlightDesignHeight(value ?: 0f)
      }

      Prop("flightStartOffsetMs") { view: StarDomainSpineView, value: Float? ->
        view.setStartOffsetMs(value ?: 0f)
      }

      // The JSON arrives as a raw string, and the view does any parsing itself.
      Prop("flightInstancesJson") { view: StarDomainSpineView, value: String? ->
        view.setFlightInstancesJson(value)
      }

      Prop("paused") { view: StarDomainSpineView, value: Boolean? ->
        view.setPaused(value ?: false)
      }

      // When the view is destroyed, its dispose method runs.
      OnViewDestroys { view: StarDomainSpineView ->
        view.dispose()
      }
    }
  }
}
