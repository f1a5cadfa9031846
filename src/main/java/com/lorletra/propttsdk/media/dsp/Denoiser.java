/*
 * Holds one native instance through a long handle. init releases any earlier handle and creates a
 * new one, setMode and process forward to that instance, and uninit frees it once and zeroes the
 * field.
 */
package com.lorletra.propttsdk.media.dsp;

public class Denoiser
{
    private long nativeHandle = 0L;

    static
    {
        try {
            System.loadLibrary("Denoiser");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected native long initialize();
    protected native int uninitialize(long nativeHandle);
    protected native int denoise(byte[] inBuffer, int inBufferLength, byte[] outBuffer, int outBufferLength, long nativeHandle);

    protected native int configure(int type, long nativeHandle);

    public int init()
    {
        uninit();
        nativeHandle = initialize();

        return 0;
    }

    /**
     * The mode is passed straight through as the native configure type; the native return value is
     * dropped and 0 is returned.
     */
    public int setMode(int mode)
    {
        configure(mode, nativeHandle);

        return 0;
    }

    public int process(byte[] inBuffer, byte[] outBuffer)
    {
        // Lengths come from the arrays themselves, so both arrays must be sized exactly to their
        // data; the native result is returned unchanged.
        return denoise(inBuffer, inBuffer.length, outBuffer, outBuffer.length, nativeHandle);
    }

    public int uninit()
    {
        if(nativeHandle != 0L)
            uninitialize(nativeHandle);

        nativeHandle = 0L;

        return 0;
    }
}
