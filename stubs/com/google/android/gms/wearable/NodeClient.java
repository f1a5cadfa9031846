// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Nodes: the peer process at the other end of the loopback link, while it is linked (Link).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class NodeClient {
    NodeClient() {}

    /**
     * The library's getLocalNode() is absent here.
     */
    public abstract Task<List<Node>> getConnectedNodes();
}
