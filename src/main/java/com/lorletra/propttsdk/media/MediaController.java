/*
 * Acts as the process-wide hub that connects the shared microphone capturer, camera capturer and
 * audio renderer to per-channel audio and video players and to a fixed set of audio encoders.
 * Events go out to one EventDelegate. Outgoing audio enters onAudioCapturedData and either goes
 * straight to the delegate or passes through the VOX detector, whose locked voice is resampled to
 * the encoder rate in onLockedVoice; encodeAudioPTT and encodeVideoPTT push frames through the
 * capturers' current encoders. Incoming packets reach players keyed by channel times ten plus sync
 * id, gated by a foreground set and a mute set. A camera preview requested before its surface
 * exists sets a pending flag, and the SurfaceHolder callbacks start capture later. setDelegate
 * must be called before capture or playback starts, since the forwarding callbacks dereference the
 * delegate without a null check.
 */
package com.lorletra.propttsdk.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.BaseCodec;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.dsp.AudioRateUtils;
import com.lorletra.propttsdk.media.dsp.VoiceDetector;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.media.player.OnAudioPlayDelegate;
import com.lorletra.propttsdk.media.player.VideoPlayer;
import com.lorletra.propttsdk.media.tools.VoxDetector;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.channel.AppLogger;

import audio.AudioRenderer;
import audio.VideoPlaybackListener;

import capture.AudioCapturer2;
import capture.VideoCapturer;

import java.util.HashSet;
import java.util.Set;

public class MediaController implements VoxDetector.VoxListener, AudioCapturer2.AudioCapturerListener, VideoCapturer.Listener, OnAudioPlayDelegate, VideoPlaybackListener {
    /**
     * Single shared instance, created by getInstance(Context) and null until then, so
     * getInstance() returns null before the first call with a context.
     */
    private static MediaController instance = null;

    private static final String TAG = "MediaController";
    private static final String CAMERA_FACING_BACK = "CAMERA_FACING_BACK";
    private static final String CAMERA_FACING_FRONT = "CAMERA_FACING_FRONT";

    /**
     * Set when PTT capture is requested before previewView has a surface;
     * previewCallback.surfaceChanged consumes it once and starts capture, and stopVideoCapturer
     * clears it.
     */
    private boolean previewPending = false;
    /**
     * Same deferral for the video-share preview, consumed by sharePreviewCallback.surfaceChanged.
     */
    private boolean sharePreviewPending = false;
    private SurfaceView previewView;
    private SurfaceView secondaryPreview;
    private SurfaceView videoSharePreview;
    /**
     * Front-camera flag passed to getDegree when the capture rotation is computed.
     */
    private boolean mirror = false;
    private Set<Integer> channelSet = new HashSet<>();
    private Context context;
    /**
     * Active audio players keyed by channel * 10 + syncId; for example channel 7 with sync id 1
     * uses key 71.
     */
    private SparseArray<AudioPlayer> audioPlayers = new SparseArray<>();
    /**
     * Counter that only grows; each stopAudioPlayer call that finds a player takes the next value
     * as the key for a player parked for a delayed stop.
     */
    private int delayedStopSeq = 0;
    /**
     * Players still draining after stopAudioPlayer, keyed by delayedStopSeq; onAudioDelayedStop
     * stops and removes them.
     */
    private SparseArray<AudioPlayer> delayedAudioPlayers = new SparseArray<>();
    /**
     * PTT video players keyed like audioPlayers, channel * 10 + syncId.
     */
    private SparseArray<VideoPlayer> videoPlayers = new SparseArray<>();
    /**
     * Video-share players keyed by the plain channel id, one per channel.
     */
    private SparseArray<VideoPlayer> videoSharePlayers = new SparseArray<>();
    /**
     * Views remembered per channel id so a share player created later can be attached to them.
     */
    private SparseArray<VideoView> videoSharePlayViews = new SparseArray<VideoView>();
    /**
     * Views remembered per channel id, not per combined key, for PTT video players created or
     * foregrounded later.
     */
    private SparseArray<VideoView> playViews = new SparseArray<VideoView>();
    private EventDelegate delegate;
    private AudioCapturer2 audioCapturer;
    private VideoCapturer videoCapturer;

    private String pttCameraName = CAMERA_FACING_FRONT;
    private String videoCameraName = CAMERA_FACING_BACK;
    /**
     * Camera facing constant used to start capture and as the index for the CameraInfo lookup in
     * getDegree; changed by the camera-name setters and by both start paths.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Audio encoders built once in the constructor and reused; startAudioCapturer picks one per
     * media profile and installs it on the capturer.
     */
    private CodecEncoder narrowbandCodec;
    private CodecEncoder narrowbandCodec2;

    private CodecEncoder widebandCodec;
    private CodecEncoder widebandCodec2;
    private CodecEncoder superWidebandCodec;
    private CodecEncoder fullbandCodec;

    /**
     * Last media profile id passed to any start method; each start overwrites it.
     */
    private int mediaProfileId;
    /**
     * Sync id from the most recent startAudioPlayer; onVideoError reuses it when it replays codec
     * info.
     */
    private int syncId;
    /**
     * Video-share config, non-null while a share preview is requested, which also switches
     * getDegree to the view-rotation formula; stopVideoSharePreview resets it to null.
     */
    private VideoConfig videoConfig;

    /**
     * getPlayVolume treats playMode 20 as able to use the music stream, and
     * startAudioPlayerForCapturer creates its monitor player when playMode is 10.
     */
    int micType = 10;
    int playMode = 10;

    private boolean voxEnabled = false;
    private boolean hdAudioEnabled = false;

    private boolean inputDenoiserEnabled = false;
    private boolean outputDenoiserEnabled = false;

    private boolean inputLPFEnabled = false;
    private boolean outputLPFEnabled = false;

    private boolean sendAudioEnabled = true;

    private int inputLPFCutoff = 1000;
    private int outputLPFCutoff = 1000;
    private boolean micToSpeakerEnabled = false;
    private boolean byteBitrateForVideoShare = false;
    private boolean useH265ForVideoShare = false;

    /**
     * Percentage boost, turned into a gain of 1 + micAmplifier / 100 whenever it is pushed to the
     * capturer.
     */
    private int micAmplifier;
    private TelephonyManager telephonyManager;

    /**
     * Gets captured frames flagged for VOX and reports lock, unlock and locked voice back through
     * the VoxListener methods of this class.
     */
    private VoxDetector voxDetector = new VoxDetector();

    /**
     * Last speaker state applied by setSpeakerPhone; read by getPlayVolume and
     * startAudioPlayerForCapturer.
     */
    private boolean speakerPhoneOn = true;

    /**
     * Channels whose video is on screen; playPTT drops video packets for channels not in this set,
     * and stopVideoPlayer passes membership to the player's stop.
     */
    private Set<Integer> foregroundChannels = new HashSet<>();
    // 해당 채널이 음소거 해제가 되었을 경우만 재생을 함. 기본값은 음소거 해제일 경우만 재생
    private Set<Integer> mutedChannels = new HashSet<>();

    private AudioManager audioManager;

    /**
     * Voice activity detector, used only when VBR is on, to replace silent frames in
     * encodeAudioPTT.
     */
    private VoiceDetector silenceDetector = new VoiceDetector();

    /**
     * Channel used for the VOX monitor player; with sync id 0 its audioPlayers key is -10000,
     * which no non-negative channel produces.
     */
    private int voxChannelId = -1000;
    /**
     * Profile for the VOX monitor player: 131089 is 0x20011, so its rate field is 131072 (16 kHz
     * decoder) and its codec field is 1 (decoder id 17).
     */
    private int voxMediaProfile = 131089;

