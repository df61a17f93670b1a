/*
 * Holds typed references to the POI details views that the poi_details_view merge layout adds to
 * an existing container. inflate puts the layout's children straight into the given parent and
 * then calls bind on that parent, so root is the container itself, not a view created here. bind
 * finds every child by id below the view it is given. The root is kept as a plain View with no
 * cast, so any view that holds all these ids can be bound.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.map.views.helper_views.PoiDetailInfoView
import com.brabevel.core.map.views.helper_views.PoiOpenStateTagView

/** The views of poi_details_view.xml, merged into the POI details view. */
class PoiDetailsViewBinding private constructor(
    val root: View,
    val poiDetailContainer: LinearLayout,
    val poiDetailHeaderView: LinearLayout,
    val poiLogoContainer: FrameLayout,
    val poiLogoImage: ImageView,
    val poiLogoProgress: ProgressBar,
    val poiNameText: TextView,
    val poiLocationText: TextView,
    val poiDetailCloseButton: TextView,
    val poiInfoContainer: LinearLayout,
    val poiDurationInfoView: PoiDetailInfoView,
    val poiDistanceInfoView: PoiDetailInfoView,
    val poiReviewInfoView: PoiDetailInfoView,
    val poiPriceInfoView: PoiDetailInfoView,
    val poiNavigateButton: LinearLayout,
    val poiNavigateButtonText: TextView,
    val poiNestedScrollSeparator: View,
    val poiNestedScrollView: NestedScrollView,
    val openingHoursTag: PoiOpenStateTagView,
    val openingHoursText: TextView,
    val openingHoursCaret: ImageView,
    val openingHoursClickerView: View,
    val openingHoursRecyclerView: RecyclerView,
    val poiDetailActionsRecyclerView: RecyclerView,
    val poiDetailSingleImageCard: FrameLayout,
    val poiDetailSingleImage: ImageView,
    val poiDetailImagesRecyclerView: RecyclerView,
    val poiDetailTagsRecyclerView: RecyclerView,
    val poiDetailDescriptionView: TextView,
    val poiDetailReadMoreText: TextView,
    val poiLoadingView: FrameLayout
) {
    companion object {
        /** Inflates the merge layout poi_details_view.xml into parent, which becomes the root. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): PoiDetailsViewBinding {
            // With a non-null root and no attach flag, the inflater attaches the children to
            // parent, which a merge layout requires. That is why parent is non-null here.
            inflater.inflate(R.layout.poi_details_view, parent)
            // bind runs on parent, not on the inflated result, because a merge layout has no root
            // view of its own.
            return bind(parent)
        }

        /**
         * bind also works on a container that was inflated elsewhere, as long as every id below is
         * present under it.
         */
        @JvmStatic
        fun bind(view: View): PoiDetailsViewBinding {
            // The thirty-one arguments are positional and must follow the constructor's parameter
            // order. Each requireViewById takes its type from the parameter it fills. A view of
            // another class therefore fails here with a cast error, and a missing id fails with an
            // IllegalArgumentException, before any caller touches the binding.
            return PoiDetailsViewBinding(
                view,
                ViewCompat.requireViewById(view, R.id.poi_detail_container),
                ViewCompat.requireViewById(view, R.id.poi_detail_header_view),
                ViewCompat.requireViewById(view, R.id.poi_logo_container),
                ViewCompat.requireViewById(view, R.id.poi_logo_image),
                ViewCompat.requireViewById(view, R.id.poi_logo_progress),
                ViewCompat.requireViewById(view, R.id.poi_name_text),
                ViewCompat.requireViewById(view, R.id.poi_location_text),
                ViewCompat.requireViewById(view, R.id.poi_detail_close_button),
                ViewCompat.requireViewById(view, R.id.poi_info_container),
                ViewCompat.requireViewById(view, R.id.poi_duration_info_view),
                ViewCompat.requireViewById(view, R.id.poi_distance_info_view),
                ViewCompat.requireViewById(view, R.id.poi_review_info_view),
                ViewCompat.requireViewById(view, R.id.poi_price_info_view),
                ViewCompat.requireViewById(view, R.id.poi_navigate_button),
                ViewCompat.requireViewById(view, R.id.poi_navigate_button_text),
                ViewCompat.requireViewById(view, R.id.poi_nested_scroll_separator),
                ViewCompat.requireViewById(view, R.id.poi_nested_scroll_view),
                ViewCompat.requireViewById(view, R.id.opening_hours_tag),
                ViewCompat.requireViewById(view, R.id.opening_hours_text),
                ViewCompat.requireViewById(view, R.id.opening_hours_caret),
                ViewCompat.requireViewById(view, R.id.opening_hours_clicker_view),
                ViewCompat.requireViewById(view, R.id.opening_hours_recycler_view),
                ViewCompat.requireViewById(view, R.id.poi_detail_actions_recycler_view),
                ViewCompat.requireViewById(view, R.id.poi_detail_single_image_card),
                ViewCompat.requireViewById(view, R.id.poi_detail_single_image),
                ViewCompat.requireViewById(view, R.id.poi_detail_images_recycler_view),
                ViewCompat.requireViewById(view, R.id.poi_detail_tags_recycler_view),
                ViewCompat.requireViewById(view, R.id.poi_detail_description_view),
                ViewCompat.requireViewById(view, R.id.poi_detail_read_more_text),
                ViewCompat.requireViewById(view, R.id.poi_loading_view)
            )
        }
    }
}
