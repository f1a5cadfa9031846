// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps): camera moves to a
// point, a position, a zoom level, or so that a box fits a screen area, on the Web Mercator world
// that is 256 dp wide at zoom 0 and doubles with each level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double WORLD_DP = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, density) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, density) -> with(current, target, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, density) -> with(current, target, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, density) -> with(current, current.target, current.zoom + 1.0f));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, density) -> with(current, current.target, zoom));
    }

    /**
     * Centres the box and takes the highest zoom at which it fits inside width x height pixels
     * less padding on every side; tilt and bearing go back to 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, density) -> {
            double areaWidth = Math.max(1, width - 2 * padding) / density;
            double areaHeight = Math.max(1, height - 2 * padding) / density;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double lngFraction = lngSpan / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(zoomToFit(areaWidth, lngFraction), zoomToFit(areaHeight, latFraction));
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom((float) zoom).build();
        });
    }

    /** Zoom at which a part of the world's width (fraction) spans the given dp. */
    private static double zoomToFit(double dp, double fraction) {
        if (fraction <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(dp / (WORLD_DP * fraction)) / Math.log(2.0);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static CameraPosition with(CameraPosition current, LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(current.tilt).bearing(current.bearing).build();
    }
}