    /**
     * Tracks whether the video-share surface exists; sharePreviewCallback sets and clears it.
     */
    private boolean surfaceReady = false;

    /**
     * Playback gain setting, kept within 0..100 by setPlayAmplification.
     */
    private int playAmplification = 0;

    private boolean vbrEnabled = false;

    /**
     * Two zero bytes sent in place of an encoded frame when VBR detects silence; the same array
     * goes out for every silent frame.
     */
    private byte[] silenceBuffer = new byte[2];

    private IVideoShareManager videoShareManager = null;

    public static MediaController getInstance() {
        return instance;
    }

    /**
     * Creates the singleton on the first call; later calls ignore their context and return the
     * existing instance.
     */
    public static MediaController getInstance(Context context) {
        if (instance == null) instance = new MediaController(context);
        return instance;
    }

    /**
     * Registers previewCallback on the view's holder so a deferred PTT preview can start once the
     * surface has a size.
     */
    public void setPreview(SurfaceView previewView) {
        this.previewView = previewView;
        this.previewView.getHolder().addCallback(previewCallback);
    }

    /**
     * secondView gets no holder callback; videoEncodedCallback only draws on it in preview mode 1.
     */
    public void setPreview(SurfaceView firstView, SurfaceView secondView) {
        this.previewView = firstView;
        this.secondaryPreview = secondView;
        this.previewView.getHolder().addCallback(previewCallback);
    }

    /**
     * Starts share capture on videoSharePreview with preview mode 0 and the current cameraFacing,
     * without the surface-ready checks of startVideoSharePreview. Returns 0 when capture started
     * or was already running, and -1 when configureAndStartCapture fails.
     */
    public int startVideoCapturer(VideoConfig vc, boolean isFrontCam) {

        DLog.log(TAG, "startVideoCapturer vc : " + vc);

        this.videoConfig = vc;
        this.mirror = isFrontCam;
        videoCapturer.setPreviewMode(0);
        boolean result;
        if(!videoCapturer.isRunning()) {
            result = videoCapturer.configureAndStartCapture(cameraFacing,
                    videoSharePreview,
                    vc.getWidth(),
                    vc.getHeight(),
                    getDegree(mirror),
                    vc.getFps());
        }else{
            result = true;
        }
        if (!result) return -1;
        return 0;
    }

