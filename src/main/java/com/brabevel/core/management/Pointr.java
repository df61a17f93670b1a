/*
 * Builds one native core from the licence key and environment and hands that single handle to
 * every manager, so they all share one core. start lazily creates the network coordinator and
 * starts it before the core, and stop stops them in the same order. The core reports progress
 * through onStateChanged, which stores the state and fans it out. The instance is published in a
 * volatile static, so getPointr reads it without the lock that with() holds.
 */
package com.brabevel.core.management;

import android.content.Context;
import com.brabevel.GpsLocationProvider;
import com.brabevel.NetworkProxy;
import com.brabevel.core.analytics.AnalyticsManager;
import com.brabevel.core.ar.ArController;
import com.brabevel.core.analytics.AnalyticsManagerImpl;
import com.brabevel.core.connectivity.NetworkCoordinator;
import com.brabevel.core.featuretype.FeatureTypeCoordinator;
import com.brabevel.core.graph.GraphManager;
import com.brabevel.core.graph.impl.GraphManagerImpl;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.PTRParams;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.obstacle.ObstacleManager;
import com.brabevel.core.obstacle.impl.ObstacleManagerImpl;
import com.brabevel.core.pathfinding.PathManager;
import com.brabevel.core.pathfinding.PathManagerImpl;
import com.brabevel.core.positioning.internal.gps.PTRGpsLocationProviderClient;
import com.brabevel.core.util.CppSharedPtr;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point: {@link #with} creates the one instance, {@link #start} hands the licence
 * key to the core, which validates it and reports each new state to the listeners.
 */
public class Pointr {
    /**
     * The core reports states as numbers that onStateChanged uses as ordinals here, so reordering
     * or inserting a constant changes which state a number means.
     */
    public enum State {
        OFF, VALIDATING, FAILED_VALIDATION, REGISTERING, FAILED_REGISTRATION, CONFIGURING, NO_INTERNET, RUNNING,
        FAILED_INVALID_DEEPLINK_URL
    }

    static {
        // Runs when the class loads, so the native methods bind before the first constructor call.
        System.loadLibrary("multiplatform");
    }

    /** The instance that {@link #with} created, or null before it. */
    public static volatile Pointr pointr;

    /**
     * Always the application context, since with() passes getApplicationContext(), so the
     * long-lived instance holds no activity.
     */
    private final Context context;
    private final PTRParams params;
    private final CppSharedPtr cppSharedPtr;
    /**
     * Copy-on-write because onStateChanged iterates it while other threads may add or remove
     * listeners.
     */
    private final List<PointrListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as OFF and changes only in onStateChanged; volatile so that getState on any thread
     * sees the latest value.
     */
    private volatile State state = State.OFF;
    private final PermissionManager permissionManager;
    private final PositionManager positionManager;
    private final ArController arController;
    private final ConfigurationManager configurationManager;
    private final PoiManager poiManager;
    private final DataManager dataManager;
    private final SiteManager siteManager;
    private final AnalyticsManager analyticsManager;
    private final GraphManager graphManager;
    private final ObstacleManager obstacleManager;
    private final FeatureTypeCoordinator featureTypeCoordinator;
    private final PathManager pathManager;
    /**
     * Not final: it is created by the first start, under the instance lock.
     */
    private NetworkCoordinator networkCoordinator;

    private Pointr(Context context, PTRParams params) {
        this.context = context;
        this.params = params;
        // Set before the core and managers are built, so every later step logs at the configured
        // level.
        Plog.setLogLevel(params.getLogLevel());
        // The environment goes by its constant's name, for example PROD as the text PROD.
        cppSharedPtr = create0(params.getLicenseKey(), params.getEnvironment().name());
        permissionManager = new PermissionManager(context);
        positionManager = new PositionManager();
        arController = new ArController(cppSharedPtr);
        configurationManager = new ConfigurationManager();
        poiManager = new PoiManagerImpl(cppSharedPtr);
        dataManager = new DataManagerImpl(cppSharedPtr);
        siteManager = new SiteManagerImpl(cppSharedPtr);
        analyticsManager = new AnalyticsManagerImpl(cppSharedPtr);
        graphManager = new GraphManagerImpl(cppSharedPtr);
        obstacleManager = new ObstacleManagerImpl(cppSharedPtr);
        featureTypeCoordinator = new FeatureTypeCoordinator(cppSharedPtr);
        pathManager = new PathManagerImpl(cppSharedPtr);
        // GPS runs with positioning: it starts when the SDK runs and stops when it turns off.
        listeners.add(new PTRGpsLocationProviderClient(cppSharedPtr, new GpsLocationProvider(context, permissionManager),
                configurationManager));
    }

    public static Pointr getPointr() {
        return pointr;
    }

    /** Creates the SDK instance on first call; later calls return the same instance. */
    public static synchronized Pointr with(Context context, PTRParams params) {
        // Later calls ignore their arguments, so the first context and params stay in force.
        if (pointr == null) {
            pointr = new Pointr(context.getApplicationContext(), params);
        }
        return pointr;
    }

    public Context getContext() {
        return context;
    }

    public CppSharedPtr getCppSharedPtr() {
        return cppSharedPtr;
    }

    public State getState() {
        return state;
    }

    /** Starts the SDK: the core validates the licence key, then registers and configures. */
    public void start() {
        Plog.i("Pointr starting");
        synchronized (this) {
            // The lock makes repeated or concurrent starts share one coordinator.
            if (networkCoordinator == null) networkCoordinator = new NetworkCoordinator(cppSharedPtr, new NetworkProxy(context));
        }
        networkCoordinator.start();
        start0(cppSharedPtr);
    }

    public void stop() {
        Plog.i("Pointr stopping");
        // A stop before any start skips the coordinator and still stops the core.
        if (networkCoordinator != null) networkCoordinator.stop();
        stop0(cppSharedPtr);
    }

    public void addListener(PointrListener listener) {
        // A listener already present is not added again, so it hears each state once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PointrListener listener) {
        listeners.remove(listener);
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public PositionManager getPositionManager() {
        return positionManager;
    }

    public ArController getArController() {
        return arController;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public SiteManager getSiteManager() {
        return siteManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public GraphManager getGraphManager() {
        return graphManager;
    }

    public ObstacleManager getObstacleManager() {
        return obstacleManager;
    }

    public FeatureTypeCoordinator getFeatureTypeCoordinator() {
        return featureTypeCoordinator;
    }

    public PathManager getPathManager() {
        return pathManager;
    }

    /** Called by the core whenever its state changes. */
    private void onStateChanged(int newState) {
        // The number is an ordinal: 7 gives RUNNING, and a number outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        State value = State.values()[newState];
        // Repeats of the current state are dropped, so listeners hear only changes.
        if (value == state) return;
        state = value;
        Plog.i("Pointr state: " + value);
        for (PointrListener listener : listeners) {
            listener.onStateUpdated(value);
        }
    }

    private native CppSharedPtr create0(String licenseKey, String environment);

    private native void start0(CppSharedPtr cppSharedPtr);

    private native void stop0(CppSharedPtr cppSharedPtr);
}
