package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.VideoChannel;

/**
 * Event handler attached to a VideoChannel: an announcer's channel created on the video server and
 * its stream started, a player's stream joined and its frames (an H.264 access unit each), the
 * stream's end and its errors.
 */
public interface VideoChannelEvent {
    void onVideoChannelCreated(VideoChannel channel);

    void onVideoChannelStreamStarted(VideoChannel channel);

    void onVideoChannelTrackDataReceived(VideoChannel channel, int sequence, byte[] data, int length, long timestamp, int sync);

    void onVideoChannelStreamStopped(VideoChannel channel);

    void onVideoChannelError(VideoChannel channel, int errorCode, String message);
}
