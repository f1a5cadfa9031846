/*
 * Decodes H.264 packets through native libraries loaded when the class is first used, and delivers
 * raw frames through a DecodeCallback. A native handle from initialize is passed to every native
 * call; uninit frees it and resets the key-frame gate. The state the native decoder reports after
 * each packet decides whether the call yields a new frame size or a finished frame.
 */
package com.lorletra.propttsdk.media.codec.H264;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class H264Decoder extends MCDecoder {

    static {
        try {
            System.loadLibrary("avutil-55");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("H264-decoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean gotKeyFrame = false;
    private long nativeHandle = 0;
    /**
     * Output buffer size in bytes. The default 1920*1620 is 3110400, the same as 1920x1080 at 1.5
     * bytes per pixel; decode resizes it from the reported frame size.
     */
    private int frameBufferSize = 1920 * 1620;
    // largest frame allowed by the H.264 level limits (MaxFS of level 6.2, 16x16 macroblocks)
    private static final long MAX_FRAME_SAMPLES = 139264L * 256;

    protected native long initialize();

    protected native int configure(int outWidth, int outHeight, long nativeHandle);

    protected native int decode(byte[] inPlain, int inLength, byte[] outRaw, int outCapacity, long nativeHandle);

    protected native int getCodecInfo(byte[] info, int infoLength, long nativeHandle);

    protected native int getInfo(int k, long nativeHandle);

    protected native int uninitialize(long nativeHandle);

    @Override
    public synchronized int init() {
        nativeHandle = initialize();
        return 0;
    }

    @Override
    public synchronized int uninit() {
        if (nativeHandle != 0)
            uninitialize(nativeHandle);
        // Flushing here resets the gate, so a later init needs a fresh IDR.
        nativeHandle = 0;
        flush();
        return 0;
    }

    @Override
    public int flush() {
        gotKeyFrame = false;
        return super.flush();
    }

    @Override
    public synchronized int decode(int ssrc, QueueElement streamBuffer, DecodeCallback dc) {
        byte[] src = streamBuffer.buffer;
        byte[] dec;

        int res = 0;

        if (src.length < 4)
            return 0;

        try {
            // src[4] is the NAL header after a four-byte start code. Type 5 opens the gate until
            // flush, while type 7 packets pass regardless.
            int type = src[4] & 0x1f;
            if (type == 5)
                gotKeyFrame = true;

            //視訊第一個封包一定要是I frame 否則會穿幫
            if (type == 7 || gotKeyFrame) {
                // A fresh buffer each call, sized from the last reported frame, so a size change
                // applies from the next call.
                dec = new byte[frameBufferSize];
                res = decode(src, streamBuffer.bufferLen, dec, dec.length, nativeHandle);

                int decoderState = getInfo(12, nativeHandle);
                // 1001 only updates the size; 0 and 1002 deliver nothing; any other state hands
                // the buffer to the callback.
                if (decoderState == 1001) {
                    // take the frame size reported by the decoder; no frame is delivered this time
                    int width = getInfo(8, nativeHandle);
                    int height = getInfo(9, nativeHandle);
                    // Computed in long so width*height cannot overflow; 1280x720 gives 921600
                    // samples and a 1382400-byte buffer. The limit keeps samples*3/2 within int.
                    long samples = (long) width * height;
                    if (width > 0 && height > 0 && samples <= MAX_FRAME_SAMPLES) {
                        videoConfig.setWidth(width);
                        videoConfig.setHeight(height);

                        videoConfig.setColorFormat(0);
                        frameBufferSize = (int) (samples * 3 / 2);
                    }
                } else if (decoderState != 0 && decoderState != 1002) {
                    videoConfig.setColorFormat(0);

                    // The element is reused: its buffer becomes the decoded frame, and its length
                    // the whole buffer size rather than res.
                    streamBuffer.buffer = dec;
                    streamBuffer.bufferLen = frameBufferSize;
                    dc.onDecoded(ssrc, this.codec, streamBuffer);
                    return res;
                }
            }

        } catch (Exception e) {
        }
        // Reached when nothing was delivered or when an exception was swallowed.
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig ac) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig vc) {
        videoConfig = vc;
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        byte[] res = null;
        return res;
    }

}
