// Stand-in for the map renderer SDK's MapView: a plain FrameLayout that owns one in-memory
// MapboxMap and tells its frame listeners when a frame is "rendered". Marker views are its
// children.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapboxMap map = new MapboxMap(this);
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private boolean mapReady;
    private boolean framePending;

    public MapView(Context context) {
        this(context, null);
    }

    /**
     * The map becomes ready here without onCreate or any other lifecycle call, which the SDK's
     * MapView needs before its callbacks fire.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The map becomes ready on the main looper's next turn, as a real map does after its
        // view is set up; callbacks asked for before then wait for it.
        mainHandler.post(this::onMapReady);
    }

    // Answers on the main looper once the map is ready, and at once after that.
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapReady) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Adding a listener schedules a frame here, so the listener hears one on the next turn even
     * when nothing changed, while the SDK renders frames only as the map needs them.
     */
    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.add(listener);
        scheduleFrame();
    }

    public void removeOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.remove(listener);
    }

    private void onMapReady() {
        mapReady = true;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    // A frame is "rendered" on the main looper's next turn; it is full once a style is loaded.
    void scheduleFrame() {
        if (framePending) {
            return;
        }
        framePending = true;
        mainHandler.post(() -> {
            framePending = false;
            boolean fully = map.getStyle() != null;
            for (OnDidFinishRenderingFrameListener listener : frameListeners) {
                listener.onDidFinishRenderingFrame(fully);
            }
        });
    }

    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully);
    }
}
