/*
 * Plays a start script: a JSON array of steps, each an object with "op". It prints one line per
 * result, error code and event. Host steps: call, mount, props, callView, unmount, wait,
 * screenshot, back; "{cacheDirectory}" in a call's string argument is the cache folder's file URI.
 * Device steps come from the device tables below.
 */
package com.galsaria.app.start

import org.json.JSONArray
import org.json.JSONObject

/** A device step: does what the device or a person would, and may print a line. */
typealias DeviceStep = Harness.(JSONObject) -> String?

/** The device steps, by op. */
val deviceSteps: Map<String, DeviceStep> = listOf<Map<String, DeviceStep>>(
  installerSteps,
  spineSteps,
  surfaceSteps,
  stepsSteps,
  dtsSteps,
  gameGlSteps,
).fold(emptyMap()) { all, table -> all + table }

class Script(private val harness: Harness, private val out: (String) -> Unit) {
  fun play(steps: JSONArray) {
    for (index in 0 until steps.length()) step(steps.getJSONObject(index))
  }

  private fun step(step: JSONObject) {
    val op = step.getString("op")
    val line: String? = with(harness) {
      when (op) {
        "call" -> "call ${step.getString("module")}.${step.getString("function")} -> " +
          call(step.getString("module"), step.getString("function"), *args(step))
        "mount" -> {
          mount(step.getString("id"), step.getString("module"), props(step), step.optInt("width", Harness.MATCH), step.optInt("height", Harness.MATCH))
          "mounted ${step.getString("id")}"
        }
        "props" -> setProps(step.getString("id"), props(step)).let { null }
        "callView" -> "callView ${step.getString("id")}.${step.getString("function")} -> " +
          callView(step.getString("id"), step.getString("function"), *args(step))
        "unmount" -> unmount(step.getString("id")).let { "unmounted ${step.getString("id")}" }
        "wait" -> waitMs(step.getLong("ms")).let { null }
        "screenshot" -> screenshot(step.getString("path")).let { "screenshot ${step.getString("path")} ${it.width}x${it.height}" }
        "back" -> {
          activity.onBackPressed()
          idle()
          "back finishing=${activity.isFinishing}"
        }
        else -> (deviceSteps[op] ?: throw IllegalArgumentException("Unknown step $op"))(this, step)
      }
    }
    if (line != null) out(line)
  }

  private fun args(step: JSONObject): Array<Any?> {
    val args = step.optJSONArray("args") ?: JSONArray()
    // "{cacheDirectory}" stands for the cache folder's file URI, as Expo's FileSystem.cacheDirectory.
    val cache = "${android.net.Uri.fromFile(harness.activity.cacheDir)}/"
    return Array(args.length()) {
      args.opt(it).let { value -> if (value == JSONObject.NULL) null else (value as? String)?.replace("{cacheDirectory}", cache) ?: value }
    }
  }

  private fun props(step: JSONObject): Map<String, Any?> {
    val props = step.optJSONObject("props") ?: return emptyMap()
    return props.keys().asSequence().associateWith { key -> props.get(key).let { if (it == JSONObject.NULL) null else it } }
  }
}
