/*
 * Stand-in for React Native's new-architecture switches; the app is built with fabric on.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true
}
