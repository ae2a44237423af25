package ly.img.android.pesdk.kotlin_extension

/** This value, but at least [min]. */
fun Int.butMin(min: Int) = coerceAtLeast(min)

/** This value, but at most [max]. */
fun Int.butMax(max: Int) = coerceAtMost(max)

/** This value, but at least [min]. */
fun Long.butMin(min: Long) = coerceAtLeast(min)

/** This value, but at most [max]. */
fun Long.butMax(max: Long) = coerceAtMost(max)

/** This value, but at least [min]. */
fun Double.butMin(min: Double) = coerceAtLeast(min)

/** This value, but at most [max]. */
fun Double.butMax(max: Double) = coerceAtMost(max)
