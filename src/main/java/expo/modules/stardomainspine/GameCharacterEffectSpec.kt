/*
 * Immutable effect parameters: phase, per-realm x offsets, failed realm, and optional strike and
 * break timings.
 */
package expo.modules.stardomainspine

data class GameCharacterEffectSpec(
    val breakElapsedMs: Float?,
    val failedRealm: Int,
    val phase: String,
    val realmOffsetsX: List<Float>,
    val strikeElapsedMs: Float?,
    val strikeRealm: Int?,
)
