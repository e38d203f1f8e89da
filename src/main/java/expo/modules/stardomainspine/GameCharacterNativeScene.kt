/*
 * Looks up a named animation in an asset's skeleton data and throws IllegalStateException when it
 * is absent.
 */
package expo.modules.stardomainspine

import com.esotericsoftware.spine.Animation

private fun requireAnimation(asset: GameCharacterSkeletonAsset, name: String): Animation {
  return checkNotNull(asset.skeletonData.findAnimation(name)) {
    "Missing Spine animation $name"
  }
}
