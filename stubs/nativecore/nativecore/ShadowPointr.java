// Native core stand-in: the SDK lifecycle. start validates the licence key (VALIDATING), which
// the licence server stand-in refuses (FAILED_VALIDATION); stop turns the SDK OFF.
package nativecore;

import android.os.Handler;
import android.os.Looper;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.util.CppSharedPtr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Pointr.class)
public class ShadowPointr {
    /** The time the licence server takes to answer. */
    static final long VALIDATION_MILLIS = 200;

    @RealObject
    private Pointr realPointr;
    private String licenseKey;
    private String environment;

    @Implementation
    protected CppSharedPtr create0(String licenseKey, String environment) {
        this.licenseKey = licenseKey;
        this.environment = environment;
        return NativeCore.handle(this);
    }

    @Implementation
    protected void start0(CppSharedPtr cppSharedPtr) {
        Pointr.State state = realPointr.getState();
        if (state != Pointr.State.OFF && state != Pointr.State.FAILED_VALIDATION) return;
        NativeCore.reportState(realPointr, Pointr.State.VALIDATING);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (realPointr.getState() != Pointr.State.VALIDATING) return;
            boolean valid = LicenceServer.validate(licenseKey, environment);
            NativeCore.reportState(realPointr, valid ? Pointr.State.REGISTERING : Pointr.State.FAILED_VALIDATION);
        }, VALIDATION_MILLIS);
    }

    @Implementation
    protected void stop0(CppSharedPtr cppSharedPtr) {
        NativeCore.reportState(realPointr, Pointr.State.OFF);
    }
}
