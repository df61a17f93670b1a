/*
 * Lays out a horizontal row with a content frame followed by a 1 by 20 dp gray separator that has
 * 8 dp margins on each side. setView moves any view into the frame, replacing what was there.
 * setSeparatorVisible lets the caller drop the separator.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.brabevel.core.R
import com.brabevel.core.util.Utils

/** One item of the details' info row (duration, distance, rating, price), with a separator after it. */
class PoiDetailInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val content = FrameLayout(context)
    private val separator = View(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(content, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.dusty_gray))
        addView(separator, LayoutParams(Utils.dpToPx(1), Utils.dpToPx(20)).apply {
            marginStart = Utils.dpToPx(8)
            marginEnd = Utils.dpToPx(8)
        })
    }

    /** Shows view as the item, taking it from wherever it was shown before. */
    fun setView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was detached from its old parent first because adding a child that still has a
        // parent throws IllegalStateException; the frame then keeps only the new view.
        content.removeAllViews()
        content.addView(view)
    }

    fun setSeparatorVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden separator and its margins take no space.
        separator.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
