/*
 * Builds a full map widget through TestWidget for one building of the test campus and checks it
 * end to end. Checks go through the emitted event lines, the POI layer's filter, the level
 * selector and the dialogs. Camera requests are queued through CameraManager. Each test creates
 * the widget with create, which stores the TestWidget in t, so lines and the other helpers read
 * from that latest widget.
 */
package com.brabevel.core.map.views

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.CameraManager
import com.brabevel.core.R
import com.brabevel.core.TestSdk
import com.brabevel.core.TestWidget
import com.brabevel.core.TestWidget.Companion.settle
import com.brabevel.core.map.helpers.PTRCameraUpdate
import com.brabevel.core.map.helpers.PTRCameraUpdateRequest
import com.brabevel.core.map.models.CameraRequestType
import com.brabevel.core.map.views.level_selector.LevelView
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapWidgetTest {
    private lateinit var t: TestWidget
    /**
     * A getter, so it always reads the lines of the widget made by the latest create.
     */
    private val lines get() = t.lines

    @After
    fun reset() = TestWidget.reset()

    /**
     * A null content makes the widget load with no campus content, which the licence test relies
     * on.
     */
    private fun create(buildingId: Int, content: String? = TestSdk.campus) = TestWidget(buildingId, content).also { t = it }.widget

    /**
     * Reads the filter that the map's style currently has on the POI layer. Each of the calls in
     * this chain fails the test if its value is missing.
     */
    private fun poiFilter(widget: PTRMapWidgetFragment) =
        widget.mapFragment!!.mapBoxMap!!.get()!!.style!!.getLayer(PTRMapFragment.POI_LAYER)!!.filter!!

    /**
     * Tests the layer filter against a feature with the fid, bid and lvl properties, so true means
     * that POI would be drawn.
     */
    private fun shown(widget: PTRMapWidgetFragment, poiId: String, building: Int, level: Int) =
        poiFilter(widget).matches(mapOf("fid" to poiId, "bid" to building, "lvl" to level))

    @Test
    fun createShowsTheBuildingOnItsDefaultLevel() {
        val widget = create(10)
        // A state can be emitted more than once, so distinct leaves the order of distinct states:
        // NONE, LOADING, LOADED.
        assertEquals(listOf("event map-state NONE", "event map-state LOADING", "event map-state LOADED"), lines.filter { it.startsWith("event map-state") }.distinct())
        assertEquals(listOf("map getState -> LOADED"), t.run("map getState {}"))
        assertEquals("North Hall", widget.building!!.title)
        assertEquals(0, widget.level!!.index)
        assertTrue(shown(widget, "p1", 10, 0))
        assertFalse(shown(widget, "p3", 10, 1))
        // The selector lists levels from the top floor down.
        assertEquals(listOf("Second Floor", "First Floor", "Ground Floor"), widget.mapWidgetBinding!!.levelSelectorView.levels.map { it.level.title })
    }

    @Test
    fun pickingALevelMovesTheFiltersAndTheSelection() {
        val widget = create(10)
        val selector = widget.mapWidgetBinding!!.levelSelectorView
        val rows = selector.getChildAt(0) as RecyclerView
        // Tapping the level view opens the list, and layOut(800) lets it finish opening before its
        // rows are measured.
        selector.findViewById<View>(R.id.level_selector_level_view).performClick()
        t.layOut(800)
        // Every level's row is laid out in the opened list, one cell each.
        assertEquals(3, rows.childCount)
        assertEquals(3 * selector.resources.getDimensionPixelSize(R.dimen.level_selector_cell_size), rows.height)
        // The row at position 1 is the First Floor, as the selector lists levels top down.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        t.layOut()
        assertEquals(1, widget.level!!.index)
        assertTrue(shown(widget, "p3", 10, 1))
        assertFalse(shown(widget, "p1", 10, 0))
        assertEquals("First Floor", selector.selectedLevelModel!!.level.title)
    }

    @Test
    fun anUnknownBuildingFailsWithTheFailureView() {
        // Building 99 is not in the campus content, so loading fails.
        create(99)
        assertEquals("event map-state FAILED", lines.last { it.startsWith("event map-state") })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Retry runs the flow again, which fails again; dismiss closes the view.
        val buttons = (dialog.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let { root ->
            val content = (root.getChildAt(0) as LinearLayout)
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<Button>()
        }
        assertEquals(listOf("Retry", "Dismiss"), buttons.map { it.text.toString() })
        buttons[0].performClick()
        settle()
        // Retry fails again and opens a new dialog, so the latest dialog is a different one that
        // is showing.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aSiteFoundWithoutItsCategoryIsStillShown() {
        val widget = create(10)
        // Neither the category nor an error: the camera still frames the whole site.
        ShowPoiCategorySiteCallback(widget, PTRMapAnimationType.none, {}, {}, Ref.ObjectRef()).invoke(TestSdk.site(), null, null)
        t.layOut()
        val target = t.mapboxMap.cameraPosition.target
        // Rounds each coordinate to three decimals, so for example 51.50213 becomes 51502 /
        // 1000.0, which is 51.502.
        assertEquals(listOf(51.502, -0.127), listOf(target.latitude, target.longitude).map { Math.round(it * 1000) / 1000.0 })
    }

    @Test
    fun withTheLicenceRefusedCreateFails() {
        // With no content the widget reaches FAILED instead of LOADED.
        create(10, content = null)
        assertEquals("event map-state FAILED", lines.last { it.startsWith("event map-state") })
    }

    @Test
    fun theExitButtonReachesFlutter() {
        val widget = create(10)
        widget.mapWidgetBinding!!.exitButton.performClick()
        settle(200)
        assertEquals("event map-exit true", lines.last())
    }

    @Test
    fun disposingTheViewRemovesItsFragmentAndChannel() {
        create(10)
        // The host's Flutter fragment, found by its tag, holds the map widget as a child fragment.
        val flutterFragment = t.host.activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!
        t.host.mapViews.single().dispose()
        settle(200)
        assertEquals(emptyList<Any>(), flutterFragment.childFragmentManager.fragments)
        t.host.run("map getState {}")
        // Once disposed, a command to the map no longer finds a channel.
        assertTrue(lines.last().startsWith("map getState -> no channel"))
    }

    @Test
    fun cameraRequestsRunInOrderWithTheirCompletions() {
        val widget = create(10)
        val done = mutableListOf<String>()
        // Both requests are queued before time advances, so the check shows that the Animate
        // request waits for the Move request to finish.
        CameraManager.enqueueRequest(PTRCameraUpdateRequest(PTRCameraUpdate(target = LatLng(51.5, -0.12), zoom = 17.0), CameraRequestType.Move) { done.add("move $it") })
        CameraManager.enqueueRequest(PTRCameraUpdateRequest(PTRCameraUpdate(target = LatLng(51.501, -0.121), zoom = 18.0), CameraRequestType.Animate) { done.add("animate $it") })
        settle(1000)
        // Completions run in the order the requests were queued, and each is called with null.
        assertEquals(listOf("move null", "animate null"), done)
        val camera = widget.mapFragment!!.mapBoxMap!!.get()!!.cameraPosition
        assertEquals(18.0, camera.zoom, 0.0)
        assertEquals(51.501, camera.target.latitude, 1e-9)

        // Zooming to the default level from further out takes the map's default location zoom.
        widget.mapFragment!!.defaultLocationZoomLevel = 17.0
        // Starts from zoom 16, which is below the default location zoom of 17 set just above.
        CameraManager.zoomTo(16.0, false) {}
        settle(300)
        CameraManager.zoomToDefaultLevel(51.5, -0.12, true) {}
        settle(500)
        assertEquals(17.0, widget.mapFragment!!.mapBoxMap!!.get()!!.cameraPosition.zoom, 0.0)
    }
}
