package ly.img.android.pesdk.backend.model.chunk

/**
 * Start of a chain of pooled objects: each object obtained for it is appended at [last], and
 * [recycle] recycles the whole chain.
 */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecycled: Recyclable? = null

    /** The end of the chain, this mark itself at first. */
    var last: Recyclable = this

    /**
     * The mark holds no data of its own. last goes back to itself, so a reused mark starts an
     * empty chain.
     */
    override fun recycle() {
        val chain = alsoRecycled
        alsoRecycled = null
        last = this
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
        chain?.recycle()
    }

    companion object {
        /**
         * At most 10 marks are pooled.
         */
        private const val POOL_SIZE = 10
        private val pool = ArrayList<RecyclerMark>()

        @JvmStatic
        fun obtain(): RecyclerMark = synchronized(pool) { pool.removeLastOrNull() } ?: RecyclerMark()
    }
}
