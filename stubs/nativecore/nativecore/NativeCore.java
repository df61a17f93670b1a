// Stand-in for the SDK's native core (library "multiplatform"): it keeps the objects that the
// Kotlin and Java side hold as CppSharedPtr handles, the SDK's state, the content, the
// listeners that the SDK registered, and the analytics events it was given. Its shadows
// (Shadow*.java) give the native functions their bodies.
package nativecore;

import com.brabevel.core.featuretype.FeatureTypeCoordinator;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.SiteManager;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import nativecore.Native.NPoi;
import nativecore.Native.NSite;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class NativeCore {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final Map<Long, Object> listeners = new ConcurrentHashMap<>();
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static volatile Content content = Content.parse("{}");
    /** The analytics events that the SDK handed to the core, oldest first. */
    public static final List<Map<String, Object>> analyticsEvents = new CopyOnWriteArrayList<>();
    /** The GPS geofence events that the SDK handed to the core: ids and transition. */
    public static final List<Map<String, Object>> geofenceEvents = new CopyOnWriteArrayList<>();
    /** Whether the SDK last told the core that a network is available; null before it did. */
    public static volatile Boolean hasInternet;
    static volatile Object networkService;

    private NativeCore() {
    }

    /** Keeps a native object and gives out its handle. */
    public static CppSharedPtr handle(Object object) {
        long pointer = nextPointer.getAndIncrement();
        objects.put(pointer, object);
        return new CppSharedPtr(pointer);
    }

    @SuppressWarnings("unchecked")
    public static <T> T object(CppSharedPtr pointer) {
        return pointer == null ? null : (T) objects.get(pointer.get());
    }

    static Content content() {
        return content;
    }

    static boolean running() {
        Pointr pointr = Pointr.getPointr();
        return pointr != null && pointr.getState() == Pointr.State.RUNNING;
    }

    /** The content's sites, when the core runs; none otherwise. */
    static List<NSite> sites() {
        return running() ? content.sites : Collections.emptyList();
    }

    static NSite site(int id) {
        for (NSite site : sites()) if (site.id == id) return site;
        return null;
    }

    static List<NPoi> allPois() {
        List<NPoi> pois = new ArrayList<>();
        for (NSite site : sites()) pois.addAll(site.pois);
        return pois;
    }

    static CppSharedPtr addListener(Object listener) {
        CppSharedPtr ptr = handle(listener);
        listeners.put(ptr.get(), listener);
        return ptr;
    }

    static void removeListener(CppSharedPtr ptr) {
        listeners.remove(ptr.get());
    }

    /** Calls each registered listener of the given type. */
    static <T> void tell(Class<T> type, Consumer<T> call) {
        for (Object listener : listeners.values()) if (type.isInstance(listener)) call.accept(type.cast(listener));
    }

    /** Reports a new SDK state to the Java side, as the core's state callback does. */
    static void reportState(Pointr pointr, Pointr.State state) {
        ReflectionHelpers.callInstanceMethod(pointr, "onStateChanged", ClassParameter.from(int.class, state.ordinal()));
    }

    /** For tests and tries only: see {@link #runBehindLicenceCheck(String)}, with no content. */
    public static void runBehindLicenceCheck() {
        runBehindLicenceCheck("{}");
    }

    /**
     * For tests and tries only, behind the licence check: the licence is refused, and this loads
     * the content file (JSON) and sets the core running as though it had been accepted.
     */
    public static void runBehindLicenceCheck(String contentJson) {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) throw new IllegalStateException("Pointr.with has not been called");
        content = Content.parse(contentJson);
        reportState(pointr, Pointr.State.CONFIGURING);
        reportState(pointr, Pointr.State.RUNNING);
        tell(SiteManager.Listener.class, SiteManager.Listener::onSiteManagerDataChanged);
        tell(FeatureTypeCoordinator.Listener.class, FeatureTypeCoordinator.Listener::onFeatureTypeCoordinatorFeatureTypesChanged);
    }

    /**
     * For tests and tries only: the user's position, as the core calculates it, on the level of
     * the building, or outdoors when buildingId is null or unknown.
     */
    public static void feedPosition(double lat, double lon, Integer buildingId, Integer levelIndex) {
        ShadowPositions.feed(lat, lon, buildingId, levelIndex);
    }

    /** For tests and tries only: the position fades. */
    public static void fadePosition() {
        ShadowPositions.fade();
    }

    /** For tests and tries only: the position is lost. */
    public static void losePosition() {
        ShadowPositions.lose();
    }

    /** For tests: turns the SDK off, then forgets it, the content and every native object. */
    public static void reset() {
        Pointr pointr = Pointr.getPointr();
        if (pointr != null) reportState(pointr, Pointr.State.OFF);
        Pointr.pointr = null;
        objects.clear();
        listeners.clear();
        analyticsEvents.clear();
        geofenceEvents.clear();
        hasInternet = null;
        networkService = null;
        ShadowRoutes.reset();
        content = Content.parse("{}");
    }
}
