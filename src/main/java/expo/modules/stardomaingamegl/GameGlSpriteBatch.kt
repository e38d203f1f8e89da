/*
 * Collects textured, tinted, optionally rotated quads in one interleaved float array and draws
 * them with as few glDrawArrays calls as it can. onSurfaceCreated builds the shader program; each
 * frame then runs begin, any number of draw calls, and end. draw flushes whenever the texture,
 * premultiplied flag or blend mode changes or the array is full, so each flush uses one texture
 * and one blend state. Positions go through the frame's GameGlViewportTransform and are used
 * directly as clip coordinates by the vertex shader. drawCalls counts flushes since begin.
 */
package expo.modules.stardomaingamegl

import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

internal class GameGlSpriteBatch {
  /**
   * Room for 256 sprites, each two triangles of six vertices with 8 floats: 256 * 6 * 8 = 12288
   * floats.
   */
  private val vertices = FloatArray(MAX_SPRITES * 6 * FLOATS_PER_VERTEX)
  /**
   * Direct, native-order buffer of 12288 * 4 = 49152 bytes that GL reads from; flush copies the
   * pending floats into it.
   */
  private val vertexBuffer: FloatBuffer =
    ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
  private var program = 0
  private var positionAttribute = -1
  private var uvAttribute = -1
  private var colorAttribute = -1
  private var textureUniform = -1
  private var premultipliedUniform = -1
  /**
   * Floats written since the last flush; dividing by FLOATS_PER_VERTEX gives the vertex count.
   */
  private var floatCount = 0
  private var textureHandle = 0
  private var premultiplied = false
  private var blendMode = GameGlBlendMode.NORMAL
  private var transform: GameGlViewportTransform? = null
  var drawCalls = 0
    private set

  fun onSurfaceCreated() {
    // Deletes any earlier program and drops pending vertices before building a new one.
    releaseGL()
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
    // If the fragment shader fails, the already compiled vertex shader is deleted before the error
    // propagates.
    val fragmentShader = try {
      compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
    } catch (error: Throwable) {
      GLES20.glDeleteShader(vertexShader)
      throw error
    }
    program = GLES20.glCreateProgram()
    if (program == 0) {
      GLES20.glDeleteShader(vertexShader)
      GLES20.glDeleteShader(fragmentShader)
      error("Unable to create game sprite batch program")
    }
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    // The shaders can be deleted once linked, because GL keeps them alive while they stay attached
    // to the program.
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    if (status[0] == 0) error("Unable to link game sprite batch: ${GLES20.glGetProgramInfoLog(program)}")
    positionAttribute = GLES20.glGetAttribLocation(program, "a_position")
    uvAttribute = GLES20.glGetAttribLocation(program, "a_uv")
    colorAttribute = GLES20.glGetAttribLocation(program, "a_color")
    textureUniform = GLES20.glGetUniformLocation(program, "u_texture")
    premultipliedUniform = GLES20.glGetUniformLocation(program, "u_premultiplied")
    // glGetAttribLocation and glGetUniformLocation return -1 for a missing or unused name, so all
    // five must be found.
    val attributesReady = positionAttribute >= 0 && uvAttribute >= 0 && colorAttribute >= 0 && textureUniform >= 0 && premultipliedUniform >= 0
    check(attributesReady) { "Missing game sprite batch shader attributes" }
  }

  fun begin(transform: GameGlViewportTransform) {
    // Vertices left from an earlier frame would otherwise be drawn with this frame's transform.
    check(floatCount == 0) { "Unflushed game sprite batch" }
    this.transform = transform
    textureHandle = 0
    drawCalls = 0
  }

  fun currentViewport(): GameGlViewportTransform =
    checkNotNull(transform) { "Sprite batch is outside a frame" }

