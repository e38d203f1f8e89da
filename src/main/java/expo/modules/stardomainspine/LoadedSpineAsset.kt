/*
 * Carries one Spine animation with its skeleton data, texture atlas, layout and a float sample
 * phase, all fixed when it is built.
 */
package expo.modules.stardomainspine

import com.esotericsoftware.spine.Animation
import com.esotericsoftware.spine.SkeletonData

internal data class LoadedSpineAsset(
  val animation: Animation,
  val atlas: AndroidBitmapTextureAtlas,
  val layout: SpineLayout,
  val samplePhase: Float,
  val skeletonData: SkeletonData,
)
