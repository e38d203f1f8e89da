/*
 * Stand-in for Expo's permissions service: grants come from the system; a request goes through
 * the activity's permission dialog; a denied permission that was asked before can be asked again
 * only while the system would show a rationale.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class PermissionsService(private val activity: () -> Activity?) : Permissions {
  private val waiting = mutableMapOf<Int, Pair<PermissionsResponseListener, Array<out String>>>()
  private var nextCode = 0x4600

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(permissions.associateWith { response(it) })
  }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val current = activity()
    val missing = permissions.filter { current != null && current.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (current == null || missing.isEmpty()) return getPermissions(responseListener, *permissions)
    asked(current).edit().apply { missing.forEach { putBoolean(it, true) } }.apply()
    val requestCode = nextCode++
    waiting[requestCode] = responseListener to permissions
    current.requestPermissions(missing.toTypedArray(), requestCode)
  }

  /** Called on the main thread when the activity gets the dialog's answer. */
  fun onRequestPermissionsResult(requestCode: Int) {
    val (listener, permissions) = waiting.remove(requestCode) ?: return
    getPermissions(listener, *permissions)
  }

  private fun response(permission: String): PermissionsResponse {
    val current = activity() ?: return PermissionsResponse(PermissionsStatus.UNDETERMINED, false)
    return when {
      current.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED -> PermissionsResponse(PermissionsStatus.GRANTED, true)
      !asked(current).getBoolean(permission, false) -> PermissionsResponse(PermissionsStatus.UNDETERMINED, true)
      else -> PermissionsResponse(PermissionsStatus.DENIED, current.shouldShowRequestPermissionRationale(permission))
    }
  }

  private fun asked(context: Context) = context.getSharedPreferences("expo.modules.permissions.asked", Context.MODE_PRIVATE)
}
