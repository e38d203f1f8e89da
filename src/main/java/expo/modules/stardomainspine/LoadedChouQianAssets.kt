/*
 * Bundles three animation frame sets and three bitmap textures into one immutable value that is
 * passed around as a unit.
 */
package expo.modules.stardomainspine

internal data class LoadedChouQianAssets(
  val idle: ChouQianAnimationFrames,
  val jieguo1: ChouQianAnimationFrames,
  val jieguo2: ChouQianAnimationFrames,
  val resultTexture: AndroidBitmapTexture,
  val scrimTexture: AndroidBitmapTexture,
  val shakeTexture: AndroidBitmapTexture,
)
