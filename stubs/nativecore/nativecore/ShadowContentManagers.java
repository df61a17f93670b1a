// Native core stand-in: whether a site has graph or obstacle content, and the feature types'
// classes (content "featureTypeClasses": one list of type codes per class).
package nativecore;

import com.brabevel.core.featuretype.FeatureTypeCoordinator;
import com.brabevel.core.graph.GraphManager;
import com.brabevel.core.obstacle.ObstacleManager;
import com.brabevel.core.util.CppSharedPtr;
import java.util.List;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowContentManagers {
    private ShadowContentManagers() {
    }

    @Implements(className = "com.brabevel.core.graph.impl.GraphManagerImpl")
    public static class ShadowGraphManagerImpl {
        @Implementation
        protected boolean hasContentForSite0(CppSharedPtr nativeRef, int siteId) {
            NSite site = NativeCore.site(siteId);
            return site != null && site.graph.get("nodes") instanceof List && !((List<?>) site.graph.get("nodes")).isEmpty();
        }

        @Implementation protected CppSharedPtr a(CppSharedPtr r, GraphManager.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }

    @Implements(className = "com.brabevel.core.obstacle.impl.ObstacleManagerImpl")
    public static class ShadowObstacleManagerImpl {
        @Implementation
        protected boolean hasContentForSite0(CppSharedPtr nativeRef, int siteId) {
            NSite site = NativeCore.site(siteId);
            return site != null && site.obstacles > 0;
        }

        @Implementation protected CppSharedPtr a(CppSharedPtr r, ObstacleManager.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }

    @Implements(FeatureTypeCoordinator.class)
    public static class ShadowFeatureTypeCoordinator {
        @Implementation
        protected boolean isOfClass0(CppSharedPtr nativeRef, String typeCode, int classType) {
            List<List<String>> classes = NativeCore.running() ? NativeCore.content().featureTypeClasses : List.of();
            return classType >= 0 && classType < classes.size() && classes.get(classType).contains(typeCode);
        }

        @Implementation protected CppSharedPtr addListener0(CppSharedPtr r, FeatureTypeCoordinator.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }
}
