// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A node: this process or the peer process at the other end of the loopback link (Link).
package com.google.android.gms.wearable;

/**
 * Unlike the library's Node, no isNearby() here.
 */
public interface Node {
    String getId();

    String getDisplayName();
}
