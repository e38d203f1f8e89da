/*
 * Stand-in for React Native's ReactActivityDelegate: the JavaScript bundle is not part of this
 * project, so onCreate attaches a plain root view that native views are mounted into.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onResume() {}

  open fun onPause() {}

  open fun onDestroy() {}

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

  open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

  /** True when JavaScript handled the press; there is no JavaScript here. */
  open fun onBackPressed(): Boolean = false
}
