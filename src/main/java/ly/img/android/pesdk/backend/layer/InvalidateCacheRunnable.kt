/*
 * Starts a layer's async bitmap cache load on the main thread, reposting itself and rendering
 * until the initial texture is rendered.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.utils.ThreadUtils

internal class InvalidateCacheRunnable(private val layer: StickerGlLayer) :
    ThreadUtils.MainThreadRunnable() {

    override fun run() {
        layer.loadBitmapCacheAsync()
        if (!layer.isInitialTextureRendered) {
            ThreadUtils.postToMainThread(this)
            layer.render()
        }
    }
}
