/*
 * Turns a permissions response into a status string for a waiting coroutine, checking the module's
 * own motion-permission test before looking at the response.
 */
package expo.modules.systemsteps

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class RequestCounterListener(
  private val module: SystemStepsModule,
  private val continuation: CancellableContinuation<String>
) : PermissionsResponseListener {
  override fun onResult(result: Map<String, PermissionsResponse>) {
    // A granted motion permission gives ready no matter what the response holds, and a missing
    // activity-recognition entry falls through to permission-denied.
    val status =
      if (module.hasMotionPermission()) {
        "ready"
      } else if (result[Manifest.permission.ACTIVITY_RECOGNITION]?.canAskAgain == true) {
        "counter-permission-required"
      } else {
        "permission-denied"
      }

    if (continuation.isActive) {
      continuation.resume(status)
    }
  }
}
