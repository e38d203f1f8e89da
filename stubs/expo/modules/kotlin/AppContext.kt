/*
 * Stand-in for Expo's AppContext, the host side of the modules: it holds the running app's
 * context and activity, the permissions service, the activity-result launchers, the module
 * registry and the modules' coroutine scope, and passes view events and prop errors on to the
 * JavaScript side.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.ActivityResults
import expo.modules.kotlin.modules.Module
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContext(activity: Activity, moduleClasses: List<Class<out Module>>) {
  val reactContext: Context? = activity.applicationContext

  /** Null once the activity is gone. */
  var currentActivity: Activity? = activity

  val permissionsService = PermissionsService { currentActivity }
  val permissions: Permissions? get() = permissionsService

  val activityResults = ActivityResults { currentActivity }

  val modulesQueue = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Receives each view event with its JavaScript payload; the JavaScript side sets it. */
  @Volatile
  var onEvent: (view: View, name: String, payload: Any?) -> Unit = { _, _, _ -> }

  /** Receives the error of a view's prop setter, as the host's error report (React Native's LogBox). */
  @Volatile
  var onPropError: (view: View, prop: String, error: Throwable) -> Unit = { _, _, _ -> }

  val registry = ModuleRegistry(this, moduleClasses)
}
