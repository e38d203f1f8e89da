/*
 * Spine's atlas attachment loader over an AndroidBitmapTextureAtlas: region and mesh attachments
 * take their regions, and so their bitmap textures, from that atlas.
 */
package expo.modules.stardomainspine

import com.esotericsoftware.spine.attachments.AtlasAttachmentLoader

class AndroidBitmapAtlasAttachmentLoader(atlas: AndroidBitmapTextureAtlas) : AtlasAttachmentLoader(atlas)
