package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Snaps a sticker's screen centre onto lines (the crop centre, and where the rotated bounds touch
 * the padded crop edges) and its rotation onto snap points (sorted, from 0 to 360).
 */
class SnappingHelper(
    rangeDp: Float,
    private val paddingLeft: Float,
    private val paddingTop: Float,
    private val paddingRight: Float,
    private val paddingBottom: Float,
    private val snapToHorizontalCenter: Boolean,
    private val snapToVerticalCenter: Boolean,
    sortedRotationSnapPoints: FloatArray
) {
    /**
     * Uses the system density, not that of an activity's context.
     */
    private val density = Resources.getSystem().displayMetrics.density
    /**
     * The snap range in pixels.
     */
    private val range = rangeDp * density
    private val points = sortedRotationSnapPoints
    /**
     * Half the smallest gap between neighbouring points, so two bands never overlap. Points 0, 90,
     * 180, 270, 360 give 45. minOf needs at least two points.
     */
    private val maxBand = (1 until points.size).minOf { points[it] - points[it - 1] } / 2
    /**
     * Replaced as a whole by reset().
     */
    private var x = Axis()
    private var y = Axis()
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = density }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SHADOW; strokeWidth = 3 * density }

    /** Offset added by the last x mapping on releasing a hold; the caller's baseline shifts by it. */
    val appliedOffsetX get() = x.offset

    /** Like [appliedOffsetX], for y. */
    val appliedOffsetY get() = y.offset

    /** True when the last x or y mapping released a hold. */
    fun hasOffset() = x.offset != 0f || y.offset != 0f

    /** Clears holds and offsets. */
    fun reset() {
        x = Axis()
        y = Axis()
    }

    /** The snap system equals the screen at a checkpoint. */
    fun mapXToSnapSystem(value: Float, cropRect: MultiRect, bounds: MultiRect) = value

    /** Like [mapXToSnapSystem]. */
    fun mapYToSnapSystem(value: Float, cropRect: MultiRect, bounds: MultiRect) = value

    /** Maps a centre x: a line within range pulls it and holds it while within range. */
    fun mapXFromSnapSystem(value: Float, cropRect: MultiRect, bounds: MultiRect) =
        x.map(value, xLines(cropRect, bounds))

    /** Like [mapXFromSnapSystem], for y. */
    fun mapYFromSnapSystem(value: Float, cropRect: MultiRect, bounds: MultiRect) =
        y.map(value, yLines(cropRect, bounds))

    /** Maps a rotation into the snap system, where each snap point is a band of 2R. */
    fun mapRotationToSnapSystem(rotation: Float, distance: Float): Float {
        // Squeezes [p0, p1] into [p0 + R, p1 - R]. With points 0 and 90 and R 10, 45 stays 45 and
        // 9 becomes 17.
        val r = bandRadius(distance)
        return perTurn(rotation) { p0, p1, a ->
            if (a - p0 < EPSILON) p0 else if (p1 - a < EPSILON) p1
            else p0 + r + (a - p0) * (p1 - p0 - 2 * r) / (p1 - p0)
        }
    }

    /** Maps a rotation back from the snap system: inside a band, its snap point. */
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
        // Outside a rotation gesture the angle passes through unchanged.
        if (!isRotating) return rotation
        val r = bandRadius(distance)
        // The inverse of the mapping above: within R of a point gives the point, and the rest
        // spreads back over [p0, p1].
        return perTurn(rotation) { p0, p1, s ->
            if (s - p0 <= r) p0 else if (p1 - s <= r) p1
            else p0 + (s - p0 - r) * (p1 - p0) / (p1 - p0 - 2 * r)
        }
    }

    /** Draws a guide across the crop for each line the centre is on, and one at a snapped angle. */
    fun drawSnappingGuides(
        canvas: Canvas, vector: TransformedVector, bounds: MultiRect, rotatedBounds: MultiRect, crop: MultiRect
    ) {
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        // Only lines within half a pixel of the centre get a guide.
        xLines(crop, rotatedBounds).filter { abs(it - cx) < ON_LINE }
            .forEach { drawGuide(canvas, it, crop.top, it, crop.bottom) }
        yLines(crop, rotatedBounds).filter { abs(it - cy) < ON_LINE }
            .forEach { drawGuide(canvas, crop.left, it, crop.right, it) }
        val rotation = vector.destinationRotation
        // Compares the angle brought into 0..360 with each point.
        if (points.any { abs(it - rotation + floor(rotation / 360f) * 360f) < EPSILON }) {
            // The diagonal, so the line crosses the whole crop at any angle; clipRect cuts off the
            // rest.
            val length = hypot(crop.width(), crop.height())
            canvas.save()
            canvas.clipRect(crop)
            canvas.rotate(rotation, cx, cy)
            drawGuide(canvas, cx - length, cy, cx + length, cy)
            canvas.restore()
        }
    }

    private fun xLines(crop: MultiRect, bounds: MultiRect) =
        lines(crop.left, crop.right, paddingLeft, paddingRight, bounds.width() / 2, snapToHorizontalCenter)

    private fun yLines(crop: MultiRect, bounds: MultiRect) =
        lines(crop.top, crop.bottom, paddingTop, paddingBottom, bounds.height() / 2, snapToVerticalCenter)

    /**
     * Padding is a fraction of the crop length, and half the bounds size is added so the bounds
     * edge touches the padded edge. Crop 0..1000, padding 0.1, half 50 gives 150 and 850, plus 500
     * for the centre.
     */
    private fun lines(start: Float, end: Float, padStart: Float, padEnd: Float, half: Float, center: Boolean) =
        listOf(start + padStart * (end - start) + half, end - padEnd * (end - start) - half) +
            if (center) listOf((start + end) / 2) else emptyList()

    private fun drawGuide(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        canvas.drawLine(x0, y0, x1, y1, shadowPaint)
        canvas.drawLine(x0, y0, x1, y1, guidePaint)
    }

    /** R: the angle the range spans at radius [distance], at most half the smallest gap. */
    private fun bandRadius(distance: Float) =
        if (distance > 0) min(Math.toDegrees(range / distance.toDouble()).toFloat(), maxBand) else 0f

    /** Maps the angle within its turn by [map] (snap points below and above, angle). */
    private inline fun perTurn(rotation: Float, map: (Float, Float, Float) -> Float): Float {
        // floor keeps the angle non-negative: -30 gives turns -360 and a 330.
        val turns = floor(rotation / 360f) * 360f
        val a = rotation - turns
        // Capped so points[i + 1] exists. The points must start at 0 and end at 360 for every
        // angle to fall between two of them.
        val i = points.indexOfLast { it <= a }.coerceAtMost(points.size - 2)
        return turns + map(points[i], points[i + 1], a)
    }

    /** Hold state of one axis. */
    private inner class Axis {
        /**
         * NaN means no hold. Every comparison with NaN is false, so a NaN never matches or
         * releases.
         */
        var held = Float.NaN
        var released = Float.NaN
        var offset = 0f

        fun map(value: Float, lines: List<Float>): Float {
            offset = 0f
            // Once the value is beyond the range of the released line, that line can snap again.
            if (abs(value - released) > range) released = Float.NaN
            if (abs(value - held) <= range) return held
            if (!held.isNaN()) {
                // Release: the range back toward the line, so the result does not jump.
                offset = if (value > held) -range else range
                // Remembered so the line just left is not grabbed again at once.
                released = held
                held = Float.NaN
                return value + offset
            }
            // Picks the nearest line within range, other than the one just released.
            held = lines.filter { it != released && abs(it - value) <= range }
                .minByOrNull { abs(it - value) } ?: Float.NaN
            return if (held.isNaN()) value else held
        }
    }

    private companion object {
        /**
         * Angle tolerance in degrees.
         */
        const val EPSILON = 0.01f
        /**
         * Distance in pixels at which the centre counts as on a line.
         */
        const val ON_LINE = 0.5f
        /**
         * Black at about 60 % alpha, drawn under each white guide.
         */
        const val SHADOW = 0x99000000.toInt()
    }
}
