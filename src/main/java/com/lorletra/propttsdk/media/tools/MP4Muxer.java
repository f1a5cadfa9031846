/*
 * Wraps a native MP4 muxer that is reached through a handle returned by open. openFile clears the
 * per-file flags and stores the handle. writeHeader passes the SPS to native code at most once.
 * Frames are dropped until one arrives with flag 1. close releases the native handle, and it
 * reports -1 if the file was never opened, never got a header or never saw a key frame.
 */
package com.lorletra.propttsdk.media.tools;

import com.lorletra.propttsdk.utils.DLog;

public class MP4Muxer {
	private final String tag = "MP4Muxer";
	/**
	 * Zero means no native session; otherwise it holds the value returned by open.
	 */
	private long handle = 0;
	/**
	 * Becomes true on the first frame with flag 1; until then frames are not passed to native
	 * code.
	 */
	private boolean hasKeyFrame = false;
	private boolean headerWritten = false;
	private boolean opened = false;
	private String fileName = "";
	
	public MP4Muxer() {
	}

	public boolean isOpened() {
		return opened;
	}
	
	/**
	 * Returns 0 when the native side cannot open the file.
	 */
	protected native long open(String fileName, int recordingMode);
	protected native int writeHeader(byte[] SPS,int sps_size, long handle);
	protected native int writeAudioFrame(boolean isInterleaved, byte[] aac, int off, int len, long handle);
	protected native int writeVideoFrame(boolean isKeyFrame, byte[] frame, int off, int len, long handle);
	
	/**
	 * Flags are reset before opening so a reused muxer waits for a new key frame. On failure it
	 * returns -1 and leaves the previous handle and opened flag as they were.
	 */
	public int openFile(String fileName, int recordingMode) {
		DLog.log(tag, "openFile fileName : " + fileName);
		this.fileName = fileName;
		this.hasKeyFrame = false;
		this.headerWritten = false;
		
		long tempHandle = open(fileName, recordingMode);
		if( tempHandle != 0 ) {
			handle = tempHandle;
			opened = true;
			return 0;
		}
		
		return -1;
	}
	
	public int writeHeader(byte[] SPS,int sps_size){
		int ret = 0;
		// Returns 0 without writing when the muxer is not open or headerWritten is already set.
		if( handle != 0 && opened == true) {
			if(headerWritten == false){
				ret = writeHeader(SPS,sps_size, handle);
				headerWritten =true;
			}
		}
		return ret;
	}
	
	public int writeAudioFrame(int flag, byte[] frame, int off, int len) {
		int ret = 0;

		if( handle != 0 && opened == true) {
			// Any frame marks the header as written, so a writeHeader call made after the first
			// frame is skipped.
			headerWritten = true;
			if( flag == 1 ) hasKeyFrame = true;
			// For example, video flags 0,0,1,0 return 0 for the first two frames and write the
			// last two. An audio frame with flag 1 also unlocks video, and its flag is passed as
			// isInterleaved.
			if( hasKeyFrame )
				ret = writeAudioFrame( (flag == 1) ? true : false, frame, off, len, handle);			
		}

		return ret;
	}
	
	public int writeVideoFrame(int flag, byte[] frame, int off, int len) {
		int ret = 0;
		if( handle != 0 && opened == true) {
			headerWritten = true;
			if( flag == 1 ) hasKeyFrame = true;
			if( hasKeyFrame )
				ret = writeVideoFrame( (flag == 1) ? true : false, frame, off, len, handle);			
		}
		return ret;
	}
	
	protected native int close(long handle);
	/**
	 * Native close runs whenever the handle is nonzero. Its result is replaced by -1 if any of the
	 * three flags is false. The flags are cleared afterwards, but the handle keeps its value.
	 */
	public int close() {
		int errCode = 0;

		if( handle != 0 )
			errCode = close(handle);
		
		if( opened == false || headerWritten == false || hasKeyFrame == false)
			errCode = -1;
		
		opened = false;
		hasKeyFrame = false;
		headerWritten = false;
		
		return errCode;
	}
	
	static {
		try{
			// Runs when the class is initialised, before any native method here can be called.
			System.loadLibrary("MP4Muxer");
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

}
