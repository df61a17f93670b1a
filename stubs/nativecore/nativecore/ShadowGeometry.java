// Native core stand-in: geometries, kept as GeoJSON.
package nativecore;

import com.brabevel.core.geometry.Geometry;
import com.brabevel.core.util.CppSharedPtr;
import nativecore.Native.NGeometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geometry.class)
public class ShadowGeometry {
    @Implementation
    protected String getGeoJson0(CppSharedPtr cppSharedPtr) {
        NGeometry geometry = NativeCore.object(cppSharedPtr);
        return geometry == null ? null : geometry.json;
    }
}
