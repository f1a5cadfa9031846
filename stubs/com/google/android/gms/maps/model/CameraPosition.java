// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model): where the camera
// looks (target), its zoom level, tilt and bearing in degrees, made with the Builder.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng target = new LatLng(0.0, 0.0);
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * Any tilt is kept here, where the real CameraPosition throws when it is made with a tilt
         * outside 0 to 90 degrees.
         */
        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** Degrees clockwise from north, kept in 0..360. */
        public Builder bearing(float bearing) {
            this.bearing = ((bearing % 360.0f) + 360.0f) % 360.0f;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
