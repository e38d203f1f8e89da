/*
 * Stand-in for Expo's view events: `val onReady by EventDispatcher<T>()` on a view gives a
 * callback that sends an event named after the property to the JavaScript side.
 */
package expo.modules.kotlin.viewevent

import android.view.View
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class EventDispatcher<T> {
  operator fun getValue(thisRef: View, property: KProperty<*>): ViewEventCallback<T> = ViewEventCallback { payload ->
    // The view's own ExpoView, or the nearest ExpoView above it, knows the AppContext; any other
    // view (a TextureView, say) reaches it through its activity, as Expo does through the context.
    var view: View? = thisRef
    while (view != null && view !is ExpoView) view = view.parent as? View
    val appContext = (view as? ExpoView)?.appContext
      ?: ((thisRef.context as? ReactActivity)?.reactActivityDelegate as? ReactActivityDelegateWrapper)?.appContext
    appContext?.registry?.dispatch(thisRef, property.name, payload)
  }
}
