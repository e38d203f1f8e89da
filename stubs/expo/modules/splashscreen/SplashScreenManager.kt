/*
 * Stand-in for expo-splash-screen: it shows nothing and records each activity it was registered on,
 * with whether that activity had no window content yet (a splash screen must come before it).
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  val registered = mutableMapOf<Activity, Boolean>()

  fun registerOnActivity(activity: Activity) {
    registered[activity] = activity.window.peekDecorView() == null
  }
}
