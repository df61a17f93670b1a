/*
 * Inflates the route summary layout into a parent and keeps typed references to its views. The
 * private constructor takes that parent as root. Each property is looked up by id as the object is
 * built, so a missing id or a wrong view type fails during inflate.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of layout/route_summary_view.xml, inflated into the route summary view. */
class RouteSummaryViewBinding private constructor(val root: ViewGroup) {
    val routeSummaryContainer: View = ViewCompat.requireViewById(root, R.id.route_summary_container)
    val routeSummaryTitle: TextView = ViewCompat.requireViewById(root, R.id.route_summary_title)
    val routeSummaryText: TextView = ViewCompat.requireViewById(root, R.id.route_summary_text)
    val routeSummaryStartButton: Button = ViewCompat.requireViewById(root, R.id.route_summary_start_button)
    val routeSummaryCloseButton: Button = ViewCompat.requireViewById(root, R.id.route_summary_close_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): RouteSummaryViewBinding {
            // The layout is attached at once, so its views land in parent and are found there.
            // There is no separate bind.
            inflater.inflate(R.layout.route_summary_view, parent, true)
            return RouteSummaryViewBinding(parent)
        }
    }
}
