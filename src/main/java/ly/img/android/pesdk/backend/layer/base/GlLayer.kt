package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.support.annotation.MainThread
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A layer the editor draws with OpenGL, and over it on a canvas its UI. The host reads and clears
 * [isRenderRequested] and [isFrameIncomplete].
 */
abstract class GlLayer(protected val stateHandler: StateHandler) {
    /**
     * Looked up once, at construction.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /** Image to screen transformation for the UI, copied in [onWorldTransformationChanged]. */
    protected val imageToScreenUITransformation = Transformation()

    /** Display density of the UI. */
    protected val uiDensity: Float = stateHandler.context.resources.displayMetrics.density

    /** True when the host has to call [onDrawUI]. */
    var isDrawingUi = false
        private set

    /** True when the layer wants a new frame. */
    @Volatile
    var isRenderRequested = false

    /** True when the layer could not draw the whole frame. */
    @Volatile
    var isFrameIncomplete = false

    /** True while the layer is not attached to a UI. */
    var isHeadlessRenderer = true
        private set

    /** Relative layers are drawn in the cropped image. */
    abstract val isRelativeToCrop: Boolean

    /**
     * Decides whether the host calls onDrawUI.
     */
    fun setWillDrawUi(willDrawUi: Boolean) {
        isDrawingUi = willDrawUi
    }

    /** Asks the host for a new frame. */
    fun render() {
        // Volatile, as any thread may set it. The layer only sets it; the host clears it.
        isRenderRequested = true
    }

    /** Tells the host that this frame is incomplete. */
    fun flagAsIncomplete() {
        isFrameIncomplete = true
    }

    open fun onAttachedToUI(stateHandler: StateHandler) {
        // Attaching and detaching only toggle the headless flag; subclasses add the rest.
        isHeadlessRenderer = false
    }

    open fun onDetachedFromUI(stateHandler: StateHandler) {
        isHeadlessRenderer = true
    }

    @MainThread
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        // Copies the values, so later changes to showState reach the UI only through this call.
        imageToScreenUITransformation.set(showState.imageToScreenTransformation)
    }

    /** Called when the layer has to work with a new OpenGL context. */
    open fun onRebound() {}

    open fun onDrawUI(canvas: Canvas) {}

    /** Creates the GL objects; false when the layer can't draw. */
    abstract fun glSetup(): Boolean

    /**
     * Draws the GL part of the layer for the given request.
     */
    abstract fun onDrawLayer(requested: Requested)
}
