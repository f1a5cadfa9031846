// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A data item put here or carried from the peer over the loopback link (DataLayer).
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;

    DataItem getDataItem();

    int getType();
}
