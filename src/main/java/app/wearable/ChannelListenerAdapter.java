/*
 * Forwards channel events to a ChannelClient.a_2 callback, turning each Channel into a client
 * channel with ChannelConverter.toClientChannel first and passing any two ints through unchanged.
 */
package app.wearable;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;

public final class ChannelListenerAdapter implements com.google.android.gms.wearable.b_2.a_2 {
    private final ChannelClient.a_2 callback;

    public ChannelListenerAdapter(ChannelClient.a_2 callback) {
        this.callback = callback;
    }

    /**
     * The method letters do not line up: e calls a, a calls b, b calls c and only d calls d.
     */
    @Override
    public final void a(Channel channel) {
        callback.b(ChannelConverter.toClientChannel(channel));
    }

    @Override
    public final void b(Channel channel, int error, int errorCode) {
        callback.c(ChannelConverter.toClientChannel(channel), error, errorCode);
    }

    @Override
    public final void d(Channel channel, int error, int errorCode) {
        callback.d(ChannelConverter.toClientChannel(channel), error, errorCode);
    }

    @Override
    public final void e(Channel channel, int error, int errorCode) {
        callback.a(ChannelConverter.toClientChannel(channel), error, errorCode);
    }

    /**
     * Two adapters around equal callbacks are equal and hash alike, so a hash set or map holds
     * them as one entry.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            ChannelListenerAdapter that = (ChannelListenerAdapter) obj;
            return callback.equals(that.callback);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return callback.hashCode();
    }
}
