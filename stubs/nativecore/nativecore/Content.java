// Native core stand-in: reads a content file (JSON) into the core's objects, and builds the
// Site, Building and Level objects that the SDK hands out. Format: see example/content/campus.json.
package nativecore;

import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.map.models.PTRPoiDaySchedule;
import com.brabevel.core.map.models.PTRPoiScheduleTime;
import com.brabevel.core.map.models.PTRPoiTimeSlot;
import com.brabevel.core.map.models.PoiDetailButton;
import com.brabevel.core.positioning.model.BoundingBox;
import com.brabevel.core.positioning.model.PositioningTypes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import nativecore.Native.NBuilding;
import nativecore.Native.NCategory;
import nativecore.Native.NGeometry;
import nativecore.Native.NLevel;
import nativecore.Native.NLocation;
import nativecore.Native.NPoi;
import nativecore.Native.NSite;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Content {
    final List<NSite> sites = new ArrayList<>();
    final List<List<String>> featureTypeClasses = new ArrayList<>();

    static Content parse(String json) {
        try {
            return new Content(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad content file: " + e.getMessage(), e);
        }
    }

    private Content(JSONObject root) throws JSONException {
        JSONArray sitesJson = root.optJSONArray("sites");
        for (int i = 0; sitesJson != null && i < sitesJson.length(); i++) sites.add(site(sitesJson.getJSONObject(i)));
        JSONArray classes = root.optJSONArray("featureTypeClasses");
        for (int i = 0; classes != null && i < classes.length(); i++) featureTypeClasses.add(strings(classes.getJSONArray(i)));
    }

    NSite site(int id) {
        for (NSite site : sites) if (site.id == id) return site;
        return null;
    }

    NSite site(String eid) {
        for (NSite site : sites) if (site.eid.equals(eid)) return site;
        return null;
    }

    private static NSite site(JSONObject json) throws JSONException {
        NSite site = new NSite();
        site.id = json.getInt("id");
        site.eid = json.optString("eid", String.valueOf(site.id));
        site.title = json.optString("title");
        site.bbox = box(json.optJSONArray("bbox"));
        List<Building> buildings = new ArrayList<>();
        site.site = new Site(site.ptr(), site.id, site.eid, site.title, site.bbox == null ? null : boundingBox(site.bbox), buildings);
        JSONArray buildingsJson = json.optJSONArray("buildings");
        for (int i = 0; buildingsJson != null && i < buildingsJson.length(); i++) {
            NBuilding building = building(buildingsJson.getJSONObject(i), site);
            site.buildings.add(building);
            buildings.add(building.building);
        }
        JSONArray categories = json.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            NCategory category = new NCategory();
            category.title = c.getString("title");
            category.iconUrl = c.optString("iconUrl");
            category.typeCodes = strings(c.optJSONArray("typeCodes"));
            category.site = site;
            site.categories.add(category);
        }
        JSONArray pois = json.optJSONArray("pois");
        for (int i = 0; pois != null && i < pois.length(); i++) site.pois.add(poi(pois.getJSONObject(i), site));
        JSONObject graph = json.optJSONObject("graph");
        if (graph != null) site.graph.putAll(map(graph));
        JSONArray obstacles = json.optJSONArray("obstacles");
        site.obstacles = obstacles == null ? 0 : obstacles.length();
        return site;
    }

    private static NBuilding building(JSONObject json, NSite site) throws JSONException {
        NBuilding building = new NBuilding();
        building.id = json.getInt("id");
        building.eid = json.optString("eid", String.valueOf(building.id));
        building.title = json.optString("title");
        building.bbox = box(json.optJSONArray("bbox"));
        building.defaultLevel = json.optInt("defaultLevel", 0);
        building.outdoor = json.optBoolean("outdoor");
        building.site = site;
        List<Level> levels = new ArrayList<>();
        building.building = new Building(building.ptr(), building.id, building.eid, building.title,
                boundingBox(building.bbox == null ? site.bbox : building.bbox), site.site, levels, building.defaultLevel);
        JSONArray levelsJson = json.getJSONArray("levels");
        for (int i = 0; i < levelsJson.length(); i++) {
            JSONObject l = levelsJson.getJSONObject(i);
            NLevel level = new NLevel();
            level.index = l.getInt("index");
            level.title = l.optString("title", "Level " + level.index);
            level.shortTitle = l.optString("shortTitle", String.valueOf(level.index));
            level.building = building;
            level.level = new Level(level.ptr(), level.index, level.title, level.shortTitle, building.building);
            building.levels.add(level);
            levels.add(level.level);
        }
        return building;
    }

    private static NPoi poi(JSONObject json, NSite site) throws JSONException {
        NPoi poi = new NPoi();
        poi.id = json.getString("id");
        poi.eid = json.optString("eid");
        poi.typeCode = json.optString("typeCode");
        poi.name = json.optString("name");
        NBuilding building = site.building(json.optInt("building", PositioningTypes.INVALID_INTEGER));
        NLevel level = building == null ? null : building.level(json.optInt("level", PositioningTypes.INVALID_INTEGER));
        double lat = json.getDouble("lat"), lon = json.getDouble("lon");
        poi.location = new NLocation(lat, lon, site, building, level);
        JSONObject geometry = json.optJSONObject("geometry");
        poi.geometry = geometry == null ? NGeometry.point(lat, lon) : new NGeometry(geometry.toString());
        poi.description = json.optString("description");
        poi.keywords = strings(json.optJSONArray("keywords"));
        poi.imageUrl = json.optString("imageUrl");
        poi.iconUrl = json.optString("iconUrl");
        poi.logoUrl = json.optString("logoUrl");
        poi.rating = (float) json.optDouble("rating", PositioningTypes.INVALID_FLOAT);
        poi.ratingMax = (float) json.optDouble("ratingMax", PositioningTypes.INVALID_FLOAT);
        poi.ratingCount = json.optInt("ratingCount", PositioningTypes.INVALID_INTEGER);
        poi.priceSign = json.optString("priceSign");
        poi.price = json.optInt("price", PositioningTypes.INVALID_INTEGER);
        poi.priceMax = json.optInt("priceMax", PositioningTypes.INVALID_INTEGER);
        poi.openHours = json.opt("openHours");
        poi.images = strings(json.optJSONArray("images"));
        poi.tags = strings(json.optJSONArray("tags"));
        JSONArray buttons = json.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            poi.buttons.add(new PoiDetailButton(b.getString("name"), b.optString("iconUrl"), b.optString("url")));
        }
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) poi.attributes.putAll(map(attributes));
        JSONObject extraData = json.optJSONObject("extraData");
        if (extraData != null) poi.extraData.putAll(map(extraData));
        return poi;
    }

    /** Opening hours: {"offsetMinutes": m, "days": {"0": [["08:00", "17:00"]], ...}}, 0 = Monday. */
    static PTRPoiDaySchedule schedule(Object openHours) {
        if (!(openHours instanceof JSONObject)) return null;
        JSONObject json = (JSONObject) openHours;
        int offset = json.optInt("offsetMinutes", PositioningTypes.INVALID_INTEGER);
        JSONObject days = json.optJSONObject("days");
        Map<Integer, List<PTRPoiTimeSlot>> slots = new LinkedHashMap<>();
        for (int day = 0; day < 7; day++) {
            List<PTRPoiTimeSlot> list = new ArrayList<>();
            JSONArray daySlots = days == null ? null : days.optJSONArray(String.valueOf(day));
            for (int i = 0; daySlots != null && i < daySlots.length(); i++) {
                JSONArray slot = daySlots.optJSONArray(i);
                list.add(new PTRPoiTimeSlot(time(slot.optString(0), offset), time(slot.optString(1), offset)));
            }
            slots.put(day, list);
        }
        return new PTRPoiDaySchedule(slots);
    }

    private static PTRPoiScheduleTime time(String hhmm, int offset) {
        String[] parts = hhmm.split(":");
        return new PTRPoiScheduleTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), offset);
    }

    static BoundingBox boundingBox(double[] box) {
        return box == null ? new BoundingBox(0, 0, 0, 0) : new BoundingBox(box[0], box[1], box[2], box[3]);
    }

    private static double[] box(JSONArray json) throws JSONException {
        if (json == null) return null;
        return new double[]{json.getDouble(0), json.getDouble(1), json.getDouble(2), json.getDouble(3)};
    }

    static List<String> strings(JSONArray json) {
        List<String> list = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) list.add(json.optString(i));
        return list;
    }

    /** A JSON object as Java values: String, Long, Double, Boolean, lists and maps. */
    static Map<String, Object> map(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.opt(key)));
        }
        return map;
    }

    private static Object value(Object value) {
        if (value instanceof JSONObject) return map((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.opt(i)));
            return list;
        }
        if (value instanceof Integer) return ((Integer) value).longValue();
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
