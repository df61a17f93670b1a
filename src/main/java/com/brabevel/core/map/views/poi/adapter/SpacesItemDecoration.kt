/*
 * Gives every item the same inset on all four sides, converted to pixels once when the decoration
 * is created, so the outer items also sit 4 dp from the list's edges.
 */
package com.brabevel.core.map.views.poi.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.util.Utils

/** 4 dp around each item, so neighbouring items are 8 dp apart. */
class SpacesItemDecoration : RecyclerView.ItemDecoration() {
    private val space = Utils.dpToPx(4)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
