// Native core stand-in: distance and bearing between points, and unit conversions.
package nativecore;

import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.Utils;
import com.brabevel.core.util.internal.DistanceAndBearing;
import nativecore.Native.Geo;
import nativecore.Native.NGeometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    static final double FEET_PER_METER = 3.280839895;
    static final double METERS_PER_MILE = 1609.344;

    @Implementation
    protected static DistanceAndBearing computeDistanceAndBearing0(CppSharedPtr p1GeoPoint, CppSharedPtr p2GeoPoint) {
        NGeometry a = NativeCore.object(p1GeoPoint), b = NativeCore.object(p2GeoPoint);
        return new DistanceAndBearing(Geo.distance(a.lat, a.lon, b.lat, b.lon), Geo.bearing(a.lat, a.lon, b.lat, b.lon));
    }

    @Implementation
    protected static double metersToFeet0(double meters) {
        return meters * FEET_PER_METER;
    }

    @Implementation
    protected static double metersToMiles0(double meters) {
        return meters / METERS_PER_MILE;
    }
}
