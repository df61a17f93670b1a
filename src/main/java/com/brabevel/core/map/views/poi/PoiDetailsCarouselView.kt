/*
 * Shows one category's points of interest as a horizontal, snapping card carousel and reports
 * focus, detail and navigation events to SearchEventsListener subscribers through a weakly held
 * advertiser. setModel clears the items list at once, then a posted showCategory refills it, marks
 * the first POI selected and announces it. When a scroll settles, checkSnapPositionChange moves
 * the selected flag to the last fully visible card and announces that POI. selectedItem stores the
 * chosen model together with its index, and that index must stay valid for items. The close button
 * posts a callback to CategoryPoisListener.
 */
package com.brabevel.core.map.views.poi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.MapFocusController
import com.brabevel.MapPositionTracker
import com.brabevel.PoiCarouselBinding
import com.brabevel.core.R
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.helpers.AlignStartPagerSnapHelper
import com.brabevel.core.map.models.PTRSearchAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.map.views.poi.adapter.PoiDetailsCarouselAdapter
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PoiDetailsCarouselView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    internal var mapDataWorker: WeakReference<MapFocusController>? = null
    internal var locationWorker: WeakReference<MapPositionTracker>? = null
    /**
     * Held weakly, so the view does not keep the advertiser alive; every event is silently dropped
     * when this is null or its referent has been collected.
     */
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null
    internal var listener: CategoryPoisListener? = null
    /**
     * The index is used later to clear the old card's selected flag, so it must point into the
     * current items; it is null before a category is shown and right after setModel.
     */
    private var selectedItem: Pair<PoiDetailsModel, Int>? = null
    private val adapter: PoiDetailsCarouselAdapter
    private var _binding: PoiCarouselBinding? = null
    /**
     * Passed to the adapter at construction; every change here is followed by a notify call so the
     * list redraws.
     */
    private val items = ArrayList<PoiDetailsModel>()
    private val executor: ExecutorService
    /**
     * Throws if read while _binding is null; it is assigned during init, before any listener here
     * can fire.
     */
    val binding: PoiCarouselBinding
        get() = _binding!!

    init {
        executor = Executors.newCachedThreadPool()
        adapter = PoiDetailsCarouselAdapter(items)
        val helper: PagerSnapHelper = AlignStartPagerSnapHelper()
        _binding = PoiCarouselBinding.inflate(LayoutInflater.from(context), this)
        binding.closeButton.setOnClickListener { onCloseClicked(this@PoiDetailsCarouselView, binding, it) }
        binding.emptyText.also { it.text = context.getString(R.string.no_item_found) }
        adapter.listener = (object : PoiDetailsCarouselAdapter.PoiDetailsCarouselItemsListener {
            override fun onPoiCardClicked(poiDetailModel: PoiDetailsModel, position: Int) {
                Plog.v("Poi item clicked for: ${poiDetailModel.poi.name}")
                // Only scrolls; the selection itself moves later, when the scroll goes idle and
                // checkSnapPositionChange runs.
                binding.recyclerView.smoothScrollToPosition(position)
            }

            override fun onPoiDetailsClicked(poiDetailModel: PoiDetailsModel) {
                Plog.v("Details clicked for poi: ${poiDetailModel.poi.name}")
                // Each subscriber gets ShowPoiDetail twice: once tagged with the Categories origin
                // and once through the untagged call.
                advertiser?.apply {
                    this.get()?.advertise {
                        (it as? SearchEventsListener)?.onSearchEventForPoiWithOrigin(PTRSearchAction.ShowPoiDetail, poiDetailModel, PTRPoiEventOrigin.Categories)
                        (it as? SearchEventsListener)?.onSearchEventForPoi(PTRSearchAction.ShowPoiDetail, poiDetailModel)
                    }
                }
            }

            override fun onTakeMeThereClicked(poiDetailModel: PoiDetailsModel) {
                Plog.v("Take me there clicked for poi: ${poiDetailModel.poi.name}")
                advertiser?.apply {
                    this.get()?.advertise {
                        (it as? SearchEventsListener)?.onSearchEventForPoiWithOrigin(PTRSearchAction.NavigateToPoi, poiDetailModel, PTRPoiEventOrigin.Categories)
                        (it as? SearchEventsListener)?.onSearchEventForPoi(PTRSearchAction.NavigateToPoi, poiDetailModel)
                    }
                }
            }
        })
        // Snapping makes the idle state land on a settled card, which checkSnapPositionChange then
        // reads.
        helper.attachToRecyclerView(binding.recyclerView)
        binding.recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only react once the snap has settled
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> checkSnapPositionChange(recyclerView)
                }
            }
        })
        binding.recyclerView.adapter = adapter
    }

    /**
     * Re-sends the stored selection with its origin; does nothing if no category is shown yet, the
     * category was empty, or the posted refill has not run.
     */
    fun checkAndAdvertiseLastSelectedItem() {
        this.selectedItem?.also { selected ->
            advertiser?.apply {
                this.get()?.advertise {
                    (it as? SearchEventsListener)?.onSearchEventForPoiWithOrigin(PTRSearchAction.FocusOnPoiTilted, selected.first, PTRPoiEventOrigin.Categories)
                    (it as? SearchEventsListener)?.onSearchEventForPoi(PTRSearchAction.FocusOnPoiTilted, selected.first)
                }
            }
        }
    }

    fun setModel(listOfPoiDetails: List<PoiDetailsModel>, categoryName: String) {
        // State is cleared at once but refilled in the posted runnable, so until then items is
        // empty, the list is told so, and scroll callbacks ignore every position.
        selectedItem = null
        items.clear()
        adapter.notifyDataSetChanged()

        // Deferred to the view's message queue, so showCategory runs after setModel returns.
        binding.root.post {
            showCategory(binding, categoryName, listOfPoiDetails, this@PoiDetailsCarouselView)
        }
    }

    private fun onCloseClicked(view: PoiDetailsCarouselView, binding: PoiCarouselBinding, closeButton: View) {
        // Close is posted to the main thread, after the click returns.
        view.post {
            notifyCategoryClosed(binding, view)
        }
    }

    private fun notifyCategoryClosed(binding: PoiCarouselBinding, view: PoiDetailsCarouselView) {
        // Nested scrolling is turned off before the listener hears about the close.
        binding.recyclerView.isNestedScrollingEnabled = false
        view.listener?.onCategoryPoisClosed()
    }

    private fun checkSnapPositionChange(recyclerView: RecyclerView) {
        // Any other layout manager skips the selection logic entirely.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Yields -1 when no card is fully visible. The range check below drops that value, and it
        // also drops any position read while items is still empty after setModel. For example,
        // with 5 items, position 4 is accepted and 5 is not.
        val selectedPosition: Int = layoutManager.findLastCompletelyVisibleItemPosition()
        Plog.v("Selected poi position: $selectedPosition")
        if (selectedPosition >= 0 && selectedPosition < items.size) {
            val poiModel = items[selectedPosition]
            val currentSelectedPoi = selectedItem?.first?.poi
            // Compares the poi values, not the wrapper models, so settling again on the already
            // selected POI sends nothing.
            if (poiModel.poi != currentSelectedPoi) {
                selectedItem?.also {
                    // Clears the previous card first, so only one card is flagged as selected.
                    items[it.second].selected = false
                    adapter.notifyItemChanged(it.second)
                }

                items[selectedPosition].selected = true
                adapter.notifyItemChanged(selectedPosition)
                selectedItem = Pair(poiModel, selectedPosition)
                Plog.v("Selected poi: ${poiModel.poi.name}")

                // Unlike the other paths, this one sends only the untagged focus event, with no
                // origin.
                advertiser?.apply {
                    this.get()?.advertise {
                        (it as? SearchEventsListener)?.onSearchEventForPoi(PTRSearchAction.FocusOnPoiTilted, poiModel)
                    }
                }
            }
        }
    }

    private fun showCategory(binding: PoiCarouselBinding, categoryName: String, listOfPoiDetails: List<PoiDetailsModel>, view: PoiDetailsCarouselView) {
        binding.categoryTitle.text = categoryName
        if (listOfPoiDetails.isNotEmpty()) {
            binding.recyclerView.visibility = VISIBLE
            binding.emptyText.visibility = GONE
            // The flag is set on the caller's model, and the focus event below goes out before the
            // items are added or the adapter is notified.
            listOfPoiDetails.first().selected = true
            view.selectedItem = Pair(listOfPoiDetails.first(), 0)
            view.advertiser?.apply {
                this.get()?.advertise {
                    (it as? SearchEventsListener)?.onSearchEventForPoiWithOrigin(PTRSearchAction.FocusOnPoiTilted, listOfPoiDetails.first(), PTRPoiEventOrigin.Categories)
                    (it as? SearchEventsListener)?.onSearchEventForPoi(PTRSearchAction.FocusOnPoiTilted, listOfPoiDetails.first())
                }
            }
            view.items.addAll(listOfPoiDetails)
        } else {
            binding.recyclerView.visibility = GONE
            binding.emptyText.visibility = VISIBLE
        }
        // Also runs for an empty list, so the adapter redraws after the clear done in setModel.
        view.adapter.notifyDataSetChanged()
        // Returns to the first card so the visible card matches selectedItem's index 0.
        binding.recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Implemented by the owner of this view, which is told when the close button is pressed.
     */
    interface CategoryPoisListener {
        fun onCategoryPoisClosed()
    }
}
