/*
 * Resumes a waiting coroutine with whether the activity-recognition permission can still be
 * requested, as read from a permissions response.
 */
package expo.modules.systemsteps

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class CounterCanAskAgainListener(
  private val continuation: CancellableContinuation<Boolean>
) : PermissionsResponseListener {
  override fun onResult(result: Map<String, PermissionsResponse>) {
    if (continuation.isActive) {
      // A missing entry gives false, and the isActive guard keeps the coroutine from being resumed
      // twice.
      continuation.resume(result[Manifest.permission.ACTIVITY_RECOGNITION]?.canAskAgain == true)
    }
  }
}
