/*
 * One round member: its room, the route it walks in along (from joinedAtMs on the round timeline,
 * or from entranceElapsedMs at the scene's configure time) and its standing point in the room.
 * A transient-only member shows only while it walks in.
 */
package expo.modules.stardomainspine

data class DtsMemberSpec(
  val key: String,
  val roomIndex: Int,
  val transientOnly: Boolean,
  val animationOffsetMs: Float,
  val joinedAtMs: Float,
  val entranceElapsedMs: Float?,
  val route: List<DtsPoint>,
  val target: DtsPoint,
)
