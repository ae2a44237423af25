/*
 * Exposes a given StickerGlLayer's glTexture property as a bound Kotlin property reference,
 * reading the layer's current texture on each get().
 */
package ly.img.android.pesdk.backend.layer

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class GlTextureReference(layer: StickerGlLayer) : PropertyReference0(layer) {
    /**
     * The receiver is the layer passed to the constructor.
     */
    override fun get() = (receiver as StickerGlLayer).glTexture

    override val name: String get() = "glTexture"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(StickerGlLayer::class.java)

    override fun getSignature(): String = "getGlTexture()Lly/img/android/opengl/textures/GlTexture;"
}
