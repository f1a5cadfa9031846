/*
 * A plain mutable holder: the constructor stores the array it is given without copying it, so
 * later writes to that array show through the element.
 */
package com.lorletra.propttsdk.data;

/**
 * One queued media frame of the SDK's capture, codec and player queues. bufferLen gives how many
 * bytes of buffer are valid; data carries the frame's extra (mute flag, resolution, key-frame
 * flags), sequence the capture sequence or sync id.
 */
public class QueueElement {

    public byte[] buffer;
    public int bufferLen;
    public int dataType;
    public long timeStamp;
    public Object data;
    public int sequence;
    /**
     * rotate and isFront are not constructor parameters; they start at 0 and true and are set
     * afterwards where needed.
     */
    public int rotate = 0;
    public boolean isFront = true;

    public QueueElement(byte[] buffer, int bufferLen, int dataType, long timeStamp, Object data, int sequence) {
        this.buffer = buffer;
        this.bufferLen = bufferLen;
        this.dataType = dataType;
        this.timeStamp = timeStamp;
        this.data = data;
        this.sequence = sequence;
    }
}
