/*
 * Tells DiffUtil how POI detail buttons compare: url is the identity, and url, name and iconUrl
 * together are the content, so changes to any other field don't rebind a row.
 */
package com.brabevel.core.map.views.poi.adapter

import androidx.recyclerview.widget.DiffUtil
import com.brabevel.core.map.models.PoiDetailButton

/** Action buttons are the same when they lead to the same place, unchanged when they also look the same. */
class PoiItemDiffCallback : DiffUtil.ItemCallback<PoiDetailButton>() {
    override fun areItemsTheSame(oldItem: PoiDetailButton, newItem: PoiDetailButton) = oldItem.url == newItem.url

    override fun areContentsTheSame(oldItem: PoiDetailButton, newItem: PoiDetailButton) =
        oldItem.url == newItem.url && oldItem.name == newItem.name && oldItem.iconUrl == newItem.iconUrl
}
