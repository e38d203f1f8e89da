/*
 * Picks how an actor is anchored; parsing maps exactly "foot" to FOOT and anything else, null
 * included, to ORIGIN.
 */
package expo.modules.stardomainspine

enum class GameCharacterAnchorMode {
  ORIGIN,
  FOOT;

  companion object {
    fun fromWireValue(value: String?) = if (value == "foot") FOOT else ORIGIN
  }
}
