// Native core stand-in: the POI manager's look-ups, lists, search and categories over the
// content. A site, building or level that the running core does not hold gives no container.
package nativecore;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.poi.models.PoiCategory;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import nativecore.Native.Geo;
import nativecore.Native.NBuilding;
import nativecore.Native.NCategory;
import nativecore.Native.NContainer;
import nativecore.Native.NLevel;
import nativecore.Native.NLocation;
import nativecore.Native.NPoi;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brabevel.core.management.PoiManagerImpl")
public class ShadowPoiManagerImpl {
    private static NSite site(CppSharedPtr ptr) {
        NSite site = NativeCore.object(ptr);
        return site != null && NativeCore.sites().contains(site) ? site : null;
    }

    private static NBuilding building(CppSharedPtr ptr) {
        NBuilding building = NativeCore.object(ptr);
        return building != null && site(building.site.ptr()) != null ? building : null;
    }

    private static NLevel level(CppSharedPtr ptr) {
        NLevel level = NativeCore.object(ptr);
        return level != null && building(level.building.ptr()) != null ? level : null;
    }

    private static List<NPoi> pois(NSite site, Predicate<NPoi> filter) {
        List<NPoi> pois = new ArrayList<>();
        for (NPoi poi : site.pois) if (filter.test(poi)) pois.add(poi);
        return pois;
    }

    private static Predicate<NPoi> ofTypes(List<String> types) {
        return poi -> types == null || types.isEmpty() || types.contains(poi.typeCode);
    }

    private static Predicate<NPoi> named(String name) {
        return poi -> poi.name.equalsIgnoreCase(name);
    }

    private static CppSharedPtr container(List<NPoi> pois, boolean sortByProximity) {
        CalculatedLocation user = Pointr.getPointr() == null ? null : Pointr.getPointr().getPositionManager().getCurrentCalculatedLocation();
        if (sortByProximity && user != null && user.isGeoValid()) {
            pois.sort(Comparator.comparingDouble(p -> Geo.distance(user.getLat(), user.getLon(), p.location.lat, p.location.lon)));
        }
        return new NContainer(pois).ptr();
    }

    private static CppSharedPtr inSite(CppSharedPtr site, Predicate<NPoi> filter, boolean sort) {
        NSite s = site(site);
        return s == null ? null : container(pois(s, filter), sort);
    }

    private static CppSharedPtr inBuilding(CppSharedPtr building, Predicate<NPoi> filter, boolean sort) {
        NBuilding b = building(building);
        return b == null ? null : container(pois(b.site, filter.and(p -> p.location.building == b)), sort);
    }

    private static CppSharedPtr onLevel(CppSharedPtr level, Predicate<NPoi> filter, boolean sort) {
        NLevel l = level(level);
        return l == null ? null : container(pois(l.building.site, filter.and(p -> p.location.level == l)), sort);
    }

    @Implementation protected List<String> getAllPoiTypes0(CppSharedPtr r, CppSharedPtr site) {
        Set<String> types = new LinkedHashSet<>();
        NSite s = site(site);
        if (s != null) for (NPoi poi : s.pois) types.add(poi.typeCode);
        return new ArrayList<>(types);
    }

    @Implementation protected List<PoiCategory> getCategories0(CppSharedPtr r) {
        List<PoiCategory> categories = new ArrayList<>();
        for (NSite site : NativeCore.sites()) for (NCategory c : site.categories) categories.add(new PoiCategory(c.ptr()));
        return categories;
    }

    /** The categories that have a POI in the building. */
    @Implementation protected List<PoiCategory> getCategories1(CppSharedPtr r, CppSharedPtr building) {
        List<PoiCategory> categories = new ArrayList<>();
        NBuilding b = building(building);
        if (b != null) for (NCategory c : b.site.categories) {
            if (!pois(b.site, p -> p.location.building == b && c.typeCodes.contains(p.typeCode)).isEmpty()) categories.add(new PoiCategory(c.ptr()));
        }
        return categories;
    }

    @Implementation protected CppSharedPtr getPoiWithExternalIdentifier0(CppSharedPtr r, CppSharedPtr site, String eid) {
        NSite s = site(site);
        if (s != null) for (NPoi poi : s.pois) if (poi.eid.equals(eid)) return poi.ptr();
        return null;
    }

    @Implementation protected CppSharedPtr getPoiWithIdentifier0(CppSharedPtr r, CppSharedPtr site, String id) {
        NSite s = site(site);
        if (s != null) for (NPoi poi : s.pois) if (poi.id.equals(id)) return poi.ptr();
        return null;
    }

