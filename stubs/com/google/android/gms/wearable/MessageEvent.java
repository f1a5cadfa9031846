// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A message carried from the peer over the loopback link (DataLayer).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    /** Never null: a message sent with null data arrives empty. */
    byte[] getData();
}
