package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import kotlin.math.min

/**
 * A pooled [RectF].
 */
class MultiRect : RectF(), Recyclable {
    override var alsoRecycled: Recyclable? = null

    /** Width divided by height. */
    val aspect: Double
        get() = width().toDouble() / height()

    /** Grows each side by [margin]. */
    fun addMargin(margin: Float) {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    override fun recycle() {
        // The link is taken and cleared before pooling, so a reused rect can't recycle the old
        // chain.
        val chain = alsoRecycled
        alsoRecycled = null
        setEmpty()
        // At most 20 rects are pooled; others are left to the garbage collector. Synchronized, as
        // threads share the pool.
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
        // The rest of the chain is recycled after this rect, one link per call.
        chain?.recycle()
    }

    companion object {
        private const val POOL_SIZE = 20
        private val pool = ArrayList<MultiRect>()

        /** Returns an empty pooled rect. */
        @JvmStatic
        fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()

        /**
         * A pooled rect set to the given int edges.
         */
        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect = obtain().apply {
            set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        }

        /** Returns a pooled rect, appended to the chain of [mark]. */
        @JvmStatic
        fun obtainIn(mark: RecyclerMark): MultiRect = obtain().also {
            // Appends at the end, so recycling the mark recycles every rect obtained for it.
            mark.last.setAlsoRecyclable(it)
            mark.last = it
        }

        /**
         * Returns the largest rect of the aspect [width]:[height] that fits into [fitWidth] x
         * [fitHeight], centred in that area.
         */
        @JvmStatic
        fun generateCenteredRect(width: Double, height: Double, fitWidth: Float, fitHeight: Float): MultiRect {
            // Example: 4:3 into 100 x 100: scale min(25, 33.3) = 25, which gives 100 x 75 offset
            // by (0, 12.5).
            val scale = min(fitWidth / width, fitHeight / height)
            val rectWidth = (width * scale).toFloat()
            val rectHeight = (height * scale).toFloat()
            return obtain().apply {
                set(0f, 0f, rectWidth, rectHeight)
                offset((fitWidth - rectWidth) / 2, (fitHeight - rectHeight) / 2)
            }
        }
    }
}
