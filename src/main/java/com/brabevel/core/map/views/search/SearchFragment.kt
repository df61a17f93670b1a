/*
 * Drives a bottom-sheet search panel over a map. The panel holds a search field with delayed
 * queries, an expandable result list, building filter chips, a category grid and a carousel of
 * points of interest for one category. The top entry of layoutStateStack decides which of these
 * are visible. Focus changes, category taps, carousel closes and sheet drags push or pop entries,
 * then call onSearchEventLayoutStateChange to reset visibility, layout params and peek height.
 * Results flow from SearchViewModel's LiveData into ExpandableSearchListAdapter. Taps, category
 * choices and state changes go out through the weakly held advertiser.
 */
package com.brabevel.core.map.views.search

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.brabevel.BuildingFilterItemBinding
import com.brabevel.ActionStatus
import com.brabevel.MapPositionTracker
import com.brabevel.SearchBinding
import com.brabevel.core.R
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.helpers.ViewModelFactory
import com.brabevel.core.map.helpers.extensions.addTextWatcher
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.map.models.PTRSearchLayoutState
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.viewmodels.search.BuildingFilterViewModel
import com.brabevel.core.map.viewmodels.search.SearchItemViewModel
import com.brabevel.core.map.viewmodels.search.SearchViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRFragment
import com.brabevel.core.map.views.poi.PoiDetailsCarouselView
import com.brabevel.core.map.views.search.adapters.CategoriesListAdapter
import com.brabevel.core.map.views.search.adapters.ExpandableSearchListAdapter
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiCategory
import com.brabevel.core.util.BottomSheetView
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.Utils
import com.brabevel.core.util.internal.advertise

import java.lang.ref.WeakReference

@Suppress("TooManyFunctions", "LargeClass")
class SearchFragment : PTRFragment(), BottomSheetView, ConfigurationManager.Listener, DataManager.Listener {

    /**
     * Stack of layout states whose last entry is the current state. List.last() in getLayoutState
     * throws on an empty list, so every clear() in this class is followed by add(Base), which
     * keeps Base at index 0. Search is removed before it is re-added, so it appears at most once.
     * Categories is pushed only when it is absent.
     */
    private var layoutStateStack = arrayListOf(
        PTRSearchLayoutState.Base
    )

    /**
     * Both references are weak so this fragment does not keep the map widget or the advertiser
     * alive. Every use goes through get() and does nothing when the referent is gone.
     */
    var ptrMapWidget: WeakReference<PTRMapWidgetFragment>? = null
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null

    /**
     * Assigned in onCreateView and set to null in onDestroyView. Code that runs from posted or
     * delayed callbacks reads searchBinding again and must cope with null after the view is
     * destroyed.
     */
    private var _searchBinding: SearchBinding? = null
    internal val searchBinding: SearchBinding?
        get() = _searchBinding

    private lateinit var searchViewModel: SearchViewModel
    internal lateinit var searchAdapter: ExpandableSearchListAdapter
    /**
     * Checked with isInitialized in collapse and hide, because those can run before this lateinit
     * property has been assigned. Reading it earlier would throw.
     */
    override lateinit var bottomSheet: BottomSheet

    /**
     * Reset to false at the end of every onSearchEventLayoutStateChange and in
     * clearSearchLayoutStack.
     */
    internal var isTakeMeThereTapped = false
    /**
     * Becomes true when the search field gains focus, or when the clear button is tapped on an
     * empty field while the sheet is not expanded. onBottomSheetStateChanged reads it to decide
     * whether a collapse should also drop focus and the keyboard.
     */
    private var searchFocused = false
    /**
     * Recomputed by updateCategoriesEnabled. It is true only when the configuration flag is on and
     * the category list is non-empty.
     */
    private var categoriesEnabled = false
    /**
     * Lets schedulePeekHeightUpdate build the category grid only once.
     * onDataManagerEndProcessingDataForSite resets it when categories become available later.
     */
    private var categoriesInitialized = false
    /**
     * Stops onAnimationUpdate from queueing the carousel peek-height animation more than once.
     */
    private var peekHeightApplied = false
    private var shouldApplyMarginOnBottomSheetSlide = false

    /**
     * Set by hide. While it is true, collapse keeps Categories on the stack. The next expand calls
     * show and clears it.
     */
    private var pendingShow = false

    /**
     * Latest text typed into the search field. It is read by searchRunnable, by expand and by
     * onBottomSheetStateChanged, so those searches use the current query.
     */
    private var searchText = ""

    /**
     * All delayed searches go through this main-thread handler, so removeCallbacks can cancel one
     * that is still waiting.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Offset from the previous onBottomSheetSlide call. Comparing it with the new offset tells a
     * downward drag from an upward one.
     */
    private var lastSlideOffset = 0f

    /**
     * Work passed to handle() depends on this handler. onViewCreated calls runPendingOperations
     * only after listeners, adapter and bottom sheet are set up, and onDestroyView calls
     * cancelOperations before the binding is dropped.
     */
    internal val fragmentReadyTaskHandler = PendingTasksHandler()

    /**
     * One shared Runnable instance, so removeCallbacks in onSearchInput can find and cancel the
     * previously posted search.
     */
    private val searchRunnable = Runnable {
        searchViewModel.searchForText(searchText)
    }

