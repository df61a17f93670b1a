// Native core stand-in: POI categories.
package nativecore;

import com.brabevel.core.poi.models.PoiCategory;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.List;
import nativecore.Native.NCategory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PoiCategory.class)
public class ShadowPoiCategory {
    static NCategory category(CppSharedPtr ptr) {
        return NativeCore.object(ptr);
    }

    @Implementation protected String getTitle0(CppSharedPtr p) { return category(p).title; }
    @Implementation protected String getIconUrl0(CppSharedPtr p) { return category(p).iconUrl; }
    @Implementation protected List<String> getTypeCodes0(CppSharedPtr p) { return new ArrayList<>(category(p).typeCodes); }
    @Implementation protected String toString0(CppSharedPtr p) { return "PoiCategory(" + category(p).title + ")"; }
}
