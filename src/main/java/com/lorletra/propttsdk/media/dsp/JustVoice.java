/*
 * Keeps one native instance behind a long handle. init replaces any earlier instance, setMode
 * sends a configure type, process runs the native denoise over whole arrays, and uninit releases
 * the instance and resets the handle to 0.
 */
package com.lorletra.propttsdk.media.dsp;

public class JustVoice
{
    private long nativeHandle = 0L;

    static
    {
        try {
            System.loadLibrary("JustVoice");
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

    public int setMode(int mode)
    {
        // The native return value is ignored, so this always reports 0.
        configure(mode, nativeHandle);

        return 0;
    }

    public int process(byte[] inBuffer, byte[] outBuffer)
    {
        // Whole array lengths are passed, not a separate data count, and the native return value
        // becomes the result.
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
