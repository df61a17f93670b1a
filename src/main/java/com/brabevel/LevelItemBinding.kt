/*
 * Binds one row of the level selector. The layout's root is itself the LevelView, so root and
 * levelView are the same instance.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brabevel.core.R
import com.brabevel.core.map.views.level_selector.LevelView

/** The views of layout/level_item.xml: one row of the level selector. */
class LevelItemBinding private constructor(val root: LevelView, val levelView: LevelView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LevelItemBinding {
            // LayoutInflater returns the inflated view when attachToParent is false. The cast
            // needs that result to be a LevelView.
            val view = inflater.inflate(R.layout.level_item, parent, attachToParent) as LevelView
            return LevelItemBinding(view, view)
        }
    }
}
