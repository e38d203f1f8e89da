/*
 * SystemSteps on the phone's step counter, reached through the registry as the app joins it: one
 * test per job (status, asking, settings screen, reading, stopping, the rationale screen), then
 * the read's date checks and error paths.
 */
package expo.modules.systemsteps

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import com.galsaria.app.start.Harness
import com.galsaria.app.start.Outcome
import com.galsaria.app.start.phone
import com.galsaria.app.start.stepsToday
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new instance, and so a new Harness, activity and preferences file.
 */
@RunWith(RobolectricTestRunner::class)
class SystemStepsTest {
  /**
   * Reads phone as soon as the harness exists, so whatever that access sets up is in place before
   * the first call.
   */
  private val h = Harness().also { it.phone }

  private fun call(function: String, vararg args: Any?): Outcome = h.call("SystemSteps", function, *args)
  private fun prefs() = h.activity.getSharedPreferences("system_steps_permissions", 0)
  /**
   * An error leaves value null, so the cast fails the test at once.
   */
  private fun read(function: String): Map<*, *> = call(function, stepsToday()).value as Map<*, *>

  /** A counter with the motion permission granted; [boot] sets the boot count first. */
  private fun readyCounter(boot: Int? = null) {
    // The boot count is written only when given.
    if (boot != null) Settings.Global.putInt(h.activity.contentResolver, Settings.Global.BOOT_COUNT, boot)
    h.phone.addCounter()
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, true)
  }

  @Test
  fun getStatusFollowsCounterAndGrant() {
    // With no counter and no Health Connect setup there is nothing to read from.
    assertEquals("unavailable", call("getStatus").value)
    h.phone.addCounter()
    assertEquals("permission-required", call("getStatus").value)
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, true)
    assertEquals("ready", call("getStatus").value)
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, false)
    h.phone.permissionAnswer = false to false
    call("requestAccess", false, true)
    // After a refused ask with the grant revoked, the status turns to denied.
    assertEquals("permission-denied", call("getStatus").value)
  }

  @Test
  fun requestAccessAsksForTheCounterPermission() {
    h.phone.addCounter()
    h.phone.permissionAnswer = false to true
    assertEquals("permission-denied", call("requestAccess", false, true).value)
    // The refusal is remembered: asked and lastCounter are both stored true.
    assertTrue(prefs().getBoolean("asked", false))
    assertTrue(prefs().getBoolean("lastCounter", false))
    // Automatic calls stop asking once asked; the status is returned as it is.
    assertEquals("counter-permission-required", call("requestAccess", true, true).value)
    // No activity was started for a result, so the automatic call opened no permission dialog.
    assertNull(shadowOf(h.activity).peekNextStartedActivityForResult())
    h.phone.permissionAnswer = true to true
    assertEquals("ready", call("requestAccess", false, false).value)
  }

  @Test
  fun secondRequestWhileOneRunsIsBusy() {
    h.phone.addCounter()
    // The registry is called directly, so the future stays unsettled while the ask waits for an
    // answer.
    val first = h.appContext.registry.call("SystemSteps", "requestAccess", listOf(false, true))
    h.waitMs(100)
    assertEquals("ERR_STEPS_BUSY", call("requestAccess", false, true).code)
    // While the first request runs, a second ask and a read both fail with ERR_STEPS_BUSY.
    assertEquals("ERR_STEPS_BUSY", call("readToday", stepsToday()).code)
    h.phone.permissionAnswer = true to true
    assertEquals("ready", h.await(first).value)
  }

  @Test
  fun openPermissionSettingsShowsTheAppDetails() {
    assertNull(call("openPermissionSettings", true).code)
    val opened = shadowOf(h.activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
    assertEquals("package:com.galsaria.app", opened.dataString)
    h.appContext.currentActivity = null
    // With no current activity there is nothing to start the screen from, so the call fails.
    assertEquals("ERR_STEPS_READ", call("openPermissionSettings", false).code)
  }

  @Test
  fun readTodayCountsTheCounterAcrossModuleInstances() {
    readyCounter(boot = 3)
    h.phone.sendReading(1500f, ageMs = 2000)
    val first = read("readToday")
    // sampledAt is dropped through the minus operator below, since it depends on when the reading
    // came.
    assertEquals(mapOf("date" to stepsToday(), "steps" to 1500, "source" to "ANDROID_SENSOR", "canTryCounter" to false), first - "sampledAt")
    h.phone.sendReading(1540f)
    // Within one boot the growth of 40 is added, so 1500 becomes 1540.
    assertEquals(1540, read("readTodayIfAuthorized")["steps"])
    // The app starts again: a new module instance without a readable boot count keeps the saved total.
    h.controller.pause().stop().destroy()
    // The first harness is gone; the boot count is written as -1 before the next one starts.
    Settings.Global.putInt(h.activity.contentResolver, Settings.Global.BOOT_COUNT, -1)
    val next = Harness()
    next.phone.sendReading(200f)
    // The new instance's first reading, 200, is below the saved 1540, so it adds nothing and the
    // total stays 1540.
    assertEquals(1540, (next.call("SystemSteps", "readTodayFromCounter", stepsToday()).value as Map<*, *>)["steps"])
    next.phone.sendReading(260f)
    // The next reading grows by 60 over 200, so the total becomes 1600.
    assertEquals(1600, (next.call("SystemSteps", "readCounterIfAuthorized", stepsToday()).value as Map<*, *>)["steps"])
  }

  @Test
  fun readFailsWithoutPermissionCounterOrReading() {
    assertEquals("ERR_STEPS_UNAVAILABLE", call("readToday", stepsToday()).code)
    h.phone.addCounter()
    assertEquals("ERR_STEPS_SENSOR_PERMISSION", call("readTodayIfAuthorized", stepsToday()).code)
    // Both IfAuthorized variants fail without the motion permission instead of asking.
    assertEquals("ERR_STEPS_SENSOR_PERMISSION", call("readCounterIfAuthorized", stepsToday()).code)
    h.phone.grant(Manifest.permission.ACTIVITY_RECOGNITION, true)
    // No reading within 12 s.
    assertEquals("ERR_STEPS_SENSOR_NO_DATA", call("readToday", stepsToday()).code)
  }

  @Test
  fun readChecksTheDate() {
    readyCounter(boot = 1)
    val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    // Yesterday, tomorrow, slashes, an unpadded date with trailing text and a word are each
    // rejected.
    for (date in listOf(today.minusDays(1).toString(), today.plusDays(1).toString(), today.toString().replace("-", "/"), "${today.year}-${today.monthValue}-${today.dayOfMonth}x", "today", "")) {
      // The date is the assertion message, so a failure names the case.
      assertEquals(date, "ERR_STEPS_DATE", call("readTodayFromCounter", date).code)
    }
  }

  @Test
  fun backgroundAndDestroyStopTheCounter() {
    readyCounter(boot = 2)
    h.phone.sendReading(10f)
    read("readToday")
    // A read registers one listener on the counter, pausing removes it and a read after resume
    // registers it again.
    assertEquals(1, h.phone.counterListeners().size)
    h.controller.pause()
    assertEquals(0, h.phone.counterListeners().size)
    h.controller.resume()
    read("readToday")
    assertEquals(1, h.phone.counterListeners().size)
    h.controller.pause().stop().destroy()
    // idle runs the main-looper work left by destroy before the listeners are counted.
    h.idle()
    assertEquals(0, h.phone.counterListeners().size)
  }

  @Test
  fun rationaleScreenShowsAndCloses() {
    val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(h.activity.packageName)
    // The intent must resolve within the app's package to the rationale activity; !! fails if
    // nothing matches.
    val info = h.activity.packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals(StepsPermissionRationaleActivity::class.java.name, info.name)
    val screen = Robolectric.buildActivity(StepsPermissionRationaleActivity::class.java, intent).setup().get()
    // single fails unless exactly one Button carries that label.
    val button = screen.window.decorView.findViewsWithText("返回").filterIsInstance<Button>().single()
    assertEquals(1, screen.window.decorView.findViewsWithText("步数使用说明").size)
    assertFalse(screen.isFinishing)
    button.performClick()
    assertTrue(screen.isFinishing)
  }

  /**
   * Wraps the platform call, which fills a given list, so that it returns a new list of matching
   * views.
   */
  private fun android.view.View.findViewsWithText(text: String) =
    ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }

  /**
   * Drops one key from a map, so results can be compared without a field that varies.
   */
  private operator fun Map<*, *>.minus(key: String) = filterKeys { it != key }
}
