package com.brabevel

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.brabevel.TestMap.Companion.level
import com.brabevel.core.TestSdk
import com.brabevel.core.geojson.Feature
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapCircleLayer
import com.brabevel.core.map.models.PTRMapFillExtrusionLayer
import com.brabevel.core.map.models.PTRMapFillLayer
import com.brabevel.core.map.models.PTRMapHeatmapLayer
import com.brabevel.core.map.models.PTRMapLayer
import com.brabevel.core.map.models.PTRMapLineLayer
import com.brabevel.core.map.models.PTRMapSymbolLayer
import com.brabevel.core.map.models.PTRMapSymbolLayer.PTRMapLayerItemAnchorType
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.positioning.model.PositioningTypes.INVALID_INTEGER
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomFeatureLayerManagerTest {
    private val manager = CustomFeatureLayerManager()
    private val answers = mutableListOf<String>()
    private val answer: (Boolean, String) -> Unit = { ok, message -> answers.add("$ok $message") }
    private lateinit var map: TestMap

    @Before
    fun start() {
        TestSdk.start()
        map = TestMap()
    }

    @After
    fun reset() {
        PTRMapFragment.defaultLayerForSelection = null
        NativeCore.reset()
    }

    private fun feature(lat: Double, lon: Double, level: Level?): Feature {
        val point = GeoPoint(lat, lon)
        val location = if (level == null) Location(LocationFactory.createLocationFromLatLon(point), lat, lon, null, null, null)
        else Location(LocationFactory.createLocationOnLevel(point, level), lat, lon, level, level.building, level.building?.site)
        return Feature(geometry = point, location = location)
    }

    private fun shown(layer: PTRMapLayer) = map.shown(layer.internalIdentifier, "source_custom_features_ptr")

    private fun customLayerIds() = map.features("source_custom_features_ptr").map { it.getStringProperty("customLayerId") }

    @Test
    fun customLayersOfEachKindAndTheirFeaturesOnTheMap() {
        val ground = level(10, 0)
        val walls = PTRMapLineLayer("walls").apply { lineColor = Color.RED; lineWidth = 3f }
        val rooms = PTRMapFillLayer("rooms").apply { fillColor = Color.GREEN; opacity = 0.5f }
        val crowd = PTRMapHeatmapLayer("crowd").apply { heatmapRadius = 8f }
        val sensors = PTRMapCircleLayer("sensors").apply { circleRadius = 4f; maxZoom = 20f }
        val desks = PTRMapFillExtrusionLayer("desks").apply { fillExtrusionHeight = 1.2f; minZoom = 17f }
        val labels = PTRMapSymbolLayer("labels").apply {
            iconImage = ColorDrawable(Color.BLUE)
            textAnchor = PTRMapLayerItemAnchorType.topLeft
        }
        val layers = listOf(walls, rooms, crowd, sensors, desks, labels)
        layers.forEach { manager.addLayer(map.map, ground, it, null, answer) }

        assertEquals(layers.map { "true Layer ${it.identifier} added successfully" }, answers)
        // Each goes just above the selection layer, on the shared source of custom features.
        assertEquals(listOf("symbol_selected_ptr") + layers.reversed().map { it.internalIdentifier } + "symbol_annotations_ptr",
            map.style.layers.map { it.id })
        layers.forEach { assertEquals("source_custom_features_ptr", map.style.getLayer(it.internalIdentifier)!!.sourceId) }
        fun property(layer: PTRMapLayer, name: String) = map.style.getLayer(layer.internalIdentifier)!!.properties[name]?.value
        assertEquals(Color.RED, property(walls, "line-color"))
        assertEquals(3f, property(walls, "line-width"))
        assertEquals(Color.GREEN, property(rooms, "fill-color"))
        assertEquals(8f, property(crowd, "heatmap-radius"))
        assertEquals(4f, property(sensors, "circle-radius"))
        assertEquals(1.2f, property(desks, "fill-extrusion-height"))
        // Zoom bounds set before and after the layer is built reach it.
        sensors.maxZoom = 22f
        desks.maxZoom = 21f
        assertEquals(22f, map.style.getLayer(sensors.internalIdentifier)!!.maxZoom)
        assertEquals(17f to 21f, map.style.getLayer(desks.internalIdentifier)!!.let { it.minZoom to it.maxZoom })
        // The symbol layer takes the selection layer's style, with the renderer's anchor names, and
        // its own icon under a new image id.
        val symbol = map.style.getLayer(labels.internalIdentifier) as SymbolLayer
        assertEquals("bottom-right", symbol.iconAnchor.value)
        assertEquals("top-left", symbol.textAnchor.value)
        assertEquals(1.5f, symbol.iconSize.value)
        assertEquals(Color.DKGRAY, symbol.textColor.value)
        assertNotEquals("selected-pin", symbol.iconImage.value)
        assertNotNull(map.style.getImage(symbol.iconImage.value))
        labels.iconAnchor = PTRMapLayerItemAnchorType.bottomLeft
        assertEquals("bottom-left", symbol.iconAnchor.value)

        val here = feature(51.503, -0.127, ground)
        val upstairs = feature(51.5031, -0.1271, level(10, 1))
        val anywhere = feature(51.5032, -0.1272, null)
        answers.clear()
        manager.addFeaturesToLayer(map.map, listOf(here, upstairs, anywhere), "sensors", answer)
        manager.addFeaturesToLayer(map.map, listOf(here), "nowhere", answer)
        assertEquals(listOf("true Features added", "false Couldn't add features"), answers)
        assertEquals(listOf("sensors", "sensors", "sensors"), customLayerIds())
        assertEquals(setOf(here.id, anywhere.id), shown(sensors).toSet())

        // A level change filters the layer to that level; features with no level show on every one.
        sensors.updateLevel(level(10, 1))
        assertEquals(setOf(upstairs.id, anywhere.id), shown(sensors).toSet())

        answers.clear()
        manager.removeFeatures(map.mapView, listOf(anywhere), answer)
        assertEquals(listOf(upstairs.id), shown(sensors))
        manager.clearFeatures(map.mapView, answer)
        assertEquals(listOf("true Features removed", "true All features removed"), answers)
        assertEquals(emptyList<String>(), customLayerIds())
    }

    @Test
    fun aLayersLevelFilterPassesItsBuildingAndLevelAndTheAnyValue() {
        val layers = listOf(PTRMapLineLayer("a"), PTRMapFillLayer("b"), PTRMapHeatmapLayer("c"), PTRMapCircleLayer("d"),
            PTRMapFillExtrusionLayer("e"), PTRMapSymbolLayer("f"))
        layers.forEach { manager.addLayer(map.map, level(20, -1), it, null, answer) }
        fun passes(layer: PTRMapLayer, bid: Int, lvl: Int) =
            map.style.getLayer(layer.internalIdentifier)!!.filter!!.matches(mapOf("bid" to bid, "lvl" to lvl))
        val any = INVALID_INTEGER
        val cases = listOf(20 to -1, 20 to 0, 10 to -1, any to -1, 20 to any, 10 to any, any to any)
        layers.forEach { layer ->
            assertEquals(layer.identifier, listOf(true, false, false, true, true, false, true),
                cases.map { (bid, lvl) -> passes(layer, bid, lvl) })
            // With no level, only features that have no building and no level pass.
            layer.updateLevel(null)
            assertEquals(layer.identifier, listOf(false, false, false, false, false, false, true),
                cases.map { (bid, lvl) -> passes(layer, bid, lvl) })
        }
    }

    @Test
    fun removingALayerKeepsTheFeaturesOfTheOtherLayers() {
        val ground = level(10, 0)
        val sensors = PTRMapCircleLayer("sensors")
        val walls = PTRMapLineLayer("walls")
        manager.addLayer(map.map, ground, sensors, null, answer)
        manager.addLayer(map.map, ground, walls, null, answer)
        val kept = listOf(feature(51.503, -0.127, ground), feature(51.5031, -0.1271, ground))
        manager.addFeaturesToLayer(map.map, kept, "sensors", answer)
        manager.addFeaturesToLayer(map.map, listOf(feature(51.5032, -0.1272, ground)), "walls", answer)
        assertEquals(listOf("sensors", "sensors", "walls"), customLayerIds().sorted())

        answers.clear()
        manager.removeLayer(map.map, "walls", answer)
        assertEquals(listOf("true Layer walls removed successfully"), answers)
        assertEquals(null, map.style.getLayer(walls.internalIdentifier))
        assertEquals(listOf("sensors", "sensors"), customLayerIds())
        assertEquals(kept.map { it.id }.toSet(), shown(sensors).toSet())

        // A layer that is not on the map answers once, with the failure, and no feature goes.
        answers.clear()
        manager.removeLayer(map.map, "walls", answer)
        manager.addFeaturesToLayer(map.map, kept, "walls", answer)
        assertEquals(listOf("false Unable to remove layer: walls", "false Couldn't add features"), answers)
        assertEquals(listOf("sensors", "sensors"), customLayerIds())
    }
}
