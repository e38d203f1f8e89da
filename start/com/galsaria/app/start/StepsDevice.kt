/*
 * The device's and the person's part for SystemSteps. The phone gets a step-counter sensor that
 * sends its latest reading (raw value and capture time) to its registered listeners on every tick
 * of the watcher, so a listener that registers later gets it too; the boot count can be set; a person answers the next
 * runtime permission prompt or Health Connect permission screen with an answer given beforehand
 * (a call waits for its prompt, so the answer is armed first); the app can go to the background;
 * Health Connect (the platform stand-in) can be installed with step records. A watcher on the main
 * looper delivers readings and answers prompts while calls run.
 */
package com.galsaria.app.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.health.connect.aidl.IHealthConnectService
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import healthconnect.HealthConnectPlatformService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.WeakHashMap
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager

/** Health Connect's permission screen, as the client's contract asks for it on Android 14 and later. */
private const val REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
private const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
private const val EXTRA_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

/** The phone of the running app ([harness], the latest one): its counter reading, armed answers and Health Connect. */
class StepsPhone(var harness: Harness) {
  private val sensors: SensorManager get() = harness.activity.application.getSystemService(SensorManager::class.java)!!
  private var reading: Pair<Float, Long>? = null
  var permissionAnswer: Pair<Boolean, Boolean>? = null
  var screenAnswer: Boolean? = null
  var healthConnect: HealthConnectPlatformService? = null
    private set
  private val main = Handler(Looper.getMainLooper())

  init {
    // A phone starts without Health Connect; Robolectric keeps published services between tests.
    (ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }.get(null) as MutableMap<*, *>).remove("healthconnect")
    main.post(object : Runnable {
      override fun run() {
        watch()
        main.postDelayed(this, 50)
      }
    })
  }

  fun addCounter() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))

  /** Sets the counter's raw value, captured [ageMs] ago, and sends it to the registered listeners. */
  fun sendReading(value: Float, ageMs: Long = 0) {
    reading = value to SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
    watch()
  }

  fun counterListeners(): List<SensorEventListener> {
    val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return emptyList()
    return shadowOf(sensors).listeners.filter { shadowOf(sensors).hasListener(it, counter) }
  }

  /** Grants or takes back a runtime permission, in both places Android keeps it. */
  fun grant(permission: String, granted: Boolean) {
    val app = harness.activity.application
    val user = Process.myUserHandle()
    if (granted) {
      shadowOf(app).grantPermissions(permission)
      app.packageManager.grantRuntimePermission(app.packageName, permission, user)
    } else {
      shadowOf(app).denyPermissions(permission)
      app.packageManager.revokeRuntimePermission(app.packageName, permission, user)
    }
  }

  /** Installs Health Connect on the phone (its platform service) once, and gives it records. */
  fun healthRecords(records: List<HealthConnectPlatformService.Steps>): HealthConnectPlatformService {
    val platform = healthConnect ?: HealthConnectPlatformService().also {
      ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, it.service)
      healthConnect = it
    }
    platform.records += records
    return platform
  }

  private fun watch() {
    val activity = harness.activity
    reading?.let { (value, timestamp) ->
      val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return@let
      for (listener in counterListeners()) {
        listener.onSensorChanged(SensorEvent(counter, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, timestamp, floatArrayOf(value)))
      }
    }
    // The screen in front: the system's permission dialog or Health Connect's permission screen.
    val started = shadowOf(activity).peekNextStartedActivityForResult()?.intent ?: return
    val answer = permissionAnswer
    val granted = screenAnswer
    if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS && answer != null) {
      permissionAnswer = null
      answer(activity, started, PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer.first, answer.second)
    } else if (started.action == REQUEST_PERMISSIONS && granted != null) {
      screenAnswer = null
      answer(activity, started, EXTRA_PERMISSIONS, EXTRA_GRANT_RESULTS, granted, true)
    }
  }

  /** A person's answer on a permission screen: grant or deny; a denial may leave the system free to ask again. */
  private fun answer(activity: Activity, started: Intent, namesKey: String, resultsKey: String, granted: Boolean, askAgain: Boolean) {
    shadowOf(activity).nextStartedActivityForResult
    val permissions = started.getStringArrayExtra(namesKey).orEmpty()
    for (permission in permissions) {
      grant(permission, granted)
      if (!granted) shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, askAgain)
    }
    val results = IntArray(permissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(namesKey, permissions).putExtra(resultsKey, results))
  }
}

