/*
 * Pairs a texture atlas with Spine skeleton data, so the two are passed around together.
 */
package expo.modules.stardomainspine

import com.esotericsoftware.spine.SkeletonData

data class GameCharacterSkeletonAsset(
  val atlas: AndroidBitmapTextureAtlas,
  val skeletonData: SkeletonData,
)
