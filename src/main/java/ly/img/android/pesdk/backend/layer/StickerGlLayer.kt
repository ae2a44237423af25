/*
 * Draws one image sticker as a GL layer and lets the user place it by touch, keeping the sticker's
 * pixel cache near the size it currently covers. Position, size, rotation and flip are stored in
 * ImageStickerLayerSettings as relative values. TransformedVector turns them into source (image)
 * or destination (screen or output) geometry whenever a draw, hit test or gesture needs it. Size
 * requests go through internalLoadBitmapCache, which skips small changes. It then runs
 * LoadPictureCacheTask, which rasterises the sticker source into a GlCanvasTexture and posts
 * setImageDimensionTask back to the main thread. onDrawLayer draws only once
 * isInitialTextureRendered is set, and in preview it invokes invalidateCache so the cache follows
 * zoom changes.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.AsyncTextureInterface
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector

/**
 * One layer per sticker. It registers with its settings while attached to the UI so state events
 * reach onStateChangeEvent.
 */
@SuppressLint("ViewConstructor")
open class StickerGlLayer(
    stateHandler: StateHandler,
    protected val settings: ImageStickerLayerSettings
) : GlLayer(stateHandler), EventListenerInterface {

    /**
     * Image bounds given by setImageRect. A zero width or height stops default placement and makes
     * previewSize 0, so no cache load starts until it is set.
     */
    protected val imageRect: Rect = Rect()
    /**
     * Handles the edit frame. It is refreshed by updateUIElements before every draw and hit test,
     * so the frame always matches the current settings.
     */
    protected val boundingBoxUIElement: BoundingBoxUIElement
    protected var uiPaint: Paint?

    /** @see .refresh */
    protected var cachePixelSize: Long
    /**
     * Pixel count that the next LoadPictureCacheTask renders. It is already clamped to
     * CACHE_THRESHOLD..maxCachePixelSize.
     */
    protected var loadCachePixelSize: Long
    /**
     * Upper bound for cache sizes. It starts unbounded and is replaced once generateTexture knows
     * whether the source is a vector or a bitmap of a given pixel count.
     */
    protected var maxCachePixelSize: Long
    /**
     * Set while a load is queued or running. It makes async loads and refresh back off until
     * onPostExecute clears it.
     */
    protected var isCacheLoading: Boolean = false
    protected open var spriteHeight: Int = 0
    protected open var spriteWidth: Int = 0

    protected open val snappingHelper: SnappingHelper = SnappingHelper(
        SNAP_RANGE_IN_DP,
        SNAP_PADDING_LEFT,
        SNAP_PADDING_TOP,
        SNAP_PADDING_RIGHT,
        SNAP_PADDING_BOTTOM,
        SNAP_TO_HORIZONTAL_CENTER,
        SNAP_TO_VERTICAL_CENTER,
        SORTED_ROTATION_SNAP_POINTS
    )

    protected var startMotionWithFixedCenterPoint: Boolean = false
    protected var fixedCenterPointX: Float = 0f
    protected var fixedCenterPointY: Float = 0f

    /** True is a newer texture is rendered.  */
    internal var isInitialTextureRendered: Boolean = false
    /**
     * Written on the main thread by refresh and read after a load ends, hence volatile.
     */
    @Volatile
    internal var wantRefresh: Boolean = false

    /** Task to regenerate geometry data.  */
    protected val setImageDimensionTask: ThreadUtils.MainThreadRunnable

    /** Task to reload the cache in the current preview size.  */
    protected val invalidateCache: ThreadUtils.MainThreadRunnable

    /**
     * Built from the identity hash so each layer instance passes its own task ID to
     * LoadPictureCacheTask.
     */
    protected open val renderTaskID: String
        get() = "StickerRenderer" + System.identityHashCode(this)

    /** Task to generate a new cache texture on a background thread.  */
    protected open val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable = LoadPictureCacheTask()

    /**
     * Created in glSetup, and recreated there after a context loss. internalLoadBitmapCache checks
     * isInitialized because a size request can arrive before setup.
     */
    lateinit var glTexture: GlTexture
        protected set
    protected lateinit var glLayerRect: GlLayerRect
    protected lateinit var glProgramSticker: GlProgramStickerDraw

    /** Start position of all motion gestures.  */
    protected var startPos = TransformedVector()
    /** End position of all motion gestures. Will be calculated during all transformations.  */
    protected var formatPos = TransformedVector()

    /**
     * The cache size fields start at -1, meaning no cache, and the maximum starts unbounded until
     * a source is measured.
     */
    init {
        setWillDrawUi(true)

        uiPaint = Paint().apply {
            alpha = 255
            isFilterBitmap = true
            isAntiAlias = true
        }

        cachePixelSize = -1
        loadCachePixelSize = -1
        maxCachePixelSize = Long.MAX_VALUE

        setImageDimensionTask = SetImageDimensionsRunnable(this)
        invalidateCache = InvalidateCacheRunnable(this)

        boundingBoxUIElement = BoundingBoxUIElement()

        // Renders once immediately and once more from the main thread.
        ThreadUtils.runOnMainThread {
            render()
        }
        render()
    }

    /** Call when the GlRenderer have to be reinitialized with a new OpenGl context  */
    override fun onRebound() {
        // A new GL context drops the old texture contents, so every cache flag is reset and the
        // next draw waits for a reload.
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1
        render()
    }

    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Places the sticker in the visible image region if it has no initial position yet and renders it.
     *
     * @category Visual
     */
    @AnyThread
    internal fun setImageDimensions() {
        // Runs only after the image bounds are known and a texture exists, because placement needs
        // both the image size and the sprite size.
        if (imageRect.width() != 0 && isInitialTextureRendered) {
            if (!settings.hasInitialPosition()) {
                // The sprite vector maps between relative settings and screen space under
                // imageToScreenUITransformation. The default destination is then converted back
                // into relative source values.
                val spriteTransformedVector = obtainSpriteVector(imageToScreenUITransformation)
                val cropRect = showState
                    .getVisibleImageRegion(
                        imageToScreenUITransformation,
                        MultiRect.obtain()
                    )

                // Centres the sticker in the visible image region with a radius of three quarters
                // of its shorter side and no rotation. For an 800x600 visible region centred at
                // (400,300), the radius is 0.75*600 = 450.
                spriteTransformedVector.setDestination(
                    cropRect.centerX(),
                    cropRect.centerY(),
                    min(cropRect.width(), cropRect.height()) * 0.75f,
                    0f
                )
                cropRect.recycle()

                settings.setPosition(
                    spriteTransformedVector.relativeSourcePositionX,
                    spriteTransformedVector.relativeSourcePositionY,
                    spriteTransformedVector.sourceRotation,
                    spriteTransformedVector.relativeSourceRadiusShortSide
                )

                spriteTransformedVector.recycle()

                val transformSettings = stateHandler
                    .getStateModel(TransformSettings::class.java)

                if (transformSettings.isHorizontalFlipped) {
                    settings.flipVertical()
                }
            }

            render()
        }
    }

    /**
     * Stores the source size read by generateTexture. The serialised aspect is width divided by
     * height, so a 400x100 source stores 4.0.
     */
    protected fun setSourceSize(width: Int, height: Int) {
        spriteWidth = width
        spriteHeight = height
        settings.setSerializeAspect(width.toDouble() / height)
        render()
    }

    /**
     * Update's all UI Elements prior draw.
     */
    protected fun updateUIElements() {

        // The bounding box gets the sprite's source position and rotation, plus the
        // worldTransformation that maps them to the screen. Its size comes from the centred
        // destination rect.
        val spriteTransformedVector = obtainSpriteVector(imageToScreenUITransformation)
        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(
            spriteTransformedVector.sourcePositionX,
            spriteTransformedVector.sourcePositionY
        )
        boundingBoxUIElement.setRotation(spriteTransformedVector.sourceRotation)
        val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        boundingBoxUIElement.setSize(destinationRect.width(), destinationRect.height())
        destinationRect.recycle()
        spriteTransformedVector.recycle()
    }

    /**
     * Draws all UI Linked Elements to the given Canvas
     *
     * @param canvas used to draw interface
     * @see .setWillDrawUi
     * @category Visual
     */
    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        // Guides and the frame are drawn only in edit mode.
        if (settings.isInEditMode) {
            // Each pooled object is chained onto recycler.last, so a single recycler.recycle()
            // returns all of them, including the visible region obtained through obtainIn.
            val recycler = RecyclerMark.obtain()
            val screenBounds = obtainSpriteScreenBounds(withRotation = false)
            recycler.last.setAlsoRecyclable(screenBounds)
            recycler.last = screenBounds
            val originalTransformation =
                obtainSpriteVector(imageToScreenUITransformation)
            recycler.last.setAlsoRecyclable(originalTransformation)
            recycler.last = originalTransformation
            val rotatedBounds =
                obtainSpriteScreenBounds()
            recycler.last.setAlsoRecyclable(rotatedBounds)
            recycler.last = rotatedBounds

            // The snapping helper receives the unrotated screen bounds, the rotated screen bounds
            // and the visible image region.
            snappingHelper.drawSnappingGuides(
                canvas, originalTransformation, screenBounds, rotatedBounds,
                showState
                    .getVisibleImageRegion(
                        imageToScreenUITransformation,
                        MultiRect.obtainIn(recycler)
                    )
            )
            recycler.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    /**
     * Returns a pooled vector of the sprite
     *
     * @return a vector with all transformations needed
     * @category Visual
     */

    protected fun obtainSpriteVector(
        transformation: Transformation?
    ): TransformedVector {
        // The vector is taken from a pool, so callers must recycle it. A null transformation
        // yields plain image coordinates, which obtainSpriteMatrix relies on.
        val sprite = TransformedVector.obtain()
        sprite.updateTransformation(
            transformation,
            imageRect.width(),
            imageRect.height()
        )

        sprite.setRelativeSource(
            settings.stickerX, settings.stickerY,
            settings.stickerSize, settings.stickerRotation
        )

        return sprite
    }

    /**
     * Obtains the destination rectangle of the current image in a pooled Rect
     * take care of, this rect need to be recycled or it would not back to the pool.
     *
     * @param transformation transformation that is used as base to get the final rect.
     * @return the pooled rect with image dimensions
     * @category Visual
     */
    @AnyThread
    protected fun obtainSpriteDestinationRect(
        transformation: Transformation
    ): MultiRect {

        // The rect has the sprite's proportions and is sized from the sprite's source radius.
        // Width and height are raised to at least 1 so a sprite that isn't loaded yet, with size
        // 0, still gives a usable rect.
        val sprite = obtainSpriteVector(transformation)
        val rect = MultiRect
            .generateCenteredRect(
                spriteWidth.toDouble().butMin(1.0),
                spriteHeight.toDouble().butMin(1.0),
                sprite.sourceRadius,
                sprite.sourceRadius
            )
        // Recentred on the origin, so callers supply the position through a matrix, as isInBitmap
        // and onDrawLayer do.
        rect.offset(-rect.centerX(), -rect.centerY())
        sprite.recycle()
        return rect
    }


    /**
     * Obtains the destination rectangle of the current image in a pooled Rect.
     * take care of, this rect need to be recycled or it would not back to the pool.
     *
     * @param withRotation add in a matrix rotation to the result
     * @return screen bounds pooled Rect of the sprite
     * @category Visual
     */
    @AnyThread
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        // Computes the sprite's outline on screen: it builds the rect around the origin, then maps
        // it with a matrix to the destination position.
        val sprite = obtainSpriteVector(imageToScreenUITransformation)
        val screen = MultiRect
            .generateCenteredRect(
                spriteWidth.toDouble(),
                spriteHeight.toDouble(),
                sprite.destinationRadius,
                sprite.destinationRadius
            )
        screen.offset(-screen.centerX(), -screen.centerY())
        // The matrix steps are post-applied in order: translate to the centre, mirror around that
        // centre when flipped, then rotate around the same centre. The mirror therefore never
        // moves the centre.
        val matrix = Transformation.obtain()
        matrix.postTranslate(sprite.destinationPositionX, sprite.destinationPositionY)
        if (settings.isHorizontalFlipped) {
            matrix.postScale(
                -1f,
                1f,
                sprite.destinationPositionX,
                sprite.destinationPositionY
            )
        }
        // With withRotation false, the result is the unrotated box at the sticker's screen
        // position, which onDrawUI passes to the snapping guides.
        if (withRotation) {
            matrix.postRotate(
                sprite.destinationRotation,
                sprite.destinationPositionX, sprite.destinationPositionY
            )
        }

        // Maps the rect through the matrix, so a rotated sprite gives the box around its rotated
        // corners.
        matrix.mapRect(screen)
        matrix.recycle()

        sprite.recycle()
        return screen
    }

    /**
     * Obtains the matrix of the current image in a pooled Matrix.
     * take care of, this matrix need to be recycled or it would not back to the pool.
     *
     * @return an destination matrix for the image
     * @category Visual
     */
    @AnyThread
    protected fun obtainSpriteMatrix(): Transformation {
        // Builds the sprite-to-image matrix in source coordinates, from a vector with no
        // transformation. It uses the same translate, mirror and rotate order as
        // obtainSpriteScreenBounds.
        val sprite = obtainSpriteVector(null)
        val matrix = Transformation.obtain()
        matrix.postTranslate(
            sprite.sourcePositionX,
            sprite.sourcePositionY
        )
        if (settings.isHorizontalFlipped) {
            matrix.postScale(
                -1f, 1f,
                sprite.sourcePositionX, sprite.sourcePositionY
            )
        }
        matrix.postRotate(
            sprite.sourceRotation,
            sprite.sourcePositionX, sprite.sourcePositionY
        )
        sprite.recycle()
        return matrix
    }

    /**
     * Listening starts only while attached, so a detached layer ignores settings events.
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Handles a motion event on the UI thread.
     *
     * @param event
     * @category Touches
     */
    @MainThread
    fun onMotionEvent(event: TransformedMotionEvent) {
        // Every gesture event is handled against the state captured at its last checkpoint. This
        // keeps rounding and snapping from building up over a drag.
        val recycler = RecyclerMark.obtain()

        if (settings.isInEditMode) {
            updateUIElements()

            // Both vectors are rebound to the current screen transformation and image size,
            // because zoom or image size may have changed since the last event.
            startPos.updateTransformation(
                imageToScreenUITransformation, imageRect.width(), imageRect.height()
            )
            formatPos.updateTransformation(
                imageToScreenUITransformation, imageRect.width(), imageRect.height()
            )

            val screenBounds = obtainSpriteScreenBounds()
            recycler.last.setAlsoRecyclable(screenBounds)
            recycler.last = screenBounds

            // The visible image region in screen space serves as both the snapping frame and the
            // clamp area for the centre.
            val cropRect = showState.getVisibleImageRegion(
                imageToScreenUITransformation,
                MultiRect.obtainIn(recycler)
            )

            when {
                // At a checkpoint, startPos records the sticker as it is now.
                event.isCheckpoint -> {
                    startPos.setRelativeSource(
                        settings.stickerX, settings.stickerY,
                        settings.stickerSize, settings.stickerRotation
                    )
                    val touchpoint = event.screenEvent.getPosition(0)
                    // A touch on a frame edge element pins the gesture centre to the sprite's
                    // centre, so a single finger scales and rotates it in place.
                    startMotionWithFixedCenterPoint =
                        boundingBoxUIElement.getTouchedElement(touchpoint) is EdgeUIElement

                    if (startMotionWithFixedCenterPoint) {
                        fixedCenterPointX = startPos.destinationPositionX
                        fixedCenterPointY = startPos.destinationPositionY
                        event.screenEvent.setFixedCenterPoint(
                            fixedCenterPointX,
                            fixedCenterPointY
                        )
                    }

                    // Only the distance of this difference is used here, to pick the rotation snap
                    // state.
                    val transformDifference =
                        event.screenEvent.obtainTransformDifference().also {
                            recycler.last.setAlsoRecyclable(it)
                            recycler.last = it
                        }
                    val distance = transformDifference.distance

                    // Converts the start destination into the snap system, which removes the
                    // offsets of a current snap. The helper is then reset so the new gesture
                    // starts unsnapped.
                    startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, cropRect, screenBounds),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, cropRect, screenBounds),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance)
                    )
                    snappingHelper.reset()
                }

                // Lifting the fingers clears snap state, so the next gesture doesn't inherit an
                // offset.
                event.isRelease -> {
                    snappingHelper.reset()
                }

                else -> {
                    // The fixed centre has to be set again on every move event, because it applies
                    // per event.
                    if (startMotionWithFixedCenterPoint) {
                        event.screenEvent.setFixedCenterPoint(
                            fixedCenterPointX,
                            fixedCenterPointY
                        )
                    }

                    // Restarts from the checkpoint and applies the total difference since then.
                    // Differences therefore replace each other rather than stacking.
                    formatPos.setDestination(
                        startPos.destinationPositionX, startPos.destinationPositionY,
                        startPos.destinationRadius, startPos.destinationRotation
                    )

                    val transformDifference =
                        event.screenEvent.obtainTransformDifference().also {
                            recycler.last.setAlsoRecyclable(it)
                            recycler.last = it
                        }
                    val distance = transformDifference.distance

                    // Translation, rotation and scale from the gesture are applied in destination
                    // space. For example, scale 1.5 turns a radius of 200 into 300.
                    formatPos.setDestinationPositionOffset(transformDifference.xDiff, transformDifference.yDiff)

                    formatPos.destinationRotation = formatPos.destinationRotation + transformDifference.angleDiff

                    // Scale
                    formatPos.destinationRadius = formatPos.destinationRadius * transformDifference.scale

                    // Rotation snaps in this mode when more than one pointer is down or the centre
                    // is fixed.
                    formatPos.destinationRotation =
                            snappingHelper.mapRotationFromSnapSystem(
                                formatPos.destinationRotation,
                                distance, event.pointerCount > 1 || startMotionWithFixedCenterPoint
                            )

                    // Position
                    formatPos.setDestinationPosition(
                        snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, cropRect, screenBounds),
                        snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, cropRect, screenBounds)
                    )

                    // After snapping, the centre is clamped into the visible region, so the
                    // sticker can't be dragged fully out of view. An x of -20 with left 0 becomes
                    // 0.
                    formatPos.setDestinationPosition(
                        MathUtils.clamp(formatPos.destinationPositionX, cropRect.left, cropRect.right),
                        MathUtils.clamp(formatPos.destinationPositionY, cropRect.top, cropRect.bottom)
                    )

                    // The new geometry is written back as relative values. The settings events it
                    // fires lead to a new render.
                    settings.setPosition(
                        formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY,
                        formatPos.sourceRotation, formatPos.relativeSourceRadiusShortSide)

                    // When snapping moved the sticker, the same offset is added to startPos, so
                    // later moves continue from the snapped spot and don't jump back.
                    if (snappingHelper.hasOffset()) {
                        startPos.setDestinationPositionOffset(
                            snappingHelper.appliedOffsetX,
                            snappingHelper.appliedOffsetY
                        )
                    }
                }
            }
        }

        // Everything is recycled and a render is requested even when the sticker is not in edit
        // mode.
        recycler.recycle()
        render()
    }

    /**
     * Handles a click on the UI thread.
     *
     * @param event
     * @return the event has been handled
     */
    @MainThread
    fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        // A hit is reported even outside edit mode. Cycling variants needs edit mode and more than
        // one variant, and refresh reloads the texture for the new variant.
        val click = isInBitmap(event)

        if (click && settings.isInEditMode && settings.hasVariants()) {
            settings.nextVariant()
            refresh()
        }

        return click
    }

    /**
     * The sticker is placed relative to the whole image, not to the crop.
     */
    override val isRelativeToCrop: Boolean
        get() = false

    /**
     * Calculates if a [TransformedMotionEvent] is inside of the sprite
     *
     * @param event click, touch, this class detected
     * @return true if the click is in the Sprite.
     * @category Touches
     */
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        // The touch point is mapped by the inverse sprite matrix into the sprite's own space,
        // where the sprite rect is centred on the origin. This makes the test work for any
        // rotation or flip.
        val matrix = obtainSpriteMatrix()
        val inverse = matrix.obtainInverted()
        val pos = event.getPosition(0)
        inverse.mapPoints(pos)
        inverse.recycle()
        matrix.recycle()
        val click = obtainSpriteDestinationRect(imageToScreenUITransformation)
        // The hit area is widened by uiDensity * 10 (30 at a density of 3), so touches just
        // outside the edge still count.
        click.addMargin(uiDensity * 10)
        val isIn = click.contains(pos[0], pos[1])
        click.recycle()
        return isIn
    }

    /**
     * Initialises the layer and texture.
     */
    override fun glSetup(): Boolean {
        // Setup starts from an empty 1x1 canvas texture with all cache flags reset, so the first
        // draw waits until a real cache has been generated.
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1

        glLayerRect = GlLayerRect()

        // init texture
        glTexture = GlCanvasTexture(1, 1)
        // Linear filtering with edge clamping, because the cache is drawn at sizes other than its
        // own.
        glTexture.setBehave(GL_LINEAR, GL_CLAMP_TO_EDGE)

        glProgramSticker = GlProgramStickerDraw()
        glProgramSticker.setUseDynamicInput(true)

        // A headless renderer has no main thread to wait for, so it loads the cache inline and
        // returns whether loading started. Otherwise the load runs asynchronously and setup
        // reports success.
        return if (isHeadlessRenderer) {
            refreshSync()
        } else {
            refresh()
            true
        }
    }

    /**
     * @param requested
     * @category Visual
     */
    override fun onDrawLayer(requested: Requested) {
        // No cache yet means no frame: the layer is flagged incomplete so the render is treated as
        // unfinished.
        if (!isInitialTextureRendered) {
            flagAsIncomplete()
            return
        }

        val renderMatrix = requested.transformation
        val size = requested.region

        // Combines the sticker's image-space matrix with the requested render transformation,
        // giving sprite-local to output coordinates.
        val matrix = obtainSpriteMatrix()
        matrix.postConcat(renderMatrix)

        // create Draw Rect
        val destRect = obtainSpriteDestinationRect(renderMatrix)

        // Create Mapping
        glLayerRect.setShape(destRect, matrix, size)
        // The visible region under the render transformation sets the background mapping and the
        // outside range uniforms.
        val crop = showState
            .getVisibleImageRegion(requested.transformation, MultiRect.obtain())
        glLayerRect.setBackgroundTexture(destRect, matrix, crop)

        matrix.recycle()

        // These are normalised values for the visible crop, namely the centre as a fraction of the
        // region and the size as a fraction, as the program's setUniformOutsideRangeRect expects.
        val relativeCenterX = crop.centerX() / size.width()
        val relativeCenterY = crop.centerY() / size.height()
        val relativeWidth = crop.width() / size.width()
        val relativeHeight = crop.height() / size.height()

        // Aspect ratio of the requested region, passed to the outside line uniform.
        val aspectRatio = size.aspect.toFloat()

        destRect.recycle()
        crop.recycle()

        // Outside preview, the cache is reloaded synchronously at the sprite's output pixel area,
        // so exports get a cache matched to the output size and not the screen.
        if (!requested.isPreviewMode) {
            val destinationRect = obtainSpriteDestinationRect(
                renderMatrix
            )
            // The rect is in image pixels; mapped by the render matrix it is in output pixels.
            renderMatrix.mapRect(destinationRect)
            // The area is width times height of the mapped rect. For example, 300x200 output
            // pixels requests 60000 before clamping.
            loadBitmapCacheSync(
                (destinationRect.width() * destinationRect.height()).roundToLong()
            )
            destinationRect.recycle()
        }

        // Only async textures can report that their data isn't ready. When that happens, the frame
        // is flagged incomplete and the rendered flag drops so later draws wait.
        val asyncTexture = glTexture as? AsyncTextureInterface
        if (asyncTexture != null && !asyncTexture.updateTexture()) {
            flagAsIncomplete()
            isInitialTextureRendered = false
        } else {
            glProgramSticker.setProgramConfig(glTexture.isExternalTexture)
            glLayerRect.enable(glProgramSticker)
            glProgramSticker.setUniformImage(glTexture)
            glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
            glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
            glProgramSticker.setUniformOutsideLineAspect(aspectRatio)
            glProgramSticker.setUniformOutsideRangeRect(
                relativeCenterX, relativeCenterY, relativeWidth, relativeHeight
            )
            glLayerRect.draw()
            glLayerRect.disable()
        }

        // In preview, each draw invokes invalidateCache so the cache follows the on-screen size.
        if (requested.isPreviewMode) {
            invalidateCache.invoke()
        }
    }

    fun setImageRect(rect: Rect) {
        imageRect.set(rect)
    }

    /**
     * Screen pixel area of the sprite's destination rect under the UI transformation. It is 0
     * while the image bounds are empty, and a 0 stops any load.
     */
    private val previewSize: Long
        get() {
            if (imageRect.width() > 0 && imageRect.height() > 0) {
                val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
                val pixelSize = (destinationRect.width() * destinationRect.height()).roundToLong()
                destinationRect.recycle()

                return pixelSize
            }

            return 0
        }

    /**
     * Runs the loader inline on the calling thread.
     */
    @WorkerThread
    protected open fun loadBitmapCacheSync(pixelSize: Long = previewSize): Boolean {
        return internalLoadBitmapCache(pixelSize, true)
    }

    /**
     * Hands the loader to its task runner instead of running it inline.
     */
    @MainThread
    internal open fun loadBitmapCacheAsync(pixelSize: Long = previewSize): Boolean {
        return internalLoadBitmapCache(pixelSize, false)
    }

    @SuppressLint("WrongThread")
    @AnyThread
    protected open fun internalLoadBitmapCache(pixelSize: Long, sync: Boolean): Boolean {
        // Returns true only when a load was started. A size of 0, a missing texture, an async call
        // during a running load or a change within the threshold all return false.
        if (pixelSize == 0L) {
            return false
        }

        if (!this::glTexture.isInitialized) {
            return false
        }

        // Sync loads ignore a running async load, so export rendering always gets its texture.
        if (isCacheLoading && !sync) {
            return false
        }

        // The request is clamped: 5000 pixels becomes CACHE_THRESHOLD (16384), and a bitmap source
        // is never cached above its own pixel count.
        val clampedPixelSize = MathUtils.clamp(pixelSize, CACHE_THRESHOLD, maxCachePixelSize)
        // The threshold is the pixel count a one-pixel border adds around the texture, 2w + 2h +
        // 4. A 1000x500 texture gives 3004. It is never taken below CACHE_THRESHOLD when compared.
        val threshold =
            (glTexture.textureWidth + 2L) * (glTexture.textureHeight + 2L) - glTexture.textureWidth * glTexture.textureHeight

        // Once a texture exists, a request that differs from the current cache size by less than
        // the threshold is skipped, to avoid reloading for tiny zoom steps.
        if (isInitialTextureRendered &&
            cachePixelSize >= 0 &&
            abs(clampedPixelSize - cachePixelSize) < threshold.butMin(CACHE_THRESHOLD)
        ) {
            return false
        }

        // The target size is recorded before the task runs. A request of similar size during the
        // load is therefore already treated as cached.
        isCacheLoading = true
        this.loadCachePixelSize = clampedPixelSize
        cachePixelSize = loadCachePixelSize

        // run executes the loader synchronously on this thread. invoke is the scheduled path used
        // by async loads.
        if (sync) {
            loadPictureCacheTask.run()
        } else {
            loadPictureCacheTask.invoke()
        }

        return true
    }

    /**
     * Called when a state event is send.
     *
     * Handles "ImageStickerLayerSettings.EDIT_MODE", "ImageStickerLayerSettings.PLACEMENT_INVALID",
     * "ImageStickerLayerSettings.POSITION", "ImageStickerLayerSettings.CONFIG",
     * "ImageStickerLayerSettings.COLOR_FILTER" and "ImageStickerLayerSettings.STATE_REVERTED".
     *
     * @param event the state event
     * @see EventListenerInterface
     */
    override fun onStateChangeEvent(event: String) {
        // Events that only change geometry, mode or colour trigger a render. Those that change
        // what the texture shows go through refresh and a new cache.
        when (event) {
            "ImageStickerLayerSettings.EDIT_MODE",
            "ImageStickerLayerSettings.PLACEMENT_INVALID",
            "ImageStickerLayerSettings.POSITION" ->
                render()
            "ImageStickerLayerSettings.CONFIG" -> {
                // The source is invalidated first, so the reload reads the new sticker config
                // instead of older source data.
                settings.stickerConfig.stickerSource.invalidate()
                refresh()
            }
            "ImageStickerLayerSettings.COLOR_FILTER" -> {
                // Update color matrix
                render()
            }
            "ImageStickerLayerSettings.STATE_REVERTED" -> {
                // Reload everything new
                refresh()
                render()
            }
        }
    }

    /**
     * Main-thread entry for a forced reload. It clears cachePixelSize so the size comparison in
     * internalLoadBitmapCache can't skip the load.
     */
    @MainThread
    internal open fun refresh() {
        // A refresh during a running load is noted in wantRefresh; SetImageDimensionsRunnable
        // replays it once the load has ended.
        if (isCacheLoading) {
            // The flag is noted without clearing the running load.
            wantRefresh = true
            return
        }

        // Cancel memory cache
        cachePixelSize = -1
        isCacheLoading = false

        // Call async cache update

        loadBitmapCacheAsync()
    }

    /**
     * Forced synchronous reload used by headless setup. Like refresh it clears the cache size, but
     * it never defers to a running load.
     */
    @WorkerThread
    protected open fun refreshSync(): Boolean {
        cachePixelSize = -1
        isCacheLoading = false
        return loadBitmapCacheSync()
    }

    /**
     * Internal class for the loading of the cache.
     * Draw the paint to the CacheTexture with the given cacheSize.
     *
     *
     * Must run in background.
     */
    protected inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        /**
         * Paint used when drawing the source bitmap into the canvas texture.
         */
        private val paint: Paint
        /**
         * Snapshot of settings.stickerConfig taken at the start of each run, so one run uses one
         * config throughout.
         */
        private var imageConfig: ImageStickerAsset? = null
        private val lock = ReentrantLock()

        init {
            paint = Paint()
            paint.isAntiAlias = false
            paint.isFilterBitmap = true
        }

        /**
         * Serialised by both the monitor and the lock, so a sync load and a queued load never fill
         * the texture at the same time.
         */
        @Synchronized
        override fun run() {
            lock.withLock {
                // Generate Texture
                imageConfig = settings.stickerConfig

                generateTexture()
                onPostExecute()
            }
        }

        /**
         * Clears the loading flag before the dimension task is posted. That task may then start a
         * new load, or replay a refresh saved in wantRefresh.
         */
        internal fun onPostExecute() {
            isCacheLoading = false

            ThreadUtils.postToMainThread(setImageDimensionTask)

            render()
        }

        /**
         * Rasterises the configured source into the canvas texture at a size derived from
         * loadCachePixelSize. On success it sets isInitialTextureRendered.
         */
        @Synchronized
        internal fun generateTexture() {
            val imageConfig = imageConfig
            if (imageConfig != null) {
                val imageSource = imageConfig.stickerSource

                imageSource.setContext(stateHandler.context)

                val size = imageSource.size

                setSourceSize(size.width, size.height)

                // Vector sources can be rendered at any size. A bitmap's cache is limited to its
                // own pixel count so it is never upscaled into a larger cache.
                maxCachePixelSize =
                    if (imageSource.isVector)
                        Long.MAX_VALUE
                    else
                        (size.width * size.height).toLong()
                // Clamped here too, as the source's pixel count is known only now.
                val cacheSize = MathUtils.clamp(loadCachePixelSize, CACHE_THRESHOLD, maxCachePixelSize)

                /* Bitmap won't be bigger than 2048px on any side */
                val aspect = size.width.toDouble() / size.height
                // Splits the pixel budget by the source aspect, so width/height equals the aspect
                // and width*height is about cacheSize. For 40000 pixels and a 400x100 source
                // (aspect 4): sqrt(160000)=400 and sqrt(10000)=100.
                val maxWidth =
                    sqrt(cacheSize * aspect).toInt().butMax(2048)
                val maxHeight =
                    sqrt(cacheSize / aspect).toInt().butMax(2048)

                var success = false

                // The source is asked for a bitmap no larger than the computed size. A null result
                // leaves the texture unchanged and the layer incomplete.
                val orgBitmap = imageSource.getBitmap(maxWidth, maxHeight, true)
                if (orgBitmap != null) {
                    // Always a GlCanvasTexture, because glSetup creates it that way. It is resized
                    // before locking so the canvas has the cache dimensions.
                    val texture = glTexture as GlCanvasTexture
                    texture.setSize(maxWidth, maxHeight)
                    val canvas = texture.lockCanvas()

                    if (canvas != null) {
                        try {
                            // The canvas is cleared to transparent first, so no old pixels show
                            // through a sticker with alpha. The bitmap is then stretched over the
                            // full texture.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            val src = MultiRect.obtain(0, 0, maxWidth, maxHeight)

                            canvas.drawBitmap(orgBitmap, null, src, paint)
                            src.recycle()
                            success = true
                            orgBitmap.recycle()
                        } finally {
                            texture.unlock()
                        }
                    }

                    if (!success) {
                        flagAsIncomplete()
                    }
                    // A null canvas leaves success false, so the layer is flagged incomplete and
                    // onDrawLayer skips drawing until a later load succeeds.
                    isInitialTextureRendered = success
                    return
                }
            }

            // Reached when there is no config or no bitmap, and leaves isInitialTextureRendered as
            // it was.
            flagAsIncomplete()
        }
    }

    companion object {
        /**
         * Opaque dark grey used for the outside line, each colour channel 24 of 255.
         */
        val OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

        /**
         * Smallest cache in pixels, 128*128 = 16384. It is also the minimum skip threshold in
         * internalLoadBitmapCache.
         */
        @JvmField
        var CACHE_THRESHOLD = 128 * 128L

        /**
         * Snapping settings
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        /**
         * These mutable globals are read when each layer builds its snappingHelper. Changes affect
         * only layers created afterwards.
         */
        @JvmStatic
        var SNAP_PADDING_LEFT = 0.05f
        @JvmStatic
        var SNAP_PADDING_TOP = 0.05f
        @JvmStatic
        var SNAP_PADDING_RIGHT = 0.05f
        @JvmStatic
        var SNAP_PADDING_BOTTOM = 0.05f
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER = true
        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER = true

        /**
         * Both angle lists are sorted ascending and run from 0 to 360 inclusive, as the SORTED
         * name of the active setting requires.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        /**
         * The 45-degree list is the default. Assign the 90-degree list, or another sorted array,
         * before layers are created to change it.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }
}