    /**
     * In CategoryPois, once the sheet animation reaches its end cutoff, the peek height is
     * animated to the carousel's measured height. The work is posted to the carousel so it
     * measures after layout. The flag is set inside the post, so later animation frames do not
     * queue it again.
     */
    override fun onAnimationUpdate(topCutOff: Int, animationEndTopCutOff: Int) {
        super.onAnimationUpdate(topCutOff, animationEndTopCutOff)
        if (getLayoutState() == PTRSearchLayoutState.CategoryPois
            && topCutOff == animationEndTopCutOff && !peekHeightApplied
        ) {
            searchBinding?.poiCarousel?.post {
                peekHeightApplied = true
                searchBinding?.poiCarousel?.let { animatePeekHeight(it.measuredHeight) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ViewModel is scoped to the fragment, not the view. Its state, including
        // isInitialSearchLoaded and the current site, survives when the view is destroyed and
        // recreated.
        searchViewModel = ViewModelProvider(this, ViewModelFactory()).get(SearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _searchBinding = SearchBinding.inflate(inflater, container)
        return _searchBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered here and removed in onDestroyView, so configuration and data callbacks arrive
        // only while a view exists.
        Pointr.getPointr()?.configurationManager?.addListener(this)
        Pointr.getPointr()?.dataManager?.addListener(this)

        // categoriesEnabled must be set before the bottom sheet and category grid are set up
        // below.
        updateCategoriesEnabled()

        searchBinding?.let { binding ->
            binding.searchViewEt.setOnFocusChangeListener(::onSearchFocusChange)
            // Each edit restarts the one-second search delay and switches the right-hand icon
            // between search and clear.
            binding.searchViewEt.addTextWatcher {
                onSearchInput(it)
                updateSearchViewRightImg()
            }

            binding.searchViewRightImg.setOnClickListener { view: View? ->
                onClearButtonClick(
                    binding,
                    view
                )
            }
            // Closing the carousel removes map highlights, then restores the previous layout state
            // in a posted call.
            binding.poiCarousel.listener = object : PoiDetailsCarouselView.CategoryPoisListener {
                override fun onCategoryPoisClosed() {
                    val fragment = ptrMapWidget?.get()
                    fragment?.mapFragment?.unhighlightAllPois()
                    resetCarouselAfterClose()
                }
            }

            // The carousel shares this fragment's weak advertiser, so its events reach the same
            // listeners.
            binding.poiCarousel.advertiser = advertiser

            searchAdapter = ExpandableSearchListAdapter(object :
                ExpandableSearchListAdapter.ItemEventListener {
                override fun onEvent(
                    item: SearchItemViewModel,
                    type: Int,
                    groupPosition: Int?,
                    view: View?
                ) {
                    // The adapter reports three event codes. 0 opens a result, 1 expands one group
                    // and collapses the others, and 2 collapses one group and hides the
                    // collapse-groups button.
                    when (type) {
                        0 -> {
                            // A group opens its first child poi and carries the group's distance.
                            // A group with no children only logs a warning.
                            if (item is SearchItemViewModel.PoiGroupViewModel) {
                                if (item.childPois.isEmpty()) {
                                    Plog.w("No child pois for the Poi Group, we can't perform poi click")
                                    return
                                }
                                // A missing distance is passed on as 0.
                                onPoiClickedFromSearchResults(
                                    PoiDetailsModel(
                                        poi = item.childPois[0],
                                        distanceInMeters = item.distanceInMeters ?: 0,
                                        true
                                    )
                                )
                            } else if (item is SearchItemViewModel.PoiViewModel) {
                                val poi = item.poi
                                if (poi == null) {
                                    Plog.w("Poi could not be retrieved from PoiViewModel.")
                                    return
                                }
                                onPoiClickedFromSearchResults(
                                    PoiDetailsModel(
                                        poi = poi,
                                        distanceInMeters = item.distanceInMeters ?: 0,
                                        true
                                    )
                                )
                            }
                        }
                        1 -> {
                            // With a null groupPosition every group is collapsed and none is
                            // expanded. Otherwise all groups except the target are collapsed
                            // first, so at most one group stays open.
                            for (i in 0 until searchAdapter.items.size) {
                                if (groupPosition == null) {
                                    binding.searchList.collapseGroup(i)
                                    continue
                                }
                                if (i != groupPosition) {
                                    binding.searchList.collapseGroup(i)
                                }
                            }
                            if (groupPosition != null) {
                                binding.searchList.expandGroup(groupPosition)
                            }
                        }
                        2 -> {
                            if (groupPosition != null) {
                                binding.searchList.collapseGroup(groupPosition)
                            }
                            binding.collapsePoiGroup.setViewVisible(false)
                        }
                    }
                }
            })

            binding.searchList.setAdapter(searchAdapter)

            searchBinding?.searchList?.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(
                    absListView: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    // Nothing is computed for an empty list or when no rows are visible.
                    if (totalItemCount == 0 || visibleItemCount == 0) return

                    val groupPosition = searchAdapter.items.indexOfFirst { it.isExpanded }

                    val binding: SearchBinding = searchBinding ?: return
                    binding.collapsePoiGroup.setViewVisible(groupPosition != -1)

                    for (i in 0 until visibleItemCount) {
                        val visibleItem =
                            binding.searchList.getItemAtPosition(firstVisibleItem + i)

                        binding.collapsePoiGroup.setViewVisible(visibleItem is Poi)
                        if (visibleItem is SearchItemViewModel.PoiGroupViewModel && visibleItem.isExpanded) {
                            binding.collapsePoiGroup.setViewVisible(true)
                        }
                    }

                    // At the end of the list the collapse-groups button is hidden, whatever the
                    // visible rows set above.
                    if (!binding.searchList.canScrollVertically(1)) {
                        binding.collapsePoiGroup.setViewVisible(false)
                    }
                }

                override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                    // A finger drag on the list takes focus from the search field and hides the
                    // keyboard, so results are not covered.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        searchBinding?.searchViewEt?.clearFocus()
                        hideKeyboard()
                    }
                }
            })

            binding.collapsePoiGroup.setOnClickListener { view -> collapseGroupsClick(binding, view) }

            // Each result emission replaces the adapter items and jumps the list to the top with a
            // zero-duration scroll.
            searchViewModel.searchResultsLiveData.observe(
                viewLifecycleOwner
            ) { items ->
                // Initial search was not loaded yet
                if (!searchViewModel.isInitialSearchLoaded) {
                    // The flag lives in the ViewModel, so onInitialSearchItemsDisplayed is
                    // advertised once per ViewModel, not once per view. It is advertised only when
                    // the map widget has a site.
                    searchViewModel.isInitialSearchLoaded = true

                    val site = ptrMapWidget?.get()?.site
                    if (site != null) ptrMapWidget?.get()?.advertise {
                        it.onInitialSearchItemsDisplayed(site)
                    }
                }
                updateSearchItems(items)
                binding.searchList.smoothScrollToPositionFromTop(0, 0, 0)
            }

            // The message is a string resource id. A null or non-positive value clears the text.
            searchViewModel.uiMessageLiveData.observe(
                viewLifecycleOwner
            ) { message ->
                binding.searchMessageText.text =
                    if (message != null && message > 0) getString(message) else ""
            }
            // A null loading value is treated as not loading.
            searchViewModel.isLoading.observe(
                viewLifecycleOwner
            ) { isLoading ->
                setLoading(
                    isLoading == true
                )
            }
            // The collapse arrow always returns the panel to the Base state.
            binding.collapseImg.setOnClickListener { view -> onCollapseClick(view) }

            initBottomSheet(view, false, 0)

            // This runs last, so queued hide, show and animation work sees a fully wired view.
            fragmentReadyTaskHandler.runPendingOperations()
        }
    }

