// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move, worked out
// from the camera it starts at when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The camera after the move; density is the screen's pixels per dp. */
        CameraPosition from(CameraPosition current, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
