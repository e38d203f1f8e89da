/*
 * The own player: its room, the route it travels to its target, and how far into that travel it
 * was when the scene was configured (null when it already stands at the target).
 */
package expo.modules.stardomainspine

data class DtsOwnSpec(
  val roomIndex: Int,
  val route: List<DtsPoint>,
  val target: DtsPoint,
  val travelElapsedMs: Float?,
)
