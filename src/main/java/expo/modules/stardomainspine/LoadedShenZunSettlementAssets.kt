/*
 * Keeps string-keyed timeline clips and sprite regions together with one bitmap texture.
 */
package expo.modules.stardomainspine

internal data class LoadedShenZunSettlementAssets(
  val clips: Map<String, ShenZunTimelineClip>,
  val regions: Map<String, ShenZunSpriteRegion>,
  val texture: AndroidBitmapTexture,
)
