/*
 * A GLES2 batch renderer shared by the GL Spine views: Spine 3.7 skeletons (regions, meshes,
 * clipping), textured quads and baked mesh clips, drawn into a design space that begin fits to the
 * surface (cover, centred). Skeletons and baked clips are y-up in design space (Spine world
 * coordinates, baked positions plus an offset); quads are top-down (y grows downward, as on a
 * screen). Vertices carry a light and a dark (two-colour) tint; each flush uses one texture and
 * one blend mode, so the batch flushes whenever either changes or the buffers are full.
 * Textures are AndroidBitmapTextures, uploaded on first use into GL textures that live until
 * release or the next onSurfaceCreated. With straightAlpha the bitmaps hold straight alpha (they
 * were decoded with inPremultiplied false); otherwise they are premultiplied, as Android decodes
 * them by default. All calls run on the GL thread that owns the current EGL context.
 */
package expo.modules.stardomainspine

import android.opengl.GLES20
import android.opengl.GLUtils
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.FloatArray as GdxFloatArray
import com.esotericsoftware.spine.BlendMode
import com.esotericsoftware.spine.Skeleton
import com.esotericsoftware.spine.attachments.ClippingAttachment
import com.esotericsoftware.spine.attachments.MeshAttachment
import com.esotericsoftware.spine.attachments.RegionAttachment
import com.esotericsoftware.spine.utils.SkeletonClipping
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.IdentityHashMap
import kotlin.math.max

