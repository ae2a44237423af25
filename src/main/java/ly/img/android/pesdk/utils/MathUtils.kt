package ly.img.android.pesdk.utils

/**
 * Unlike coerceIn, these never throw when the bounds are reversed.
 */
object MathUtils {
    /** Returns [value] limited to [min]..[max]; where [min] exceeds [max], [max] wins. */
    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long) = value.coerceAtLeast(min).coerceAtMost(max)

    /** Returns [value] limited to [min]..[max]; where [min] exceeds [max], [max] wins. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float) = value.coerceAtLeast(min).coerceAtMost(max)
}
