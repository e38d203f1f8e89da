/*
 * Stands in for the native library gamegl_spine, the Spine 3.8 runtime behind
 * expo.modules.stardomaingamegl.RuntimeSpineBridge: a Robolectric shadow of the bridge's external
 * functions (registered in robolectric.properties; Robolectric also turns the bridge's
 * System.loadLibrary into a no-op) that hands each call on to spine-libgdx 3.8.55.1, relocated to
 * com.esotericsoftware.spine38 by build/spine38. Handles are keys into a table of loaded skeleton
 * data and skeleton instances. The runtime's node space is y-down, so skeletons are posed with
 * scaleY -1; vertices come out as an unindexed triangle list in draw order, clipping attachments
 * applied, 9 floats each: x, y, u, v, straight r, g, b, a, and 1 for additive slots.
 */
package com.galsaria.spine

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.TextureData
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData
import com.esotericsoftware.spine38.Animation
import com.esotericsoftware.spine38.AnimationState
import com.esotericsoftware.spine38.AnimationStateData
import com.esotericsoftware.spine38.BlendMode
import com.esotericsoftware.spine38.Skeleton
import com.esotericsoftware.spine38.SkeletonBinary
import com.esotericsoftware.spine38.SkeletonData
import com.esotericsoftware.spine38.SkeletonJson
import com.esotericsoftware.spine38.attachments.ClippingAttachment
import com.esotericsoftware.spine38.attachments.MeshAttachment
import com.esotericsoftware.spine38.attachments.RegionAttachment
import com.esotericsoftware.spine38.utils.SkeletonClipping
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "expo.modules.stardomaingamegl.RuntimeSpineBridge", isInAndroidSdk = false)
class ShadowGameGlSpine {
  private class Instance(val skeleton: Skeleton, val state: AnimationState) {
    val clipper = SkeletonClipping()
    var world = FloatArray(64)
  }

  @Implementation
  fun load(atlas: ByteArray, skel: ByteArray, format: Int): Long = try {
    // Atlas pages only need their size here: the page image is a runtime texture of its own.
    val atlasData = TextureAtlas.TextureAtlasData(Bytes("skeleton.atlas", atlas), FileHandle("/"), false)
    for (page in atlasData.pages) page.texture = PageTexture(page.width.toInt(), page.height.toInt())
    val regions = TextureAtlas(atlasData)
    val file = Bytes("skeleton", skel)
    val data = if (format == 1) SkeletonJson(regions).readSkeletonData(file) else SkeletonBinary(regions).readSkeletonData(file)
    put(data)
  } catch (error: Exception) {
    0L
  }

  @Implementation
  fun freeData(data: Long) {
    handles.remove(data)
  }

  @Implementation
  fun create(data: Long): Long {
    val skeletonData = handles[data] as? SkeletonData ?: return 0L
    val skeleton = Skeleton(skeletonData).apply { scaleY = -1f; updateWorldTransform() }
    return put(Instance(skeleton, AnimationState(AnimationStateData(skeletonData))))
  }

  @Implementation
  fun dispose(instance: Long) {
    handles.remove(instance)
  }

  @Implementation
  fun update(instance: Long, seconds: Float) {
    val it = handles[instance] as? Instance ?: return
    it.state.update(seconds)
    it.state.apply(it.skeleton)
    it.skeleton.updateWorldTransform()
  }

  /** Restarts track 0 from the setup pose with the named animation. */
  @Implementation
  fun animation(instance: Long, name: String, loop: Boolean): Boolean {
    val it = handles[instance] as? Instance ?: return false
    val animation = it.skeleton.data.findAnimation(name) ?: return false
    it.skeleton.setToSetupPose()
    it.state.setAnimation(0, animation, loop)
    return true
  }

  /** Poses the skeleton absolutely: the setup pose, then the animation at [seconds]. */
  @Implementation
  fun sample(instance: Long, name: String, loop: Boolean, seconds: Float): Boolean {
    val it = handles[instance] as? Instance ?: return false
    val animation = it.skeleton.data.findAnimation(name) ?: return false
    it.skeleton.setToSetupPose()
    animation.apply(it.skeleton, seconds, seconds, loop, null, 1f, Animation.MixBlend.setup, Animation.MixDirection.`in`)
    it.skeleton.updateWorldTransform()
    return true
  }

  /** A null name takes the skin off. */
  @Implementation
  fun skin(instance: Long, name: String?): Boolean {
    val it = handles[instance] as? Instance ?: return false
    val skin = name?.let { skinName -> it.skeleton.data.findSkin(skinName) ?: return false }
    it.skeleton.setSkin(skin)
    it.skeleton.setSlotsToSetupPose()
    it.skeleton.updateWorldTransform()
    return true
  }

  /**
   * [a, c, b, d, worldX, worldY] in node space. The y axis of the bone is flipped back, so a node
   * attached to it keeps the runtime's y-down orientation instead of being mirrored.
   */
  @Implementation
  fun bone(instance: Long, name: String, matrix: FloatArray): Boolean {
    val it = handles[instance] as? Instance ?: return false
    val bone = it.skeleton.findBone(name) ?: return false
    matrix[0] = bone.a; matrix[1] = bone.c; matrix[2] = -bone.b; matrix[3] = -bone.d
    matrix[4] = bone.worldX; matrix[5] = bone.worldY
    return true
  }

