/*
 * Smooths 16-bit little-endian samples in place with a one-pole low-pass filter, taking its time
 * step from the stored rate, which is 8000 unless setSampleRate changes it.
 */
package com.lorletra.propttsdk.media.dsp;

public class SmoothingFilter {

    int sampleRate = 8000;

    public int setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
        return 0;
    }
    public int reset()
    {

        return 0;
    }

    public int smooth(byte[] bytes, int bytesLength, int sampleRate) {
        int i;
        // The method's sampleRate argument sets rc = 1/(2·3.14·f) while the field sets dt; with
        // the field at 8000 and an argument of 1000, alpha comes to about 0.44.
        double rc=1.0/(sampleRate*2*3.14);
        double dt=1.0/(double)this.sampleRate;
        double alpha=dt/(rc+dt);

        short y = 0;
        short x;
        // Starting at 1 leaves the first sample unchanged, and each step reads the sample just
        // written, so no state survives between calls.
        for(i = 1; i < bytesLength / 2; i++) {
            x = (short) (bytes[2*(i-1)]&0xff | bytes[(2*(i-1))+1]<<8); // previous, already filtered sample
            y = (short) (bytes[2*(i)]&0xff | bytes[(2*(i))+1]<<8); // input sample to filter

            y = (short) (x + alpha * (y - x)); //apply filter using floats

            bytes[2*i] = (byte)(y&0xff);
            bytes[2*i+1] = (byte)((y>>8)&0xff);
        }
        return 1;
    }
}
