// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Hands out the four clients; each carries its calls over the process's loopback TCP link to the
// peer process (DataLayer, Link).
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private Wearable() {}

    public static DataClient getDataClient(Context context) {
        DataLayer.get();
        return new DataLayer.Data();
    }

    public static MessageClient getMessageClient(Context context) {
        DataLayer.get();
        return new DataLayer.Messages();
    }

    public static NodeClient getNodeClient(Context context) {
        DataLayer.get();
        return new DataLayer.Nodes();
    }

    public static ChannelClient getChannelClient(Context context) {
        DataLayer.get();
        return new DataLayer.Channels();
    }
}
