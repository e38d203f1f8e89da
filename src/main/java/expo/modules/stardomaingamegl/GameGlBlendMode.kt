/*
 * How a sprite blends over what is below it; an absent or unknown wire value means NORMAL.
 */
package expo.modules.stardomaingamegl

enum class GameGlBlendMode {
  NORMAL,
  ADDITIVE;

  companion object {
    fun fromWire(value: String?): GameGlBlendMode =
      if (value?.trim()?.lowercase() == "additive") ADDITIVE else NORMAL
  }
}
