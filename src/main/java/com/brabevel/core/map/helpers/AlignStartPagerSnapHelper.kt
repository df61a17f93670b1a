/*
 * Overrides the two hooks of PagerSnapHelper. findSnapView chooses the card to settle on, and
 * calculateDistanceToFinalSnap says how far that card's start lies from the padded start along the
 * scrolling axis. Both measure with an OrientationHelper for the layout manager's axis.
 */
package com.brabevel.core.map.helpers

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Pages a list so that a card's start edge rests at the list's start. At the end of the list the
 * last card, once fully in view, is the snap target, as it cannot reach the start.
 */
class AlignStartPagerSnapHelper : PagerSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val helper = helper(layoutManager)
        // Positive when the card lies past the start, so the list scrolls forward. For example, a
        // start of 120 with 16 of padding gives 104.
        val distance = helper.getDecoratedStart(targetView) - helper.startAfterPadding
        return if (layoutManager.canScrollHorizontally()) intArrayOf(distance, 0) else intArrayOf(0, distance)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val last = layoutManager.itemCount - 1
        // Only a LinearLayoutManager can report the last fully visible item. An empty list has
        // last = -1 and skips this case.
        if (layoutManager is LinearLayoutManager && last >= 0 &&
            layoutManager.findLastCompletelyVisibleItemPosition() == last
        ) {
            return layoutManager.findViewByPosition(last)
        }
        val helper = helper(layoutManager)
        // Only attached children are compared. When there are none, null means no snap.
        return (0 until layoutManager.childCount)
            .mapNotNull { layoutManager.getChildAt(it) }
            .minByOrNull { abs(helper.getDecoratedStart(it) - helper.startAfterPadding) }
    }

    /**
     * A new helper is built on each call.
     */
    private fun helper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper.createHorizontalHelper(layoutManager)
        } else {
            OrientationHelper.createVerticalHelper(layoutManager)
        }
}
