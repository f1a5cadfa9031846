// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): told the map once
// it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
