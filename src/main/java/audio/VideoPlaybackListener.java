/*
 * Callback for reporting each played video item and video playback errors.
 */
package audio;

import com.lorletra.propttsdk.data.QueueElement;

public interface VideoPlaybackListener {
    public void onVideoPlayed(int channelID, int codec, QueueElement item);
    public void onVideoError(int videoState, int errorCode);
}
