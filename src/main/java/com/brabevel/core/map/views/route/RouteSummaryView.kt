/*
 * Drives the card shown before a route is followed. show records the POI, puts up a calculating
 * text with start disabled and announces itself. A later setPath replaces that text with the
 * route's distance and time, or a no-path message, and enables start only when a path exists. hide
 * clears the POI, after which both buttons ignore taps.
 */
package com.brabevel.core.map.views.route

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.brabevel.RouteSummaryViewBinding
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.RouteSummaryEventsListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference

/**
 * The route to a POI before it is followed: its distance and walking time, a button that starts it
 * (while path finding is enabled) and one that closes the summary.
 */
class RouteSummaryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val binding = RouteSummaryViewBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Held weakly: before it is set, or once the advertiser is gone, every event is dropped.
     */
    var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null
    var poi: Poi? = null
        private set

    init {
        binding.routeSummaryStartButton.setOnClickListener {
            poi?.let { poi -> advertise { it.onRouteSummaryStartClicked(this, poi) } }
        }
        binding.routeSummaryCloseButton.setOnClickListener {
            poi?.let { poi ->
                hide()
                advertise { it.onRouteSummaryClosed(this, poi) }
            }
        }
    }

    fun updatePathFindingStatus(isPathFindingEnabled: Boolean) {
        // Only visibility changes here; the enabled state that show and setPath manage is kept.
        binding.routeSummaryStartButton.visibility = if (isPathFindingEnabled) VISIBLE else GONE
    }

    /** Shows the summary of the route to [poi], and asks the listeners for that route. */
    fun show(poi: Poi) {
        this.poi = poi
        binding.routeSummaryTitle.text = poi.name
        binding.routeSummaryText.setText(R.string.route_summary_calculating)
        binding.routeSummaryStartButton.isEnabled = false
        binding.routeSummaryContainer.visibility = VISIBLE
        advertise { it.onRouteSummaryShown(this, poi) }
    }

    /** The route to the POI, or null when there is none. */
    fun setPath(path: Path?) {
        binding.routeSummaryText.text = path?.let { routeText(context, it) } ?: context.getString(R.string.ptr_error_title_no_path)
        binding.routeSummaryStartButton.isEnabled = path != null
    }

    fun hide() {
        poi = null
        binding.routeSummaryContainer.visibility = GONE
    }

    private fun advertise(event: (RouteSummaryEventsListener) -> Unit) {
        // Listeners that aren't a RouteSummaryEventsListener are skipped.
        advertiser?.get()?.advertise { (it as? RouteSummaryEventsListener)?.let(event) }
    }
}
