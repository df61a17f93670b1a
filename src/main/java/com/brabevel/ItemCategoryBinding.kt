/*
 * Binds one category item's title and icon: inflate creates the layout and calls bind, which looks
 * up both views by id.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of item_category.xml. */
class ItemCategoryBinding private constructor(
    val root: LinearLayout,
    val titleView: TextView,
    val iconView: ImageView
) {
    companion object {
        /** Inflates item_category.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): ItemCategoryBinding {
            // attachToRoot is false, so parent only supplies layout params. The view is added
            // afterwards, and only when attach is true and parent is not null.
            val view = inflater.inflate(R.layout.item_category, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): ItemCategoryBinding {
            // Fails at once: the cast throws unless the root is a LinearLayout, and
            // requireViewById throws IllegalArgumentException for a missing id.
            return ItemCategoryBinding(
                view as LinearLayout,
                ViewCompat.requireViewById(view, R.id.title_view),
                ViewCompat.requireViewById(view, R.id.icon_view)
            )
        }
    }
}
