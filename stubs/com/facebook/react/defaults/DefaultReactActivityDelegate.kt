/*
 * Stand-in for React Native's default delegate: it keeps the fabric flag and otherwise behaves as
 * the plain delegate.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName)
