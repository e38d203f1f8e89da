/*
 * Holds one Spine playback request; key joins atlas URI, skeleton URI and format with newlines,
 * leaving out animation, timing and skin.
 */
package expo.modules.stardomaingamegl

internal data class RuntimeSpine(
  val atlasUri: String,
  val skeletonUri: String,
  val animation: String,
  val startMs: Double,
  val loop: Boolean,
  val speed: Float,
  val format: String = "binary",
  val skin: String? = null,
  val playbackMode: String = "legacy"
) {
  val key: String
    get() = "$atlasUri\n$skeletonUri\n$format"
}
