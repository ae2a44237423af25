package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A screen [MotionEvent] seen through a screen to image [transformation]. The pointers of the last
 * checkpoint (down, pointer down, pointer up) are kept past the event objects, as the start of
 * [obtainTransformDifference].
 */
class TransformedMotionEvent(
    private val event: MotionEvent,
    private val transformation: Transformation?
) {
    private var fixedCenterPoint: FloatArray? = null

    val pointerCount: Int
        get() = event.pointerCount

    val isCheckpoint: Boolean
        get() = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> true
            else -> false
        }

    val isRelease: Boolean
        get() = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

    /** The same event in screen coordinates. */
    val screenEvent: TransformedMotionEvent by lazy { TransformedMotionEvent(event, null) }

    init {
        if (isCheckpoint) {
            // A lifted pointer is left out, so the next move starts from the remaining ones.
            val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            // The checkpoint is shared by all instances, so a checkpoint from any event replaces
            // it. Positions stay in screen coordinates.
            synchronized(checkpoint) {
                checkpoint.clear()
                for (i in 0 until event.pointerCount) {
                    if (i != lifted) checkpoint.add(floatArrayOf(event.getX(i), event.getY(i)))
                }
            }
        }
    }

    /** Position of pointer [index] as [x, y] in this event's coordinates. */
    fun getPosition(index: Int) = map(floatArrayOf(event.getX(index), event.getY(index)))

    private fun map(point: FloatArray) = point.also { transformation?.mapPoints(it) }

    /** Makes [obtainTransformDifference] turn and scale about this point, which stays in place. */
    fun setFixedCenterPoint(x: Float, y: Float) {
        fixedCenterPoint = floatArrayOf(x, y)
    }

    /**
     * Returns the pooled move, turn and scale from the pointers of the last checkpoint to now.
     */
    fun obtainTransformDifference(): TransformDiff {
        val diff = TransformDiff.obtain()
        // Copies, so mapping into this event's coordinates leaves the stored screen positions
        // unchanged.
        val start = synchronized(checkpoint) { checkpoint.map { map(it.copyOf()) } }
        val center = fixedCenterPoint
        // With no checkpoint yet the diff stays neutral: no move, no turn, scale 1.
        if (start.isEmpty()) return diff
        val now = getPosition(0)
        if (center != null) {
            // With a fixed centre only the first pointer counts, turning and scaling about a point
            // that stays put; no move is reported.
            diff.setTurn(start[0], now, center, center)
        } else if (pointerCount > 1 && start.size > 1) {
            val second = getPosition(1)
            val startCenter = floatArrayOf((start[0][0] + start[1][0]) / 2, (start[0][1] + start[1][1]) / 2)
            val nowCenter = floatArrayOf((now[0] + second[0]) / 2, (now[1] + second[1]) / 2)
            diff.setTurn(start[0], now, startCenter, nowCenter)
            // Replaces the half spread set by setTurn with the full distance between the two
            // pointers.
            diff.distance = hypot(second[0] - now[0], second[1] - now[1])
            diff.xDiff = nowCenter[0] - startCenter[0]
            diff.yDiff = nowCenter[1] - startCenter[1]
        } else {
            diff.xDiff = now[0] - start[0][0]
            diff.yDiff = now[1] - start[0][1]
        }
        return diff
    }

    /**
     * Move ([xDiff], [yDiff]), turn ([angleDiff] in degrees) and [scale] of a gesture; [distance]
     * is the pointers' spread now, or the pointer's distance to a fixed centre.
     */
    class TransformDiff private constructor() : Recyclable {
        override var alsoRecycled: Recyclable? = null
        var xDiff = 0f
        var yDiff = 0f
        var angleDiff = 0f
        var scale = 1f
        var distance = 0f

        /** Turn and scale of [point] about [startCenter] at the start and [center] now. */
        internal fun setTurn(startPoint: FloatArray, point: FloatArray, startCenter: FloatArray, center: FloatArray) {
            val startX = startPoint[0] - startCenter[0]
            val startY = startPoint[1] - startCenter[1]
            val x = point[0] - center[0]
            val y = point[1] - center[1]
            // With y pointing down, a positive angle turns clockwise on the screen.
            val angle = Math.toDegrees(atan2(y, x).toDouble() - atan2(startY, startX)).toFloat()
            // The shorter way round, so that crossing +-180 degrees is no jump.
            angleDiff = if (angle > 180) angle - 360 else if (angle < -180) angle + 360 else angle
            distance = hypot(x, y)
            // Infinite or NaN when the start point lies on the start centre.
            scale = distance / hypot(startX, startY)
        }

        override fun recycle() {
            val chain = alsoRecycled
            alsoRecycled = null
            xDiff = 0f
            yDiff = 0f
            angleDiff = 0f
            scale = 1f
            distance = 0f
            // Beyond ten pooled instances the rest are left to the garbage collector.
            synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
            chain?.recycle()
        }

        companion object {
            private const val POOL_SIZE = 10
            private val pool = ArrayList<TransformDiff>()

            @JvmStatic
            fun obtain(): TransformDiff = synchronized(pool) { pool.removeLastOrNull() } ?: TransformDiff()
        }
    }

    companion object {
        /** Screen positions of the pointers at the last checkpoint. */
        private val checkpoint = ArrayList<FloatArray>()
    }
}
