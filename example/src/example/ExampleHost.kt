/*
 * Plays a Flutter app's part against the plugin so that its calls and events can be scripted.
 * Construction order matters: content providers come first, then the activity, then the plugin
 * attached to the engine binding and the activity, then listeners on every stream. Each script
 * line becomes a channel call or a wait, and the main looper is drained after every line.
 */
package example

import android.view.ViewGroup
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import za.co.obvelin.pointr_flutter.PointrFlutterPlugin
import za.co.obvelin.pointr_flutter.view.PointrFlutterMapView

/**
 * The Flutter host's part, under Robolectric: a FlutterFragmentActivity with the plugin attached
 * to the engine and the activity, every event stream listened to. [run] takes a script of calls,
 * one a line, and prints each answer and event as it comes:
 *   plugin <method> <json arguments>
 *   map create <json creation params>
 *   map <method> <json arguments>
 *   wait <milliseconds>
 */
class ExampleHost(private val out: (String) -> Unit = ::println) {
    /**
     * Kotlin runs this block before the property initializers below it, so the manifest's content
     * providers exist before the activity is built.
     */
    init {
        installContentProviders()
    }

    /**
     * setup() takes the activity through create, start and resume, so it is ready when the plugin
     * is attached to it.
     */
    val activity: FlutterFragmentActivity = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
    val messenger = BinaryMessenger()
    private val registry = PlatformViewRegistry()
    val plugin = PointrFlutterPlugin()
    private var nextViewId = 0
    /**
     * Stays -1 until a map is created, so map lines before any create go to the channel ending in
     * _-1.
     */
    private var mapViewId = -1
    val mapViews = mutableListOf<PlatformView>()

    init {
        // The plugin is attached to the engine before the activity, which is the order Flutter
        // uses.
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity(activity.pluginBinding)
        // The streams are listened to from the start, so events sent during the first script line
        // are printed.
        STREAMS.keys.forEach(::listen)
    }

    fun run(script: String) {
        script.lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::runLine)
    }

    fun runLine(line: String) {
        // limit = 3 keeps the JSON whole even when it has spaces: "map setZoom {"zoom": 3}" splits
        // into map, setZoom and {"zoom": 3}. A line with no third part gets an empty argument map.
        val parts = line.split(Regex("\\s+"), limit = 3)
        val arguments = parts.getOrNull(2)?.let { toMap(JSONObject(it)) } ?: emptyMap<String, Any?>()
        when (parts[0]) {
            "wait" -> ShadowLooper.idleMainLooper(parts[1].toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            "plugin" -> {
                call(PointrFlutterPlugin.CHANNEL_NAME, "plugin", parts[1], arguments)
                // A Dart app subscribes to the state stream once the SDK exists.
                if (parts[1].startsWith("init")) listen(PointrFlutterPlugin.EVENT_STATE_NAME)
            }
            "map" -> if (parts[1] == "create") createMap(arguments) else
                call("${PointrFlutterMapView.CHANNEL_NAME}_$mapViewId", "map", parts[1], arguments)
            else -> out("unknown line: $line")
        }
        // Runs whatever the line posted to the main looper, so its answers and events print before
        // the next line.
        ShadowLooper.idleMainLooper()
    }

    private fun createMap(arguments: Map<String, Any?>) {
        // The id is taken before the factory runs, so a failed create still uses up an id.
        val viewId = nextViewId++
        val factory = registry.getFactory(PointrFlutterMapView.VIEW_TYPE_ID)
        try {
            val view = factory.create(activity, viewId, arguments)
            mapViews.add(view)
            // Set only on success, so map lines keep going to the last view that was created.
            mapViewId = viewId
            val surface = activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!.requireView() as ViewGroup
            surface.addView(view.view)
            out("map create -> view $viewId")
        } catch (e: RuntimeException) {
            out("map create -> exception ${e.javaClass.simpleName} ${e.message}")
        }
    }

    private fun call(channel: String, prefix: String, method: String, arguments: Map<String, Any?>) {
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = out("$prefix $method -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("$prefix $method -> error $errorCode $errorMessage")
            override fun notImplemented() = out("$prefix $method -> notImplemented")
        }
        // A false return from invokeMethod is printed as "no channel" with the channel's name.
        if (!messenger.invokeMethod(channel, MethodCall(method, arguments), result)) out("$prefix $method -> no channel $channel")
    }

    private fun listen(channel: String) {
        messenger.listen(channel, EventChannel.EventSink { out("event ${STREAMS[channel]} $it") })
    }

    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { toValue(json.get(it)) }

    /**
     * Turns org.json values into plain Kotlin ones, recursively: JSONObject.NULL becomes null,
     * objects become maps and arrays become lists, so {"a":[1,{"b":null}]} becomes {a=[1,
     * {b=null}]}.
     */
    private fun toValue(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        else -> value
    }

    companion object {
        /** What Android does when the app starts: it creates the content providers of the manifest. */
        @Suppress("UNCHECKED_CAST")
        fun installContentProviders() {
            // Reads the app's own package with GET_PROVIDERS. providers is null when the manifest
            // declares none, and then nothing is set up.
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers?.forEach {
                Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority)
            }
        }

        val STREAMS = mapOf(
            PointrFlutterPlugin.EVENT_STATE_NAME to "state",
            PointrFlutterPlugin.EVENT_LOCATION_BROADCAST_STATE_NAME to "sharing",
            PointrFlutterPlugin.EVENT_LOCATION_LISTEN_STATE_NAME to "listening",
            PointrFlutterMapView.CHANNEL_EVENT_MAP_STATE_NAME to "map-state",
            PointrFlutterMapView.CHANNEL_EVENT_MAP_EXIT_BUTTON to "map-exit"
        )
    }
}
