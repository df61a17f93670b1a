/*
 * Adapter base that binds items from a list it shares with its creator, plus a holder base that
 * remembers its bound item and forwards clicks on the row to a listener. Subclasses create the
 * holders, and onBindViewHolder passes items[position] to bindItem.
 */
package com.brabevel.core.map.views.helper_views

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list adapter over a shared list of items, whose holders report clicks on their item. */
abstract class BaseRecyclerViewAdapter<T>(private val items: ArrayList<T>) :
    RecyclerView.Adapter<BaseRecyclerViewHolder<T>>() {

    abstract fun createNewViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createNewViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder<T>, position: Int) = holder.bindItem(items[position])

    override fun getItemCount(): Int = items.size

    fun getItems(predicate: (T) -> Boolean): List<T> = items.filter(predicate)

    fun setItems(newItems: List<T>) {
        // Given the same list, the contents are kept and only the refresh is signalled.
        if (newItems !== items) {
            // Copying first matters when newItems is a view of items, such as a subList, since
            // clear() would empty it before addAll.
            val copy = ArrayList(newItems)
            items.clear()
            items.addAll(copy)
        }
        notifyDataSetChanged()
    }
}

open class BaseRecyclerViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var item: T? = null
    private var clickListener: ((T) -> Unit)? = null

    init {
        // A click before bindItem, or with no listener set, does nothing.
        itemView.setOnClickListener { item?.let { clickListener?.invoke(it) } }
    }

    /**
     * Overrides must call super, or item stays null and clicks are dropped.
     */
    open fun bindItem(item: T) {
        this.item = item
    }

    fun setItemClickListener(listener: (T) -> Unit) {
        clickListener = listener
    }
}
