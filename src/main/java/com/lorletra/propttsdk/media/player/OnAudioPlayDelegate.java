/*
 * Listener contract for an AudioPlayer, split between per-frame playback reports and the single
 * end-of-delayed-stop notice.
 */
package com.lorletra.propttsdk.media.player;

import com.lorletra.propttsdk.data.QueueElement;

/**
 * Callbacks from an AudioPlayer: each frame the renderer played, and the end of a delayed stop.
 */
public interface OnAudioPlayDelegate {
    /**
     * Called once the queue of a player armed by setDelayedStop has run dry, with the id given to
     * setDelayedStop.
     */
    public void onAudioDelayedStop(int channelID);

    /**
     * Reports one played frame with the channel id, codec id and the frame that was rendered.
     */
    public void onAudioPlayed(int channelID, int codec, QueueElement element);
}
