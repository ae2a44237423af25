package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_TRIANGLE_STRIP
import android.opengl.GLES20.glDisableVertexAttribArray
import android.opengl.GLES20.glDrawArrays
import android.opengl.GLES20.glEnableVertexAttribArray
import android.opengl.GLES20.glVertexAttribPointer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

/**
 * A quad drawn as a triangle strip of four corners (top left, bottom left, top right, bottom
 * right), with its clip-space position, sticker coordinate and background coordinate.
 */
class GlLayerRect {
    /**
     * Index 0 holds clip-space positions, 1 sticker coordinates and 2 background coordinates. Each
     * holds four corners of two floats: 8 floats × 4 bytes = 32 bytes. The buffers are direct and
     * in native order because glVertexAttribPointer reads them in place.
     */
    private val buffers = Array(3) {
        ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
    private var attributes = IntArray(0)

    init {
        // Fixed sticker coordinates, in the same corner order as the strip, so the whole texture
        // covers the quad.
        buffers[1].put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)).position(0)
    }

    /** Places the quad: the corners of [destRect] mapped by [matrix], in clip space of [region]. */
    fun setShape(destRect: RectF, matrix: Matrix, region: RectF) =
        put(0, destRect, matrix, region, true)

    /** Sets the background coordinates: the mapped corners as 0..1 coordinates of [crop]. */
    fun setBackgroundTexture(destRect: RectF, matrix: Matrix, crop: RectF) =
        put(2, destRect, matrix, crop, false)

    private fun put(buffer: Int, rect: RectF, matrix: Matrix, frame: RectF, clipSpace: Boolean) {
        val p = floatArrayOf(
            rect.left, rect.top, rect.left, rect.bottom,
            rect.right, rect.top, rect.right, rect.bottom
        )
        matrix.mapPoints(p)
        // Example: frame left 0, width 100, mapped x 25 gives 0.25, which is -0.5 in clip space.
        for (i in 0 until 8 step 2) {
            val x = (p[i] - frame.left) / frame.width()
            val y = (p[i + 1] - frame.top) / frame.height()
            // Clip space runs from -1 to 1 with y up: the frame's top is 1 there.
            p[i] = if (clipSpace) x * 2f - 1f else x
            p[i + 1] = if (clipSpace) 1f - y * 2f else y
        }
        // Rewinds so GL reads from the first float.
        buffers[buffer].put(p).position(0)
    }

    /** Uses [program] and binds the quad's vertex attributes to it. */
    fun enable(program: GlProgramStickerDraw) {
        attributes = program.use()
        // Location i reads buffers[i], so use() must list the position, sticker and background
        // attributes in that order, with at most three entries.
        attributes.forEachIndexed { i, location ->
            glEnableVertexAttribArray(location)
            // Stride 0: the x,y pairs are tightly packed.
            glVertexAttribPointer(location, 2, GL_FLOAT, false, 0, buffers[i])
        }
    }

    /** Draws the quad with the program in use. */
    fun draw() = glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)

    /** Releases the vertex attributes bound by [enable]. */
    fun disable() = attributes.forEach { glDisableVertexAttribArray(it) }
}
