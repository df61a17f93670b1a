package com.brabevel.core.map.views.poi

import android.view.View
import com.brabevel.PoiDetailsViewBinding
import com.brabevel.core.TestWidget
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.map.views.poi.adapter.PoiActionsAdapter
import com.brabevel.core.map.views.poi.adapter.PoiOpeningTimesAdapter
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PoiDetailsViewTest {
    private val w by lazy { TestWidget() }
    private val sheet get() = w.widget.mapWidgetBinding!!.poiDetailView
    private val binding get() = PoiDetailsViewBinding.bind(sheet)

    @After
    fun reset() = TestWidget.reset()

    private fun show(poiId: String) = w.run("""map showPoiDetails {"poiIdentifier":"$poiId"}""")

    private fun directionsTo(poiId: String) {
        show(poiId)
        binding.poiNavigateButton.performClick()
        w.layOut()
    }

    @Test
    fun closeNavigateAndTheButtonsReachTheirHandlers() {
        show("p1")
        binding.poiDetailActionsRecyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        w.layOut()
        assertEquals("https://content.invalid/coffee", shadowOf(w.host.activity).nextStartedActivity.dataString)

        binding.poiDetailCloseButton.performClick()
        w.layOut()
        assertEquals(0, sheet.bottomSheet.behavior.peekHeight)
        assertNull(w.widget.mapFragment!!.highlightedPoi)
        assertEquals(View.VISIBLE, w.widget.searchFragment!!.view!!.visibility)

        // At the main entrance.
        NativeCore.feedPosition(51.5024, -0.1266, 10, 0)
        show("p3")
        // 147 m away: the walking time (105 s) and the distance, each in its own label.
        assertEquals(listOf("1 min", "482 ft"), w.texts(binding.poiInfoContainer))
        directionsTo("p3")
        assertEquals(0, sheet.bottomSheet.behavior.peekHeight)
        val summary = w.widget.mapWidgetBinding!!.routeSummaryView.binding
        assertEquals(View.VISIBLE to "Library", summary.routeSummaryContainer.visibility to summary.routeSummaryTitle.text.toString())
    }

    @Test
    fun aRowReboundToAButtonWithoutIconShowsNoIcon() {
        show("p1")
        val adapter = binding.poiDetailActionsRecyclerView.adapter as PoiActionsAdapter
        adapter.submitList(adapter.currentList + PoiDetailButton("Share", "", "https://content.invalid/share"))
        w.layOut()
        // A row whose icon is still loading takes the button without an icon.
        val holder = binding.poiDetailActionsRecyclerView.findViewHolderForAdapterPosition(0) as PoiActionsAdapter.RichPoiActionsViewHolder
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 2)
        w.layOut(3000)
        assertEquals("Share" to View.GONE, holder.binding.buttonName.text.toString() to holder.binding.buttonIcon.visibility)
    }

    @Test
    fun theSearchSheetComesBackWhenTheRouteOfDirectionsIsClosedOrEnded() {
        val search = w.widget.searchFragment!!
        val summary = w.widget.mapWidgetBinding!!.routeSummaryView.binding
        NativeCore.feedPosition(51.5024, -0.1266, 10, 0)
        directionsTo("p3")
        assertEquals(View.GONE, search.view!!.visibility)
        summary.routeSummaryCloseButton.performClick()
        w.layOut()
        assertEquals(View.VISIBLE, search.view!!.visibility)

        directionsTo("p3")
        summary.routeSummaryStartButton.performClick()
        w.layOut()
        assertEquals(View.GONE, search.view!!.visibility)
        w.widget.mapWidgetBinding!!.routeView.binding.routeEndButton.performClick()
        w.layOut()
        assertNull(w.widget.mapFragment!!.currentPathSession)
        assertEquals(View.VISIBLE, search.view!!.visibility)
    }

    @Test
    fun openingHoursRatingAndPriceShowOnlyWhenThePoiHasThem() {
        show("p1")
        val hours = binding.openingHoursRecyclerView
        assertFalse(hours.isShown)
        binding.openingHoursClickerView.performClick()
        w.layOut()
        assertTrue(hours.isShown)
        assertEquals(listOf("Monday", "7:00 AM - 6:00 PM", "Tuesday"), w.texts(hours).take(3))
        assertEquals(listOf("Saturday", "9:00 AM - 2:00 PM", "Sunday", "Closed"), w.texts(hours).takeLast(4))

        // Open all week: the hours show, without the list to open.
        show("p5")
        assertTrue(binding.openingHoursText.isShown)
        assertEquals(View.GONE, binding.openingHoursClickerView.visibility)
        assertEquals(View.INVISIBLE, binding.openingHoursCaret.visibility)
        assertEquals(7, (hours.adapter as PoiOpeningTimesAdapter).currentList.count { it.time == "Open 24 hours" })
        // Neither rating nor price (nor a position for the distance): no info row.
        assertFalse(binding.poiInfoContainer.isShown)

        show("p6")
        assertFalse(binding.openingHoursText.isShown)
        assertTrue(binding.poiReviewInfoView.isShown && binding.poiPriceInfoView.isShown)
        assertEquals(listOf("3.8 / 5 (40)", "$$$$"), w.texts(binding.poiInfoContainer))

        show("p3")
        assertFalse(binding.openingHoursText.isShown || binding.poiInfoContainer.isShown)
    }
}
