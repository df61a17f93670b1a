/*
 * ListAdapter that shows strings as chips inflated from poi_tag_item, whose root must be a
 * TextView or the cast in onCreateViewHolder throws. Lists are diffed on a background thread by
 * string equality.
 */
package com.brabevel.core.map.views.poi.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R

/** A POI's tags, one chip each. */
class PoiDetailTagsAdapter : ListAdapter<String, PoiDetailTagsAdapter.TagViewHolder>(TagDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder =
        TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.poi_tag_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.tagView.text = getItem(position)
    }

    class TagViewHolder(val tagView: TextView) : RecyclerView.ViewHolder(tagView)

    private class TagDiffCallback : DiffUtil.ItemCallback<String>() {
        /**
         * A string has no identity apart from its text, so both checks use equality; an edited tag
         * counts as one removal and one insertion rather than a change.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem

        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }
}
