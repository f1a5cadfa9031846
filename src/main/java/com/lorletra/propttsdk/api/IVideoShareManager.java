/*
 * The source describes its own stream through the getters (video width, height, frame rate and
 * format; audio sample rate, channel count, bit depth and format). It takes written audio and
 * video through writeVSMAudio and writeVSMVideo, each given size bytes of data with a timestamp.
 */
package com.lorletra.propttsdk.api;

import com.lorletra.propttsdk.events.IVideoShareManagerEvent;

/**
 * External video source that replaces the camera: between startVSM and stopVSM it pushes frames
 * to the registered IVideoShareManagerEvent.
 */
public abstract class IVideoShareManager {
    /**
     * Kind of source.
     */
    public enum VSMType {
        /**
         * Capturer is the only kind declared.
         */
        Capturer
    }

    /**
     * Handler set by setVSMEventHandler; subclasses deliver their frames to it.
     */
    protected IVideoShareManagerEvent evtVSM;

    public abstract int getVSMAudioBitsPerSample();

    public abstract int getVSMAudioChannelCount();

    public abstract int getVSMAudioFormat();

    public abstract int getVSMAudioSampleRate();

    public abstract VSMType getVSMType();

    public abstract int getVSMVideoFPS();

    public abstract int getVSMVideoFormat();

    public abstract int getVSMVideoHeigh();

    public abstract int getVSMVideoWidth();

    public abstract int isVSMInitialized();

    public abstract int setVSMEventHandler(IVideoShareManagerEvent evtVSM);

    public abstract int startVSM();

    public abstract int stopVSM();

    public abstract int writeVSMAudio(byte[] data, int size, long timeStamp);

    public abstract int writeVSMVideo(byte[] data, int size, long timeStamp);
}
