/*
 * Holds typed references to one POI image item: its container, the image and a progress bar.
 * inflate creates the item and adds it to parent only when asked. bind casts the root to
 * FrameLayout and looks up the three children by id, failing at once if one is missing.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of poi_image_item.xml. */
class PoiImageItemBinding private constructor(
    val root: FrameLayout,
    val poiImageContainer: FrameLayout,
    val poiImageView: ImageView,
    val poiImageLoaderView: ProgressBar
) {
    companion object {
        /** Inflates poi_image_item.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): PoiImageItemBinding {
            // Passing parent with attachToRoot false gives the item layout params from it, while
            // the line below decides whether it is added.
            val view = inflater.inflate(R.layout.poi_image_item, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): PoiImageItemBinding {
            return PoiImageItemBinding(
                view as FrameLayout,
                ViewCompat.requireViewById(view, R.id.poi_image_container),
                ViewCompat.requireViewById(view, R.id.poi_image_view),
                ViewCompat.requireViewById(view, R.id.poi_image_loader_view)
            )
        }
    }
}