  /** Returns the vertex count, or -1 when the triangles do not fit in [buffer]. */
  @Implementation
  fun vertices(instance: Long, buffer: ByteBuffer): Int {
    val it = handles[instance] as? Instance ?: return -1
    val capacity = buffer.capacity() / (9 * 4)
    val skeleton = it.skeleton; val clipper = it.clipper
    var count = 0
    for (order in 0 until skeleton.drawOrder.size) {
      val slot = skeleton.drawOrder[order]
      if (!slot.bone.isActive) { clipper.clipEnd(slot); continue }
      val attachment = slot.attachment
      val triangles: ShortArray; val uvs: FloatArray; val color: com.badlogic.gdx.graphics.Color; val length: Int
      when (attachment) {
        is RegionAttachment -> {
          length = 8; attachment.computeWorldVertices(slot.bone, world(it, length), 0, 2)
          triangles = QUAD; uvs = attachment.uVs; color = attachment.color
        }
        is MeshAttachment -> {
          length = attachment.worldVerticesLength; attachment.computeWorldVertices(slot, 0, length, world(it, length), 0, 2)
          triangles = attachment.triangles; uvs = attachment.uVs; color = attachment.color
        }
        is ClippingAttachment -> { clipper.clipStart(slot, attachment); continue }
        else -> { clipper.clipEnd(slot); continue }
      }
      // Clipped output holds 5 floats a vertex (x, y, packed colour, u, v); unclipped input holds 2.
      var positions = it.world; var textureUvs = uvs; var indices = triangles; var indexCount = triangles.size
      var stride = 2; var uvOffset = -1
      if (clipper.isClipping) {
        clipper.clipTriangles(it.world, length, triangles, triangles.size, uvs, 0f, 0f, false)
        positions = clipper.clippedVertices.items; indices = clipper.clippedTriangles.items
        indexCount = clipper.clippedTriangles.size; stride = 5; uvOffset = 3; textureUvs = positions
      }
      if (count + indexCount > capacity) return -1
      val r = skeleton.color.r * slot.color.r * color.r; val g = skeleton.color.g * slot.color.g * color.g
      val b = skeleton.color.b * slot.color.b * color.b; val a = skeleton.color.a * slot.color.a * color.a
      val additive = if (slot.data.blendMode == BlendMode.additive) 1f else 0f
      for (index in 0 until indexCount) {
        val vertex = indices[index].toInt()
        val u = if (uvOffset < 0) textureUvs[vertex * 2] else textureUvs[vertex * stride + uvOffset]
        val v = if (uvOffset < 0) textureUvs[vertex * 2 + 1] else textureUvs[vertex * stride + uvOffset + 1]
        val at = count++ * 36
        buffer.putFloat(at, positions[vertex * stride]).putFloat(at + 4, positions[vertex * stride + 1])
        buffer.putFloat(at + 8, u).putFloat(at + 12, v).putFloat(at + 16, r).putFloat(at + 20, g)
        buffer.putFloat(at + 24, b).putFloat(at + 28, a).putFloat(at + 32, additive)
      }
      clipper.clipEnd(slot)
    }
    clipper.clipEnd()
    return count
  }

  @Implementation
  fun hasAnimation(data: Long, name: String): Boolean = (handles[data] as? SkeletonData)?.findAnimation(name) != null

  @Implementation
  fun hasSkin(data: Long, name: String): Boolean = (handles[data] as? SkeletonData)?.findSkin(name) != null

  @Implementation
  fun hasBone(data: Long, name: String): Boolean = (handles[data] as? SkeletonData)?.findBone(name) != null

  private fun world(instance: Instance, length: Int): FloatArray {
    if (instance.world.size < length) instance.world = FloatArray(length)
    return instance.world
  }

  /** A file handle over bytes, which is all the Spine and atlas readers ask of a file. */
  private class Bytes(name: String, private val bytes: ByteArray) : FileHandle(name) {
    override fun read(): InputStream = ByteArrayInputStream(bytes)
    override fun length() = bytes.size.toLong()
  }

  /** An atlas page with a size and no GL texture behind it. */
  private class PageTexture(private val pageWidth: Int, private val pageHeight: Int) :
    Texture(GL20.GL_TEXTURE_2D, 0, GLOnlyTextureData(pageWidth, pageHeight, 0, 0, 0, 0)) {
    override fun load(data: TextureData) {}
    override fun getWidth() = pageWidth
    override fun getHeight() = pageHeight
    override fun setFilter(minFilter: TextureFilter, magFilter: TextureFilter) {}
    override fun setWrap(u: TextureWrap, v: TextureWrap) {}
  }

  companion object {
    private val QUAD = shortArrayOf(0, 1, 2, 2, 3, 0)
    private val ids = AtomicLong()
    private val handles = ConcurrentHashMap<Long, Any>()

    private fun put(value: Any): Long = ids.incrementAndGet().also { handles[it] = value }
  }
}
