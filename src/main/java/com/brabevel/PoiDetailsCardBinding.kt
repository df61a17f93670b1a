/*
 * Holds typed references to the views of the POI details card, found once so callers need no
 * further lookups. inflate builds the card from its layout and hands it to bind, which casts the
 * root to FrameLayout and looks up each child by id. A missing id or a view of another type
 * therefore fails when the binding is made, not at first use.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R

/** The views of poi_details_card.xml. */
class PoiDetailsCardBinding private constructor(
    val root: FrameLayout,
    val card: LinearLayout,
    val logoContainer: FrameLayout,
    val logoView: ImageView,
    val logoLoader: ProgressBar,
    val titleText: TextView,
    val buildingTitle: TextView,
    val durationText: TextView,
    val descriptionText: TextView,
    val tagsRecycler: RecyclerView,
    val detailsButton: TextView,
    val takeMeThereButton: TextView
) {
    companion object {
        /** Inflates poi_details_card.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): PoiDetailsCardBinding {
            // The parent is passed with attachToRoot false, so the root gets layout params from it
            // without being added yet. With a null parent, or with attach false, the card stays
            // detached.
            val view = inflater.inflate(R.layout.poi_details_card, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): PoiDetailsCardBinding {
            // The arguments are positional and must follow the constructor's parameter order. Each
            // lookup's view type is inferred from the parameter it fills.
            return PoiDetailsCardBinding(
                view as FrameLayout,
                ViewCompat.requireViewById(view, R.id.card),
                ViewCompat.requireViewById(view, R.id.logo_container),
                ViewCompat.requireViewById(view, R.id.logo_view),
                ViewCompat.requireViewById(view, R.id.logo_loader),
                ViewCompat.requireViewById(view, R.id.title_text),
                ViewCompat.requireViewById(view, R.id.building_title),
                ViewCompat.requireViewById(view, R.id.duration_text),
                ViewCompat.requireViewById(view, R.id.description_text),
                ViewCompat.requireViewById(view, R.id.tags_recycler),
                ViewCompat.requireViewById(view, R.id.details_button),
                ViewCompat.requireViewById(view, R.id.take_me_there_button)
            )
        }
    }
}