private val phones = WeakHashMap<Application, StepsPhone>()

val Harness.phone: StepsPhone get() = phones.getOrPut(activity.application) { StepsPhone(this) }.also { it.harness = this }

/** Today in the zone that SystemSteps counts days in. */
fun stepsToday(): String = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

val stepsSteps: Map<String, DeviceStep> = mapOf(
  "stepCounter" to { _ -> phone.addCounter(); "device step counter added" },
  "stepReading" to { step ->
    phone.sendReading(step.getDouble("value").toFloat(), step.optLong("ageMs", 0))
    idle()
    "device step reading ${step.getDouble("value").toLong()} age=${step.optLong("ageMs", 0)}ms listeners=${phone.counterListeners().size}"
  },
  "bootCount" to { step ->
    Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, step.getInt("count"))
    "device boot count ${step.getInt("count")}"
  },
  "permissionAnswer" to { step ->
    phone.permissionAnswer = step.getBoolean("grant") to step.optBoolean("askAgain", true)
    "person will ${if (step.getBoolean("grant")) "grant" else "deny"} the next permission prompt" +
      if (step.getBoolean("grant")) "" else " (ask again: ${step.optBoolean("askAgain", true)})"
  },
  "background" to { _ ->
    controller.pause().stop()
    // As a phone does on stop, the window is hidden (and shown again on resume).
    activity.window.decorView.visibility = View.INVISIBLE
    idle()
    "device app in background, counter listeners=${phone.counterListeners().size}"
  },
  "foreground" to { _ ->
    controller.restart().resume()
    activity.window.decorView.visibility = View.VISIBLE
    idle()
    "device app in foreground"
  },
  "healthRecords" to { step ->
    val list = step.optJSONArray("records")
    val now = Instant.now()
    val records = (0 until (list?.length() ?: 0)).map { index ->
      val record: JSONObject = list!!.getJSONObject(index)
      HealthConnectPlatformService.Steps(record.getLong("count"), now.minusSeconds(record.getLong("startMinutesAgo") * 60), now.minusSeconds(record.getLong("endMinutesAgo") * 60))
    }
    "health connect records=${phone.healthRecords(records).records.size}"
  },
  "healthScreenAnswer" to { step ->
    phone.screenAnswer = step.getBoolean("grant")
    "person will ${if (step.getBoolean("grant")) "allow" else "refuse"} on the Health Connect permission screen"
  },
  "stepsToday" to { step ->
    val function = step.getString("function")
    "call SystemSteps.$function(today) -> " + call("SystemSteps", function, stepsToday())
  },
  "openedScreen" to { _ ->
    val intent = shadowOf(activity).nextStartedActivity
    "device opened ${intent?.action} ${intent?.data ?: intent?.getStringExtra(Intent.EXTRA_PACKAGE_NAME) ?: ""}".trimEnd()
  },
  "rationale" to { _ ->
    val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(activity.packageName)
    val target = activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    val screen = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent).setup().get()
    val texts = textViews(screen.window.decorView)
    texts.filterIsInstance<Button>().single().performClick()
    "rationale ${screen.javaClass.simpleName}: \"${texts[0].text}\" text=${texts[1].text.length} chars button \"${texts[2].text}\" -> finishing=${screen.isFinishing}"
  },
)

private fun textViews(view: View): List<TextView> = when (view) {
  is TextView -> listOf(view)
  is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
  else -> emptyList()
}
