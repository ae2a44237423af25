package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Settings of one sticker layer: its asset and variant, its place and look, and its edit mode.
 * Every change is sent to the callbacks as "ImageStickerLayerSettings.<NAME>".
 */
class ImageStickerLayerSettings(private val stickerAsset: ImageStickerAsset) {
    /**
     * Copy-on-write, so a callback may add or remove callbacks while an event is sent.
     */
    private val callbacks = CopyOnWriteArrayList<EventListenerInterface>()
    private var variant = 0
    private var hasPosition = false

    /** The asset, or its current variant. */
    val stickerConfig: ImageStickerAsset
        get() = if (hasVariants()) stickerAsset.getVariantAsset(variant) else stickerAsset

    /** Centre, relative to the image width; the image's centre until placed. */
    var stickerX = 0.5f
        private set
    /** Centre, relative to the image height. */
    var stickerY = 0.5f
        private set
    /**
     * Size of the longer side, relative to the shorter side of the image. Not zero before the
     * first placement, as the layer sizes its first texture load by it.
     */
    var stickerSize = 0.75f
        private set
    /** Rotation in degrees. */
    var stickerRotation = 0f
        private set
    var isHorizontalFlipped = false
        private set

    /** Source aspect, kept for saving. */
    var serializeAspect = 1.0
        private set

    var isInEditMode = false
        set(value) {
            field = value
            dispatchEvent("EDIT_MODE")
        }

    var colorMatrix = ColorMatrix()
        set(value) {
            field = value
            dispatchEvent("COLOR_FILTER")
        }

    fun hasVariants() = stickerAsset.hasVariants()

    /** Moves to the next variant, after the last back to the first. */
    fun nextVariant() {
        // Wraps around: with 3 variants, variant 2 goes back to 0.
        variant = (variant + 1) % stickerAsset.variantCount
        dispatchEvent("CONFIG")
    }

    /** False until the first [setPosition]. */
    fun hasInitialPosition() = hasPosition

    fun setPosition(x: Float, y: Float, rotation: Float, size: Float) {
        stickerX = x
        stickerY = y
        stickerRotation = rotation
        stickerSize = size
        // From here on hasInitialPosition() is true, even if the values equal the defaults.
        hasPosition = true
        dispatchEvent("POSITION")
    }

    /** Mirrors the sticker about the horizontal axis. */
    fun flipVertical() {
        // Example: 30° becomes 150°. Applying it twice gives back the rotation and the flag.
        stickerRotation = 180 - stickerRotation
        isHorizontalFlipped = !isHorizontalFlipped
        dispatchEvent("POSITION")
    }

    fun setSerializeAspect(aspect: Double) {
        // Sends no event, as the value is only kept for saving.
        serializeAspect = aspect
    }

    fun addCallback(callback: EventListenerInterface) {
        // A second add of the same callback is ignored, so each event reaches it once.
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: EventListenerInterface) {
        callbacks.remove(callback)
    }

    /** Sends "ImageStickerLayerSettings.[name]" to each callback. */
    fun dispatchEvent(name: String) {
        callbacks.forEach { it.onStateChangeEvent("ImageStickerLayerSettings.$name") }
    }
}
