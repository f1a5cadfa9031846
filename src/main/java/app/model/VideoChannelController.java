package app.model;

import android.content.Context;

import com.lorletra.propttsdk.api.VideoChannel;

/**
 * The app's controller of one video channel: the recording, camera and share-manager handling of
 * ChannelMember, plus whether the channel's stream is running.
 */
public class VideoChannelController extends ChannelMember {

    private boolean streamStarted = false;

    public VideoChannelController(Context context, VideoChannel channel) {
        super(context, channel);
    }

    @Override
    public int startStream() {
        int ret = super.startStream();
        streamStarted = ret >= 0;
        return ret;
    }

    @Override
    public int stopStream() {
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
}
