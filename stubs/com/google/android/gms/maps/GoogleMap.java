// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): no tiles are drawn; the map
// keeps its markers, its camera (zoom held between 2 and the max zoom preference, 21 at most),
// its UI settings and the marker click listener.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private float maxZoom = MAX_ZOOM;
    CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0.0, 0.0)).zoom(MIN_ZOOM).build();
    OnMarkerClickListener onMarkerClickListener;

    public interface OnMarkerClickListener {
        /** True when the click was handled and the map's own handling should not run. */
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        camera = clamp(update.move.from(camera, density > 0 ? density : 1.0f));
    }

    /** Nothing is drawn, so the camera arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Ignores durationMs and calls onFinish before returning, where the real map calls it when the
     * animation ends, or calls onCancel if the animation is interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Lowers the highest zoom the camera may take (never above 21); the camera follows. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        camera = clamp(camera);
    }

    /**
     * The listener is only kept and nothing here ever calls it, where the real map calls it when a
     * marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
        if (zoom == position.zoom) {
            return position;
        }
        return new CameraPosition.Builder().target(position.target).zoom(zoom).tilt(position.tilt).bearing(position.bearing).build();
    }
}
