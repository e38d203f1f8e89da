/*
 * Describes one Spine scene: its asset paths, animation name, layout and sample phase.
 */
package expo.modules.stardomainspine

internal data class SpineAssetSpec(
  val animation: String,
  val atlasPath: String,
  val jsonPath: String,
  val layout: SpineLayout,
  val samplePhase: Float = 0f
)
