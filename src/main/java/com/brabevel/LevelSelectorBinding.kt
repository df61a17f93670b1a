/*
 * Inflates the level selector layout straight into parent, which then serves as the binding's
 * root. It then finds the recycler view and the level view inside parent.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.map.views.level_selector.LevelView

/** The views of layout/level_selector.xml, inflated into the level selector. */
class LevelSelectorBinding private constructor(
    val root: ViewGroup,
    val levelSelectorRecyclerView: RecyclerView,
    val levelSelectorLevelView: LevelView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): LevelSelectorBinding {
            // The layout is attached at once, so the lookups below search parent, and the view
            // that inflate returns is not needed.
            inflater.inflate(R.layout.level_selector, parent, true)
            return LevelSelectorBinding(
                parent,
                parent.requireViewById<RecyclerView>(R.id.level_selector_recycler_view),
                parent.requireViewById<LevelView>(R.id.level_selector_level_view)
            )
        }
    }
}
