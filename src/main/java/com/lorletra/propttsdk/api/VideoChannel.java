/*
 * VideoChannel holds one video channel's settings and sends camera, preview and stream commands
 * through the AppLogger singleton obtained in the constructor. Most setters first update local
 * fields and then forward the channel ID and new value to the controller, so the getters reflect
 * what was last requested, not what the controller accepted. Quality presets, custom quality and
 * the H.265 flag work together on bitrate, frame rate, key-frame rate and mediaProfileID. The
 * constructor is protected, so instances come from subclasses or code in the same package.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;
import android.view.SurfaceView;

import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import app.channel.AppLogger;

public class VideoChannel {
    protected VideoChannelEvent event = null;
    protected int channelID = 0;
    protected String channelName = "";
    protected String channelDescription = "";
    protected int channelType = -1;
    protected boolean encrypted = false;
    protected String ownerID = "";
    protected String ownerName = "";

    /**
     * Only the constructor, setVideoQuality(5) and setUseH265 change this, always to one of two
     * value pairs; see setUseH265 for how it moves between them.
     */
    protected int mediaProfileID;

    protected int videoBitrate = 512;
    protected int videoFPS = 15;
    protected int videoKeyFramerate = 3;

    /**
     * Field defaults are separate from the presets: a new channel reports quality 2 with 15 fps
     * and key frame 3, while setVideoQuality(2) sets 10 fps and key frame 4.
     */
    protected int videoQuality = 2;
    protected boolean foreground = false;
    protected boolean enablePlayVideo = true;

    protected boolean useH265 = false;
    protected boolean useSoftwareDecoder = false;

    private AppLogger controller = null;

    protected VideoChannel(Context context) {
        // Starts on the non-H.265 value of the default pair, which matches useH265 being false.
        mediaProfileID = 286269472;
        controller = AppLogger.getInstance(context);
    }


    public int getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public int getChannelType() {
        return channelType;
    }

    public boolean getEncrypted() {
        return encrypted;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getMediaProfileID() {
        return mediaProfileID;
    }

    public VideoChannelEvent getEvent() {
        return event;
    }


    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getVideoFPS() {
        return videoFPS;
    }

    public int getVideoKeyFramerate() {
        return videoKeyFramerate;
    }

    /**
     * Marks the quality as custom (4) and stores bitrate, frame rate and key-frame rate before
     * calling the controller, so the getters change even if the controller returns a failure code;
     * width and height are only forwarded.
     */
    public int setCustomVideoQuality(int videoWidth, int videoHeight, int bitrate, int framerate, int keyFramerate) {
        videoQuality = 4;

        videoBitrate = bitrate;
        videoFPS = framerate;
        videoKeyFramerate = keyFramerate;
        return controller.setCustomVideoQuality(channelID, videoWidth, videoHeight, bitrate, framerate, keyFramerate);
    }

    /**
     * Same local updates as the five-argument form, but forwards the extra option to a separate
     * controller method.
     */
    public int setCustomVideoQuality(int videoWidth, int videoHeight, int bitrate, int framerate, int keyFramerate, int option) {
        videoQuality = 4;

        videoBitrate = bitrate;
        videoFPS = framerate;
        videoKeyFramerate = keyFramerate;
        return controller.setCustomVideoQualityWithOption(channelID, videoWidth, videoHeight, bitrate, framerate, keyFramerate, option);
    }
    public int getVideoQuality() {
        return videoQuality;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean getEnablePlayVideo() {
        return enablePlayVideo;
    }

    public boolean isUseH265() {
        return useH265;
    }

    public boolean isUseSoftwareDecoder() {
        return useSoftwareDecoder;
    }

    public void setEnablePlayVideo(boolean enable) {
        // Only a real change reaches the controller, so repeating the current value does nothing.
        if (enable != enablePlayVideo) {
            enablePlayVideo = enable;
            controller.setEnablePlayVideo(channelID, enable);
        }
    }

    public void setForeground(boolean isForeground) {
        // Stored locally only; no controller call is made.
        foreground = isForeground;
    }

    /**
     * Orientation and the camera calls below pass no channel ID, so they act on the controller as
     * a whole, not on this channel.
     */
    public void setOrientation(int orientation) {
        controller.setOrientation(orientation);
    }

    public int getOrientation() {
        return controller.getOrientation();
    }

    public int setCameraZoom(int zoomLevel) {
        return controller.setCameraZoom(zoomLevel);
    }

    public int setCameraFlash(boolean open) {
        return controller.setCameraFlash(open);
    }

    public int setCameraPreview(SurfaceView view) {
        return controller.setCameraPreview(view);
    }

    public int setCamera(String id) {
        return controller.setCamera(id);
    }

    public int setPlayView(VideoView videoView) {
        return controller.setPlayView(channelID, videoView);
    }

    /**
     * Stores the level, applies its preset and then forwards the level; for example, quality 3
     * sets 256 / 7 / 5. Level 4 (custom) and any unknown value keep the current numbers but are
     * still stored and forwarded.
     */
    public void setVideoQuality(int quality) {
        videoQuality = quality;
        switch (quality) {
            case 0: {
                videoBitrate = 2048;
                videoFPS = 17;
                videoKeyFramerate = 2;
                break;
            }
            case 1: {
                videoBitrate = 1024;
                videoFPS = 15;
                videoKeyFramerate = 3;
                break;
            }
            case 2: {
                videoBitrate = 512;
                videoFPS = 10;
                videoKeyFramerate = 4;
                break;
            }
            case 3: {
                videoBitrate = 256;
                videoFPS = 7;
                videoKeyFramerate = 5;
                break;
            }
            // Uses the same numbers as level 0 and also picks the H.265 or non-H.265 profile ID
            // from the second pair, based on the current useH265. Switching back to levels 0 to 3
            // does not reset the profile ID.
            case 5: {
                videoBitrate = 2048;
                videoFPS = 17;
                videoKeyFramerate = 2;
                if (useH265) {
                    mediaProfileID = -2147471328;
                } else {
                    mediaProfileID = -2147475424;
                }
                break;
            }
            default:
                break;
        }
        controller.setVideoQuality(channelID, quality);
    }

    public void setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
    }

    public void setUseByteBitrate(boolean enable) {
        controller.setUseByteBitrate(enable);
    }

    /**
     * Maps the profile ID to the matching H.265 or non-H.265 value of its pair and never calls the
     * controller. Example: starting at 286269472, true gives 286273568; after setVideoQuality(5)
     * it is -2147471328, and false then gives -2147475424.
     */
    public void setUseH265(boolean flag) {
        useH265 = flag;
        if (flag) {
            if (mediaProfileID == -2147475424 ||
                    mediaProfileID == -2147471328)
                mediaProfileID = -2147471328;
            else
                mediaProfileID = 286273568;
        } else {
            if (mediaProfileID == -2147475424 ||
                    mediaProfileID == -2147471328)
                mediaProfileID = -2147475424;
            else
                mediaProfileID = 286269472;
        }
    }

    /**
     * Only stores the flag; the result is always 0.
     */
    public int setUseSoftwareDecoder(boolean flag) {
        useSoftwareDecoder = flag;
        return 0;
    }

    public int setVideoShareManager(IVideoShareManager manager) {
        controller.setVideoShareManager(manager);
        return 0;
    }

    /**
     * The name is forwarded but not stored in channelName.
     */
    public int createChannel(String channelName) {
        return controller.createChannel(channelName);
    }

    /**
     * Sends the stored quality level, so setVideoQuality or setCustomVideoQuality must be called
     * before this call for the change to apply to the preview.
     */
    public int startPreview() {

        return controller.startPreview(channelID, videoQuality);
    }

    public int startStream() {
        return controller.startStream(channelID);
    }

    public int stopStream() {
        return controller.stopStream(channelID);
    }

    /**
     * Passes no channel ID, unlike startPreview.
     */
    public int stopPreview() {
        return controller.stopPreview();
    }
}
