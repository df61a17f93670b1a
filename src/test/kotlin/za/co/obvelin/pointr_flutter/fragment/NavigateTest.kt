/*
 * Tests the map's navigateToPoi and navigateToLocation calls on a TestWidget. The widget feeds
 * positions, runs map scripts and returns the drawn path as [lat, lon] pairs. The first test
 * follows a route as the position moves until arrival ends the session, then routes to another
 * floor. The second checks which problems come back at once as errors and which show later in the
 * failure dialog. TestWidget.reset() clears shared state after each test.
 */
package za.co.obvelin.pointr_flutter.fragment

import com.brabevel.core.TestWidget
import com.brabevel.core.poi.models.Poi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigateTest {
    @After
    fun reset() = TestWidget.reset()

    @Test
    fun navigateToPoiAndToLocationDrawTheRouteThatFollowsThePosition() {
        val t = TestWidget()
        t.feed(51.5030, -0.1270)
        assertEquals(listOf("map navigateToPoi -> null"), t.run("""map navigateToPoi {"poiIdentifier":"p4"}"""))
        assertEquals("p4", (t.map.currentPathSession!!.destination as Poi).id)
        // The path runs from the fed position to p4's location.
        assertEquals(listOf(listOf(51.5030, -0.1270), listOf(51.5024, -0.1266)), t.drawnPath())
        val header = t.binding.routeView.binding.routeHeaderView
        val before = header.text.toString()
        // The session moves on with the position, and ends at the POI.
        t.feed(51.5026, -0.1267)
        assertEquals(listOf(listOf(51.5026, -0.1267), listOf(51.5024, -0.1266)), t.drawnPath())
        // The header is read before and after the move, so it must have updated: 237 ft, then 76
        // ft.
        assertEquals(listOf("Arrive in 237 ft", "Arrive in 76 ft"), listOf(before, header.text.toString()))
        // Feeding p4's own coordinates counts as arrival, which ends the session and clears the
        // path.
        t.feed(51.5024, -0.1266)
        assertNull(t.map.currentPathSession)
        assertEquals(emptyList<Any>(), t.drawnPath())

        // To the second floor of the view's building: the part on the ground floor is drawn.
        assertEquals(listOf("map navigateToLocation -> null"), t.run("""map navigateToLocation {"lat":51.5036,"lon":-0.1286,"levelIndex":2}"""))
        val destination = t.map.currentPathSession!!.destination!!.location
        assertEquals("51.5036 -0.1286 North Hall Second Floor", "${destination.lat} ${destination.lon} ${destination.building!!.title} ${destination.level!!.title}")
        // The drawn part starts at the last fed position, p4's spot, and stays on the ground
        // floor.
        assertEquals(listOf(listOf(51.5024, -0.1266), listOf(51.5030, -0.1270), listOf(51.5034, -0.1278)), t.drawnPath())
    }

    @Test
    fun problemsKnownAtOnceAreErrorsAndWithoutAPositionTheFailureViewSaysWhy() {
        val t = TestWidget()
        // p9 does not exist in the campus, so the call fails at once.
        assertEquals(listOf("map navigateToPoi -> error POI_NOT_FOUND No POI p9 in Riverside Campus"), t.run("""map navigateToPoi {"poiIdentifier":"p9"}"""))
        // Level -1 is South Hall's; the view shows North Hall.
        assertEquals(listOf("map navigateToLocation -> error INVALID_LEVEL Building North Hall has no level -1"),
            t.run("""map navigateToLocation {"lat":51.5010,"lon":-0.1256,"levelIndex":-1}"""))
        // Without lon the location is invalid and is rejected before any routing.
        assertEquals(listOf("map navigateToLocation -> error INVALID_LOCATION invalid location received"), t.run("""map navigateToLocation {"lat":51.5010}"""))

        // The route waits a second for a position, then fails.
        assertEquals(listOf("map navigateToLocation -> null"), t.run("""map navigateToLocation {"lat":51.5034,"lon":-0.1280,"levelIndex":1}"""))
        TestWidget.waitFor { t.dialog() != null }
        val failure = t.dialog()!!.model
        assertEquals(listOf("Position not available", "Your position could not be found yet."), listOf(failure.title, failure.message))
        assertNull(t.map.currentPathSession)
        // The failed route leaves the map LOADED.
        assertEquals(listOf("map getState -> LOADED"), t.run("map getState {}"))
    }
}
