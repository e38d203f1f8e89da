/*
 * Holds five game character skeleton assets together; the data class's generated equals and copy
 * cover all five properties.
 */
package expo.modules.stardomainspine

internal data class LoadedGameCharacterAssets(
  val ambient: GameCharacterSkeletonAsset,
  val flight: GameCharacterSkeletonAsset,
  val lightning: GameCharacterSkeletonAsset,
  val player: GameCharacterSkeletonAsset,
  val shield: GameCharacterSkeletonAsset,
)
