/*
 * Maps the wire string "duJie" to DU_JIE; any other value, including null, selects SHEN_ZUN.
 */
package expo.modules.stardomainspine

internal enum class GameCharacterSceneKind {
  DU_JIE,
  SHEN_ZUN;

  companion object {
    fun fromWireValue(value: String?): GameCharacterSceneKind {
      return when (value) {
        "duJie" -> DU_JIE
        else -> SHEN_ZUN
      }
    }
  }
}