  fun draw(
    textureHandle: Int,
    premultiplied: Boolean,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    u0: Float = 0f,
    v0: Float = 0f,
    u1: Float = 1f,
    v1: Float = 1f,
    alpha: Float = 1f,
    rotation: Float = 0f,
    tintRed: Float = 1f,
    tintGreen: Float = 1f,
    tintBlue: Float = 1f,
    blendMode: GameGlBlendMode = GameGlBlendMode.NORMAL,
    anchorX: Float = 0f,
    anchorY: Float = 0f,
  ) {
    // Invisible or empty sprites return before the transform check, so they never fail, even
    // outside a frame.
    if (textureHandle == 0 || alpha <= 0f || width <= 0f || height <= 0f) return
    val currentTransform = checkNotNull(transform) { "Sprite batch must begin before drawing" }
    // Example: after 255 sprites floatCount is 12240, and 12240 + 48 = 12288 still fits; the 257th
    // sprite flushes first.
    if (
      this.textureHandle != textureHandle ||
      this.premultiplied != premultiplied ||
      this.blendMode != blendMode ||
      floatCount + 6 * FLOATS_PER_VERTEX > vertices.size
    ) flush()
    // Assigned after the flush, so the flush still draws earlier sprites with their own texture
    // and blend state.
    this.textureHandle = textureHandle
    this.premultiplied = premultiplied
    this.blendMode = blendMode
    // Degrees to radians, so 90 becomes π/2.
    val radians = (rotation * Math.PI / 180.0).toFloat()
    // Zero rotation skips the trig and gives exactly 1 and 0.
    val cosine = if (rotation == 0f) 1f else cos(radians)
    val sine = if (rotation == 0f) 0f else sin(radians)
    // Anchors are fractions of the size: anchorX 0.5 with width 40 gives left -20 and right 20, so
    // the sprite is centred on x and rotates about it.
    val left = -width * anchorX
    val top = -height * anchorY
    val right = left + width
    val bottom = top + height
    // Alpha above 1 is clamped to 1; alpha of 0 or less has already returned.
    val clampedAlpha = alpha.coerceIn(0f, 1f)
    // Two triangles, (left,top)-(left,bottom)-(right,bottom) and
    // (right,bottom)-(right,top)-(left,top); v0 goes to the top edge and v1 to the bottom.
    vertex(currentTransform, left, top, x, y, cosine, sine, u0, v0, tintRed, tintGreen, tintBlue, clampedAlpha)
    vertex(currentTransform, left, bottom, x, y, cosine, sine, u0, v1, tintRed, tintGreen, tintBlue, clampedAlpha)
    vertex(currentTransform, right, bottom, x, y, cosine, sine, u1, v1, tintRed, tintGreen, tintBlue, clampedAlpha)
    vertex(currentTransform, right, bottom, x, y, cosine, sine, u1, v1, tintRed, tintGreen, tintBlue, clampedAlpha)
    vertex(currentTransform, right, top, x, y, cosine, sine, u1, v0, tintRed, tintGreen, tintBlue, clampedAlpha)
    vertex(currentTransform, left, top, x, y, cosine, sine, u0, v0, tintRed, tintGreen, tintBlue, clampedAlpha)
  }

  private fun vertex(
    viewport: GameGlViewportTransform,
    localX: Float,
    localY: Float,
    x: Float,
    y: Float,
    cosine: Float,
    sine: Float,
    u: Float,
    v: Float,
    r: Float,
    g: Float,
    b: Float,
    a: Float,
  ) {
    // Rotates the local corner, then offsets it by (x, y): at 90 degrees, local (10, 0) becomes
    // (x, y + 10) before mapping.
    vertices[floatCount++] = viewport.mapX(x + localX * cosine - localY * sine)
    vertices[floatCount++] = viewport.mapY(y + localX * sine + localY * cosine)
    vertices[floatCount++] = u
    vertices[floatCount++] = v
    vertices[floatCount++] = r
    vertices[floatCount++] = g
    vertices[floatCount++] = b
    vertices[floatCount++] = a
  }

