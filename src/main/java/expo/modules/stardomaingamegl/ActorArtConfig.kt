/*
 * Actor art asset URIs and scale factors; gem and font are optional, rasterScale defaults to 3.
 */
package expo.modules.stardomaingamegl

data class ActorArtConfig(
    val defaultAvatarUri: String,
    val shieldUri: String,
    val soulUri: String,
    val gemUri: String?,
    val fontUri: String?,
    val rasterScale: Float = 3f,
    val designScale: Float = 1f,
    val fontScale: Float = 1f,
    val pixelRatio: Float = 1f,
)
