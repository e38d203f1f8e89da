/*
 * The phases of one da-tao-sheng round, in timeline order, with the lower-case names that
 * JavaScript sends.
 */
package expo.modules.stardomainspine

enum class DtsPhase {
  JOINING,
  BETTING,
  WARNING,
  HUNT,
  RESULT;

  companion object {
    // An unknown or missing name falls back to BETTING, the render state's default phase.
    fun fromWireValue(value: String?): DtsPhase =
      entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: BETTING
  }
}