  fun flush() {
    // With nothing pending, no GL calls are made and drawCalls is not counted.
    if (floatCount == 0) return
    check(program != 0) { "Sprite batch has no GL context" }
    GLES20.glUseProgram(program)
    GLES20.glEnable(GLES20.GL_BLEND)
    // Premultiplied textures use ONE as the source factor; ADDITIVE uses ONE as the destination
    // factor instead of ONE_MINUS_SRC_ALPHA.
    GLES20.glBlendFunc(
      if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA,
      if (blendMode == GameGlBlendMode.ADDITIVE) GLES20.GL_ONE else GLES20.GL_ONE_MINUS_SRC_ALPHA,
    )
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    GLES20.glUniform1i(textureUniform, 0)
    // The shader's mix with 0 or 1 picks either the straight or the premultiplied colour formula.
    GLES20.glUniform1f(premultipliedUniform, if (premultiplied) 1f else 0f)
    (vertexBuffer as Buffer).clear()
    vertexBuffer.put(vertices, 0, floatCount)
    (vertexBuffer as Buffer).flip()
    // Interleaved layout: position at floats 0-1, uv at 2-3, colour at 4-7.
    attribute(positionAttribute, 2, 0)
    attribute(uvAttribute, 2, 2)
    attribute(colorAttribute, 4, 4)
    // Example: two sprites are 96 floats, giving 12 vertices.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, floatCount / FLOATS_PER_VERTEX)
    GLES20.glDisableVertexAttribArray(positionAttribute)
    GLES20.glDisableVertexAttribArray(uvAttribute)
    GLES20.glDisableVertexAttribArray(colorAttribute)
    floatCount = 0
    drawCalls++
  }

  /**
   * Moves the buffer to the attribute's first float, since GL reads from the buffer's current
   * position; the stride of 32 bytes skips to the next vertex.
   */
  private fun attribute(location: Int, size: Int, offset: Int) {
    (vertexBuffer as Buffer).position(offset)
    GLES20.glEnableVertexAttribArray(location)
    GLES20.glVertexAttribPointer(
      location,
      size,
      GLES20.GL_FLOAT,
      false,
      FLOATS_PER_VERTEX * Float.SIZE_BYTES,
      vertexBuffer,
    )
  }

  fun end() {
    // Clearing the transform makes later draw or currentViewport calls fail until the next begin.
    flush()
    transform = null
  }

  /**
   * glDeleteProgram needs the GL context that created the program to be current.
   */
  fun releaseGL() {
    floatCount = 0
    textureHandle = 0
    transform = null
    if (program != 0) GLES20.glDeleteProgram(program)
    program = 0
  }

  /**
   * Returns the compiled shader handle; on a compile error it deletes the shader and throws with
   * the info log.
   */
  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    if (shader == 0) error("Unable to create game sprite batch shader")
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
      val log = GLES20.glGetShaderInfoLog(shader)
      GLES20.glDeleteShader(shader)
      error("Unable to compile game sprite batch shader: $log")
    }
    return shader
  }

  private companion object {
    /**
     * x, y, u, v, r, g, b, a.
     */
    const val FLOATS_PER_VERTEX = 8
    const val MAX_SPRITES = 256
    const val VERTEX_SHADER = """
      attribute vec2 a_position;
      attribute vec2 a_uv;
      attribute vec4 a_color;
      varying mediump vec2 v_uv;
      varying lowp vec4 v_color;
      void main() { v_uv = a_uv; v_color = a_color; gl_Position = vec4(a_position, 0.0, 1.0); }
    """
    /**
     * With tint alpha 0.5 and a white texel, straight gives (1,1,1,0.5) and premultiplied gives
     * (0.5,0.5,0.5,0.5), matching the ONE versus SRC_ALPHA source factor in flush.
     */
    const val FRAGMENT_SHADER = """
      precision mediump float;
      uniform sampler2D u_texture;
      uniform lowp float u_premultiplied;
      varying mediump vec2 v_uv;
      varying lowp vec4 v_color;
      void main() {
        vec4 sampled = texture2D(u_texture, v_uv);
        vec4 straightColor = sampled * v_color;
        vec4 premultipliedColor = vec4(sampled.rgb * v_color.rgb * v_color.a, sampled.a * v_color.a);
        gl_FragColor = mix(straightColor, premultipliedColor, u_premultiplied);
      }
    """
  }
}
