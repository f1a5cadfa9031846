/*
 * Extends ChannelMember for a video channel. It tracks whether this client's stream is running and
 * turns the SDK's VideoChannelEvent callbacks into recording steps and calls on the screen in
 * front. startStream and stopStream set the running flag around the inherited calls, and the SDK's
 * stopped event clears it as well. Track data feeds the inherited recording, codec info first and
 * then frames while streaming, and is then passed on to the screen. Viewers who join or leave are
 * kept in the inherited extras map, keyed by user ID. If the front activity is not a
 * ChannelListener, its notice is dropped, but the local work still runs.
 */
package app.model;

import android.content.Context;

import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.VideoChannelEvent;

import app.model2.PTTRepository2;
import app.model2.UserProfile;

/**
 * The app's controller of one video channel: the recording, camera and share-manager handling of
 * ChannelMember, plus whether the channel's stream is running. The SDK channel's events go to the
 * screen in front.
 */
public class VideoChannelController extends ChannelMember implements VideoChannelEvent {

    /**
     * Changed only by startStream, stopStream and the SDK's stopped event. Both isVideoShareOpen
     * and isVideoPlaying read it.
     */
    private boolean streamStarted = false;

    public VideoChannelController(Context context, VideoChannel channel) {
        super(context, channel);
    }

    @Override
    public int startStream() {
        int ret = super.startStream();
        // A negative return counts as failure. For example, -1 leaves the flag false, while 0 or
        // more sets it true.
        streamStarted = ret >= 0;
        return ret;
    }

    @Override
    public int stopStream() {
        // Cleared before the inherited call, so the flag reads stopped whatever super.stopStream
        // returns.
        streamStarted = false;
        return super.stopStream();
    }

    /**
     * True between a successful startStream and stopStream.
     */
    public boolean isVideoShareOpen() {
        return streamStarted;
    }

    /**
     * The stream is running and its video is being played.
     */
    public boolean isVideoPlaying() {
        return streamStarted && getChannel().getEnablePlayVideo();
    }

    // the screen in front, as the session's other events reach it
    private ProPttChannel.ChannelListener screen() {
        Object front = PTTRepository2.getInstance().getActivity();
        return front instanceof ProPttChannel.ChannelListener ? (ProPttChannel.ChannelListener) front : null;
    }

    @Override
    public void onVideoChannelCreated(VideoChannel channel) {
        if (screen() != null)
            screen().onVideoShareEvent(this, channel.getChannelID());
    }

    @Override
    public void onVideoChannelStreamStarted(VideoChannel channel) {
        startRecordingTimer();
        if (screen() != null)
            screen().onVideoChannelStarted(this);
    }

    @Override
    public void onVideoChannelTrackDataReceived(VideoChannel channel, int sequence, byte[] data, int length, long timestamp, int sync) {
        // the parameter sets head a recorded file; the frames go into it while it is open
        if (sync == PTTConst.VS_TRACK_FRAME_TYPE_INFO)
            setCodecInfo(java.util.Arrays.copyOf(data, length));
        else if (isStreaming())
            writeVideoFrame(sync, data, length, (int) timestamp);
        // Every frame, including the parameter-set frame, is passed to the screen, whether or not
        // it was written to a file.
        if (screen() != null)
            screen().onVideoFrame(this, sequence, data, length, timestamp, sync);
    }

    @Override
    public void onVideoChannelStreamStopped(VideoChannel channel) {
        // The SDK can end the stream without stopStream being called. Clearing the flag here keeps
        // isVideoShareOpen and isVideoPlaying false afterwards.
        streamStarted = false;
        stopRecording();
        if (screen() != null)
            screen().onRecordFinished(this);
    }

    // the announcer's viewers, as the video screen's list reads them (getExtras)
    @Override
    public void onVideoChannelJoined(VideoChannel channel, String userID, String userName, int userCount) {
        // Keyed by user ID, so a user who joins twice keeps a single entry, and the newer name
        // replaces the older one.
        getExtras().put(userID, new UserProfile(userID, userName));
        if (screen() != null)
            screen().onVideoStreamStarted(this, userID, 0, userCount);
    }

    @Override
    public void onVideoChannelLeaved(VideoChannel channel, String userID, String userName, int userCount) {
        // Removing an ID that was never added changes nothing. The screen is still told the new
        // user count.
        getExtras().remove(userID);
        if (screen() != null)
            screen().onChannelEvent(this, userID, userCount);
    }

    @Override
    public void onVideoChannelError(VideoChannel channel, int errorCode, String message) {
        if (screen() != null)
            screen().onMessageStatus(this, errorCode, message);
    }
}
