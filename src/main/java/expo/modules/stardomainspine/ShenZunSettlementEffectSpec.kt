/*
 * Names an effect and its phase, gives its elapsed time, and lists a spec for each realm.
 */
package expo.modules.stardomainspine

internal data class ShenZunSettlementEffectSpec(
  val elapsedMs: Float,
  val key: String,
  val phase: String,
  val realms: List<ShenZunSettlementRealmSpec>,
)
