/*
 * Inflates the route layout into a parent and keeps typed references to its views. Each view is
 * found by id under the parent while the object is built.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.core.R

/** The views of layout/route_view.xml, inflated into the route view. */
class RouteViewBinding private constructor(val root: ViewGroup) {
    val routeContainer: View = ViewCompat.requireViewById(root, R.id.route_container)
    val routeHeaderView: TextView = ViewCompat.requireViewById(root, R.id.route_header_view)
    val routeFooterView: View = ViewCompat.requireViewById(root, R.id.route_footer_view)
    val routeRemainingText: TextView = ViewCompat.requireViewById(root, R.id.route_remaining_text)
    val routeEndButton: Button = ViewCompat.requireViewById(root, R.id.route_end_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): RouteViewBinding {
            // The layout is attached straight away, so the lookups run on parent, which becomes
            // root. A missing id or a view of another type fails here.
            inflater.inflate(R.layout.route_view, parent, true)
            return RouteViewBinding(parent)
        }
    }
}
