/*
 * Scene inputs: the active flag, the elapsed time, four result flags and a key.
 */
package expo.modules.stardomainspine

data class ChouQianSceneSpec(
  val active: Boolean = false,
  val elapsedMs: Float = 0f,
  val gameResult: IntArray = intArrayOf(0, 0, 0, 0),
  val key: String = "",
)
