package ly.img.android.opengl.textures

import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_TEXTURE0
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.GL_TEXTURE_WRAP_S
import android.opengl.GLES20.GL_TEXTURE_WRAP_T
import android.opengl.GLES20.glActiveTexture
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glGenTextures
import android.opengl.GLES20.glTexParameteri
import android.opengl.GLES20.glUniform1i

/** An OpenGL ES 2 texture; its GL name is made on the first bind, on the GL thread. */
abstract class GlTexture {
    /**
     * 0 means no GL name yet; glGenTextures never returns 0 as a name.
     */
    private var handle = 0
    private var minMag = GL_LINEAR
    private var wrap = GL_CLAMP_TO_EDGE

    /** Width of the texture in pixels. */
    abstract val textureWidth: Int

    /** Height of the texture in pixels. */
    abstract val textureHeight: Int

    /** True for a GL_TEXTURE_EXTERNAL_OES texture, read by a samplerExternalOES. */
    open val isExternalTexture: Boolean
        get() = false

    /** Sets the min/mag filter and the wrap mode of both axes; applied when bound. */
    fun setBehave(minMag: Int, wrap: Int) {
        this.minMag = minMag
        this.wrap = wrap
    }

    /** Binds the texture to unit [slot] and points the sampler at [uniformLocation] to it. */
    fun bindTexture(uniformLocation: Int, slot: Int) {
        // The unit has to be active before bind, or the texture lands on whatever unit was active.
        glActiveTexture(GL_TEXTURE0 + slot)
        bind()
        // The sampler takes the unit index, not GL_TEXTURE0 + slot. This sets it on the program in
        // use.
        glUniform1i(uniformLocation, slot)
    }

    /** Binds the texture to the active unit, making its GL name first if needed. */
    protected fun bind() {
        // External textures need their own bind target; binding them as 2D does not work.
        val target = if (isExternalTexture) GL_TEXTURE_EXTERNAL_OES else GL_TEXTURE_2D
        if (handle == 0) {
            handle = IntArray(1).also { glGenTextures(1, it, 0) }[0]
        }
        glBindTexture(target, handle)
        // Parameters are set on every bind, so a setBehave change takes effect at the next bind.
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, minMag)
        glTexParameteri(target, GL_TEXTURE_MAG_FILTER, minMag)
        glTexParameteri(target, GL_TEXTURE_WRAP_S, wrap)
        glTexParameteri(target, GL_TEXTURE_WRAP_T, wrap)
    }
}
