/*
 * Maps a PTRPoiOpenState to a label and a background colour, and draws the tag as a rounded
 * rectangle in that colour. open and open247 share the open label, and closesSoon and opensSoon
 * share the soon colour.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brabevel.core.R
import com.brabevel.core.map.models.PTRPoiOpenState
import com.brabevel.core.util.Utils

/** A coloured tag telling whether a POI is open, closing or opening soon, or closed; unknown shows none. */
class PoiOpenStateTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    fun setType(state: PTRPoiOpenState) {
        val (label, color) = when (state) {
            PTRPoiOpenState.open, PTRPoiOpenState.open247 -> R.string.poi_tag_open to R.color.poi_tag_open
            PTRPoiOpenState.closesSoon -> R.string.poi_tag_closes_soon to R.color.poi_tag_soon
            PTRPoiOpenState.opensSoon -> R.string.poi_tag_opens_soon to R.color.poi_tag_soon
            PTRPoiOpenState.closed -> R.string.poi_tag_closed to R.color.poi_tag_closed
            // Unknown hides the view and returns, leaving the text and background as they were.
            PTRPoiOpenState.unknown -> {
                visibility = View.GONE
                return
            }
        }
        setText(label)
        // A new drawable is built on each call, with a 4 dp corner radius and the state's colour.
        background = GradientDrawable().apply {
            cornerRadius = Utils.dpToPx(4).toFloat()
            setColor(ContextCompat.getColor(context, color))
        }
    }
}
