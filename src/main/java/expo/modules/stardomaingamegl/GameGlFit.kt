/*
 * How the design size fits the surface; an absent or unknown wire value means CONTAIN.
 */
package expo.modules.stardomaingamegl

enum class GameGlFit {
  CONTAIN,
  COVER,
  STRETCH;

  companion object {
    fun fromWire(value: String?): GameGlFit = when (value?.trim()?.lowercase()) {
      "cover" -> COVER
      "stretch" -> STRETCH
      else -> CONTAIN
    }
  }
}
