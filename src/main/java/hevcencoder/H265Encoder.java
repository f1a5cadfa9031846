/*
 * Reuses H264NativeEncoder for HEVC: the MIME type is swapped only for the duration of init, and
 * every output callback is wrapped to tag VPS packets.
 */
package hevcencoder;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.H264.H264NativeEncoder;

/**
 * The MediaCodec encoder of H264NativeEncoder for H.265 (codec 12320): the codec is made for
 * "video/hevc", and the parameter sets (VPS, NAL type 32) are flagged as codec configuration.
 */
public class H265Encoder extends H264NativeEncoder {

    @Override
    public synchronized int init() {
        // Locking on the parent class and restoring the field in finally confine the "video/hevc"
        // value to this init call, even if init throws.
        synchronized (H264NativeEncoder.class) {
            String avc = MIME_TYPE;
            MIME_TYPE = "video/hevc";
            try {
                return super.init();
            } finally {
                MIME_TYPE = avc;
            }
        }
    }

    @Override
    public synchronized int encode2(QueueElement input, EncodeCallback callback) {
        return super.encode2(input, (codec, q) -> {
            // bufferLen > 4 guards the read of byte 4; type 32 (VPS) is marked with data = 1
            // before the caller's callback sees it.
            if (q.bufferLen > 4 && ((q.buffer[4] >> 1) & 0x3f) == 32)
                q.data = 1;
            callback.onEncoded(codec, q);
        });
    }
}
