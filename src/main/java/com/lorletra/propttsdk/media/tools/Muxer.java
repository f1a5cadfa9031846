/*
 * Wraps a native muxer library with a session that is opened, given a header once, fed frames,
 * then closed. openFile stores the native handle; writeHeader and writeFrame pass data through the
 * native writeFrame; close releases the handle. The instance flags gate each step and are reset on
 * open and close.
 */
package com.lorletra.propttsdk.media.tools;

import com.lorletra.propttsdk.utils.DLog;

public class Muxer {

    static {
        try {
            System.loadLibrary("avutil-55");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("avformat-57");
            System.loadLibrary("Muxer");

        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    private final String tag = "Muxer";
    /**
     * Zero means no native session; every write checks it before calling native code.
     */
    private long handle = 0;
    private boolean keyFrameReceived = false;
    private boolean headerWritten = false;
    private boolean opened = false;
    private String fileName = "";

    public Muxer() {

    }

    public int openFile(String fileName) {

        DLog.log(tag, "openFile fileName : " + fileName);
        this.fileName = fileName;
        keyFrameReceived = false;
        headerWritten = false;
        long ptr = open(fileName);
        // A zero pointer from the native open means failure, so -1 is returned.
        if(ptr != 0) {
            handle = ptr;
            opened = true;
            return 0;
        }
        return -1;
    }

    public int writeHeader(byte[] header, int size) {
        if(handle != 0 && opened && !headerWritten) {
            // the header is handed to the native side as a non-key frame
            int res = writeFrame(false, header, size, 0, handle);
            headerWritten = true;
            return res;
        }
        // Repeat calls, or calls without an open session, write nothing and also return 0.
        return 0;
    }

    public int writeFrame(int type, byte[] data, int packetSize, int size) {

        if(handle != 0 && opened) {
            // type 1 marks a key frame; frames are only written from the first key frame on
            if(headerWritten && type == 1) {
                keyFrameReceived = true;
            }
            if(headerWritten && keyFrameReceived) {
                return writeFrame(type == 1, data, packetSize, size, handle);
            }
        }
        // Frames arriving before the header or before the first key frame are dropped and return
        // 0, the same as a successful write.
        return 0;
    }

    public int close() {

        int res = 0;
        if(handle != 0) {
            res = closeFile(handle);
            handle = 0;
        }

        int errorCode = res;
        // For example, opening and writing the header but never a key frame makes close return -1
        // even when closeFile returned 0.
        if(!opened || !headerWritten || !keyFrameReceived) {
            errorCode = -1;
        }

        // Clearing the flags makes the next openFile start a fresh session.
        opened = false;
        keyFrameReceived = false;
        headerWritten = false;
        return errorCode;
    }

    public boolean isOpened() {

        return opened;
    }

    protected native long open(String fileName);
    protected native int writeHeader(byte[] header, int size, long handle);
    protected native int writeFrame(boolean onlyKeyFrames, byte[] data, int packetSize, int size, long handle);
    protected native int closeFile(long handle);
}
