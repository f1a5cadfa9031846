/*
 * Encodes 50 frames of a synthetic tone with a codec's encoder and feeds each packet straight to
 * the matching decoder. It checks the packet sizes, that every frame decodes, the length of each
 * decoded frame, and that loudness stays within a factor of three once the codec has settled.
 * roundTrip holds the shared steps; each test picks the codec id, the sample rate, the bit rate
 * and the largest allowed packet.
 */
package com.lorletra.propttsdk.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletra.propttsdk.data.QueueElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** PCM of a voiced tone through each audio codec pair, as MediaController and the players make them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecRoundTripTest {

    /** 20 ms frames of 16-bit PCM: a 200 Hz tone with its first harmonics. */
    static byte[] tone(int rate, int frame) {
        // rate/50 samples make one 20 ms frame, for example 320 samples at 16000 Hz, at two bytes
        // each.
        int samples = rate / 50;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // Time continues across frames through frame*samples, so consecutive frames join
            // without a jump in phase.
            double t = (double) (frame * samples + i) / rate, v = 0;
            // Eight harmonics of 200 Hz with amplitude 1/k. Their sum stays below about 2.72, so
            // v*4000 is under 10900 and fits in a short.
            for (int k = 1; k <= 8; k++) v += Math.sin(2 * Math.PI * 200 * k * t) / k;
            pcm.putShort((short) (v * 4000));
        }
        return pcm.array();
    }

    public static double rms(byte[] pcm, int length) {
        ByteBuffer in = ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        // Reads length/2 samples, so an odd last byte is ignored.
        for (int i = 0; i < length / 2; i++) sum += Math.pow(in.getShort(), 2);
        return Math.sqrt(sum / (length / 2));
    }

    private void roundTrip(int codec, int rate, int bps, int maxEncoded) {
        CodecEncoder encoder = CodecEncoder.createEncoder(codec);
        MCDecoder decoder = MCDecoder.createDecoder(codec, true);
        AudioConfig config = new AudioConfig();
        config.setChannelCount(1);
        config.setSampleRate(rate);
        config.setBps(bps);
        encoder.configureAudio(config);
        decoder.configureAudio(config);

        List<QueueElement> decoded = new ArrayList<>();
        int frames = 50;
        for (int f = 0; f < frames; f++) {
            byte[] pcm = tone(rate, f);
            encoder.encode2(new QueueElement(pcm, pcm.length, 0, f, false, f), (c, encoded) -> {
                assertTrue("encoded " + encoded.bufferLen, encoded.bufferLen > 0 && encoded.bufferLen <= maxEncoded);
                // Every packet carries the same ssrc, 7.
                decoder.decode(7, encoded, (ssrc, c2, q) -> decoded.add(q));
            });
        }
        // Requires exactly one decoded frame for each of the 50 inputs in total.
        assertEquals(frames, decoded.size());
        // rate/25 bytes is one 20 ms frame of 16-bit samples (640 at 16000 Hz), so the reference
        // is the whole of frame 0.
        double in = rms(tone(rate, 0), rate / 25);
        // The first 10 frames, 200 ms, are skipped while the codec settles; the rest must keep the
        // input's RMS within a factor of 3.
        for (QueueElement q : decoded.subList(10, frames)) {
            assertEquals(rate / 25, q.bufferLen);
            double out = rms(q.buffer, q.bufferLen);
            assertTrue("rms " + out + " of " + in, out > in / 3 && out < in * 3);
        }
        CodecEncoder.releaseEncoder(encoder);
        MCDecoder.releaseDecoder(decoder);
    }

    @Test
    public void opusWidebandRoundTrip() {
        // 640 bytes is one raw 20 ms frame at 16 kHz, so no packet may be larger than the PCM it
        // came from.
        roundTrip(17, 16000, 16384, 640);
    }

    @Test
    public void codec2NarrowbandRoundTrip() {
        // 2048 bit/s as MediaController asks: the 2400 bit/s mode, 6 bytes a 20 ms frame
        roundTrip(20, 8000, 2048, 6);
    }
}
