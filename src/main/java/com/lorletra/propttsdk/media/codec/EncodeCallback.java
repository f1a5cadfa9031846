/*
 * Contract an encoder calls once per output frame; H265Encoder wraps one to tag parameter sets.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

/** Receives each encoded frame with the codec id that made it. */
public interface EncodeCallback {
    void onEncoded(int codec, QueueElement element);
}