    /**
     * Rebuilds the building filter chips from the ViewModel's current models. Example: with
     * buildings A and B, three chips are built: All (selected, null id), A and B. With zero or one
     * building, the filter row is hidden and no chips are added.
     */
    private fun rebuildBuildingFilters() {
        val binding: SearchBinding = searchBinding ?: return

        binding.searchFiltersLayout.removeAllViews()

        // toMutableList gives a separate list, so inserting the All entry does not change the
        // ViewModel's list. The model objects themselves are shared.
        val buildingFilterModels =
            searchViewModel.buildingFilterModels.toMutableList()

        val showAllBuildings = buildingFilterModels.size > 1
        if (!showAllBuildings) {
            binding.searchFiltersHorizontalScrollView.setViewVisible(false)
            return
        }

        buildingFilterModels.add(
            0,
            BuildingFilterViewModel(
                null,
                getString(R.string.all),
                isShowAll = true,
                isSelected = true
            )
        )

        // Each chip is 54dp high with an 8dp end margin. Its model is stored as the view tag so
        // updateBuildingFilterChips can restyle it later.
        for (buildingFilterModel in buildingFilterModels) {
            val filterViewBinding = BuildingFilterItemBinding.inflate(LayoutInflater.from(this.context))

            val height = Utils.dpToPx(54)

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                height
            )

            layoutParams.marginEnd = Utils.dpToPx(8)

            binding.searchFiltersLayout.addView(filterViewBinding.root, layoutParams)

            filterViewBinding.root.tag = buildingFilterModel
            // The click handler gets the whole list, including All, so one tap can clear the
            // selection on every other chip.
            filterViewBinding.root.setOnClickListener { view ->
                onBuildingFilterClicked(
                    buildingFilterModels,
                    buildingFilterModel,
                    view
                )
            }
        }

        // At least three chips exist here, so the last child exists. Its end margin is zeroed so
        // the row ends flush.
        val lastChild = binding.searchFiltersLayout.getChildAt(binding.searchFiltersLayout.childCount - 1)
        val lastParams = lastChild.layoutParams as ViewGroup.MarginLayoutParams
        lastParams.marginEnd = 0

