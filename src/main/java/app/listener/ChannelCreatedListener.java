/*
 * Callback that receives the id of a newly created channel.
 */
package app.listener;

public interface ChannelCreatedListener {
    void onChannelCreated(int channelId);
}
