// Stand-in for the map renderer SDK's marker view plugin: a MarkerView pins an Android view to a
// LatLng; its MarkerViewManager places the view on the map view.
package com.mapbox.mapboxsdk.plugins.markerview;

import android.graphics.PointF;
import android.view.View;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerView {
    private final View view;
    private LatLng latLng;
    private OnPositionUpdateListener onPositionUpdateListener;
    MarkerViewManager manager;

    public MarkerView(LatLng latLng, View view) {
        this.latLng = latLng;
        this.view = view;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        if (manager != null) {
            manager.place(this);
        }
    }

    public View getView() {
        return view;
    }

    // The listener may change the screen point at which the view is placed.
    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        this.onPositionUpdateListener = listener;
    }

    PointF onPositionUpdate(PointF point) {
        return onPositionUpdateListener != null ? onPositionUpdateListener.onUpdate(point) : point;
    }

    public interface OnPositionUpdateListener {
        PointF onUpdate(PointF point);
    }
}
