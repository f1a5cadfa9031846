/*
 * Decides whether a 16-bit little-endian buffer holds voice by summing positive and negative
 * sample values separately and comparing them with fixed thresholds. It returns 1 for voice and 0
 * otherwise.
 */
package com.lorletra.propttsdk.media.dsp;

public class VoiceDetector {

    public int detectVoice(byte[] inBuffer, int inBufferLength)
    {
        int bufferNum = inBufferLength / 2;
        // Rounding down to whole samples drops a trailing odd byte; a length under 2 makes this 0,
        // and the divisions below then throw ArithmeticException.
        int bufferLength = bufferNum * 2;
        int positiveDataCount = 0;
        int negativeDataCount = 0;
        int positiveAvg = 0;
        int negativeAvg = 0;
        short maxPositiveData = 0;
        short maxNegativeData = 0;

        int i = 0;
        while (i < bufferLength) {
            short s = (short) (inBuffer[i] & 0xFF | inBuffer[i + 1] << 8);

            if (s >= 0) {
                if (maxPositiveData < s)
                    maxPositiveData = s;
                positiveDataCount = positiveDataCount + s;
            } else {
                if (maxNegativeData > s)
                    maxNegativeData = s;
                negativeDataCount = negativeDataCount + s;
            }
            i+=2;
        }

        // The sums are divided by the byte count, not the sample count, so samples 100, -200, 100,
        // -200 (8 bytes) give 25 and -50, which returns 1.
        positiveAvg = positiveDataCount / bufferLength;
        negativeAvg = negativeDataCount / bufferLength;
        if (positiveAvg >20 && negativeAvg < -40) {
            return 1;
        }
        else
            return 0;
    }
}
