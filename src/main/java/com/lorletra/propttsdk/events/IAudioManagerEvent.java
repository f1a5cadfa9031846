/*
 * Both callbacks pass the source manager itself, so one handler can serve several sources, and
 * both return an int status.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.IAudioManager;

/**
 * Callbacks from an external IAudioManager to the capturer: captured PCM frames and errors.
 */
public interface IAudioManagerEvent {
    int onError(IAudioManager audioManager, int code);

    /**
     * Hands over length bytes of PCM captured at timestamp.
     */
    int onRead(IAudioManager audioManager, byte[] audioBuffer, int length, long timestamp);
}
