/*
 * Binds the POI carousel's close button, empty text, category title and card list. It inflates a
 * merge layout into a parent, and that parent becomes the root.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R

/** The views of poi_carousel.xml, merged into the carousel view. */
class PoiCarouselBinding private constructor(
    val root: View,
    val closeButton: TextView,
    val emptyText: TextView,
    val categoryTitle: TextView,
    val recyclerView: RecyclerView
) {
    /** The cards' list, by the name the search sheet uses. */
    val poiRecyclerView: RecyclerView
        get() = recyclerView

    companion object {
        /** Inflates the merge layout poi_carousel.xml into parent, which becomes the root. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): PoiCarouselBinding {
            // The two-argument inflate attaches the layout to a non-null parent, which a merge
            // layout needs. The views end up as children of parent, so bind looks them up there.
            inflater.inflate(R.layout.poi_carousel, parent)
            return bind(parent)
        }

        @JvmStatic
        fun bind(view: View): PoiCarouselBinding {
            // Throws IllegalArgumentException if any of the four ids is missing under view.
            return PoiCarouselBinding(
                view,
                ViewCompat.requireViewById(view, R.id.close_button),
                ViewCompat.requireViewById(view, R.id.empty_text),
                ViewCompat.requireViewById(view, R.id.category_title),
                ViewCompat.requireViewById(view, R.id.recycler_view)
            )
        }
    }
}
