// Stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable), written for
// this build: own code from its callers, not copied or recalled from the library's source.
// Channels: a byte stream each way between this node and the peer, carried as frames over the
// loopback link; the peer's registered callbacks hear it opened and closed (DataLayer, Link).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ChannelClient {
    ChannelClient() {}

    public abstract Task<Channel> openChannel(String nodeId, String path);

    /** The bytes the other side writes, in order; -1 once either side closes the channel. */
    public abstract Task<InputStream> getInputStream(Channel channel);

    /** Each write goes to the other side as it is; close() closes the channel. */
    public abstract Task<OutputStream> getOutputStream(Channel channel);

    public abstract Task<Void> close(Channel channel);

    public abstract Task<Void> registerChannelCallback(ChannelCallback callback);

    public interface Channel {
        String getNodeId();
    }

    /**
     * Only onChannelOpened exists, so registered callbacks never hear a channel close; the real
     * class also has onChannelClosed, onInputClosed and onOutputClosed.
     */
    public abstract static class ChannelCallback {
        public static final int CLOSE_REASON_DISCONNECTED = 1;
        public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
        public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

        public void onChannelOpened(Channel channel) {}
    }
}
