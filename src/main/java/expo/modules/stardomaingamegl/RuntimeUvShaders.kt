/*
 * Generates GLSL ES vertex and fragment shaders for textured, tinted quads, with an optional
 * circular mask. The shaders use the chosen precision for UVs. Both generators accept only "highp"
 * or "mediump", because the value is spliced into the shader source.
 */
package expo.modules.stardomaingamegl

object RuntimeUvShaders {
  /**
   * Picks highp only when every reported range and precision value reaches the thresholds.
   * Otherwise it falls back to mediump.
   */
  fun precision(rangeMin: Int, rangeMax: Int, precisionBits: Int) = if (rangeMin >= 62 && rangeMax >= 62 && precisionBits >= 16) "highp" else "mediump"
  /**
   * require throws IllegalArgumentException for any other string.
   */
  fun vertex(precision: String): String { require(precision == "highp" || precision == "mediump"); return """
      attribute vec2 a_position; attribute vec2 a_uv; attribute vec2 a_local; attribute vec4 a_color;
      varying $precision vec2 v_uv; varying mediump vec2 v_local; varying lowp vec4 v_color;
      void main(){ v_uv=a_uv; v_local=a_local; v_color=a_color; gl_Position=vec4(a_position,0.0,1.0); }
    """ }
  /**
   * When u_circle is 1, pixels fade out between 0.485 and 0.5 from the quad's local centre. When
   * it is 0, coverage stays 1. The output colour is premultiplied by the vertex alpha.
   */
  fun fragment(precision: String): String { require(precision == "highp" || precision == "mediump"); return """
      precision mediump float;
      uniform sampler2D u_texture; uniform lowp float u_circle;
      varying $precision vec2 v_uv; varying mediump vec2 v_local; varying lowp vec4 v_color;
      void main(){
        vec4 tex=texture2D(u_texture,v_uv);
        float coverage=1.0-u_circle*smoothstep(0.485,0.5,length(v_local-vec2(0.5)));
        gl_FragColor=vec4(tex.rgb*v_color.rgb*v_color.a,tex.a*v_color.a)*coverage;
      }
    """ }
}
