/*
 * The start: `-Dscript=FILE` names a JSON script (see README) that is played against MainActivity
 * running under Robolectric, with the app's modules registered through the Expo stand-in.
 */
package com.galsaria.app.start

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun run() {
    val path = System.getProperty("script") ?: throw IllegalArgumentException("Name a script with -Dscript=FILE")
    val out: (String) -> Unit = { line -> synchronized(System.out) { println(line) } }
    val harness = Harness(out)
    out("started ${harness.activity.javaClass.simpleName} modules=${harness.appContext.registry.names}")
    Script(harness, out).play(JSONArray(File(path).readText()))
  }
}
