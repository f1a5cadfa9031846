/*
 * Wraps an SDK VideoChannel, forwarding most camera, stream and quality calls to it unchanged. It
 * adds three things: recording to an MP4 file through MP4Muxer, a one-second timer that reports
 * elapsed recording time, and the choice of whether the USB camera feed, pushed through the inner
 * VideoShareRecorder, becomes the channel's video share manager. For recording, openFile must come
 * before writeHeader or writeVideoFrame, and closeFile ends the file. startRecordingTimer and
 * stopRecording drive progress reports separately from the file calls.
 */
package app.model;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.SurfaceView;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.IVideoShareManagerEvent;
import com.lorletra.propttsdk.media.tools.MP4Muxer;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMember {

    private ProPttChannel videoListener;
    private ProgressListener progressListener;
    /**
     * Static, so every ChannelMember shares one controller, and each constructor reassigns it from
     * UvcCameraController.getInstance.
     */
    public static UvcCameraController usbManager;
    /**
     * Free-form per-recording data, emptied by stopRecording.
     */
    private Map extras = new HashMap();
    private MP4Muxer muxer;

    private Context context;
    private VideoChannel channel;
    private VideoShareRecorder shareRecorder ;

    private PttPreferences config;
    private String filePath;
    private String fileName;
    private String cameraId = "";
    /**
     * Header bytes that openFile writes right after a successful open; while null, no header is
     * written there.
     */
    private byte[] codecInfo = null;
    /**
     * True from openFile until closeFile; startStream does not change it.
     */
    private boolean streaming = false;
    private Timer progressTimer = null;
    private boolean recording = false;
    private boolean paused = false;
    /**
     * Zero means the progress clock has not started; the first reportProgress tick sets it.
     */
    private long startTime;
    /**
     * Zero marks the base as unset, so the first frame written after openFile or closeFile becomes
     * the base.
     */
    private int baseTimestamp=0;
    private boolean sharing = false;

    public ChannelMember(Context context, VideoChannel channel) {
        this.shareRecorder = new VideoShareRecorder();
        this.context = context;
        this.channel = channel;
        this.config = PttPreferences.getInstance( this.context);
        usbManager = UvcCameraController.getInstance( context);
        muxer = new MP4Muxer();
    }

    /**
     * Runs on the Timer thread. The first tick stores the current time, so it reports 0; a tick
     * 3000 ms later reports 3000. The elapsed milliseconds are cast to int before being passed
     * with the channel id.
     */
    private void reportProgress() {
        long current = System.currentTimeMillis();
        if( startTime == 0) {
            startTime = current;
        }
        int duration = (int)(current - startTime);
        if( getProgressListener() != null) {
            getProgressListener().onProgress( getChannelId(), duration);
        }
    }

    public int setCamera(String cameraId) {
        this.cameraId = cameraId;
        return channel.setCamera(cameraId);
    }

    public void setCodecInfo(byte[] codecInfo) {
        this.codecInfo = codecInfo;
    }

    /**
     * Same as the full form, but the iFrame argument is left to the channel's shorter overload.
     */
    public int setCustomVideoQualityBasic(int channelId, int width, int heigh, int videoBitrate , int fps) {
        return channel.setCustomVideoQuality(channelId,  width,  heigh, videoBitrate, fps);
    }

    public int setCustomVideoQualityFull(int channelId, int width, int heigh, int videoBitrate , int fps, int iFrame) {
        return channel.setCustomVideoQuality(channelId,  width,  heigh, videoBitrate, fps, iFrame);
    }

    public void setEnablePlayVideo(boolean enable) {
        channel.setEnablePlayVideo(enable);
    }

    public void setForeground(boolean fg) {
        channel.setForeground(fg);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOrientation(int orientation) {
        channel.setOrientation(orientation);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public int setPlayView(VideoView view) {
        return channel.setPlayView(view);
    }

    public int setCameraPreview(SurfaceView surfaceView) {
        return channel.setCameraPreview(surfaceView);
    }

    public void setVideoListener(ProPttChannel listener) {
        this.videoListener = listener;
    }

    public void setChannel(VideoChannel channel) {
        this.channel = channel;
    }

    public void setVideoQuality(int qualityType) {
        channel.setVideoQuality( qualityType);
    }

    /**
     * Decides whether shareRecorder feeds the channel. With the USB camera enabled and a device
     * already selected, the share manager is cleared if no devices are listed, if the camera is
     * muted without USB permission, or if it is muted with the preview loop off. Otherwise the
     * recorder is installed and sharing becomes true. With no device selected, the same checks
     * apply, except that muted with no preview loop returns without any change. An
     * IllegalStateException is printed, and sharing keeps its old value.
     */
    public void updateShareManager(boolean isUsbMuted, boolean runPreviewLoop) {
        try {
            if( config.isUsbCameraEnabled()) {
                if( usbManager.getDevice() != null) {
                    if (usbManager.getDeviceList().size() <= 0){
                        channel.setVideoShareManager( null);
                    }
                    else if ((isUsbMuted == true) && (usbManager.getUsbManager() != null) && (usbManager.getUsbManager().hasPermission(usbManager.getDevice()) == false)) {
                        // no permission for the USB camera
                        channel.setVideoShareManager( null);
                    }
                    else if ((isUsbMuted == true) && (runPreviewLoop == false)) {
                        channel.setVideoShareManager( null);
                    }
                    else {
                        // Resets the recorder clock before installing it, so the first frames get
                        // timestamps near zero.
                        shareRecorder.resetTimestamp();
                        channel.setVideoShareManager(shareRecorder);
                        sharing = true;
                        return;
                    }
                }
                else if( (isUsbMuted==true) && (usbManager.getUsbManager()!=null) && (usbManager.getUsbManager().hasPermission(usbManager.getDevice())==false))
                {
                    // no permission for the USB camera
                    channel.setVideoShareManager( null);
                }
                else if((isUsbMuted==true) && (runPreviewLoop==false)) {
                    // Leaves both the channel's current share manager and the sharing flag as they
                    // were.
                    return;
                }
                else
                {
                    if( usbManager.getDeviceList().size() > 0) {
                        // Picks the first listed device when none was selected.
                        usbManager.setDevice( (UsbDevice) usbManager.getDeviceList().get(0));
                        shareRecorder.resetTimestamp();
                        channel.setVideoShareManager(shareRecorder);
                        sharing = true;
                        return;
                    }
                    else
                        channel.setVideoShareManager(null);
                }
            }else{
                channel.setVideoShareManager( null);
            }
            // Reached only on the paths that installed a null share manager.
            sharing = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int setCameraZoom( int zoom) {
        return channel.setCameraZoom( zoom);
    }

    public int startPreview() {
        return channel.startPreview();
    }

    public int startStream() {
        DLog.log("ProPTTVideoChannel", "ProPTTVideoChannel startStream");
        // The decoder choice has to be set before channel.startStream so that the stream uses it.
        if( PTTRepository2.initInstance(context).isHardwareDecoderEnabled()) {
            channel.setUseSoftwareDecoder(false);
        }
        else {
            channel.setUseSoftwareDecoder(true);
        }
        return channel.startStream();
    }

    public int stopPreview() {
        return channel.stopPreview();
    }

    public int stopStream() {
        DLog.log("ProPTTVideoChannel", "ProPTTVideoChannel stopStream");
        return channel.stopStream();
    }

    public int turnOffFlash() {
        return channel.setCameraFlash(false);
    }

    public int turnOnFlash() {
        return channel.setCameraFlash(true);
    }

    /**
     * Synchronized with closeFile so a base reset cannot interleave with a frame write. Frames are
     * rebased to the first one: timestamps 5000 then 5033 are written as 0 and 33. Because 0 marks
     * the base as unset, a first timestamp of 0 does not fix the base, and the next frame's
     * timestamp becomes it.
     */
    public synchronized int writeVideoFrame(int sync, byte[] buffer, int bufferSize, int timestamp) {
        if(baseTimestamp==0)
            baseTimestamp = timestamp;

        int adjustTimeStamp = timestamp-baseTimestamp;
        return muxer.writeVideoFrame(sync, buffer, bufferSize, adjustTimeStamp);
    }

    public int writeHeader(byte[] buffer, int bufferSize) {
        return muxer.writeHeader(buffer, bufferSize);
    }

    /**
     * Clears streaming and the base, so frames after the next openFile are rebased again.
     */
    public synchronized int closeFile() {
        streaming = false;
        baseTimestamp = 0;
        return muxer.close();
    }

    /**
     * Builds a JSON object with the ChannelName and ChannelDescription keys. The byte-bitrate and
     * H.265 flags are set before createChannel so that they apply to the new channel. If a put
     * fails, the error is printed and the channel is still created with whatever keys were added.
     */
    public void createChannel(String channelName, String channelDesc) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ChannelName", channelName);
            jsonObj.put("ChannelDescription", channelDesc);
        } catch( JSONException e) {
            e.printStackTrace();
        }
        channel.setUseByteBitrate(PTTRepository2.initInstance(context).isUseByteBitrate());
        channel.setUseH265(config.isUseH265());
        channel.createChannel(jsonObj.toString());
    }

    public String getChannelDescription() {
        return channel.getChannelDescription();
    }

    public int getChannelId() {
        return channel.getChannelID();
    }

    public int getChannelType() {
        return channel.getChannelType();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getOrientation() {
        return channel.getOrientation();
    }

    public String getOwnerId() {
        return channel.getOwnerID();
    }

    public String getOwnerName() {
        return channel.getOwnerName();
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public ProPttChannel getVideoListener() {
        return videoListener;
    }

    public Map getExtras() {
        return extras;
    }

    public VideoChannel getChannel() {
        return channel;
    }

    public VideoShareRecorder getShareRecorder() {
        return shareRecorder;
    }

    public boolean isSharing() {
        return sharing;
    }

    public boolean isForeground() {
        return channel.isForeground();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * recording is set on every call, but only one timer is ever created. Its first tick runs at
     * once, with no delay, and then every 1000 ms.
     */
    public void startRecordingTimer() {
        recording = true;
        if( progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    reportProgress();
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancels the timer and zeroes startTime, so the next timer counts again from 0. It does not
     * close the muxer; closeFile does that.
     */
    public void stopRecording() {
        recording = false;
        if( progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        startTime = 0L;
        extras.clear();
    }

    /**
     * Stores the path and name, marks streaming and resets the base before opening. isTemporary is
     * passed to the muxer as 1 or 0. The muxer's result is returned, and 0 also triggers the
     * header write. If an exception is thrown, it is printed and the current ret is returned,
     * which is 0 if the open itself threw.
     */
    public int openFile(String filePath, String fileName, boolean isTemporary) {
        int ret = 0;
        try {
            this.filePath = filePath;
            this.fileName = fileName;

            streaming = true;
            baseTimestamp = 0;
            ret = muxer.openFile(filePath, isTemporary == true ? 1 : 0);
            DLog.log("ProPTTVideoChannel", "ProPTTVideoChannel openFile ret=" + ret);
            if (ret == 0) {
                DLog.log("ProPTTVideoChannel", "ProPTTVideoChannel openFile codecInfoFrame=" + this.codecInfo);
                if (this.codecInfo != null) {
                    muxer.writeHeader(this.codecInfo, this.codecInfo.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void clearShareManager() {
        channel.setVideoShareManager(null);
    }

    /**
     * A capturer-type share manager: USB frames pushed through appendData go to the SDK's event
     * handler. Every audio and video format getter returns 0.
     */
    public class VideoShareRecorder extends IVideoShareManager {
        /**
         * Separate from the outer class's startTime; set only by resetTimestamp.
         */
        private long startTime = 0;
        private boolean started = false;

        /**
         * Frames are dropped until both an event handler is set and startVSM has run. The
         * timestamp is the milliseconds since resetTimestamp times 90, so 40 ms gives 3600.
         * Exceptions from the handler are logged and the frame is dropped.
         */
        public void appendData(byte[] data) {
            if ((evtVSM != null) && (started)) {
                long nowTime = System.currentTimeMillis();
                try {
                    // timestamp in 90 kHz units
                    evtVSM.onReadVSMVideo(this, data, data.length, (nowTime - startTime) * 90L);
                    SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String curTS = ft.format(new Date(System.currentTimeMillis()));
                } catch (Exception ex) {
                    DLog.log("ProPTTVideoChannel", "VideoShareRecord appendData Exception=" + ex.getMessage());
                }
            }
        }

        public int resetTimestamp() {
            startTime = System.currentTimeMillis();
            return 0;
        }

        @Override
        public int getVSMAudioBitsPerSample() {
            return 0;
        }

        @Override
        public int getVSMAudioChannelCount() {
            return 0;
        }

        @Override
        public int getVSMAudioFormat() {
            return 0;
        }

        @Override
        public int getVSMAudioSampleRate() {
            return 0;
        }

        @Override
        public VSMType getVSMType() {
            return VSMType.Capturer;
        }

        @Override
        public int getVSMVideoFPS() {
            return 0;
        }

        @Override
        public int getVSMVideoFormat() {
            return 0;
        }

        @Override
        public int getVSMVideoHeigh() {
            return 0;
        }

        @Override
        public int getVSMVideoWidth() {
            return 0;
        }

        @Override
        public int isVSMInitialized() {
            return 0;
        }

        @Override
        public int setVSMEventHandler( IVideoShareManagerEvent evtVSM) {
            // Stores the handler in the inherited evtVSM field that appendData reads.
            this.evtVSM = evtVSM;
            return 0;
        }

        @Override
        public int startVSM() {
            // Opens the gate in appendData; stopVSM closes it again.
            started = true;
            return 0;
        }

        @Override
        public int stopVSM() {
            started = false;
            return 0;
        }

        /**
         * Audio and video written through these methods are ignored; all frames enter only through
         * appendData.
         */
        @Override
        public int writeVSMAudio(byte[] bytes, int i, long l) {
            return 0;
        }

        @Override
        public int writeVSMVideo(byte[] bytes, int i, long l) {
            return 0;
        }
    }

    /**
     * Called from the timer thread with the channel id and the elapsed milliseconds of the current
     * recording.
     */
    public interface ProgressListener {
        void onProgress(int channelId, int duration);
    }
}
