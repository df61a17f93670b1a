/*
 * Bridges a Flutter app to the Pointr positioning SDK and to optional Pusher-based live location
 * sharing. Dart calls arrive on one MethodChannel and go to handler methods that check their
 * arguments, answer through Result once, and drive Pointr start and stop, permission prompts and
 * the runtime background-positioning flags. A single Pusher client, built at init only when key,
 * cluster and secret are all supplied, carries both a broadcast channel fed by position updates
 * and a listening channel whose events are drawn on visible map fragments. Connection states for
 * each side reach Dart through two LocationSharingEventHandler streams created when an activity
 * attaches, so attachment must come before any sharing or listening call.
 */
package za.co.obvelin.pointr_flutter

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.brabevel.core.configuration.MutableConfiguration
import com.brabevel.core.management.LocationPermissionState
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.PointrEnvironment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import za.co.obvelin.pointr_flutter.enums.LocationSharingConnectionState
import za.co.obvelin.pointr_flutter.event.LocationSharingEventHandler
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler
import za.co.obvelin.pointr_flutter.event.MapStateEventHandler
import za.co.obvelin.pointr_flutter.event.StateEventHandler
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment
import za.co.obvelin.pointr_flutter.model.LocationSharePayload
import za.co.obvelin.pointr_flutter.pusher.LocalChannelAuthorizer
import za.co.obvelin.pointr_flutter.util.PointrUtils
import za.co.obvelin.pointr_flutter.view.PointrFlutterMapView
import za.co.obvelin.pointr_flutter.view.PointrFlutterMapViewFactory

class PointrFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Values from validateInitParams; the context is the attached activity's application context,
     * so building one needs an attached activity.
     */
    data class InitParams(val licenseKey: String, val environment: PointrEnvironment, val context: Context)
    /**
     * Built by validatePusherParams only when all three strings are non-empty, so a PusherParams
     * never holds a blank field.
     */
    data class PusherParams(val apiKey: String, val appCluster: String, val secret: String)

    /**
     * Called by positionListener for each usable location; DebounceLauncher gets the body below, a
     * MainScope and LOCATION_SHARING_FREQUENCY_MILLIS. The body maps a missing level or building
     * to 0, so a fix with lat 1.5, lon 2.5 and no level sends level 0. It sends the Gson JSON only
     * while the sharing channel is subscribed.
     */
    private val onDebouncedLocation = DebounceLauncher<CalculatedLocation>(MainScope(), {
        val broadcastData = LocationSharePayload(
            it.lat,
            it.lon,
            it.level?.index ?: 0,
            it.building?.internalIdentifier ?: 0
        )

        /**
         * Any exception from serialising or triggering is only logged, so a failed send never
         * reaches Dart and the next location is tried as usual.
         */
        try {
            // The channel may have been unsubscribed or cleared between the position fix and this
            // delayed run, so subscription is checked again here and not only in positionListener.
            if (pusherLocationSharingChannel?.isSubscribed == true) {
                pusherLocationSharingChannel?.trigger(
                    PUSHER_CLIENT_LOCATION_SHARING_EVENT_NAME,
                    Gson().toJson(
                        broadcastData
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("LOCATION_SHARING", e.message ?: "Failed to trigger event")
        }
    }, LOCATION_SHARING_FREQUENCY_MILLIS)

    /**
     * Added to the position manager by handleStartLocationSharing and removed when sharing stops
     * or a listener with a different identifier replaces it; it passes locations on to
     * onDebouncedLocation only while a sharing channel exists and is subscribed.
     */
    private val positionListener: PositionManager.Listener = object : PositionManager.Listener {
        override fun onPositionManagerCalculatedLocation(location: CalculatedLocation?) {
            // No channel means sharing was never started or was torn down, so position fixes are
            // dropped without work.
            if (location == null || pusherLocationSharingChannel === null) {
                return
            }

            // A channel that is still authorising or has dropped its subscription cannot take
            // client events, so fixes are skipped until onSubscriptionSucceeded has run.
            if (pusherLocationSharingChannel?.isSubscribed == false) {
                return
            }

            // Only a valid fix in the ACTIVE state is shared; fading, lost or invalid fixes are
            // dropped and the fading and lost cases are only logged below.
            if (location.isValid && location.state == CalculatedLocation.LocationState.ACTIVE) {
                onDebouncedLocation(location)
            }
        }

        override fun onPositionManagerPositionIsFading() {
            Log.w("LOCATION_SHARING", "Pointr Position manager fading")
        }

        override fun onPositionManagerPositionIsLost() {
            Log.w("LOCATION_SHARING", "Pointr Position manager connection lost")
        }

        override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}

        override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState?) {}
    }

    /**
     * Set in onAttachedToEngine together with the other EventChannel fields below; stream handlers
     * are attached to them later, in onAttachedToActivity.
     */
    private lateinit var channel: MethodChannel
    private lateinit var stateEventChannel: EventChannel
    private lateinit var broadcastLocationSharingStateChannel: EventChannel
    private lateinit var listenLocationSharingStateChannel: EventChannel
    /**
     * The broadcast and listen handlers are assigned only in onAttachedToActivity; the handlers
     * that read them throw UninitializedPropertyAccessException if Dart calls them before an
     * activity attaches.
     */
    private lateinit var broadcastLocationSharingStateHandler: LocationSharingEventHandler;
    private lateinit var listenLocationSharingStateHandler: LocationSharingEventHandler;
    private lateinit var mapEventStateChannel: EventChannel
    private lateinit var exitButtonEventChannel: EventChannel
    /**
     * Null until initPusher receives a full Pusher config; validatePusherInstance rejects every
     * sharing or listening call while it stays null.
     */
    private var pusher: Pusher? = null
    /**
     * Channel this client sends location on; null until sharing starts and set back to null when
     * sharing stops or its identifier changes.
     */
    private var pusherLocationSharingChannel: PrivateChannel? = null
    /**
     * Channel this client receives shared locations on, managed by the listening handlers in the
     * same way as the sharing channel.
     */
    private var pusherLocationListeningChannel: PrivateChannel? = null
    private lateinit var flutterPluginBinding: FlutterPluginBinding
    private lateinit var mapStateEventHandler: MapStateEventHandler
    private lateinit var mapExitButtonEventHandler: MapExitButtonEventHandler
    /**
     * Held between onAttachedToActivity and process end; the permission handlers and
     * validateInitParams dereference it with !!, so they require an attached activity.
     */
    private var activity: Activity? = null

    /**
     * Only wires channels here; stream handlers that need an Activity are attached in
     * onAttachedToActivity, and the broadcast and listen state channels stay without a handler
     * until then.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding

        // The channel names must match those used on the Dart side, since Flutter pairs channels
        // by name on the binary messenger.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)

        mapEventStateChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            PointrFlutterMapView.CHANNEL_EVENT_MAP_STATE_NAME
        )

        exitButtonEventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            PointrFlutterMapView.CHANNEL_EVENT_MAP_EXIT_BUTTON
        )
        stateEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_STATE_NAME)
        broadcastLocationSharingStateChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_LOCATION_BROADCAST_STATE_NAME)
        listenLocationSharingStateChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_LOCATION_LISTEN_STATE_NAME)
    }

    /**
     * Each branch sends exactly one reply through result, either success, error or notImplemented
     * for an unknown method name.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            METHOD_INIT -> handleInit(call, result)
            METHOD_INIT_AND_START -> handleInitAndStart(call, result)
            METHOD_START -> handleStart(result)
            METHOD_STOP -> handleStop(result)
            METHOD_GET_STATE -> handleGetState(result)
            METHOD_START_LOCATION_SHARING -> handleStartLocationSharing(call, result)
            METHOD_STOP_LOCATION_SHARING -> handleStopLocationSharing(result)
            METHOD_GET_LOCATION_SHARING_STATE -> handleGetLocationSharingState(result)
            METHOD_START_LOCATION_LISTENING -> handleStartLocationListening(call, result)
            METHOD_STOP_LOCATION_LISTENING -> handleStopLocationListening(result)
            METHOD_GET_LOCATION_LISTENING_STATE -> handleGetLocationListeningState(result)
            METHOD_VERSION -> result.success("8.11.1")
            REQUEST_LOCATION_PERMISSION_IN_USE -> handleRequestLocationPermissionForWhileInUse(result)
            REQUEST_LOCATION_PERMISSION_ALWAYS -> handleRequestLocationPermissionForAlways(result)
            HAS_LOCATION_PERMISSION_ALWAYS -> handleHasLocationPermissionAlways(result)
            HAS_BLUETOOTH_PERMISSION -> handleHasBluetoothPermission(result)
            REQUEST_BLUETOOTH_PERMISSION -> handleRequestBluetoothPermission(result)
            HAS_LOCATION_PERMISSION_ALWAYS_OR_IN_USE -> handleHasLocationPermissionAlwaysOrWhileInUse(result)
            METHOD_REQUEST_LOCATION_ALWAYS_IF_NOT_GRANTED -> handleRequestLocationAlwaysIfNotGranted(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns null without calling result.error because Pusher is optional: a missing key, cluster
     * or secret makes initPusher skip the client, and init still succeeds.
     */
    private fun validatePusherParams(call: MethodCall): PusherParams? {
        val pusherApiKey = call.argument<String>("pusherApiKey")
        if (pusherApiKey.isNullOrEmpty()) {
            return null
        }

        val pusherAppCluster = call.argument<String>("pusherAppCluster")
        if (pusherAppCluster.isNullOrEmpty()) {
            return null
        }

        val pusherSecret = call.argument<String>("pusherSecret")
        if (pusherSecret.isNullOrEmpty()) {
            return null
        }

        return PusherParams(pusherApiKey, pusherAppCluster, pusherSecret)
    }

    /**
     * Reports a missing or empty licenseKey or environment as a Dart error and returns null, so
     * the caller must return at once without replying again.
     */
    private fun validateInitParams(call: MethodCall, result: Result): InitParams? {
        val licenseKey = call.argument<String>("licenseKey")
        if (licenseKey.isNullOrEmpty()) {
            result.error(
                "MISSING_LICENSE_KEY",
                "licenseKey is required",
                null
            )

            return null
        }

        val environment = call.argument<String>("environment")
        if (environment.isNullOrEmpty()) {
            result.error(
                "MISSING_ENVIRONMENT",
                "environment is required",
                null
            )

            return null
        }

        // The environment string is converted by PointrUtils; only emptiness is checked here.
        val pointrEnvironment = PointrUtils.getPointrEnvironment(environment)

        return InitParams(licenseKey, pointrEnvironment, activity!!.applicationContext)
    }

    /**
     * Returns the identifier that names the Pusher channel, or reports
     * MISSING_LOCATION_SHARING_IDENTIFIER for null or empty input.
     */
    private fun validateLocationSharingParams(call: MethodCall, result: Result): String? {
        val identifier = call.argument<String>("identifier")
        if (identifier.isNullOrEmpty()) {
            result.error(
                "MISSING_LOCATION_SHARING_IDENTIFIER",
                "identifier is required",
                null
            )

            return null
        }

        return identifier
    }

    /**
     * Pointr.getPointr() yields an instance only after Pointr.with has run in initPointr, so every
     * Pointr-backed method needs init first.
     */
    private fun validatePointrInstance(result: Result): Pointr? {
        val pointr = Pointr.getPointr()

        if (pointr == null) {
            result.error(
                "POINTR_INSTANCE_NOT_AVAILABLE",
                "Pointr instance is not available (make sure you have initialised)",
                null
            )

            return null
        }

        return pointr
    }

    /**
     * When the instance itself is missing, validatePointrInstance has already sent the error, so
     * this returns null without a second reply.
     */
    private fun validatePointrPositionManager(result: Result): PositionManager? {
        val pointr = validatePointrInstance(result) ?: return null
        val positionManager = pointr.positionManager

        if (positionManager == null) {
            result.error(
                "POINTR_POSITION_MANAGER_NOT_AVAILABLE",
                "Pointr position manager is not available (make sure you have started pointr)",
                null
            )

            return null
        }

        return positionManager
    }

    /**
     * Used by all permission handlers; a missing instance or permission manager each produce their
     * own error code.
     */
    private fun validatePointrPermissionManager(result: Result): PermissionManager? {
        val pointr = validatePointrInstance(result) ?: return null
        val permissionManager = pointr.permissionManager

        if (permissionManager == null) {
            result.error(
                "POINTR_PERMISSON_MANAGER_NOT_AVAILABLE",
                "Pointr permission manager is not available (make sure you have started pointr)",
                null
            )

            return null
        }

        return permissionManager
    }

    /**
     * Sharing and listening both need this client; the error tells Dart to pass Pusher settings to
     * init.
     */
    private fun validatePusherInstance(result: Result): Pusher? {
        if (pusher == null) {
            result.error(
                "PUSHER_INSTANCE_NOT_AVAILABLE",
                "Pusher instance is not available (make sure you have initialised with pusher config)",
                null
            )

            return null
        }

        return pusher
    }

    /**
     * Sets up Pointr without starting it, then tries Pusher; the reply is success even when Pusher
     * config was absent.
     */
    private fun handleInit(call: MethodCall, result: Result) {
        val initParams = validateInitParams(call, result) ?: return
        initPointr(initParams.context, initParams.licenseKey, initParams.environment)
        initPusher(call)

        result.success(null)
    }

    /**
     * Same as handleInit except initPointr also starts Pointr and registers its RUNNING listener.
     */
    private fun handleInitAndStart(call: MethodCall, result: Result) {
        val initParams = validateInitParams(call, result) ?: return
        initPointr(initParams.context, initParams.licenseKey, initParams.environment, true)
        initPusher(call)

        result.success(null)
    }

    /**
     * The listener turns background positioning off on the first RUNNING state, but only if
     * sharing is not active; while sharing is active it stays registered and checks again on later
     * state updates.
     */
    private fun handleStart(result: Result) {
        val pointr = validatePointrInstance(result) ?: return

        pointr.addListener(object : PointrListener {
            override fun onStateUpdated(state: Pointr.State) {
                // Handle additional state modifications only if location sharing is not running
                if (state == Pointr.State.RUNNING && !broadcastLocationSharingStateHandler.active) {
                    disableBackgroundPositioning()
                    pointr.removeListener(this)
                }
            }
        })

        // start is called after the listener is added so that the RUNNING update it leads to is
        // not missed.
        pointr.start()
        logPointrGlobalConfig()

        result.success(null)
    }

    private fun handleStop(result: Result) {
        val pointr = validatePointrInstance(result) ?: return

        pointr.stop()
        result.success(null)
    }

    private fun handleGetState(result: Result) {
        val pointr = validatePointrInstance(result) ?: return
        val pointrState = pointr.getState()

        result.success(PointrUtils.getStateString(pointrState))
    }

    /**
     * Builds PTRParams with INFO logging and hands them to Pointr.with, after which
     * Pointr.getPointr() returns the instance used below.
     */
    private fun initPointr(context: Context, licenseKey: String, environment: PointrEnvironment, shouldStart: Boolean = false) {
        val config = PTRParams()
        config.setLicenseKey(licenseKey)
        config.setEnvironment(environment)
        config.setLogLevel(Plog.LogLevel.INFO)
        Pointr.with(context, config)
        val pointr = Pointr.getPointr()
        val permissionManager = pointr?.permissionManager

        // Both permission request flags are turned off; prompts in this class come only from the
        // explicit request calls in the permission handlers and in handleStartLocationSharing.
        permissionManager?.shouldRequestLocationPermissionForWhileInUse = false
        permissionManager?.shouldRequestLocationPermissionForAlways = false

        // Unlike handleStart, this RUNNING listener turns background positioning off without
        // looking at the sharing state.
        if (shouldStart) {
            pointr?.addListener(object : PointrListener {
                override fun onStateUpdated(state: Pointr.State) {
                    if (state == Pointr.State.RUNNING) {
                        disableBackgroundPositioning()
                        pointr.removeListener(this)
                    }
                }
            })

            pointr?.start()
            logPointrGlobalConfig()
        }
    }

    /**
     * Diagnostic only; every lookup is nullable, so before init the entries are logged with the
     * text null.
     */
    private fun logPointrGlobalConfig() {
        val pointr = Pointr.getPointr()

        val positionManagerConfig =
            pointr?.configurationManager?.getGlobalConfiguration()?.getPositionManagerConfiguration()
        val geofenceManagerConfig =
            pointr?.configurationManager?.getGlobalConfiguration()?.getGeofenceManagerConfiguration()

        Log.d("positionManagerConfig", "isCoreLocationEnabled: ${positionManagerConfig?.isCoreLocationEnabled}")
        Log.d("positionManagerConfig", "isBackgroundPositioningEnabled: ${positionManagerConfig?.isBackgroundPositioningEnabled}")
        Log.d("positionManagerConfig", "isGpsTrackingEnabledInForeground: ${positionManagerConfig?.isGpsTrackingEnabledInForeground}")
        Log.d("positionManagerConfig", "isGpsTrackingEnabledInBackground: ${positionManagerConfig?.isGpsTrackingEnabledInBackground}")
        Log.d("geofenceManagerConfig", "isGlobalGeofencingEnabled: ${geofenceManagerConfig?.isGlobalGeofencingEnabled}")
        Log.d("geofenceManagerConfig", "isLevelGeofencingEnabled: ${geofenceManagerConfig?.isLevelGeofencingEnabled}")
        Log.d("geofenceManagerConfig", "betweenScanPeriodBackground: ${geofenceManagerConfig?.betweenScanPeriodBackground}")
        Log.d("geofenceManagerConfig", "scanPeriodBackground: ${geofenceManagerConfig?.scanPeriodBackground}")
    }

    private fun initPusher(call: MethodCall) {
        // Missing Pusher settings are logged and skipped, leaving pusher null so later sharing
        // calls fail with PUSHER_INSTANCE_NOT_AVAILABLE.
        val pusherParams = validatePusherParams(call) ?: run {
            Log.w(
                "INIT",
                "Pusher config is missing and will be skipped"
            )
            return
        }

        // The channel authorizer gets key and secret, so private channel authorisation happens on
        // this device with no auth endpoint.
        val options = PusherOptions()
            .setCluster(pusherParams.appCluster)
            .setChannelAuthorizer(
                LocalChannelAuthorizer(pusherParams.apiKey, pusherParams.secret)
            )

        // A local server (host and port, without TLS) in place of the cluster's, when init names one.
        call.argument<String>("pusherHost")?.let { host ->
            options.setHost(host).setWsPort(call.argument<Int>("pusherPort") ?: 80).setUseTLS(false)
        }

        // Only builds the client; the socket is opened later by pusher.connect inside
        // prepareLocationSharingChannel or prepareLocationListeningChannel.
        pusher = Pusher(pusherParams.apiKey, options)
    }

    /**
     * Returns a function that runs action after delayMillis with the first argument it got,
     * ignoring calls while that job is still active. With the 2000 ms default, calls at 0, 500 and
     * 2100 ms run action at 2000 ms with the first value, drop the second, and run again at 4100
     * ms.
     */
    private fun <T> debounce(
        delayMillis: Long = 2000L,
        scope: CoroutineScope,
        action: (T) -> Unit
    ): (T) -> Unit {
        var job: Job? = null
        return {
            if (job?.isActive != true) {
                job = scope.launch {
                    delay(delayMillis)
                    action(it)
                }
            }
        }
    }

    /**
     * Sharer and listener build the same name from the same identifier, so "abc" gives
     * "private-pointr-location-sharing-abc" on both sides and they meet on one channel.
     */
    private fun getPusherPrivateLocationSharingChannelName(identifier: String): String {
        return PUSHER_PRIVATE_LOCATION_SHARING_CHANNEL_PREFIX + "-" + identifier;
    }

    /**
     * Sends a runtime configuration with only the two background flags set, so positions keep
     * coming while the app is in the background during sharing.
     */
    private fun enableBackgroundPositioning() {
        val mutableConfiguration = MutableConfiguration()

        mutableConfiguration.getPositionManagerConfiguration().setIsBackgroundPositioningEnabled(true)
        mutableConfiguration.getPositionManagerConfiguration().setIsGpsTrackingEnabledInBackground(true)

        Pointr.getPointr()?.configurationManager?.updateRuntimeConfiguration(mutableConfiguration)
    }

    /**
     * The mirror of enableBackgroundPositioning, used when sharing stops and once Pointr reaches
     * RUNNING.
     */
    private fun disableBackgroundPositioning() {
        val mutableConfiguration = MutableConfiguration()

        mutableConfiguration.getPositionManagerConfiguration().setIsBackgroundPositioningEnabled(false)
        mutableConfiguration.getPositionManagerConfiguration().setIsGpsTrackingEnabledInBackground(false)

        Pointr.getPointr()?.configurationManager?.updateRuntimeConfiguration(mutableConfiguration)
    }

    /**
     * The checks run in order: identifier, position manager, then Pusher client; the first failure
     * sends its error and ends the call.
     */
    private fun handleStartLocationSharing(call: MethodCall, result: Result) {
        val identifier = validateLocationSharingParams(call, result) ?: return
        val positionManager = validatePointrPositionManager(result) ?: return
        val pusher = validatePusherInstance(result) ?: return

        // Background positioning is turned on and permissions are requested before the
        // already-active check, so a rejected duplicate call still performs these steps.
        enableBackgroundPositioning()
        logPointrGlobalConfig()

        val permissionManager = Pointr.getPointr()?.permissionManager
        val activity = this.activity

        // While-in-use is requested first; PermissionManagerListenerForAlways asks for always once
        // while-in-use is granted, and the direct always request below covers the case where
        // while-in-use is already held.
        if (permissionManager != null && activity != null) {
            permissionManager.addListener(PermissionManagerListenerForAlways(permissionManager, activity))
            permissionManager.requestLocationPermissionForWhileInUse(activity, REQUEST_CODE_IN_USE)
            permissionManager.requestLocationPermissionForAlways(activity, REQUEST_CODE_ALWAYS)
        }

        val newPusherChannelName = getPusherPrivateLocationSharingChannelName(identifier)

        // Rejects a second start only when the handler is active, its last state is SUBSCRIBED,
        // and the current channel is subscribed under the same name; any other mismatch goes on to
        // set sharing up again.
        if (
            broadcastLocationSharingStateHandler.currentState == LocationSharingConnectionState.SUBSCRIBED &&
            broadcastLocationSharingStateHandler.active &&
            (
                pusherLocationSharingChannel != null
                && pusherLocationSharingChannel?.isSubscribed === true
                && pusherLocationSharingChannel?.name == newPusherChannelName
            )
        ) {
            result.error("LOCATION_SHARING_ALREADY_ACTIVE", "Location sharing for '$identifier' is already in progress", null)
            return
        }

        // A subscribed channel with another identifier is dropped first, so only one broadcast
        // channel is ever subscribed at a time.
        if (pusherLocationSharingChannel != null && pusherLocationSharingChannel?.isSubscribed === true && pusherLocationSharingChannel?.name != newPusherChannelName) {
            pusher.unsubscribe(pusherLocationSharingChannel?.name)
            pusherLocationSharingChannel = null;
            Log.w("LOCATION_SHARING", "Location sharing identifier has changed to '$identifier'")

            // Ensure listener is properly terminated
            if (listenLocationSharingStateHandler.active) {
                listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.NONE)
                listenLocationSharingStateHandler.deactivate()
            }
        }

        broadcastLocationSharingStateHandler.activate()
        // On this shared client, getPrivateChannel can return a channel the listening side already
        // subscribed under the same name, or null when none exists.
        pusherLocationSharingChannel = pusher.getPrivateChannel(newPusherChannelName)

        // Three cases: an already subscribed channel is reported at once; a known but unsubscribed
        // channel reuses the listening side's state when it has one and is otherwise prepared;
        // with no channel at all, one is prepared.
        if (pusherLocationSharingChannel?.isSubscribed == true) {
            broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.SUBSCRIBED)
        } else if (pusherLocationSharingChannel != null) {
            if (listenLocationSharingStateHandler.currentState != LocationSharingConnectionState.NONE) {
                broadcastLocationSharingStateHandler.sinkEvent(listenLocationSharingStateHandler.currentState)
            } else {
                pusherLocationSharingChannel = prepareLocationSharingChannel(pusher, newPusherChannelName);
            }
        } else {
            pusherLocationSharingChannel = prepareLocationSharingChannel(pusher, newPusherChannelName);
        }

        // Position updates flow to Pusher only from here on, after the channel field points at the
        // new channel.
        positionManager.addListener(positionListener)
        result.success(null)
    }

    /**
     * Mirrors handleStartLocationSharing for the receiving side but needs no position manager and
     * requests no permissions.
     */
    private fun handleStartLocationListening(call: MethodCall, result: Result) {
        val identifier = validateLocationSharingParams(call, result) ?: return
        val pusher = validatePusherInstance(result) ?: return
        val newPusherChannelName = getPusherPrivateLocationSharingChannelName(identifier)

        if (
            listenLocationSharingStateHandler.currentState == LocationSharingConnectionState.SUBSCRIBED &&
            listenLocationSharingStateHandler.active &&
            (
                pusherLocationListeningChannel != null
                && pusherLocationListeningChannel?.isSubscribed === true
                && pusherLocationListeningChannel?.name == newPusherChannelName
            )
        ) {
            result.error("LOCATION_SHARING_ALREADY_ACTIVE", "Location sharing listening for '$identifier' is already in progress", null)
            return
        }

        // On an identifier change the old listening channel is dropped, and an active broadcaster
        // is stopped and its position listener removed, since both sides would otherwise use
        // different channel names.
        if (pusherLocationListeningChannel != null && pusherLocationListeningChannel?.isSubscribed === true && pusherLocationListeningChannel?.name != newPusherChannelName) {
            pusher.unsubscribe(pusherLocationListeningChannel?.name)
            pusherLocationListeningChannel = null;
            Log.w("LOCATION_SHARING", "Location sharing identifier has changed to '$identifier'")

            // Ensure broadcaster is properly terminated
            if (broadcastLocationSharingStateHandler.active) {
                broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.NONE)
                broadcastLocationSharingStateHandler.deactivate()
                Pointr.getPointr()?.positionManager?.removeListener(positionListener)
            }
        }

        listenLocationSharingStateHandler.activate()
        pusherLocationListeningChannel = pusher.getPrivateChannel(newPusherChannelName)

        // Same three cases as sharing: report SUBSCRIBED, copy the broadcaster's state when a
        // channel exists but is not subscribed, or subscribe afresh.
        if (pusherLocationListeningChannel?.isSubscribed == true) {
            listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.SUBSCRIBED)
        } else if (pusherLocationListeningChannel != null) {
            if (broadcastLocationSharingStateHandler.currentState != LocationSharingConnectionState.NONE) {
                listenLocationSharingStateHandler.sinkEvent(broadcastLocationSharingStateHandler.currentState)
            } else {
                pusherLocationListeningChannel = prepareLocationListeningChannel(pusher, newPusherChannelName);
            }
        } else {
            pusherLocationListeningChannel = prepareLocationListeningChannel(pusher, newPusherChannelName);
        }

        result.success(null)
    }


    /**
     * Returns the existing channel when already subscribed; otherwise connects the client,
     * forwarding every connection state to the broadcast handler, and subscribes the private
     * channel.
     */
    private fun prepareLocationSharingChannel(pusher: Pusher, pusherChannelName: String): PrivateChannel {
        if (pusherLocationSharingChannel?.isSubscribed === true) {
            return pusherLocationSharingChannel!!
        }

        // ConnectionState.ALL means every state change, including disconnects, is mapped through
        // fromPusherConnectionState and pushed to Dart.
        pusher.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                val newState = LocationSharingConnectionState.fromPusherConnectionState(change.currentState)

                broadcastLocationSharingStateHandler.sinkEvent(newState)
            }

            override fun onError(message: String?, code: String?, e: java.lang.Exception?) {
                Log.e(
                    "LOCATION_SHARING",
                    "There was a problem connecting to location sharing socket"
                )

                broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.FAILED)
            }
        }, ConnectionState.ALL)

        val channel = pusher.subscribePrivate(
            pusherChannelName,
            object : PrivateChannelEventListener {
                // The sharing side only sends client events, so incoming events on this channel
                // are ignored.
                override fun onEvent(event: PusherEvent?) {}

                override fun onSubscriptionSucceeded(channelName: String?) {
                    broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.SUBSCRIBED)
                }

                // Authorisation failures surface to Dart as AUTH_FAILED; the channel object is
                // still returned and stored.
                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    Log.e("LOCATION_SHARING", "auth failed '$message'")
                    broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.AUTH_FAILED)
                }
            }
        )

        return channel
    }

    /**
     * Like prepareLocationSharingChannel, but state goes to the listen handler and the
     * subscription binds both the client-sent and the server-sent event names.
     */
    private fun prepareLocationListeningChannel(pusher: Pusher, pusherChannelName: String): PrivateChannel {
        if (pusherLocationListeningChannel?.isSubscribed === true) {
            return pusherLocationListeningChannel!!
        }

        pusher.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                val newState = LocationSharingConnectionState.fromPusherConnectionState(change.currentState)

                listenLocationSharingStateHandler.sinkEvent(newState)
            }

            override fun onError(message: String?, code: String?, e: java.lang.Exception?) {
                Log.e(
                    "LOCATION_SHARING",
                    "There was a problem connecting to location sharing socket"
                )

                listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.FAILED)
            }
        }, ConnectionState.ALL)

        val channel = pusher.subscribePrivate(
            pusherChannelName,
            object : PrivateChannelEventListener {
                // Events are dropped once listening is deactivated, even if the subscription is
                // still open.
                override fun onEvent(event: PusherEvent?) {
                    if (listenLocationSharingStateHandler.active) {
                        // The payload JSON is parsed before any fragment lookup; the host activity
                        // must be a FlutterFragmentActivity holding a fragment tagged
                        // flutter_fragment, or the cast throws or no map is found.
                        val payload: LocationSharePayload = Gson().fromJson(event?.data, LocationSharePayload::class.java)
                        // iterate over the child fragments of the flutter fragment
                        val fragment = (activity as FlutterFragmentActivity?)
                            ?.supportFragmentManager?.findFragmentByTag("flutter_fragment");
                        val childFragments = fragment?.childFragmentManager?.fragments;

                        // only visible map fragments show the shared location
                        childFragments?.forEach { childFragment ->
                            if (childFragment is PointrMapFragment && childFragment.isVisible) {
                                // Pusher callbacks arrive on the client's own thread, so the map
                                // update is posted to the UI thread.
                                activity?.runOnUiThread {
                                    childFragment.showSharedLocation(payload)
                                };
                            }
                        }
                    }
                }

                override fun onSubscriptionSucceeded(channelName: String?) {
                    listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.SUBSCRIBED)
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    Log.e("LOCATION_SHARING", "auth failed '$message'")
                    listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.AUTH_FAILED)
                }
            },
            PUSHER_CLIENT_LOCATION_SHARING_EVENT_NAME,
            PUSHER_LOCATION_SHARING_EVENT_NAME
        )

        return channel
    }

    /**
     * Background positioning is turned off and the config logged before the active check, so these
     * steps happen even when the call ends in LOCATION_SHARING_NOT_FOUND.
     */
    private fun handleStopLocationSharing(result: Result) {
        val pusher = validatePusherInstance(result) ?: return

        disableBackgroundPositioning()
        logPointrGlobalConfig()

        if (!broadcastLocationSharingStateHandler.active) {
            result.error("LOCATION_SHARING_NOT_FOUND", "Location sharing not active", null)
            return
        }

        // Removing positionListener first stops new sends before the handler reports NONE.
        Pointr.getPointr()?.positionManager?.removeListener(positionListener)
        broadcastLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.NONE)
        broadcastLocationSharingStateHandler.deactivate()

        // Only clean up pusher instance if no listeners are active
        if (!broadcastLocationSharingStateHandler.active && !listenLocationSharingStateHandler.active) {
            pusher.unsubscribe(pusherLocationSharingChannel?.name)
            pusherLocationSharingChannel = null

            pusher.disconnect()
        }

        result.success(null)
    }

    /**
     * Returns the enum name of the last state the broadcast handler recorded.
     */
    private fun handleGetLocationSharingState(result: Result) {
        result.success(broadcastLocationSharingStateHandler.currentState.toString())
    }

    private fun handleGetLocationListeningState(result: Result) {
        result.success(listenLocationSharingStateHandler.currentState.toString())
    }

    /**
     * With while-in-use already held, always is requested straight away; otherwise while-in-use is
     * requested and the listener escalates to always after it is granted. Success is sent at once,
     * not after the user answers.
     */
    private fun handleRequestLocationAlwaysIfNotGranted(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        // This branch dereferences activity with !!, while the else branch checks it for null
        // first.
        if (permissionManager.hasLocationPermissionWhileInUse) {
            permissionManager.requestLocationPermissionForAlways(activity!!, REQUEST_CODE_GENERAL)
        } else if (activity !== null) {
            permissionManager.addListener(PermissionManagerListenerForAlways(permissionManager, activity!!))
            permissionManager.requestLocationPermissionForWhileInUse(activity!!, REQUEST_CODE_IN_USE)
        }

        result.success(null)
    }

    /**
     * Each of these query handlers returns the permission manager's current boolean as is.
     */
    private fun handleHasLocationPermissionAlwaysOrWhileInUse(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        result.success(permissionManager.hasLocationPermissionAlwaysOrWhileInUse)
    }

    private fun handleHasLocationPermissionAlways(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        result.success(permissionManager.hasLocationPermissionAlways)
    }

    private fun handleHasBluetoothPermission(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        result.success(permissionManager.hasBluetoothPermission)
    }

    /**
     * The request handlers reply success once the prompt is launched; the user's answer reaches
     * Pointr through the permission result listener registered in onAttachedToActivity.
     */
    private fun handleRequestLocationPermissionForWhileInUse(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        permissionManager.requestLocationPermissionForWhileInUse(activity!!, REQUEST_CODE_GENERAL)
        result.success(null)
    }

    private fun handleRequestLocationPermissionForAlways(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        permissionManager.requestLocationPermissionForAlways(activity!!, REQUEST_CODE_GENERAL)
        result.success(null)
    }

    private fun handleRequestBluetoothPermission(result: Result) {
        val permissionManager = validatePointrPermissionManager(result) ?: return

        permissionManager.requestBluetoothPermission(activity!!, REQUEST_CODE_GENERAL)
        result.success(null)
    }

    /**
     * Stops delivery to maps by deactivating the listen handler; the shared socket closes only
     * when sharing is inactive as well.
     */
    private fun handleStopLocationListening(result: Result) {
        val pusher = validatePusherInstance(result) ?: return

        if (!listenLocationSharingStateHandler.active) {
            result.error("LOCATION_SHARING_NOT_FOUND", "Location sharing listening not active", null)
            return
        }

        listenLocationSharingStateHandler.sinkEvent(LocationSharingConnectionState.NONE)
        listenLocationSharingStateHandler.deactivate()

        // Only clean up pusher instance if no listeners are active
        if (!listenLocationSharingStateHandler.active && !broadcastLocationSharingStateHandler.active) {
            pusher.unsubscribe(pusherLocationListeningChannel?.name)
            pusherLocationListeningChannel = null

            pusher.disconnect()
        }

        result.success(null)
    }

    /**
     * Clears the method handler and three stream handlers.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        stateEventChannel.setStreamHandler(null)
        broadcastLocationSharingStateChannel.setStreamHandler(null)
        listenLocationSharingStateChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Every permission result is forwarded to Pointr's permission manager; returning false
        // leaves the result unhandled for other listeners.
        binding.addRequestPermissionsResultListener { requestCode, permissions, grantResults ->
            Pointr.getPointr()?.permissionManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            false
        }
        // Each handler gets the activity, so stream handlers can only be attached here and not in
        // onAttachedToEngine.
        stateEventChannel.setStreamHandler(StateEventHandler(binding.activity))
        mapStateEventHandler = MapStateEventHandler(binding.activity)
        mapEventStateChannel.setStreamHandler(mapStateEventHandler)
        mapExitButtonEventHandler = MapExitButtonEventHandler(binding.activity)
        exitButtonEventChannel.setStreamHandler(mapExitButtonEventHandler)
        // The factory receives the same map state and exit button handlers that back the event
        // channels, so events from any created map view reach Dart through them.
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            PointrFlutterMapView.VIEW_TYPE_ID,
            PointrFlutterMapViewFactory(
                binding.activity,
                flutterPluginBinding.binaryMessenger,
                mapStateEventHandler,
                mapExitButtonEventHandler
            )
        )

        // Two separate handler instances keep broadcast and listen states apart even though both
        // sides share one Pusher client.
        broadcastLocationSharingStateHandler = LocationSharingEventHandler(binding.activity)
        broadcastLocationSharingStateChannel.setStreamHandler(broadcastLocationSharingStateHandler)
        listenLocationSharingStateHandler = LocationSharingEventHandler(binding.activity)
        listenLocationSharingStateChannel.setStreamHandler(listenLocationSharingStateHandler)
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    /**
     * Only the state stream handler is cleared; the activity reference and other handlers are
     * kept.
     */
    override fun onDetachedFromActivity() {
        stateEventChannel.setStreamHandler(null)
    }

    /**
     * Once WhileInUse is granted it requests always and removes itself, so it escalates once; any
     * other granted state leaves it registered.
     */
    private class PermissionManagerListenerForAlways(private val permissionManager: PermissionManager, private val activity: Activity) : PermissionManager.Listener {
        override fun onLocationPermissionGranted(state: LocationPermissionState) {
            if (state == LocationPermissionState.WhileInUse) {
                permissionManager.requestLocationPermissionForAlways(activity, REQUEST_CODE_IN_USE)
                permissionManager.removeListener(this)
            }
        }
    }

    companion object {
        /**
         * Interval handed to DebounceLauncher for sharing; at 3000 ms a moving device sends at
         * most about twenty locations per minute if each interval fires once.
         */
        const val LOCATION_SHARING_FREQUENCY_MILLIS: Long = 3000
        /**
         * Request codes passed to the permission manager with each prompt; results come back
         * through onRequestPermissionsResult with the same code.
         */
        private const val REQUEST_CODE_IN_USE: Int = 22
        private const val REQUEST_CODE_ALWAYS: Int = 23
        private const val REQUEST_CODE_GENERAL: Int = 21
        /**
         * Pusher's subscribePrivate requires the private- prefix, which this prefix supplies for
         * every channel name built from it.
         */
        private const val PUSHER_PRIVATE_LOCATION_SHARING_CHANNEL_PREFIX: String = "private-pointr-location-sharing"
        /**
         * Pusher client events must start with client- and need a private or presence channel,
         * which the private channel names satisfy.
         */
        const val PUSHER_CLIENT_LOCATION_SHARING_EVENT_NAME: String = "client-broadcast-location";
        const val PUSHER_LOCATION_SHARING_EVENT_NAME: String = "broadcast-location";
        /**
         * The method names below must match the strings the Dart side sends, since onMethodCall
         * dispatches on them.
         */
        const val CHANNEL_NAME = "za.co.obvelin.plugins/pointr_flutter"
        const val METHOD_INIT = "init"
        const val METHOD_INIT_AND_START = "initAndStart"
        const val METHOD_START = "start"
        const val METHOD_STOP = "stop"
        const val METHOD_GET_STATE = "getState"
        const val METHOD_START_LOCATION_SHARING = "startLocationSharing"
        const val METHOD_GET_LOCATION_SHARING_STATE = "getLocationSharingState"
        const val METHOD_STOP_LOCATION_SHARING = "stopLocationSharing"
        const val METHOD_START_LOCATION_LISTENING = "startLocationListening"
        const val METHOD_GET_LOCATION_LISTENING_STATE = "getLocationListeningState"
        const val METHOD_STOP_LOCATION_LISTENING = "stopLocationListening"
        const val METHOD_VERSION = "version"
        const val REQUEST_LOCATION_PERMISSION_IN_USE = "requestLocationPermissionForWhileInUse"
        const val REQUEST_LOCATION_PERMISSION_ALWAYS = "requestLocationPermissionForAlways"
        const val HAS_LOCATION_PERMISSION_ALWAYS = "hasLocationPermissionAlways"
        const val HAS_LOCATION_PERMISSION_ALWAYS_OR_IN_USE = "hasLocationPermissionAlwaysOrWhileInUse"
        const val HAS_BLUETOOTH_PERMISSION = "hasBluetoothPermission"
        const val REQUEST_BLUETOOTH_PERMISSION = "requestBluetoothPermission"
        const val METHOD_REQUEST_LOCATION_ALWAYS_IF_NOT_GRANTED = "requestLocationAlwaysIfNotGranted"
        /**
         * Event channel names for the state stream and the two location-sharing state streams,
         * matched by name on the Dart side.
         */
        const val EVENT_STATE_NAME = "za.co.obvelin.plugins/pointr_flutter/events/state"
        const val EVENT_LOCATION_BROADCAST_STATE_NAME = "za.co.obvelin.plugins/pointr_flutter/events/location-sharing-broadcast-state"
        const val EVENT_LOCATION_LISTEN_STATE_NAME = "za.co.obvelin.plugins/pointr_flutter/events/location-sharing-listen-state"
    }
}
