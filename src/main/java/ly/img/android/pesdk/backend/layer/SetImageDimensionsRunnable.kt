/*
 * Sets a layer's image dimensions on the main thread, then performs a pending refresh once,
 * clearing wantRefresh beforehand.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.utils.ThreadUtils

internal class SetImageDimensionsRunnable(private val layer: StickerGlLayer) :
    ThreadUtils.MainThreadRunnable() {
    override fun run() {
        layer.setImageDimensions()
        if (layer.wantRefresh) {
            layer.wantRefresh = false
            layer.refresh()
        }
    }
}
