// Native core stand-in: POI containers and groups. A container handle that the core does not
// know (the null container) holds no POIs.
package nativecore;

import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.util.CppSharedPtr;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nativecore.Native.NContainer;
import nativecore.Native.NGroup;
import nativecore.Native.NPoi;
import nativecore.Native.Obj;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PoiContainer.class)
public class ShadowPoiContainer {
    static List<CppSharedPtr> handles(List<? extends Obj> objects) {
        List<CppSharedPtr> list = new ArrayList<>();
        for (Obj object : objects) list.add(object.ptr());
        return list;
    }

    @Implementation
    protected CppSharedPtr createPoiContainerFromPoi0(CppSharedPtr cppPoi) {
        return new NContainer(Collections.singletonList(NativeCore.<NPoi>object(cppPoi))).ptr();
    }

    @Implementation
    protected CppSharedPtr createPoiContainerFromPoiGroup0(CppSharedPtr cppGroupedPoi) {
        return new NContainer(new ArrayList<>(NativeCore.<NGroup>object(cppGroupedPoi).pois)).ptr();
    }

    @Implementation
    protected List<CppSharedPtr> getPoiList0(CppSharedPtr cppPoiContainer) {
        Object container = NativeCore.object(cppPoiContainer);
        return container instanceof NContainer ? handles(((NContainer) container).pois) : new ArrayList<>();
    }

    @Implementation
    protected List<CppSharedPtr> getPoiGroupList0(CppSharedPtr cppPoiContainer) {
        Object container = NativeCore.object(cppPoiContainer);
        return container instanceof NContainer ? handles(((NContainer) container).groups) : new ArrayList<>();
    }
}
