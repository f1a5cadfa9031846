/*
 * Six methods are abstract and must be implemented; the rest default to doing nothing, so a
 * handler overrides only those it needs. Every callback passes the channel itself, so one handler
 * can serve several channels. Positions come as text with "|" between latitude and longitude.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.PTTChannel;

/**
 * Callbacks of one PTT channel, set by PTTClient.openPTTChannel: members joining and leaving, the
 * talk lock taken and released (lockType 0 normal, 1 master) and the channel's messages.
 */
public interface PTTChannelEvent {
    /**
     * onJoined and onLeaved give the member together with the channel's member count.
     */
    void onJoined(PTTChannel channel, String userID, String userName, int userCount);

    void onLeaved(PTTChannel channel, String userID, String userName, int userCount);

    /**
     * onLocked and onUnLocked say which member took or released the talk lock, and of which type.
     */
    void onLocked(PTTChannel channel, int lockType, String userID, String userName);

    void onUnLocked(PTTChannel channel, int lockType, String userID, String userName);

    /**
     * A text message to the whole channel, unlike the raw bytes of onPublicCustomMessageReceived.
     */
    void onPublicMessageReceived(PTTChannel channel, String userID, String userName, String message);

    /**
     * Only the first length bytes of data are valid.
     */
    void onPublicCustomMessageReceived(PTTChannel channel, String userID, byte[] data, int length);

    /**
     * A member shared a file in the channel (uploaded to the file server under fileID).
     */
    default void onFileShared(PTTChannel channel, String userID, String userName, int fileID, String fileName, long fileSize) {
    }

    /**
     * Members' positions ({"Member":[{"UserID","UpdateDate","Location":"lat|lng"}]}), asked for or sent
     * by a member.
     */
    default void onLocations(PTTChannel channel, String locationsJson) {
    }

    /**
     * The position ("lat|lng") of the member who took the lock.
     */
    default void onTalkLocation(PTTChannel channel, int lockType, String userID, String userName, String location) {
    }

    /**
     * A member called a server function of the channel (PTTChannel.callFunction, such as "SOS"),
     * with the member's position ("lat|lng", empty when unknown).
     */
    default void onFunctionCalled(PTTChannel channel, String userID, String userName, String function, String parameter, String location) {
    }

    /**
     * A member shared a video stream (its video channel on the video server, videoID) in the
     * channel, or ended it.
     */
    default void onVideoShared(PTTChannel channel, String userID, String userName, int videoID) {
    }

    default void onVideoUnshared(PTTChannel channel, String userID, String userName, int videoID) {
    }

    /**
     * One encoded audio frame of a talk (mine: this client's microphone), as it is played or sent:
     * codec 17 or 18 (Opus) or 20 (Codec2), 20 ms at sampleRate. onUnLocked ends the talk.
     */
    default void onTalkFrame(PTTChannel channel, int lockType, boolean mine, int codec, int sampleRate, byte[] frame, int length) {
    }
}
