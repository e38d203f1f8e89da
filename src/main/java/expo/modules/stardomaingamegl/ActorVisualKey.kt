/*
 * Data-class equality covers exactly the actor fields that visualKey copies.
 */
package expo.modules.stardomaingamegl

internal data class ActorVisualKey(
  val avatarUri: String?,
  val nickname: String,
  val self: Boolean,
  val hidden: Boolean,
  val investedText: String?,
)
