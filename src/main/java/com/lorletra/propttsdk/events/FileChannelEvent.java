/*
 * The callbacks follow one channel from creation, where it gets its channel id, through stream
 * start, data sent and data received, to stop or completion, with onFileChannelError reporting
 * failures by code and message. The null-data forms of the two data callbacks carry progress
 * figures rather than bytes.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.FileChannel;

/**
 * Callbacks from a file channel about its creation, streaming progress and errors.
 */
public interface FileChannelEvent {
    void onFileChannelCreated(FileChannel channel, int channelId);

    void onFileChannelStreamStarted(FileChannel channel);

    void onFileChannelStreamStopped(FileChannel channel);

    void onFileChannelStreamCompleted(FileChannel channel);

    /**
     * Data read for sending. With null data, size is the offset the upload resumes from.
     */
    void onFileChannelBulkDataCaptured(FileChannel channel, byte[] data, int offset, long size);

    /**
     * Data received. With null data, size is the number of bytes already downloaded.
     */
    void onFileChannelBulkDataReceived(FileChannel channel, byte[] data, int offset, long size);

    void onFileChannelError(FileChannel channel, int code, String message);
}
