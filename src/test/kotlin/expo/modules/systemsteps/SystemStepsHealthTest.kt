/*
 * SystemSteps through Health Connect (the real client on the platform service stand-in), reached
 * through the registry as the app joins it: one test per job (status, asking on Health Connect's
 * screen, reading today's sum, the settings screen), then the accessStatus order after refusals.
 */
package expo.modules.systemsteps

import android.Manifest
import android.provider.Settings
import com.galsaria.app.start.Harness
import com.galsaria.app.start.Outcome
import com.galsaria.app.start.phone
import com.galsaria.app.start.stepsToday
import healthconnect.HealthConnectPlatformService.Steps
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * JUnit builds a new instance for each test, so each test gets its own Harness, activity and
 * preferences file.
 */
@RunWith(RobolectricTestRunner::class)
class SystemStepsHealthTest {
  private val h = Harness()
  /**
   * The Health Connect read permission for steps; the status and read tests switch on granting or
   * revoking it.
   */
  private val readSteps = "android.permission.health.READ_STEPS"

  private fun call(function: String, vararg args: Any?): Outcome = h.call("SystemSteps", function, *args)
  /**
   * The module's asking record (mode 0 is private); these tests read and write its healthDenials
   * and lastCounter keys.
   */
  private fun prefs() = h.activity.getSharedPreferences("system_steps_permissions", 0)

  @Test
  fun getStatusFollowsTheHealthConnectGrant() {
    // Health Connect is set up with no records and no counter exists, so the status turns only on
    // the READ_STEPS grant.
    h.phone.healthRecords(emptyList())
    assertEquals("permission-required", call("getStatus").value)
    h.phone.grant(readSteps, true)
    assertEquals("ready", call("getStatus").value)
  }

  @Test
  fun requestAccessAsksOnHealthConnectsScreen() {
    h.phone.healthRecords(emptyList())
    h.phone.screenAnswer = false
    // Refused once without a counter: the status computed again gives Health Connect one more ask.
    assertEquals("permission-required", call("requestAccess", false, false).value)
    // One refusal is counted; getBoolean defaults to true here, so reading false back proves
    // lastCounter was written.
    assertEquals(1, prefs().getInt("healthDenials", 0))
    assertFalse(prefs().getBoolean("lastCounter", true))
    h.phone.screenAnswer = true
    assertEquals("ready", call("requestAccess", false, false).value)
    // A granted ask removes the key instead of setting it to zero.
    assertFalse(prefs().contains("healthDenials"))
  }

  @Test
  fun readTodaySumsTodaysRecords() {
    val zone = ZoneId.of("Asia/Shanghai")
    val now = Instant.now()
    val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
    // Half the time since midnight, in whole seconds. At 10:00, half is 5 h: the 700 record (02:30
    // to 05:00) counts fully, the 400 record (19:00 the day before to 05:00) is half before
    // midnight and gives 200, the 5000 record ended yesterday and the 3000 record lies after now,
    // so the sum is 900.
    val half = Duration.between(midnight, now).dividedBy(2).truncatedTo(ChronoUnit.SECONDS)
    h.phone.healthRecords(listOf(
      Steps(700, midnight.plus(half.dividedBy(2)), midnight.plus(half)),
      // Half of this one falls before midnight.
      Steps(400, midnight.minus(half), midnight.plus(half)),
      Steps(5000, midnight.minus(Duration.ofHours(20)), midnight.minus(Duration.ofHours(19))),
      Steps(3000, now.plusSeconds(600), now.plusSeconds(1200))
    ))
    // Without the grant, the IfAuthorized variant fails with a code instead of asking.
    assertEquals("ERR_STEPS_PERMISSION", call("readTodayIfAuthorized", stepsToday()).code)
    h.phone.addCounter()
    // Once a counter exists, the same missing grant gives a different code.
    assertEquals("ERR_STEPS_COUNTER_OPTION", call("readTodayIfAuthorized", stepsToday()).code)
    h.phone.grant(readSteps, true)
    val read = call("readToday", stepsToday()).value as Map<*, *>
    // Health Connect found steps, so canTryCounter stays false even though a counter exists.
    assertEquals(listOf(900, "ANDROID_HEALTH", false), listOf(read["steps"], read["source"], read["canTryCounter"]))
  }

  @Test
  fun counterWinsOverAHealthConnectZero() {
    Settings.Global.putInt(h.activity.contentResolver, Settings.Global.BOOT_COUNT, 4)
    h.phone.healthRecords(emptyList())
    h.phone.grant(readSteps, true)
    h.phone.addCounter()
    // A zero from Health Connect with a counter present reports canTryCounter true.
    assertEquals(true, (call("readTodayIfAuthorized", stepsToday()).value as Map<*, *>)["canTryCounter"])
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, true)
    h.phone.sendReading(321f)
    val read = call("readToday", stepsToday()).value as Map<*, *>
    // With the motion permission granted and a reading sent, readToday answers from the sensor
    // instead of the zero.
    assertEquals(listOf(321, "ANDROID_SENSOR"), listOf(read["steps"], read["source"]))
  }

  @Test
  fun openPermissionSettingsShowsHealthConnectsScreenForTheApp() {
    h.phone.healthRecords(emptyList())
    h.phone.screenAnswer = false
    // A refused ask comes first; the settings call then opens Health Connect's permission screen,
    // not the app details screen.
    call("requestAccess", false, false)
    call("openPermissionSettings", false)
    val opened = shadowOf(h.activity).nextStartedActivity
    assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", opened.action)
    assertEquals("com.galsaria.app", opened.getStringExtra("android.intent.extra.PACKAGE_NAME"))
  }

  /** The accessStatus order after Health Connect refusals, with and without an askable counter. */
  @Test
  fun accessStatusOrderAfterRefusals() {
    h.phone.healthRecords(emptyList())
    fun status(denials: Int): Any? {
      // commit writes the count before getStatus runs, so each status sees exactly the given
      // number of refusals.
      prefs().edit().putInt("healthDenials", denials).commit()
      return call("getStatus").value
    }
    assertEquals("permission-required", status(1))
    // Without a counter, one refusal still leaves an ask and two mean denied.
    assertEquals("permission-denied", status(2))
    h.phone.addCounter()
    // While the counter can still be asked, the status asks for it whatever the Health Connect
    // count.
    assertEquals("counter-permission-required", status(1))
    assertEquals("counter-permission-required", status(2))
    // The counter refused for good: one more Health Connect ask after one refusal, then none.
    h.phone.permissionAnswer = false to false
    call("requestAccess", false, true)
    assertEquals("permission-required", status(1))
    assertEquals("permission-denied", status(2))
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, true)
    // A granted counter makes the status ready even after two Health Connect refusals.
    assertEquals("ready", status(2))
  }
}
