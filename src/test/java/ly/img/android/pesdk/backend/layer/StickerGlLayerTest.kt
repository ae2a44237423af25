/*
 * Drives a StickerGlLayer hosted over one shared StateHandler, with a half-scale image-to-screen
 * transformation, through setup, texture loading, drawing, touch and state events. host builds new
 * settings and a CountingLayer on each call, while the state models in stateHandler carry over
 * between calls. finishLoads flushes the background worker and the main looper, so assertions see
 * the results of asynchronous loads. The touch helpers map screen points through screenToImage, so
 * image-pixel expectations are checked by multiplying the relative settings by 1000 or 600.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.SECOND_POINTER_DOWN
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.motionEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The layer hosted as the editor hosts it: a 1000x600 image shown at half size, its visible region
 * 100..900 x 100..500 (on the screen 50..450 x 50..250, centre 250, 150).
 */
@RunWith(RobolectricTestRunner::class)
class StickerGlLayerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared by every host call in a test, so a TransformSettings flip set before a later host
     * call is seen by the new layer.
     */
    private val stateHandler = StateHandler(context)
    private val imageToScreen = Transformation().apply { setScale(0.5f, 0.5f) }
    /**
     * Doubles screen points into image pixels: a touch at 290, 175 reaches the layer as 580, 350.
     */
    private val screenToImage = imageToScreen.obtainInverted()
    private lateinit var settings: ImageStickerLayerSettings
    private lateinit var layer: CountingLayer

    /** Counts the texture loads that the layer starts. */
    private class CountingLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) :
        StickerGlLayer(stateHandler, settings) {
        var loads = 0

        /**
         * Counts only the calls whose result is true, so the tests can compare reload counts
         * before and after an event.
         */
        override fun internalLoadBitmapCache(pixelSize: Long, sync: Boolean) =
            super.internalLoadBitmapCache(pixelSize, sync).also { if (it) loads++ }
    }

    private fun asset(width: Int, height: Int): ImageStickerAsset {
        // Each call writes a new red PNG of the given size to the cache directory, so the layer
        // decodes a real file with known pixel dimensions.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File.createTempFile("sticker", ".png", context.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return ImageStickerAsset("sticker", ImageSource.create(Uri.fromFile(file)))
    }

    private fun host(
        asset: ImageStickerAsset = asset(1600, 800),
        attach: Boolean = true,
        imageRect: Rect = Rect(0, 0, 1000, 600)
    ) {
        settings = ImageStickerLayerSettings(asset)
        layer = CountingLayer(stateHandler, settings)
        // With an empty rect, headless setup is expected to fail.
        layer.setImageRect(imageRect)
        val showState = stateHandler.getStateModel(EditorShowState::class.java)
        // Region centre is 500, 300 and its shorter side is 400, the basis of the placement
        // expectations.
        showState.visibleImageRegion.set(100f, 100f, 900f, 500f)
        showState.imageToScreenTransformation.set(imageToScreen)
        // Called after the show state is filled, so the layer reads the final region and
        // transformation.
        layer.onWorldTransformationChanged(showState)
        // Leaving this out gives the headless path, where glSetup loads synchronously.
        if (attach) layer.onAttachedToUI(stateHandler)
    }

    private fun placedInEditMode(asset: ImageStickerAsset = asset(1600, 800)) {
        host(asset)
        layer.glSetup()
        finishLoads()
        // Edit mode is set only after the loads have finished, so the sticker is already placed.
        settings.isInEditMode = true
    }

    /** Waits until the background worker is idle, then runs the main looper; twice for replays. */
    private fun finishLoads() = repeat(2) {
        val done = CountDownLatch(1)
        // The worker is a single thread that runs tasks in order, so this task runs only after
        // every load already queued; the id differs from the layer's, so it replaces none of them.
        object : ThreadUtils.ReplaceThreadRunnable("test") {
            override fun run() = done.countDown()
        }.invoke()
        // A 10-second limit makes a stuck worker fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun touch(action: Int, vararg xy: Float) =
        layer.onMotionEvent(TransformedMotionEvent(motionEvent(action, *xy), screenToImage))

    private fun tap(x: Float, y: Float) =
        layer.doRespondOnClick(TransformedMotionEvent(motionEvent(ACTION_UP, x, y), screenToImage))

    @Test
    fun attachedSetupLoadsInTheBackgroundAtThePixelBudgetNotAboveTheSource() {
        host()
        assertTrue(layer.glSetup())
        finishLoads()
        // The first budget is 450 x 450 image pixels (0.75 of 600, the sprite not known yet), at
        // the source's aspect of 2.
        assertEquals(636, layer.glTexture.textureWidth)
        // 450 x 450 is 202500 pixels; at aspect 2, 2h x h = 202500 gives h of about 318 and w of
        // about 636.
        assertEquals(318, layer.glTexture.textureHeight)

        // This source is below the budget, so the expected texture keeps the source size.
        host(asset(200, 100))
        layer.glSetup()
        finishLoads()
        assertEquals(200, layer.glTexture.textureWidth)
        assertEquals(100, layer.glTexture.textureHeight)
    }

    @Test
    fun headlessSetupLoadsSynchronouslyAndNeedsAnImageRect() {
        host(attach = false)
        assertTrue(layer.glSetup())
        assertEquals(636, layer.glTexture.textureWidth)

        host(attach = false, imageRect = Rect())
        assertFalse(layer.glSetup())
    }

    @Test
    fun newStickerIsCentredInTheVisibleRegionAndFollowsTheImageFlip() {
        host()
        layer.glSetup()
        finishLoads()
        // stickerX is relative to the image width and stickerY to its height, so the sticker sits
        // at the region centre.
        assertEquals(500f, settings.stickerX * 1000, 0.01f)
        assertEquals(300f, settings.stickerY * 600, 0.01f)
        // The longer side is 0.75 of the region's shorter side, 400 image pixels.
        assertEquals(300f, settings.stickerSize * 600, 0.01f)
        assertFalse(settings.isHorizontalFlipped)

        // The flip stays in the shared handler; a flipped image is expected to give a flipped
        // sticker turned by 180 degrees.
        stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped = true
        host()
        layer.glSetup()
        finishLoads()
        assertTrue(settings.isHorizontalFlipped)
        assertEquals(180f, settings.stickerRotation, 0f)
    }

    @Test
    fun drawWaitsForTheTextureAndAnExportReloadsItAtTheOutputSize() {
        host()
        val preview = Requested(imageToScreen, MultiRect.obtain(0, 0, 500, 300), true)
        layer.onDrawLayer(preview)
        assertTrue(layer.isFrameIncomplete)

        layer.glSetup()
        finishLoads()
        // Cleared by hand, so the next assertion sees only what the second draw does.
        layer.isFrameIncomplete = false
        layer.onDrawLayer(preview)
        assertFalse(layer.isFrameIncomplete)
        // The preview frame reloads the texture at the placed size, 300 x 150 image pixels.
        finishLoads()
        assertEquals(300, layer.glTexture.textureWidth)

        // An export at twice the image scale: the 300 x 150 sprite needs 600 x 300, and the
        // assertions follow without finishLoads, so that load is synchronous.
        val output = Transformation().apply { setScale(2f, 2f) }
        layer.onDrawLayer(Requested(output, MultiRect.obtain(0, 0, 2000, 1200), false))
        assertFalse(layer.isFrameIncomplete)
        assertEquals(600, layer.glTexture.textureWidth)
        assertEquals(300, layer.glTexture.textureHeight)
    }

    @Test
    fun editModeDrawsTheBoundingBoxWithItsHandles() {
        host()
        layer.glSetup()
        finishLoads()
        val ui = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)
        layer.onDrawUI(Canvas(ui))
        // Outside edit mode, nothing is drawn at the handle position.
        assertEquals(0, ui.getPixel(325, 112))

        settings.isInEditMode = true
        layer.onDrawUI(Canvas(ui))
        // The top right handle: the sprite is 150 x 75 on the screen, centred at 250, 150.
        assertEquals(Color.WHITE, ui.getPixel(325, 112))
    }

    @Test
    fun dragMovesTheStickerAndASlowDragSnapsOntoTheCropCentreWithoutJump() {
        placedInEditMode()
        touch(ACTION_DOWN, 250f, 150f)
        // A move of 40, 25 screen pixels is 80, 50 image pixels, taking the centre from 500, 300
        // to 580, 350.
        touch(ACTION_MOVE, 290f, 175f)
        assertEquals(580f, settings.stickerX * 1000, 0.01f)
        assertEquals(350f, settings.stickerY * 600, 0.01f)
        touch(ACTION_UP, 290f, 175f)

        // From 19 screen pixels left of the centre line, in steps of 4; the snap range is 10.
        settings.setPosition(0.462f, 350f / 600, 0f, 0.5f)
        touch(ACTION_DOWN, 231f, 175f)
        val positions = (235..271 step 4).map {
            touch(ACTION_MOVE, it.toFloat(), 175f)
            // Times 500 gives the screen x: half of the 1000-pixel image width.
            settings.stickerX * 500
        }
        // The finger at 243 to 259 leaves the sticker at 250. At 263 it moves on to 253, keeping a
        // 10-pixel lag instead of jumping to 263; at 239, 11 pixels away, no snap occurs.
        val expected = floatArrayOf(235f, 239f, 250f, 250f, 250f, 250f, 250f, 253f, 257f, 261f)
        assertArrayEquals(expected, positions.toFloatArray(), 0.01f)
    }

    @Test
    fun twoFingerTurnSnapsToFortyFiveDegrees() {
        placedInEditMode()
        touch(ACTION_DOWN, 250f, 150f)
        touch(SECOND_POINTER_DOWN, 250f, 150f, 350f, 150f)
        val angle = Math.toRadians(42.0)
        // The second finger turns 42 degrees about the first at the same 100-pixel spread; the
        // rotation is expected to be rounded to 45.
        touch(ACTION_MOVE, 250f, 150f, 250f + 100 * cos(angle).toFloat(), 150f + 100 * sin(angle).toFloat())
        assertEquals(45f, settings.stickerRotation, 0.01f)
    }

    @Test
    fun handleDragScalesAndTurnsAboutTheCentreAndDragsStayInTheCrop() {
        placedInEditMode()
        // The top right handle, 75, -37.5 from the centre, turned by 90 degrees and twice as far.
        touch(ACTION_DOWN, 325f, 112.5f)
        touch(ACTION_MOVE, 325f, 300f)
        assertEquals(90f, settings.stickerRotation, 0.01f)
        // The doubled handle distance takes the size from 300 to 600 image pixels, while the
        // centre stays at 500, 300.
        assertEquals(600f, settings.stickerSize * 600, 0.01f)
        assertEquals(500f, settings.stickerX * 1000, 0.01f)
        assertEquals(300f, settings.stickerY * 600, 0.01f)
        touch(ACTION_UP, 325f, 300f)

        touch(ACTION_DOWN, 250f, 150f)
        // A drag of 1000 screen pixels is 2000 image pixels, which would put the centre at 2500;
        // it is expected to stop at 900, the right edge of the visible region.
        touch(ACTION_MOVE, 1250f, 150f)
        assertEquals(900f, settings.stickerX * 1000, 0.01f)
    }

    @Test
    fun tapHitsTheSpriteAndInEditModeMovesToTheNextVariant() {
        val first = asset(1600, 800)
        val second = asset(50, 50)
        host(MultiImageStickerAsset("multi", listOf(first, second)))
        layer.glSetup()
        finishLoads()
        assertTrue(tap(250f, 150f))
        // Screen 20, 20 is image 40, 40, outside the sprite.
        assertFalse(tap(20f, 20f))
        assertSame(first, settings.stickerConfig)

        settings.isInEditMode = true
        assertTrue(tap(250f, 150f))
        assertSame(second, settings.stickerConfig)
        // The variants wrap around: past the last one, the first comes back.
        tap(250f, 150f)
        assertSame(first, settings.stickerConfig)
    }

    @Test
    fun stateEventsHaveTheirEffectWhileAttached() {
        host(MultiImageStickerAsset("multi", listOf(asset(1600, 800), asset(50, 50))))
        layer.glSetup()
        finishLoads()
        // Reset so the assertion shows that setPosition itself requests a render.
        layer.isRenderRequested = false
        settings.setPosition(0.5f, 0.5f, 10f, 0.5f)
        assertTrue(layer.isRenderRequested)

        settings.nextVariant()
        finishLoads()
        // The second variant is only 50 pixels wide, so its texture keeps the source size.
        assertEquals(50, layer.glTexture.textureWidth)

        val loads = layer.loads
        settings.dispatchEvent("STATE_REVERTED")
        finishLoads()
        assertEquals(loads + 1, layer.loads)

        // With the worker busy, a second refresh waits for the running load and follows it once.
        val worker = CountDownLatch(1)
        object : ThreadUtils.ReplaceThreadRunnable("busy") {
            override fun run() = worker.await()
        }.invoke()
        settings.dispatchEvent("STATE_REVERTED")
        settings.dispatchEvent("STATE_REVERTED")
        assertTrue(layer.wantRefresh)
        worker.countDown()
        finishLoads()
        // Three more than before: the earlier reload plus one load for each of the two events sent
        // while the worker was busy.
        assertEquals(loads + 3, layer.loads)
        assertFalse(layer.wantRefresh)

        layer.onDetachedFromUI(stateHandler)
        settings.dispatchEvent("STATE_REVERTED")
        finishLoads()
        // Once detached, the event starts no load.
        assertEquals(loads + 3, layer.loads)
    }

    @Test
    fun reboundLayerLoadsItsTextureAnew() {
        host()
        layer.glSetup()
        finishLoads()
        val texture = layer.glTexture
        val loads = layer.loads

        layer.onRebound()
        assertTrue(layer.glSetup())
        finishLoads()
        assertNotSame(texture, layer.glTexture)
        assertEquals(loads + 1, layer.loads)
        // The new load uses the placed size of 300 instead of the first budget of 636.
        assertEquals(300, layer.glTexture.textureWidth)
    }
}
