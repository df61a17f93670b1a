package com.brabevel.core.map.models

import android.graphics.drawable.Drawable

/**
 * A symbol layer of annotations: its features go to the source "source_<identifier>_ptr" and are
 * drawn by the layer "symbol_<identifier>_ptr" with this icon, text colour and text (the feature's
 * name when the text is null or blank).
 */
class PTRMapViewAnnotationLayer(
    val identifier: String,
    val icon: Drawable?,
    val color: Int,
    val text: String?
)
