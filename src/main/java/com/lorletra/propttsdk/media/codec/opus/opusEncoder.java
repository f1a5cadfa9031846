/*
 * Wraps a native encoder library behind CodecEncoder and owns one native instance through a long
 * handle. init discards any earlier handle before creating a new one. configureAudio passes sample
 * rate, channel count and the getBps value as typed settings. encode2 encodes one element into a
 * new 640-byte array and always invokes the callback, and uninit frees the instance and clears the
 * handle.
 */
package com.lorletra.propttsdk.media.codec.opus;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class opusEncoder extends CodecEncoder {

    /**
     * A handle of 0 means nothing is allocated; uninit checks it before releasing.
     */
    private long nativeHandle = 0;

    static
    {
        try {
            System.loadLibrary("OpusEncoder");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected native long initialize();
    protected native int uninitialize(long nativeHandle);
    protected native int encode(byte[] inBuffer, int inBufferLength, byte[] outBuffer, int outBufferLength, long nativeHandle);
    protected native int getCodecInfo(byte[] infoBuffer, int infoBufferLength, long nativeHandle);

    protected native int getInfo(int type, long nativeHandle);
    protected native int configure(int type, int value, long nativeHandle);

    @Override
    public int init()
    {
        uninit();
        nativeHandle = initialize();

        return 0;
    }

    @Override
    public int encode2(QueueElement q, EncodeCallback callback)
    {
        // Each call gets its own 640-byte output array, so elements passed to the callback never
        // share storage.
        byte outBuffer[] = new byte[320 * 2];
        int outBufferLength = outBuffer.length;

        int ret = encode(q.buffer, q.bufferLen, outBuffer, outBufferLength, nativeHandle);

        // The native result is stored as bufferLen without a range check, and onEncoded runs
        // whatever that result is.
        q.bufferLen = ret;
        q.buffer = outBuffer;

        callback.onEncoded(codec, q);

        return ret;
    }

    @Override
    public int uninit()
    {
        if(nativeHandle != 0L)
            uninitialize(nativeHandle);

        nativeHandle = 0L;

        return 0;
    }

    @Override
    public int configureAudio(AudioConfig audioConfig)
    {
        this.audioConfig = audioConfig;

        int sampleRate = audioConfig.getSampleRate();
        int channelCount = audioConfig.getChannelCount();
        int bps = audioConfig.getBps();

        configure(4, sampleRate, nativeHandle);
        configure(5, channelCount, nativeHandle);

        // Type 1 gets the getBps value; types 4 and 5 carry the same settings the decoders use.
        configure(1, bps, nativeHandle);

        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig)
    {
        return 0;
    }

    @Override
    public byte[] getCodecInformation()
    {
        return new byte[0];
    }
}
