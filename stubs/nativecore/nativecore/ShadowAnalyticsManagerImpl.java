// Native core stand-in: analytics events are kept in NativeCore.analyticsEvents, with the site,
// building, level and POI that they name.
package nativecore;

import com.brabevel.core.util.CppSharedPtr;
import java.util.LinkedHashMap;
import java.util.Map;
import nativecore.Native.NFeature;
import nativecore.Native.NLocation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brabevel.core.analytics.AnalyticsManagerImpl")
public class ShadowAnalyticsManagerImpl {
    private static Map<String, Object> event(String name, Object... fields) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", name);
        for (int i = 0; i < fields.length; i += 2) if (fields[i + 1] != null) event.put((String) fields[i], fields[i + 1]);
        NativeCore.analyticsEvents.add(event);
        return event;
    }

    /** The POI's or location's id, site, building and level under the given prefix. */
    private static void place(Map<String, Object> event, String prefix, CppSharedPtr ptr) {
        Object object = NativeCore.object(ptr);
        if (object == null) return;
        if (object instanceof NFeature) event.put(prefix, ((NFeature) object).id);
        NLocation location = ShadowLocationAware.nativeLocation(ptr);
        if (location == null) return;
        if (location.site != null) event.put(prefix + "Site", location.site.id);
        if (location.building != null) event.put(prefix + "Building", location.building.id);
        if (location.level != null) event.put(prefix + "Level", location.level.index);
    }

    @Implementation protected void addBannerDismissedEvent0(CppSharedPtr p, String appName) { event("bannerDismissed", "appName", appName); }
    @Implementation protected void addBannerTappedEvent0(CppSharedPtr p, String appName) { event("bannerTapped", "appName", appName); }
    @Implementation protected void addSDKUseEvent0(CppSharedPtr p) { event("sdkUse"); }

    @Implementation protected void addQuickAccessEvent0(CppSharedPtr p, int actionStatus, String category, int resultCount) {
        event("quickAccess", "actionStatus", actionStatus, "category", category, "resultCount", resultCount);
    }

    @Implementation protected void addPoiInteractionEvent0(CppSharedPtr p, CppSharedPtr poi, int action, int origin) {
        place(event("poiInteraction", "action", action, "origin", origin), "poi", poi);
    }

    @Implementation protected void addPathSessionFailedToInitialise0(CppSharedPtr p, String error, CppSharedPtr start, CppSharedPtr destination) {
        Map<String, Object> event = event("pathSessionFailedToInitialise", "error", error);
        place(event, "start", start);
        place(event, "destination", destination);
    }

    @Implementation protected void addMapInteractionEvent0(CppSharedPtr p, int sid, int bid, int level) {
        event("mapInteraction", "site", sid, "building", bid, "level", level);
    }

    @Implementation protected void addGetDirectionsEvent0(CppSharedPtr p, String error, CppSharedPtr start, CppSharedPtr destination, CppSharedPtr path) {
        Map<String, Object> event = event("getDirections", "error", error, "hasPath", path != null);
        place(event, "start", start);
        place(event, "destination", destination);
    }

    @Implementation protected void addDisplayMapEvent0(CppSharedPtr p, int sid, int bid, int level, CppSharedPtr poi) {
        place(event("displayMap", "site", sid, "building", bid, "level", level), "poi", poi);
    }
}
