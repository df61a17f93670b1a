/*
 * Formats a PoiReviewModel into one line of text through the poi_rating_text string resource.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brabevel.core.R
import java.text.DecimalFormat

/** A POI's rating out of its maximum, from numberOfRatings reviews. */
class PoiReviewModel(val numberOfRatings: Int, val maxRating: Float, val rating: Float)

/** Shows a rating as "4.5 / 5 (120)". */
class PoiReviewView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        setTextColor(ContextCompat.getColor(context, R.color.asphalt_blue))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        maxLines = 1
    }

    fun setModel(model: PoiReviewModel) {
        // 0.# shows at most one decimal and drops a zero one: 4.0 gives 4, and 4.25 gives 4.2
        // under DecimalFormat's default HALF_EVEN rounding.
        val format = DecimalFormat("0.#")
        text = context.getString(
            R.string.poi_rating_text,
            format.format(model.rating),
            format.format(model.maxRating),
            model.numberOfRatings
        )
    }
}
