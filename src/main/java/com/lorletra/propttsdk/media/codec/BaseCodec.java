/*
 * Common base for encoders and decoders: a numeric codec id, a log tag taken from the concrete
 * class name, and default video and audio settings that subclasses may replace or update.
 */
package com.lorletra.propttsdk.media.codec;

public abstract class BaseCodec {

    public static final int NOT_SUPPORT_COLOR_FORMAT = -10;
    protected final String TAG = getClass().getSimpleName();

    /**
     * Set by the createEncoder and createDecoder factories right after construction.
     */
    public int codec;

    protected VideoConfig videoConfig = new VideoConfig();
    protected AudioConfig audioConfig = new AudioConfig();

    public abstract int init();
    public abstract int uninit();

    public abstract int flush();

    public abstract byte[] getCodecInformation();

    public abstract int configureAudio(AudioConfig ac);

    public abstract int configureVideo(VideoConfig vc);

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }
}
