/*
 * Feeds H.265 NAL units to a MediaCodec decoder that renders into the play view's surface. decode
 * creates the codec lazily, then holds back frames until a key frame has arrived, queuing one
 * packet and draining at most one output per call. uninit stops and releases the codec and then
 * calls flush, which resets the key-frame gate, so the next stream starts again from a VPS and an
 * IDR.
 */
package hevcdecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;

import java.nio.ByteBuffer;

/**
 * H.265 (codec 12320) through Android's MediaCodec, drawn straight to the play view's
 * TextureView, as AndroidH264Decoder does for H.264. The codec is configured from the first
 * parameter-set packet (VPS, NAL type 32) once the view is available; SPS and PPS (33, 34) are
 * queued as they come, and frames from the first IDR (types 19, 20).
 */
public class FallbackVideoDecoder extends MCDecoder {

    private MediaCodec mediaCodec = null;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set by the first IDR and cleared by flush; after a flush, frames are dropped again until a
     * new IDR arrives.
     */
    private boolean idrSeen = false;

    @Override
    public synchronized int decode(int ssrc, QueueElement streamBuffer, DecodeCallback dc) {
        byte[] data = streamBuffer.buffer;
        int dataLen = streamBuffer.bufferLen;
        if (data == null || dataLen < 5)
            return 0;

        // Byte 4 is the NAL header's first byte after a 4-byte start code, and the type is its
        // bits 1 to 6. For example, 0x40 gives (0x40 >> 1) & 0x3f = 32, a VPS.
        int type = (data[4] >> 1) & 0x3f;
        try {
            if (mediaCodec == null) {
                // Everything before a VPS, and a VPS that arrives while the view is not ready, is
                // dropped, so configuration waits for the next VPS.
                if (type != 32 || playView == null || !playView.isAvailable())
                    return 0;
                codecInfo = data;
                MediaFormat format = MediaFormat.createVideoFormat("video/hevc", videoConfig.getWidth(), videoConfig.getHeight());
                // The copy holds exactly dataLen bytes rather than the whole backing array.
                byte[] csd = new byte[dataLen];
                System.arraycopy(data, 0, csd, 0, dataLen);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                mediaCodec = MediaCodec.createDecoderByType("video/hevc");
                mediaCodec.configure(format, new Surface(playView.getSurfaceTexture()), null, 0);
                mediaCodec.start();
                // The configuring packet only becomes csd-0; it is not also queued as input.
                return 0;
            }
            if (type == 19 || type == 20)
                idrSeen = true;
            // Before the first IDR only SPS and PPS pass through, since other frames would depend
            // on a picture the decoder never received.
            if (!idrSeen && type != 33 && type != 34)
                return 0;

            // Waits up to 1000 microseconds for an input slot; if none frees up, this packet is
            // silently lost.
            int index = mediaCodec.dequeueInputBuffer(1000);
            if (index >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(index);
                input.clear();
                input.put(data, 0, dataLen);
                mediaCodec.queueInputBuffer(index, 0, dataLen, streamBuffer.timeStamp / 90, 0);
            }
            // A zero timeout means no waiting: at most one ready frame is released per call, and
            // true renders it to the surface.
            int out = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (out >= 0)
                mediaCodec.releaseOutputBuffer(out, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public synchronized int uninit() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        return flush();
    }

    @Override
    public int flush() {
        // Cleared before the base flush so the gate is reset whatever the base class does.
        idrSeen = false;
        return super.flush();
    }
}
