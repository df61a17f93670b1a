// Native core stand-in: augmented reality. Whether the device supports AR, and whether the core can
// guide the user in AR now, are the device's and the core's: tests and tries set them
// (setArSupported, setGuidanceAvailable, whose change the SDK's controller hears). The AR guidance
// that the SDK starts is kept in guidanceStarts, by destination.
package nativecore;

import com.brabevel.core.ar.ArController;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.positioning.model.LocationAware;
import com.brabevel.core.util.CppSharedPtr;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ArController.class)
public class ShadowArController {
    private static volatile boolean arSupported;
    /** The destinations of the AR guidance that the SDK started, oldest first (null: none given). */
    public static final List<LocationAware> guidanceStarts = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean isARSupported0(CppSharedPtr cppSharedPtr) {
        return arSupported;
    }

    @Implementation
    protected void startArGuidance0(CppSharedPtr cppSharedPtr, LocationAware destination) {
        guidanceStarts.add(destination);
    }

    /** For tests and tries only: whether the device supports AR. */
    public static void setArSupported(boolean supported) {
        arSupported = supported;
    }

    /** For tests and tries only: AR guidance becomes available, or no longer is. */
    public static void setGuidanceAvailable(boolean available) {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) return;
        ReflectionHelpers.callInstanceMethod(pointr.getArController(), "onGuidanceAvailabilityChanged",
                ClassParameter.from(boolean.class, available));
    }

    @Resetter
    public static void reset() {
        arSupported = false;
        guidanceStarts.clear();
    }
}
