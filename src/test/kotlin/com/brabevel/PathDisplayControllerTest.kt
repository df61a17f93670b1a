/*
 * Drives the example host's map widget through its route flows. It asks for directions to a POI
 * and starts the route, then checks which leg of the path is drawn for each level and that arrival
 * ends the route. It also checks the portal markers shown when a route crosses between buildings.
 * Helpers feed positions to the core or run script lines, then settle the main looper, so the
 * widget's posted work has finished before each assertion.
 */
package com.brabevel

import android.view.View
import com.brabevel.core.TestWidget
import com.brabevel.core.TestWidget.Companion.settle
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapFragment
import com.mapbox.geojson.Point
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PathDisplayControllerTest {
    @After
    fun reset() = TestWidget.reset()

    /**
     * Shows the current building's level with the given index, passing false as it stands. It then
     * settles 500 ms so the path layer can update for that level. It throws NoSuchElementException
     * if the building has no level with that index.
     */
    private fun TestWidget.showLevel(index: Int) {
        map.show(widget.building!!.levels.first { it.index == index }, false)
        settle(500)
    }

    /** The user at the Coffee Corner taps Directions in [poiId]'s details: its route summary. */
    private fun TestWidget.directionsTo(poiId: String): RouteSummaryViewBinding {
        // The position is fed before the details open, so the route is planned from the Coffee
        // Corner on level 0.
        feed(51.5030, -0.1270)
        run("""map showPoiDetails {"poiIdentifier":"$poiId"}""")
        PoiDetailsViewBinding.bind(binding.poiDetailView).poiNavigateButton.performClick()
        settle()
        return binding.routeSummaryView.binding
    }

    @Test
    fun theRouteSummaryStartsARouteDrawnOnlyOnTheLevelShownUntilArrival() {
        val t = TestWidget()
        val summary = t.directionsTo("p3")
        assertEquals(listOf("Library", "278 ft, 1 min"), listOf(summary.routeSummaryTitle.text.toString(), summary.routeSummaryText.text.toString()))
        summary.routeSummaryStartButton.performClick()
        settle()
        val route = t.binding.routeView.binding
        assertEquals(View.GONE to View.VISIBLE, summary.routeSummaryContainer.visibility to route.routeContainer.visibility)
        // After Start only the Ground Floor leg is drawn, ending where the route changes level.
        // Level 2 holds none of the route, and level 1 shows the remaining leg up to the Library.
        assertEquals(listOf(listOf(51.5030, -0.1270), listOf(51.5034, -0.1278)), t.drawnPath())
        t.showLevel(2)
        assertEquals(emptyList<Any>(), t.drawnPath())
        t.showLevel(1)
        assertEquals(listOf(listOf(51.5034, -0.1278), listOf(51.5034, -0.1280)), t.drawnPath())

        // A position at the Library on level 1 counts as arrival: the path session ends, nothing
        // is drawn and the route view hides.
        t.feed(51.5034, -0.1280, level = 1)
        assertNull(t.map.currentPathSession)
        assertEquals(emptyList<Any>(), t.drawnPath())
        assertEquals(View.GONE, route.routeContainer.visibility)
    }

    @Test
    fun theRouteTimeIsItsWalkingDistanceAtWalkingSpeed() {
        val t = TestWidget()
        val summary = t.directionsTo("p5")
        // The route view shows the same distance and time after Start as the summary showed before
        // it.
        assertEquals("990 ft, 3 min", summary.routeSummaryText.text.toString())
        summary.routeSummaryStartButton.performClick()
        settle()
        assertEquals("990 ft, 3 min", t.binding.routeView.binding.routeRemainingText.text.toString())
    }

    @Test
    fun thePortalMarksWhereTheRouteLeavesAndEntersABuilding() {
        val t = TestWidget()
        // Reads the portal source's points as [lat, lon] lists; it is called after each feed, so
        // it reflects the leg currently tracked.
        val portal = { t.features(PTRMapFragment.PORTAL_SOURCE).map { (it.geometry() as Point).let { p -> listOf(p.latitude(), p.longitude()) } } }
        t.feed(51.5030, -0.1270)
        t.run("""map navigateToPoi {"poiIdentifier":"p5"}""")
        // While the user is inside North Hall (building 10), the single portal marks where the
        // route leaves the building.
        assertEquals(listOf(listOf(51.5024, -0.1266)), portal())
        // Outdoors, the map shows the next building's level and the portal its entrance.
        t.feed(51.5018, -0.1262, null, null)
        assertEquals(MapTrackingMode.OUTDOOR_PATH_TRACKING, t.map.currentTrackingMode)
        assertEquals(20, t.widget.building!!.internalIdentifier)
        assertEquals(listOf(listOf(51.5014, -0.1258)), portal())
        // Entering building 20 on level 0 switches back to indoor path tracking, and the portal
        // source becomes empty.
        t.feed(51.5014, -0.1258, 20, 0)
        assertEquals(MapTrackingMode.PATH_TRACKING, t.map.currentTrackingMode)
        assertEquals(emptyList<Any>(), portal())
    }
}