internal class DaTaoShengGlBatchRenderer(private val straightAlpha: Boolean = false) {
  private val vertices = FloatArray(MAX_VERTICES * FLOATS_PER_VERTEX)
  private val indices = ShortArray(MAX_INDICES)
  private val vertexBuffer: FloatBuffer =
    ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
  private val indexBuffer: ShortBuffer =
    ByteBuffer.allocateDirect(indices.size * Short.SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer()
  /**
   * GL texture names by source texture; identity keys, because each loaded texture is one object.
   */
  private val textures = IdentityHashMap<AndroidBitmapTexture, Int>()
  private val clipper = SkeletonClipping()
  private val worldVertices = GdxFloatArray(256)
  private val quadPositions = FloatArray(8)
  private var program = 0
  private var positionAttribute = -1
  private var uvAttribute = -1
  private var lightAttribute = -1
  private var darkAttribute = -1
  private var textureUniform = -1
  private var vertexCount = 0
  private var indexCount = 0
  private var textureHandle = 0
  private var blendMode = BlendMode.normal
  private var inFrame = false
  // Design-to-clip mapping of the current frame: clip = design * scale + offset.
  private var scaleX = 1f
  private var scaleY = 1f
  private var offsetX = 0f
  private var offsetY = 0f
  private var designHeight = 1f

  fun onSurfaceCreated() {
    // A new context has none of the old program or textures; their names are dropped unreleased.
    program = 0
    textures.clear()
    vertexCount = 0
    indexCount = 0
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
    val fragmentShader = try {
      compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
    } catch (error: Throwable) {
      GLES20.glDeleteShader(vertexShader)
      throw error
    }
    program = GLES20.glCreateProgram()
    check(program != 0) { "Unable to create Spine batch program" }
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    check(status[0] != 0) { "Unable to link Spine batch program: ${GLES20.glGetProgramInfoLog(program)}" }
    positionAttribute = GLES20.glGetAttribLocation(program, "a_position")
    uvAttribute = GLES20.glGetAttribLocation(program, "a_uv")
    lightAttribute = GLES20.glGetAttribLocation(program, "a_light")
    darkAttribute = GLES20.glGetAttribLocation(program, "a_dark")
    textureUniform = GLES20.glGetUniformLocation(program, "u_texture")
    check(positionAttribute >= 0 && uvAttribute >= 0 && lightAttribute >= 0 && darkAttribute >= 0 && textureUniform >= 0) {
      "Missing Spine batch shader attributes"
    }
  }

  /**
   * Starts a frame: clears the surface to transparent and fits the design size over it, scaled to
   * cover and centred. Example: a 1080x1920 surface with a 750x1334 design scales by 1.44, and the
   * extra height is split above and below.
   */
  fun begin(surfaceWidth: Int, surfaceHeight: Int, designWidth: Float, designHeight: Float) {
    check(program != 0) { "Spine batch has no GL context" }
    val width = max(1, surfaceWidth).toFloat()
    val height = max(1, surfaceHeight).toFloat()
    val scale = max(width / designWidth, height / designHeight)
    // Pixels to clip space is 2 / size; the offsets centre the scaled design.
    scaleX = scale * 2f / width
    scaleY = scale * 2f / height
    offsetX = -designWidth * scaleX / 2f
    offsetY = -designHeight * scaleY / 2f
    this.designHeight = designHeight
    GLES20.glViewport(0, 0, width.toInt(), height.toInt())
    GLES20.glClearColor(0f, 0f, 0f, 0f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    inFrame = true
  }

  fun end() {
    flush()
    inFrame = false
  }

  /**
   * Draws the skeleton's current world pose. twoColorTint applies each slot's dark colour (Spine's
   * tint black); without it the dark colour is black, which leaves the light tint alone.
   */
  fun draw(skeleton: Skeleton, twoColorTint: Boolean) {
    val skeletonColor = skeleton.color
    val drawOrder = skeleton.drawOrder
    for (index in 0 until drawOrder.size) {
      val slot = drawOrder[index]
      val attachment = slot.attachment
      val verticesLength: Int
      val uvs: FloatArray
      val triangles: ShortArray
      val attachmentColor: Color
      val texture: Texture
      when (attachment) {
        is RegionAttachment -> {
          verticesLength = 8
          attachment.computeWorldVertices(slot.bone, worldVertices.setSize(verticesLength), 0, 2)
          uvs = attachment.uVs
          triangles = QUAD_TRIANGLES
          attachmentColor = attachment.color
          texture = attachment.region.texture
        }
        is MeshAttachment -> {
          verticesLength = attachment.worldVerticesLength
          attachment.computeWorldVertices(slot, 0, verticesLength, worldVertices.setSize(verticesLength), 0, 2)
          uvs = attachment.uVs
          triangles = attachment.triangles
          attachmentColor = attachment.color
          texture = attachment.region.texture
        }
        is ClippingAttachment -> {
          clipper.clipStart(slot, attachment)
          continue
        }
        else -> {
          // An empty slot may still end a clip.
          clipper.clipEnd(slot)
          continue
        }
      }
      val alpha = skeletonColor.a * slot.color.a * attachmentColor.a
      val red = skeletonColor.r * slot.color.r * attachmentColor.r
      val green = skeletonColor.g * slot.color.g * attachmentColor.g
      val blue = skeletonColor.b * slot.color.b * attachmentColor.b
      val dark = if (twoColorTint) slot.darkColor else null
      val handle = textureHandle(texture as AndroidBitmapTexture)
      val mode = slot.data.blendMode
      if (clipper.isClipping) {
        // Without two-colour output the clipper writes x, y, colour, u, v per vertex.
        clipper.clipTriangles(worldVertices.items, verticesLength, triangles, triangles.size, uvs, 0f, 0f, false)
        val clipped = clipper.clippedVertices
        val clippedTriangles = clipper.clippedTriangles
        val count = clipped.size / 5
        reserve(handle, mode, count, clippedTriangles.size)
        val base = vertexCount
        for (vertex in 0 until count) {
          val at = vertex * 5
          putVertex(clipped.items[at], clipped.items[at + 1], false, clipped.items[at + 3], clipped.items[at + 4], red, green, blue, alpha, dark?.r ?: 0f, dark?.g ?: 0f, dark?.b ?: 0f)
        }
        for (triangle in 0 until clippedTriangles.size) indices[indexCount++] = (base + clippedTriangles.items[triangle]).toShort()
      } else {
        val count = verticesLength / 2
        reserve(handle, mode, count, triangles.size)
        val base = vertexCount
        val world = worldVertices.items
        for (vertex in 0 until count) {
          putVertex(world[vertex * 2], world[vertex * 2 + 1], false, uvs[vertex * 2], uvs[vertex * 2 + 1], red, green, blue, alpha, dark?.r ?: 0f, dark?.g ?: 0f, dark?.b ?: 0f)
        }
        for (triangle in triangles) indices[indexCount++] = (base + triangle).toShort()
      }
      clipper.clipEnd(slot)
    }
    // Closes a clip still open at the end of the draw order.
    clipper.clipEnd()
  }

  /**
   * Draws the whole texture over a top-down rectangle at (x, y) of size w by h.
   */
  fun drawQuad(texture: AndroidBitmapTexture, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
    quadPositions[0] = x; quadPositions[1] = y
    quadPositions[2] = x; quadPositions[3] = y + h
    quadPositions[4] = x + w; quadPositions[5] = y + h
    quadPositions[6] = x + w; quadPositions[7] = y
    drawQuad(texture, quadPositions, FULL_UVS, alpha)
  }

  /**
   * Draws one textured quad with top-down corners in the order top-left, bottom-left,
   * bottom-right, top-right, and a uv pair for each corner.
   */
  fun drawQuad(texture: AndroidBitmapTexture, positions: FloatArray, uvs: FloatArray, alpha: Float) {
    if (alpha <= 0f) return
    reserve(textureHandle(texture), BlendMode.normal, 4, QUAD_TRIANGLES.size)
    val base = vertexCount
    val clamped = alpha.coerceAtMost(1f)
    for (corner in 0 until 4) {
      putVertex(positions[corner * 2], positions[corner * 2 + 1], true, uvs[corner * 2], uvs[corner * 2 + 1], 1f, 1f, 1f, clamped, 0f, 0f, 0f)
    }
    for (triangle in QUAD_TRIANGLES) indices[indexCount++] = (base + triangle).toShort()
  }

  /**
   * Draws one baked mesh: y-up design positions (x, y pairs) moved by the offset, uvs, triangle
   * indices, and straight light and dark colours from the clip.
   */
  fun drawBaked(
    texture: AndroidBitmapTexture,
    blendMode: BlendMode,
    positions: FloatArray,
    uvs: FloatArray,
    indices: ShortArray,
    lightR: Float,
    lightG: Float,
    lightB: Float,
    lightA: Float,
    darkR: Float,
    darkG: Float,
    darkB: Float,
    darkA: Float,
    offsetX: Float,
    offsetY: Float,
  ) {
    // darkA goes unused: Spine's dark colour has no alpha (the shader's dark alpha marks
    // premultiplied texels instead).
    if (lightA <= 0f) return
    val count = positions.size / 2
    reserve(textureHandle(texture), blendMode, count, indices.size)
    val base = vertexCount
    for (vertex in 0 until count) {
      putVertex(positions[vertex * 2] + offsetX, positions[vertex * 2 + 1] + offsetY, false, uvs[vertex * 2], uvs[vertex * 2 + 1], lightR, lightG, lightB, lightA, darkR, darkG, darkB)
    }
    // Indices are unsigned shorts in the clip.
    for (index in indices) this.indices[indexCount++] = (base + (index.toInt() and 0xffff)).toShort()
  }

  /**
   * Deletes the program and the uploaded textures; needs the GL context that made them.
   */
  fun release() {
    vertexCount = 0
    indexCount = 0
    inFrame = false
    if (textures.isNotEmpty()) GLES20.glDeleteTextures(textures.size, textures.values.toIntArray(), 0)
    textures.clear()
    if (program != 0) GLES20.glDeleteProgram(program)
    program = 0
  }

  /**
   * Makes room for a mesh, flushing first when the texture or blend mode changes or the buffers
   * are full.
   */
  private fun reserve(handle: Int, mode: BlendMode, newVertices: Int, newIndices: Int) {
    check(inFrame) { "Spine batch must begin before drawing" }
    check(newVertices <= MAX_VERTICES && newIndices <= MAX_INDICES) { "Spine mesh too large: $newVertices vertices" }
    if (handle != textureHandle || mode != blendMode ||
      vertexCount + newVertices > MAX_VERTICES || indexCount + newIndices > MAX_INDICES
    ) flush()
    textureHandle = handle
    blendMode = mode
  }

  /**
   * Writes one vertex in clip space. Top-down positions are flipped against the design height
   * first. Premultiplied textures take a premultiplied light colour and dark alpha 1; straight
   * ones take the straight colour and dark alpha 0 (Spine's two-colour formula).
   */
  private fun putVertex(
    x: Float, y: Float, topDown: Boolean, u: Float, v: Float,
    r: Float, g: Float, b: Float, a: Float,
    darkR: Float, darkG: Float, darkB: Float,
  ) {
    val designY = if (topDown) designHeight - y else y
    val colorScale = if (straightAlpha) 1f else a
    var at = vertexCount * FLOATS_PER_VERTEX
    vertices[at++] = x * scaleX + offsetX
    vertices[at++] = designY * scaleY + offsetY
    vertices[at++] = u
    vertices[at++] = v
    vertices[at++] = r * colorScale
    vertices[at++] = g * colorScale
    vertices[at++] = b * colorScale
    vertices[at++] = a
    vertices[at++] = darkR
    vertices[at++] = darkG
    vertices[at++] = darkB
    vertices[at] = if (straightAlpha) 0f else 1f
    vertexCount++
  }

  private fun textureHandle(texture: AndroidBitmapTexture): Int = textures.getOrPut(texture) {
    val names = IntArray(1)
    GLES20.glGenTextures(1, names, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0])
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    // Uploads the pixels as the bitmap holds them, premultiplied or straight.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0)
    names[0]
  }

  private fun flush() {
    if (indexCount == 0) {
      vertexCount = 0
      return
    }
    GLES20.glUseProgram(program)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(blendMode.getSource(!straightAlpha), blendMode.dest)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    GLES20.glUniform1i(textureUniform, 0)
    (vertexBuffer as Buffer).clear()
    vertexBuffer.put(vertices, 0, vertexCount * FLOATS_PER_VERTEX)
    (indexBuffer as Buffer).clear()
    indexBuffer.put(indices, 0, indexCount)
    (indexBuffer as Buffer).flip()
    // Interleaved: position 0-1, uv 2-3, light 4-7, dark 8-11.
    attribute(positionAttribute, 2, 0)
    attribute(uvAttribute, 2, 2)
    attribute(lightAttribute, 4, 4)
    attribute(darkAttribute, 4, 8)
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer)
    GLES20.glDisableVertexAttribArray(positionAttribute)
    GLES20.glDisableVertexAttribArray(uvAttribute)
    GLES20.glDisableVertexAttribArray(lightAttribute)
    GLES20.glDisableVertexAttribArray(darkAttribute)
    vertexCount = 0
    indexCount = 0
  }

