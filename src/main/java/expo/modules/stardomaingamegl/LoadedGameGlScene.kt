/*
 * Pairs a scene spec with its bitmap textures. disposeBitmaps skips bitmaps that are already
 * recycled, so calling it again is harmless.
 */
package expo.modules.stardomaingamegl

internal class LoadedGameGlScene(
  val spec: GameGlSceneSpec,
  val textures: Map<String, GameGlTextureBitmap>,
) {
  fun disposeBitmaps() {
    textures.values.forEach { texture ->
      if (!texture.bitmap.isRecycled) texture.bitmap.recycle()
    }
  }
}
