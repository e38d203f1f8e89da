/*
 * The host's and the device's part of a run: launches MainActivity under Robolectric, reaches the
 * modules through the Expo stand-in's registry, mounts their views into the activity, lets time
 * pass on the main looper and in real time together, and saves the window as a PNG. Events of the
 * mounted views are printed (and kept) as they arrive, and so are the errors of their prop setters.
 */
package com.galsaria.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactActivity
import com.galsaria.app.MainActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** A call's JavaScript value, or its error code and message. */
data class Outcome(val value: Any?, val code: String? = null, val message: String? = null) {
  override fun toString() = if (code != null) "!$code $message" else json(value)
}

class Harness(private val out: (String) -> Unit = {}) {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity get() = controller.get()
  val appContext: AppContext = ((activity as ReactActivity).reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  val views = LinkedHashMap<String, View>()
  val events = CopyOnWriteArrayList<Pair<String, String>>()

  init {
    // A display's vsync comes as time passes (15 ms apart), not at once whenever a frame is asked.
    ShadowChoreographer.setPaused(true)
    appContext.onEvent = { view, name, payload ->
      val id = id(view)
      val line = "event $id $name ${json(payload)}"
      events += id to "$name ${json(payload)}"
      out(line)
    }
    appContext.onPropError = { view, prop, error -> out("error ${id(view)} $prop: ${error.message}") }
  }

  fun call(module: String, function: String, vararg args: Any?): Outcome = await(appContext.registry.call(module, function, args.toList()))

  fun mount(id: String, module: String, props: Map<String, Any?> = emptyMap(), width: Int = MATCH, height: Int = MATCH): View {
    val view = appContext.registry.createView(module, activity)
    views[id] = view
    appContext.registry.setProps(view, props)
    root().addView(view, FrameLayout.LayoutParams(width, height))
    idle()
    return view
  }

  fun setProps(id: String, props: Map<String, Any?>) {
    appContext.registry.setProps(view(id), props)
    idle()
  }

  fun callView(id: String, function: String, vararg args: Any?): Outcome =
    await(appContext.registry.callView(view(id), function, args.toList()))

  fun unmount(id: String) {
    val view = views.remove(id) ?: throw IllegalArgumentException("No view $id")
    root().removeView(view)
    appContext.registry.destroyView(view)
    idle()
  }

  fun view(id: String): View = views[id] ?: throw IllegalArgumentException("No view $id")

  private fun id(view: View) = views.entries.firstOrNull { it.value === view }?.key ?: "?"

  /** Lets [ms] pass on the main looper's clock and in real time, in small slices. */
  fun waitMs(ms: Long) {
    var left = ms
    while (left > 0) {
      val slice = minOf(left, 10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
      Thread.sleep(slice)
      left -= slice
    }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper until the call settles; its clock runs ahead of real time (timers fire). */
  fun await(future: CompletableFuture<Any?>, limitMs: Long = 60_000): Outcome {
    var waited = 0L
    while (!future.isDone && waited < limitMs) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(1)
      waited += 10
    }
    if (!future.isDone) return Outcome(null, "TIMEOUT", "no answer in $limitMs ms")
    return try {
      Outcome(future.get())
    } catch (error: ExecutionException) {
      val cause = error.cause
      Outcome(null, (cause as? CodedException)?.code ?: "ERR_UNEXPECTED", cause?.message)
    }
  }

  /** Draws the window into a bitmap; saved as a PNG when [path] is given. */
  fun screenshot(path: String? = null): Bitmap {
    idle()
    val window = activity.window.decorView
    val bitmap = Bitmap.createBitmap(maxOf(window.width, 1), maxOf(window.height, 1), Bitmap.Config.ARGB_8888)
    window.draw(Canvas(bitmap))
    if (path != null) File(path).absoluteFile.apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
  }

  private fun root() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  companion object {
    const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
  }
}

/** A JavaScript value as one line of JSON. */
fun json(value: Any?): String = when (value) {
  null -> "null"
  is String -> JSONObject.quote(value)
  is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { JSONObject.wrap(jsonable(it.value)) }).toString()
  is Iterable<*> -> JSONArray(value.map { jsonable(it) }).toString()
  else -> JSONObject.wrap(value)?.toString() ?: value.toString()
}

private fun jsonable(value: Any?): Any? = when (value) {
  is Map<*, *> -> JSONObject(json(value))
  is Iterable<*> -> JSONArray(json(value))
  else -> value
}
