package ly.img.android.pesdk.backend.model.state

/** The transformation of the edited image. */
class TransformSettings {
    /** True while the image is mirrored. */
    var isHorizontalFlipped = false
}
