/*
 * Encodes raw camera preview frames to H.264 through Android's MediaCodec, with one frame going in
 * and at most one encoded buffer coming out per call. configureVideo stops any running codec,
 * stores the VideoConfig and calls init, which builds the MediaFormat from that config and starts
 * the encoder. encode2 then rebases timestamps, converts the chroma layout to the color format
 * init chose, queues the frame, and polls for output without waiting. Output that begins with an
 * SPS is marked with data = 1 and, when it holds more than two units, is cut down to its SPS and
 * PPS units by splitting on 4-byte start codes. uninit releases the codec, and init, uninit and
 * encode2 are synchronized on the instance.
 */
package com.lorletra.propttsdk.media.codec.H264;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264NativeEncoder extends CodecEncoder {
    public static String MIME_TYPE = "video/avc";
    private MediaCodec codec = null;
    /**
     * Buffer arrays from getInputBuffers and getOutputBuffers, indexed by the indices the dequeue
     * calls return; init fills them and encode2 refreshes them when the codec reports that its
     * buffers or format changed.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Reused on every call; dequeueOutputBuffer fills in the size and presentation time of the
     * buffer it returns.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private final int sentinel = -1;

    /**
     * Timestamp of the first frame after init or uninit, where zero means unset; every frame's
     * timestamp is made relative to it.
     */
    private long baseTimeStamp = 0;

    /**
     * Blocks until the codec has a free input buffer (timeout -1), so encode2 waits here rather
     * than skipping the frame; returns -1 when no codec exists.
     */
    private int dequeueInputBufferIndex()
    {
        if (codec != null)
            return codec.dequeueInputBuffer(-1);
        else
            return -1;
    }

    @Override
    public synchronized int encode2(QueueElement input, EncodeCallback callback)
    {
        // Returns -1 only when no codec is running, as after a failed init; every other path,
        // including a swallowed exception, returns 0.
        if (codec == null)
            return -1;

        // Example: a first stamp of 5000000 becomes 0 and the next, 5033000, becomes 33000. A
        // first stamp of 0 leaves the base unset, so the following frame sets it.
        if (baseTimeStamp == 0)
            baseTimeStamp = input.timeStamp;

        input.timeStamp = input.timeStamp - baseTimeStamp;
        try
        {
            // A frame without a buffer queues nothing but still drains one pending output buffer
            // below.
            int inputBufferIndex = input.buffer != null ? dequeueInputBufferIndex() : -1;
            if (inputBufferIndex >= 0 && input.buffer != null)
            {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.position(0);
                int len = input.buffer.length;
                // The frame is converted to the layout picked in init: YV12 previews get their two
                // chroma planes swapped for the planar format, and other previews get each
                // interleaved chroma pair swapped for the semi-planar format. Both converters
                // return arrays of the input's length, which is what len queues.
                inputBuffer.put(videoConfig.getPreviewFormat() == ImageFormat.YV12 ?  reorderPlanarChroma(input.buffer) : swapChromaPairs(input.buffer), 0, len);
                codec.queueInputBuffer(inputBufferIndex, 0, len, input.timeStamp, 0);
            }

            // Timeout 0 makes this a poll that does not wait, so the buffer returned, if any, may
            // belong to an earlier frame; its own presentation time replaces the input's
            // timestamp.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0)
            {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData, 0, outData.length);
                long pts = bufferInfo.presentationTimeUs;
                outputBuffer.clear();
                outputBuffer.position(0);
                codec.releaseOutputBuffer(outputBufferIndex, false);
                // The same QueueElement carries the result, so the raw frame reference it held is
                // replaced by the encoded bytes.
                input.buffer = outData;
                input.bufferLen = bufferInfo.size;
                input.timeStamp = pts;

                // Byte 4 is the NAL header after a 4-byte start code, and H.264 type 7 is an SPS,
                // so this output carries codec configuration and data is set to 1; any other
                // output is a frame with data 0.
                if (input.bufferLen >= 4 && (input.buffer[4] & 0x1f) == 7)
                {
                    input.data = 1;
                    List<byte[]> spspss = new ArrayList<byte[]>();
                    List<byte[]> codecInfo = splitNalUnits(outData);
                    int nCount = codecInfo.size();
                    DLog.log(getClass().getSimpleName(), "codecInfoCount : " + nCount);
                    // With more than two units, the buffer is rebuilt from the SPS (type 7) and
                    // PPS (type 8) units alone, in output order and each keeping its start code,
                    // and other units are dropped. With two or fewer, the whole output is passed
                    // on unchanged but still marked as configuration.
                    if (nCount > 2)
                    {
                        int length = 0;
                        for (int idx = 0; idx < nCount; idx++)
                        {
                            byte[] nal = codecInfo.get(idx);
                            int nType = nal[4] & 0x1f;
                            DLog.log(getClass().getSimpleName(), "codecInfo nType : " + nType);
                            if (nType == 7)
                            {
                                Util.dump(nal, 0, nal.length);
                                spspss.add(nal);
                                length += nal.length;
                            }
                            else if (nType == 8)
                            {
                                Util.dump(nal, 0, nal.length);
                                spspss.add(nal);
                                length += nal.length;
                            }
                        }

                        DLog.log(getClass().getSimpleName(), "spspssCount : " + spspss.size());
                        // length is the sum of the kept units, so the buffer is filled exactly and
                        // array() returns no spare bytes.
                        ByteBuffer buffer = ByteBuffer.allocate(length);
                        buffer.position(0);
                        for (int idx = 0; idx < spspss.size(); idx++)
                            buffer.put(spspss.get(idx));
                        buffer.position(0);
                        input.buffer = buffer.array();
                        input.bufferLen = length;
                        Util.dump(input.buffer, 0, length);
                    }
                }
                else
                    input.data = 0;

                // super.codec names the base class's field, which this class's MediaCodec field
                // hides, so the callback receives that value and not the encoder.
                callback.onEncoded(super.codec, input);
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                // After a buffers-changed or format-changed notice, nothing is sent to the
                // callback for this call; only the cached arrays are refreshed.
                DLog.log("H264NativeEncoder", "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = codec.getOutputBuffers();
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                DLog.log("H264NativeEncoder", "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
                // A format change refreshes the input array as well, since the input step above
                // indexes it with dequeued indices.
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
        } catch (Exception e) {

        }

        return 0;
    }

    // KMP search; a '*' in the pattern matches any byte.
    private static int indexOf(byte[] data, int start, int stop, byte[] pattern) {
        // Returns the start of the first match in data[start, stop), or -1. Example with the
        // start-code pattern {0,0,0,1} on 0,0,0,0,1: j reaches 3 at i = 2, the 0 at i = 3 falls
        // back to j = failure[2] = 2 and then matches to 3, and the 1 at i = 4 completes the
        // pattern, returning 4 - 4 + 1 = 1.
        if (data == null || pattern == null) return -1;

        final int[] failure = computeFailure(pattern);

        int j = 0;
        for (int i = start; i < stop; i++) {
            while (j > 0 && pattern[j] != '*' && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i] || pattern[j] == '*') {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix of pattern that is also a suffix of
     * pattern[0..i]; for {0,0,0,1} this gives {0,1,2,0}, because the trailing 1 matches no prefix
     * of zeros.
     */
    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    public H264NativeEncoder()
    {
        baseTimeStamp = 0;
    }

    /**
     * Copies the luma plane of width × height bytes, then writes the two quarter-size chroma
     * planes in swapped order. Example at 640x480: ySize is 307200 and each chroma plane 76800, so
     * input bytes 384000-460799 land at 307200 and input bytes 307200-383999 land at 384000.
     * Output bytes past these three planes stay zero.
     */
    private byte[] reorderPlanarChroma(byte[] frame)
    {
        byte[] reordered = new byte[frame.length];
        int offset = 0;
        int ySize = videoConfig.getWidth() * videoConfig.getHeight();
        System.arraycopy(frame, offset, reordered, offset, ySize);
        offset += ySize;
        int uCbSize = ySize / 4;

        System.arraycopy(frame, offset + uCbSize, reordered, offset, uCbSize);
        System.arraycopy(frame, offset, reordered, offset + uCbSize, uCbSize);

        return reordered;
    }

    /**
     * Keeps the luma plane and swaps each byte pair after it, turning one interleaved chroma order
     * into the other for the semi-planar encoder format.
     */
    private byte[] swapChromaPairs(byte[] frame)
    {
        int length = frame.length;
        byte[] reordered = new byte[length];
        int ySize = videoConfig.getWidth() * videoConfig.getHeight();
        System.arraycopy(frame, 0, reordered, 0, ySize);
        int offset = ySize;
        for (int i = offset; i < length; i += 2) // Swap interleaved Cb and Cr.
        {
            reordered[i] = frame[i + 1];
            reordered[i + 1] = frame[i];
        }

        return reordered;
    }

    /**
     * Splits data at every 00 00 00 01 start code, and each unit keeps its start code and runs to
     * the next one or to the end; bytes before the first start code are not returned. Example: in
     * 20 bytes with start codes at 0 and 12, the backward loop cuts 12-19 first, then 0-11,
     * inserting each at the front so the list stays in stream order.
     */
    private List<byte[]> splitNalUnits(byte[] data)
    {
        byte[] nalPattern = { 0, 0, 0, 1 };

        int offset = 0;
        int length = data.length;

        List<Integer> delimiters = new ArrayList<Integer>();
        int first = H264NativeEncoder.indexOf(data, offset, length, nalPattern);

        while (first >= 0)
        {
            delimiters.add(first);

            // The search resumes after the whole start code, so a code already found is not
            // matched again.
            offset = first + nalPattern.length;
            first = H264NativeEncoder.indexOf(data, offset, length, nalPattern);
        }

        List<byte[]> result = new ArrayList<byte[]>();
        for (int idx = delimiters.size() - 1; idx >= 0; idx--)
        {
            int position = delimiters.get(idx);
            int size = length - position;
            // length shrinks to this unit's start, so the unit before it ends where this one
            // began.
            length -= size;

            byte[] array = new byte[size];
            System.arraycopy(data, position, array, 0, size);

            result.add(0, array);
        }

        return result;
    }

    @Override
    public int configureAudio(AudioConfig config)
    {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config)
    {
        // The old codec is stopped before the config is replaced, and init runs afterwards because
        // it reads width, height, rates and preview format from videoConfig.
        uninit();
        this.videoConfig = config;
        DLog.log("H264NativeEncoder", "configureVideo videoConfig : " + videoConfig);
        init();

        return 0;
    }

    @Override
    public byte[] getCodecInformation()
    {
        return null;
    }

    @Override
    public synchronized int init()
    {
        DLog.log("H264NativeEncoder", "H264NativeEncoder init videoConfig : " + videoConfig +  " videoConfig.getPreviewFormat() : " + videoConfig.getPreviewFormat());

        baseTimeStamp = 0;

        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoConfig.getWidth(), videoConfig.getHeight());
            // Bit rate is getBps() * 1024, multiplied by a further 8 only when isEnabled() is
            // false and the SDK is 28 or higher; for example getBps() of 512 gives 524288, or
            // 4194304 in that case.
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.isEnabled() ? videoConfig.getBps() * 1024 : Build.VERSION.SDK_INT >= 28 ? videoConfig.getBps() * 1024 * 8 : videoConfig.getBps() * 1024);
            // A frame rate of zero or less is replaced by 1.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.getFps() > 0 ? videoConfig.getFps() : 1);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.getKeyFrameRate());
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);

            // The color format must agree with the conversion encode2 applies: planar for YV12
            // previews, semi-planar otherwise.
            if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            } else {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            }

            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                // If configure rejects the format, the format is rebuilt with the same settings
                // minus KEY_PROFILE and configured again; an exception from this second attempt
                // reaches the handlers below.
                e.printStackTrace();

                // Retry without the profile setting.
                format = MediaFormat.createVideoFormat(MIME_TYPE, videoConfig.getWidth(), videoConfig.getHeight());
                format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.isEnabled() ? videoConfig.getBps() * 1024 : Build.VERSION.SDK_INT >= 28 ? videoConfig.getBps() * 1024 * 8 : videoConfig.getBps() * 1024);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.getFps() > 0 ? videoConfig.getFps() : 1);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.getKeyFrameRate());
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                if (videoConfig.getPreviewFormat() == ImageFormat.YV12)
                {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                }
                else
                {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }

            codec.start();

            // Cached here because encode2 indexes these arrays with dequeued buffer indices.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (IOException e) {
            // An IOException comes from createEncoderByType, so codec is not reassigned; after
            // configureVideo's uninit it stays null and encode2 returns -1.
            e.printStackTrace();
        } catch (IllegalStateException | IllegalArgumentException e) {
            // A configure or start failure releases the partly set up codec and clears the field,
            // so encode2 returns -1 instead of using it.
            e.printStackTrace();
            if (codec != null)
                codec.release();
            codec = null;
        }

        return 0;
    }

    @Override
    public synchronized int uninit()
    {
        if (codec != null)
        {
            try
            {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resetting the base makes the next stream's timestamps start again from zero.
        baseTimeStamp = 0;
        return 0;
    }
}
