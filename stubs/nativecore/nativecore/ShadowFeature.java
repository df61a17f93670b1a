// Native core stand-in: the fields of a feature (and so of a POI), its GeoJSON, and new features.
package nativecore;

import com.brabevel.core.geojson.Feature;
import com.brabevel.core.geometry.Geometry;
import com.brabevel.core.positioning.model.BoundingBox;
import com.brabevel.core.util.CppSharedPtr;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import nativecore.Native.NFeature;
import nativecore.Native.NGeometry;
import nativecore.Native.NLocation;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Feature.class)
public class ShadowFeature extends ShadowLocationAware {
    static NFeature feature(CppSharedPtr ptr) {
        return NativeCore.object(ptr);
    }

    @Implementation
    protected String getFid0(CppSharedPtr thisPtr) {
        return feature(thisPtr).id;
    }

    @Implementation
    protected String getEid0(CppSharedPtr thisPtr) {
        return feature(thisPtr).eid;
    }

    @Implementation
    protected String getTypeCode0(CppSharedPtr thisPtr) {
        return feature(thisPtr).typeCode;
    }

    @Implementation
    protected Geometry getGeometry0(CppSharedPtr thisPtr) {
        NGeometry geometry = feature(thisPtr).geometry;
        return geometry == null ? null : new Geometry(geometry.ptr());
    }

    @Implementation
    protected BoundingBox getBoundingBox0(CppSharedPtr thisPtr) {
        NGeometry geometry = feature(thisPtr).geometry;
        return Content.boundingBox(geometry == null ? null : geometry.box());
    }

    @Implementation
    protected Object getProperty0(CppSharedPtr cppSharedPtr, String key) {
        return feature(cppSharedPtr).attributes.get(key);
    }

    @Implementation
    protected HashMap<String, Object> getProperties0(CppSharedPtr cppSharedPtr) {
        return new HashMap<>(feature(cppSharedPtr).attributes);
    }

    @Implementation
    protected Map<String, Object> getExtraData0(CppSharedPtr cppSharedPtr) {
        return new HashMap<>(feature(cppSharedPtr).extraData);
    }

    @Implementation
    protected boolean isEqual0(CppSharedPtr a, CppSharedPtr b) {
        return same(feature(a), feature(b));
    }

    static boolean same(NFeature a, NFeature b) {
        return a == b || (a != null && b != null && a.getClass() == b.getClass() && a.id.equals(b.id));
    }

    @Implementation
    protected String toString0(CppSharedPtr cppSharedPtr) {
        NFeature f = feature(cppSharedPtr);
        return "Feature(" + f.id + ", " + f.typeCode + ")";
    }

    @Implementation
    protected String toJson0(CppSharedPtr cppSharedPtr) {
        NFeature f = feature(cppSharedPtr);
        try {
            JSONObject json = new JSONObject().put("type", "Feature").put("id", f.id)
                    .put("properties", new JSONObject(f.attributes).put("eid", f.eid).put("typeCode", f.typeCode));
            if (f.geometry != null) json.put("geometry", new JSONObject(f.geometry.json));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static CppSharedPtr createFeature0(String id, String typeCode, CppSharedPtr geometryPtr, CppSharedPtr locationPtr,
                                                 String eid, Map<String, Object> attributes) {
        NFeature f = new NFeature();
        f.id = id;
        f.typeCode = typeCode;
        f.eid = eid;
        f.geometry = NativeCore.object(geometryPtr);
        f.location = nativeLocation(locationPtr);
        if (attributes != null) f.attributes.putAll(attributes);
        return f.ptr();
    }

    /** A GeoJSON feature: its id, geometry, and properties (eid and typeCode among them). */
    @Implementation
    protected static Feature createFeatureFromJson0(String json) {
        try {
            JSONObject object = new JSONObject(json);
            NFeature f = new NFeature();
            f.id = object.optString("id", UUID.randomUUID().toString());
            JSONObject properties = object.optJSONObject("properties");
            if (properties != null) f.attributes.putAll(Content.map(properties));
            Object eid = f.attributes.remove("eid"), typeCode = f.attributes.remove("typeCode");
            f.eid = eid == null ? "" : eid.toString();
            f.typeCode = typeCode == null ? "custom" : typeCode.toString();
            JSONObject geometry = object.optJSONObject("geometry");
            if (geometry != null) {
                f.geometry = new NGeometry(geometry.toString());
                double[] box = f.geometry.box();
                f.location = new NLocation((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, null, null, null);
            }
            return new Feature(f.ptr());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
