/*
 * Draws one scene frame with OpenGL ES 2.0. Sprite nodes go through a shared sprite batch, polygon
 * nodes go through a solid-color shader program, and optional actors draw last into the same
 * batch. onSurfaceCreated must run on the GL thread before render, because it builds the batch and
 * the color program. render uploads the scene's bitmaps as textures whenever it gets a different
 * scene object. It then walks the nodes in order, applying per-node overrides, motion, alpha
 * pulses and sprite-sheet frames from the projected elapsed time. release deletes the textures,
 * the batch's GL objects and the program.
 */
package expo.modules.stardomaingamegl

import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.floor
import kotlin.math.max

internal class GameGlRenderer {
  /**
   * Sprite source region in texture pixels; drawSprite divides it by the bitmap size to get UVs.
   */
  private data class SourceRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
  )

  /**
   * Maps scene texture ids to GL texture names; installTextures fills it, and both installTextures
   * and release empty it.
   */
  private val textureHandles = HashMap<String, Int>()
  private val spriteBatch = GameGlSpriteBatch()
  /**
   * Compared by identity in render, so a new scene object triggers a re-upload even if its
   * contents are equal.
   */
  private var installedScene: LoadedGameGlScene? = null
  private var colorProgram = 0
  private var colorPositionAttribute = -1
  private var colorUniform = -1
  /**
   * Direct buffer of polygon vertices reused across draws; room for 32 points at first, replaced
   * by a larger one when a polygon needs more.
   */
  private var polygonBuffer = floatBuffer(64)

  fun onSurfaceCreated() {
    // Clears installedScene too, so the next render uploads textures again into the new surface.
    release()
    spriteBatch.onSurfaceCreated()
    colorProgram = linkProgram(COLOR_VERTEX_SHADER, COLOR_FRAGMENT_SHADER)
    // Missing attribute or uniform locations throw, so a bad shader fails here rather than at draw
    // time.
    colorPositionAttribute = requireAttribute(colorProgram, "a_position")
    colorUniform = requireUniform(colorProgram, "u_color")
  }

  fun render(
    loadedScene: LoadedGameGlScene,
    dynamicState: GameGlDynamicState,
    nowNanos: Long,
    surfaceWidth: Int,
    surfaceHeight: Int,
    paused: Boolean,
    actors: GameGlActors? = null,
  ) {
    if (installedScene !== loadedScene) {
      installTextures(loadedScene)
    }
    val spec = loadedScene.spec
    val projectedElapsedMs = dynamicState.projectedElapsedMs(nowNanos, paused)
    // Surface sizes are clamped to at least 1 so a zero-sized surface never reaches the transform
    // or viewport.
    val transform = GameGlViewportTransform(
      spec.designHeight,
      spec.designWidth,
      spec.fit,
      max(1, surfaceHeight),
      max(1, surfaceWidth),
    )
    GLES20.glViewport(0, 0, max(1, surfaceWidth), max(1, surfaceHeight))
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDisable(GLES20.GL_CULL_FACE)
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    GLES20.glClearColor(
      spec.clearColor.red,
      spec.clearColor.green,
      spec.clearColor.blue,
      spec.clearColor.alpha,
    )
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GLES20.glEnable(GLES20.GL_BLEND)
    spriteBatch.begin(transform)
    // Nodes draw in list order, so later nodes appear over earlier ones.
    spec.nodes.forEach { node ->
      val override = dynamicState.nodeOverrides[node.id]
      when (node) {
        is GameGlSpriteNode -> drawSprite(node, override, loadedScene, projectedElapsedMs)
        is GameGlPolygonNode -> {
          // Pending sprites must be drawn first to keep node order.
          spriteBatch.flush()
          drawPolygon(node, override, transform)
        }
      }
    }
    // Actors draw after every scene node and so appear on top.
    actors?.render(spriteBatch, nowNanos, paused)
    spriteBatch.end()
    // Blending and the program are reset so later GL work starts without this pass's state.
    GLES20.glDisable(GLES20.GL_BLEND)
    GLES20.glUseProgram(0)
  }

  fun release() {
    if (textureHandles.isNotEmpty()) {
      val textures = textureHandles.values.toIntArray()
      GLES20.glDeleteTextures(textures.size, textures, 0)
      textureHandles.clear()
    }
    installedScene = null
    spriteBatch.releaseGL()
    if (colorProgram != 0) {
      GLES20.glDeleteProgram(colorProgram)
    }
    // Zeroed on every call so a second release does not delete the program again.
    colorProgram = 0
  }

  private fun installTextures(scene: LoadedGameGlScene) {
    // The previous scene's textures are deleted before the new set is uploaded.
    if (textureHandles.isNotEmpty()) {
      val existing = textureHandles.values.toIntArray()
      GLES20.glDeleteTextures(existing.size, existing, 0)
      textureHandles.clear()
    }
    // A bitmap larger than the device limit in either dimension stops installation with
    // IllegalArgumentException; a missing decoded bitmap throws IllegalStateException.
    val maxTextureSize = IntArray(1)
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
    scene.spec.textures.forEach { textureSpec ->
      val texture = checkNotNull(scene.textures[textureSpec.id]) {
        "Missing decoded texture ${textureSpec.id}"
      }
      require(
        texture.bitmap.width <= maxTextureSize[0] &&
          texture.bitmap.height <= maxTextureSize[0],
      ) {
        "Texture ${textureSpec.id} is larger than this device supports"
      }
      val handle = IntArray(1)
      GLES20.glGenTextures(1, handle, 0)
      require(handle[0] != 0) { "Unable to create game GL texture ${textureSpec.id}" }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0])
      // Linear filtering without mipmaps, so no mipmap generation is needed; clamp-to-edge keeps
      // edge samples from wrapping to the far side.
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_LINEAR,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_LINEAR,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE,
      )
      GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE,
      )
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0)
      textureHandles[textureSpec.id] = handle[0]
    }
    // Unbinding keeps later texture calls from changing the last uploaded texture.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    installedScene = scene
  }

  private fun drawSprite(
    node: GameGlSpriteNode,
    override: GameGlNodeOverride?,
    loadedScene: LoadedGameGlScene,
    elapsedMs: Float,
  ) {
    // An override's visibility wins over the node's in both directions.
    if (override?.visible ?: node.visible) {
      // A sprite whose texture is not installed is skipped without error.
      val textureHandle = textureHandles[node.textureId] ?: return
      val texture = loadedScene.textures[node.textureId] ?: return
      val position = node.motion?.positionAt(elapsedMs)
      // Position precedence is override, then motion at the elapsed time, then the node's static
      // coordinates.
      val drawX = override?.x ?: position?.x ?: node.x
      val drawY = override?.y ?: position?.y ?: node.y
      val alpha = resolvedAlpha(node, override, elapsedMs)
      if (alpha <= 0f) {
        return
      }
      val source = resolveSource(node, override, texture.bitmap.width, texture.bitmap.height, elapsedMs)
      // E.g. a 256-wide texture with source left 64 and right 128 gives u0 0.25 and u1 0.5.
      val u0 = source.left / texture.bitmap.width
      val v0 = source.top / texture.bitmap.height
      val u1 = source.right / texture.bitmap.width
      val v1 = source.bottom / texture.bitmap.height
      // Final alpha is tint alpha times the resolved (pulsed, clamped) alpha.
      spriteBatch.draw(
        textureHandle = textureHandle,
        premultiplied = texture.premultipliedAlpha,
        x = drawX,
        y = drawY,
        width = node.width,
        height = node.height,
        u0 = u0,
        v0 = v0,
        u1 = u1,
        v1 = v1,
        alpha = node.tint.alpha * alpha,
        rotation = override?.rotation ?: node.rotationDegrees,
        tintRed = node.tint.red,
        tintGreen = node.tint.green,
        tintBlue = node.tint.blue,
        blendMode = node.blendMode,
        anchorX = node.anchorX,
        anchorY = node.anchorY,
      )
    }
  }

  private fun drawPolygon(
    node: GameGlPolygonNode,
    override: GameGlNodeOverride?,
    transform: GameGlViewportTransform,
  ) {
    val visible = override?.visible ?: node.visible
    // Polygons default to alpha 1 when there is no override, and the value is clamped to 0..1.
    val alpha = (override?.alpha ?: 1f).coerceIn(0f, 1f)
    if (!visible || alpha <= 0f) {
      return
    }
    // For polygons, override x/y are offsets added to every point, whereas for sprites they
    // replace the position.
    val dx = override?.x ?: 0f
    val dy = override?.y ?: 0f
    val requiredFloats = node.points.size * 2
    if (polygonBuffer.capacity() < requiredFloats) {
      polygonBuffer = floatBuffer(requiredFloats)
    }
    (polygonBuffer as Buffer).clear()
    node.points.forEach { point ->
      val device = transform.map(GameGlPoint(point.x + dx, point.y + dy))
      polygonBuffer.put(device[0])
      polygonBuffer.put(device[1])
    }
    (polygonBuffer as Buffer).flip()
    GLES20.glUseProgram(colorProgram)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    GLES20.glUniform4f(
      colorUniform,
      node.color.red,
      node.color.green,
      node.color.blue,
      node.color.alpha * alpha,
    )
    GLES20.glEnableVertexAttribArray(colorPositionAttribute)
    GLES20.glVertexAttribPointer(colorPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, polygonBuffer)
    // A triangle fan from the first point, which covers convex outlines correctly; fewer than
    // three points draws nothing.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, node.points.size)
    GLES20.glDisableVertexAttribArray(colorPositionAttribute)
  }

  private fun resolvedAlpha(
    node: GameGlSpriteNode,
    override: GameGlNodeOverride?,
    elapsedMs: Float,
  ): Float {
    var alpha = override?.alpha ?: node.alpha
    node.pulse?.let { pulse ->
      // Sine wave over one pulse period, mapped to 0..1.
      val phase = (elapsedMs % pulse.durationMs) / pulse.durationMs
      val wave = (kotlin.math.sin(phase * Math.PI * 2.0).toFloat() + 1f) / 2f
      alpha *= pulse.minimumAlpha + (pulse.maximumAlpha - pulse.minimumAlpha) * wave
    }
    return alpha.coerceIn(0f, 1f)
  }

  private fun resolveSource(
    node: GameGlSpriteNode,
    override: GameGlNodeOverride?,
    textureWidth: Int,
    textureHeight: Int,
    elapsedMs: Float,
  ): SourceRect {
    node.animation?.let { animation ->
      // Frames advance along a row of the sheet; the row comes from the node or its override.
      val frame = floor(elapsedMs / 1_000f * animation.fps).toInt() % animation.frameCount
      val frameIndex = animation.startFrame + frame
      val column = frameIndex % animation.columns
      val row = (override?.frameRow ?: node.frameRow).coerceIn(0, animation.rows - 1)
      // E.g. a 256-wide sheet with 4 columns gives frames 64 wide, so column 2 starts at 128.
      val frameWidth = textureWidth.toFloat() / animation.columns
      val frameHeight = textureHeight.toFloat() / animation.rows
      val left = column * frameWidth
      val top = row * frameHeight
      return SourceRect(left, top, left + frameWidth, top + frameHeight)
    }
    // Without animation the source defaults to the whole texture, and each edge is capped at the
    // texture size.
    val sourceWidth = node.sourceWidth?.toFloat() ?: textureWidth.toFloat()
    val sourceHeight = node.sourceHeight?.toFloat() ?: textureHeight.toFloat()
    return SourceRect(
      left = node.sourceX.coerceAtMost(textureWidth.toFloat()),
      top = node.sourceY.coerceAtMost(textureHeight.toFloat()),
      right = minOf(textureWidth.toFloat(), node.sourceX + sourceWidth),
      bottom = minOf(textureHeight.toFloat(), node.sourceY + sourceHeight),
    )
  }

  private fun floatBuffer(floatCount: Int): FloatBuffer =
    ByteBuffer.allocateDirect(floatCount * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()

  private fun linkProgram(vertexSource: String, fragmentSource: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    val program = GLES20.glCreateProgram()
    require(program != 0) { "Unable to create game GL program" }
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    // The log is read before any deletion, and the shaders are deleted once linking is done.
    val log = GLES20.glGetProgramInfoLog(program)
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    if (status[0] == 0) {
      GLES20.glDeleteProgram(program)
      // error throws IllegalStateException after the failed program is deleted.
      error("Unable to link game GL program: $log")
    }
    return program
  }

  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    require(shader != 0) { "Unable to create game GL shader" }
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
      val log = GLES20.glGetShaderInfoLog(shader)
      GLES20.glDeleteShader(shader)
      error("Unable to compile game GL shader: $log")
    }
    return shader
  }

  private fun requireAttribute(program: Int, name: String): Int =
    GLES20.glGetAttribLocation(program, name).also {
      // A location of -1 means the name is not an active attribute in the linked program.
      require(it >= 0) { "Missing game GL attribute $name" }
    }

  private fun requireUniform(program: Int, name: String): Int =
    GLES20.glGetUniformLocation(program, name).also {
      require(it >= 0) { "Missing game GL uniform $name" }
    }

  private companion object {
    /**
     * There is no matrix; positions arrive already mapped by the viewport transform.
     */
    const val COLOR_VERTEX_SHADER = """
      attribute vec2 a_position;
      void main() {
        gl_Position = vec4(a_position, 0.0, 1.0);
      }
    """

    /**
     * One color for the whole polygon, set per draw through u_color.
     */
    const val COLOR_FRAGMENT_SHADER = """
      precision mediump float;
      uniform lowp vec4 u_color;
      void main() {
        gl_FragColor = u_color;
      }
    """
  }
}
