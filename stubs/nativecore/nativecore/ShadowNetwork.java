// Native core stand-in: the network. The core keeps the NetworkService that the SDK hands it and
// whether a network is available (NativeCore.hasInternet); the SDK's HTTP answers (ApiResponse)
// become native objects.
package nativecore;

import com.brabevel.core.connectivity.ApiResponse;
import com.brabevel.core.connectivity.NetworkCoordinator;
import com.brabevel.core.connectivity.NetworkService;
import com.brabevel.core.util.CppSharedPtr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class ShadowNetwork {
    private ShadowNetwork() {
    }

    @Implements(NetworkCoordinator.class)
    public static class ShadowNetworkCoordinator {
        @Implementation protected void setHasInternet0(CppSharedPtr r, boolean hasNetwork) { NativeCore.hasInternet = hasNetwork; }
        @Implementation protected void setNetworkService0(CppSharedPtr r, CppSharedPtr service) { NativeCore.networkService = NativeCore.object(service); }
    }

    @Implements(NetworkService.class)
    public static class ShadowNetworkService {
        @RealObject private NetworkService realService;

        @Implementation protected CppSharedPtr create0() { return NativeCore.handle(realService); }
    }

    @Implements(ApiResponse.class)
    public static class ShadowApiResponse {
        @RealObject private ApiResponse realResponse;

        @Implementation protected CppSharedPtr toCppSharedPtr() { return NativeCore.handle(realResponse); }
    }
}
