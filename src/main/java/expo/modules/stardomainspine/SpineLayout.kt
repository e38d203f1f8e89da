/*
 * Lists the layout kinds that a Spine scene spec can choose from.
 */
package expo.modules.stardomainspine

enum class SpineLayout {
  FLIGHT,
  ICON,
  MINER
}
