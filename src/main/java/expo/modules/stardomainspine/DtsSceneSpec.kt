/*
 * Immutable scene description, keyed by roundKey, listing members, spectators, the optional own
 * entry and the ghost's route.
 */
package expo.modules.stardomainspine

data class DtsSceneSpec(
    val configuredAtNanos: Long,
    val ghostRoute: List<DtsPoint>,
    val members: List<DtsMemberSpec>,
    val own: DtsOwnSpec?,
    val roundKey: String,
    val spectators: List<DtsSpectatorSpec>,
    val ghostAttackFacing: Int = 0,
    val ghostHitPoint: DtsPoint? = null,
)
