package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/**
 * Holds the editor's state models, one instance per class.
 */
class StateHandler(val context: Context) {
    private val stateModels = HashMap<Class<*>, Any>()

    /** Returns the model of [type], made on the first request. */
    fun <T : Any> getStateModel(type: Class<T>): T = synchronized(stateModels) {
        // The model class needs a constructor without arguments that can be called from here;
        // otherwise the first request throws.
        type.cast(stateModels.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }
}
