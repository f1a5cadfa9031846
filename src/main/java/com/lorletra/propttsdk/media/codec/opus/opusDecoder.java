/*
 * Wraps a native decoder library behind MCDecoder and holds one native instance through a long
 * handle, which is created by init and freed by uninit. configureAudio forwards the sample rate
 * and channel count to that instance. decode passes the element's bytes through it into a new
 * output array and stores that array back into the element. The element is forwarded to the
 * callback only when the result is in range.
 */
package com.lorletra.propttsdk.media.codec.opus;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;

public class opusDecoder extends MCDecoder
{
    /**
     * 0 means no native instance exists; init and uninit both use it so that an instance is
     * released only once.
     */
    private long nativeHandle = 0L;

    static
    {
        try {
            System.loadLibrary("OpusDecoder");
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
        // Releasing first lets init be called again without leaving the earlier native instance
        // behind.
        uninit();
        nativeHandle = initialize();

        return 0;
    }

    @Override
    public int decode(int sessionId, QueueElement q, DecodeCallback callback)
    {
        // A 3840-byte array is allocated per call, and its length doubles as the upper bound
        // checked below.
        byte outBuffer[] = new byte[640 * 6];
        int outBufferLength = outBuffer.length;

        int ret = decode(q.buffer, q.bufferLen, outBuffer, outBufferLength, nativeHandle);

        q.buffer = outBuffer;
        q.bufferLen = ret;

        // Output is delivered only when the result is non-negative and fits the buffer; any other
        // result is logged instead and the callback is skipped, though the
        // element has already been overwritten.
        if (ret >= 0 && ret <= outBufferLength) {
            callback.onDecoded(sessionId, codec, q);
        } else {
            // By now q already points at the output array, so the log shows its 3840-byte length
            // beside the rejected result.
            DLog.log(TAG,  "EM-$$$$$$$$$$$$$$$$$$$$$$22 decode q.buffer.length : " + q.buffer.length +
                    " q.bufferLen : " + q.bufferLen);
        }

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

        // Types 4 and 5 receive the sample rate and channel count on the current handle, so this
        // is meant to run after init.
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
