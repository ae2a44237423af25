package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.atan2
import kotlin.math.min

/**
 * Centre, radius and rotation of a sprite, in source terms (image pixels) and in destination terms
 * (the source mapped through a transformation). Setting the destination moves the source.
 */
class TransformedVector : Recyclable {
    override var alsoRecycled: Recyclable? = null

    private val transformation = Transformation()
    private val inverted = Transformation()
    /**
     * Shared scratch for one mapping at a time; the destination getters and setters all write to
     * it.
     */
    private val point = FloatArray(2)
    private var sourceWidth = 0f
    private var sourceHeight = 0f

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set
    var sourceRadius = 0f
        private set
    var sourceRotation = 0f
        private set

    /**
     * NaN or infinite while the source size is 0, as before updateTransformation and after
     * recycle.
     */
    val relativeSourcePositionX get() = sourcePositionX / sourceWidth
    val relativeSourcePositionY get() = sourcePositionY / sourceHeight
    /** The radius relative to the shorter side of the source. */
    val relativeSourceRadiusShortSide get() = sourceRadius / min(sourceWidth, sourceHeight)

    val destinationPositionX get() = mapped(transformation)[0]
    val destinationPositionY get() = mapped(transformation)[1]

    var destinationRadius: Float
        get() = transformation.mapRadius(sourceRadius)
        set(value) {
            sourceRadius = inverted.mapRadius(value)
        }

    var destinationRotation: Float
        get() = sourceRotation + transformationAngle
        set(value) {
            // Example: with a transformation turned by 90 degrees, a destination of 45 gives a
            // source of -45.
            sourceRotation = value - transformationAngle
        }

    /** The rotation of the transformation in degrees. */
    private val transformationAngle: Float
        get() {
            val values = FloatArray(9)
            transformation.getValues(values)
            // For a rotation with uniform scale s, values[0] is s*cos and values[3] is s*sin. A 90
            // degree turn gives 0 and s, so 90.
            return Math.toDegrees(atan2(values[3], values[0]).toDouble()).toFloat()
        }

    private fun mapped(matrix: Transformation): FloatArray {
        point[0] = sourcePositionX
        point[1] = sourcePositionY
        matrix.mapPoints(point)
        return point
    }

    /**
     * Sets the source to destination transformation, null for none, and the size of the source.
     */
    fun updateTransformation(transformation: Transformation?, sourceWidth: Int, sourceHeight: Int) {
        if (transformation == null) this.transformation.reset() else this.transformation.set(transformation)
        // The inverse is computed only here; the destination setters map back through it.
        this.transformation.invert(inverted)
        this.sourceWidth = sourceWidth.toFloat()
        this.sourceHeight = sourceHeight.toFloat()
    }

    /**
     * Sets the source from values relative to its size: [x] and [y] to width and height, [radius]
     * to the shorter side.
     */
    fun setRelativeSource(x: Float, y: Float, radius: Float, rotation: Float) {
        // Example: 0.5, 0.5 and 0.25 on a 1000 x 600 source give 500, 300 and a radius of 150.
        sourcePositionX = x * sourceWidth
        sourcePositionY = y * sourceHeight
        sourceRadius = radius * min(sourceWidth, sourceHeight)
        sourceRotation = rotation
    }

    /**
     * The defaults are evaluated before the position changes; radius and rotation do not depend on
     * the position, so they are kept.
     */
    fun setDestination(x: Float, y: Float, radius: Float = destinationRadius, rotation: Float = destinationRotation) {
        setDestinationPosition(x, y)
        destinationRadius = radius
        destinationRotation = rotation
    }

    fun setDestinationPosition(x: Float, y: Float) {
        point[0] = x
        point[1] = y
        inverted.mapPoints(point)
        sourcePositionX = point[0]
        sourcePositionY = point[1]
    }

    fun setDestinationPositionOffset(x: Float, y: Float) {
        setDestinationPosition(destinationPositionX + x, destinationPositionY + y)
    }

    override fun recycle() {
        val chain = alsoRecycled
        alsoRecycled = null
        updateTransformation(null, 0, 0)
        setRelativeSource(0f, 0f, 0f, 0f)
        synchronized(pool) { if (pool.size < POOL_SIZE) pool.add(this) }
        chain?.recycle()
    }

    companion object {
        private const val POOL_SIZE = 10
        private val pool = ArrayList<TransformedVector>()

        @JvmStatic
        fun obtain(): TransformedVector = synchronized(pool) { pool.removeLastOrNull() } ?: TransformedVector()
    }
}
