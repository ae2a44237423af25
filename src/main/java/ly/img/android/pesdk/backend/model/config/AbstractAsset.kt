package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Base of the asset configs: an id and a flag for assets that have no entry in the assets doctype.
 */
abstract class AbstractAsset : Parcelable {

    /** The id of this asset. */
    val id: String

    /** True once [flagAsTemporary] was called. */
    var isTemporary: Boolean = false
        private set

    constructor(id: String) {
        this.id = id
    }

    protected constructor(parcel: Parcel) {
        // Read in writeToParcel's order: id, then the flag as an int.
        id = parcel.readString()!!
        isTemporary = parcel.readInt() != 0
    }

    /** Marks this asset as temporary: it has no entry in the assets doctype. */
    fun flagAsTemporary() {
        isTemporary = true
    }

    /** @return the config class this asset belongs to */
    abstract fun getConfigType(): Class<out AbstractAsset>

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // The flag is written as 1 or 0, since Parcel has no plain boolean here.
        dest.writeInt(if (isTemporary) 1 else 0)
    }

    /**
     * An asset that has variants, each an asset of its own.
     */
    interface MultiAsset {
        /** The number of variants. */
        val variantCount: Int

        /** @return the asset of the given variant, 0 until variantCount */
        fun getVariantAsset(variant: Int): AbstractAsset
    }
}
