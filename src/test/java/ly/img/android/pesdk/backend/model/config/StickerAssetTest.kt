/*
 * Robolectric tests checking that image sticker assets built from a drawable resource, a Base64
 * string and a file Uri report the expected option mode, id and pixel size, that multi-variant
 * assets compare by their variants, and that both asset kinds survive a Parcel round trip. The
 * helpers image and roundTrip supply encoded test pictures and the Parcel write-then-read. The
 * shared single assets a, b and c serve as variants.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.File
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset.OPTION_MODE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StickerAssetTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Encodes an empty w×h ARGB bitmap at quality 90 and returns the bytes, so the decoded size is
     * known in advance and can be asserted.
     */
    private fun image(w: Int, h: Int, format: Bitmap.CompressFormat) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, it)
    }.toByteArray()

    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        // writeParcelable also records the class name, which readParcelable needs to pick the
        // creator.
        parcel.writeParcelable(value, 0)
        // Rewinds to the start; without it the read would begin after the data just written.
        parcel.setDataPosition(0)
        // The test's class loader resolves the recorded class; the parcel goes back to the pool
        // only after the value has been read.
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun drawableAsset() {
        val asset = ImageStickerAsset("delete", android.R.drawable.ic_delete)
        // The source gets the application context before its size is queried, and the expected
        // size is the same drawable's intrinsic size from that context.
        asset.stickerSource.setContext(app)
        val drawable = app.getDrawable(android.R.drawable.ic_delete)!!
        assertEquals(OPTION_MODE.NO_OPTIONS, asset.optionMode)
        assertEquals(ImageStickerAsset::class.java, asset.getConfigType())
        assertEquals(Size(drawable.intrinsicWidth, drawable.intrinsicHeight), asset.stickerSource.size)
    }

    @Test
    fun base64Asset() {
        // The static mode is changed for this test and restored in finally, so a failed assertion
        // cannot leave it set for later tests in the same process.
        ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.SOLID_STICKER
        try {
            // NO_WRAP keeps the encoded string on one line, with no line breaks.
            val base64 = Base64.encodeToString(image(30, 10, Bitmap.CompressFormat.PNG), Base64.NO_WRAP)
            val asset = ImageStickerAsset.createTemporaryStickerAsset("b64", base64)
            // Requests the same 30×10 that was encoded, so the assertion below compares against
            // the stored size.
            val bitmap = asset.stickerSource.getBitmap(30, 10, true)!!
            assertTrue(asset.isTemporary)
            assertEquals(OPTION_MODE.SOLID_STICKER, asset.optionMode)
            assertEquals(Size(30, 10), Size(bitmap.width, bitmap.height))
        } finally {
            ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.NO_OPTIONS
        }
    }

    @Test
    fun uriAssetFixesExif() {
        val file = File.createTempFile("sticker", ".jpg").apply { writeBytes(image(40, 20, Bitmap.CompressFormat.JPEG)) }
        // EXIF orientation 6 means the picture is rotated 90° clockwise for display, so the stored
        // 40×20 JPEG is expected to report and decode as 20×40.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val asset = ImageStickerAsset.createTemporaryStickerAsset(Uri.fromFile(file))
        asset.stickerSource.setContext(app)
        val bitmap = asset.stickerSource.getBitmap(20, 40, true)!!
        assertTrue(asset.id.startsWith("imgly_upload_"))
        assertEquals(Size(20, 40), asset.stickerSource.size)
        assertEquals(Size(20, 40), Size(bitmap.width, bitmap.height))
    }

    /**
     * JUnit builds a new test instance per test, so each test gets fresh copies of these assets.
     */
    private val a = ImageStickerAsset("a", ImageSource.create(android.R.drawable.ic_delete))
    private val b = ImageStickerAsset("b", ImageSource.create(android.R.drawable.ic_menu_add))
    private val c = ImageStickerAsset("c", ImageSource.create(android.R.drawable.ic_menu_edit))

    @Test
    fun multiAsset() {
        val multi = MultiImageStickerAsset("m", listOf(a, b))
        val same = MultiImageStickerAsset("m2", listOf(a, b))
        assertEquals(2, multi.variantCount)
        assertTrue(multi.hasVariants())
        assertEquals(b, multi.getVariantAsset(1))
        // The ids differ ("m" and "m2"), yet the test expects equal objects and hash codes because
        // the variant lists match; changing one variant must break equality.
        assertEquals(same, multi)
        assertEquals(same.hashCode(), multi.hashCode())
        assertNotEquals(MultiImageStickerAsset("m", listOf(a, c)), multi)
    }

    @Test
    fun parcelRoundTrip() {
        val single = ImageStickerAsset("s", ImageSource.create(Uri.parse("file:///x.png")), OPTION_MODE.COLORIZED_STICKER)
        val readSingle = roundTrip(single)
        assertEquals("s", readSingle.id)
        assertEquals(OPTION_MODE.COLORIZED_STICKER, readSingle.optionMode)
        assertEquals(single.stickerSource, readSingle.stickerSource)

        // Uses a non-default mode so the round trip is shown to carry the mode as well as the
        // variants.
        val multi = MultiImageStickerAsset("m", listOf(a, b), OPTION_MODE.ADJUSTMENT_OPTIONS)
        val readMulti = roundTrip(multi)
        assertEquals("m", readMulti.id)
        assertEquals(multi, readMulti)
        assertEquals(b, readMulti.getVariantAsset(1))
    }
}