        updateBuildingFilterChips()
    }

    /**
     * Restyles every chip from the model in its tag: selected chips get a blue frame and blue
     * text, the rest a white frame and gray text. Children without a tag are skipped.
     */
    private fun updateBuildingFilterChips() {
        val binding = searchBinding

        if (binding == null) {
            Plog.e("ViewBinding is null")

            return
        }

        val count = binding.searchFiltersLayout.childCount
        for (i in 0 until count) {
            val view = binding.searchFiltersLayout.getChildAt(i)
            if (view != null && view.tag != null) {
                val model = view.tag as BuildingFilterViewModel
                val textView = view.findViewById<TextView>(
                    R.id.textViewFacilityName
                )
                textView.text = model.name
                if (model.isSelected) {
                    view.setBackgroundResource(R.drawable.bg_blue_framed)
                    textView.setTextColor(getColor(R.color.royal_blue))
                } else {
                    view.setBackgroundResource(R.drawable.bg_white_framed)
                    textView.setTextColor(getColor(R.color.dusty_gray))
                }
            }
        }
    }

    /**
     * The results layout is shown before super.expand, so the sheet opens onto the list. The
     * search is run again for the current text. If hide ran earlier, show() restores visibility
     * and peek height; otherwise the adapter is only refreshed.
     */
    override fun expand() {
        showSearchResultsLayout()

        super.expand()

        searchViewModel.searchForText(searchText)
        if (pendingShow) {
            pendingShow = false
            show()
        } else {
            searchAdapter.notifyDataSetChanged()
        }

        // The collapse arrow is shown only when the result list is visible and the category grid
        // is not.
        val collapseGroupsVisible =
            searchBinding?.searchListParent?.visibility == View.VISIBLE && (searchBinding?.categoriesGrid?.visibility == View.VISIBLE).not()
        searchBinding?.collapseImg?.setViewVisible(collapseGroupsVisible)

        // A search still loading when the sheet opens shows the spinner in place of the right-hand
        // icon.
        if (searchViewModel.isLoading.value == true) {
            searchBinding?.let {
                it.searchViewLoader.setViewVisible(true)
                it.searchViewRightImg.setViewVisible(false)
            }
        }
    }

    override fun collapse() {
        if (this::bottomSheet.isInitialized) {
            super.collapse()
        }

        hideKeyboard()

        searchBinding?.searchViewEt?.clearFocus()
        searchBinding?.collapseImg?.setViewVisible(false)
        // With categories enabled, collapsing out of Search brings back the category grid.
        if (categoriesEnabled && getLayoutState() == PTRSearchLayoutState.Search) {
            hideSearchLayout()
        }

        // A collapse that does not come from hide drops Categories from the stack. After a hide,
        // Categories stays, so the next show returns to the grid.
        if (!pendingShow) {
            layoutStateStack.remove(PTRSearchLayoutState.Categories)
        }
    }

    /**
     * Listeners are removed and queued work is cancelled before the binding is released, so no
     * callback runs against a view being torn down.
     */
    override fun onDestroyView() {
        Pointr.getPointr()?.configurationManager?.removeListener(this)
        Pointr.getPointr()?.dataManager?.removeListener(this)

        fragmentReadyTaskHandler.cancelOperations()

        super.onDestroyView()
        _searchBinding = null
    }

    /**
     * Advertises the current top of the stack, not a state passed in.
     */
    private fun onSearchStateChanged() {
        advertiser?.get()?.advertise {
            it.onSearchStateChanged(getLayoutState())
        }
    }

    private fun showSearchResultsLayout() {
        onSearchStateChanged()

        searchBinding?.categoriesGrid?.visibility = View.GONE
        searchBinding?.searchListParent?.visibility = View.VISIBLE
        searchBinding?.searchFiltersHorizontalScrollView?.visibility = View.VISIBLE
    }

    /**
     * Applies one layout state to the view tree and the bottom sheet. Most callers pass
     * getLayoutState(). Passing Base also resets the stack to just Base.
     */
    private fun onSearchEventLayoutStateChange(layoutState: PTRSearchLayoutState) {
        getView()?.visibility = View.VISIBLE

        var searchList: ExpandableListView? = null
        var header: View? = null

        when (layoutState) {
            // Base: the stack is reset, the sheet wraps its content, and the grid replaces the
            // list when categories are enabled. The peek height is recomputed after a delay, and
            // show() then collapse() leave the sheet visible but collapsed.
            PTRSearchLayoutState.Base -> {
                layoutStateStack.clear()
                getView()?.layoutParams =
                    CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                getView()?.let { applyBottomSheetBehavior(it, false, 0, null) }
                header = searchBinding?.searchHeaderLayout
                header?.visibility = View.VISIBLE
                layoutStateStack.add(PTRSearchLayoutState.Base)
                if (categoriesEnabled) {
                    hideSearchLayout()
                }
                schedulePeekHeightUpdate()
                show()
                collapse()
            }
            // Search: the sheet fills the parent, the result list is shown, and expand() runs the
            // search again. The keyboard is opened on the field, and nested scrolling moves from
            // the grid to the list.
            PTRSearchLayoutState.Search -> {
                getView()?.layoutParams =
                    CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                getView()?.let { applyBottomSheetBehavior(it, false, 0, null) }
                showSearchResultsLayout()

                show()

                expand()

                searchBinding?.searchViewEt?.let { showKeyboard(it) }

                searchBinding?.categoriesGrid?.isNestedScrollingEnabled = false

                searchList = searchBinding?.searchList
                searchList?.isNestedScrollingEnabled = true
            }
            // CategoryPois: the sheet wraps its content and gets a 250dp value plus the carousel.
            // Every other section is hidden, and Search is removed from the stack. The sheet is
            // forced open and made non-hideable, so it can only move between expanded and
            // collapsed.
            PTRSearchLayoutState.CategoryPois -> {
                getView()?.layoutParams =
                    CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                getView()?.let {
                    applyBottomSheetBehavior(
                        it, false, Utils.dpToPx(250), searchBinding?.poiCarousel
                    )
                }
                searchBinding?.categoriesGrid?.visibility = View.GONE
                searchBinding?.searchListParent?.visibility = View.GONE
                searchBinding?.searchBarLayout?.visibility = View.GONE
                searchBinding?.searchFiltersHorizontalScrollView?.visibility = View.GONE
                searchBinding?.searchHeaderLayout?.visibility = View.GONE
                searchBinding?.poiCarousel?.visibility = View.VISIBLE
                layoutStateStack.remove(PTRSearchLayoutState.Search)
                searchBinding?.poiCarousel?.checkAndAdvertiseLastSelectedItem()
                bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheet.behavior.isHideable = false
                // Peek height follows the carousel once it has been measured
                searchBinding?.poiCarousel?.postDelayed({
                    // The 200ms delay gives the carousel time to measure itself before its height
                    // becomes the peek height; a view destroyed meanwhile leaves it as it is.
                    searchBinding?.poiCarousel?.let { bottomSheet.behavior.peekHeight = it.measuredHeight }
                }, 200)
            }
            // Categories: Search leaves the stack, and the grid is shown with the keyboard closed.
            // Nested scrolling moves to the grid. super.expand is called directly, so this class's
            // expand, with its search re-run and pendingShow handling, is bypassed.
            PTRSearchLayoutState.Categories -> {
                layoutStateStack.remove(PTRSearchLayoutState.Search)
                hideSearchLayout()
                hideKeyboard()
                searchBinding?.searchViewEt?.clearFocus()
                header = searchBinding?.searchHeaderLayout
                header?.visibility = View.VISIBLE

                searchBinding?.categoriesGrid?.isNestedScrollingEnabled = true
                searchBinding?.poiCarousel?.binding?.poiRecyclerView?.isNestedScrollingEnabled = false

                searchList = searchBinding?.searchList
                searchList?.isNestedScrollingEnabled = false

                schedulePeekHeightUpdate()

                super.expand()
            }
        }
        isTakeMeThereTapped = false
    }

    /**
     * Hides the panel after the view is ready and laid out. It sets pendingShow, animates the peek
     * height to 0, removes the map's bottom margin and collapses. Because pendingShow is already
     * true, that collapse keeps Categories on the stack.
     */
    fun hide() {
        fragmentReadyTaskHandler.handle {
            searchBinding?.searchBarLayout?.post {
                getView()?.visibility = View.GONE

                pendingShow = true

                if (this::bottomSheet.isInitialized) {
                    animatePeekHeight(0)
                }

                ptrMapWidget?.get()?.setBottomMargin(0)

                collapse()
            }
        }
    }

    @Suppress("ComplexMethod")
    fun show() {
        // The binding is checked before queuing, so show() does nothing after the view is
        // destroyed.
        val binding = searchBinding
        if (binding == null) {
            Plog.e("ViewBinding is null")

            return
        }

        fragmentReadyTaskHandler.handle {
            binding.searchLayout.post {
                pendingShow = false

                getView()?.visibility = View.VISIBLE

                val scale = binding.root.resources.displayMetrics.density

                // In CategoryPois the peek height is the carousel's height. Otherwise it is the
                // search bar plus one and a half category tiles plus 4dp.
                if (getLayoutState() == PTRSearchLayoutState.CategoryPois) {
                    animatePeekHeight(binding.poiCarousel.measuredHeight)
                } else {
                    var categoriesHeight = 0
                    if (categoriesEnabled) {
                        val firstTile: View? =
                            binding.categoriesGrid.findViewHolderForAdapterPosition(0)?.itemView
                        // Example: a first tile 200px high gives 300px. A search bar of 150px at
                        // density 2.75 then gives a cutoff of 150 + 300 + 11 = 461px. A tile not
                        // yet laid out counts as 0.
                        categoriesHeight = ((firstTile?.height ?: 0) * 1.5).toInt()
                    }

                    // adding just extra 4dp below search field
                    val cutoff = binding.searchBarLayout.measuredHeight + categoriesHeight + (4 * scale).toInt()

                    animatePeekHeight(cutoff)
                }

                searchAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds the category grid on first use. The peek height is read 100ms later, after
     * setUpCategories' posted work, so the grid can lay out its first tile before that tile's
     * height is used.
     */
    private fun schedulePeekHeightUpdate() {
        if (!categoriesInitialized) {
            setUpCategories()
            categoriesInitialized = true
        }

        searchBinding?.categoriesGrid?.postDelayed({
            updatePeekHeight()
        }, 100)
    }

    /**
     * Posted, so the grid is set up after the current layout pass. With categories enabled it gets
     * a four-column vertical grid, and a null category list leaves it untouched. Without
     * categories the results list is shown and the sheet fills the parent.
     */
    private fun setUpCategories() {
        searchBinding?.categoriesGrid?.post {
            if (categoriesEnabled) {
                val categories = getPointr()?.poiManager?.categories
                if (categories != null) {
                    val categoriesListAdapter = CategoriesListAdapter(categories) { category: PoiCategory ->
                        onCategoryClicked(category)
                    }
                    searchBinding?.categoriesGrid?.adapter = categoriesListAdapter
                    searchBinding?.categoriesGrid?.layoutManager =
                        GridLayoutManager(this.context, 4, RecyclerView.VERTICAL, false)
                }
            } else {
                // Without categories the search results are shown directly
                searchBinding?.categoriesGrid?.visibility = View.GONE
                searchBinding?.searchListParent?.visibility = View.VISIBLE
                searchBinding?.searchFiltersHorizontalScrollView?.visibility = View.VISIBLE
                val layoutParams = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                getView()?.let {
                    it.layoutParams = layoutParams
                    applyBottomSheetBehavior(it, false, 0, null)
                }
            }
        }
    }

    /**
     * Uses the same formula as show(), except that rounding happens after the sum. At density
     * 2.625, bar 150px and first tile 200px, this gives (10.5 + 450).toInt() = 460. show() would
     * give 150 + 300 + 10 = 460. Without a binding the peek height becomes 0.
     */
    private fun updatePeekHeight() {
        val scale = searchBinding?.root?.resources?.displayMetrics?.density ?: 1f

        var categoriesHeight = 0
        if (categoriesEnabled) {
            val firstTile: View? = searchBinding?.categoriesGrid?.findViewHolderForAdapterPosition(0)?.itemView
            categoriesHeight = ((firstTile?.height ?: 0) * 1.5).toInt()
        }

        animatePeekHeight(
            searchBinding?.searchBarLayout?.let {
                (4 * scale + (it.measuredHeight + categoriesHeight)).toInt()
            } ?: 0
        )

        searchAdapter.notifyDataSetChanged()
    }

    private fun notifyAdapterChanged() {
        searchAdapter.notifyDataSetChanged()
    }

    override fun onBottomSheetSlide(
        bottomSheetView: View,
        slideOffset: Float
    ) {
        // Dragging the sheet fully down while in Search, with the panel visible, returns to Base.
        if (slideOffset == 0.0f && getLayoutState() == PTRSearchLayoutState.Search && (getView() != null && requireView().visibility == View.VISIBLE)) {
            onSearchEventLayoutStateChange(PTRSearchLayoutState.Base)
        }

        // When the category grid is not visible, only the offset is recorded.
        if (searchBinding?.categoriesGrid == null || searchBinding?.categoriesGrid?.visibility != View.VISIBLE) {
            lastSlideOffset = slideOffset
            return
        }

        // A smaller offset than last time means the sheet is moving toward collapsed.
        if (lastSlideOffset > slideOffset) {
            val scale = searchBinding?.root!!.resources.displayMetrics.density

            val firstTile: View? = searchBinding!!.categoriesGrid.findViewHolderForAdapterPosition(0)?.itemView
            val categoriesHeight = ((firstTile?.height ?: 0) * 1.5).toInt()

            val peekHeight = (searchBinding!!.searchBarLayout.measuredHeight + categoriesHeight + (4 * scale).toInt())

            val visibleRect = Rect()
            searchBinding!!.searchBodyLayout.getGlobalVisibleRect(visibleRect)

            // When the visible body is within 20dp of the peek height, outside Search and with the
            // list hidden, the stack is reset to Base without changing the layout. Example at
            // density 3 with a 450px peek height: any visible height below 510px resets it.
            if (20 * scale + peekHeight > visibleRect.bottom - visibleRect.top
                && searchBinding!!.searchListParent.visibility != View.VISIBLE
                && getLayoutState() != PTRSearchLayoutState.Search
            ) {
                layoutStateStack.clear()
                layoutStateStack.add(PTRSearchLayoutState.Base)
            }
        }

        lastSlideOffset = slideOffset
    }

    override fun onBottomSheetStateChanged(expanded: Boolean) {
        // State changes are queued until the view is ready. In CategoryPois they are ignored, so
        // the carousel layout is left alone.
        fragmentReadyTaskHandler.handle {

            if (getLayoutState() == PTRSearchLayoutState.CategoryPois) {
                return@handle
            }

            if (expanded) {
                // Expanding onto the category grid, with the carousel hidden, records an analytics
                // event. It pushes Categories if absent and advertises the new state.
                if (searchBinding?.categoriesGrid?.visibility == View.VISIBLE && searchBinding?.poiCarousel?.visibility != View.VISIBLE) {
                    getPointr()?.analyticsManager?.addQuickAccessEvent(
                        ActionStatus.Expanded, "", 0
                    )

                    if (!layoutStateStack.contains(PTRSearchLayoutState.Categories)) {
                        layoutStateStack.add(PTRSearchLayoutState.Categories)
                    }

                    onSearchStateChanged()
                }

                // Every expansion runs the search again for the current text, with the extra flag
                // set to true.
                searchViewModel.searchForText(searchText, true)
            } else {
                collapse()
            }

            if (searchBinding != null) {
                if (!expanded) {
                    // A collapse keeps focus and the keyboard only when the field was focused and
                    // the state is still Search.
                    if (!searchFocused || getLayoutState() != PTRSearchLayoutState.Search) {
                        resetSearchState()
                    }
                }

                val visible: Boolean =
                    expanded && searchBinding?.searchListParent?.visibility == View.VISIBLE
                            && (searchBinding?.categoriesGrid?.visibility == View.VISIBLE).not()
                showCollapseIcon(visible)

                shouldApplyMarginOnBottomSheetSlide = true
            }
        }
    }

    private fun resetSearchState() {
        hideKeyboard()
        searchBinding?.searchViewEt?.clearFocus()
        searchBinding?.collapseImg?.setViewVisible(false)
    }

    /**
     * The spinner and the right-hand icon are never shown together.
     */
    private fun setLoading(isLoading: Boolean) {
        searchBinding?.let {
            it.searchViewLoader.setViewVisible(isLoading)
            it.searchViewRightImg.setViewVisible(!isLoading)
        }
    }

    private fun showCollapseIcon(visible: Boolean) {
        searchBinding?.collapseImg?.setViewVisible(visible)
    }

    /**
     * A blank field shows the search icon. Any other text shows the clear icon, and the content
     * description changes with it.
     */
    private fun updateSearchViewRightImg() {
        val binding = searchBinding ?: return
        if (binding.searchViewEt.text?.isBlank() == true) {
            binding.searchViewRightImg.setImageResource(R.drawable.ic_search)
            binding.searchViewRightImg.contentDescription = getString(R.string.search_icon)
        } else {
            binding.searchViewRightImg.setImageResource(R.drawable.ic_clear_text)
            binding.searchViewRightImg.contentDescription = getString(R.string.search_clear_text)
        }
    }

    /**
     * A null result list empties the adapter. Otherwise items whose name is blank are dropped
     * before the adapter is refilled.
     */
    private fun updateSearchItems(searchItems: ArrayList<SearchItemViewModel>?) {
        searchAdapter.items.clear()
        if (searchItems != null) {
            val filteredList = ArrayList<SearchItemViewModel>()
            for (item in searchItems) {
                if (item.name.isNotBlank()) {
                    filteredList.add(item)
                }
            }

            searchAdapter.items.addAll(filteredList)
        }

        // The list is told at once, in the same pass as the change.
        notifyAdapterChanged()
    }

    /**
     * Only gaining focus acts. Search is moved to the top of the stack and that layout is applied.
     * Losing focus changes nothing here.
     */
    private fun onSearchFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            searchFocused = true
            layoutStateStack.remove(PTRSearchLayoutState.Search)
            layoutStateStack.add(PTRSearchLayoutState.Search)
            onSearchEventLayoutStateChange(getLayoutState())
        }
    }

    /**
     * Selection is exclusive by ==. Example: tapping B in [All, A, B] leaves only B selected,
     * restyles the chips, and filters by B's id. Tapping All filters by its null id.
     */
    private fun onBuildingFilterClicked(
        buildingFilterModels: MutableList<BuildingFilterViewModel>,
        buildingFilter: BuildingFilterViewModel,
        view: View
    ) {
        for (buildingFilterModel in buildingFilterModels) {
            buildingFilterModel.isSelected = buildingFilterModel == buildingFilter
        }

        updateBuildingFilterChips()

        searchViewModel.setBuildingIdFilter(buildingFilter.id)
    }

    private fun onClearButtonClick(binding: SearchBinding, view: View?) {
        // Clearing the text fires the text watcher, which restarts the delayed search with an
        // empty query. An empty field with the sheet not expanded only marks the search as
        // focused.
        if (binding.searchViewEt.text.isNotEmpty()) {
            binding.searchViewEt.setText("")
        } else if (!isExpanded()) {
            searchFocused = true
        }
    }

    /**
     * CategoryPois is pushed before the checks, so the carousel layout is applied even when the
     * map widget or site is missing. The carousel then keeps its previous model.
     */
    @Suppress("ComplexMethod")
    fun onCategoryClicked(category: PoiCategory) {
        advertiser?.get()?.advertise {
            it.onCategorySelected(category)
        }
        layoutStateStack.add(PTRSearchLayoutState.CategoryPois)
        val fragment = ptrMapWidget?.get()
        if (fragment == null) {
            Plog.e("Map Widget should not be null")
        } else {
            val site = searchViewModel.searchSite
            if (site == null) {
                Plog.e("Site not assigned")
            } else {
                val pois = getPointr()?.poiManager?.getPois(
                    site,
                    searchViewModel.categoryBuilding,
                    category
                )

                // The analytics event carries the number of matching pois, or 0 when the lookup
                // returned null.
                getPointr()?.analyticsManager?.addQuickAccessEvent(
                    ActionStatus.Selected, category.title, pois?.size ?: 0
                )

                // Each poi's distance comes from the map widget's data worker. A null poi list
                // gives the carousel an empty model under the category title.
                searchBinding?.poiCarousel?.setModel(pois?.map {
                    PoiDetailsModel(
                        it,
                        fragment.mapDataWorker!!.getDistanceToPoi(
                            it
                        ), true)
                } ?: emptyList(), category.title)
            }
        }

        onSearchEventLayoutStateChange(getLayoutState())
    }

    /**
     * Posted so the carousel's close handling finishes before the layout is rebuilt.
     */
    private fun resetCarouselAfterClose() {
        searchBinding?.root?.post { restoreBaseLayout() }
    }

    /**
     * Shows the search bar and category grid, hides results, filters and carousel, and makes the
     * sheet wrap its content. The stack is not changed.
     */
    private fun hideSearchLayout() {
        hideKeyboard()
        searchBinding?.searchViewEt?.clearFocus()
        searchBinding?.collapseImg?.setViewVisible(false)
        searchBinding?.poiCarousel?.visibility = View.GONE
        searchBinding?.searchListParent?.visibility = View.GONE
        searchBinding?.searchFiltersHorizontalScrollView?.visibility = View.GONE
        searchBinding?.categoriesGrid?.visibility = View.VISIBLE
        searchBinding?.searchBarLayout?.visibility = View.VISIBLE
        searchBinding?.categoriesGrid?.isNestedScrollingEnabled = true
        getView()?.layoutParams =
            CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        getView()?.let { applyBottomSheetBehavior(it, false, 0, null) }
    }

    /**
     * Scrolls the carousel back to its first item, shows the base sections, pops the top state
     * unless it is Base, and applies the new top. Example: [Base, Categories, CategoryPois]
     * becomes [Base, Categories], and the grid is shown again.
     */
    private fun restoreBaseLayout() {
        searchBinding?.poiCarousel?.visibility = View.GONE
        searchBinding?.poiCarousel?.binding?.poiRecyclerView?.scrollToPosition(0)
        searchBinding?.poiCarousel?.binding?.poiRecyclerView?.requestLayout()
        searchBinding?.searchHeaderLayout?.visibility = View.VISIBLE
        searchBinding?.searchBodyLayout?.visibility = View.VISIBLE
        searchBinding?.categoriesGrid?.visibility = View.VISIBLE
        searchBinding?.searchBarLayout?.visibility = View.VISIBLE

        if (getLayoutState() != PTRSearchLayoutState.Base) {
            layoutStateStack.removeLast()
        }

        onSearchEventLayoutStateChange(getLayoutState())
    }

    /**
     * Drops every pushed state and applies Base.
     */
    internal fun clearSearchLayoutStack() {
        isTakeMeThereTapped = false

        layoutStateStack.clear()
        layoutStateStack.add(PTRSearchLayoutState.Base)

        onSearchEventLayoutStateChange(getLayoutState())
    }

    fun getLayoutState(): PTRSearchLayoutState {
        return layoutStateStack.last()
    }

    internal val layoutState: PTRSearchLayoutState
        get() = getLayoutState()

    /**
     * Both conditions must hold. Missing configuration or a missing category list counts as
     * disabled.
     */
    private fun updateCategoriesEnabled() {
        categoriesEnabled =
            Pointr.getPointr()?.configurationManager?.globalConfiguration?.userInterfaceConfiguration?.isSearchCategoriesEnabled == true && Pointr.getPointr()?.poiManager?.categories?.isNotEmpty() == true
    }

    /**
     * After a configuration change the grid is set up again with the new flag, either filling it
     * or switching to results.
     */
    override fun onConfigurationUpdate() {
        updateCategoriesEnabled()
        setUpCategories()
    }

    override fun onDataManagerEndProcessingDataForSite(
        site: Site,
        dataType: DataType?,
        isOnlineData: Boolean,
        isSuccessful: Boolean,
        errors: List<ErrorMessage>?
    ) {
        // Only a successful poi load for the site being searched is handled.
        if (site != searchViewModel.searchSite) {
            return
        }
        if (dataType != DataType.Poi) {
            return
        }
        if (!isSuccessful) {
            return
        }
        val categoriesWereEnabled = categoriesEnabled
        updateCategoriesEnabled()
        // Categories that arrive after the first layout are shown by laying out the state again.
        if (!categoriesWereEnabled && categoriesEnabled) {
            searchBinding?.root?.post {
                categoriesInitialized = false
                redirectToLastActiveState()
            }
        }
    }

    /**
     * A non-null building also makes its site the search site. A null building only clears the
     * category building.
     */
    internal fun setCategoryBuilding(building: Building?) {
        searchViewModel.categoryBuilding = building
        if (building != null) {
            searchViewModel.setSite(building.site!!)
        }
    }

    /**
     * Uses searchAdapter, which is assigned in onViewCreated, so this must not be called before
     * the view is created.
     */
    internal fun setLocationWorker(locationWorker: MapPositionTracker) {
        searchAdapter.setLocationWorker(WeakReference(locationWorker))
        searchViewModel.setLocationWorker(WeakReference(locationWorker))
    }

    /**
     * The ViewModel takes the new site before the filter chips are rebuilt from its building
     * models.
     */
    internal fun setSite(currentSite: Site) {
        searchViewModel.setSite(currentSite)
        rebuildBuildingFilters()
        updateCategoriesEnabled()
    }

    /**
     * Delayed search: each call cancels the search still waiting and schedules a new one. Example:
     * typing at 0, 200 and 400ms with the default delay runs one search at 1400ms with the final
     * text.
     */
    fun onSearchInput(searchInput: String, delayMillis: Long = 1000L) {
        searchText = searchInput
        mainHandler.removeCallbacks(searchRunnable)
        mainHandler.postDelayed(searchRunnable, delayMillis)
    }

    private fun onCollapseClick(view: View) {
        onSearchEventLayoutStateChange(PTRSearchLayoutState.Base)
    }

    /**
     * Collapses every group by index and hides the collapse-groups button.
     */
    private fun collapseGroupsClick(
        searchBinding: SearchBinding,
        view: View
    ) {
        val size = searchAdapter.items.size
        for (i in 0 until size) {
            searchBinding.searchList.collapseGroup(i)
        }

        searchBinding.collapsePoiGroup.setViewVisible(false)
    }

    /**
     * A null model is ignored. Otherwise only the poi is passed to listeners.
     */
    internal fun onPoiClickedFromSearchResults(poiDetailsModel: PoiDetailsModel?) {
        if (poiDetailsModel != null) {
            advertiser?.get()?.advertise { it.onSearchItemClicked(poiDetailsModel.poi) }
        }
    }

    fun clearSearchFutures() {
        searchViewModel.stopSearchJobs()
    }

    /**
     * A level without a building is ignored. The search site is left as it is.
     */
    fun handleLevelChange(level: Level) {
        val building = level.building ?: return
        searchViewModel.categoryBuilding = building
    }

    /**
     * CategoryPois returns false, so the map keeps no bottom margin under the carousel.
     */
    private fun layoutStateShouldSetBottomMargin(): Boolean {
        return (getLayoutState() == PTRSearchLayoutState.Base || getLayoutState() == PTRSearchLayoutState.Search || getLayoutState() == PTRSearchLayoutState.Categories)
    }

    /**
     * After a sheet animation, the map's bottom margin follows the sheet's top cutoff while the
     * panel is visible. Nothing is applied while it is hidden.
     */
    override fun onAnimationEnd(topCutOff: Int) {
        fragmentReadyTaskHandler.handle {
            searchBinding?.searchBarLayout?.post {
                if (getView()?.visibility == View.VISIBLE) {
                    if (layoutStateShouldSetBottomMargin()) {
                        ptrMapWidget?.get()?.setBottomMargin(topCutOff)
                    } else {
                        ptrMapWidget?.get()?.setBottomMargin(0)
                    }
                }
            }
        }
    }

    internal fun redirectToLastActiveState() {
        onSearchEventLayoutStateChange(getLayoutState())
    }

    fun clear() {
        // An already empty field is left alone, so the text watcher does not start another delayed
        // search.
        if (searchBinding?.searchViewEt?.text.isNullOrEmpty()) {
            return
        }

        searchBinding?.searchViewEt?.setText("")
    }
}
