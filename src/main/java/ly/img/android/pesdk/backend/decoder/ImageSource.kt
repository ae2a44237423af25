package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.DrawableRes
import android.support.annotation.RawRes
import android.util.Base64
import android.util.Size
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Objects

/**
 * An image given by a Uri, a drawable or raw resource, or a Base64 string. It reads the size and
 * kind once, until [invalidate], and decodes bitmaps near a requested size.
 */
class ImageSource private constructor(
    private val uri: Uri?,
    private val resId: Int,
    private val base64: String?
) : Parcelable {

    /**
     * Needed by open() for a Uri or resource and by vector drawing; without it those paths throw.
     */
    private var context: Context? = null
    private var exifFix = false

    /** EXIF orientation, 1 (upright) until [fixExifRotation]. */
    private var orientation = 1
    /**
     * Null until read(), and again after invalidate(). Holds the stored size, not turned by EXIF.
     */
    private var rawSize: Size? = null
    private var vector = false

    /** Size of the upright image. */
    val size: Size
        get() = read().let { if (orientation in 5..8) Size(it.height, it.width) else it }

    /** True for a drawable resource that is not a bitmap. */
    val isVector: Boolean
        get() {
            read()
            return vector
        }

    /** Sets the context used to open a resource or a Uri; a Base64 source needs none. */
    fun setContext(context: Context) {
        this.context = context
    }

    /** From now on, size and bitmaps follow the EXIF orientation of the image. */
    fun fixExifRotation() {
        exifFix = true
        invalidate()
    }

    /** Forgets what was read (size, kind, orientation). */
    fun invalidate() {
        // Only the size is cleared; read() sets vector and orientation again with it.
        rawSize = null
    }

    /** One image is its own only variant. */
    fun getVariantCount() = 1

    /** @return this source, its only variant */
    fun getVariant(index: Int) = this

    /**
     * Decodes the upright image near the given size, sampled down by powers of two.
     *
     * @param minSize true: at least width x height (if the image is that big); false: at most.
     * A non-bitmap drawable is drawn at exactly width x height.
     */
    fun getBitmap(width: Int, height: Int, minSize: Boolean): Bitmap? {
        // Also fills vector and orientation, which the steps below rely on.
        val raw = read()
        if (vector) {
            // A drawable scales to any size, so no sampling is needed.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                context!!.getDrawable(resId)!!.apply { setBounds(0, 0, width, height) }.draw(Canvas(it))
            }
        }
        // Orientations 5 to 8 swap the axes. The request is turned back, to compare it with the
        // stored size.
        val turned = orientation in 5..8
        val w = if (turned) height else width
        val h = if (turned) width else height
        // Example: 4000 x 3000 at 1000 x 1000. minSize true stops at sample 2 (2000 x 1500); false
        // stops at 4 (1000 x 750).
        var sample = 1
        while (if (minSize) raw.width / (sample * 2) >= w && raw.height / (sample * 2) >= h
            else raw.width / sample > w || raw.height / sample > h) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Null when the stream can't be decoded; use closes the stream either way.
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        if (orientation == 1) return bitmap
        val matrix = Matrix().apply {
            // The mirrored orientations (2, 4, 5, 7) flip x first, then the image is rotated
            // clockwise.
            if (orientation in intArrayOf(2, 4, 5, 7)) postScale(-1f, 1f)
            postRotate(when (orientation) { 3, 4 -> 180f; 6, 7 -> 90f; 5, 8 -> 270f; else -> 0f })
        }
        // createBitmap can return the same bitmap; that one must not be recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    }

    /** Reads size, kind and orientation once; returns the size as stored. */
    private fun read(): Size = rawSize ?: run {
        // Reads only the header: decodeStream returns null and fills the out sizes.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, options) }
        // Only a resource id can count as vector. A Uri or Base64 that doesn't decode keeps vector
        // false.
        vector = options.outWidth <= 0 && resId != 0
        orientation = if (exifFix && !vector) {
            // A second stream, because the bounds decode has consumed the first.
            open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
        } else 1
        if (vector) context!!.getDrawable(resId)!!.run { Size(intrinsicWidth, intrinsicHeight) }
        else Size(options.outWidth, options.outHeight)
    }.also { rawSize = it }

    /**
     * A Base64 string wins over a Uri, and a Uri over a resource id.
     */
    private fun open(): InputStream = when {
        base64 != null -> ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT))
        uri != null -> context!!.contentResolver.openInputStream(uri)!!
        else -> context!!.resources.openRawResource(resId)
    }

    /**
     * Equality goes by the source alone; context, exifFix and what was read don't count.
     */
    override fun equals(other: Any?) = other is ImageSource &&
        uri == other.uri && resId == other.resId && base64 == other.base64

    override fun hashCode() = Objects.hash(uri, resId, base64)

    override fun describeContents() = 0

    /**
     * createFromParcel reads in this order. Context and read state are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri?.toString())
        dest.writeInt(resId)
        dest.writeString(base64)
        dest.writeInt(if (exifFix) 1 else 0)
    }

    companion object {
        /** @return a source for an image Uri (file or content) */
        @JvmStatic
        fun create(uri: Uri) = ImageSource(uri, 0, null)

        /** @return a source for a drawable or raw resource */
        @JvmStatic
        fun create(@DrawableRes @RawRes resId: Int) = ImageSource(null, resId, null)

        /** @return a source for a Base64 encoded image */
        @JvmStatic
        fun createFromBase64String(base64: String) = ImageSource(null, 0, base64)

        @JvmField
        val CREATOR: Parcelable.Creator<ImageSource> = object : Parcelable.Creator<ImageSource> {
            override fun createFromParcel(parcel: Parcel) = ImageSource(
                parcel.readString()?.let(Uri::parse), parcel.readInt(), parcel.readString()
            ).apply { exifFix = parcel.readInt() != 0 }

            override fun newArray(size: Int) = arrayOfNulls<ImageSource>(size)
        }
    }
}
