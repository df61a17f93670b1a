/*
 * Shows a POI's weekly opening hours as a RecyclerView list, one row per PoiOpeningTimesItem.
 * Callers hand whole lists to submitList, and the private callback matches rows by day name. A day
 * whose time changes is therefore rebound in place rather than removed and added again, and two
 * items with the same day name count as one row.
 */
package com.brabevel.core.map.views.poi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R

/** One day of a POI's week: its name and its opening time (or closed). */
data class PoiOpeningTimesItem(val dayName: String, val time: String)

/** The weekly opening hours, a row per day. */
class PoiOpeningTimesAdapter :
    ListAdapter<PoiOpeningTimesItem, PoiOpeningTimesAdapter.OpeningTimesViewHolder>(OpeningTimesDiffCallback()) {

    /**
     * Inflates without attaching (false), because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpeningTimesViewHolder =
        OpeningTimesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.poi_opening_times_item, parent, false))

    override fun onBindViewHolder(holder: OpeningTimesViewHolder, position: Int) {
        val item = getItem(position)
        holder.dayText.text = item.dayName
        holder.timeText.text = item.time
    }

    class OpeningTimesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if the layout lacks the id, so a renamed view fails here when the
         * holder is created, not later at bind.
         */
        val dayText: TextView = ViewCompat.requireViewById(view, R.id.opening_times_day_text)
        val timeText: TextView = ViewCompat.requireViewById(view, R.id.opening_times_time_text)
    }

    private class OpeningTimesDiffCallback : DiffUtil.ItemCallback<PoiOpeningTimesItem>() {
        override fun areItemsTheSame(oldItem: PoiOpeningTimesItem, newItem: PoiOpeningTimesItem) = oldItem.dayName == newItem.dayName

        override fun areContentsTheSame(oldItem: PoiOpeningTimesItem, newItem: PoiOpeningTimesItem) = oldItem == newItem
    }
}
