/*
 * Describes one realm: the realm and glyph origins, horizontal mirroring, whether it failed, and
 * its start time.
 */
package expo.modules.stardomainspine

internal data class ShenZunSettlementRealmSpec(
  val failed: Boolean,
  val glyphOriginX: Float,
  val glyphOriginY: Float,
  val mirrorX: Boolean,
  val realmOriginX: Float,
  val realmOriginY: Float,
  val startMs: Float,
)
