/*
 * Tracks today's phone step total by listening to the hardware step counter on the main looper and
 * persisting its state in shared preferences. Each sensor callback feeds the raw cumulative value
 * into CounterDay.observe, records the local day it saw and completes any pending wait. read
 * registers the listener on first use, suspends until a reading for the requested day arrives,
 * then saves and returns the step total. stop unregisters the listener, clears the seen day and
 * wakes any waiting read so that read fails.
 */
package expo.modules.systemsteps

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal class PhoneStepCounter(private val context: Context, private val zone: ZoneId) : SensorEventListener {
  private val manager = context.getSystemService(SensorManager::class.java)
  private val prefs = context.getSharedPreferences("system_steps_counter", Context.MODE_PRIVATE)
  private val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
  /**
   * Boot key is the system boot count when it can be read, otherwise a random value, so each new
   * instance then looks like a different boot from the saved one.
   */
  private val boot = if (bootCount >= 0) bootCount.toString() else UUID.randomUUID().toString()
  private val main = Handler(Looper.getMainLooper())
  private var current = CounterDay(
    prefs.getString("date", "").orEmpty(),
    prefs.getString("boot", "").orEmpty(),
    prefs.getLong("raw", 0),
    prefs.getLong("steps", 0)
  )
  private var observedDay: String? = null
  private var waiting: CompletableDeferred<Unit>? = null
  private var registered = false
  private var lastSavedSteps = current.steps

  val available: Boolean
    get() = (manager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))

  suspend fun read(day: String): Long {
    if (!registered) {
      val sensorManager = manager ?: fail("ERR_STEPS_UNAVAILABLE")
      val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: fail("ERR_STEPS_UNAVAILABLE")
      registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, main)
      if (!registered) fail("ERR_STEPS_SENSOR_NO_DATA")
    }
    if (observedDay != day) {
      val signal = CompletableDeferred<Unit>()
      waiting = signal
      try {
        // Waits up to 12 seconds for a callback or stop to complete the signal; on timeout, read
        // fails with the no-data code.
        if (withTimeoutOrNull(12_000) { signal.await() } == null) fail("ERR_STEPS_SENSOR_NO_DATA")
      } finally {
        waiting = null
      }
    }
    // This check is needed after waiting because stop also completes the signal but leaves
    // observedDay null, and the stored day may not match the requested one.
    if (observedDay != day || current.date != day) fail("ERR_STEPS_SENSOR_NO_DATA")
    save()
    if (current.steps == 0L) fail("ERR_STEPS_SENSOR_BASELINE")
    return current.steps
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (!registered) return
    val rawValue = event.values.firstOrNull() ?: return
    if (!rawValue.isFinite() || rawValue < 0f || rawValue > Long.MAX_VALUE.toFloat()) return
    val now = Instant.now()
    // The event timestamp is treated as elapsed-realtime nanoseconds, so its age is subtracted
    // from the wall clock; an event 2 seconds old is dated now minus 2 s.
    val capturedAt = now.minusNanos((SystemClock.elapsedRealtimeNanos() - event.timestamp).coerceAtLeast(0))
    val capturedDay = capturedAt.atZone(zone).toLocalDate().toString()
    val day = now.atZone(zone).toLocalDate().toString()
    // Ignore readings that were captured on an earlier day
    if (capturedDay != day) return
    // True when the device booted today, so the raw counter only holds today's steps
    val bootedToday = bootCount >= 0 &&
      now.minusMillis(SystemClock.elapsedRealtime()).atZone(zone).toLocalDate().toString() == day
    val next = current.observe(day, boot, rawValue.toLong(), bootedToday)
    val changed = day != current.date || boot != current.boot || next.raw < current.raw
    current = next
    // Saves at once on a new day, a different boot or a counter drop; otherwise it saves only
    // after 32 more steps since the last save, so after a save at 100 the next write comes at 132
    // or later.
    if (changed || next.steps - lastSavedSteps >= 32) save()
    observedDay = day
    waiting?.complete(Unit)
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  fun stop() {
    // Callable from any thread; it reposts itself to the main looper so it never runs at the same
    // time as onSensorChanged, which also reads and writes registered and current.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post { stop() }
      return
    }
    if (!registered) return
    manager?.unregisterListener(this)
    registered = false
    observedDay = null
    save()
    waiting?.complete(Unit)
  }

  private fun save() {
    lastSavedSteps = current.steps
    prefs.edit()
      .putString("date", current.date)
      .putString("boot", current.boot)
      .putLong("raw", current.raw)
      .putLong("steps", current.steps)
      .apply()
  }

  private fun fail(code: String): Nothing = throw CodedException(code, code, null)
}
