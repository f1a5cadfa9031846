/*
 * Decodes an Annex B H.264 stream with Android's MediaCodec and renders frames straight onto a
 * TextureView's SurfaceTexture. Nothing is decoded until a packet carrying SPS and PPS arrives
 * while the view's surface is available; those units configure the codec on that surface. Packets
 * are then dropped until the first IDR. After that, each call queues one input buffer and renders
 * at most one output frame. Surface callbacks rebuild the codec from the saved SPS packet when a
 * surface appears, and pause decoding when the rendering surface is destroyed.
 */
package com.lorletra.propttsdk.media.codec.H264;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class AndroidH264Decoder extends MCDecoder
        implements TextureView.SurfaceTextureListener {

    /**
     * Surface over the view's texture that also carries the decode gates: ready is set once the
     * codec is started on it, and keyFrameSeen once an IDR has passed through decode.
     */
    private class OutputSurface extends Surface {
        private SurfaceTexture texture;

        private boolean ready = false;
        private boolean keyFrameSeen = false;

        public OutputSurface(SurfaceTexture surfaceTexture) {
            super(surfaceTexture);
            texture = surfaceTexture;
        }
    }

    private MediaCodec mediaCodec = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    private MediaFormat mediaFormat = null;

    private String mimeType = "";
    private static String defaultMimeType = "video/avc";

    private byte[] csd0 = null;
    private byte[] csd1 = null;

    private OutputSurface outputSurface;
    /**
     * Base for relative presentation times; 0 means unset, so the next packet after configureCodec
     * resets it becomes the new base.
     */
    private long firstTimestamp = 0;

    @Override
    public synchronized int init() {
        // Errors are only printed and 0 is returned anyway, so mediaCodec may stay null and decode
        // then returns early. The format takes videoConfig's size, which is 160x120 unless
        // configureVideo replaced it.
        try {
            mimeType = defaultMimeType;
            mediaCodec = MediaCodec.createDecoderByType(mimeType);
            mediaFormat = MediaFormat.createVideoFormat(mimeType, videoConfig.getWidth(), videoConfig.getHeight());
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;

    }

    @Override
    public synchronized int uninit() {
        if (mediaCodec != null) {
            // stop throws IllegalStateException when the codec was never started, e.g. before any
            // SPS packet; catching it lets release still run.
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaCodec.release();
            mediaCodec = null;
        }

        inputBuffers = null;
        bufferInfo = null;
        // Clearing both gates makes decode wait for a new SPS packet and then a new IDR.
        if (outputSurface != null) {
            outputSurface.keyFrameSeen = false;
            outputSurface.ready = false;
        }

        if (playView != null)
            releaseTexture(playView.getSurfaceTexture());

        return 0;
    }

    @Override
    public int flush() {
        DLog.log(this.TAG, "flush decoder : " + mediaCodec);
        // After a flush decoding restarts at the next IDR; ready stays set, so no reconfiguration
        // happens.
        if(outputSurface!=null){
            outputSurface.keyFrameSeen = false;
        }
        try {
            if (mediaCodec != null) {
                mediaCodec.flush();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return super.flush();
    }

    @Override
    public synchronized int decode(int ssrc, QueueElement streamBuffer, DecodeCallback dc) {
        byte[] data = streamBuffer.buffer;
        int dataLen = streamBuffer.bufferLen;
        // Divides by 90, then subtracts the first value: 900000 then 909000 give 0 then 100. This
        // runs before the checks below, so even a rejected packet can set the base.
        long timestamp = streamBuffer.timeStamp / 90;

        if (firstTimestamp == 0)
            firstTimestamp = timestamp;

        timestamp = timestamp - firstTimestamp;

        if (mediaCodec == null || data == null || dataLen < 5)
            return 0;

        if (data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 1) {
            DLog.log(this.TAG, "H264NativeDecoder decode no startCode");
            return -1;
        }

        // The low five bits of the NAL header give the type: 7 is SPS and 5 is an IDR slice, e.g.
        // 0x67 gives 7 and 0x65 gives 5.
        int type = data[4] & 0x1f;

        // configure the codec from the first SPS packet
        if (outputSurface == null || outputSurface.ready == false) {
            if (type != 7)
                return 0;

            // Saved so onSurfaceTextureAvailable can rebuild the codec. The same packet must hold
            // both SPS and PPS, since configureCodec needs at least two NAL units.
            codecInfo = data;

            configureCodec(data);

            // Returns 0 even if configuration failed; ready stays false and the next SPS packet
            // tries again.
            return 0;
        }

        //-------判斷是否Idr取得第一個Idr frame 否則解碼會穿幫---------

        if (outputSurface.keyFrameSeen == false && type == 5)
            outputSurface.keyFrameSeen = true;

        // Every packet before the first IDR, SPS and PPS included, is dropped with 0.
        if (outputSurface.keyFrameSeen == false)
            return 0;
        //------------------------------------------------------------

        try {
            int index = mediaCodec.dequeueInputBuffer(1000);

            if (index >= 0) {
                ByteBuffer inputBuffer = inputBuffers[index];
                inputBuffer.put(data);
                inputBuffer.clear();
                inputBuffer.position(0);
                mediaCodec.queueInputBuffer(index, 0, dataLen, timestamp, 0);
            }

            int outputBufferIndex = 0;
            // Polls without waiting, so at most one frame is handled per call; frames still inside
            // the codec come out on later calls.
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

            if (outputBufferIndex >= 0) {
                // true renders the frame onto the output surface, so this class never invokes the
                // DecodeCallback.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            } else {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    DLog.log(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mediaFormat = mediaCodec.getOutputFormat();
                    DLog.log(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + mediaFormat + "");

                }
            }

            // Checked only after draining, so a ready frame is still rendered; the packet itself
            // was not queued, which -1000 reports.
            if (index < 0) {
                return -1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private void releaseTexture(SurfaceTexture surface) {
    }

    /**
     * Cuts data into NAL units, each running from its start code to the next start code or the
     * end. For example, 00 00 00 01 67 .. 00 00 00 01 68 .. yields two arrays, each keeping its
     * own start code.
     */
    private List<byte[]> splitNalUnits(byte[] startCode, byte data[]) {
        List<Integer> startCodes = new ArrayList<Integer>();
        int dataLen = data.length;
        int index = indexOfPattern(data, 0, dataLen, startCode);
        int total = 0;

        while (index >= 0) {
            startCodes.add(index);
            total += index + 4;
            index = indexOfPattern(data, total, dataLen, startCode);
        }

        List<byte[]> res = new ArrayList<byte[]>();
        int size;
        for (int i = startCodes.size() - 1; i >= 0; i--) {
            index = startCodes.get(i);
            size = dataLen - index;

            dataLen -= size;
            byte buf[] = new byte[size];
            System.arraycopy(data, index, buf, 0, buf.length);
            res.add(0, buf);
        }

        return res;
    }


    /**
     * Needs mediaCodec and mediaFormat from init; on success the codec is started on a new
     * OutputSurface.
     */
    private synchronized void configureCodec(byte[] csd0nal) {
        Util.dump(csd0nal, 0, csd0nal.length);
        byte startCode[] = new byte[]{0, 0, 0, 1};
        List<byte[]> csds = splitNalUnits(startCode, csd0nal);

        // the first two NAL units (SPS, PPS) become csd-0 and csd-1
        if (csds.size() >= 2) {
            csd0 = csds.get(0);
            csd1 = csds.get(1);
            Util.dump(csd0, 0, csd0.length);
            Util.dump(csd1, 0, csd1.length);
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));

            try {
                DLog.log(this.TAG, "decoder.configure playView : " + playView + " isSurfaceTextureAvailable : " + playView.isAvailable());
                // Without an available surface nothing is configured; onSurfaceTextureAvailable
                // later retries from codecInfo.
                if (playView != null && playView.isAvailable()) {
                    outputSurface = new OutputSurface(playView.getSurfaceTexture());
                    mediaCodec.configure(mediaFormat, outputSurface, null, 0);
                    mediaCodec.start();
                    inputBuffers = mediaCodec.getInputBuffers();
                    outputSurface.ready = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        firstTimestamp = 0;
    }

    /**
     * Knuth-Morris-Pratt failure table: ret[i] is the length of the longest proper prefix of term
     * that also ends at term[i]. For 00 00 00 01 it is 0,1,2,0.
     */
    private static int[] buildFailureTable(byte[] term) {
        int[] ret = new int[term.length];
        int pos = 1, cnd = 0;

        while (pos < term.length) {
            if (term[pos] == term[cnd]) {
                ret[pos] = cnd + 1;
                cnd++;
                pos++;
            } else if (cnd > 0) {
                cnd = ret[cnd - 1];
            } else {
                ret[pos] = 0;
                pos++;
            }
        }
        return ret;
    }

    /**
     * Knuth-Morris-Pratt search of data from dataOffset up to sizeData, returning where pattern
     * starts or -1. For example, 05 00 00 00 01 with 00 00 00 01 gives 1. A pattern byte 0x2A
     * matches any data byte.
     */
    private static int indexOfPattern(byte[] data, int dataOffset, int sizeData, byte[] pattern) {
        if (data == null || pattern == null)
            return -1;
        // build the failure table
        int[] failureTable = buildFailureTable(pattern);

        int pos = dataOffset, matchCount = 0;

        while (pos < sizeData) {
            while (matchCount > 0 && pattern[matchCount] != 0x2A && pattern[matchCount] != data[pos]) {
                matchCount = failureTable[matchCount - 1];
            }

            if (pattern[matchCount] == 0x2A || pattern[matchCount] == data[pos])
                matchCount++;

            if (matchCount == pattern.length) {
                return pos - pattern.length + 1;
            }
            pos++;
        }
        return -1;
    }

    @Override
    public void setPlayView(TextureView pv) {
        super.setPlayView(pv);

        DLog.log(this.TAG, "setPlayView playView : " + pv);

        // Registering here lets surface creation and destruction drive codec setup.
        if (playView != null)
            playView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        DLog.log(this.TAG, "onSurfaceTextureAvailable surface : " + surfaceTexture + " _surface : " + surfaceTexture);

        // Runs only if an SPS packet was already seen: the codec is recreated and configured on
        // the new surface. Output resumes at the next IDR, since uninit cleared keyFrameSeen.
        if (codecInfo != null) {
            uninit();
            init();
            configureCodec(codecInfo);
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        DLog.log(this.TAG, "onSurfaceTextureDestroyed surface : " + surfaceTexture);
        if (outputSurface != null)
            DLog.log(this.TAG, "onSurfaceTextureDestroyed this.surface : " + outputSurface.texture);


        // Only the texture in use matters; clearing ready sends decode back to waiting for an SPS
        // packet, and the codec is not stopped here.
        if (outputSurface != null && outputSurface.texture == surfaceTexture)
            outputSurface.ready = false;

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        DLog.log(this.TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public int configureAudio(AudioConfig ac) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig vc) {

        // Rebuilding puts the new size into the format. vc is kept by reference, and the cleared
        // gates make decode reconfigure on the next SPS packet.
        this.uninit();

        videoConfig = vc;

        this.init();

        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        return null;
    }
}
