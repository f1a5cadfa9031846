/*
 * Mutable record for one queued media item, tagged through dataType with the audio or video
 * constant; the five-argument constructor leaves rotate at 0 and isFront true.
 */
package com.lorletra.proptt.wearable.data;

public class QueueElement {

    public static final int QUEUE_ELEMENT_TYPE_AUDIO_DATA = 0;
    public static final int QUEUE_ELEMENT_TYPE_VIDEO_DATA = 1;

    public byte[] buffer;
    /**
     * Stored apart from buffer.length, and the constructor does not check that the two agree.
     */
    public int bufferLen;
    public int dataType;
    public long timeStamp;
    public Object data;
    public int rotate = 0;
    public boolean isFront = true;

    public QueueElement() {
    }

    public QueueElement(byte[] buffer, int bufferLen, int dataType, long timeStamp, Object data) {
        this.buffer = buffer;
        this.bufferLen = bufferLen;
        this.dataType = dataType;
        this.timeStamp = timeStamp;
        this.data = data;
    }
}
