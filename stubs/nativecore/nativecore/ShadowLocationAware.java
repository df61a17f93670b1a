// Native core stand-in: where a feature, POI or position lies.
package nativecore;

import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.LocationAware;
import com.brabevel.core.util.CppSharedPtr;
import nativecore.Native.NFeature;
import nativecore.Native.NLocation;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationAware.class)
public class ShadowLocationAware {
    static NLocation nativeLocation(CppSharedPtr ptr) {
        Object object = NativeCore.object(ptr);
        if (object instanceof NFeature) return ((NFeature) object).location;
        return (NLocation) object;
    }

    @Implementation
    protected Location getLocation0(CppSharedPtr cppSharedPtr) {
        return nativeLocation(cppSharedPtr).toLocation();
    }
}
