/*
 * Drives the map's tracking-mode button and the tracking-mode worker through TestWidget, which
 * feeds positions, runs map commands and advances time with settle. The mode a click picks depends
 * on state: with no position it shows a dialog, with only a position it cycles the location modes,
 * and with a route it offers path tracking only. User gestures drop tracking to NO_TRACKING, and
 * after a refocus delay tracking returns to path tracking.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.TestWidget
import com.brabevel.core.TestWidget.Companion.settle
import com.brabevel.core.TestWidget.Companion.waitFor
import com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING
import com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION
import com.brabevel.core.map.models.MapTrackingMode.NO_TRACKING
import com.brabevel.core.map.models.MapTrackingMode.PATH_TRACKING
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingModeEventsHandlerTest {
    @After
    fun reset() = TestWidget.reset()

    @Test
    fun theButtonCyclesItsModesWithItsToastAndTheCameraFollows() {
        val t = TestWidget()
        val button = t.widget.mapTrackingModeButton!!
        // No position has been fed yet, so the click opens a dialog instead of changing the mode.
        button.performClick()
        settle(300)
        assertEquals("Your position is not ready yet.", t.dialog()!!.model.title)
        t.dialog()!!.dismiss()

        t.feed(51.5030, -0.1270)
        assertEquals(NO_TRACKING, button.state)
        // Each of the three clicks records the new mode with the toast text shown for it, waiting
        // 500 ms so the toast has updated.
        val clicks = (1..3).map {
            button.performClick()
            settle(500)
            button.state to t.binding.trackingModeToastText.text.toString()
        }
        // The third click goes back to LOCATION_TRACKING rather than to NO_TRACKING.
        assertEquals(listOf(LOCATION_TRACKING to "Following your position", LOCATION_TRACKING_WITH_ROTATION to "Following your position and heading",
            LOCATION_TRACKING to "Following your position"), clicks)
        t.feed(51.5026, -0.1267)
        // The camera moves asynchronously, so waitFor polls until it is centred on the new fix
        // before the assertion runs.
        waitFor { t.mapboxMap.cameraPosition.target == LatLng(51.5026, -0.1267) }
        assertEquals(LatLng(51.5026, -0.1267), t.mapboxMap.cameraPosition.target)
    }

    @Test
    fun aPathOffersPathTrackingOnlyAndTheUsersGesturesStopTrackingUntilTheRouteIsRefocused() {
        val t = TestWidget()
        val worker = t.map.trackingModeWorker!!
        t.feed(51.5030, -0.1270)
        t.widget.mapTrackingModeButton!!.performClick()
        settle(300)
        // A user scroll while tracking leaves the worker at NO_TRACKING.
        t.mapboxMap.performScroll(LatLng(51.5031, -0.1272))
        settle(300)
        assertEquals(NO_TRACKING, worker.currentMode())

        t.run("""map navigateToPoi {"poiIdentifier":"p3"}""")
        // With a route the worker offers PATH_TRACKING as its only mode and switches to it
        // straight away.
        assertEquals(listOf(PATH_TRACKING), worker.availableModes)
        assertEquals(PATH_TRACKING, worker.currentMode())
        t.mapboxMap.performRotate(90.0)
        settle(300)
        assertEquals(NO_TRACKING, worker.currentMode())
        // Letting REFOCUS_DELAY_MILLIS pass with no further gesture brings path tracking back.
        settle(PathTrackingModeFocusHandler.REFOCUS_DELAY_MILLIS)
        assertEquals(PATH_TRACKING, worker.currentMode())

        // The user ends the route: the position's modes again.
        t.binding.routeView.binding.routeEndButton.performClick()
        settle(500)
        // Modes and current mode are compared as one pair, so a failure shows both together.
        assertEquals(listOf(LOCATION_TRACKING, LOCATION_TRACKING_WITH_ROTATION) to NO_TRACKING, worker.availableModes to worker.currentMode())
    }
}
