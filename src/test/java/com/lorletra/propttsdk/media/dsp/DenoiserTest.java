/*
 * Drives Denoiser and JustVoice the same way: init, setMode(16000), then process on 640-byte
 * buffers of little-endian 16-bit PCM (320 samples, 20 ms at 16 kHz), and compares the RMS of
 * input and output. The Gaussian noise comes from a Random seeded with 1, so every run feeds the
 * same samples.
 */
package com.lorletra.propttsdk.media.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletra.propttsdk.media.codec.AudioCodecRoundTripTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/** The capture filters of AudioCapturer2 on 20 ms capture buffers at 16 kHz. */
@RunWith(RobolectricTestRunner.class)
public class DenoiserTest {

    private final Random random = new Random(1);

    private byte[] noise() {
        ByteBuffer pcm = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
        // A standard deviation of 1000 gives each buffer an RMS near 1000.
        for (int i = 0; i < 320; i++) pcm.putShort((short) (random.nextGaussian() * 1000));
        return pcm.array();
    }

    private static double rms(byte[] pcm) {
        return AudioCodecRoundTripTest.rms(pcm, pcm.length);
    }

    @Test
    public void denoiserSuppressesSteadyNoise() {
        Denoiser denoiser = new Denoiser();
        denoiser.init();
        denoiser.setMode(16000);
        byte[] in = null, out = new byte[640];
        // Only the input and output of the last of the 100 buffers (2 s) are compared, so the
        // earlier buffers serve only to run the filter over steady noise first.
        for (int f = 0; f < 100; f++) {
            in = noise();
            assertEquals(640, denoiser.process(in, out));
        }
        // With an input RMS near 1000, the output RMS must fall below about 333.
        assertTrue(rms(out) < rms(in) / 3);
        denoiser.uninit();
    }

    @Test
    public void justVoiceSilencesFramesWithoutVoiceAndKeepsVoice() {
        JustVoice filter = new JustVoice();
        filter.init();
        filter.setMode(16000);
        byte[] out = new byte[640];
        for (int f = 0; f < 100; f++) filter.process(noise(), out);
        // A delta of 0.0 means every sample of the last output must be exactly zero.
        assertEquals(0.0, rms(out), 0.0);

        for (int f = 0; f < 10; f++) {
            byte[] voice = noise();
            ByteBuffer pcm = ByteBuffer.wrap(voice).order(ByteOrder.LITTLE_ENDIAN);
            // Adds a 200 Hz sine of amplitude 8000 to the noise. Its sample index f*320+i keeps
            // counting across buffers, so the tone stays continuous from one buffer to the next.
            for (int i = 0; i < 320; i++)
                pcm.putShort(i * 2, (short) (pcm.getShort(i * 2) + 8000 * Math.sin(2 * Math.PI * 200 * (f * 320 + i) / 16000.0)));
            filter.process(voice, out);
        }
        // A tone kept intact has an RMS near 8000/√2 ≈ 5657, so the threshold of 1000 separates
        // kept voice from silenced output.
        assertTrue(rms(out) > 1000);
        filter.uninit();
    }
}
