/*
 * Checks that a tap on the map at a POI's position selects that POI, and that a tap where the
 * shown level has no POI clears the selection. A selection fills the details sheet, highlights the
 * POI and gives the sheet a peek height above zero. Clearing it collapses the sheet and removes
 * the highlight.
 */
package com.brabevel

import com.brabevel.core.TestWidget
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapEventsWorkerTest {
    private val w by lazy { TestWidget() }

    @After
    fun reset() = TestWidget.reset()

    @Test
    fun aTapOnAPoiOpensItsDetailsAndATapElsewhereClosesThem() {
        val map = w.widget.mapFragment!!
        val sheet = w.widget.mapWidgetBinding!!.poiDetailView
        // The Coffee Corner, on the Ground Floor that the map shows.
        map.mapBoxMap!!.get()!!.performClick(LatLng(51.5030, -0.1270))
        // The click handling and the sheet binding are posted to the main looper. layOut runs the
        // looper and measures the view, so peekHeight holds a laid-out value.
        w.layOut()
        assertEquals("p1", sheet.poiDetailsModel!!.poi.id)
        assertEquals("p1", map.highlightedPoi!!.id)
        assertTrue(sheet.bottomSheet.behavior.peekHeight > 0)

        // The Library is on the First Floor, which the map does not show: a tap there is a tap elsewhere.
        map.mapBoxMap!!.get()!!.performClick(LatLng(51.5034, -0.1280))
        w.layOut()
        assertEquals(0, sheet.bottomSheet.behavior.peekHeight)
        assertNull(map.highlightedPoi)
    }
}
