/*
 * Runs the SDK's path manager on the TestSdk site, with NativeCore standing in for positioning and
 * analytics. Routes need the site's content: loadDataForSite makes the manager ready and tells its
 * listeners. A path session then recalculates on each fed position and reports paths, live
 * directions and state changes. Failure reasons are checked in priority order by removing one
 * cause at a time.
 */
package com.brabevel.core.pathfinding

import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import com.brabevel.core.TestSdk
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirectionType.Arrive
import com.brabevel.core.pathfinding.model.PathDirectionType.EnterBuilding
import com.brabevel.core.pathfinding.model.PathDirectionType.ExitBuilding
import com.brabevel.core.pathfinding.model.PathDirectionType.LevelDown
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionListener
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PathManagerImplTest {
    private lateinit var pointr: Pointr
    /**
     * A getter, so it reads the manager of the Pointr started for the current test.
     */
    private val pathManager get() = pointr.pathManager

    @Before
    fun start() {
        pointr = TestSdk.start()
    }

    @After
    fun reset() = NativeCore.reset()

    private fun poi(id: String): Poi = pointr.poiManager.getPoiByIdentifier(TestSdk.site(), id)!!

    @Test
    fun routeBetweenTwoPoisOfTheContent() {
        val site = TestSdk.site()
        val library = poi("p3")
        val burgers = poi("p6")
        // Routes need the site's content.
        assertFalse(pathManager.isReadyForSite(site))
        // With no content, calculatePath returns null.
        assertNull(pathManager.calculatePath(library, listOf(burgers)))
        val ready = mutableListOf<Site>()
        pathManager.addListener(object : PathManager.Listener {
            override fun onPathManagerReadyForSite(site: Site) { ready += site }
        })
        pointr.dataManager.loadDataForSite(site)
        // The listener hears of the site before loadDataForSite returns, so the check needs no
        // settle.
        assertEquals(listOf(site), ready)
        assertTrue(pathManager.isReadyForSite(site))

        // From the library (North Hall, first floor) the burger place (South Hall, basement) is
        // nearer than the pharmacy (South Hall, ground floor).
        val path = pathManager.calculatePath(library, listOf(poi("p5"), burgers))!!
        assertEquals(burgers, path.destination)
        // The route goes down from level 1 to 0, has one node with no level outside between the
        // buildings, then goes down from 0 to -1 in South Hall.
        assertEquals(listOf(1, 1, 0, 0, 0, null, 0, -1, -1), path.nodes.map { it.level?.index })
        assertEquals(listOf(library.location.lat, library.location.lon), path.nodes.first().run { listOf(lat, lon) })
        assertEquals(listOf(burgers.location.lat, burgers.location.lon), path.nodes.last().run { listOf(lat, lon) })
        assertEquals(356.4, path.walkingDistance, 0.1)
        assertEquals(listOf(LevelDown, ExitBuilding, EnterBuilding, LevelDown, Arrive), path.directions.map { it.directionType })
        // The directions split the walk with nothing lost: their distances add up to the path's
        // walking distance.
        assertEquals(path.walkingDistance, path.directions.sumOf { it.distanceInMeters }, 1e-6)
        // The approximate distance, 314.8 m, is shorter than the 356.4 m walked along the route.
        assertEquals(314.8, pathManager.getApproximateDistance(library, burgers), 0.1)
    }

    @Test
    fun sessionFollowsThePositionToArrival() {
        pointr.dataManager.loadDataForSite(TestSdk.site())
        val library = poi("p3")
        // The user is placed at the main entrance before the session starts, so the session has a
        // starting point.
        NativeCore.feedPosition(51.5024, -0.1266, 10, 0)
        val session = pathManager.startPathSession(listOf(library))!!
        assertEquals(library, session.destination)
        val heard = mutableListOf<String>()
        session.addListener(object : PathSessionListener {
            override fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) {
                heard += "path %.1f".format(calculatedPath.walkingDistance)
            }

            override fun onPathSessionCalculatedLiveDirection(pathSession: PathSession, liveDirection: LiveDirection) {
                heard += "${liveDirection.direction.directionType} in %.1f".format(liveDirection.distance)
            }

            override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {
                heard += "$sessionState"
            }
        })
        pointr.positionManager.addListener(object : PositionManager.Listener {
            override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) {}
            override fun onPositionManagerPositionIsFading() { heard += "fading" }
            override fun onPositionManagerPositionIsLost() { heard += "lost" }
            override fun onPositionManagerDetectedPositionLevelChange(level: Level) { heard += "level ${level.index}" }
            override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState) {}
        })

        // Along the route: halfway to the corner, at the corner, lost, then upstairs and at the
        // library.
        NativeCore.feedPosition(51.5027, -0.1268, 10, 0)
        NativeCore.feedPosition(51.503, -0.127, 10, 0)
        NativeCore.fadePosition()
        // A fading position is still reported, in FADING state, while a lost position leaves no
        // location at all.
        assertEquals(CalculatedLocation.LocationState.FADING, pointr.positionManager.currentCalculatedLocation.state)
        NativeCore.losePosition()
        assertNull(pointr.positionManager.currentCalculatedLocation)
        NativeCore.feedPosition(51.5034, -0.1279, 10, 1)
        NativeCore.feedPosition(51.5034, -0.128, 10, 1)
        // Losing the position pauses the session. The upstairs fix reports level 1 and resumes
        // navigation with 6.9 m left. The final fix arrives.
        assertEquals(
            listOf(
                "path 121.0", "LevelUp in 107.1", "path 84.9", "LevelUp in 71.0", "fading", "lost", "Paused",
                "level 1", "Navigating", "path 6.9", "Arrive in 6.9", "Arrived"
            ),
            heard)
        assertEquals(PathSessionState.Arrived, session.state)

        // A session that is aborted ends too.
        val other = pathManager.startPathSession(listOf(poi("p1")))!!
        other.addListener(object : PathSessionListener {
            override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {
                heard += "other $sessionState"
            }
        })
        // Aborting a session moves it to the Aborted state, which its listener hears.
        other.abort()
        assertEquals("other Aborted", heard.last())
    }

    @Test
    fun failureReasonsInTheirOrder() {
        val app = RuntimeEnvironment.getApplication()
        val library = poi("p3")
        val reasons = mutableListOf<PTRPathFailure>()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val bluetooth = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
        // Both location and Bluetooth are off at first, and location services are reported first.
        locationManager.setLocationEnabled(false)
        bluetooth.setEnabled(false)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        locationManager.setLocationEnabled(true)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        // Granting the Bluetooth permissions leaves only the disabled adapter to report.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        bluetooth.setEnabled(true)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        // A session that cannot start tells analytics why.
        assertNull(pathManager.startPathSession(listOf(library)))
        assertEquals("No GPS or BLE off", NativeCore.analyticsEvents.last()["error"])
        // Outdoors, off the site; then on it.
        NativeCore.feedPosition(51.51, -0.12, null, null)
        reasons += PTRPathFailure.getPTRPathFailure(library)
        NativeCore.feedPosition(51.5024, -0.1266, 10, 0)
        // This test never loads the site's content, which the first test shows routes need, so
        // even on the site the reason is NoPath.
        reasons += PTRPathFailure.getPTRPathFailure(library)
        assertEquals(
            listOf(
                PTRPathFailure.NoLocationServices, PTRPathFailure.NoLocationPermission, PTRPathFailure.NoBluetoothPermission,
                PTRPathFailure.NoBluetooth, PTRPathFailure.NoLocation, PTRPathFailure.LocationOffSite, PTRPathFailure.NoPath
            ),
            reasons)
    }
}
