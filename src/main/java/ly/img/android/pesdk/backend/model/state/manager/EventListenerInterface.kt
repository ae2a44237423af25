package ly.img.android.pesdk.backend.model.state.manager

/** Receives the state events of a settings model. */
interface EventListenerInterface {
    /** Called with the event's name, such as "ImageStickerLayerSettings.POSITION". */
    fun onStateChangeEvent(event: String)
}
