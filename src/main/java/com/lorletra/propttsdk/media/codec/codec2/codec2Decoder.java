/*
 * Wraps a native decoder library behind the MCDecoder interface and keeps one native instance,
 * addressed by a long handle. Callers run init first to create the handle, then configureAudio and
 * decode, which pass that handle to the native side, and finally uninit to release it. decode
 * replaces the queue element's buffer with the decoded bytes and hands the element to the
 * callback.
 */
package com.lorletra.propttsdk.media.codec.codec2;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class codec2Decoder extends MCDecoder
{
    /**
     * Zero means no native instance is held; uninit checks it so that an instance is released at
     * most once.
     */
    private long nativeHandle = 0L;

    static
    {
        try {
            System.loadLibrary("Codec2Decoder");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected native long initialize();
    protected native int uninitialize(long nativeHandle);
    protected native int decode(byte[] inBuffer, int inBufferLength, byte[] outBuffer, int outBufferLength, long nativeHandle);
    protected native int getCodecInfo(byte[] infoBuffer, int infoBufferLength, long nativeHandle);

    protected native int getInfo(int type, long nativeHandle);
    protected native int configure(int type, int value, long nativeHandle);

    @Override
    public int init()
    {
        // Any earlier handle is released first, so calling init twice does not leave an instance
        // behind.
        uninit();
        nativeHandle = initialize();

        return 0;
    }

    @Override
    public int decode(int sessionId, QueueElement q, DecodeCallback callback)
    {
        // A new 3840-byte output array is made on each call, so every element handed on owns its
        // own buffer.
        byte outBuffer[] = new byte[640*6];
        int outBufferLength = 640*6;

        int ret = decode(q.buffer, q.bufferLen, outBuffer, outBufferLength, nativeHandle);

        q.buffer = outBuffer;
        q.bufferLen = ret;

        // A negative native result skips the callback, but the element already holds the new array
        // with bufferLen set to that result.
        if (ret >= 0)
            callback.onDecoded(sessionId, codec, q);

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

        // Type 4 carries the sample rate and type 5 the channel count; both go to the current
        // handle, so before init they receive 0L.
        configure(4, sampleRate, nativeHandle);
        configure(5, channelCount, nativeHandle);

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
