/*
 * Decodes H.265 units through a native decoder loaded from three shared libraries and reached by a
 * handle that init creates and uninit releases. decode drops every unit except VPS, SPS and PPS
 * until an IDR slice has been seen, passes the rest to the native side with a fresh output array,
 * and then reads a status through getInfo. Status 1001 resizes the output array from reported
 * dimensions, and other nonzero statuses except 1002 deliver the decoded frame to the callback.
 * flush clears the IDR flag, and uninit calls it, so a restarted stream waits for a new IDR.
 */
package com.lorletra.propttsdk.media.codec.H265;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class H265Decoder extends MCDecoder {
    static {
        try {
            System.loadLibrary("avutil-55");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("H265-decoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means no native decoder; init sets it and uninit releases and clears it.
     */
    private long nativeHandle = 0;
    /**
     * Size of each output array handed to the native decoder; it is replaced once the decoder
     * reports frame dimensions.
     */
    private int frameBufferSize = 3110400;
    private boolean idrSeen = false;

    protected native long initialize();
    protected native int decode(byte[] input, int inputLength, byte[] output, int outputLength, long nativeHandle);
    protected native int getInfo(int info, long nativeHandle);
    protected native int uninitialize(long nativeHandle);

    @Override
    public synchronized int decode(int index, QueueElement data, DecodeCallback callback) {
        byte[] dec = data.buffer;

        int retval = 0;
        if (dec.length < 4)
            return retval;

        // bufferLen is the number of bytes passed to native decode, so it must lie within the
        // array.
        if (data.bufferLen < 0 || data.bufferLen > dec.length)
            return retval;

        try {
            // The H.265 NAL header follows a 4-byte start code, and its type sits in bits 1-6 of
            // byte 4; types 19 and 20 are IDR slices.
            int nType = (dec[4] >> 1) & 0x3f;

            if (nType == 19 || nType == 20)
                idrSeen = true;

            // Until an IDR arrives, only VPS, SPS and PPS units (types 32-34) get through, so
            // decoding never starts on a frame with missing references.
            if ((nType < 32 || nType > 34) && !idrSeen)
                return retval;

            // A new array on every call, so a frame already delivered to the callback is never
            // overwritten by the next decode.
            byte[] buffer = new byte[frameBufferSize];
            retval = decode(dec, data.bufferLen, buffer, frameBufferSize, nativeHandle);
            int info = getInfo(12, nativeHandle);
            if (info == 1001) // frame dimensions reported; resize the output buffer
            {
                int w = getInfo(8, nativeHandle);
                int h = getInfo(9, nativeHandle);
                // Dimensions are accepted only when positive and when w*h*3/2 fits an int; for
                // example 1280x720 gives 1382400. No frame is delivered on this status, and decode
                // returns 0.
                if (w > 0 && h > 0 && (long) w * h * 3 / 2 <= Integer.MAX_VALUE)
                {
                    videoConfig.setWidth(w);
                    videoConfig.setHeight(h);
                    videoConfig.setColorFormat(0);
                    frameBufferSize = videoConfig.getWidth() * videoConfig.getHeight() * 3 / 2;
                }
            } else if (info != 0 && info != 1002) {
                // This path hands over the whole output array with bufferLen set to its size and
                // returns the native decode result; every other path returns 0.
                videoConfig.setColorFormat(0);
                data.buffer = buffer;
                data.bufferLen = frameBufferSize;
                callback.onDecoded(index, codec, data);
                return retval;
            }
        } catch (Exception e) {

        }

        return 0;
    }

    @Override
    public int configureAudio(AudioConfig config)
    {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config)
    {
        this.videoConfig = config;

        return 0;
    }

    @Override
    public int flush() {
        // After a flush, decoding waits again for an IDR slice.
        idrSeen = false;
        return super.flush();
    }

    @Override
    public byte[] getCodecInformation()
    {
        return null;
    }

    @Override
    public synchronized int init()
    {
        nativeHandle = initialize();

        return 0;
    }

    @Override
    public synchronized int uninit()
    {
        if (nativeHandle != 0)
            uninitialize(nativeHandle);

        nativeHandle = 0;
        flush();
        return 0;
    }
}
