/*
 * Groups several image sticker assets into one multi-variant asset, taking the first entry's
 * sticker source as its own and exposing each entry as an indexed variant. Equality and hashing
 * depend only on the variant list and option mode. Parcelling writes the parent's fields and then
 * the list, which the parcel constructor reads back in that same order.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

class MultiImageStickerAsset : ImageStickerAsset, AbstractAsset.MultiAsset {

    private val stickerAssets: List<ImageStickerAsset>

    /**
     * An empty list makes first() throw NoSuchElementException; the list is copied, so later
     * changes to the caller's list are not seen here.
     */
    @JvmOverloads
    constructor(
        id: String,
        stickerAssets: List<ImageStickerAsset>,
        optionMode: ImageStickerAsset.OPTION_MODE? = ImageStickerAsset.OPTION_MODE.NO_OPTIONS
    ) : super(
        id,
        stickerAssets.first().stickerSource,
        optionMode
    ) {
        this.stickerAssets = stickerAssets.toMutableList()
    }

    override val variantCount: Int
        get() = stickerAssets.size

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as MultiImageStickerAsset

        // Compares the whole list and optionMode, the same fields hashCode uses.
        return stickerAssets == other.stickerAssets && optionMode == other.optionMode
    }

    /**
     * Throws IndexOutOfBoundsException unless variant is in 0 until variantCount.
     */
    override fun getVariantAsset(variant: Int): ImageStickerAsset {
        return stickerAssets[variant]
    }

    override fun hashCode(): Int {
        var result = stickerAssets.hashCode()
        result = 31 * result + (optionMode?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(stickerAssets)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        stickerAssets = parcel.readArrayList(ImageStickerAsset::class.java.classLoader)
                as ArrayList<ImageStickerAsset>
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MultiImageStickerAsset> =
            object : Parcelable.Creator<MultiImageStickerAsset> {
                override fun createFromParcel(parcel: Parcel) = MultiImageStickerAsset(parcel)
                override fun newArray(size: Int) = arrayOfNulls<MultiImageStickerAsset>(size)
            }
    }
}
