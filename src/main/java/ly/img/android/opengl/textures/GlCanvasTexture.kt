package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLUtils

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * A texture drawn through a [Canvas] by any thread; [updateTexture] uploads it on the GL thread.
 */
class GlCanvasTexture(width: Int, height: Int) : GlTexture(), AsyncTextureInterface {
    /**
     * Guards bitmap, canvas and both flags between the drawing thread and the GL thread.
     */
    private val lock = ReentrantLock()
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var isDirty = false
    private var isDrawn = false

    /** Width of the canvas in pixels. */
    @Volatile
    override var textureWidth = max(width, 1)
        private set

    /** Height of the canvas in pixels. */
    @Volatile
    override var textureHeight = max(height, 1)
        private set

    /** Sets the canvas size; a new size drops the old pixels. */
    fun setSize(width: Int, height: Int) = lock.withLock {
        // Sizes below 1 become 1, since a bitmap cannot be empty. setSize(0, 5) gives 1 x 5.
        if (max(width, 1) != textureWidth || max(height, 1) != textureHeight) {
            textureWidth = max(width, 1)
            textureHeight = max(height, 1)
            bitmap?.recycle()
            bitmap = null
            // Nothing is left to upload; the next lockCanvas makes a bitmap of the new size.
            isDirty = false
        }
    }

    /** Locks the canvas for drawing; [unlock] must follow on the same thread. */
    fun lockCanvas(): Canvas? {
        // Returns with the lock held. The lock is reentrant, so each lockCanvas needs its own
        // unlock.
        lock.lock()
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
                .also { canvas = Canvas(it) }
        }
        return canvas
    }

    /** Ends drawing and marks the canvas for upload. */
    fun unlock() {
        isDirty = true
        isDrawn = true
        lock.unlock()
    }

    /** Uploads the canvas if it changed; false while it is locked or was never drawn. */
    override fun updateTexture(): Boolean {
        // The GL thread never waits for a drawing thread; it gets false and can retry on a later
        // frame.
        if (!lock.tryLock()) return false
        try {
            val bitmap = bitmap
            if (isDirty && bitmap != null) {
                bind()
                GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
                isDirty = false
            }
            // True even when nothing new was uploaded, once anything was drawn.
            return isDrawn
        } finally {
            lock.unlock()
        }
    }
}
