/*
 * Holds typed references to the search screen's views: the search bar and filters, the category
 * grid, the expandable result list with its message text, and the POI carousel. inflate creates
 * the layout and passes it to bind, which casts the root to LinearLayout and looks up every child
 * by id. A layout change that drops or retypes one of these views therefore fails when the binding
 * is made.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.map.views.poi.PoiDetailsCarouselView

/** The views of search.xml. */
class SearchBinding private constructor(
    val root: LinearLayout,
    val searchLayout: LinearLayout,
    val searchHeaderLayout: LinearLayout,
    val searchBarLayout: LinearLayout,
    val searchViewEt: EditText,
    val searchViewLoader: ProgressBar,
    val searchViewRightImg: ImageView,
    val collapseImg: TextView,
    val searchFiltersHorizontalScrollView: HorizontalScrollView,
    val searchFiltersLayout: LinearLayout,
    val searchBodyLayout: FrameLayout,
    val categoriesGrid: RecyclerView,
    val searchListParent: FrameLayout,
    val searchList: ExpandableListView,
    val searchMessageText: TextView,
    val collapsePoiGroup: TextView,
    val poiCarousel: PoiDetailsCarouselView
) {
    companion object {
        /** Inflates search.xml; attached to parent only when attach is true. */
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false): SearchBinding {
            // Inflating with parent but attachToRoot false lets the root take layout params from
            // parent. The root is added only when attach is true and parent is non-null; attach
            // true with no parent leaves it detached without an error.
            val view = inflater.inflate(R.layout.search, parent, false)
            if (attach) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): SearchBinding {
            // The seventeen arguments are matched by position. Adding a view means adding a
            // constructor parameter and a lookup at the same place, and the lookup's type is taken
            // from that parameter.
            return SearchBinding(
                view as LinearLayout,
                ViewCompat.requireViewById(view, R.id.search_layout),
                ViewCompat.requireViewById(view, R.id.search_header_layout),
                ViewCompat.requireViewById(view, R.id.search_bar_layout),
                ViewCompat.requireViewById(view, R.id.search_view_et),
                ViewCompat.requireViewById(view, R.id.search_view_loader),
                ViewCompat.requireViewById(view, R.id.search_view_right_img),
                ViewCompat.requireViewById(view, R.id.collapse_img),
                ViewCompat.requireViewById(view, R.id.search_filters_horizontal_scroll_view),
                ViewCompat.requireViewById(view, R.id.search_filters_layout),
                ViewCompat.requireViewById(view, R.id.search_body_layout),
                ViewCompat.requireViewById(view, R.id.categories_grid),
                ViewCompat.requireViewById(view, R.id.search_list_parent),
                ViewCompat.requireViewById(view, R.id.search_list),
                ViewCompat.requireViewById(view, R.id.search_message_text),
                ViewCompat.requireViewById(view, R.id.collapse_poi_group),
                ViewCompat.requireViewById(view, R.id.poi_carousel)
            )
        }
    }
}