    /**
     * Builds and configures a video encoder for the PTT profile, selects the camera and starts
     * capture on previewView, or leaves the start to previewCallback when the surface is missing.
     * The codec field is mediaProfileID & 0xf000: 8192 and 12288 get encoder ids 8224 and 12320 at
     * a fixed 1280x720 and 15 fps, and any other value gets encoder 4128 at 160x120. Always
     * returns true, even when no encoder could be created.
     */
    public boolean startVideoCapturer(int mediaProfileID, int previewMode, String cameraName, boolean isFrontCam) {
        mediaProfileId = mediaProfileID;
        mirror = isFrontCam;

        int videoCodec = mediaProfileID & 0xf000;
        VideoConfig vc = new VideoConfig();
        CodecEncoder encoder;

        if (videoCodec == 8192 || videoCodec == 12288) {
            encoder = CodecEncoder.createEncoder(videoCodec == 8192 ? 8224 : 12320);
            if (encoder != null) {
                DLog.log(TAG, "MediaController startVideoCapturer fixed 1280, 720");
                vc.setWidth(1280);
                vc.setHeight(720);
                vc.setBps(1024);
                vc.setFps(15);
                vc.setEnabled(byteBitrateForVideoShare);
                encoder.configureVideo(vc);
            }
        } else {
            encoder = CodecEncoder.createEncoder(4128);
            if (encoder != null) {
                vc.setWidth(160);
                vc.setHeight(120);
                vc.setDegree(getDegree(mirror));
                vc.setEnabled(byteBitrateForVideoShare);
                // 프로파일의 품질 비트에 따라 품질 설정.
                int quality = (mediaProfileID >> 16) & 0xf0;
                // Example: profile 0x101000 gives (0x10 & 0xf0) = 16 and quality 25; profile
                // 0x201000 gives 32 and quality 80. Any other value keeps the VideoConfig default
                // quality.
                if (quality == 16) {
                    vc.setQuality(25);
                } else if (quality == 32) {
                    vc.setQuality(80);
                } else if (quality == 48) {
                    vc.setQuality(90);
                }
                encoder.configureVideo(vc);
            }
        }

        // An unknown camera name leaves cameraFacing as it was.
        if (cameraName.equals(CAMERA_FACING_BACK)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (cameraName.equals(CAMERA_FACING_FRONT)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        if (videoCapturer != null) {
            DLog.log(TAG, "startVideoCapturer mediaProfileID : " + mediaProfileID + " previewMode : " + previewMode + " cameraName : " + cameraName);
            // The encoder is attached before capture starts so the deferred path in
            // previewCallback can read its VideoConfig back.
            videoCapturer.setPreviewMode(previewMode);
            videoCapturer.setVideoEncoder(encoder);
            if (previewView != null && previewView.getHolder() != null && previewView.getHolder().getSurface() != null) {
                // A capturer that is already running keeps its current camera and size; only the
                // mode and the encoder change.
                if (!videoCapturer.isRunning()) {
                    videoCapturer.configureAndStartCapture(cameraFacing,
                            previewView,
                            vc.getWidth(),
                            vc.getHeight(),
                            getDegree(mirror),
                            vc.getFps());
                }
            } else {
                // surface 가 준비되면 surfaceChanged 에서 시작.
                previewPending = true;
            }
        }
        return true;
    }

    /**
     * Registers this object as listener of the shared audio and video capturers and of the VOX
     * detector, and prepares six mono audio encoders: narrowband id 20 at 8 kHz, narrowband2 id 17
     * at 8 kHz, wideband id 17 at 16 kHz, wideband2 id 18 at 16 kHz, superWideband id 18 at 24 kHz
     * and fullband id 18 at 48 kHz, each with its own bps.
     */
    public MediaController(Context context) {
        this.context = context;
        audioCapturer = AudioCapturer2.getInstance(context);
        audioCapturer.setListener(this);

        videoCapturer = VideoCapturer.getInstance(context);
        videoCapturer.setListener(this);

        audioRenderer = AudioRenderer.getInstance();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        narrowbandCodec = CodecEncoder.createEncoder(20);
        AudioConfig ac = new AudioConfig();
        ac.setChannelCount(1);
        ac.setSampleRate(8000);
        ac.setBps(2048);
        narrowbandCodec.configureAudio(ac);

        narrowbandCodec2 = CodecEncoder.createEncoder(17);
        AudioConfig ac2 = new AudioConfig();
        ac2.setChannelCount(1);
        ac2.setSampleRate(8000);
        ac2.setBps(8192);
        narrowbandCodec2.configureAudio(ac2);

        widebandCodec = CodecEncoder.createEncoder(17);
        AudioConfig ac3 = new AudioConfig();
        ac3.setChannelCount(1);
        ac3.setSampleRate(16000);
        ac3.setBps(16384);
        widebandCodec.configureAudio(ac3);

        widebandCodec2 = CodecEncoder.createEncoder(18);
        AudioConfig ac4 = new AudioConfig();
        ac4.setChannelCount(1);
        ac4.setSampleRate(16000);
        ac4.setBps(32768);
        widebandCodec2.configureAudio(ac4);

        superWidebandCodec = CodecEncoder.createEncoder(18);
        AudioConfig ac5 = new AudioConfig();
        ac5.setChannelCount(1);
        ac5.setSampleRate(24000);
        ac5.setBps(49152);
        superWidebandCodec.configureAudio(ac5);

        fullbandCodec = CodecEncoder.createEncoder(18);
        AudioConfig ac6 = new AudioConfig();
        ac6.setChannelCount(1);
        ac6.setSampleRate(48000);
        ac6.setBps(98304);
        fullbandCodec.configureAudio(ac6);

        silenceBuffer[0] = 0;
        silenceBuffer[1] = 0;

        voxDetector.setListener(this);
    }

    /**
     * Runs the deferred PTT preview: only surfaceChanged acts, and only once for each pending
     * request.
     */
    private SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            DLog.log(TAG, "MediaController surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            DLog.log(TAG, "MediaController surfaceChanged");
            if (previewPending) {
                previewPending = false;

                // Size and frame rate come from the encoder installed by startVideoCapturer, so
                // without an encoder the pending request is dropped.
                BaseCodec ve = videoCapturer.getVideoEncoder();
                if (ve != null) {
                    if (!videoCapturer.isRunning()) {
                        VideoConfig vc = ve.getVideoConfig();
                        videoCapturer.configureAndStartCapture(cameraFacing,
                                previewView,
                                vc.getWidth(),
                                vc.getHeight(),
                                getDegree(mirror),
                                vc.getFps());
                    }
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            DLog.log(TAG, "MediaController surfaceDestroyed");
        }
    };

    /**
     * Keeps surfaceReady in step with the share surface and starts a deferred share preview once
     * the surface has a size.
     */
    private SurfaceHolder.Callback sharePreviewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            DLog.log(TAG, "MediaController surfaceCreated");
            surfaceReady = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            DLog.log(TAG, "MediaController surfaceChanged videoConfig : " + videoConfig + " videoCapturer.isRunning() : " + videoCapturer.isRunning());
            if (sharePreviewPending) {
                sharePreviewPending = false;

                // Skipped when capture is already running; the pending flag is cleared either way.
                if (!videoCapturer.isRunning()) {
                    if (videoConfig != null) {
                        startVideoSharePreview(videoConfig);
                    }
                }

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            DLog.log(TAG, "MediaController surfaceDestroyed");
            surfaceReady = false;
        }
    };

    private AudioRenderer audioRenderer;

    /**
     * Renderer hooks around microphone capture, passed straight to AudioRenderer.
     */
    public void OnBeforeAudioCaptureStarted() {
        audioRenderer.onBeforeAudioCaptureStarted();
    }

    public void OnAfterAudioCaptureStopped() {
        audioRenderer.onAfterAudioCaptureStopped();
    }

    /**
     * Installs a new encoder for video share: 8224 when the codec field is 8192, 12320 for any
     * other value. The capturer's preview format is copied into vc before configureVideo so the
     * encoder sees the format the camera delivers. Returns true even when no encoder is created.
     */
    public boolean addVideoEncoderToCapturer(int mediaProfileID, VideoConfig vc) {
        int videoCodec = mediaProfileID & 0xf000;
        CodecEncoder encoder = CodecEncoder.createEncoder(videoCodec == 8192 ? 8224 : 12320);

        DLog.log(TAG, "H264NativeEncoder addVideoEncoderToCapturer getWidth : " + vc.getWidth() + ", getHeight : " + vc.getHeight());

        if (encoder != null) {
            if (videoCapturer != null) {
                vc.setPreviewFormat(videoCapturer.getPreviewFormat());
                videoCapturer.setVideoEncoder(encoder);
            }
            encoder.configureVideo(vc);
        }

        return true;
    }

    /**
     * Stops both capturers and all audio and PTT video players, then empties their maps.
     * Video-share players and stored views are left as they are.
     */
    public void clear() {
        if (videoCapturer.isRunning()) {
            videoCapturer.stopCapturer(false);
        }

        if (audioCapturer.isRunning()) {
            audioCapturer.stopCapture(false);
        }

        // AudioPlayer 모두 중지.
        for (int i = 0; i < audioPlayers.size(); i++) {
            AudioPlayer player = audioPlayers.valueAt(i);
            player.stop();
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++) {
            AudioPlayer player = delayedAudioPlayers.valueAt(i);
            player.stop();
        }

        // VideoPlayer 모두 중지.
        for (int i = 0; i < videoPlayers.size(); i++) {
            VideoPlayer player = videoPlayers.valueAt(i);
            player.stop(true);
        }

        audioPlayers.clear();
        delayedAudioPlayers.clear();
        videoPlayers.clear();
    }

    /**
     * Forwards frames from the audio encoder to the delegate unchanged.
     */
    private EncodeCallback audioEncodedCallback = new EncodeCallback() {
        @Override
        public void onEncoded(int mediaProfileID, QueueElement element) {
            delegate.onEncoded(mediaProfileID, element);
        }
    };

    public void onAudioEncodedData(int mediaProfileID, QueueElement element) {
        delegate.onEncoded(mediaProfileID, element);
    }

    /**
     * Encodes one captured frame with the capturer's current encoder; the results arrive through
     * audioEncodedCallback. Always returns 0, including when no capturer or encoder is set.
     */
    public int encodeAudioPTT(QueueElement de) {
        if (audioCapturer != null) {
            CodecEncoder ae = audioCapturer.getAudioEncoder();
            if (ae != null) {
                if (vbrEnabled == true) {
                    // Silence is judged before encoding; a result of 0 or below counts as no
                    // voice.
                    int vad = silenceDetector.detectVoice(de.buffer, de.bufferLen);
                    if (vad <= 0) {
                        // 무음 구간은 인코딩하지 않고 2바이트 무음 프레임 전송.
                        de.buffer = silenceBuffer;
                        de.bufferLen = 2;
                        // The silent frame is tagged 20 when narrowbandCodec is installed and 17
                        // for any other encoder.
                        if (ae == narrowbandCodec) {
                            delegate.onEncoded(20, de);
                        } else {
                            delegate.onEncoded(17, de);
                        }
                        return 0;
                    }
                }
                ae.encode2(de, audioEncodedCallback);
            }
        }
        return 0;
    }

    /**
     * Forwards each encoded video frame. In preview mode 1 with encoder 4128 it first draws the
     * frame on secondaryPreview as a bitmap scaled to the canvas.
     */
    private EncodeCallback videoEncodedCallback = new EncodeCallback() {
        @Override
        public void onEncoded(int mediaProfileID, QueueElement element) {
            if (videoCapturer.getPreviewMode() == 1) {
                if (mediaProfileID == 4128 && secondaryPreview != null) {
                    SurfaceHolder sh = secondaryPreview.getHolder();
                    if (sh != null) {
                        Canvas canvas = null;
                        try {
                            canvas = sh.lockCanvas();
                            if (canvas != null) {
                                // A frame BitmapFactory cannot decode gives null and is not drawn;
                                // it is still forwarded below.
                                Bitmap bmp = BitmapFactory.decodeByteArray(element.buffer, 0, element.bufferLen);
                                if (bmp != null) {
                                    canvas.drawBitmap(Bitmap.createScaledBitmap(bmp, canvas.getWidth(), canvas.getHeight(), true), 0f, 0f, null);
                                    bmp.recycle();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Posting in finally releases the canvas lock even when decoding
                            // throws.
                            if (canvas != null) {
                                sh.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }
            }
            delegate.onEncoded(mediaProfileID, element);
        }
    };

    /**
     * Encodes a camera frame with the capturer's current video encoder; the output goes through
     * videoEncodedCallback. Returns 0 in all cases.
     */
    public int encodeVideoPTT(QueueElement de) {
        if (videoCapturer != null) {
            CodecEncoder ve = videoCapturer.getVideoEncoder();
            if (ve != null) {
                ve.encode2(de, videoEncodedCallback);
            }
        }
        return 0;
    }

    public String getCameraList() {
        return videoCapturer.getCameraList();
    }

    public String getCurrentPTTCameraName() {
        return pttCameraName;
    }

    public String getCurrentVideoCameraName() {
        return videoCameraName;
    }

    /**
     * Returns the rotation in degrees handed to the capturer. It combines the screen or view
     * rotation, per-model offsets and the camera sensor orientation. Without a share config the
     * display rotation maps to 0, 90, 180 or 270. With one, the view rotation is used and 90 is
     * added, so 270 + 90 folds to 0.
     */
    public int getDegree(boolean frontCam) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int degrees;
        // With a share videoConfig present, the rotation is read from previewView.getRotation() in
        // degrees and converted to the matching Surface.ROTATION_* constant (0..3).
        if(videoConfig != null) {
            if (previewView != null) {
                // Example: a view rotated -90 gives round(-1.0) = -1, then -1 % 4 = -1, then +4 =
                // 3, which is ROTATION_270; a rotation of 450 gives 5 % 4 = 1, which is
                // ROTATION_90.
                rotation = ((Math.round(previewView.getRotation() / 90f) % 4) + 4) % 4;
            }

            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0 + 90;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90 + 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180 + 90;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270 + 90;
                    break;
                default:
                    degrees = 0 + 90;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }

        // Only the share branch can reach 360 here, through 270 + 90.
        if(degrees == 360) degrees = 0;

        // Per-device corrections matched on Build.MODEL. The front-camera ones apply only when
        // frontCam is passed, and the last one also needs cameraFacing to be front.
        if(Build.MODEL.startsWith("PNC380")) {
            degrees += 90;
        } else if(frontCam && Build.MODEL.equals("TELO_M5")) {
            degrees -= 90;
        } else if(frontCam && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if(Build.MODEL.equals("Smart Safety Jacket")) {
                degrees += 180;
            }
        }

        // Folds sums such as 270 + 90 or 270 + 180 back below 360.
        if(degrees >= 360){
            degrees = degrees - 360;
        }

        int result;
        // cameraFacing is used as the camera index. If that lookup throws, it retries with the
        // swapped index (front gives 0, back gives 1). If both fail, info keeps its zero defaults,
        // which read as a back-facing camera with orientation 0.
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(cameraFacing, info);
        } catch (Exception e) {
            try {
                android.hardware.Camera.getCameraInfo((cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 0 : 1, info);
            } catch (Exception e1) {
            }
        }
        // Example: a front sensor at 270 with degrees 90 gives (270 + 90) % 360 = 0, then (360 -
        // 0) % 360 = 0; a back sensor at 90 with degrees 90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }


        return result;
    }

    public boolean getHDAudioEnabled() {
        return hdAudioEnabled;
    }

    public boolean getInputDenoiserEnabled() {
        return inputDenoiserEnabled;
    }

    public int getInputLPFCutoff() {
        return inputLPFCutoff;
    }

    public boolean getInputLPFEnabled() {
        return inputLPFEnabled;
    }

    public int getMaxZoom() {
        int maxRatio = 0;
        return maxRatio;
    }

    public int getMicAmplifier() {
        return micAmplifier;
    }

    public boolean getMicToSpeakerEnabled() {
        return micToSpeakerEnabled;
    }

    public int getMicType() {
        return micType;
    }

    public boolean getOutputDenoiserEnabled() {
        return outputDenoiserEnabled;
    }

    public int getOutputLPFCutoff() {
        return outputLPFCutoff;
    }

    public boolean getOutputLPFEnabled() {
        return outputLPFEnabled;
    }

    public int getPlayAmplification() {
        return playAmplification;
    }

    public int getPlayMode() {
        return playMode;
    }

    /**
     * Reads the music stream only in play mode 20 with the speaker on; every other combination
     * reads the voice-call stream.
     */
    public int getPlayVolume() {
        int volumetype = AudioManager.STREAM_VOICE_CALL;
        if (getPlayMode() == 20 && isSetSpeakerOn()) {
            volumetype = AudioManager.STREAM_MUSIC;
        }
        return audioManager.getStreamVolume(volumetype);
    }

    /**
     * Answers from the capturer's share manager, not from the videoShareManager field.
     */
    public IVideoShareManager getVideoShareManager() {
        return videoCapturer.getShareManager();
    }

    public boolean getVoxEnabled() {
        return voxEnabled;
    }

    public int getVoxSensitivity() {
        return voxDetector.getThreshold();
    }

    public boolean isEnableSendAudio() {
        return sendAudioEnabled;
    }

    /**
     * SCO state comes from AppLogger's record, not from AudioManager.
     */
    public boolean isScoOn() {
        return AppLogger.getInstance().isScoOn();
    }

    public boolean isSetSpeakerOn() {
        return speakerPhoneOn;
    }

    public boolean isUseByteBitrateForVideoShare() {
        return byteBitrateForVideoShare;
    }

    /**
     * Capture errors -1 and -2 reach the delegate as 10000; other codes pass through unchanged,
     * all with the same message.
     */
    @Override
    public void onAudioCaptureError(int error) {
        int err = error;
        DLog.log(TAG, "onAudioCaptureError errorCode : " + error);

        if (error == -1 || error == -2) {
            err = 10000;
        }

        delegate.onError(err, "Cannot capture buffer from Mic.");
    }

    public void onAudioCaptureStarted() {
    }

    /**
     * playerID is the delayedStopSeq value the player was parked under by stopAudioPlayer; an
     * unknown id is ignored.
     */
    @Override
    public void onAudioDelayedStop(int playerID) {
        AudioPlayer player = delayedAudioPlayers.get(playerID);
        if (player != null) {
            player.stop();
            delayedAudioPlayers.remove(playerID);
        }
    }

    @Override
    public void onAudioPlayed(int channelID, int syncId, QueueElement element) {
        delegate.onPlayed(channelID, syncId, element);
    }

    public void onCameraResolutionChanged(int width, int height) {
    }

    @Override
    public void onVideoCapturedData(QueueElement element) {
        delegate.onCaptured(element);
    }

    @Override
    public void onVideoCapturerError(int error, String errorMessage) {
        delegate.onError(error, errorMessage);
    }

    @Override
    public void onVideoEncodedData(final int mediaProfileID, QueueElement element) {
        delegate.onEncoded(mediaProfileID, element);
    }

    /**
     * Only code -10 is handled. The share player's decoder is replaced by a new one with the same
     * codec id, and the old decoder's codec info is fed back in as the first packet so decoding
     * can start again. The lookups assume a share player and decoder exist for channelID.
     */
    @Override
    public void onVideoError(int channelID, int errorCode) {
        DLog.log(TAG, "onVideoError channelID : " + channelID + " errorCode : " + errorCode);
        if (errorCode == -10) {
            VideoPlayer vp = videoSharePlayers.get(channelID);
            MCDecoder decoder = vp.getVideoDecoder();
            int codecId = decoder.codec;
            byte[] extradata = decoder.getCodecInfo();
            // The player is detached from the decoder before the release, so it cannot feed the
            // released decoder.
            vp.setVideoDecoder(null);
            MCDecoder.releaseDecoder(decoder);
            decoder = MCDecoder.createDecoder(codecId, true);
            vp.setVideoDecoder(decoder);
            vp.play(channelID, new QueueElement(extradata, extradata.length, 1, 0L, null, syncId));
        }
    }

    @Override
    public void onVideoPlayed(final int channelID, final int syncId, QueueElement element) {
        delegate.onPlayed(channelID, syncId, element);
    }


    /**
     * Pauses active and draining audio players; video players are not paused. Always returns true.
     */
    public boolean pauseAllPlayer() {
        // 사운드 플레이어 pause.
        for (int i = 0; i < audioPlayers.size(); i++) {
            AudioPlayer player = audioPlayers.valueAt(i);
            if (player != null) {
                player.pause();
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++) {
            AudioPlayer player = delayedAudioPlayers.valueAt(i);
            if (player != null) {
                player.pause();
            }
        }
        return true;
    }

    /**
     * Routes an incoming packet by dataType: 0 goes to the audio player at channelName * 10 +
     * syncID, and any other value goes to the PTT video player at the same key, but only for
     * foreground channels. Packets with no matching player are dropped, exceptions are swallowed,
     * and 0 is always returned.
     */
    public int playPTT(int channelName, int syncID, QueueElement element) {
        try{
            if (element.dataType == 0) {
                AudioPlayer player = audioPlayers.get(channelName * 10 + syncID);
                if (player != null) {
                    player.play(channelName, element);
                }
            } else {
                if (foregroundChannels.contains(channelName) == true) {
                    VideoPlayer player = videoPlayers.get(channelName * 10 + syncID);

                    if (player != null) {
                        player.play(channelName, element);
                    }
                }
            }
        } catch(Exception e){

        }
        return 0;
    }

    /**
     * Share packets are keyed by the channel alone; without a started share player they are
     * dropped.
     */
    public void playVideoSharePacket(int channelName, QueueElement elem) {
        VideoPlayer player = videoSharePlayers.get(channelName);
        if (player != null) {
            player.play(channelName, elem);
        }
    }

    /**
     * Resumes the active and draining audio players, as pauseAllPlayer paused them.
     */
    public boolean resumeAllPlayer() {
        // 사운드 플레이어 resume.
        for (int i = 0; i < audioPlayers.size(); i++) {
            AudioPlayer player = audioPlayers.valueAt(i);
            if (player != null) {
                player.resume();
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++) {
            AudioPlayer player = delayedAudioPlayers.valueAt(i);
            if (player != null) {
                player.resume();
            }
        }
        return true;
    }

    /**
     * Only the capturer gets the audio manager; players are unaffected.
     */
    public void setAudioManager(IAudioManager audioManager) {
        audioCapturer.setAudioManager(audioManager);
    }

    public int setCameraFlash(boolean value) {
        return videoCapturer.setFlash(value);
    }

    public void setDelegate(EventDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Mutes or unmutes the players for sync ids 0 and 1 of the channel (keys channelName * 10 and
     * channelName * 10 + 1). The state is also recorded in mutedChannels, so startAudioPlayer
     * applies it to players created later. Always returns 0.
     */
    public int setEnablePlayAudio(int channelName, boolean value) {
        AudioPlayer player = audioPlayers.get(channelName * 10);

        if (player != null) {
            player.setMute(!value);
        }

        player = audioPlayers.get(channelName * 10 + 1);

        if (player != null) {
            player.setMute(!value);
        }

        if (value == false) {
            mutedChannels.add(channelName);
        } else {
            mutedChannels.remove(channelName);
        }
        return 0;
    }

    /**
     * Disabling detaches the share player's views, flushes its decoder and clears the renderer
     * while the player is kept; enabling reattaches its parent view through setVideoSharePlayView.
     * Nothing happens when the channel has no share player.
     */
    public void setEnablePlayVideoShare(int channelId, boolean enable) {
        VideoPlayer vp = videoSharePlayers.get(channelId);
        if (vp != null) {
            MCDecoder decoder = vp.getVideoDecoder();
            if (enable == false) {
                VideoView vv = vp.getParentPlayView();
                vv.removeAllViews();
                decoder.flush();
                vp.clearRenderer();
            } else {
                setVideoSharePlayView(channelId, vp.getParentPlayView());
            }
        }
    }

    public void setEnableSendAudio(boolean enabled) {
        sendAudioEnabled = enabled;
    }

    /**
     * Updates the foreground set that playPTT checks, and attaches or detaches the stored view for
     * the channel's sync-id-0 video player. Players on other sync ids are not touched.
     */
    public void setForegroundChannel(int channelID, boolean isForeground) {
        VideoPlayer player = videoPlayers.get(channelID * 10);
        if (isForeground) {
            foregroundChannels.add(channelID);
            if (player != null) {
                VideoView vv = playViews.get(channelID);
                if (vv != null) {
                    player.setPlayView(vv);
                }
            }
        } else {
            foregroundChannels.remove(channelID);
            if (player != null) {
                player.setPlayView(null);
            }
        }
        DLog.log(TAG, "setForegroundChannel : " + foregroundChannels);
    }

    public void setHDAudioEnabled(boolean hdAudioEnabled) {
        this.hdAudioEnabled = hdAudioEnabled;
    }

    public void setInputDenoiserEnabled(boolean denoiserEnabled) {
        inputDenoiserEnabled = denoiserEnabled;
    }

    public void setInputLPFCutoff(int cutoff) {
        inputLPFCutoff = cutoff;
    }

    public void setInputLPFEnabled(boolean lpfEnabled) {
        inputLPFEnabled = lpfEnabled;
    }

    /**
     * port is ignored; lock is passed to the VOX detector as its mode.
     */
    public void setLockState(int port, int lock) {
        if (voxDetector != null) {
            voxDetector.setMode(lock);
        }
    }

    /**
     * Example: amplifier 50 gives a gain of 1.5, 0 gives 1.0 and -100 gives 0.0.
     * startAudioCapturer applies the value again.
     */
    public void setMicAmplifier(int amplifier) {
        micAmplifier = amplifier;
        if (audioCapturer != null) {
            float amp = (1.0f + (micAmplifier / 100.f));
            audioCapturer.setAmplifier(amp);
        }
    }

    public void setMicToSpeakerEnabled(boolean micToSpeakerEnabled) {
        this.micToSpeakerEnabled = micToSpeakerEnabled;
    }

    public void setMicType(int micType) {
        this.micType = micType;
    }

    public void setOutputDenoiserEnabled(boolean denoiserEnabled) {
        outputDenoiserEnabled = denoiserEnabled;
    }

    public void setOutputLPFCutoff(int cutoff) {
        outputLPFCutoff = cutoff;
    }

    public void setOutputLPFEnabled(boolean lpfEnabled) {
        outputLPFEnabled = lpfEnabled;
    }

    /**
     * Facing and name are updated before the switch, so they change even if changeCamera then
     * fails. Its result is returned only while capture is running; otherwise 0 is returned.
     */
    public int setPTTCamera(String cameraName) {
        if (!pttCameraName.equals(cameraName)) {
            cameraFacing = cameraName.equals(CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            pttCameraName = cameraName;
            if (videoCapturer.isRunning()) {
                return videoCapturer.changeCamera(cameraName);
            }
        }
        return 0;
    }

    /**
     * Clamps to 0..100 (150 becomes 100, -5 becomes 0), stores the value and applies it to the
     * active and draining audio players.
     */
    public void setPlayAmplification(int value) {

        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }

        playAmplification = value;

        for (int i = 0; i < audioPlayers.size(); i++) {
            AudioPlayer player = audioPlayers.valueAt(i);
            if (player != null) {
                player.setPlayAmp(value);
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++) {
            AudioPlayer player = delayedAudioPlayers.valueAt(i);
            if (player != null) {
                player.setPlayAmp(value);
            }
        }

    }

    /**
     * Only the channel's sync-id-0 player is affected.
     */
    public void setPlayChannelAmplification(int channelID, int level) {
        AudioPlayer player = audioPlayers.get(channelID * 10);
        if (player != null) {
            player.setPlayChannelAmp(level);
        }
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    /**
     * Stores or forgets the channel's view for later startVideoPlayer and setForegroundChannel
     * calls, and applies it, null included, to the existing sync-id-0 video player.
     */
    public void setPlayView(int channelName, VideoView playView) {
        if (playView != null) {
            playViews.put(channelName, playView);
        } else {
            playViews.remove(channelName);
        }

        VideoPlayer player = videoPlayers.get(channelName * 10);
        DLog.log(TAG, "setPlayView channelID : " + channelName + " player : " + player);
        if (player != null) {
            player.setPlayView(playView);
        }
    }

    /**
     * Maps a 0..100 percentage onto AudioTrack's maximum gain of 1.0, so 50 becomes 0.5, and
     * applies it to the active and draining players.
     */
    public void setPlayVolume(int volume) {
        float translateVolume = (AudioTrack.getMaxVolume() / 100.f) * volume;
        DLog.log(TAG, "setPlayVolume volume : " + volume + " translateVolume : " + translateVolume);
        for (int i = 0, n = audioPlayers.size(); i < n; i++) {
            AudioPlayer player = audioPlayers.valueAt(i);
            player.setVolume(translateVolume);
        }

        for (int i = 0, n = delayedAudioPlayers.size(); i < n; i++) {
            AudioPlayer player = delayedAudioPlayers.valueAt(i);
            player.setVolume(translateVolume);
        }

    }

    /**
     * Applies the speaker route only when the call state can be read and is idle, and records it
     * in speakerPhoneOn only then. On API 31 and above READ_PHONE_STATE must be granted; below 31
     * no permission check is made.
     */
    public void setSpeakerPhone(boolean enable) {

        DLog.log(TAG, "setSpeakerPhone : " + enable);

        boolean permission = Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? false : true;

        if (permission && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            setSpeakerPhoneWithOutFlag(enable);
            speakerPhoneOn = enable;
        }
    }

    /**
     * Uses the same guard as setSpeakerPhone but leaves speakerPhoneOn unchanged, so getPlayVolume
     * and startAudioPlayerForCapturer keep seeing the recorded state.
     */
    public void setSpeakerPhoneWithOutFlag(boolean enable) {
        boolean permission = Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? false : true;

        if (permission && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            audioManager.setSpeakerphoneOn(enable);
            DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> am.setSpeakerphoneOn enable :" + enable);
        }
        DLog.log(TAG, "setSpeakerPhone : " + enable + " am.getMode : " + audioManager.getMode() + " am.sco : " + audioManager.isBluetoothScoOn());
    }

    public void setUseByteBitrateForVideoShare(boolean enable) {
        byteBitrateForVideoShare = enable;
    }

    public void setUseH265ForVideoShare(boolean enabled) {
        useH265ForVideoShare = enabled;
    }

    public void setUseVBR(boolean enable) {
        vbrEnabled = enable;
    }

    /**
     * Unlike setPTTCamera, a running capturer switches first, and a non-zero result is returned
     * with the name and facing left unchanged.
     */
    public int setVideoShareCamera(String cameraName) {
        int res = 0;
        if (!videoCameraName.equals(cameraName)) {
            if (videoCapturer.isRunning()) {
                res = videoCapturer.changeCamera(cameraName);
                if (res != 0) {
                    return res;
                }
            }
            cameraFacing = cameraName.equals(CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            videoCameraName = cameraName;
        }
        return res;
    }

    /**
     * Kept in the field and also handed to the capturer.
     */
    public void setVideoShareManager(IVideoShareManager manager) {
        videoShareManager = manager;
        videoCapturer.setExternalVideoShareManager(manager);
    }

    /**
     * Remembers the view for a share player created later and applies it to an existing one.
     * Always returns 0.
     */
    public int setVideoSharePlayView(int channelId, VideoView playView) {

        videoSharePlayViews.put(channelId, playView);

        VideoPlayer player = videoSharePlayers.get(channelId);
        if (player != null) {
            player.setPlayView(playView);
        }

        return 0;
    }

    /**
     * Registers sharePreviewCallback so surfaceReady and deferred share previews follow this
     * view's surface.
     */
    public int setVideoSharePreview(SurfaceView previewView) {

        videoSharePreview = previewView;
        videoSharePreview.getHolder().addCallback(sharePreviewCallback);

        return 0;
    }

    /**
     * Enabling starts a VOX monitor player on voxChannelId and starts the capturer with profile
     * 131089 in PTT mode, but only when capture is not already running; the detector is cleared
     * first. Disabling stops the capturer and the monitor player whoever started them.
     */
    public void setVoxEnabled(boolean enable, boolean isSco) {
        DLog.log(TAG, "setVoxEnabled enabled : " + enable);
        voxEnabled = enable;

        if (voxEnabled == true) {
            if (!audioCapturer.isRunning()) {
                voxDetector.clear();
                startAudioPlayer(voxChannelId, 0, voxMediaProfile);
                startAudioCapturer(131089, true, isSco, 0);
            }
        } else {
            stopAudioCapturer();
            stopAudioPlayer(voxChannelId, 0);
        }
    }

    public void setVoxSensitivity(int sensitivity) {
        voxDetector.setThreshold(sensitivity);
    }

    public int setZoom(int level) {
        return videoCapturer.setZoom(level);
    }

    /**
     * Picks the encoder from the profile, sets the mic gain and starts capture if it is not
     * running. Example: 131089 is 0x20011, so the rate field (& 0xf0000) is 131072 and the codec
     * field (& 0xf) is 1, which chooses widebandCodec; the same rate with codec 2 chooses
     * widebandCodec2. Rates 262144 and 458752 choose the 24 and 48 kHz encoders. Other rates
     * choose narrowbandCodec for codec 4 and narrowbandCodec2 otherwise. Always returns true.
     */
    public boolean startAudioCapturer(int mediaProfileID, boolean usePTT, boolean isSco, int streamType) {
        boolean result = true;

        DLog.log(TAG, "am.getMode : " + audioManager.getMode() + " isScoOn : " + isSco);
        mediaProfileId = mediaProfileID;

        int audioRate = mediaProfileID & 0xf0000;
        int audioCodec = mediaProfileID & 0xf;

        if (audioRate == 131072 && audioCodec == 2) {
            audioCapturer.setAudioEncoder(widebandCodec2);
        } else if (audioRate == 131072) {
            audioCapturer.setAudioEncoder(widebandCodec);
        } else if (audioRate == 262144) {
            audioCapturer.setAudioEncoder(superWidebandCodec);
        } else if (audioRate == 458752) {
            audioCapturer.setAudioEncoder(fullbandCodec);
        } else if (audioCodec == 4) {
            audioCapturer.setAudioEncoder(narrowbandCodec);
        } else {
            audioCapturer.setAudioEncoder(narrowbandCodec2);
        }

        speakerPhoneBackup = speakerPhoneOn;

        // 증폭기 설정하는 부분.
        float f = (1.0f + (micAmplifier / 100.f));
        audioCapturer.setAmplifier(f);

        // A running capturer keeps its mode; only the encoder and the gain change.
        if (!audioCapturer.isRunning()) {
            audioCapturer.start(usePTT, isSco, streamType);
        }

        return result;
    }

    boolean speakerPhoneBackup = true;

    /**
     * Creates, configures and starts the audio player for channelName * 10 + syncId if none
     * exists; an existing player is kept as it is. The decoder id is 20 for codec field 4 and 17
     * otherwise. The rate field sets the sample rate: 131072 gives 16 kHz, 262144 gives 24 kHz,
     * 458752 gives 48 kHz and any other value 8 kHz. Always returns true.
     */
    public boolean startAudioPlayer(int channelName, int syncId, int mediaProfileID) {
        boolean result = true;
        DLog.log(TAG, "startAudioPlayer channelID : " + channelName + " mediaProfileID : " + mediaProfileID);
        mediaProfileId = mediaProfileID;

        this.syncId = syncId;

        AudioPlayer player = audioPlayers.get(channelName * 10 + syncId);
        if (player == null) {
            player = new AudioPlayer(context);
            player.setDelegate(this);

            // sync id 가 0 보다 큰 경우만 sync play를 지원한다.
            player.setSyncedPlay(syncId > 0 ? true : false);

            audioPlayers.append(channelName * 10 + syncId, player);

            int audioCodec = mediaProfileID & 0xf;
            int audioRate = mediaProfileID & 0xf0000;

            // decoder 생성.
            MCDecoder narrowbandDecoder = MCDecoder.createDecoder((audioCodec == 4) ? 20 : 17, true);
            AudioConfig ad = new AudioConfig();
            int sampleRate = 8000;
            if (audioRate == 131072) {
                sampleRate = 16000;
            } else if (audioRate == 262144) {
                sampleRate = 24000;
            } else if (audioRate == 458752) {
                sampleRate = 48000;
            }
            ad.setSampleRate(sampleRate);
            ad.setChannelCount(1);
            narrowbandDecoder.configureAudio(ad);
            player.setAudioDecoder(narrowbandDecoder);

            // 처음 시작 시점에 음소거 상태인 채널은 뮤트
            if (mutedChannels.contains(channelName)) {
                player.setMute(true);
            } else {
                player.setMute(false);
            }

            player.start(ad.getSampleRate(), ad.getChannelCount(), 16);
        }

        return result;
    }

    /**
     * Creates a muted player on the channel's sync-id-0 key to play the user's own microphone
     * audio, but only in play mode 10, with the speaker off, or with SCO on. Decoder and rate are
     * chosen as in startAudioPlayer, but mutedChannels is not consulted. Always returns true.
     */
    public boolean startAudioPlayerForCapturer(int channelID, int mediaProfileID) {
        DLog.log(TAG, "startAudioPlayerForCapturer channelID : " + channelID + " mediaProfileID : " + mediaProfileID);
        boolean result = true;

        mediaProfileId = mediaProfileID;

        if (getPlayMode() == 10 || !isSetSpeakerOn() || isScoOn()) {
            // 본인 마이크 오디오를 듣기 위해 player 생성. (mute 유지.)
            AudioPlayer player = audioPlayers.get(channelID * 10);
            if (player == null) {
                player = new AudioPlayer(context);
                player.setMute(true);
                player.setDelegate(this);

                int audioRate = mediaProfileID & 0xf0000;
                int audioCodec = mediaProfileID & 0xf;

                MCDecoder narrowbandDecoder = MCDecoder.createDecoder((audioCodec == 4) ? 20 : 17, true);

                AudioConfig ac = new AudioConfig();
                int sampleRate = 8000;
                if (audioRate == 131072) {
                    sampleRate = 16000;
                } else if (audioRate == 262144) {
                    sampleRate = 24000;
                } else if (audioRate == 458752) {
                    sampleRate = 48000;
                }
                ac.setSampleRate(sampleRate);
                ac.setChannelCount(1);
                narrowbandDecoder.configureAudio(ac);

                player.setAudioDecoder(narrowbandDecoder);
                audioPlayers.append(channelID * 10, player);

                player.start(ac.getSampleRate(), ac.getChannelCount(), 16);
            }
        }
        return result;
    }

    /**
     * Creates the PTT video player for channelID * 10 + syncId if it is missing, with decoder 8224
     * for codec field 8192, 12320 for 12288 and 4128 otherwise. A foregrounded player gets the
     * stored channel view, which may be null. Always returns true.
     */
    public boolean startVideoPlayer(int channelID, int syncId, int mediaProfileID, byte[] codecInfo, boolean isForegrounded) {
        boolean result = true;
        DLog.log(TAG, "startVideoPlayer channelID : " + channelID + " mediaProfileID : " + mediaProfileID);
        mediaProfileId = mediaProfileID;

        VideoPlayer player = videoPlayers.get(channelID * 10 + syncId);
        if (player == null) {
            player = new VideoPlayer(context);
            player.setDelegate(this);

            int videoCodec = mediaProfileID & 0xf000;

            MCDecoder videoDecoder;
            switch (videoCodec) {
                case 8192:
                    videoDecoder = MCDecoder.createDecoder(8224, true);
                    break;
                case 12288:
                    videoDecoder = MCDecoder.createDecoder(12320, true);
                    break;
                default:
                    videoDecoder = MCDecoder.createDecoder(4128, true);
                    break;
            }

            player.setVideoDecoder(videoDecoder);
            videoPlayers.append(channelID * 10 + syncId, player);

            if (isForegrounded) {
                VideoView vv = playViews.get(channelID);
                player.setPlayView(vv);
            }

            player.start(mediaProfileID, isForegrounded);
        }

        DLog.log(TAG, "startVideoPlayer : " + channelID);
        return result;
    }

    /**
     * Creates and starts a share player if the channel has none. The codec field must be 8192 or
     * 12288. isForegrounded is passed to decoder creation, while the player itself is always
     * started with true.
     */
    public boolean startVideoSharePlayer(int channelId, int mediaProfileID, boolean isForegrounded) {
        boolean result = true;

        VideoPlayer vp = videoSharePlayers.get(channelId);
        if (vp == null) {
            vp = new VideoPlayer(context);
            vp.setDelegate(this);

            int videoCodec = mediaProfileID & 0xf000;
            switch (videoCodec) {
                case 8192:
                    vp.setVideoDecoder(MCDecoder.createDecoder(8224, isForegrounded));
                    break;
                case 12288:
                    vp.setVideoDecoder(MCDecoder.createDecoder(12320, isForegrounded));
                    break;
                default:
                    DLog.log(TAG, "videoCodec is not H264. We can handle only H264 in VideoShare.");
                    return false;
            }

            VideoView vv = videoSharePlayViews.get(channelId);
            if (vv != null) {
                vp.setPlayView(vv);
            }

            result = vp.start(mediaProfileID, true);
            AppLogger.getInstance().writeLog("PRT", "MediaController,startVideoSharePlayer,result:" + result + ",");

            if (!result) {
                MCDecoder decoder = vp.getVideoDecoder();
                vp.setVideoDecoder(null);
                MCDecoder.releaseDecoder(decoder);
                return false;
            }
        }
        // A player whose start fails is not stored and false is returned. Unsupported codecs also
        // return false before anything is stored.
        videoSharePlayers.put(channelId, vp);

        return true;
    }

    /**
     * Records vc, sets cameraFacing from videoCameraName and starts share capture. When the
     * surface is not ready it sets sharePreviewPending instead, and
     * sharePreviewCallback.surfaceChanged starts capture later. Returns 0 on a start, a deferral
     * or an already running capturer, and -1 only when configureAndStartCapture fails.
     */
    public int startVideoSharePreview(VideoConfig vc) {
        DLog.log(TAG, "startVideoSharePreview vc : " + vc);

        this.videoConfig = vc;
        videoCapturer.setPreviewMode(0);

        if (videoCameraName.equals(CAMERA_FACING_BACK)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (videoCameraName.equals(CAMERA_FACING_FRONT)) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        boolean result = true;

        if (surfaceReady == false || videoSharePreview == null || videoSharePreview.getHolder() == null || videoSharePreview.getHolder().getSurface() == null) {
            sharePreviewPending = true;
        } else {
            if (!videoCapturer.isRunning()) {
                result = videoCapturer.configureAndStartCapture(cameraFacing,
                        videoSharePreview,
                        vc.getWidth(),
                        vc.getHeight(),
                        getDegree(true),
                        vc.getFps());
            }
        }
        if (result == false) return -1;
        return 0;
    }

    /**
     * Stops microphone capture if it is running; the installed encoder stays on the capturer.
     * Always returns true.
     */
    public boolean stopAudioCapturer() {
        if (audioCapturer.isRunning()) {
            audioCapturer.stopCapture(false);
        }

        audioCapturer.getAudioEncoder();

        return true;
    }

    /**
     * Removes the player from audioPlayers. If it accepts a delayed stop under the next sequence
     * number, it is parked in delayedAudioPlayers until onAudioDelayedStop; otherwise it stops at
     * once. Always returns true.
     */
    public boolean stopAudioPlayer(int channelID, int syncId) {
        boolean result = true;

        AudioPlayer player = audioPlayers.get(channelID * 10 + syncId);
        if (player != null) {
            delayedStopSeq++;
            if (player.setDelayedStop(delayedStopSeq) == true) {
                delayedAudioPlayers.append(delayedStopSeq, player);
            } else {
                player.stop();
            }
            audioPlayers.remove(channelID * 10 + syncId);
        }

        return result;
    }

    /**
     * Detaches and releases the PTT video encoder. Capture itself stops only when isForegrounded
     * is false; otherwise the camera keeps running without an encoder. Clearing previewPending
     * keeps a deferred preview from starting later.
     */
    public boolean stopVideoCapturer(boolean isForegrounded) {
        if (videoCapturer != null) {
            if (!isForegrounded) {
                videoCapturer.stopCapturer(isForegrounded);
            }
            CodecEncoder ve = videoCapturer.getVideoEncoder();
            videoCapturer.setVideoEncoder(null);
            if (ve != null) {
                CodecEncoder.releaseEncoder(ve);
            }
        }
        previewPending = false;
        return true;
    }

    /**
     * Detaches the decoder and view before the decoder is released, so the player holds neither
     * afterwards, then stops it with the channel's foreground state. The map entry is removed even
     * when no player existed.
     */
    public boolean stopVideoPlayer(int channelID, int syncId) {
        boolean result = true;
        DLog.log(TAG, "stopVideoPlayer channelID : " + channelID);
        VideoPlayer player = videoPlayers.get(channelID * 10 + syncId);

        if (player != null) {
            MCDecoder decoder = player.getVideoDecoder();
            player.setVideoDecoder(null);
            player.setPlayView(null);
            MCDecoder.releaseDecoder(decoder);
            player.stop(foregroundChannels.contains(channelID));
        }

        videoPlayers.remove(channelID * 10 + syncId);

        return result;
    }

    /**
     * Tears down the share player in the same order, always stopping it with true.
     */
    public boolean stopVideoSharePlayer(int channelId) {
        VideoPlayer vp = videoSharePlayers.get(channelId);
        if (vp != null) {
            MCDecoder decoder = vp.getVideoDecoder();
            vp.setVideoDecoder(null);
            MCDecoder.releaseDecoder(decoder);
            vp.stop(true);
        }

        videoSharePlayers.remove(channelId);

        return true;
    }

    /**
     * Clearing videoConfig also returns getDegree to the display-rotation formula.
     */
    public int stopVideoSharePreview() {
        videoConfig = null;

        videoCapturer.stopCapturer(false);

        return 0;
    }

    public boolean useVBR() {
        return vbrEnabled;
    }

    /**
     * Gets everything this controller produces: VOX lock changes, relayed raw or locked audio,
     * played and captured frames, encoded frames tagged with their profile or codec id, and
     * errors.
     */
    public interface EventDelegate {
        void onVoxLock();
        void onVoxUnLock();
        void onRelayed(QueueElement de);
        void onPlayed(int channelID, int syncId, QueueElement de);
        void onCaptured(QueueElement de);
        void onEncoded(int mediaProfileID, QueueElement de);
        void onError(int errCode, String errMessage);
    }

    @Override
    public void onVoxLock() {
        DLog.log(TAG, "onVoxLock");
        delegate.onVoxLock();
    }

    @Override
    public void onVoxUnLock() {
        DLog.log(TAG, "onVoxUnLock");
        delegate.onVoxUnLock();
    }

    /**
     * Resamples a VOX-locked frame from the capturer rate to the encoder rate before relaying it.
     * Example: capture at 48 kHz with a 16 kHz encoder decimates by 3, and capture at 16 kHz with
     * a 24 kHz encoder upsamples by 1.5. Matching rates and other capture rates pass through
     * unchanged, and nothing is relayed when no encoder is set.
     */
    @Override
    public void onLockedVoice(QueueElement de) {
        if (audioCapturer != null) {
            BaseCodec ae = audioCapturer.getAudioEncoder();
            if (ae != null) {
                // sampleRate 계산해서 해당 auodioCapturer 와 맞춤.
                if (audioCapturer.getSampleRate() == 16000) {
                    if (ae.getAudioConfig().getSampleRate() == 8000) {
                        de = AudioRateUtils.decimate(de, 2.f);
                    } else if (ae.getAudioConfig().getSampleRate() == 24000) {
                        de = AudioRateUtils.upsample(de, 1.5f);
                    } else if (ae.getAudioConfig().getSampleRate() == 48000) {
                        de = AudioRateUtils.upsample(de, 3.f);
                    }
                } else if (audioCapturer.getSampleRate() == 48000) {
                    if (ae.getAudioConfig().getSampleRate() == 8000) {
                        de = AudioRateUtils.decimate(de, 6.f);
                    } else if (ae.getAudioConfig().getSampleRate() == 16000) {
                        de = AudioRateUtils.decimate(de, 3.f);
                    } else if (ae.getAudioConfig().getSampleRate() == 24000) {
                        de = AudioRateUtils.decimate(de, 2.f);
                    }
                }
            }

            if (ae != null) {
                delegate.onRelayed(de);
            }
        }
    }

    /**
     * de.data must hold a Boolean. true sends the frame to the VOX detector, which reports back
     * through onLockedVoice; false relays it to the delegate directly. The timestamp is narrowed
     * to int for the detector.
     */
    @Override
    public void onAudioCapturedData(QueueElement de) {
        if((Boolean)de.data == true){
            voxDetector.feed(de.buffer, de.bufferLen, (int)de.timeStamp, 0L);
        } else {
            delegate.onRelayed(de);
        }
    }
}
