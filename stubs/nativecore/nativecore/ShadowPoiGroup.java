// Native core stand-in: a group of POIs that share a name.
package nativecore;

import com.brabevel.core.poi.models.PoiGroup;
import com.brabevel.core.util.CppSharedPtr;
import java.util.List;
import nativecore.Native.NGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PoiGroup.class)
public class ShadowPoiGroup {
    @Implementation protected List<CppSharedPtr> getPoiList0(CppSharedPtr p) { return ShadowPoiContainer.handles(NativeCore.<NGroup>object(p).pois); }
    @Implementation protected String getTitle0(CppSharedPtr p) { return NativeCore.<NGroup>object(p).name; }
    @Implementation protected String getDescription0(CppSharedPtr p) { return NativeCore.<NGroup>object(p).pois.size() + " places"; }
    @Implementation protected String getType0(CppSharedPtr p) { return NativeCore.<NGroup>object(p).type; }
}
