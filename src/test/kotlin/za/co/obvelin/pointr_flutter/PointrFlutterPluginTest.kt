/*
 * Tests the plugin's method calls through an ExampleHost that runs scripts of "plugin <method>
 * <json>" lines. The host reports each answer as "plugin method -> result" or "-> error CODE
 * message", and SDK state changes as "event ..." lines. run() clears the record first, so it
 * returns only the lines its own script produced. The tests cover init's argument checks, answers
 * before init, the licence check and state changes, permission request chains and runtime
 * configuration merging. NativeCore is reset after each test so SDK state does not carry over.
 */
package za.co.obvelin.pointr_flutter

import android.Manifest
import android.content.pm.PackageManager
import com.brabevel.core.configuration.MutableConfiguration
import com.brabevel.core.management.Pointr
import example.ExampleHost
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointrFlutterPluginTest {
    private val lines = mutableListOf<String>()
    private val host by lazy { ExampleHost { lines.add(it) } }

    @After
    fun reset() = NativeCore.reset()

    private fun run(script: String): List<String> {
        lines.clear()
        host.run(script)
        return lines.toList()
    }

    @Test
    fun initChecksItsArgumentsAndCreatesTheSdk() {
        // Each missing argument gets its own error and creates no SDK. After a good init the state
        // is OFF: init alone does not start.
        assertEquals(
            listOf(
                "plugin init -> error MISSING_LICENSE_KEY licenseKey is required",
                "plugin init -> error MISSING_ENVIRONMENT environment is required",
                "plugin init -> null",
                "plugin getState -> OFF"
            ),
            run(
                """
                plugin init {"environment":"qa"}
                plugin init {"licenseKey":"key-1"}
                plugin init {"licenseKey":"key-1","environment":"qa"}
                plugin getState {}
                """
            )
        )
    }

    @Test
    fun callsBeforeInitAnswerThatTheSdkIsMissing() {
        val answers = run("plugin start {}\nplugin stop {}\nplugin getState {}\nplugin hasBluetoothPermission {}")
        // All four calls get the same error before init, so the count must be exactly 4.
        assertEquals(4, answers.count { it.endsWith("error POINTR_INSTANCE_NOT_AVAILABLE Pointr instance is not available (make sure you have initialised)") })
    }

    @Test
    fun startIsRefusedByTheLicenceCheckAndStopTurnsTheSdkOff() {
        run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        assertEquals(
            listOf("event state VALIDATING", "plugin start -> null", "event state FAILED_VALIDATION", "plugin getState -> FAILED_VALIDATION"),
            run("plugin start {}\nwait 1000\nplugin getState {}")
        )
        // Stopping from FAILED_VALIDATION emits OFF before the call's answer.
        assertEquals(listOf("event state OFF", "plugin stop -> null", "plugin getState -> OFF"), run("plugin stop {}\nplugin getState {}"))
    }

    @Test
    fun initAndStartStartsTheSdkAndRunningTurnsBackgroundPositioningOff() {
        run("""plugin initAndStart {"licenseKey":"key-1","environment":"prod"}""")
        val configuration = Pointr.getPointr()!!.configurationManager.globalConfiguration
        // Switched on after initAndStart but before validation passes, so the final check shows
        // that reaching RUNNING turns it off.
        configuration.positionManagerConfiguration.setIsBackgroundPositioningEnabled(true)
        assertEquals(Pointr.State.VALIDATING, Pointr.getPointr()!!.state)

        // Lets validation pass; the RUNNING event must then be the last recorded line.
        NativeCore.runBehindLicenceCheck()
        assertEquals("event state RUNNING", lines.last())
        assertEquals(listOf("plugin getState -> RUNNING"), run("plugin getState {}"))
        assertEquals(false, configuration.positionManagerConfiguration.isBackgroundPositioningEnabled)
    }

    @Test
    fun versionAndUnknownMethods() {
        // An unknown method answers notImplemented rather than an error.
        assertEquals(listOf("plugin version -> 8.11.1", "plugin other -> notImplemented"), run("plugin version {}\nplugin other {}"))
    }

    @Test
    fun requestLocationAlwaysIfNotGrantedAsksForAlwaysOnceWhileInUseIsGranted() {
        run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        assertEquals(listOf("plugin hasLocationPermissionAlwaysOrWhileInUse -> false", "plugin requestLocationAlwaysIfNotGranted -> null"),
            run("plugin hasLocationPermissionAlwaysOrWhileInUse {}\nplugin requestLocationAlwaysIfNotGranted {}"))
        val activity = shadowOf(host.activity)
        val whileInUse = activity.lastRequestedPermission
        // The first request, code 22, is the while-in-use one and includes fine location.
        assertEquals(22, whileInUse.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in whileInUse.requestedPermissions)

        // The user grants "while in use": the chain asks for "always".
        shadowOf(host.activity.application).grantPermissions(*whileInUse.requestedPermissions)
        host.activity.onRequestPermissionsResult(22, whileInUse.requestedPermissions,
            IntArray(whileInUse.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), activity.lastRequestedPermission.requestedPermissions.toList())
        // With only while-in-use granted, the combined check is true and the always check is
        // false.
        assertEquals(listOf("plugin hasLocationPermissionAlwaysOrWhileInUse -> true", "plugin hasLocationPermissionAlways -> false"),
            run("plugin hasLocationPermissionAlwaysOrWhileInUse {}\nplugin hasLocationPermissionAlways {}"))

        shadowOf(host.activity.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(listOf("plugin hasLocationPermissionAlways -> true"), run("plugin hasLocationPermissionAlways {}"))
    }

    @Test
    fun bluetoothPermissionIsRequestedAndChecked() {
        run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        assertEquals(listOf("plugin hasBluetoothPermission -> false", "plugin requestBluetoothPermission -> null"),
            run("plugin hasBluetoothPermission {}\nplugin requestBluetoothPermission {}"))
        val request = shadowOf(host.activity).lastRequestedPermission
        // Scan and connect are requested together, and the check turns true once both are granted.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        shadowOf(host.activity.application).grantPermissions(*request.requestedPermissions)
        assertEquals(listOf("plugin hasBluetoothPermission -> true"), run("plugin hasBluetoothPermission {}"))
    }

    @Test
    fun runtimeConfigurationChangesOnlyTheValuesThatWereSet() {
        run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        val manager = Pointr.getPointr()!!.configurationManager
        val changes = MutableConfiguration()
        // Only this one value is set in changes, so the other global values must keep their
        // earlier state: core location true and background positioning false.
        changes.getPositionManagerConfiguration().setIsGpsTrackingEnabledInBackground(true)
        manager.updateRuntimeConfiguration(changes)
        val position = manager.getGlobalConfiguration().getPositionManagerConfiguration()
        assertEquals(true, position.isGpsTrackingEnabledInBackground)
        assertEquals(true, position.isCoreLocationEnabled)
        assertFalse(position.isBackgroundPositioningEnabled!!)
    }
}
