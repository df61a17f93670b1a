/*
 * Exercises MapAnnotationManager on a TestMap. POI annotations go into a GeoJSON source and symbol
 * layer for each annotation layer, named source_<id>_ptr and symbol_<id>_ptr, or into the default
 * annotations pair when no layer is given. View markers are shown or hidden by the level shown and
 * the zoom. Each call whose callback or style result is checked is followed by idle(). After each
 * test the manager is destroyed and the static selection layer and NativeCore are reset, so no
 * state carries over between tests.
 */
package com.brabevel

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.brabevel.TestMap.Companion.idle
import com.brabevel.TestMap.Companion.level
import com.brabevel.core.TestSdk
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapMarker
import com.brabevel.core.map.models.PTRMapViewAnnotationLayer
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.poi.models.Poi
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapAnnotationManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own manager.
     */
    private val manager = MapAnnotationManager()
    /**
     * Callback answers in the order they arrive: "ok message" from addAnnotations, then "removed"
     * or "cleared".
     */
    private val answers = mutableListOf<String>()
    private lateinit var map: TestMap

    @Before
    fun start() {
        TestSdk.start()
        map = TestMap()
    }

    @After
    fun reset() {
        manager.destroy()
        PTRMapFragment.defaultLayerForSelection = null
        NativeCore.reset()
    }

    /**
     * The !! calls throw NullPointerException if Pointr has no instance or the site has no POI
     * with that id.
     */
    private fun poi(id: String): Poi = Pointr.getPointr()!!.poiManager.getPoiByIdentifier(TestSdk.site(), id)!!

    private fun annotate(pois: List<Poi>, layer: PTRMapViewAnnotationLayer?, level: Level?) {
        // The answer names the source used, e.g. "true source_cafes_ptr".
        manager.addAnnotations(map.mapView, pois, layer, level) { ok, message -> answers.add("$ok $message") }
        idle()
    }

    /**
     * Every marker sits at the same point with a fresh view, and the default zoom range of 0 to 24
     * takes in every zoom used here.
     */
    private fun marker(level: Level?, minZoom: Double = 0.0, maxZoom: Double = 24.0) = PTRMapMarker(
        latitude = 51.503, longitude = -0.127, level = level, minZoomLevel = minZoom, maxZoomLevel = maxZoom,
        view = View(RuntimeEnvironment.getApplication())
    ).also { manager.addMarker(it) }

    /** The marker views on the map view that are shown. */
    private fun visible(vararg markers: PTRMapMarker) =
        markers.filter { it.view.parent == map.mapView && it.view.visibility == View.VISIBLE }

    @Test
    fun annotationsAndViewMarkersPerLevelAndZoom() {
        val ground = level(10, 0)
        val (p1, p3, p4) = listOf(poi("p1"), poi("p3"), poi("p4"))
        val cafes = PTRMapViewAnnotationLayer("cafes", ColorDrawable(Color.RED), Color.RED, null)
        // Both calls share the cafes layer, so p4 joins p1 and p3 in one source; the third call,
        // with no layer, goes to the default source.
        annotate(listOf(p1, p3), cafes, ground)
        annotate(listOf(p4), cafes, ground)
        annotate(listOf(poi("p5")), null, null)
        assertEquals(listOf("true source_cafes_ptr", "true source_cafes_ptr", "true source_annotations_ptr"), answers)

        // A layer of the annotations' own, styled like the selection layer, with its icon and colour.
        val layer = map.style.getLayer("symbol_cafes_ptr") as SymbolLayer
        assertEquals("source_cafes_ptr", layer.sourceId)
        assertEquals("cafes-image", layer.iconImage.value)
        assertNotNull(map.style.getImage("cafes-image"))
        assertEquals("bottom-right", layer.iconAnchor.value)
        assertEquals(Color.RED, layer.textColor.value)
        assertEquals("[\"get\", \"name\"]", layer.properties["text-field"]!!.value.toString())
        assertEquals(listOf(p1.id, p3.id, p4.id), map.features("source_cafes_ptr").map { it.getStringProperty("fid") })
        // p3 stays in the source but is not among the features the layer shows.
        assertEquals(listOf(p1.id, p4.id), map.shown("symbol_cafes_ptr", "source_cafes_ptr"))
        assertEquals(listOf("p5"), map.features("source_annotations_ptr").map { it.getStringProperty("fid") })

        // View markers follow the level and their zoom range.
        manager.initMarkerViewManager(map.mapView)
        val here = marker(ground, minZoom = 16.0, maxZoom = 20.0)
        val upstairs = marker(level(10, 1))
        // No level has been shown yet, so both markers are visible.
        assertEquals(listOf(here, upstairs), visible(here, upstairs))
        manager.showMarkersForLevel(ground)
        assertEquals(listOf(here), visible(here, upstairs))
        // 21 is above the maximum of 20 set for here.
        manager.updateMarkersForZoom(21.0)
        assertEquals(emptyList<PTRMapMarker>(), visible(here, upstairs))
        manager.updateMarkersForZoom(18.0)
        assertEquals(listOf(here), visible(here, upstairs))
        manager.removeMarker(here)
        assertNull(here.view.parent)

        // Removing annotations rewrites their source; the last one takes its source and layer along.
        manager.removeMarkers(map.mapView, listOf(p1)) { answers.add("removed") }
        idle()
        assertEquals(listOf(p3.id, p4.id), map.features("source_cafes_ptr").map { it.getStringProperty("fid") })
        manager.removeMarkers(map.mapView, listOf(p3, p4)) { answers.add("removed") }
        idle()
        assertNull(map.style.getLayer("symbol_cafes_ptr"))
        assertNull(map.style.getSource("source_cafes_ptr"))

        // Clearing keeps the default layer and source.
        manager.clearAnnotations(map.mapView) { answers.add("cleared") }
        idle()
        // drop(3) skips the three addAnnotations answers, leaving one answer for each removal and
        // one for the clear.
        assertEquals(listOf("removed", "removed", "cleared"), answers.drop(3))
        assertNotNull(map.style.getLayer("symbol_annotations_ptr"))
        assertNotNull(map.style.getSource("source_annotations_ptr"))
    }

    @Test
    fun annotationsWithNoLayerFailWhileTheStyleLacksTheDefaultLayer() {
        // Without the default layer, annotations with no layer are refused with a message naming
        // that layer.
        map.style.removeLayer("symbol_annotations_ptr")
        annotate(listOf(poi("p5")), null, null)
        assertEquals(listOf("false layer with id symbol_annotations_ptr is not available"), answers)
    }

    @Test
    fun markersShowOnlyOnTheirLevelAndWithinTheirZoomRange() {
        manager.initMarkerViewManager(map.mapView)
        val ground = marker(level(10, 0), minZoom = 16.0, maxZoom = 20.0)
        val otherBuilding = marker(level(20, 0))
        val upstairs = marker(level(10, 1))
        val everywhere = marker(null)

        // Before any level is shown, only the zoom range counts.
        manager.updateMarkersForZoom(15.0)
        // At 15, below its minimum of 16, ground is hidden, while the other markers' ranges take
        // in 15.
        assertEquals(listOf(otherBuilding, upstairs, everywhere), visible(ground, otherBuilding, upstairs, everywhere))

        // The same level index in another building is another level; a marker with no level
        // keeps its visibility on level changes.
        manager.showMarkersForLevel(level(10, 0))
        manager.updateMarkersForZoom(20.0)
        // otherBuilding is hidden though its level shares the second number 0 with the level
        // shown, and zoom 20 still shows ground, so the maximum is inclusive.
        assertEquals(listOf(ground, everywhere), visible(ground, otherBuilding, upstairs, everywhere))
        manager.updateMarkersForZoom(20.5)
        // 20.5 passes ground's maximum, while everywhere, which has no level, stays visible.
        assertEquals(listOf(everywhere), visible(ground, otherBuilding, upstairs, everywhere))
        manager.showMarkersForLevel(level(10, 1))
        manager.updateMarkersForZoom(16.0)
        assertEquals(listOf(upstairs, everywhere), visible(ground, otherBuilding, upstairs, everywhere))
    }
}
