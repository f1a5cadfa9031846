/*
 * Wraps a native encoder library behind CodecEncoder and holds one native instance through a long
 * handle. init releases any earlier handle and creates a new one. configureAudio sends the sample
 * rate, channel count and getBps value to it. encode2 runs one buffer through the native encoder
 * and passes the element on, and uninit frees the handle and zeroes it.
 */
package com.lorletra.propttsdk.media.codec.codec2;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class codec2Encoder extends CodecEncoder {

    /**
     * 0 marks that no native instance is held; uninit relies on it to release the instance only
     * once.
     */
    private long nativeHandle = 0;

    static
    {
        try {
            System.loadLibrary("Codec2Encoder");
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
        // Output room is fixed at 640 bytes, and a fresh array is handed to the callback on each
        // call.
        byte outBuffer[] = new byte[320 * 2];
        int outBufferLength = outBuffer.length;

        int ret = encode(q.buffer, q.bufferLen, outBuffer, outBufferLength, nativeHandle);

        // bufferLen takes the raw native result, and the callback runs for every result, negative
        // ones included.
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
        // Type 1 receives the getBps value, after the type 4 and type 5 settings that the decoders
        // also send.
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