  private fun attribute(location: Int, size: Int, offset: Int) {
    (vertexBuffer as Buffer).position(offset)
    GLES20.glEnableVertexAttribArray(location)
    GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * Float.SIZE_BYTES, vertexBuffer)
  }

  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    check(shader != 0) { "Unable to create Spine batch shader" }
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
      val log = GLES20.glGetShaderInfoLog(shader)
      GLES20.glDeleteShader(shader)
      error("Unable to compile Spine batch shader: $log")
    }
    return shader
  }

  private companion object {
    const val FLOATS_PER_VERTEX = 12
    // A baked clip command may hold 16384 vertices and 49152 indices (the CQF reader's limits).
    const val MAX_VERTICES = 16384
    const val MAX_INDICES = 49152
    val QUAD_TRIANGLES = shortArrayOf(0, 1, 2, 2, 3, 0)
    // Top-left, bottom-left, bottom-right, top-right of the whole texture.
    val FULL_UVS = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)
    const val VERTEX_SHADER = """
      attribute vec2 a_position;
      attribute vec2 a_uv;
      attribute vec4 a_light;
      attribute vec4 a_dark;
      varying mediump vec2 v_uv;
      varying lowp vec4 v_light;
      varying lowp vec4 v_dark;
      void main() { v_uv = a_uv; v_light = a_light; v_dark = a_dark; gl_Position = vec4(a_position, 0.0, 1.0); }
    """
    /**
     * Spine's two-colour tint: with a black dark colour it is texel times light.
     */
    const val FRAGMENT_SHADER = """
      precision mediump float;
      uniform sampler2D u_texture;
      varying mediump vec2 v_uv;
      varying lowp vec4 v_light;
      varying lowp vec4 v_dark;
      void main() {
        vec4 texel = texture2D(u_texture, v_uv);
        gl_FragColor.a = texel.a * v_light.a;
        gl_FragColor.rgb = ((texel.a - 1.0) * v_dark.a + 1.0 - texel.rgb) * v_dark.rgb + texel.rgb * v_light.rgb;
      }
    """
  }
}
