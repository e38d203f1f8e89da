/*
 * Stand-in for Expo's activity-result API: contracts registered in RegisterActivityContracts get
 * launchers that start the contract's screen for a result and resume with the parsed answer when
 * the activity hands it back.
 */
package expo.modules.kotlin.activityresult

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

interface AppContextActivityResultLauncher<I : Serializable, O> {
  suspend fun launch(input: I): O
}

interface AppContextActivityResultCaller {
  suspend fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>
  ): AppContextActivityResultLauncher<I, O>
}

class ActivityResults(private val activity: () -> Activity?) : AppContextActivityResultCaller {
  /**
   * Waiting launches live only in memory, so a result that arrives after the process is recreated
   * is dropped; Expo keeps launched inputs so it can still deliver such a result.
   */
  private val waiting = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private var nextCode = 0x4500

  override suspend fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>
  ): AppContextActivityResultLauncher<I, O> {
    val requestCode = nextCode++
    return object : AppContextActivityResultLauncher<I, O> {
      override suspend fun launch(input: I): O = withContext(Dispatchers.Main) {
        val current = activity() ?: throw IllegalStateException("No activity to launch from")
        suspendCancellableCoroutine { continuation: Continuation<O> ->
          waiting[requestCode] = { resultCode, data -> continuation.resume(contract.parseResult(input, resultCode, data)) }
          current.startActivityForResult(contract.createIntent(current, input), requestCode)
        }
      }
    }
  }

  /** Called on the main thread by the activity. */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    waiting.remove(requestCode)?.invoke(resultCode, data)
  }
}
