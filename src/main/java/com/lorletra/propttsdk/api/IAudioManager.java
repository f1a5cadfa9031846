/*
 * The int results of the abstract methods are status codes defined by each implementation, and the
 * evt field is how a subclass hands captured frames to the capturer.
 */
package com.lorletra.propttsdk.api;

import com.lorletra.propttsdk.events.IAudioManagerEvent;

/**
 * External audio source that replaces the microphone: once started it pushes PCM frames to the
 * registered IAudioManagerEvent through onRead.
 */
public abstract class IAudioManager {
    /**
     * Handler set by setEventHandler; subclasses deliver their frames to it.
     */
    protected IAudioManagerEvent evt;

    /**
     * Takes length bytes of buffer stamped with timestamp.
     */
    public abstract int write(byte[] buffer, int length, long timestamp);

    /**
     * Sets the PCM format the capturer expects.
     */
    public abstract int configure(int sampleRate, int channelCount, int bitsPerSample);

    public abstract int getType();

    public abstract int isInitialized();

    public abstract int setEventHandler(IAudioManagerEvent evt);

    public abstract int start();

    public abstract int stop();
}
