/*
 * Tests the map widget's search sheet: text results with grouped names, the categories grid and
 * its POI carousel, the building filter chips and the stack of layout states. The helpers act on
 * the views and then drain the main looper with layOut. Opening a POI's details hides the sheet
 * and moves the map to that POI's building and level.
 */
package com.brabevel.core.map.views.search

import android.os.Looper
import android.view.View
import com.brabevel.core.R
import com.brabevel.core.TestSdk
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.PTRSearchLayoutState.Base
import com.brabevel.core.map.models.PTRSearchLayoutState.Categories
import com.brabevel.core.map.models.PTRSearchLayoutState.CategoryPois
import com.brabevel.core.map.models.PTRSearchLayoutState.Search
import com.brabevel.core.map.viewmodels.search.BuildingFilterViewModel
import com.brabevel.core.map.viewmodels.search.SearchItemViewModel
import com.brabevel.core.map.views.poi.PoiDetailsCarouselView
import com.brabevel.core.TestWidget
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    /**
     * The widget is built lazily on first use, so a test can set things up before it exists.
     */
    private val w by lazy { TestWidget() }
    private val search get() = w.widget.searchFragment!!
    private val binding get() = search.searchBinding!!
    /**
     * This is null while no POI details are shown.
     */
    private val details get() = w.widget.mapWidgetBinding!!.poiDetailView.poiDetailsModel?.poi

    @After
    fun reset() = TestWidget.reset()

    /**
     * The field takes focus before the text is set, as a user would tap it before typing.
     */
    private fun type(text: String) {
        binding.searchViewEt.requestFocus()
        binding.searchViewEt.setText(text)
        w.layOut()
    }

    private fun tapCategory(position: Int) {
        binding.categoriesGrid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        w.layOut()
    }

    /**
     * Waits 100 ms of real time and then drains the looper, so the carousel has finished closing
     * before the caller checks the result.
     */
    private fun closeCarousel() {
        binding.poiCarousel.binding.closeButton.performClick()
        Thread.sleep(100)
        w.layOut()
    }

    @Test
    fun resultsOfTheTextAndTheCategoriesCarouselOpenThePoiDetails() {
        // Both Coffee Corners share the name: one row, which opens to list them.
        type("coff")
        // The group row shows its name, the count and its toggle.
        assertEquals(listOf("Coffee Corner", "2 places", "Show"), w.texts(binding.searchList))
        binding.searchList.getChildAt(0).findViewById<View>(R.id.search_item_expand).performClick()
        w.layOut()
        // The expanded rows follow the group row, each with its floor and building.
        assertEquals(listOf("Coffee Corner", "2 places", "Hide", "Coffee Corner", "Ground Floor / North Hall", "Coffee Corner", "First Floor / South Hall"), w.texts(binding.searchList))
        // Child 2 is the second expanded row, the Coffee Corner in South Hall (p2).
        binding.searchList.getChildAt(2).performClick()
        w.layOut()
        assertEquals("p2", details!!.id)
        assertEquals("South Hall" to "First Floor", w.widget.building!!.title to w.widget.level!!.title)
        // The details take the search sheet's place.
        assertEquals(View.GONE, search.view!!.visibility)

        // The categories of the shown building (South Hall now): Food & Drink has its two POIs.
        binding.collapseImg.performClick()
        w.layOut()
        tapCategory(0)
        val carousel = binding.poiCarousel.binding
        // The carousel starts with the category title, its close button and the first POI's name
        // and place.
        assertEquals(listOf("Food & Drink", "Close", "Coffee Corner", "First Floor / South Hall"), w.texts(carousel.root).take(4))
        assertEquals(2, carousel.recyclerView.adapter!!.itemCount)
        // The carousel highlights its first POI on the map.
        assertEquals("p2", w.widget.mapFragment!!.highlightedPoi!!.id)
        carousel.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.details_button).performClick()
        w.layOut()
        assertEquals("p2", details!!.id)
        closeCarousel()
        assertNull(w.widget.mapFragment!!.highlightedPoi)
    }

    @Test
    fun theSheetKeepsAStackOfItsLayouts() {
        // Starts from the initial state, and each step records the state reached after the looper
        // is drained.
        val states = mutableListOf(search.layoutState)
        fun step(action: () -> Unit) {
            action()
            w.layOut()
            states.add(search.layoutState)
        }
        // The layout states recorded in this test run Base, Categories, CategoryPois, Categories,
        // Search, Base, Search, Base, CategoryPois, Base. After an expand to Search, a collapse
        // returns to Base, and the carousel opened from Base closes back to Base.
        step { search.bottomSheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        step { tapCategory(1) }
        step { closeCarousel() }
        step { binding.searchViewEt.requestFocus() }
        step { search.bottomSheet.behavior.state = BottomSheetBehavior.STATE_COLLAPSED }
        step { binding.searchViewEt.clearFocus(); binding.searchViewEt.requestFocus() }
        step { binding.collapseImg.performClick() }
        step { tapCategory(1) }
        step { closeCarousel() }
        // Dragged up, the sheet shows the categories; a category's carousel closes back to the state
        // below it; the search field's focus puts Search on top; collapsed, the sheet is back at Base.
        assertEquals(listOf(Base, Categories, CategoryPois, Categories, Search, Base, Search, Base, CategoryPois, Base), states)
    }

    @Test
    fun theCarouselTakesANewListWhileScrolledAndClosesOnTheMainThread() {
        tapCategory(0)
        val carousel = binding.poiCarousel
        // Builds seven detail models, for p1 to p7, straight from the POI manager.
        val models = (1..7).map { PoiDetailsModel(Pointr.getPointr()!!.poiManager.getPoiByIdentifier(TestSdk.site(), "p$it")!!, 0, true) }
        carousel.setModel(models, "All")
        w.layOut()
        // The user scrolls on before the new list is shown.
        carousel.setModel(models, "All")
        carousel.binding.recyclerView.scrollBy(1500, 0)
        w.layOut()
        assertEquals(7, carousel.binding.recyclerView.adapter!!.itemCount)

        val closedOn = mutableListOf<Thread>()
        val listener = carousel.listener!!
        // Wraps the listener to record which thread runs the close, while still passing the call
        // on.
        carousel.listener = object : PoiDetailsCarouselView.CategoryPoisListener {
            override fun onCategoryPoisClosed() = listener.onCategoryPoisClosed().also { closedOn.add(Thread.currentThread()) }
        }
        closeCarousel()
        assertEquals(listOf(Looper.getMainLooper().thread), closedOn)
    }

    @Test
    fun leavingRightAfterTappingACategoryIsSafe() {
        // Removes the fragment before the tap's posted work has run, so layOut runs that work
        // after the view is gone and the binding has been cleared.
        binding.categoriesGrid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        w.widget.childFragmentManager.beginTransaction().remove(search).commitNow()
        w.layOut()
        assertNull(search.searchBinding)
    }

    @Test
    fun aBuildingChipNarrowsTheResults() {
        type("")
        val chips = binding.searchFiltersLayout
        // Gives the indices of the chips whose BuildingFilterViewModel tag is selected.
        val selected = { (0 until chips.childCount).filter { (chips.getChildAt(it).tag as BuildingFilterViewModel).isSelected } }
        assertEquals(listOf("All", "North Hall", "South Hall"), w.texts(chips))
        assertEquals(listOf(0), selected())
        // Empty text with the All chip lists the whole site in six rows.
        assertEquals(6, search.searchAdapter.items.size)

        chips.getChildAt(2).performClick()
        w.layOut()
        assertEquals(listOf(2), selected())
        // South Hall has one Coffee Corner: a row of its own.
        assertEquals(listOf("p2", "p5", "p6"), search.searchAdapter.items.map { (it as SearchItemViewModel.PoiViewModel).poi!!.id })
        type("lib")
        // The library is in North Hall, so the South Hall filter leaves no results.
        assertEquals(listOf("No item found"), w.texts(binding.searchListParent))
        chips.getChildAt(0).performClick()
        w.layOut()
        assertEquals(listOf("Library", "First Floor / North Hall"), w.texts(binding.searchListParent))
    }
}
