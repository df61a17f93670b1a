// Native core stand-in: locations made from a point, on a level or alone.
package nativecore;

import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.util.CppSharedPtr;
import nativecore.Native.NBuilding;
import nativecore.Native.NLevel;
import nativecore.Native.NLocation;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Location.class)
public class ShadowLocation extends ShadowLocationAware {
    @Implementation
    protected static CppSharedPtr createLocation0(double lat, double lon, CppSharedPtr site, CppSharedPtr building, CppSharedPtr level) {
        NLevel nativeLevel = NativeCore.object(level);
        NBuilding nativeBuilding = building == null ? nativeLevel.building : NativeCore.object(building);
        NSite nativeSite = site == null ? (nativeBuilding == null ? null : nativeBuilding.site) : NativeCore.object(site);
        return new NLocation(lat, lon, nativeSite, nativeBuilding, nativeLevel).ptr();
    }

    @Implementation
    protected static CppSharedPtr createLocationFromLatLon0(double lat, double lon) {
        return new NLocation(lat, lon, null, null, null).ptr();
    }
}
