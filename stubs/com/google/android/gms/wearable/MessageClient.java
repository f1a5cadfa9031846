// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Messages: a path and bytes carried over the loopback link to the peer node's listeners
// (DataLayer, Link).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public abstract class MessageClient {
    MessageClient() {}

    /** Fails unless nodeId is the linked peer's; null data arrives as empty. */
    public abstract Task<Integer> sendMessage(String nodeId, String path, byte[] data);

    public abstract Task<Void> addListener(OnMessageReceivedListener listener);

    public abstract Task<Boolean> removeListener(OnMessageReceivedListener listener);

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
