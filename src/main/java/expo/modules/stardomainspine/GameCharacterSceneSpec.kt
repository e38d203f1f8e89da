/*
 * Immutable description of one scene: its actors, flights, optional effect and settlement, and its
 * design width and height.
 */
package expo.modules.stardomainspine

internal data class GameCharacterSceneSpec(
  val actors: List<GameCharacterActorSpec>,
  val designHeight: Float,
  val designWidth: Float,
  val effect: GameCharacterEffectSpec?,
  val flights: List<GameCharacterFlightSpec>,
  val kind: GameCharacterSceneKind,
  val settlement: ShenZunSettlementEffectSpec?,
)
