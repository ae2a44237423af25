package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20.GL_FRAGMENT_SHADER
import android.opengl.GLES20.GL_VERTEX_SHADER
import android.opengl.GLES20.glAttachShader
import android.opengl.GLES20.glCompileShader
import android.opengl.GLES20.glCreateProgram
import android.opengl.GLES20.glCreateShader
import android.opengl.GLES20.glGetAttribLocation
import android.opengl.GLES20.glGetUniformLocation
import android.opengl.GLES20.glLinkProgram
import android.opengl.GLES20.glShaderSource
import android.opengl.GLES20.glUniform1f
import android.opengl.GLES20.glUniform4f
import android.opengl.GLES20.glUniform4fv
import android.opengl.GLES20.glUniformMatrix4fv
import android.opengl.GLES20.glUseProgram

import ly.img.android.opengl.textures.GlTexture

/**
 * Draws a sticker texture through a colour matrix; where it lies outside the crop, diagonal lines
 * of the outside colour cover it. Output colours are premultiplied by alpha. One GL program per
 * sampler kind, each compiled and linked on first use on the GL thread.
 */
class GlProgramStickerDraw {
    /**
     * Index 0 holds the sampler2D build and index 1 the samplerExternalOES build; 0 means not
     * built yet.
     */
    private val programs = IntArray(2)
    private var useDynamicInput = false
    private var isExternal = false

    private val program: Int
        get() = programs[if (isExternal) 1 else 0]

    /** Lets [setProgramConfig] switch between the sampler2D and the samplerExternalOES build. */
    fun setUseDynamicInput(useDynamicInput: Boolean) {
        this.useDynamicInput = useDynamicInput
    }

    /** Selects the samplerExternalOES build if [isExternal] and dynamic input is on. */
    fun setProgramConfig(isExternal: Boolean) {
        // Without dynamic input the sampler2D build is chosen whatever the texture kind.
        this.isExternal = useDynamicInput && isExternal
    }

    /**
     * Uses the selected build, compiled and linked first if needed.
     * @return the locations of the position, sticker and background coordinate attributes
     */
    internal fun use(): IntArray {
        // Built lazily because GL calls need the context that is current on the GL thread.
        if (program == 0) {
            // An #extension line must come before all other shader code, so the header is put in
            // front of the fragment source.
            val header = if (isExternal) EXTERNAL_HEADER else "#define SAMPLER sampler2D\n"
            val p = glCreateProgram()
            glAttachShader(p, shader(GL_VERTEX_SHADER, VERTEX_SHADER))
            glAttachShader(p, shader(GL_FRAGMENT_SHADER, header + FRAGMENT_SHADER))
            glLinkProgram(p)
            programs[if (isExternal) 1 else 0] = p
        }
        glUseProgram(program)
        // A location of -1 means the linked program has no such active attribute.
        return IntArray(3) { glGetAttribLocation(program, ATTRIBUTES[it]) }
    }

    private fun shader(type: Int, source: String) = glCreateShader(type).also {
        glShaderSource(it, source)
        glCompileShader(it)
    }

    /**
     * Looked up in the selected build, and glUniform writes to the program in use, so the setters
     * must follow use() of the same build.
     */
    private fun uniform(name: String) = glGetUniformLocation(program, name)

    /** Binds [texture] to unit 0 as the sticker image. */
    fun setUniformImage(texture: GlTexture) = texture.bindTexture(uniform("u_image"), 0)

    /** Sets the colour matrix: its 4x5 array as a mat4 and an offset divided by 255. */
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix) {
        val a = colorMatrix.array
        // GLSL reads a mat4 column by column: element i is row i % 4 of column i / 4.
        val matrix = FloatArray(16) { a[it % 4 * 5 + it / 4] }
        glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, matrix, 0)
        // The fifth column of each row is the offset on a 0 to 255 scale; 255 becomes 1.0.
        glUniform4fv(uniform("u_colorOffset"), 1, FloatArray(4) { a[it * 5 + 4] / 255f }, 0)
    }

    /** Sets the colour of the lines outside the crop, as r, g, b, a from 0 to 1. */
    fun setUniformOutsideLineColor(rgba: FloatArray) =
        glUniform4fv(uniform("u_outsideLineColor"), 1, rgba, 0)

    /** Sets the width / height aspect of the region, which keeps the lines at 45 degrees. */
    fun setUniformOutsideLineAspect(aspect: Float) =
        glUniform1f(uniform("u_outsideLineAspect"), aspect)

    /** Sets the crop's centre and size as fractions of the region's width and height. */
    fun setUniformOutsideRangeRect(centerX: Float, centerY: Float, width: Float, height: Float) =
        glUniform4f(uniform("u_outsideRangeRect"), centerX, centerY, width, height)

    private companion object {
        val ATTRIBUTES = arrayOf("a_position", "a_texCoord", "a_backgroundCoord")

        const val EXTERNAL_HEADER =
            "#extension GL_OES_EGL_image_external : require\n#define SAMPLER samplerExternalOES\n"

        const val VERTEX_SHADER = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
attribute vec2 a_backgroundCoord;
varying vec2 v_texCoord;
varying vec2 v_backgroundCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = a_texCoord;
    v_backgroundCoord = a_backgroundCoord;
}
"""

        // The sample is unpremultiplied before the matrix, skipped at alpha 0 to avoid dividing by
        // zero, and premultiplied again at the end. A background coordinate outside 0..1 lies
        // outside the crop; there p is that point in region fractions, and stripes fall where (p.x
        // * aspect + p.y) * 40 has a fraction below 0.5, giving 40 stripe pairs per unit.
        const val FRAGMENT_SHADER = """
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform SAMPLER u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec4 u_outsideLineColor;
uniform float u_outsideLineAspect;
uniform vec4 u_outsideRangeRect;
varying vec2 v_texCoord;
varying vec2 v_backgroundCoord;
void main() {
    vec4 c = texture2D(u_image, v_texCoord);
    if (c.a > 0.0) c.rgb /= c.a;
    c = clamp(u_colorMatrix * c + u_colorOffset, 0.0, 1.0);
    vec2 b = v_backgroundCoord;
    if (b != clamp(b, 0.0, 1.0)) {
        vec2 p = u_outsideRangeRect.xy + (b - 0.5) * u_outsideRangeRect.zw;
        if (fract((p.x * u_outsideLineAspect + p.y) * 40.0) < 0.5) {
            c.rgb = mix(c.rgb, u_outsideLineColor.rgb, u_outsideLineColor.a);
        }
    }
    gl_FragColor = vec4(c.rgb * c.a, c.a);
}
"""
    }
}
