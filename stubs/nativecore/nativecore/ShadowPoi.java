// Native core stand-in: the details of a POI, its identity and its parcel form.
package nativecore;

import com.brabevel.core.map.models.PTRPoiDaySchedule;
import com.brabevel.core.map.models.PoiDetailButton;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.List;
import nativecore.Native.NPoi;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Poi.class)
public class ShadowPoi extends ShadowFeature {
    static NPoi poi(CppSharedPtr ptr) {
        return NativeCore.object(ptr);
    }

    @Implementation protected String getTitle0(CppSharedPtr p) { return poi(p).name; }
    @Implementation protected String getDescription0(CppSharedPtr p) { return poi(p).description; }
    @Implementation protected List<String> getKeywords0(CppSharedPtr p) { return new ArrayList<>(poi(p).keywords); }
    @Implementation protected String getSearchType0(CppSharedPtr p) { return poi(p).typeCode; }
    @Implementation protected String getImageUrl0(CppSharedPtr p) { return poi(p).imageUrl; }
    @Implementation protected String getIconUrl0(CppSharedPtr p) { return poi(p).iconUrl; }
    @Implementation protected String getLogoUrl0(CppSharedPtr p) { return poi(p).logoUrl; }
    @Implementation protected float getRatingMax0(CppSharedPtr p) { return poi(p).ratingMax; }
    @Implementation protected float getRating0(CppSharedPtr p) { return poi(p).rating; }
    @Implementation protected int getNumberOfRatings0(CppSharedPtr p) { return poi(p).ratingCount; }
    @Implementation protected String getPriceSign0(CppSharedPtr p) { return poi(p).priceSign; }
    @Implementation protected int getPriceMax0(CppSharedPtr p) { return poi(p).priceMax; }
    @Implementation protected int getPrice0(CppSharedPtr p) { return poi(p).price; }
    @Implementation protected PTRPoiDaySchedule getOpenHours0(CppSharedPtr p) { return Content.schedule(poi(p).openHours); }
    @Implementation protected List<String> getImages0(CppSharedPtr p) { return new ArrayList<>(poi(p).images); }
    @Implementation protected List<String> getTags0(CppSharedPtr p) { return new ArrayList<>(poi(p).tags); }

    @Implementation
    protected List<PoiDetailButton> getButtons0(CppSharedPtr p) {
        List<PoiDetailButton> buttons = new ArrayList<>();
        for (Object button : poi(p).buttons) buttons.add((PoiDetailButton) button);
        return buttons;
    }

    @Implementation
    @Override
    protected String toString0(CppSharedPtr p) {
        NPoi poi = poi(p);
        return "Poi(" + poi.id + ", " + poi.name + ")";
    }

    /** The parcel form: "<site id>/<POI id>". */
    @Implementation
    protected String serialize0(CppSharedPtr p) {
        NPoi poi = poi(p);
        return poi.location.site.id + "/" + poi.id;
    }

    @Implementation
    protected static CppSharedPtr deserialize0(String serialized) {
        String[] parts = serialized.split("/", 2);
        NSite site = NativeCore.site(Integer.parseInt(parts[0]));
        if (site != null) for (NPoi poi : site.pois) if (poi.id.equals(parts[1])) return poi.ptr();
        throw new IllegalArgumentException("No POI " + serialized);
    }

    @Implementation
    protected static boolean isPoi0(CppSharedPtr cppPtr) {
        return NativeCore.object(cppPtr) instanceof NPoi;
    }

    /** Poi's static isEqual0 (Feature's is an instance method of the same form). */
    @Implementation(methodName = "isEqual0")
    protected static boolean isEqualPoi(CppSharedPtr first, CppSharedPtr second) {
        NPoi a = poi(first), b = poi(second);
        return a == b || (a != null && b != null && a.id.equals(b.id) && a.location.site == b.location.site);
    }
}
