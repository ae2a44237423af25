package ly.img.android.pesdk.backend.model.chunk

/**
 * A pooled object that goes back to its pool by [recycle], together with the objects chained to it.
 */
interface Recyclable {
    /** The next object of the chain, recycled together with this one. */
    var alsoRecycled: Recyclable?

    /**
     * Chains [other] to this object, so that recycling this object recycles [other] too.
     */
    fun setAlsoRecyclable(other: Recyclable) {
        // Replaces any earlier link; an object chained before is no longer recycled with this one.
        alsoRecycled = other
    }

    /** Returns this object to its pool, then recycles the chained object. */
    fun recycle()
}
