package ly.img.android.opengl.textures

/** A texture whose content is made off the GL thread and uploaded later. */
interface AsyncTextureInterface {
    /**
     * Uploads pending content; call on the GL thread.
     * @return false while the content is not ready to draw
     */
    fun updateTexture(): Boolean
}
