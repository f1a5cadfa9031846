/*
 * Covers the sending side only: creation with the size the server already holds, stream start,
 * data read for sending, stop or completion, and errors by code and message. Together with the
 * null-data form of onUploadChannelBulkDataCaptured, this lets an upload resume instead of
 * starting over.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.UploadChannel;

/**
 * Callbacks from an upload channel about its creation, upload progress and errors.
 */
public interface UploadChannelEvent {
    /**
     * uploaded is the size the server already holds.
     */
    void onUploadChannelCreated(UploadChannel channel, int channelId, long uploaded);

    void onUploadChannelStreamStarted(UploadChannel channel);

    void onUploadChannelStreamStopped(UploadChannel channel);

    void onUploadChannelStreamCompleted(UploadChannel channel);

    /**
     * Data read for sending. With null data, size is the offset the upload resumes from.
     */
    void onUploadChannelBulkDataCaptured(UploadChannel channel, byte[] data, int offset, long size);

    void onUploadChannelError(UploadChannel channel, int code, String message);
}
