/*
 * Contract through which a decoder hands back every frame it produces while decoding.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;

/** Receives each decoded frame with the session (ssrc) it belongs to and the codec id. */
public interface DecodeCallback {
    void onDecoded(int ssrc, int codec, QueueElement element);
}
