/*
 * Exposes today's step count to JavaScript as an Expo module, reading either Health Connect or a
 * phone step counter that needs the activity-recognition permission. requestAccess and read share
 * one busy flag, so only one of them runs at a time. SharedPreferences store whether the user was
 * asked, which permission was asked for last, and how many Health Connect refusals occurred.
 * accessStatus turns the current grants and availability into a status string, and requestAccess
 * uses it to pick between the Health Connect screen and the runtime permission dialog. read
 * chooses a source, checks the date against the Asia/Shanghai calendar day and returns steps,
 * source and sample time.
 */
package expo.modules.systemsteps

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class SystemStepsModule : Module() {
  /**
   * Assigned in RegisterActivityContracts; while it is null, requestAccess returns the current
   * status and readHealth fails with ERR_STEPS_READ.
   */
  private var permissionLauncher: AppContextActivityResultLauncher<ArrayList<String>, Set<String>>? = null
  private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
  /**
   * A second concurrent requestAccess or read is rejected with ERR_STEPS_BUSY rather than queued,
   * and each finally block clears the flag.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Every "today" check and the Health Connect start of day use this zone, never the device zone.
   */
  private val beijing: ZoneId = ZoneId.of("Asia/Shanghai")
  /**
   * Kept as a Lazy rather than a delegate so the lifecycle hooks can test isInitialized and never
   * create a counter only to stop it.
   */
  private val counter = lazy { PhoneStepCounter(context().applicationContext, beijing) }
  /**
   * Holds the keys "asked", "lastCounter" and "healthDenials" across launches.
   */
  private val preference by lazy { context().getSharedPreferences("system_steps_permissions", Context.MODE_PRIVATE) }

  override fun definition() = ModuleDefinition {
    Name("SystemSteps")
    RegisterActivityContracts { permissionLauncher = registerForActivityResult(StepsPermissionContract()) }
    OnActivityEntersBackground { if (counter.isInitialized()) counter.value.stop() }
    OnDestroy { if (counter.isInitialized()) counter.value.stop() }

    // getStatus passes counterOnly false, so Health Connect grants are considered.
    AsyncFunction("getStatus") Coroutine { -> accessStatus(false) }
    AsyncFunction("requestAccess") Coroutine { automatic: Boolean, counterOnly: Boolean ->
      requestAccess(automatic, counterOnly)
    }
    AsyncFunction("openPermissionSettings") Coroutine { counterOnly: Boolean ->
      openPermissionSettings(counterOnly)
    }
    // The four read variants differ only in whether a prompt may be shown and whether Health
    // Connect is skipped.
    AsyncFunction("readToday") Coroutine { date: String -> read(date, true, false) }
    AsyncFunction("readTodayIfAuthorized") Coroutine { date: String -> read(date, false, false) }
    AsyncFunction("readTodayFromCounter") Coroutine { date: String -> read(date, true, true) }
    AsyncFunction("readCounterIfAuthorized") Coroutine { date: String -> read(date, false, true) }
  }

  /**
   * Checks run in order: a ready counter wins, then a Health Connect grant, then a first Health
   * Connect ask while no refusal is recorded. For example, with Health Connect denied once and the
   * counter still askable, the result is counter-permission-required. Denied twice with an
   * available counter that cannot ask again falls through to permission-denied.
   */
  suspend fun accessStatus(counterOnly: Boolean): String {
    if (counterReady()) return "ready"
    val sdk = HealthConnectClient.getSdkStatus(context())
    // Null means Health Connect was skipped or its grant query failed, and the checks below count
    // null as neither granted nor denied.
    val healthGranted = if (!counterOnly && sdk == HealthConnectClient.SDK_AVAILABLE) healthAuthorized() else null
    if (healthGranted == true) return "ready"
    val healthDenials = preference.getInt("healthDenials", 0)
    if (healthGranted == false && healthDenials == 0) return "permission-required"
    if (counter.value.available && counterCanAskAgain()) {
      return if (counterOnly || (healthGranted == false && healthDenials > 0)) "counter-permission-required" else "permission-required"
    }
    // After one recorded refusal and with no askable counter, Health Connect gets one more ask;
    // from two refusals on, the checks fall through.
    if (healthGranted == false && healthDenials < 2 && !counterOnly) return "permission-required"
    // Without a counter, an SDK that needs a provider update, or one that is available but not
    // confirmed as denied, gives provider-required.
    if (!counter.value.available && healthGranted != false) {
      return if (sdk == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED || sdk == HealthConnectClient.SDK_AVAILABLE) "provider-required" else "unavailable"
    }
    return "permission-denied"
  }

  /**
   * Nothing is asked unless a permission is required and there is a foreground activity, and
   * automatic calls stop asking once "asked" is stored. Health Connect is asked only while its
   * grant is confirmed missing; otherwise the runtime counter permission is requested.
   */
  suspend fun requestAccess(automatic: Boolean, counterOnly: Boolean): String {
    if (!busy.compareAndSet(false, true)) fail("ERR_STEPS_BUSY")
    try {
      val status = accessStatus(counterOnly)
      if ((status != "permission-required" && status != "counter-permission-required") ||
        (automatic && preference.getBoolean("asked", false)) || appContext.currentActivity == null) {
        return status
      }
      val askHealth = !counterOnly && status == "permission-required" &&
        HealthConnectClient.getSdkStatus(context()) == HealthConnectClient.SDK_AVAILABLE && healthAuthorized() == false
      if (!askHealth) return requestCounter()
      val launcher = permissionLauncher ?: return status
      val granted = try {
        withContext(Dispatchers.Main) {
          // Written before launching, so openPermissionSettings later targets Health Connect and
          // automatic calls do not ask again even if the launch throws.
          preference.edit().putBoolean("asked", true).putBoolean("lastCounter", false).apply()
          launcher.launch(ArrayList(permissions)).containsAll(permissions)
        }
      } catch (error: ActivityNotFoundException) {
        // No Health Connect permission screen: fall back to the phone counter when there is one.
        return if (counter.value.available) requestCounter() else "provider-required"
      }
      if (granted) {
        preference.edit().remove("healthDenials").apply()
        return "ready"
      }
      // Each refusal raises the count that accessStatus uses to move from Health Connect to the
      // counter, so the status computed again here can already be counter-permission-required.
      preference.edit().putInt("healthDenials", preference.getInt("healthDenials", 0) + 1).apply()
      return accessStatus(counterOnly)
    } finally {
      busy.set(false)
    }
  }

  /**
   * Gives false when there is no permissions manager or ACTIVITY_RECOGNITION is missing from the
   * result.
   */
  private suspend fun counterCanAskAgain(): Boolean = withContext(Dispatchers.Main) {
    val permissionsManager = appContext.permissions ?: return@withContext false
    suspendCancellableCoroutine<Boolean> { continuation ->
      permissionsManager.getPermissions(
        PermissionsResponseListener { result ->
          continuation.resume(result[Manifest.permission.ACTIVITY_RECOGNITION]?.canAskAgain ?: false)
        },
        Manifest.permission.ACTIVITY_RECOGNITION
      )
    }
  }

  /**
   * Checks availability, then an existing grant, then whether the system will still show the
   * dialog. The answer comes from a fresh grant check after the callback, not from the callback's
   * result.
   */
  private suspend fun requestCounter(): String = withContext(Dispatchers.Main) {
    if (!counter.value.available) return@withContext "unavailable"
    if (hasMotionPermission()) return@withContext "ready"
    if (!counterCanAskAgain()) return@withContext "permission-denied"
    val permissionsManager = appContext.permissions ?: return@withContext "unavailable"
    preference.edit().putBoolean("asked", true).putBoolean("lastCounter", true).apply()
    suspendCancellableCoroutine<String> { continuation ->
      permissionsManager.askForPermissions(
        PermissionsResponseListener {
          continuation.resume(if (hasMotionPermission()) "ready" else "permission-denied")
        },
        Manifest.permission.ACTIVITY_RECOGNITION
      )
    }
  }

  /**
   * Health Connect screens are tried first unless the last request was for the counter. On API 34
   * and later, the per-app manage screen comes before the general Health Connect settings, and the
   * app details screen is always the last option.
   */
  suspend fun openPermissionSettings(counterOnly: Boolean): Unit = withContext(Dispatchers.Main) {
    val activity = appContext.currentActivity ?: fail("ERR_STEPS_READ")
    val showManage = !counterOnly &&
      !preference.getBoolean("lastCounter", false) &&
      HealthConnectClient.getSdkStatus(context()) == HealthConnectClient.SDK_AVAILABLE
    val intents = ArrayList<Intent>()
    if (showManage) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) intents += Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS").putExtra(Intent.EXTRA_PACKAGE_NAME, activity.packageName)
      intents += Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    }
    intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
    // Open the first settings screen the device can show.
    for (intent in intents) {
      // A screen that is missing or refused falls through to the next intent; when none opens, the
      // method fails with ERR_STEPS_READ.
      try {
        activity.startActivity(intent)
        return@withContext
      } catch (error: ActivityNotFoundException) { } catch (error: SecurityException) { }
    }
    fail("ERR_STEPS_READ")
  }

  suspend fun read(dateInput: String, allowPrompt: Boolean, counterOnly: Boolean): Map<String, Any> {
    if (!busy.compareAndSet(false, true)) fail("ERR_STEPS_BUSY")
    return try {
      val day = try { LocalDate.parse(dateInput) } catch (error: Exception) { fail("ERR_STEPS_DATE") }
      // Comparing with toString accepts only the exact form the parser prints back, and the date
      // must also be today in the zone.
      if (dateInput != day.toString() || day != LocalDate.now(beijing)) fail("ERR_STEPS_DATE")

      val sdkStatus = HealthConnectClient.getSdkStatus(context())
      val healthGranted = if (!counterOnly && sdkStatus == HealthConnectClient.SDK_AVAILABLE) healthAuthorized() else null
      // A Health Connect denial still counts as ready when the counter is not ready, so that path
      // can prompt or raise the permission error. When Health Connect is denied and the counter is
      // ready, Health Connect is skipped.
      val healthReady = healthGranted == true || (healthGranted == false && !counterReady())
      val health: Long? = if (healthReady) {
        try {
          readHealth(day, allowPrompt && !counterReady())
        } catch (error: Exception) {
          // A failed Health Connect read falls back to the counter only when the counter is ready;
          // cancellations and coded errors always propagate.
          if (error is CancellationException || error is CodedException || !counterReady()) throw error
          null
        }
      } else null
      // Health Connect wins unless it reports zero while the phone counter can be used.
      val healthTakesPrecedence = health != null && (health != 0L || !counterReady())
      val steps: Long
      val source: String
      if (healthTakesPrecedence) {
        steps = health!!
        source = "ANDROID_HEALTH"
      } else {
        // Without a counter, the error code is chosen from the Health Connect SDK status.
        if (!counter.value.available) {
          if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) fail("ERR_STEPS_PROVIDER")
          if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) fail("ERR_STEPS_UNAVAILABLE")
          fail("ERR_STEPS_NO_DATA")
        }
        // Reached when Health Connect was usable but gave no total and the counter lacks
        // permission, so the caller is told to offer the counter.
        if (healthReady && !counterReady()) fail("ERR_STEPS_COUNTER_OPTION")
        val sensor: Long? = try {
          // The motion permission is prompted for only when Health Connect played no part.
          readSensor(dateInput, allowPrompt && !healthReady)
        } catch (error: CodedException) {
          // A zero Health Connect reading is kept when the counter has nothing to report.
          if (health != 0L || error.code !in setOf("ERR_STEPS_SENSOR_BASELINE", "ERR_STEPS_SENSOR_NO_DATA", "ERR_STEPS_SENSOR_PERMISSION")) throw error
          null
        }
        // A null sensor result here means a kept Health Connect zero, so the step count is 0 and
        // the source stays ANDROID_HEALTH.
        steps = sensor ?: 0L
        source = if (sensor != null) "ANDROID_SENSOR" else "ANDROID_HEALTH"
      }

      val sampledAt = Instant.now()
      // Checked again after reading, so a read that crosses midnight in the zone fails rather than
      // reporting the wrong day.
      if (day != sampledAt.atZone(beijing).toLocalDate()) fail("ERR_STEPS_DATE")
      // The 0 to 200000 range also keeps the toInt conversion below exact.
      if (steps < 0 || steps > 200000) fail("ERR_STEPS_READ")
      // canTryCounter flags a Health Connect zero on a device that has a counter.
      mapOf("date" to dateInput, "steps" to steps.toInt(), "source" to source, "sampledAt" to sampledAt.toString(), "canTryCounter" to (source == "ANDROID_HEALTH" && steps == 0L && counter.value.available))
    } catch (error: SecurityException) {
      // A SecurityException from any platform call becomes ERR_STEPS_PERMISSION.
      throw CodedException("ERR_STEPS_PERMISSION", "Step permission unavailable", error)
    } finally {
      busy.set(false)
    }
  }

  private fun context(): Context = appContext.reactContext ?: fail("ERR_STEPS_READ")
  private fun client() = HealthConnectClient.getOrCreate(context())

  /**
   * Returns null instead of false when the grant query throws, so callers can tell unknown from
   * denied; cancellations still propagate.
   */
  private suspend fun healthAuthorized() = try {
    client().permissionController.getGrantedPermissions().containsAll(permissions)
  } catch (error: Exception) {
    if (error is CancellationException) throw error
    null
  }

  /**
   * When prompting is allowed, it launches the registered contract and then reads the grants again
   * instead of trusting the launcher's result. Steps are summed from midnight in the zone to now,
   * and a missing total gives null.
   */
  private suspend fun readHealth(day: LocalDate, allowPrompt: Boolean): Long? {
    val healthClient = client()
    var granted = healthClient.permissionController.getGrantedPermissions()
    if (!granted.containsAll(permissions)) {
      if (!allowPrompt) fail(if (counter.value.available) "ERR_STEPS_COUNTER_OPTION" else "ERR_STEPS_PERMISSION")
      withContext(Dispatchers.Main) {
        val launcher = permissionLauncher
        if (appContext.currentActivity == null || launcher == null) fail("ERR_STEPS_READ")
        launcher.launch(ArrayList(permissions))
      }
      granted = healthClient.permissionController.getGrantedPermissions()
      if (!granted.containsAll(permissions)) fail(if (counter.value.available) "ERR_STEPS_COUNTER_OPTION" else "ERR_STEPS_PERMISSION")
    }
    // Checked again because a prompt can run past midnight.
    if (day != LocalDate.now(beijing)) fail("ERR_STEPS_DATE")
    val filter = TimeRangeFilter.between(day.atStartOfDay(beijing).toInstant(), Instant.now())
    return healthClient.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), filter)).get(StepsRecord.COUNT_TOTAL)
  }

  /**
   * Below API 29, ACTIVITY_RECOGNITION is not a runtime permission, so it is treated as granted.
   */
  fun hasMotionPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context().checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
  private fun counterReady(): Boolean = counter.value.available && hasMotionPermission()

  /**
   * Needs a foreground activity and asks through requestCounter only when prompting is allowed;
   * the counter reads with the caller's date string.
   */
  private suspend fun readSensor(expectedDate: String, allowPrompt: Boolean): Long? = withContext(Dispatchers.Main) {
    if (appContext.currentActivity == null) fail("ERR_STEPS_READ")
    if (!hasMotionPermission()) {
      if (!allowPrompt || requestCounter() != "ready") fail("ERR_STEPS_SENSOR_PERMISSION")
    }
    counter.value.read(expectedDate)
  }

  /**
   * The code string serves as both the error code and the message.
   */
  private fun fail(code: String): Nothing = throw CodedException(code, code, null)
}
