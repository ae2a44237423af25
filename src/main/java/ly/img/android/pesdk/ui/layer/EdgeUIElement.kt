package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.hypot

/**
 * A corner handle of the [BoundingBoxUIElement], at a screen position.
 */
class EdgeUIElement {
    /** Screen position of the handle centre. */
    var x = 0f
    var y = 0f

    /** Draws the handle as a white filled circle with a dark rim. */
    fun draw(canvas: Canvas) {
        // The rim is drawn first and one dp larger, so it shows as a ring around the fill.
        canvas.drawCircle(x, y, (RADIUS_DP + 1) * density, rimPaint)
        canvas.drawCircle(x, y, RADIUS_DP * density, fillPaint)
    }

    /** True when the screen point lies within [TOUCH_RADIUS_DP] of the handle centre. */
    fun isTouched(screenPoint: FloatArray) =
        hypot(screenPoint[0] - x, screenPoint[1] - y) <= TOUCH_RADIUS_DP * density

    companion object {
        const val RADIUS_DP = 5f
        /**
         * Larger than the drawn radius, so a touch just beside the handle still hits; at density 2
         * it is 16 pixels.
         */
        const val TOUCH_RADIUS_DP = 8f
        private val density = Resources.getSystem().displayMetrics.density
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    }
}
