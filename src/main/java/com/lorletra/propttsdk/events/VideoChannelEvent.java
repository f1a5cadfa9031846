/*
 * Each callback passes the channel itself, so one handler can serve several channels.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.VideoChannel;

/**
 * Event handler attached to a VideoChannel: an announcer's channel created on the video server, its
 * stream started and its players coming and going, a player's stream joined and its frames (an
 * H.264 access unit each), the stream's end and its errors.
 */
public interface VideoChannelEvent {
    void onVideoChannelCreated(VideoChannel channel);

    void onVideoChannelStreamStarted(VideoChannel channel);

    /**
     * One received frame: length gives the bytes of data to read, and sequence, timestamp and sync
     * come with it as received.
     */
    void onVideoChannelTrackDataReceived(VideoChannel channel, int sequence, byte[] data, int length, long timestamp, int sync);

    void onVideoChannelStreamStopped(VideoChannel channel);

    /**
     * A player joined or left the announcer's stream, with the players' count.
     */
    void onVideoChannelJoined(VideoChannel channel, String userID, String userName, int userCount);

    void onVideoChannelLeaved(VideoChannel channel, String userID, String userName, int userCount);

    void onVideoChannelError(VideoChannel channel, int errorCode, String message);
}
