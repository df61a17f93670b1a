/*
 * Turns a list of LevelViewModel into RecyclerView rows. Each new holder wraps a LevelItemBinding
 * inflated from the parent's context and gets a LevelItemClickListener built around this adapter.
 * On bind, the holder hands the item to its LevelView. The clickListener passed in is kept on the
 * adapter so click handling for a row can reach the owner's callback.
 */
package com.brabevel.core.map.views.level_selector

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brabevel.LevelItemBinding
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewAdapter
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewHolder

class LevelAdapter(levelViewModels: ArrayList<LevelViewModel>, internal val clickListener: LevelClickListener)
    : BaseRecyclerViewAdapter<LevelViewModel>(levelViewModels) {

    override fun createNewViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<LevelViewModel> =
        LevelViewHolder(LevelItemBinding.inflate(LayoutInflater.from(parent.context)))
                .apply {
                    setItemClickListener(LevelItemClickListener(this@LevelAdapter))
                }

    interface LevelClickListener {
        fun onLevelClicked(levelViewModel: LevelViewModel)
    }

    class LevelViewHolder(private val itemBinding: LevelItemBinding) : BaseRecyclerViewHolder<LevelViewModel>(itemBinding.root) {
        override fun bindItem(item: LevelViewModel) {
            super.bindItem(item)
            // setModel refreshes the row's name text, current-level indicator, arrow tags and text
            // colour from the model, so rebinding a recycled holder fully overwrites the previous
            // row's look.
            itemBinding.levelView.setModel(item)
        }
    }
}
