package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * The edit frame of a sticker: its rotated outline and an [EdgeUIElement] at each corner.
 * Position, rotation and size are in image pixels, drawn through [worldTransformation].
 */
class BoundingBoxUIElement {
    /** Maps image pixels to the screen. */
    lateinit var worldTransformation: Transformation

    private var x = 0f
    private var y = 0f
    private var rotation = 0f
    private var width = 0f
    private var height = 0f
    private val edges = List(4) { EdgeUIElement() }
    private val corners = FloatArray(8)
    private val matrix = Matrix()
    private val path = Path()
    /**
     * Stroke widths are in dp, scaled by the system display density.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val framePaint = strokePaint(Color.WHITE, 1.5f * density)
    private val outlinePaint = strokePaint(0x99000000.toInt(), 3.5f * density)

    /** Sets the centre. */
    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /** Sets the rotation in degrees. */
    fun setRotation(degrees: Float) {
        rotation = degrees
    }

    /** Sets the unrotated size. */
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /** Draws the frame and its corner handles. */
    fun draw(canvas: Canvas) {
        // Corners are recomputed on each draw and touch test, so the setters need no update step.
        updateEdges()
        path.rewind()
        path.moveTo(corners[0], corners[1])
        for (i in 2 until 8 step 2) path.lineTo(corners[i], corners[i + 1])
        path.close()
        // The wide translucent dark stroke goes first, so the thin white frame lies on top of it.
        canvas.drawPath(path, outlinePaint)
        canvas.drawPath(path, framePaint)
        edges.forEach { it.draw(canvas) }
    }

    /** Returns the handle under the screen point, or null. */
    fun getTouchedElement(screenPoint: FloatArray): EdgeUIElement? {
        updateEdges()
        // Where handles overlap, the first in corner order wins.
        return edges.firstOrNull { it.isTouched(screenPoint) }
    }

    private fun updateEdges() {
        val w = width / 2
        val h = height / 2
        // Clockwise from top left with y pointing down, so edges[1] is the top right handle.
        floatArrayOf(-w, -h, w, -h, w, h, -w, h).copyInto(corners)
        // Rotate about the origin, then move to the centre, then map to the screen.
        // worldTransformation must be set before the first draw or touch test.
        matrix.setRotate(rotation)
        matrix.postTranslate(x, y)
        matrix.postConcat(worldTransformation)
        matrix.mapPoints(corners)
        edges.forEachIndexed { i, edge ->
            edge.x = corners[i * 2]
            edge.y = corners[i * 2 + 1]
        }
    }

    private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = width
    }
}
