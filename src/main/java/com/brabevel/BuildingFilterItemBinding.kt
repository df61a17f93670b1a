/*
 * Binds one building filter item: inflate creates the layout and calls bind, which looks up the
 * name view by id.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of building_filter_item.xml. */
class BuildingFilterItemBinding private constructor(
    val root: FrameLayout,
    val textViewFacilityName: TextView
) {
    companion object {
        /** Inflates building_filter_item.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): BuildingFilterItemBinding {
            // attachToRoot is false, so parent only supplies layout params. The view is added by
            // hand below, and not at all when parent is null.
            val view = inflater.inflate(R.layout.building_filter_item, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): BuildingFilterItemBinding {
            // The cast throws if the root is not a FrameLayout, and requireViewById throws
            // IllegalArgumentException for a missing id.
            return BuildingFilterItemBinding(
                view as FrameLayout,
                ViewCompat.requireViewById(view, R.id.textViewFacilityName)
            )
        }
    }
}
