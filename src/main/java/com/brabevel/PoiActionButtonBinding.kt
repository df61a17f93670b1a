/*
 * Binds one POI action button's icon, loading spinner and name: inflate creates the layout and
 * calls bind, which finds each view by id.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of poi_action_button.xml. */
class PoiActionButtonBinding private constructor(
    val root: LinearLayout,
    val buttonIcon: ImageView,
    val buttonLoader: ProgressBar,
    val buttonName: TextView
) {
    companion object {
        /** Inflates poi_action_button.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): PoiActionButtonBinding {
            // attachToRoot is false, so parent only supplies layout params. The view is added
            // afterwards, and only when attach is true and parent is not null.
            val view = inflater.inflate(R.layout.poi_action_button, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): PoiActionButtonBinding {
            // Throws if the root is not a LinearLayout or if any of the three ids is missing.
            return PoiActionButtonBinding(
                view as LinearLayout,
                ViewCompat.requireViewById(view, R.id.button_icon),
                ViewCompat.requireViewById(view, R.id.button_loader),
                ViewCompat.requireViewById(view, R.id.button_name)
            )
        }
    }
}
