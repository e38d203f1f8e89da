/*
 * Names a texture by id, with its source uri and a premultiplied-alpha flag.
 */
package expo.modules.stardomaingamegl

data class GameGlTextureSpec(
    val id: String,
    val premultipliedAlpha: Boolean,
    val uri: String
)
