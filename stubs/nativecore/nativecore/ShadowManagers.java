// Native core stand-in: the data and site managers over the content. Loading a site's data is
// instant (the content is in memory): the listeners hear each step at once.
package nativecore;

import com.brabevel.core.management.DataManager;
import com.brabevel.core.management.SiteManager;
import com.brabevel.core.management.models.DataType;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.util.CppSharedPtr;
import nativecore.Native.NSite;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowManagers {
    private ShadowManagers() {
    }

    @Implements(className = "com.brabevel.core.management.DataManagerImpl")
    public static class ShadowDataManagerImpl {
        @Implementation
        protected void loadDataForSite0(CppSharedPtr nativeRef, int siteId) {
            NSite nativeSite = NativeCore.site(siteId);
            if (nativeSite == null) return;
            Site site = nativeSite.site;
            NativeCore.tell(DataManager.Listener.class, l -> l.onDataManagerStartDataManagementForSite(site, true));
            for (DataType type : DataType.values()) {
                NativeCore.tell(DataManager.Listener.class, l -> l.onDataManagerEndProcessingDataForSite(site, type, false, true, null));
            }
            nativeSite.ready = true;
            ShadowRoutes.siteReady(nativeSite);
            NativeCore.tell(DataManager.Listener.class, l -> l.onDataManagerReadyForSite(site));
            NativeCore.tell(DataManager.Listener.class, l -> l.onDataManagerCompleteAllForSite(site, false, true, null));
        }

        @Implementation
        protected boolean isSiteContentReady0(CppSharedPtr nativeRef, int siteId) {
            NSite site = NativeCore.site(siteId);
            return site != null && site.ready;
        }

        @Implementation protected CppSharedPtr a(CppSharedPtr r, DataManager.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }

    @Implements(className = "com.brabevel.core.management.SiteManagerImpl")
    public static class ShadowSiteManagerImpl {
        @Implementation
        protected com.brabevel.core.management.models.Building getOutdoorBuilding0(CppSharedPtr nativeRef) {
            for (NSite site : NativeCore.sites()) for (Native.NBuilding b : site.buildings) if (b.outdoor) return b.building;
            return null;
        }

        @Implementation
        protected java.util.List<Site> getSites0(CppSharedPtr nativeRef) {
            java.util.List<Site> sites = new java.util.ArrayList<>();
            for (NSite site : NativeCore.sites()) sites.add(site.site);
            return sites;
        }

        @Implementation
        protected Site getSite0(CppSharedPtr nativeRef, int internalIdentifier) {
            NSite site = NativeCore.site(internalIdentifier);
            return site == null ? null : site.site;
        }

        @Implementation
        protected Site getSiteWithExternalIdentifier0(CppSharedPtr nativeRef, String externalIdentifier) {
            for (NSite site : NativeCore.sites()) if (site.eid.equals(externalIdentifier)) return site.site;
            return null;
        }

        @Implementation protected CppSharedPtr a(CppSharedPtr r, SiteManager.Listener listener) { return NativeCore.addListener(listener); }
        @Implementation protected void removeListener0(CppSharedPtr r, CppSharedPtr listener) { NativeCore.removeListener(listener); }
    }
}
