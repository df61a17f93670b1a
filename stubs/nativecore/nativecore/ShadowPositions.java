// Native core stand-in: the user's position. Tests and tries feed positions through NativeCore
// (feedPosition, fadePosition, losePosition); the GPS locations that the SDK's GPS client hands
// in become positions outdoors while no indoor position is active. Each position goes to
// PositionManager's listeners as a CalculatedLocation (with a level change when the level
// changes) and moves the path sessions on. The client's geofence events are kept in
// NativeCore.geofenceEvents.
package nativecore;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.CalculatedLocation.HeadingAccuracyClass;
import com.brabevel.core.positioning.model.CalculatedLocation.LocationState;
import com.brabevel.core.util.CppSharedPtr;
import java.util.List;
import java.util.Map;
import nativecore.Native.NBuilding;
import nativecore.Native.NLevel;
import nativecore.Native.NLocation;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ShadowPositions {
    private ShadowPositions() {
    }

    private static PositionManager positionManager() {
        Pointr pointr = Pointr.getPointr();
        return pointr == null ? null : pointr.getPositionManager();
    }

    private static void call(PositionManager manager, String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(manager, method, parameters);
    }

    /** The site whose box holds the point, if any. */
    private static NSite siteAt(double lat, double lon) {
        for (NSite site : NativeCore.sites()) {
            double[] b = site.bbox;
            if (b != null && lat <= b[0] && lon <= b[1] && lat >= b[2] && lon >= b[3]) return site;
        }
        return null;
    }

    /** A position on the building's level, or outdoors when the building is null or unknown. */
    static void feed(double lat, double lon, Integer buildingId, Integer levelIndex) {
        NBuilding building = null;
        for (NSite site : NativeCore.sites()) if (buildingId != null && building == null) building = site.building(buildingId);
        NLevel level = building == null || levelIndex == null ? null : building.level(levelIndex);
        if (level == null) report(new NLocation(lat, lon, siteAt(lat, lon), null, null));
        else report(new NLocation(lat, lon, building.site, building, level));
    }

    private static void report(NLocation where) {
        PositionManager manager = positionManager();
        if (manager == null) return;
        CalculatedLocation previous = manager.getCurrentCalculatedLocation();
        boolean valid = where.level != null;
        CalculatedLocation location = new CalculatedLocation(where.ptr(), where.lat, where.lon, valid ? where.level.level : null,
                LocationState.ACTIVE, valid, valid ? HeadingAccuracyClass.HIGH : HeadingAccuracyClass.LOW);
        call(manager, "onCalculatedLocation", ClassParameter.from(CalculatedLocation.class, location));
        if (valid && (previous == null || previous.getLevel() != location.getLevel())) {
            call(manager, "onLevelChange", ClassParameter.from(Level.class, location.getLevel()));
        }
        ShadowRoutes.advance(location);
    }

    /** The current position, again, as fading. */
    static void fade() {
        PositionManager manager = positionManager();
        CalculatedLocation current = manager == null ? null : manager.getCurrentCalculatedLocation();
        if (current == null) return;
        CalculatedLocation fading = new CalculatedLocation(current.getCppSharedPtr(), current.getLat(), current.getLon(),
                current.getLevel(), LocationState.FADING, current.isValid(), current.getHeadingAccuracyClass());
        call(manager, "onCalculatedLocation", ClassParameter.from(CalculatedLocation.class, fading));
        call(manager, "onPositionIsFading");
    }

    static void lose() {
        PositionManager manager = positionManager();
        if (manager == null) return;
        call(manager, "onPositionIsLost");
        ShadowRoutes.pause();
    }

    @Implements(className = "com.brabevel.core.positioning.internal.gps.PTRGpsLocationProviderClient")
    public static class ShadowGpsLocationProviderClient {
        @Implementation
        protected void onGpsLocationReceived0(CppSharedPtr r, android.location.Location location) {
            PositionManager manager = positionManager();
            CalculatedLocation current = manager == null ? null : manager.getCurrentCalculatedLocation();
            if (current != null && current.isValid() && current.getState() == LocationState.ACTIVE) return;
            feed(location.getLatitude(), location.getLongitude(), null, null);
        }

        @Implementation
        protected void onGeofenceEvent0(CppSharedPtr r, List<String> geofenceIds, int geofenceTransition) {
            NativeCore.geofenceEvents.add(Map.of("ids", List.copyOf(geofenceIds), "transition", geofenceTransition));
        }
    }
}
