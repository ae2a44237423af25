package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * What the editor shows: both values are set by the hosting editor.
 */
class EditorShowState {
    /** Maps image pixels to screen pixels. */
    val imageToScreenTransformation = Transformation()

    /** The visible region of the image (the crop), in image pixels. */
    val visibleImageRegion = MultiRect()

    /** Maps the visible image region by [transformation] into [rect], and returns [rect]. */
    fun getVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect {
        // Writes into rect; visibleImageRegion is left unchanged.
        transformation.mapRect(rect, visibleImageRegion)
        return rect
    }
}
