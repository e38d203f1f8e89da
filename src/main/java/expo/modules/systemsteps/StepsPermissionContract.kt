/*
 * Adapts the Health Connect permission-request contract to the Expo activity-result API. The
 * requested permission list is turned into a set to build the intent, and the result is the set of
 * permissions the system reports back as granted.
 */
package expo.modules.systemsteps

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class StepsPermissionContract :
  AppContextActivityResultContract<ArrayList<String>, Set<@JvmSuppressWildcards String>> {
  private val contract: ActivityResultContract<Set<String>, Set<String>> =
    PermissionController.createRequestPermissionResultContract()

  override fun createIntent(context: Context, input: ArrayList<String>): Intent =
    contract.createIntent(context, input.toSet())

  override fun parseResult(input: ArrayList<String>, resultCode: Int, intent: Intent?): Set<String> =
    contract.parseResult(resultCode, intent)
}
