/*
 * Per-node values from stateJson that replace the scene's own; null leaves the node's value.
 */
package expo.modules.stardomaingamegl

data class GameGlNodeOverride(
  val alpha: Float?,
  val frameRow: Int?,
  val rotation: Float?,
  val visible: Boolean?,
  val x: Float?,
  val y: Float?,
)
