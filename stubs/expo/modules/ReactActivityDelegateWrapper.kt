/*
 * Stand-in for Expo's delegate wrapper: it forwards the activity's lifecycle to the wrapped
 * delegate and, as the Expo host does, creates the AppContext with the app's modules and hands it
 * the activity's results, permission answers, backgrounding and destruction.
 */
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    appContext = AppContext(activity, ExpoModulesPackageList.getModulesList())
  }

  override fun onResume() = delegate.onResume()

  override fun onPause() {
    delegate.onPause()
    appContext.registry.onActivityEntersBackground()
  }

  override fun onDestroy() {
    appContext.registry.onDestroy()
    delegate.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    appContext.activityResults.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    appContext.permissionsService.onRequestPermissionsResult(requestCode)
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
