package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A frame the host asks a layer to draw: [transformation] maps image pixels into [region], the
 * output area; [isPreviewMode] is false for an export.
 */
class Requested(
    val transformation: Transformation,
    val region: MultiRect,
    val isPreviewMode: Boolean
)
