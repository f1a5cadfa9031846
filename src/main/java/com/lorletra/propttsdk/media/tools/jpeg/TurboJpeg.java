/*
 * JNI wrapper over a native JPEG codec. Each public call creates its own native instance and
 * destroys it before returning. decode reads the image dimensions from the header, decodes into a
 * 4-byte-per-pixel buffer and copies that into an ARGB_8888 bitmap. encode compresses raw pixels
 * and returns exactly the byte count that native code reports. toGrayScaleJpeg converts a JPEG
 * without any instance.
 */
package com.lorletra.propttsdk.media.tools.jpeg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class TurboJpeg {

	private final String tag = "TurboJpeg";
	/**
	 * Passed as pixelFormat to native encode; COLOR_RGBA is also the init type used by encode.
	 */
	public static final int COLOR_GRAY = 0;
	public static final int COLOR_RGBA = 1;
		
	private native long createInstance(int initType);
	private native int encode(byte[] rawData, int rawSize, byte[] compressedData, int bufferSize, int width, int height, int pixelFormat, int quality, long handle);
	private native int decode(byte[] compressedData, int compressedSize, byte[] rawData, int rawSize, long handle);
	private native int getHeaderInfo(byte[] compressedData, int compressedSize, int[] size, long handle);
	private native int destroyInstance(long handle);
	
	private native int toGrayScaleJpeg(byte[] compressedData, int compressedSize, byte[] retData, int retSize);
		
	
	/**
	 * Returns null when jpegData is null or jpegDataSize is not positive.
	 */
	public Bitmap decode(byte[] jpegData, int jpegDataSize) {		
		Bitmap bitmap = null;
		
		if( jpegData != null && jpegDataSize > 0) {
			long h = createInstance(0);
			
			int size[] = new int[2];
			// getHeaderInfo fills size with width at index 0 and height at index 1.
			int ret = getHeaderInfo(jpegData, jpegDataSize, size, h);
						
			int width = size[0];
			int height = size[1];
			
			// For example, 640x480 gives 1,228,800 bytes, the byte count that copyPixelsFromBuffer
			// needs for an ARGB_8888 bitmap.
			byte[] rawByteArray = new byte[width * height * (/*CHANNEL*/4)];
			
			ret = decode(jpegData, jpegDataSize, rawByteArray, rawByteArray.length, h);
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rawByteArray));
			
			h = destroyInstance(h);
		}
		
		return bitmap;
	}
	
	public byte[] encode(byte[] rawData, int rawDataSize, int width, int height, int color, int quality) {
		byte[] retData;
		
		// The output buffer holds one byte per pixel, so a 640x480 image allows at most 307,200
		// compressed bytes.
		byte[] data = new byte[width * height];
		
		long h = createInstance(COLOR_RGBA);
		int dataSize = encode(rawData, rawDataSize, data, data.length, width, height, color, quality, h);

		// Only the first dataSize bytes of the buffer hold the JPEG, so just those are
		// copied out for callers.
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, dataSize);
		// A negative dataSize from native code makes the wrap or the allocation throw.
		retData = new byte[dataSize];
		buffer.get(retData);
		
		h = destroyInstance(h);
		
		return retData;
	}
	
	public byte[] toGrayScaleJpeg(byte[] jpegData) {
		byte[] retData;
		// set maximum jpeg size is 1.5 times as original size
		byte[] data = new byte[jpegData.length + jpegData.length / 2];
		int dataSize = toGrayScaleJpeg(jpegData, jpegData.length, data, data.length);
		
		retData = new byte[dataSize];
		System.arraycopy(data, 0, retData, 0, dataSize);
		return retData;
	}
	
	static {
		try{
			// Loads the codec library when the class is initialised.
			System.loadLibrary("TurboJpeg1510");
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
}
