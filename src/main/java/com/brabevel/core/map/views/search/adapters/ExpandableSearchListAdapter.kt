/*
 * Feeds an ExpandableListView with search results. Top-level rows come from items, and a group's
 * childPois appear beneath it. Both kinds of row use search_list_item, so a recycled view is reset
 * on every bind. Taps become onEvent calls. The adapter never expands or collapses a group itself;
 * it only records the state on each view model when the list reports it. Distances show only while
 * a MapPositionTracker is set and its location is valid.
 */
package com.brabevel.core.map.views.search.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brabevel.MapPositionTracker
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.viewmodels.search.SearchItemViewModel
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.Utils
import java.lang.ref.WeakReference

/**
 * The search results: a row per POI or group, and under an expanded group a row per POI of it.
 * getGroup gives the SearchItemViewModel and getChild the Poi. Taps reach the listener as events:
 * 0 opens the item, 1 expands the group, 2 collapses it.
 */
class ExpandableSearchListAdapter(private val listener: ItemEventListener) : BaseExpandableListAdapter() {

    val items = ArrayList<SearchItemViewModel>()

    /**
     * Until setLocationWorker is called, or once the tracker is collected, no distance is shown.
     */
    private var locationWorker: WeakReference<MapPositionTracker>? = null

    fun setLocationWorker(locationWorker: WeakReference<MapPositionTracker>) {
        this.locationWorker = locationWorker
    }

    override fun getGroupCount(): Int = items.size

    /**
     * Only group view models have children and plain POI rows report 0; getChild casts, so it must
     * be called only for groups.
     */
    override fun getChildrenCount(groupPosition: Int): Int =
        (items[groupPosition] as? SearchItemViewModel.PoiGroupViewModel)?.childPois?.size ?: 0

    override fun getGroup(groupPosition: Int): SearchItemViewModel = items[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Poi =
        (items[groupPosition] as SearchItemViewModel.PoiGroupViewModel).childPois[childPosition]

    /**
     * Ids are positions, and child ids repeat across groups, which is consistent with hasStableIds
     * returning false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        items.getOrNull(groupPosition)?.isExpanded = true
    }

    override fun onGroupCollapsed(groupPosition: Int) {
        super.onGroupCollapsed(groupPosition)
        items.getOrNull(groupPosition)?.isExpanded = false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.search_list_item, parent, false)
        val item = items[groupPosition]
        val expand = ViewCompat.requireViewById<TextView>(view, R.id.search_item_expand)
        // Left padding is reset to 0 because child rows share this layout, may be recycled here,
        // and are indented by 24 dp.
        view.setPadding(0, view.paddingTop, view.paddingRight, view.paddingBottom)
        when (item) {
            is SearchItemViewModel.PoiGroupViewModel -> {
                bind(view, item.name, item.description, item.distanceInMeters)
                expand.setViewVisible(true)
                expand.setText(if (isExpanded) R.string.search_group_collapse else R.string.search_group_expand)
                // The event type is fixed from isExpanded at bind time: 2 on an expanded group, 1
                // on a collapsed one.
                expand.setOnClickListener { listener.onEvent(item, if (isExpanded) 2 else 1, groupPosition, it) }
            }
            is SearchItemViewModel.PoiViewModel -> {
                // A POI row's subtitle is its level and building titles, or empty when it has no
                // POI.
                bind(view, item.name, item.poi?.let { locationText(it) } ?: "", item.distanceInMeters)
                expand.setViewVisible(false)
            }
        }
        view.setOnClickListener { listener.onEvent(item, 0, groupPosition, it) }
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.search_list_item, parent, false)
        val poi = getChild(groupPosition, childPosition)
        view.setPadding(Utils.dpToPx(24), view.paddingTop, view.paddingRight, view.paddingBottom)
        ViewCompat.requireViewById<View>(view, R.id.search_item_expand).setViewVisible(false)
        // The distance is computed on each bind from the tracker's valid location through the path
        // manager and truncated by toInt, so 12.9 m becomes 12. Any missing link gives null.
        val distance = locationWorker?.get()?.currentLocation?.takeIf { it.isValid }?.let { location ->
            Pointr.getPointr()?.pathManager?.getApproximateDistance(location, poi)?.toInt()
        }
        bind(view, poi.name, locationText(poi), distance)
        view.setOnClickListener {
            // Wrapped in a new PoiViewModel, so a child tap reaches the listener like a top-level
            // POI tap, together with the parent's groupPosition.
            listener.onEvent(SearchItemViewModel.PoiViewModel(poi, distance), 0, groupPosition, it)
        }
        return view
    }

    /** The distance shows only while the user's location is valid. */
    private fun bind(view: View, title: String, subtitle: String, distanceInMeters: Int?) {
        ViewCompat.requireViewById<TextView>(view, R.id.search_item_title).text = title
        ViewCompat.requireViewById<TextView>(view, R.id.search_item_subtitle).text = subtitle
        val distanceText = ViewCompat.requireViewById<TextView>(view, R.id.search_item_distance)
        // Checked again at bind, so a group's precomputed distance is hidden once the location
        // stops being valid.
        val located = locationWorker?.get()?.currentLocation?.isValid == true
        distanceText.setViewVisible(located && distanceInMeters != null)
        if (located && distanceInMeters != null) {
            distanceText.text = Utils.convertDistanceByLocale(distanceInMeters.toDouble(), view.context)
        }
    }

    /**
     * Joins the titles that exist: level L1 in building B gives "L1 / B", a level without a
     * building title gives "L1", and a missing level gives an empty string.
     */
    private fun locationText(poi: Poi): String = listOfNotNull(poi.level?.title, poi.level?.building?.title).joinToString(" / ")

    interface ItemEventListener {
        // groupPosition and view are nullable, but this adapter always passes both.
        fun onEvent(item: SearchItemViewModel, type: Int, groupPosition: Int?, view: View?)
    }
}
