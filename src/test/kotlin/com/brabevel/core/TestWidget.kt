package com.brabevel.core

import com.brabevel.CameraManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import example.ExampleHost
import java.util.concurrent.TimeUnit
import nativecore.NativeCore
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment

/**
 * The example host's map view of building 10, behind the licence check with the example content,
 * every component enabled; a route waits a second for a position.
 */
class TestWidget {
    val lines = mutableListOf<String>()
    val host = ExampleHost { lines.add(it) }
    val widget: PTRMapWidgetFragment
    val map: PTRMapFragment get() = widget.mapFragment!!
    val mapboxMap: MapboxMap get() = map.mapBoxMap!!.get()!!
    val binding get() = widget.mapWidgetBinding!!

    init {
        host.run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        NativeCore.runBehindLicenceCheck(TestSdk.campus)
        Pointr.getPointr()!!.configurationManager.globalConfiguration.userInterfaceConfiguration.mapWidgetLocationDataTimeoutInSeconds = 1
        val flags = listOf("Location", "Search", "RouteSummary", "RouteHeaderView", "BuildingLevelSelector", "LoadingView",
            "PathFinding", "PoiDetailView", "MapTrackingModeButton").joinToString("") { ""","is${it}Enabled":true""" }
        host.run("""map create {"buildingId":10,"isJoystickEnabled":false$flags}""")
        settle()
        widget = (host.activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!
            .childFragmentManager.fragments.single() as PointrMapFragment).mapWidget!!
    }

    /** Runs a script line and gives what the host printed. */
    fun run(line: String): List<String> {
        lines.clear()
        host.run(line)
        settle()
        return lines.toList()
    }

    fun feed(lat: Double, lon: Double, building: Int? = 10, level: Int? = 0) {
        NativeCore.feedPosition(lat, lon, building, level)
        settle(500)
    }

    fun features(sourceId: String): List<Feature> =
        (mapboxMap.style!!.getSource(sourceId) as GeoJsonSource).featureCollection!!.features()!!

    /** The points of the route drawn on the map, if the path layer shows. */
    fun drawnPath(): List<List<Double>> = if (mapboxMap.style!!.getLayer(PTRMapFragment.PATH_LAYER)!!.visibility.value != "visible") emptyList()
        else (features(PTRMapFragment.PATH_SOURCE).single().geometry() as com.mapbox.geojson.LineString).coordinates().map { listOf(it.latitude(), it.longitude()) }

    /** Whether the user's dot passes the filter of its layer (the map's level). */
    fun userShown(): Boolean = features(PTRMapFragment.USER_SOURCE).singleOrNull()
        ?.let { mapboxMap.style!!.getLayer(PTRMapFragment.USER_LAYER)!!.filter!!.matches(it.properties()!!.asMap()) } == true

    fun dialog(): PTRDialog? = (ShadowDialog.getLatestDialog() as PTRDialog?)?.takeIf { it.isShowing }

    companion object {
        /** Runs the main looper while the widget's background work finishes. */
        fun settle(millis: Long = 1500) = repeat((millis / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }

        /** Runs the main looper until [done] holds, for 5 s of real time at most (a camera pass, a timeout). */
        fun waitFor(done: () -> Boolean) = repeat(250) {
            if (done()) return
            Thread.sleep(15)
            settle(50)
        }

        /** For @After: the camera loop waits for its pass on the main looper before it sees the stop. */
        fun reset() {
            CameraManager.stopCameraUpdates()
            settle(200)
            NativeCore.reset()
        }
    }
}
