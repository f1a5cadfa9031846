/*
 * Reads a length-prefixed H.264 test stream from a classpath resource and passes every packet
 * through the decoder that MCDecoder.createDecoder builds, collecting each picture handed to the
 * callback. packets() is public and static so that other tests, such as the MP4 muxer test, reuse
 * the same stream. After decoding, the test checks the reported picture size, the number and byte
 * size of output frames, and one luma sample, then releases the decoder.
 */
package com.lorletra.propttsdk.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.H264Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The native H.264 decoder that PTTPlayer makes for video (codec 8224), on a 64x48 stream. */
@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {

    /** The test stream: parameter sets, a key frame and three more frames, each behind its length. */
    public static List<byte[]> packets() throws IOException {
        List<byte[]> packets = new ArrayList<>();
        // Each record is a 4-byte length read by readInt (big-endian) followed by that many bytes.
        // The loop ends when available() reaches 0, so it relies on the resource stream reporting
        // its remaining bytes.
        try (DataInputStream in = new DataInputStream(H264DecoderTest.class.getResourceAsStream("/media/video.h264"))) {
            while (in.available() > 0) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                packets.add(packet);
            }
        }
        return packets;
    }

    @Test
    public void decodesFramesAfterReportingTheirSize() throws IOException {
        // The instanceof check below fails unless createDecoder maps this codec number to
        // H264Decoder.
        MCDecoder decoder = MCDecoder.createDecoder(8224, true);
        assertTrue(decoder instanceof H264Decoder);
        List<QueueElement> frames = new ArrayList<>();
        // Every packet, including the parameter sets, goes through decode with the same arguments
        // apart from buffer and length. The callback ignores ssrc and codec and keeps each output
        // QueueElement.
        for (byte[] packet : packets())
            decoder.decode(3, new QueueElement(packet, packet.length, 1, 0, null, 0), (ssrc, codec, q) -> frames.add(q));

        // the key frame reports 64x48 and is not shown; the three frames after it are, as I420
        assertEquals(64, decoder.getVideoConfig().getWidth());
        assertEquals(48, decoder.getVideoConfig().getHeight());
        assertEquals(3, frames.size());
        QueueElement last = frames.get(2);
        // I420 is a full-size luma plane followed by two quarter-size chroma planes: 64*48 +
        // 2*(32*24) = 3072 + 1536 = 4608 bytes, which equals 64*48*3/2.
        assertEquals(64 * 48 * 3 / 2, last.bufferLen);
        // luma of the test picture: (4x + 2y + 20 * frame) at x = 8, y = 0 of frame 3
        assertEquals(92, last.buffer[8] & 0xff, 12);
        MCDecoder.releaseDecoder(decoder);
    }
}
