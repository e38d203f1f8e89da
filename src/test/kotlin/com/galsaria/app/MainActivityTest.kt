/*
 * MainActivity as the app joins it: the splash screen, Expo's delegate and back presses.
 */
package com.galsaria.app

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.galsaria.app.start.Harness
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric runs these cases on the JVM with Android framework classes. Each case builds its own
 * Harness and works on that Harness's activity.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithTheSplashScreenAndExposWrappedDelegate() {
    val activity = Harness().activity
    // Registered while the activity had no window content yet.
    assertEquals(true, SplashScreenManager.registered[activity])
    // The cast throws ClassCastException unless the activity's delegate is Expo's wrapper, so this
    // line checks the wrapping as well as the values read through it.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals("main", wrapper.mainComponentName)
    assertTrue(wrapper.isNewArchitectureEnabled)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
  }

  @Test
  fun backPressFinishesAboveAndroid11() {
    val activity = Harness().activity
    // SDK_INT is left at the runner's level here, so a back press must finish the activity rather
    // than move its task.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressMovesTheTaskBackOnAndroid11() {
    val activity = Harness().activity
    // SDK_INT is a static field, so it is patched only around the call and restored in finally
    // even if onBackPressed throws. The assertions after the restore still see what the call did
    // at level R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // At R the activity stays open, and its task is moved to the back instead.
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }
}
