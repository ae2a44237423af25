/*
 * Robolectric tests of gesture math: two-pointer differences from TransformedMotionEvent in image
 * coordinates, the same differences about a fixed centre, and TransformedVector's conversion
 * between screen values and image-relative source values. The expected results measure each move
 * against the earlier down events, so those events are created in gesture order even though the
 * objects are not kept. The motionEvent helper and SECOND_POINTER_DOWN are internal, so other
 * tests in the module can reuse them.
 */
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A screen MotionEvent with one pointer per x, y pair. */
internal fun motionEvent(action: Int, vararg xy: Float): MotionEvent {
    // Integer division ignores an unpaired trailing value; pointer ids run 0 to count − 1.
    val count = xy.size / 2
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}

/**
 * POINTER_DOWN with pointer index 1 packed into the index bits.
 */
internal const val SECOND_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

@RunWith(RobolectricTestRunner::class)
class GestureMathTest {
    private val screenToImage = Transformation().apply { setScale(0.5f, 0.5f) }

    @Test
    fun twoPointerDifferenceIsCentreMoveTurnAndSpreadInImageTerms() {
        // In image terms (half scale) the pointers start at (0,0) and (50,0): centre (25,0),
        // distance 50, angle 0°.
        TransformedMotionEvent(motionEvent(MotionEvent.ACTION_DOWN, 0f, 0f), screenToImage)
        TransformedMotionEvent(motionEvent(SECOND_POINTER_DOWN, 0f, 0f, 100f, 0f), screenToImage)
        // They move to image (5,5) and (5,105), giving centre (5,55), distance 100 and angle 90°.
        // So xDiff is −20, yDiff is 55, the scale is 100/50 = 2 and the distance is the current
        // 100.
        val move = TransformedMotionEvent(motionEvent(MotionEvent.ACTION_MOVE, 10f, 10f, 10f, 210f), screenToImage)

        val diff = move.obtainTransformDifference()
        assertEquals(-20f, diff.xDiff, 1e-3f)
        assertEquals(55f, diff.yDiff, 1e-3f)
        assertEquals(90f, diff.angleDiff, 1e-3f)
        assertEquals(2f, diff.scale, 1e-3f)
        assertEquals(100f, diff.distance, 1e-3f)
        diff.recycle()
    }

    @Test
    fun fixedCentreDifferenceTurnsAndScalesAboutTheCentreWithoutMoving() {
        // With a null transformation, screen and image coordinates are the same.
        TransformedMotionEvent(motionEvent(MotionEvent.ACTION_DOWN, 100f, 0f), null)
        val move = TransformedMotionEvent(motionEvent(MotionEvent.ACTION_MOVE, 0f, 200f), null)
        // Measured from the fixed centre (0,0), the pointer goes from distance 100 at 0° to
        // distance 200 at 90°, so the scale is 2 and the centre does not move.
        move.setFixedCenterPoint(0f, 0f)

        val diff = move.obtainTransformDifference()
        assertEquals(0f, diff.xDiff, 0f)
        assertEquals(0f, diff.yDiff, 0f)
        assertEquals(90f, diff.angleDiff, 1e-3f)
        assertEquals(2f, diff.scale, 1e-3f)
        assertEquals(200f, diff.distance, 1e-3f)
        diff.recycle()
    }

    @Test
    fun destinationChangeReadsBackRelativeSource() {
        val imageToScreen = Transformation().apply {
            setScale(2f, 2f)
            postRotate(90f)
            postTranslate(10f, 20f)
        }
        val vector = TransformedVector()
        // Against the 1000×500 image, relative radii refer to the short side, 500.
        vector.updateTransformation(imageToScreen, 1000, 500)
        vector.setRelativeSource(0.5f, 0.5f, 0.2f, 10f)
        // A radius of 0.2 × 500 = 100 image pixels is 200 screen pixels at scale 2, and the
        // rotation is 10° plus the 90° turn.
        assertEquals(200f, vector.destinationRadius, 1e-3f)
        assertEquals(100f, vector.destinationRotation, 1e-3f)

        // Image point (250, 125) is (-240, 520) on the screen.
        vector.setDestination(-240f, 520f, 400f, 190f)
        // The screen point maps back to 250/1000 and 125/500.
        assertEquals(0.25f, vector.relativeSourcePositionX, 1e-5f)
        assertEquals(0.25f, vector.relativeSourcePositionY, 1e-5f)
        // A radius of 400 screen pixels is 200 image pixels, which is 0.4 of 500; 190° minus the
        // 90° turn gives 100°.
        assertEquals(0.4f, vector.relativeSourceRadiusShortSide, 1e-5f)
        assertEquals(100f, vector.sourceRotation, 1e-3f)
    }
}
