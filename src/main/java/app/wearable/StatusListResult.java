/*
 * Holds a status and a list fixed at construction and hands both back unchanged as a
 * connected-nodes result; the list is kept by reference, not copied, and may be null.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.wearable.NodeApi;

public final class StatusListResult implements NodeApi.GetConnectedNodesResult {
    private final Status status;
    private final List items;

    public StatusListResult(Status status, List items) {
        this.status = status;
        this.items = items;
    }

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final List getNodes() {
        return items;
    }
}
