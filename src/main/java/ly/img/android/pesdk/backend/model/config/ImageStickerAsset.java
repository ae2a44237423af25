package ly.img.android.pesdk.backend.model.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import java.util.UUID;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * Sticker asset backed by an image source, with an option mode for the sticker options.
 */
public class ImageStickerAsset extends AbstractAsset implements AbstractAsset.MultiAsset {
    /**
     * Default mode for temporary stickers made by createTemporaryStickerAsset. Starts as
     * NO_OPTIONS.
     */
    public static OPTION_MODE PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.NO_OPTIONS;

    /**
     * Options menu provides options for stickers (@see {@link OPTION_MODE}).
     */
    public enum OPTION_MODE {
        /**
         * The sticker shows no option menu. This is the default used by the constructors that take
         * no mode.
         */
        NO_OPTIONS,

        /**
         * The sticker is drawn with a single solid color.
         */
        SOLID_STICKER,

        /**
         * This type of sticker can be colorized by the user whereby the image has to be an alpha mask.
         */
        COLORIZED_STICKER,

        /**
         * Options menu provides options for stickers
         */
        ADJUSTMENT_OPTIONS;

        /**
         * @deprecated use {@link #SOLID_STICKER}
         */
        @Deprecated
        public static OPTION_MODE TINT_STICKER = SOLID_STICKER;
        /**
         * @deprecated use {@link #COLORIZED_STICKER}
         */
        @Deprecated
        public static OPTION_MODE INK_STICKER = COLORIZED_STICKER;
    }

    @NonNull
    private final ImageSource stickerSource;
    private final OPTION_MODE optionMode;

    /**
     * To create a temp Sticker asset that has no entry inside the assets doctype.
     * The image is given as Base64 String and referred in the stickerAsset object.
     *
     * @param id     the id of the new item
     * @param base64 the Base64 encoded image
     * @return the create temporary sticker asset
     */
    public static ImageStickerAsset createTemporaryStickerAsset(String id, String base64) {
        // Temporary assets take whatever PERSONAL_STICKER_OPTION_MODE holds at creation time. The
        // field is a mutable static, so changing it later does not alter assets already created.
        ImageStickerAsset imageStickerAsset = new ImageStickerAsset(id, ImageSource.createFromBase64String
                (base64), PERSONAL_STICKER_OPTION_MODE);
        // Marks the asset as having no entry in the assets doctype.
        imageStickerAsset.flagAsTemporary();
        return imageStickerAsset;
    }

    /**
     * To create a temp Sticker asset that has no entry inside the assets doctype.
     * The exif rotation of the image is fixed and a random id is generated.
     *
     * @param imgURIPath The android image uri path
     * @return the temporary sticker asset
     */
    public static ImageStickerAsset createTemporaryStickerAsset(Uri imgURIPath) {
        ImageSource sourceImage = ImageSource.create(imgURIPath);
        sourceImage.fixExifRotation();
        // The "imgly_upload_" prefix plus a random UUID gives each upload its own id. The exif
        // rotation is fixed first, so the source is upright before it is wrapped.
        ImageStickerAsset imageStickerAsset = new ImageStickerAsset("imgly_upload_" + UUID.randomUUID().toString(), sourceImage, PERSONAL_STICKER_OPTION_MODE);
        imageStickerAsset.flagAsTemporary();
        return imageStickerAsset;
    }

    /**
     * @param id            the id of the new item
     * @param stickerSource the create image source of the sticker
     */
    public ImageStickerAsset(String id, @NonNull ImageSource stickerSource) {
        // Convenience form that defaults the mode to NO_OPTIONS.
        this(id, stickerSource, OPTION_MODE.NO_OPTIONS);
    }

