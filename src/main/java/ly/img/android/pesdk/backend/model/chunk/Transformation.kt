package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A pooled [Matrix].
 */
class Transformation : Matrix(), Recyclable {
    override var alsoRecycled: Recyclable? = null

    /** Returns a pooled matrix holding the inverse of this one. */
    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    override fun recycle() {
        val chain = alsoRecycled
        alsoRecycled = null
        // Reset to identity, so obtain() always returns an identity matrix.
        reset()
        // At most 20 matrices are pooled, under a lock, as threads share the pool.
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
        chain?.recycle()
    }

    companion object {
        private const val POOL_SIZE = 20
        private val pool = ArrayList<Transformation>()

        /** Returns a pooled identity matrix. */
        @JvmStatic
        fun obtain(): Transformation = synchronized(pool) { pool.removeLastOrNull() } ?: Transformation()
    }
}