    @Implementation protected CppSharedPtr getPoisForSite0(CppSharedPtr r, CppSharedPtr site, List<String> types) { return inSite(site, ofTypes(types), false); }
    @Implementation protected CppSharedPtr getPoisForSiteWithShouldSortByProximity0(CppSharedPtr r, CppSharedPtr site, List<String> types, boolean sort) { return inSite(site, ofTypes(types), sort); }
    @Implementation protected CppSharedPtr getPoisForSiteWithName0(CppSharedPtr r, CppSharedPtr site, String name) { return inSite(site, named(name), false); }
    @Implementation protected CppSharedPtr getPoisForBuilding0(CppSharedPtr r, CppSharedPtr building, List<String> types) { return inBuilding(building, ofTypes(types), false); }
    @Implementation protected CppSharedPtr getPoisForBuildingWithShouldSortByProximity0(CppSharedPtr r, CppSharedPtr building, List<String> types, boolean sort) { return inBuilding(building, ofTypes(types), sort); }
    @Implementation protected CppSharedPtr getPoisForBuildingWithName0(CppSharedPtr r, CppSharedPtr building, String name) { return inBuilding(building, named(name), false); }
    @Implementation protected CppSharedPtr getPoisForLevel0(CppSharedPtr r, CppSharedPtr level, List<String> types) { return onLevel(level, ofTypes(types), false); }
    @Implementation protected CppSharedPtr getPoisForLevelWithShouldSortByProximity0(CppSharedPtr r, CppSharedPtr level, List<String> types, boolean sort) { return onLevel(level, ofTypes(types), sort); }
    @Implementation protected CppSharedPtr getPoisForLevelWithName0(CppSharedPtr r, CppSharedPtr level, String name) { return onLevel(level, named(name), false); }

    /** The POIs of the site, and of the building when one is given, whose type the category holds. */
    @Implementation protected List<Poi> getPoisForCategory0(CppSharedPtr r, CppSharedPtr site, CppSharedPtr building, CppSharedPtr category) {
        List<Poi> result = new ArrayList<>();
        NSite s = site(site);
        NBuilding b = building == null ? null : building(building);
        NCategory c = NativeCore.object(category);
        if (s == null || c == null) return result;
        for (NPoi poi : pois(s, p -> c.typeCodes.contains(p.typeCode) && (b == null || p.location.building == b))) result.add(new Poi(poi.ptr()));
        return result;
    }

    /**
     * Text search: a POI matches when its name, a keyword or its type contains the text (case
     * ignored). Names that start with the text come first, then other name matches, then the rest.
     */
    static List<NPoi> search(List<NPoi> pois, String text) {
        String query = text.trim().toLowerCase(Locale.ROOT);
        List<NPoi> result = new ArrayList<>();
        if (query.isEmpty()) return result;
        for (NPoi poi : pois) {
            boolean keyword = false;
            for (String k : poi.keywords) keyword |= k.toLowerCase(Locale.ROOT).contains(query);
            if (poi.name.toLowerCase(Locale.ROOT).contains(query) || keyword || poi.typeCode.toLowerCase(Locale.ROOT).contains(query)) result.add(poi);
        }
        result.sort(Comparator.comparingInt(p -> {
            String name = p.name.toLowerCase(Locale.ROOT);
            return name.startsWith(query) ? 0 : name.contains(query) ? 1 : 2;
        }));
        return result;
    }

    @Implementation protected CppSharedPtr searchPoisInSite0(CppSharedPtr r, CppSharedPtr site, String text, List<String> types) {
        NSite s = site(site);
        return new NContainer(s == null ? new ArrayList<>() : search(pois(s, ofTypes(types)), text)).ptr();
    }

    @Implementation protected CppSharedPtr searchPoisInBuilding0(CppSharedPtr r, CppSharedPtr building, String text, List<String> types) {
        NBuilding b = building(building);
        return new NContainer(b == null ? new ArrayList<>() : search(pois(b.site, ofTypes(types).and(p -> p.location.building == b)), text)).ptr();
    }

    /** The POI of the location's site (all sites when it has none) that lies farthest from it. */
    @Implementation protected CppSharedPtr getFarthestPoi0(CppSharedPtr r, CppSharedPtr locationAware) {
        NLocation from = ShadowLocationAware.nativeLocation(locationAware);
        if (from == null) return null;
        NPoi farthest = null;
        double max = -1;
        for (NPoi poi : from.site == null ? NativeCore.allPois() : from.site.pois) {
            double d = from.distanceTo(poi.location);
            if (d > max) {
                max = d;
                farthest = poi;
            }
        }
        return farthest == null ? null : farthest.ptr();
    }

    @Implementation protected boolean hasContentForSite0(CppSharedPtr r, int siteId) {
        NSite site = NativeCore.site(siteId);
        return site != null && !site.pois.isEmpty();
    }

    @Implementation protected CppSharedPtr registerListener(CppSharedPtr r, PoiManager.Listener listener) { return NativeCore.addListener(listener); }
    @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
}
