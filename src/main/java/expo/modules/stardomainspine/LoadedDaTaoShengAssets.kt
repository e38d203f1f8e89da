/*
 * Groups five skeleton assets into one immutable value, so all five are supplied together when it
 * is built.
 */
package expo.modules.stardomainspine

internal data class LoadedDaTaoShengAssets(
  val ghost: DaTaoShengSkeletonAsset,
  val otherPlayer: DaTaoShengSkeletonAsset,
  val ownPlayer: DaTaoShengSkeletonAsset,
  val warning: DaTaoShengSkeletonAsset,
  val damage: DaTaoShengSkeletonAsset,
)
