// Native core stand-in: points.
package nativecore;

import com.brabevel.core.geometry.GeoPoint;
import com.brabevel.core.util.CppSharedPtr;
import nativecore.Native.NGeometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeoPoint.class)
public class ShadowGeoPoint extends ShadowGeometry {
    @Implementation
    protected static CppSharedPtr create0(double lat, double lon) {
        return NGeometry.point(lat, lon).ptr();
    }
}
