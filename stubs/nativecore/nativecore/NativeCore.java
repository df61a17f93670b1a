// Stand-in for the SDK's native core (library "multiplatform"): it keeps the objects that the
// Kotlin and Java side hold as CppSharedPtr handles, and the state of the SDK. Its shadows
// (Shadow*.java) give the native functions their bodies.
package nativecore;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.util.CppSharedPtr;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class NativeCore {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong nextPointer = new AtomicLong(1);

    private NativeCore() {
    }

    /** Keeps a native object and gives out its handle. */
    public static CppSharedPtr handle(Object object) {
        long pointer = nextPointer.getAndIncrement();
        objects.put(pointer, object);
        return new CppSharedPtr(pointer);
    }

    @SuppressWarnings("unchecked")
    public static <T> T object(CppSharedPtr pointer) {
        return pointer == null ? null : (T) objects.get(pointer.get());
    }

    /** Reports a new SDK state to the Java side, as the core's state callback does. */
    static void reportState(Pointr pointr, Pointr.State state) {
        ReflectionHelpers.callInstanceMethod(pointr, "onStateChanged", ClassParameter.from(int.class, state.ordinal()));
    }

    /**
     * For tests and tries only, behind the licence check: the licence was refused, and the core
     * is set running as though it had been accepted.
     */
    public static void runBehindLicenceCheck() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) throw new IllegalStateException("Pointr.with has not been called");
        reportState(pointr, Pointr.State.CONFIGURING);
        reportState(pointr, Pointr.State.RUNNING);
    }

    /** For tests: forgets the SDK instance and every native object. */
    public static void reset() {
        Pointr.pointr = null;
        objects.clear();
    }
}
