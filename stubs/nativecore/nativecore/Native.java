// Native core stand-in: the objects that the core holds for the content (sites, buildings,
// levels, locations, features and POIs, categories, containers) and the work done on them.
package nativecore;

import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Native {
    private Native() {
    }

    /** A native object with one handle for its lifetime. */
    abstract static class Obj {
        private CppSharedPtr ptr;

        synchronized CppSharedPtr ptr() {
            if (ptr == null) ptr = NativeCore.handle(this);
            return ptr;
        }
    }

    static final class NSite extends Obj {
        int id;
        String eid;
        String title;
        double[] bbox;
        final List<NBuilding> buildings = new ArrayList<>();
        final List<NPoi> pois = new ArrayList<>();
        final List<NCategory> categories = new ArrayList<>();
        final Map<String, Object> graph = new LinkedHashMap<>();
        int obstacles;
        boolean ready;
        Site site;

        NBuilding building(int id) {
            for (NBuilding b : buildings) if (b.id == id) return b;
            return null;
        }
    }

    static final class NBuilding extends Obj {
        int id;
        String eid;
        String title;
        double[] bbox;
        int defaultLevel;
        boolean outdoor;
        NSite site;
        final List<NLevel> levels = new ArrayList<>();
        Building building;

        NLevel level(int index) {
            for (NLevel l : levels) if (l.index == index) return l;
            return null;
        }
    }

    static final class NLevel extends Obj {
        int index;
        String title;
        String shortTitle;
        NBuilding building;
        Level level;
    }

    /** A point with the level, building and site it lies on, where known. */
    static final class NLocation extends Obj {
        final double lat;
        final double lon;
        final NSite site;
        final NBuilding building;
        final NLevel level;

        NLocation(double lat, double lon, NSite site, NBuilding building, NLevel level) {
            this.lat = lat;
            this.lon = lon;
            this.site = site;
            this.building = building;
            this.level = level;
        }

        private Location location;

        /** The SDK's Location of this point: one for its lifetime. */
        synchronized Location toLocation() {
            if (location == null) location = new Location(ptr(), lat, lon, level == null ? null : level.level,
                    building == null ? null : building.building, site == null ? null : site.site);
            return location;
        }

        double distanceTo(NLocation other) {
            return Geo.distance(lat, lon, other.lat, other.lon);
        }
    }

    /** A geometry, as GeoJSON. */
    static final class NGeometry extends Obj {
        final String json;
        double lat = Double.NaN;
        double lon = Double.NaN;

        NGeometry(String json) {
            this.json = json;
        }

        static NGeometry point(double lat, double lon) {
            NGeometry point = new NGeometry("{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat + "]}");
            point.lat = lat;
            point.lon = lon;
            return point;
        }

        /** The box around every coordinate of the GeoJSON: north, east, south, west. */
        double[] box() {
            double[] box = {-90, -180, 90, 180};
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\[\\s*(-?[0-9.eE+-]+)\\s*,\\s*(-?[0-9.eE+-]+)\\s*[],]").matcher(json);
            while (m.find()) {
                double x = Double.parseDouble(m.group(1)), y = Double.parseDouble(m.group(2));
                box[0] = Math.max(box[0], y);
                box[1] = Math.max(box[1], x);
                box[2] = Math.min(box[2], y);
                box[3] = Math.min(box[3], x);
            }
            return box;
        }
    }

    static class NFeature extends Obj {
        String id;
        String eid = "";
        String typeCode = "";
        NGeometry geometry;
        NLocation location;
        final Map<String, Object> attributes = new LinkedHashMap<>();
        final Map<String, Object> extraData = new LinkedHashMap<>();
    }

    static final class NPoi extends NFeature {
        String name = "";
        String description = "";
        List<String> keywords = new ArrayList<>();
        String imageUrl = "";
        String iconUrl = "";
        String logoUrl = "";
        float rating;
        float ratingMax;
        int ratingCount;
        String priceSign = "";
        int price;
        int priceMax;
        Object openHours;
        List<String> images = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<Object> buttons = new ArrayList<>();
    }

    static final class NCategory extends Obj {
        String title;
        String iconUrl;
        List<String> typeCodes = new ArrayList<>();
        NSite site;
    }

    static final class NGroup extends Obj {
        final String name;
        final String type;
        final List<NPoi> pois = new ArrayList<>();

        NGroup(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /** A POI container: the POIs, and the groups of POIs that share a name. */
    static final class NContainer extends Obj {
        final List<NPoi> pois;
        final List<NGroup> groups = new ArrayList<>();

        NContainer(List<NPoi> pois) {
            this.pois = pois;
            Map<String, NGroup> byName = new LinkedHashMap<>();
            for (NPoi poi : pois) {
                byName.computeIfAbsent(poi.name.toLowerCase(), k -> new NGroup(poi.name, poi.typeCode)).pois.add(poi);
            }
            for (NGroup group : byName.values()) if (group.pois.size() > 1) groups.add(group);
        }
    }

    /** Distances and bearings on the sphere. */
    static final class Geo {
        static final double EARTH_RADIUS = 6371008.8;

        static double distance(double lat1, double lon1, double lat2, double lon2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
            double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }

        /** The initial bearing from the first point to the second, in radians clockwise from north. */
        static double bearing(double lat1, double lon1, double lat2, double lon2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
            double y = Math.sin(dl) * Math.cos(p2);
            double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
            return Math.atan2(y, x);
        }
    }
}
