/*
 * Video arrives either raw through onReadVSMVideo or already encoded through onReadEncodedVSMVideo
 * with a channel index; every callback passes the sending manager and returns an int status.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.IVideoShareManager;

/**
 * Callbacks from an external IVideoShareManager to the video capturer: raw or encoded frames,
 * audio and errors.
 */
public interface IVideoShareManagerEvent {
    /**
     * An already encoded frame for the given channel; flags carries the frame flags.
     */
    int onReadEncodedVSMVideo(IVideoShareManager manager, int channelIndex, byte[] data, int size, long timeStamp, int flags);

    /**
     * Audio from the source: size bytes of data stamped with timeStamp.
     */
    int onReadVSMAudio(IVideoShareManager manager, byte[] data, int size, long timeStamp);

    /**
     * A raw preview frame still to be encoded.
     */
    int onReadVSMVideo(IVideoShareManager manager, byte[] data, int size, long timeStamp);

    int onVSMError(IVideoShareManager manager, int errorCode);
}
