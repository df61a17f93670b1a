/*
 * End-to-end location sharing between two plugin hosts, run against a local PusherServer that each
 * test instance starts. hostA usually shares and hostB listens, and each host's answers and event
 * lines go into its own list. init() points a plugin at the local server with a secret used to
 * sign channel authorisation. waitFor alternates main-looper work with short sleeps so
 * client-thread results can surface. Teardown stops camera updates, lets pending looper work run,
 * stops the server and resets NativeCore.
 */
package za.co.obvelin.pointr_flutter

import com.brabevel.CameraManager
import com.brabevel.core.TestSdk
import com.brabevel.core.map.views.PTRMapFragment
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import example.ExampleHost
import java.util.concurrent.TimeUnit
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pusher.PusherServer
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment

@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {
    /**
     * Port 0 lets the server choose a free port, which init() reads back through server.port.
     */
    private val server = PusherServer("app-key", "app-secret", "127.0.0.1", 0).apply { start() }
    private val sharer = mutableListOf<String>()
    private val listener = mutableListOf<String>()
    /**
     * Lazy, so a host and its activity are built only in tests that use it.
     */
    private val hostA by lazy { ExampleHost { sharer.add(it) } }
    private val hostB by lazy { ExampleHost { listener.add(it) } }

    @After
    fun reset() {
        CameraManager.stopCameraUpdates()
        // The condition never holds, so this just runs the main looper for 300 ms, letting work
        // queued by the stop run while the server is still up.
        waitFor(300) { false }
        server.stop()
        NativeCore.reset()
    }

    private fun init(host: ExampleHost, secret: String = "app-secret") = host.run(
        """plugin init {"licenseKey":"k","environment":"qa","pusherApiKey":"app-key","pusherAppCluster":"eu",""" +
            """"pusherSecret":"$secret","pusherHost":"127.0.0.1","pusherPort":${server.port}}"""
    )

    /** Runs the main looper until the condition holds (the Pusher client answers on its own thread). */
    private fun waitFor(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Up to 50 ms of looper work, a check, then a 20 ms sleep for the client thread; one
            // last check after the deadline.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * The map is the child fragment of the fragment tagged "flutter_fragment"; single() fails if
     * there is none or more than one.
     */
    private fun mapFragmentOf(host: ExampleHost) = host.activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!
        .childFragmentManager.fragments.single() as PointrMapFragment

    @Test
    fun sharedPositionsReachTheListenersMapAndLeadTheRoute() {
        init(hostA)
        // Lets hostA's SDK pass its licence check with the TestSdk campus before the second host
        // starts.
        NativeCore.runBehindLicenceCheck(TestSdk.campus)
        init(hostB)
        hostB.run("""map create {"buildingId":10,"isLocationEnabled":true,"isSearchEnabled":true,"isRouteSummaryEnabled":true,"isRouteHeaderViewEnabled":true,"isBuildingLevelSelectorEnabled":true,"isLoadingViewEnabled":true,"isPathFindingEnabled":true,"isPoiDetailViewEnabled":true,"isMapTrackingModeButtonEnabled":true,"isJoystickEnabled":false}""")
        hostA.run("""plugin startLocationSharing {"identifier":"x"}""")
        hostB.run("""plugin startLocationListening {"identifier":"x"}""")
        assertTrue(waitFor { "event sharing SUBSCRIBED" in sharer && "event listening SUBSCRIBED" in listener })
        // Each side must report exactly CONNECTING, CONNECTED, SUBSCRIBED, in that order, with no
        // other state events.
        assertEquals(listOf("event sharing CONNECTING", "event sharing CONNECTED", "event sharing SUBSCRIBED"), sharer.filter { it.startsWith("event sharing") })
        assertEquals(listOf("event listening CONNECTING", "event listening CONNECTED", "event listening SUBSCRIBED"), listener.filter { it.startsWith("event listening") })

        // The sharer walks on the ground floor of North Hall; the listener's map shows the marker.
        NativeCore.feedPosition(51.5031, -0.1271, 10, 0)
        val map = mapFragmentOf(hostB)
        assertTrue(waitFor { map.hasSharedLocation() })
        val mapView = map.mapWidget!!.mapFragment!!.mapView!!
        // Only checks that some child of the map view turns visible.
        assertTrue(waitFor { (0 until mapView.childCount).any { mapView.getChildAt(it).visibility == android.view.View.VISIBLE } })

        listener.clear()
        // The two calls run in order, and the list was cleared just before, so only their answers
        // remain.
        hostB.run("map hasSharedLocation {}\nmap navigateToSharedLocation {}")
        assertEquals(listOf("map hasSharedLocation -> true", "map navigateToSharedLocation -> null"), listener.filter { it.startsWith("map ") })
        // The route is read from the style's path GeoJSON source; each !! fails the test if the
        // map or style is not loaded yet.
        val path = map.mapWidget!!.mapFragment!!.mapBoxMap!!.get()!!.style!!.getSourceAs<GeoJsonSource>(PTRMapFragment.PATH_SOURCE)!!
        assertTrue(waitFor { path.featureCollection?.features()?.isNotEmpty() == true })

        sharer.clear()
        hostA.run("plugin stopLocationSharing {}\nplugin getLocationSharingState {}")
        // Stopping emits the NONE event before the call's own answer.
        assertEquals(listOf("event sharing NONE", "plugin stopLocationSharing -> null", "plugin getLocationSharingState -> NONE"), sharer)
    }

    @Test
    fun sharingAndListeningRules() {
        // An init without pusher settings leaves no Pusher instance, so listening is refused at
        // once.
        hostA.run("""plugin init {"licenseKey":"k","environment":"qa"}""")
        assertEquals(
            listOf("plugin startLocationListening -> error PUSHER_INSTANCE_NOT_AVAILABLE Pusher instance is not available (make sure you have initialised with pusher config)"),
            run(hostA, sharer, "plugin startLocationListening {\"identifier\":\"x\"}").filter { it.startsWith("plugin") }
        )
        // With pusher settings present, a missing identifier and stopping what never started each
        // fail with their own code.
        init(hostA)
        assertEquals(
            listOf(
                "plugin startLocationSharing -> error MISSING_LOCATION_SHARING_IDENTIFIER identifier is required",
                "plugin stopLocationSharing -> error LOCATION_SHARING_NOT_FOUND Location sharing not active",
                "plugin stopLocationListening -> error LOCATION_SHARING_NOT_FOUND Location sharing listening not active"
            ),
            run(hostA, sharer, "plugin startLocationSharing {}\nplugin stopLocationSharing {}\nplugin stopLocationListening {}").filter { it.startsWith("plugin") }
        )

        // One plugin may share and listen at the same time on different identifiers; sharing again
        // on the same identifier is refused.
        hostA.run("plugin startLocationSharing {\"identifier\":\"x\"}\nplugin startLocationListening {\"identifier\":\"y\"}")
        assertTrue(waitFor { "event sharing SUBSCRIBED" in sharer && "event listening SUBSCRIBED" in sharer })
        assertEquals(
            listOf("plugin startLocationSharing -> error LOCATION_SHARING_ALREADY_ACTIVE Location sharing for 'x' is already in progress"),
            run(hostA, sharer, "plugin startLocationSharing {\"identifier\":\"x\"}").filter { it.startsWith("plugin") }
        )

        // The connection stays while listening goes on, and is released once neither runs.
        val pusher = PointrFlutterPlugin::class.java.getDeclaredField("pusher").apply { isAccessible = true }.get(hostA.plugin) as Pusher
        hostA.run("plugin stopLocationSharing {}")
        // Gives a disconnect 500 ms in which it could show, so CONNECTED below means the
        // connection really stayed.
        waitFor(500) { false }
        assertEquals(ConnectionState.CONNECTED, pusher.connection.state)
        hostA.run("plugin stopLocationListening {}")
        assertTrue(waitFor { pusher.connection.state == ConnectionState.DISCONNECTED })

        // A wrong secret: the server refuses the channel's signature, and the client reports the
        // error (pusher-java-client calls onAuthenticationFailure only when the authorizer throws).
        init(hostB, secret = "wrong")
        hostB.run("plugin startLocationSharing {\"identifier\":\"z\"}")
        // hostB reports into the listener list, hence the wait there.
        assertTrue(waitFor { "event sharing FAILED" in listener })
        assertEquals(listOf("plugin getLocationSharingState -> FAILED"), run(hostB, listener, "plugin getLocationSharingState {}"))
    }

    @Test
    fun aNewIdentifierLeavesTheOldChannel() {
        init(hostA)
        val pusher = PointrFlutterPlugin::class.java.getDeclaredField("pusher").apply { isAccessible = true }.get(hostA.plugin) as Pusher
        // Checks both start methods in turn. Restarting with a new identifier must subscribe the
        // new private channel and make the client forget the old one, so its lookup returns null.
        for ((method, event) in listOf("startLocationSharing" to "event sharing SUBSCRIBED", "startLocationListening" to "event listening SUBSCRIBED")) {
            sharer.clear()
            hostA.run("plugin $method {\"identifier\":\"$method-x\"}")
            assertTrue(waitFor { event in sharer })
            hostA.run("plugin $method {\"identifier\":\"$method-y\"}")
            assertTrue(waitFor { pusher.getPrivateChannel("private-pointr-location-sharing-$method-y")?.isSubscribed == true })
            assertEquals(null, pusher.getPrivateChannel("private-pointr-location-sharing-$method-x"))
        }
    }

    /**
     * Clears first so the result holds only this script's lines, and returns a copy because the
     * list keeps growing.
     */
    private fun run(host: ExampleHost, lines: MutableList<String>, script: String): List<String> {
        lines.clear()
        host.run(script)
        return lines.toList()
    }
}
