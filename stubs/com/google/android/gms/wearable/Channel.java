// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// The older channel type that WearableListenerService's channel callbacks take; the channels
// carried over the loopback link (DataLayer) are of both types.
package com.google.android.gms.wearable;

public interface Channel {
    String getNodeId();
}
