/*
 * Drives a StickerGlLayer the way a hosting editor would, for one or two user-supplied images: it
 * builds the asset, wires up editor state, waits for the sticker's first placement, then simulates
 * a drag and a tap, draws the edit UI to a PNG and renders an export at double size. imageToScreen
 * and screenToImage convert between image pixels and screen pixels. Touches go in as screen points
 * and are mapped back through screenToImage. Setup order is image rect, then visible region and
 * transformation, then onWorldTransformationChanged, attach, edit mode and glSetup. Only after
 * that does the test poll for the initial position.
 */
package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import java.io.File
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hosting editor's part for a sticker made from your own image(s):
 * `mvn -q test -Dtest=StickerExample -Dsticker=<image> [-Dvariant=<image>]`.
 * A 1000x600 image is shown at half size on a 500x300 screen, all of it visible.
 */
@RunWith(RobolectricTestRunner::class)
class StickerExample {
    /**
     * A scale of 0.5 maps the image corner (1000, 600) to the screen corner (500, 300).
     */
    private val imageToScreen = Transformation().apply { setScale(0.5f, 0.5f) }
    /**
     * The inverse maps screen touches back to image pixels, for example screen (250, 150) to image
     * (500, 300).
     */
    private val screenToImage = imageToScreen.obtainInverted()

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // listOfNotNull drops an unset property, so -Dvariant alone also yields one asset.
        val variants = listOfNotNull(System.getProperty("sticker"), System.getProperty("variant")).map {
            ImageStickerAsset(File(it).name, ImageSource.create(Uri.fromFile(File(it).absoluteFile)))
        }
        require(variants.isNotEmpty()) { "give the sticker image: -Dsticker=<image>" }
        // A single image becomes a plain asset; two become a multi-variant sticker.
        val asset = if (variants.size > 1) MultiImageStickerAsset("sticker", variants) else variants[0]

        val stateHandler = StateHandler(context)
        val settings = ImageStickerLayerSettings(asset)
        val layer = StickerGlLayer(stateHandler, settings)
        layer.setImageRect(Rect(0, 0, 1000, 600))
        val showState = stateHandler.getStateModel(EditorShowState::class.java)
        // The whole 1000×600 image is marked visible, matching the class description.
        showState.visibleImageRegion.set(0f, 0f, 1000f, 600f)
        showState.imageToScreenTransformation.set(imageToScreen)
        layer.onWorldTransformationChanged(showState)
        layer.onAttachedToUI(stateHandler)
        settings.isInEditMode = true
        layer.glSetup()
        val start = System.currentTimeMillis()
        // Runs the main looper's pending tasks every 10 ms until the loaded image has given the
        // sticker a position, and gives up after 20 seconds.
        while (!settings.hasInitialPosition()) {
            check(System.currentTimeMillis() - start < 20000) { "the sticker image could not be loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        print("placed", settings)

        // stickerX and stickerY are relative to the image, so multiplying by the screen size
        // 500×300 gives the screen point of the centre.
        val x = settings.stickerX * 500
        val y = settings.stickerY * 300
        send(layer, MotionEvent.ACTION_DOWN, x, y)
        // A screen move of 50, 30 is 100, 60 image pixels at half scale.
        send(layer, MotionEvent.ACTION_MOVE, x + 50, y + 30)
        send(layer, MotionEvent.ACTION_UP, x + 50, y + 30)
        print("after a drag of 100, 60 image pixels", settings)

        // The centre is read again after the drag, so the tap lands on the moved sticker.
        val tap = motionEvent(MotionEvent.ACTION_UP, settings.stickerX * 500, settings.stickerY * 300)
        val hit = layer.doRespondOnClick(TransformedMotionEvent(tap, screenToImage))
        // indexOf gives -1 when the current config is not one of the listed variants, and
        // coerceAtLeast turns that into 0.
        println("tap on the sticker: hit $hit, variant ${variants.indexOf(settings.stickerConfig).coerceAtLeast(0)}")

        // The UI bitmap has the screen size, with a dark grey fill standing in for the background.
        val ui = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(ui)
        canvas.drawColor(Color.DKGRAY)
        layer.onDrawUI(canvas)
        File("target").mkdirs()
        File("target/sticker-ui.png").outputStream().use { ui.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("edit UI written to target/sticker-ui.png")

        // Scale 2 maps the 1000×600 image onto the 2000×1200 export region.
        val output = Transformation().apply { setScale(2f, 2f) }
        layer.onDrawLayer(Requested(output, MultiRect.obtain(0, 0, 2000, 1200), false))
        println("export at 2000x1200: texture ${layer.glTexture.textureWidth}x${layer.glTexture.textureHeight}")
    }

    private fun print(what: String, settings: ImageStickerLayerSettings) = println(
        "$what: centre %.1f, %.1f, longer side %.1f, rotation %.1f (image pixels, degrees)".format(
            settings.stickerX * 1000, settings.stickerY * 600, settings.stickerSize * 600, settings.stickerRotation
        )
    )

    private fun send(layer: StickerGlLayer, action: Int, x: Float, y: Float) =
        layer.onMotionEvent(TransformedMotionEvent(motionEvent(action, x, y), screenToImage))

    /**
     * A single-pointer event at time 0 with no meta state.
     */
    private fun motionEvent(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)
}
