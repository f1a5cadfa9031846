// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// A service that hears the data layer while it is created: the peer linked and unlinked, and
// channels the peer opens and closes over the loopback link, plus the messages and data items
// carried from the peer (and data items put here) when it has not also added itself as a
// listener, so that none is heard twice (DataLayer).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Hearing starts only once the service is created, while the library itself starts a
        // listener service when an event for it arrives.
        DataLayer.get().services.add(this);
    }

    @Override
    public void onDestroy() {
        DataLayer layer = DataLayer.instance;
        if (layer != null) {
            layer.services.remove(this);
        }
        super.onDestroy();
    }

    /** Nothing binds to it here: the data layer calls it directly. */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {}

    public void onDataChanged(DataEventBuffer dataEvents) {}

    public void onPeerConnected(Node peer) {}

    public void onPeerDisconnected(Node peer) {}

    public void onChannelOpened(Channel channel) {}

    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {}

    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {}

    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {}
}
