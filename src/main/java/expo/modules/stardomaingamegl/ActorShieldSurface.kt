/*
 * Draws a round shield overlay as one screen-aligned quad with its own GL program: a tinted glass
 * disc, a moving highlight streak and a soft circular clip, all composed in the fragment shader in
 * premultiplied alpha. prepare builds the program lazily and is called again by every draw. draw
 * flushes the sprite batch, maps the square through the batch viewport and issues the draw.
 * releaseGL drops the program so the next prepare rebuilds it.
 */
package expo.modules.stardomaingamegl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class ActorShieldSurface {
  private var program = 0
  private var positionAttribute = -1
  private var localAttribute = -1
  private var glintUniform = -1
  private var alphaUniform = -1
  /**
   * Four vertices of four floats each: clip-space x and y, then local u and v in 0..1; the array
   * is reused on every draw.
   */
  private val vertices = FloatArray(16)
  /**
   * Direct native-order buffer of 64 bytes, which holds exactly the 16 floats in vertices.
   */
  private val buffer: FloatBuffer =
    ByteBuffer
      .allocateDirect(64)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()

  fun prepare() {
    // Zero means the program was never built or has been released; any other value is reused as
    // is.
    if (program != 0) return
    val vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX)
    val fragment =
      try {
        shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT)
      } catch (error: Throwable) {
        // A failed fragment compile must free the vertex shader here, because the finally below
        // has not been entered yet.
        GLES20.glDeleteShader(vertex)
        throw error
      }
    val program = GLES20.glCreateProgram()
    try {
      check(program != 0)
      GLES20.glAttachShader(program, vertex)
      GLES20.glAttachShader(program, fragment)
      GLES20.glLinkProgram(program)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      check(status[0] != 0) { "Unable to link actor shield surface" }
      // Stored before the location checks so the catch below can reset it to zero, which lets a
      // later prepare try again.
      this.program = program
      positionAttribute = GLES20.glGetAttribLocation(program, "a_position")
      localAttribute = GLES20.glGetAttribLocation(program, "a_local")
      glintUniform = GLES20.glGetUniformLocation(program, "u_glint")
      alphaUniform = GLES20.glGetUniformLocation(program, "u_alpha")
      // A name not found gives -1, and any such attribute or uniform makes setup fail.
      check(positionAttribute >= 0 && localAttribute >= 0 && glintUniform >= 0 && alphaUniform >= 0)
    } catch (error: Throwable) {
      GLES20.glDeleteProgram(program)
      this.program = 0
      throw error
    } finally {
      // Shaders are deleted whether linking worked or not; an attached shader stays alive until
      // its program is deleted, so a linked program keeps working.
      GLES20.glDeleteShader(vertex)
      GLES20.glDeleteShader(fragment)
    }
  }

  fun draw(
    batch: GameGlSpriteBatch,
    x: Float,
    y: Float,
    size: Float,
    glint: Float,
    glintAlpha: Float,
    alpha: Float,
  ) {
    // Flushes the batch before this draw replaces the current program and blend state.
    batch.flush()
    prepare()
    val transform = batch.currentViewport()
    // The square is centred on x, y: x 100 with size 40 puts the sides at 80 and 120 before
    // mapping, and the upper edge, y - half, gets local v 0.
    val half = size / 2f
    val left = transform.mapX(x - half)
    val right = transform.mapX(x + half)
    val upper = transform.mapY(y - half)
    val lower = transform.mapY(y + half)
    // Strip order left-upper, left-lower, right-upper, right-lower forms two triangles that cover
    // the quad.
    listOf(
      left, upper, 0f, 0f,
      left, lower, 0f, 1f,
      right, upper, 1f, 0f,
      right, lower, 1f, 1f,
    ).forEachIndexed { index, value -> vertices[index] = value }

    buffer.clear()
    buffer.put(vertices).flip()
    GLES20.glUseProgram(program)
    GLES20.glEnable(GLES20.GL_BLEND)
    // Source factor ONE matches the premultiplied colour that the fragment shader writes.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    // glint shifts the highlight streak sideways in local space, glintAlpha scales the streak's
    // opacity, and alpha scales the whole result.
    GLES20.glUniform2f(glintUniform, glint, glintAlpha)
    GLES20.glUniform1f(alphaUniform, alpha)
    // Both attributes read the same interleaved buffer with a 16-byte stride; positions 0 and 2
    // select the float offset of each attribute.
    buffer.position(0)
    GLES20.glEnableVertexAttribArray(positionAttribute)
    GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 16, buffer)
    buffer.position(2)
    GLES20.glEnableVertexAttribArray(localAttribute)
    GLES20.glVertexAttribPointer(localAttribute, 2, GLES20.GL_FLOAT, false, 16, buffer)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    // The attribute arrays are turned off again so that later draws do not keep them enabled.
    GLES20.glDisableVertexAttribArray(positionAttribute)
    GLES20.glDisableVertexAttribArray(localAttribute)
  }

  fun releaseGL() {
    // After release, the next prepare, including the one inside draw, compiles and links again.
    if (program != 0) GLES20.glDeleteProgram(program)
    program = 0
  }

  /**
   * Compiles one stage and returns its handle; on failure it deletes the shader and throws an
   * IllegalStateException.
   */
  private fun shader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    check(shader != 0)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
      GLES20.glDeleteShader(shader)
      error("Unable to compile actor shield surface")
    }
    return shader
  }

  companion object {
    /**
     * Passes the corner positions straight to gl_Position, so mapped coordinates must already be
     * in clip space; the local coordinate is forwarded unchanged.
     */
    private const val VERTEX =
      """
      attribute vec2 a_position; attribute vec2 a_local; varying vec2 v_local;
      void main(){ gl_Position=vec4(a_position,0.0,1.0); v_local=a_local; }
    """

    /**
     * over() lays a premultiplied source on top of a premultiplied base, and pma() premultiplies a
     * straight colour. The glass is a four-stop gradient by scaled distance from an off-centre
     * point that fades near radius 0.454. The final clip cuts at radius 0.5, and the result is
     * then scaled by u_alpha.
     */
    private const val FRAGMENT =
      """
      precision mediump float;
      varying vec2 v_local; uniform vec2 u_glint; uniform float u_alpha;
      vec4 over(vec4 under,vec4 source){ return source+under*(1.0-source.a); }
      vec4 pma(vec4 color){ return vec4(color.rgb*color.a,color.a); }
      float capsule(vec2 point,vec2 center,vec2 halfSize){
        vec2 q=abs(point-center)-vec2(0.0,halfSize.y-halfSize.x);
        float distance=length(max(q,vec2(0.0)))+min(max(q.x,q.y),0.0)-halfSize.x;
        return 1.0-smoothstep(-0.003,0.003,distance);
      }
      void main(){
        vec2 point=v_local;
        float radial=length((point-vec2(0.37288,0.29116))/vec2(0.59928,0.63560));
        vec4 a=vec4(1.0,0.9843137,0.9019608,0.12);
        vec4 b=vec4(1.0,0.8980392,0.6078431,0.035);
        vec4 c=vec4(0.9490196,0.7333333,0.3098039,0.075);
        vec4 d=vec4(0.6078431,0.3568627,0.0705882,0.18);
        vec4 glass=radial<0.52 ? mix(a,b,clamp(radial/0.52,0.0,1.0))
          : radial<0.78 ? mix(b,c,(radial-0.52)/0.26) : mix(c,d,clamp((radial-0.78)/0.22,0.0,1.0));
        glass.a*=1.0-smoothstep(0.451,0.457,length(point-vec2(0.5)));
        vec2 shifted=point-vec2(0.145-0.28+u_glint.x,0.25);
        vec2 local=vec2(0.95630476*shifted.x-0.2923717*shifted.y,0.2923717*shifted.x+0.95630476*shifted.y)+vec2(0.115,0.23);
        float soft=capsule(local,vec2(0.115,0.23),vec2(0.0713,0.23));
        float core=capsule(local,vec2(0.1196,0.23),vec2(0.0161,0.2116));
        vec4 result=over(pma(glass),pma(vec4(1.0,0.8470588,0.4313725,0.2*soft*u_glint.y)));
        result=over(result,pma(vec4(1.0,0.9882353,0.8745098,0.66*core*u_glint.y)));
        float clip=1.0-smoothstep(0.497,0.503,length(point-vec2(0.5)));
        gl_FragColor=result*(clip*u_alpha);
      }
    """
  }
}