    /**
     * @param id             the id of the new item
     * @param drawableRes    the resource id of the image
     * @param optionMode     The defined mode of this asset. (Default: NO_OPTIONS)
     */
    public ImageStickerAsset(String id, @DrawableRes @RawRes int drawableRes, OPTION_MODE optionMode) {
        super(id);
        stickerSource = ImageSource.create(drawableRes);
        this.optionMode = optionMode;
    }
    /**
     * @param id             the id of the new item
     * @param drawableRes    the resource id of the image
     */
    public ImageStickerAsset(String id, @DrawableRes @RawRes int drawableRes) {
        // Convenience form that defaults the mode to NO_OPTIONS.
        this(id, drawableRes, OPTION_MODE.NO_OPTIONS);
    }


    /**
     * @param id                the id of the new item
     * @param stickerSource the create image source of the sticker
     * @param optionMode     The defined mode of this asset. (Default: NO_OPTIONS)
     */
    public ImageStickerAsset(String id, @NonNull ImageSource stickerSource, OPTION_MODE optionMode) {
        super(id);
        this.stickerSource = stickerSource;
        this.optionMode = optionMode;
    }

    @Override
    public final Class<? extends AbstractAsset> getConfigType() {
        // Declared final, so subclasses still report ImageStickerAsset as their config type.
        return ImageStickerAsset.class;
    }

    /**
     * @return the image source
     */
    @NonNull
    public ImageSource getStickerSource() {
        return stickerSource;
    }

    /**
     * @return The defined mode of this asset.
     */
    public OPTION_MODE getOptionMode() {
        return optionMode;
    }

    /**
     * Does the image source has more than 1 Variant
     *
     * @return <b>true</b> if it has more than 1 Variant
     */
    public boolean hasVariants() {
        // A source with zero or one variant counts as having no variants.
        return getVariantCount() > 1;
    }

    /**
     * The sticker source could has more than 1 Variants.
     * To get a Variant Sticker use getVariantAsset( index ).
     *
     * @return The amount of Variants of this at the moment managed sticker
     */
    public int getVariantCount() {
        return stickerSource.getVariantCount();
    }

    /**
     * Get the specific Variant assets of this sticker
     *
     * @param index of the variant to get
     * @return the variant asset
     */
    public ImageStickerAsset getVariantAsset(int index) {
        // The variant keeps this asset's id and option mode. Only the source is swapped for the
        // chosen variant, and the variant is not flagged as temporary.
        return new ImageStickerAsset(getId(), stickerSource.getVariant(index), optionMode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageStickerAsset that = (ImageStickerAsset) o;

        // Equality ignores the id and the temporary flag, so two assets with different ids but the
        // same source and mode compare equal.
        return (stickerSource != null ?
                stickerSource.equals(that.stickerSource) :
                that.stickerSource == null) && optionMode == that.optionMode;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, source and mode, so equal assets give equal hash codes.
        int result = stickerSource != null ? stickerSource.hashCode() : 0;
        result = 31 * result + (optionMode != null ? optionMode.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.stickerSource, flags);
        // Stores the ordinal, with -1 for null. The order of writes must match the reads in the
        // Parcel constructor: super fields first, then the source, then the mode.
        dest.writeInt(this.optionMode == null ? -1 : this.optionMode.ordinal());
    }

    protected ImageStickerAsset(Parcel in) {
        super(in);
        // The class loader of ImageSource is passed so the platform can find the Parcelable
        // creator for the stored source.
        this.stickerSource = in.readParcelable(ImageSource.class.getClassLoader());
        int tmpOptionMode = in.readInt();
        // A written -1 reads back as a null mode; any other value indexes values(), so reordering
        // or inserting enum constants breaks parcels written earlier.
        this.optionMode = tmpOptionMode == -1 ? null : OPTION_MODE.values()[tmpOptionMode];
    }

    /**
     * Creator required by Parcelable. It rebuilds an asset through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ImageStickerAsset> CREATOR = new Parcelable.Creator<ImageStickerAsset>() {
        @Override
        public ImageStickerAsset createFromParcel(Parcel source) {
            return new ImageStickerAsset(source);
        }

        @Override
        public ImageStickerAsset[] newArray(int size) {
            return new ImageStickerAsset[size];
        }
    };
}
