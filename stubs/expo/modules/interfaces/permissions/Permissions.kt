/*
 * Stand-in for Expo's permissions interface: runtime permission status and requests.
 */
package expo.modules.interfaces.permissions

enum class PermissionsStatus {
  GRANTED,
  DENIED,
  UNDETERMINED
}

data class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

/**
 * Expo's interface declares more members than these two, such as hasGrantedPermissions.
 */
interface Permissions {
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
