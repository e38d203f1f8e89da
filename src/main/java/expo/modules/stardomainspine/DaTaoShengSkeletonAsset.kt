/*
 * Holds a bitmap texture and animation frames keyed by name.
 */
package expo.modules.stardomainspine

internal data class DaTaoShengSkeletonAsset(
  val texture: AndroidBitmapTexture,
  val animations: Map<String, ChouQianAnimationFrames>,
)
