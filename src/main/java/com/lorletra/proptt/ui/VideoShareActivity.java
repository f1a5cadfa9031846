/*
 * Drives a full-screen video-share screen for the foreground push-to-talk channel. It either
 * broadcasts this device's built-in or USB camera or plays another member's shared stream, beside
 * chat, viewer-list, lock and camera controls. onCreate calls initViews, which reads the Sender,
 * InstantSender, IsFront and IsExternal extras and sends viewers to prepareReceiver; onResume
 * starts a sender's preview through prepareSender or setupUsbBroadCast. shareState holds one of
 * the four STATE_ constants and decides what the play button, the termination view and the
 * teardown methods do. Callbacks post their view changes through runOnUiThread, and outcomes for
 * the calling screen go onto resultIntent as extras.
 */
package com.lorletra.proptt.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.view.BackPressEditText;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.VideoChannelController;

import app.model2.ChatMessage;
import app.model2.FileNode;
import app.model2.PttPreferences;
import app.model2.UserProfile;

import app.adapter.ChatAdapter;
import app.adapter.ShareUsersAdapter;

import app.device.MediaScanner;
import app.util.OptionChecker;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself in initViews and the setup methods as the video controller's progress listener
 * and as the foreground channel's message, state and channel-id listener, so most overridden on*
 * methods below are driven by those objects rather than by user input. Several callbacks log a
 * name that differs from the method they sit in; the method name is what the interface dispatches
 * on.
 */
public class VideoShareActivity extends RootActivity implements VideoChannelController.ProgressListener, ProPttChannel.MessageListener, ProPttChannel.ChannelIdListener {

    /**
     * Assigned this in onCreate before initViews runs; the chat and member callbacks test it for
     * null before reaching foregroundChannel through it, so a callback that arrives while it is
     * still null is ignored.
     */
    private VideoShareActivity activeInstance;

    private TextView bpsText;
    private ImageView switchCameraButton;
    private TextView playTimeText;
    private TextView totalTimeText;
    /**
     * Camera identifiers split from the comma-separated networkManager.getCameraList() text. Index
     * 0 is used as the back camera and index 1, when present, as the front camera; with a single
     * entry the raw list text is searched for CAMERA_FACING_FRONT to tell which side it is. For
     * example a list "x,y" gives two entries and leaves the switch button enabled.
     */
    String[] cameraIds;

    private TextView videoTotalText;

    private ImageView uiToggleButton;
    private ImageView minimizeButton;
    private TextView joinedNumberText;
    private TextView totalText;
    private ImageView proptt2Logo;

    private TextView channelNameText;
    private TextView commentText;
    private TextView userCountBadge;

    /**
     * Values for shareState: SHARE_VIDEO means the sender's preview runs and a tap on the play
     * button creates the share; UNSHARE_VIDEO means the own share is live and a tap stops it;
     * PLAY_VIDEO means a viewer has no stream and a tap starts one; STOP_VIDEO means a viewer is
     * watching and a tap stops playback.
     */
    private final int STATE_SHARE_VIDEO = 101;
    private final int STATE_UNSHARE_VIDEO = 102;
    private final int STATE_PLAY_VIDEO = 103;
    private final int STATE_STOP_VIDEO = 104;

    private ImageView chatButton;
    private ImageView usersButton;
    private ImageView usersCloseButton;

    private View barLayout;
    private View chatLayout;
    private View usersLayout;
    private ImageView functionButton;
    private View functionLayout;
    private View wholeScreenLayout;

    private InputMethodManager inputMethodManager;

    private View terminationView;
    private View bottomRightLayout;
    private View leftLayout;
    private ShareUsersAdapter usersAdapter;
    private ChatAdapter chatAdapter;
    private TextView chatCountBadge;
    private ListView usersList;
    private ListView chatList;
    private BackPressEditText chatInput;
    private Button sendButton;

    private ImageView playButton;
    private ImageView recordButton;
    private TextView lockerNameText;
    private ImageView descriptionButton;
    private ImageView flashButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView zoomDefaultButton;

    private ImageView senderIcon;
    private ImageView channelTypeIcon;
    private ImageView speakerButton;
    private ImageView lockButton;
    private ImageView locationIcon;

    /**
     * Zoom steps handed to videoChannel.setCameraZoom. The zoom buttons keep zoomLevel within
     * 0..4: from 0, four zoom-in taps reach 4 and a fifth tap sends nothing.
     */
    private final int maxZoomLevel = 4;
    private final int minZoomLevel = 0;

    /**
     * Reset to 0 in initViews and never read back from the controller, so after a camera switch
     * the buttons continue from the last value set here.
     */
    private int zoomLevel;

    private View uiLayout;
    private ImageView liveButton;
    private SurfaceView surfacePreview;
    private VideoView videoPlayView;

    /**
     * Kept in a field so onSpeakingChanged can detach it while this user is speaking and attach
     * the same listener again afterwards.
     */
    private View.OnClickListener speakerClickListener;

    /**
     * Backing list of usersAdapter (handed to it in initViews), rebuilt from videoShareUserMap's
     * values after each membership change, with the share owner moved to index 0 on the join
     * paths. The map is keyed the same way as VideoChannelController.getExtras(), which is looked
     * up by owner id.
     */
    private ArrayList videoShareUsers = new ArrayList();
    private Map videoShareUserMap = new HashMap();

    /**
     * Channel this screen works on; read from prefs in onCreate and replaced in onChannels and
     * onMembers. Many methods dereference it without a null check, so the screen expects a
     * foreground channel to exist.
     */
    private ProPttChannel foregroundChannel = null;
    /**
     * Controller of the share being sent or watched. A sender takes it from
     * prefs.getVideoController(); a viewer looks it up in prefs.getVideoControllers() by the
     * foreground channel id. onChannelUserEvent clears it for a viewer when the share ends, and
     * onMemberMessage and onConnected can replace it.
     */
    private VideoChannelController videoChannel;
    private String myUserId;
    private String myName;

    /**
     * Slot index of the foreground channel; 0 to 3 select the window_ch_a, _b, _c and _one icons
     * in showLockedChannelSlot. showLockerInfo uses it to fetch prefs.getChannelAt for a channel
     * held by another user.
     */
    public int channelSlotType = 0;

    /**
     * User id of whoever is sending: this user after setupBroadCast or setupUsbBroadCast, or the
     * controller's owner once showLockerInfo sees a connected channel. showLockerInfo compares it
     * with the locker to decide whether the sender icon is shown.
     */
    private String currentSenderId = "";
    private OrientationEventListener orientationListener = null;

    /**
     * Lock-button animation state kept by the orientation listener: the two are always set as a
     * pair, so exactly one is true, and each animation runs only when the pair flips.
     * rotatedLandscape also selects the rotation and layout rules in onVideoFrame.
     */
    private boolean rotatedLandscape = false;
    private boolean rotatedPortrait = true;
    /**
     * Whether the torch is on; forced false whenever the front camera is selected, because flash
     * is disabled there.
     */
    private boolean flashOn = false;

    /**
     * True while cameraIds[1], or the only camera when it is a front one, is selected.
     * isFrontCamera below only records the IsFront intent request; frontCamera is the state read
     * by the switch button, setupBroadCast, onMediaFrame and onSysCommand.
     */
    private boolean frontCamera = false;
    /**
     * Result for the launching screen. onCreate passes this object to setResult, and later code
     * adds Minimize, Unshare, StopVideo, StopRecord and RecordResult extras to the same object
     * before finish.
     */
    Intent resultIntent = new Intent();

    /**
     * Bitrate display timing shared by onVideoFrame and onMediaFrame: lastDataTime is when the
     * previous frame arrived (0 until the first), lastFrameTime is the gap to the current frame in
     * ms, lastBitrateTime is when bpsText last changed and elapsedSinceBitrate is the time since
     * then.
     */
    private long lastDataTime;
    private long lastFrameTime;

    private long lastBitrateTime;
    private long elapsedSinceBitrate;

    /**
     * Role flags from the Sender and InstantSender extras; either one makes this screen a sender.
     * The confirm dialogs that switch to watching an existing share clear both, and onResume,
     * onChannelUserEvent and releaseVideoResources test them.
     */
    private boolean isSender = false;
    private boolean isInstantSender = false;
    private boolean isFrontCamera = false;

    private boolean isExternalCamera = false;
    private boolean canPreview = true;
    private boolean canAutoStart = true;
    /**
     * Set when a stop of playback is requested (play button in STOP_VIDEO, or
     * confirmAndSendVideo). onRecordFinished reads it to put StopRecord false and to show the
     * StoppedVideoPlay toast, and clears it in its viewer branch.
     */
    private boolean stopRequested = false;
    /**
     * Holds 0 until prepareReceiver, prepareSender or a callback assigns a STATE_ value. 0 matches
     * none of the switch cases, so an early play tap does nothing and the termination view just
     * finishes.
     */
    private int shareState;

    /**
     * Raw camera list text, kept so the single-camera cases can search it for CAMERA_FACING_FRONT.
     */
    private String cameraList;

    /**
     * Set just before the record button requests a storage permission; the next onUserLeaveHint
     * skips stopping streams and clears it.
     */
    public boolean pendingPermission = false;

    /**
     * Device rotation bucket chosen by the orientation listener: -1 before the first reading, then
     * 0, 90, 180 or 270. onMediaFrame treats -1 as 0, and onVideoFrame handles it like 0.
     */
    private int orientationDegrees = -1;

    private SparseArray channelMap = new SparseArray();
    /**
     * Turns vertical drags on the preview or playback view into window-brightness changes; created
     * near the end of initViews.
     */
    private GestureDetector gestureDetector = null;

    /**
     * Reads the unread count straight from foregroundChannel, so it must run only once that field
     * is set. A count of 0 hides the badge as INVISIBLE (its space is kept); 3 shows "3".
     */
    private void updateChatBadge() {
        int unreadCount = foregroundChannel.getUnreadCount();
        if (unreadCount > 0) {
            chatCountBadge.setVisibility(View.VISIBLE);
            chatCountBadge.setText(unreadCount + "");
        } else {
            chatCountBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the screen into viewer mode. It clears the prefs video flags, hides sender-only
     * controls, looks up the foreground channel's controller, swaps the camera preview for the
     * playback view and, when a controller exists, wires this activity and the play view to it and
     * fills the viewer list. Called from initViews for non-senders and from the dialogs that give
     * up a new share in favour of an existing one. An exception is printed and the remaining steps
     * are skipped.
     */
    private void prepareReceiver() {
        try {
            prefs.setVideoPreparing(false);
            prefs.resetVideoState();
            commentText.setVisibility(View.GONE);
            functionButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            minimizeButton.setVisibility(View.VISIBLE);
            // Tested before the lookup below, so it reflects whether a controller was already
            // held. STOP_VIDEO set here survives only if the controller found below is streaming;
            // otherwise the block at the end resets to PLAY_VIDEO. Example: on the first call from
            // initViews the field is null here, a streaming controller is then found, and the play
            // button will stop playback.
            if (videoChannel == null) {
                shareState = STATE_STOP_VIDEO;

                DLog.log(logTag, "buttonStatus : STOP_VIDEO (prepareReceiver)");
                liveButton.setImageResource(R.drawable.video_live_on);
                playButton.setImageResource(R.drawable.video_stop_n);
            }

            // Keyed by channel id; a channel with no share gives null, and the method falls
            // through to the no-stream state at the end.
            videoChannel = (VideoChannelController) prefs.getVideoControllers().get(foregroundChannel.getChannelId());

            surfacePreview.setVisibility(View.GONE);
            // The preview view is dropped here; onScroll, the touch-listener setup in initViews
            // and the show/hide handlers all check surfacePreview for null because of this.
            surfacePreview = null;
            videoPlayView.setVisibility(View.VISIBLE);

            showLockedChannelSlot(foregroundChannel);

            if (videoChannel != null) {

                if (videoChannel.getChannelDescription() != null && !videoChannel.getChannelDescription().equals("")) {
                    descriptionButton.setVisibility(View.VISIBLE);
                } else {
                    descriptionButton.setVisibility(View.GONE);
                }

                // From here progress and stream callbacks reach this activity, decoded frames go
                // to videoPlayView and video events go to the foreground channel.
                videoChannel.setProgressListener(this);
                videoChannel.setVideoListener(foregroundChannel);
                videoChannel.setPlayView(videoPlayView);

                // The controller may already be recording, so the record button starts in its stop
                // look.
                if (videoChannel.isRecording()) {
                    recordButton.setImageResource(R.drawable.video_rec_stop_n);
                }

                lockerNameText.setText(videoChannel.getOwnerName());
                usersAdapter.setSelectedUserId(videoChannel.getOwnerId());

                // Clearing here and again below leaves the list empty until it is refilled;
                // videoShareUserMap itself is not cleared, so entries from earlier calls stay in
                // it.
                videoShareUsers.clear();

                Map users = videoChannel.getExtras();
                videoShareUserMap.putAll(users);

                DLog.log(logTag, "onVideoChannelJoined(sender) , videoShareUserMap : " + videoShareUserMap);

                // The owner is taken out of the map so it can be put first: extras {owner, a, b}
                // give [owner, a, b], with a and b in HashMap order. If the owner is absent, the
                // list holds only the others.
                UserProfile sender = (UserProfile) videoShareUserMap.remove(videoChannel.getOwnerId());

                videoShareUsers.clear();
                videoShareUsers.addAll(videoShareUserMap.values());

                if (sender != null)
                    videoShareUsers.add(0, sender);

                usersAdapter.notifyDataSetChanged();

                // Zero entries hides the badge and shows the bare Users string; three entries show
                // the Users string followed by "(3)" and a badge of "3".
                if (videoShareUsers.size() > 0) {
                    joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                    userCountBadge.setText("" + videoShareUsers.size());
                    userCountBadge.setVisibility(View.VISIBLE);
                } else {
                    joinedNumberText.setText(getString(R.string.Users));
                    userCountBadge.setText("");
                    userCountBadge.setVisibility(View.GONE);
                }

                refreshChatList();
            }

            senderIcon.setVisibility(View.VISIBLE);

            // The counts are taken from videoChannel only when a video channel is shared.
            if (videoChannel != null) {
                // getExtras().size() counts the owner too and ignores entries left in
                // videoShareUserMap by earlier calls, so these figures can differ from the list
                // size set just above.
                userCountBadge.setText("" + videoChannel.getExtras().size());
                joinedNumberText.setText(getString(R.string.Users) + "(" + videoChannel.getExtras().size() + ")");
            }

            usersAdapter.notifyDataSetChanged();

            // No controller, or one that is not streaming: the screen waits for the play button,
            // and the viewer list and record button are reset because there is nothing to watch or
            // record.
            if (videoChannel == null || !videoChannel.isStreaming()) {
                liveButton.setImageResource(R.drawable.video_live_off);
                lockerNameText.setText(null);

                channelTypeIcon.setVisibility(View.INVISIBLE);

                shareState = STATE_PLAY_VIDEO;

                playButton.setImageResource(R.drawable.video_play_n);
                clearUserLists();
                recordButton.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the built-in camera as the share source: takes the sender controller from prefs,
     * registers the listeners, picks an encoder quality, selects the camera and starts the preview
     * on surfacePreview. currentSenderId becomes this user even when prefs holds no controller. An
     * exception is printed and can leave the preview unstarted.
     */
    private void setupBroadCast() {
        try {
            RootActivity.sdkClient.log("VideoShareActivity setupBroadCast");
            VideoChannelController videoChannelController = prefs.getVideoController();
            if (videoChannelController != null) {

                videoChannel = videoChannelController;
                videoChannel.setProgressListener(this);
                videoChannel.setVideoListener(foregroundChannel);

                // Only an instant sender adapts to the network: 2G forces level 3; 3G forces level
                // 2 when the user's share quality is HIGH or HIGHEST; anything else uses the
                // stored level. A normal sender always gets the stored level.
                if (isInstantSender) {

                    boolean isVideoRestricted = is2GNetwork(this);
                    boolean isNetworkRestricted = is3GNetwork(this);

                    if (isVideoRestricted) {
                        videoChannel.setVideoQuality(3);
                    } else if (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST)) {
                        videoChannel.setVideoQuality(2);
                    } else {
                        videoChannel.setVideoQuality(prefs.getVideoQualityLevel());
                    }
                } else {
                    videoChannel.setVideoQuality(prefs.getVideoQualityLevel());
                }

                // quality mode 4 uses the custom encoder settings
                if (prefs.getVideoQualityLevel() == 4) {
                    // The test above reads the stored level, not the one just set, so an instant
                    // sender on 2G whose stored level is 4 gets setVideoQuality(3) followed by
                    // these custom width, height, bitrate, frame rate and key-frame interval
                    // values.
                    int width = prefs.getVideoWidth();
                    int height = prefs.getVideoHeight();
                    int bitRate = prefs.getVideoBitrate();
                    int frameRate = prefs.getVideoFrameRate();
                    int keyFrameRate = prefs.getVideoIFrameInterval();

                    DLog.log(logTag, "width : " + width + ", height : " + height + ", bitRate : " + bitRate + ", frameRate : " + frameRate + ", keyFrameRate : " + keyFrameRate);

                    videoChannel.setCustomVideoQualityBasic(width, height, bitRate, frameRate, keyFrameRate);
                }

                // Preview starts on the camera chosen in initViews.
                videoChannel.setCamera(cameraIds[frontCamera && cameraIds.length > 1 ? 1 : 0]);
                // The surface is attached before startPreview so the preview has a target;
                // prepareSender's surfaceCreated callback calls startPreview again whenever the
                // surface is created anew.
                videoChannel.setCameraPreview(surfacePreview);
                videoChannel.startPreview();

                RootActivity.sdkClient.log("mVideoChannel.startPreview()");
            }

            currentSenderId = myUserId;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view, registers this activity on the foreground channel, decides the role from
     * the intent extras and selects the camera, then installs the click, touch, text and gesture
     * listeners. Instant senders confirm or create the share right here; viewers are routed to
     * prepareReceiver. Runs once, from onCreate, before onResume starts a sender's preview.
     */
    private void initViews() {

        // One id per camera comes from the comma-separated list; zoom starts at the widest step
        // each time the screen is built.
        cameraList = networkManager.getCameraList();

        cameraIds = cameraList.split(",");
        zoomLevel = 0;

        playTimeText = findViewById(R.id.txt_play_time);
        totalTimeText = findViewById(R.id.txt_tot_time);
        videoTotalText = findViewById(R.id.txt_video_tot);

        joinedNumberText = findViewById(R.id.txt_joined_number);

        chatButton = findViewById(R.id.img_video_chat);
        usersButton = findViewById(R.id.img_video_users);
        userCountBadge = findViewById(R.id.txt_user_count_badge);
        chatCountBadge = findViewById(R.id.txt_chat_count_badge);

        barLayout = findViewById(R.id.layout_video_bar);
        chatLayout = findViewById(R.id.layout_video_chat);
        usersLayout = findViewById(R.id.layout_video_users);
        functionButton = findViewById(R.id.img_video_function);
        functionLayout = findViewById(R.id.layout_video_function);
        wholeScreenLayout = findViewById(R.id.layout_whole_screen);
        chatInput = findViewById(R.id.edit_video_chat);
        playButton = findViewById(R.id.img_video_play);
        lockButton = findViewById(R.id.img_lock);
        sendButton = findViewById(R.id.btn_send_text);

        recordButton = findViewById(R.id.img_video_rec);
        descriptionButton = findViewById(R.id.img_video_description);
        minimizeButton = findViewById(R.id.img_video_minimize);

        usersCloseButton = findViewById(R.id.img_users_close);

        // Used by closeInputMethod and the whole-screen tap to hide the keyboard of the chat
        // input.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        chatList = findViewById(R.id.list_video_chat);
        usersList = findViewById(R.id.list_share_users);
        terminationView = findViewById(R.id.view_video_termination);
        uiToggleButton = findViewById(R.id.img_video_ui);
        uiLayout = findViewById(R.id.view_video_ui);
        liveButton = findViewById(R.id.img_live);
        bottomRightLayout = findViewById(R.id.layout_bottom_right);
        leftLayout = findViewById(R.id.layout_left);
        lockerNameText = findViewById(R.id.txt_locker_name);
        channelTypeIcon = findViewById(R.id.img_ch_type);
        locationIcon = findViewById(R.id.img_location);
        senderIcon = findViewById(R.id.img_video_sender);
        bpsText = findViewById(R.id.text_video_bps);
        channelNameText = findViewById(R.id.txt_channel_name);
        proptt2Logo = findViewById(R.id.img_proptt2);
        commentText = findViewById(R.id.txt_video_comment);
        surfacePreview = findViewById(R.id.surface_preview);
        videoPlayView = findViewById(R.id.surface_play_view);

        flashButton = findViewById(R.id.img_flash);
        zoomInButton = findViewById(R.id.img_zoom_in);
        zoomOutButton = findViewById(R.id.img_zoom_out);
        zoomDefaultButton = findViewById(R.id.img_zoom_default);
        switchCameraButton = findViewById(R.id.img_switch_camera);

        speakerButton = findViewById(R.id.img_video_speaker);
        totalText = findViewById(R.id.txt_tot);

        // The adapter works on videoShareUsers itself, so later edits of that list only need
        // notifyDataSetChanged; prefs supplies the avatars.
        usersAdapter = new ShareUsersAdapter(this, videoShareUsers);
        usersAdapter.setAvatarProvider(prefs);
        usersList.setAdapter(usersAdapter);

        // Re-publishes the channel this screen took from prefs; releaseVideoResources later
        // restores the slot's channel with prefs.getChannelAt(currentMode).
        prefs.setForegroundChannel(foregroundChannel);

        // Registers for state, message and remote one-to-one chat events; prefs also records the
        // channel's remote chat, which releaseVideoResources clears again.
        if (foregroundChannel != null) {
            foregroundChannel.setStateListener(this);
            prefs.setOneToOneChat(foregroundChannel.getRemoteChannel());
            foregroundChannel.setMessageListener(this);
            if (foregroundChannel.getRemoteChannel() != null) {
                foregroundChannel.getRemoteChannel().setListener(this);
            }
        }

        // This call is outside the null check above, so the rest of initViews, updateChatBadge
        // included, needs a non-null foreground channel.
        foregroundChannel.setChannelIdListener(this);

        updateChatBadge();

        DLog.log(logTag, "client.isSpeaker() : " + networkManager.isSpeakerPhoneEnabled());

        // The speaker icon is used only when speakerphone is on and no headset is connected; every
        // other combination shows the headset icon.
        if (networkManager.isSpeakerPhoneEnabled() && !prefs.isHeadsetConnected()) {
            speakerButton.setImageResource(R.drawable.video_speaker_n);
        } else {
            speakerButton.setImageResource(R.drawable.video_headset_n);
        }

        // Recording is disabled when the option is absent or "0"; onVideoChannelStarted enables it
        // for viewers when the option is absent or "1".
        if (pttManager.getVideoRecordOption() == null || (pttManager.getVideoRecordOption() != null && (pttManager.getVideoRecordOption().equals("0")))) {
            recordButton.setEnabled(false);
        }

        // Taps are ignored while PTT is locked, while speakerphone is locked or while a headset is
        // connected. Otherwise speakerphone is flipped, the new state is saved under KEY_SPEAKER
        // and the icon follows it.
        speakerButton.setOnClickListener(speakerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.isPttLocked()) {
                    return;
                }

                if (!prefs.isSpeakerPhoneLocked() && !prefs.isHeadsetConnected()) {

                    networkManager.setSpeakerPhone(!networkManager.isSpeakerPhoneEnabled());
                    prefs.putBooleanPref("KEY_SPEAKER", networkManager.isSpeakerPhoneEnabled());

                    if (networkManager.isSpeakerPhoneEnabled()) {
                        speakerButton.setImageResource(R.drawable.video_speaker_n);
                    } else {
                        speakerButton.setImageResource(R.drawable.video_headset_n);
                    }

                }
            }
        });
        // Own id and name, used for the sender id, outgoing chat messages and the locked-by-me
        // display.
        myUserId = prefs.getSessionRepository().getUserId();
        myName = prefs.getSessionRepository().getName();

        if (foregroundChannel != null) {

            showLockerInfo(foregroundChannel);
            channelSlotType = foregroundChannel.getSlotType();

            channelNameText.setText(foregroundChannel.getDisplayName());

            // Being among the channel's busy users disables the lock/PTT button.
            if (foregroundChannel.getBusyUsers().containsKey(prefs.getSessionRepository().getUserId())) {
                lockButton.setImageResource(R.drawable.video_lock_disable);
                lockButton.setEnabled(false);
            }
        }

        // Role and camera requests from the launching intent; all default to false, which makes
        // the screen a viewer.
        isSender = getIntent().getBooleanExtra("Sender", false);
        isInstantSender = getIntent().getBooleanExtra("InstantSender", false);
        isFrontCamera = getIntent().getBooleanExtra("IsFront", false);
        isExternalCamera = getIntent().getBooleanExtra("IsExternal", false);

        if (isSender || isInstantSender) {

            // The limit is in milliseconds; 0 or less hides the countdown. timeLimit / 1000 is
            // integer division, so Math.ceil gets a whole number: 3725000 ms gives 3725 s, 62 min
            // and 1 h and shows 01:02:05, while 1500 ms shows 00:00:01.
            int timeLimit = pttManager.getVideoTimeLimit();

            if (timeLimit <= 0) {
                totalTimeText.setVisibility(View.GONE);
                videoTotalText.setVisibility(View.GONE);
            } else {

                totalTimeText.setVisibility(View.VISIBLE);
                videoTotalText.setVisibility(View.VISIBLE);

                totalTimeText.setTextColor(getResources().getColor(R.color.white));

                int total_sec = (int) Math.ceil(timeLimit / 1000);
                int total_min = total_sec / 60;
                int total_hour = total_min / 60;

                int sec = total_sec % 60;
                int min = total_min % 60;
                totalTimeText.setText(String.format("%02d:%02d:%02d", total_hour, min, sec % 60));
            }

            // Tells the sender controller whether this is an instant share and whether an external
            // camera is used, before any camera is set on it.
            final VideoChannelController currentChannel = prefs.getVideoController();
            currentChannel.updateShareManager(isInstantSender, isExternalCamera);

            boolean useFrontCamera;

            // With one camera the switch button is disabled and the side is taken from the list
            // text; with several, frontCamera, still false on a newly created activity, picks
            // index 1 or 0.
            if (cameraIds.length == 1) {

                if (cameraList.contains("CAMERA_FACING_FRONT")) {

                    currentChannel.setCamera(cameraIds[0]);

                    switchCameraButton.setEnabled(false);
                    switchCameraButton.setImageResource(R.drawable.selector_video_camera_front);

                    frontCamera = true;
                    useFrontCamera = true;
                } else {

                    currentChannel.setCamera(cameraIds[0]);

                    switchCameraButton.setEnabled(false);
                    switchCameraButton.setImageResource(R.drawable.selector_video_camera_back);

                    frontCamera = false;
                    useFrontCamera = false;
                }
            } else {

                if (frontCamera) {

                    currentChannel.setCamera(cameraIds[1]);

                    switchCameraButton.setImageResource(R.drawable.selector_video_camera_front);

                    useFrontCamera = true;
                } else {

                    currentChannel.setCamera(cameraIds[0]);
                    switchCameraButton.setImageResource(R.drawable.selector_video_camera_back);

                    useFrontCamera = false;
                }
            }

            // The front camera gets no flash or zoom here, so those four buttons are disabled and
            // flashOn is cleared; the back camera enables all four.
            if (useFrontCamera) {

                flashButton.setEnabled(false);
                flashButton.setImageResource(R.drawable.video_flash_on_d);
                flashOn = false;

                zoomDefaultButton.setEnabled(false);
                zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_d);

                zoomInButton.setEnabled(false);
                zoomInButton.setImageResource(R.drawable.video_zoom_in_d);

                zoomOutButton.setEnabled(false);
                zoomOutButton.setImageResource(R.drawable.video_zoom_out_d);

            } else {

                flashButton.setEnabled(true);
                flashButton.setImageResource(R.drawable.video_flash_on_n);

                zoomDefaultButton.setEnabled(true);
                zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_n);

                zoomInButton.setEnabled(true);
                zoomInButton.setImageResource(R.drawable.video_zoom_in_n);

                zoomOutButton.setEnabled(true);
                zoomOutButton.setImageResource(R.drawable.video_zoom_out_n);
            }

            // The IsFront extra overrides the choice above when the list mentions a front camera:
            // index 0 for a single camera, otherwise index 1, with the same front-camera button
            // state.
            if (isFrontCamera && cameraIds.length >= 1 && cameraList.contains("CAMERA_FACING_FRONT")) {

                currentChannel.setCamera(cameraIds[cameraIds.length == 1 ? 0 : 1]);

                switchCameraButton.setImageResource(R.drawable.selector_video_camera_front);

                frontCamera = true;

                flashButton.setEnabled(false);
                flashButton.setImageResource(R.drawable.video_flash_on_d);
                flashOn = false;

                zoomDefaultButton.setEnabled(false);
                zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_d);

                zoomInButton.setEnabled(false);
                zoomInButton.setImageResource(R.drawable.video_zoom_in_d);

                zoomOutButton.setEnabled(false);
                zoomOutButton.setImageResource(R.drawable.video_zoom_out_d);
            }


            // An instant sender starts at once. In non-member mode, if the channel already has a
            // controller of type 2 the user is asked whether to watch it instead; on OK the own
            // preview and video channel are closed, both sender flags cleared, and prepareReceiver
            // plus a paused, foreground startStream turn this screen into a viewer.
            if (isInstantSender) {

                if (!prefs.isMemberMode()) {

                    VideoChannelController channelController = (VideoChannelController) prefs.getVideoControllers().get(foregroundChannel.getChannelId());

                    if (channelController != null && channelController.getChannelType() == 2) {
                        String noticeMessage = getString(R.string.AskChangeVideoSharePlay1) + "\n" + getString(R.string.AskChangeVideoSharePlay2);

                        showOkCancelDialog(noticeMessage, null, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAlertDialog();
                                currentChannel.stopPreview();
                                networkManager.closeVideoChannel(currentChannel.getChannel());
                                isSender = false;
                                isInstantSender = false;
                                prepareReceiver();
                                closeInputMethod();
                                videoChannel.setPaused(true);
                                videoChannel.setForeground(true);
                                videoChannel.startStream();
                            }
                        }, null);

                    } else {
                        // On 2G, or on 3G with HIGH/HIGHEST quality, a confirm dialog with
                        // VideoShareDescription comes first and createChannel runs from its OK
                        // button; otherwise createChannel runs now. appVersion is the second
                        // argument, and when prefs requires a description while appVersion is
                        // empty the preset description dialog is shown instead.
                        boolean isVideoRestricted = is2GNetwork(this);
                        boolean isNetworkRestricted = is3GNetwork(this);

                        if (isVideoRestricted || (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST))) {

                            String description = getString(R.string.VideoShareDescription);
                            String noticeMessage = "";

                            showOkCancelDialog(description, noticeMessage, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The OK handler repeats the description check: with a
                                    // required description and an empty appVersion it opens the
                                    // preset dialog and returns, leaving this confirm dialog open.
                                    if (prefs.isDescriptionRequired() && appVersion.isEmpty()) {
                                        showVideoDescriptionPresetDialog(true);
                                        return;
                                    }
                                    closeInputMethod();
                                    currentChannel.createChannel("", appVersion);
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                    }
                                }
                            }, null);

                        } else {
                            if (!prefs.isDescriptionRequired() || !appVersion.isEmpty()) {
                                closeInputMethod();
                                currentChannel.createChannel("", appVersion);

                            } else {
                                showVideoDescriptionPresetDialog(true);
                            }
                        }
                    }
                } else {

                    // Member mode skips the existing-share check, and the OK handler of this
                    // restricted-network dialog creates the channel without the description check
                    // made in the non-member branch.
                    boolean isVideoRestricted = is2GNetwork(this);
                    boolean isNetworkRestricted = is3GNetwork(this);

                    if (isVideoRestricted || (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST))) {

                        String description = getString(R.string.VideoShareDescription);
                        String noticeMessage = "";

                        showOkCancelDialog(description, noticeMessage, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeInputMethod();
                                currentChannel.createChannel("", appVersion);
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                            }
                        }, null);

                    } else {
                        if (!prefs.isDescriptionRequired() || !appVersion.isEmpty()) {
                            closeInputMethod();
                            currentChannel.createChannel("", appVersion);

                        } else {
                            showVideoDescriptionPresetDialog(true);
                        }
                    }
                }
            }

        } else {
            // Viewers have no share time limit, so the countdown is hidden.
            totalTimeText.setVisibility(View.GONE);
            videoTotalText.setVisibility(View.GONE);
            prepareReceiver();
        }


        // Also reached through onBackPressed. A live own share (UNSHARE_VIDEO) or running playback
        // (STOP_VIDEO) asks for confirmation first; playback also clears the controller's
        // foreground and paused flags before leaving. Any other state terminates and finishes at
        // once.
        terminationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareState == STATE_UNSHARE_VIDEO) {
                    showOkCancelDialog(getString(R.string.AskExitTransmitVideo1) + "\n" + getString(R.string.AskExitTransmitVideo2), null, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            terminateShareVideo();
                            finish();
                        }
                    }, null);

                } else if (shareState == STATE_STOP_VIDEO) {
                    showOkCancelDialog(getString(R.string.AskExitVideoPlay1) + "\n" + getString(R.string.AskExitVideoPlay2), null, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            terminateShareVideo();
                            if (videoChannel != null) {
                                videoChannel.setForeground(false);
                                videoChannel.setPaused(false);
                            }
                            finish();
                        }
                    }, null);

                } else {
                    terminateShareVideo();
                    finish();
                }
            }
        });
        // Tapping the video toggles the top bar and both side panels together; showing them while
        // the chat panel is open also marks the chat read.
        uiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (barLayout.getVisibility() == View.VISIBLE) {
                    barLayout.setVisibility(View.GONE);
                    bottomRightLayout.setVisibility(View.GONE);
                    leftLayout.setVisibility(View.GONE);

                    uiToggleButton.setImageResource(R.drawable.video_ui_show_n);

                } else {
                    barLayout.setVisibility(View.VISIBLE);
                    bottomRightLayout.setVisibility(View.VISIBLE);
                    leftLayout.setVisibility(View.VISIBLE);

                    if (chatLayout.getVisibility() == View.VISIBLE) {
                        if (foregroundChannel != null) {
                            foregroundChannel.resetPhotoStates();
                            foregroundChannel.markChatReadAsync();
                        }
                        chatButton.setImageResource(R.drawable.video_chat_s);
                    }

                    uiToggleButton.setImageResource(R.drawable.video_ui_hide_n);
                }
            }
        });


        // Tapping the chat input hides the bottom-right panel (see its click listener); a back
        // press inside the input brings the panel back.
        BackPressEditText.BackPressListener backPressListener = new BackPressEditText.BackPressListener() {
            @Override
            public void onBackPress() {
                bottomRightLayout.setVisibility(View.VISIBLE);
            }
        };
        chatInput.setOnBackPressListener(backPressListener);

        // Also triggered by the configured hardware key in onKeyUp and by confirmAndSendVideo
        // through performClick. The action depends on shareState; the state itself changes later,
        // in callbacks such as onVideoChannelStarted and onRecordFinished.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (shareState) {
                    case STATE_SHARE_VIDEO:

                        // Same decision tree as the instant-sender start in initViews, applied to
                        // the sender controller held in videoChannel.
                        if (!prefs.isMemberMode()) {
                            VideoChannelController channelController = (VideoChannelController) prefs.getVideoControllers().get(foregroundChannel.getChannelId());
                            if (channelController != null && channelController.getChannelType() == 2) {
                                String noticeMessage = getString(R.string.AskChangeVideoSharePlay1) + "\n" + getString(R.string.AskChangeVideoSharePlay2);

                                showOkCancelDialog(noticeMessage, null, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissAlertDialog();

                                        videoChannel.stopPreview();
                                        networkManager.closeVideoChannel(videoChannel.getChannel());

                                        isSender = false;
                                        isInstantSender = false;
                                        prepareReceiver();

                                        closeInputMethod();
                                        videoChannel.setPaused(true);
                                        videoChannel.setForeground(true);
                                        videoChannel.startStream();
                                    }
                                }, null);

                            } else {
                                boolean isVideoRestricted = is2GNetwork(VideoShareActivity.this);
                                boolean isNetworkRestricted = is3GNetwork(VideoShareActivity.this);

                                if (isVideoRestricted || (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST))) {

                                    String description = getString(R.string.VideoShareDescription);
                                    // Here the variables noticeMessage and ok carry the OK and
                                    // Cancel labels; they are passed as the two button texts, with
                                    // an empty message.
                                    String noticeMessage = getString(R.string.OK);
                                    String ok = getString(R.string.Cancel);

                                    showOkCancelDialog(description, "", noticeMessage, ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            closeInputMethod();

                                            videoChannel.createChannel("", appVersion);
                                            if (alertDialog != null) {
                                                alertDialog.dismiss();
                                                alertDialog = null;
                                            }
                                        }
                                    }, null);

                                } else {
                                    if (!prefs.isDescriptionRequired() || !appVersion.isEmpty()) {
                                        closeInputMethod();

                                        videoChannel.createChannel("", appVersion);

                                    } else {
                                        showVideoDescriptionPresetDialog(true);
                                    }
                                }
                            }
                        } else {
                            boolean isVideoRestricted = is2GNetwork(VideoShareActivity.this);
                            boolean isNetworkRestricted = is3GNetwork(VideoShareActivity.this);

                            if (isVideoRestricted || (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST))) {

                                String description = getString(R.string.VideoShareDescription);
                                String noticeMessage = getString(R.string.OK);
                                String ok = getString(R.string.Cancel);

                                showOkCancelDialog(description, "", noticeMessage, ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeInputMethod();

                                        videoChannel.createChannel("", appVersion);
                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                            alertDialog = null;
                                        }
                                    }
                                }, null);

                            } else {
                                if (!prefs.isDescriptionRequired() || !appVersion.isEmpty()) {
                                    closeInputMethod();

                                    videoChannel.createChannel("", appVersion);

                                } else {
                                    showVideoDescriptionPresetDialog(true);
                                }
                            }
                        }

                        break;
                    // The play view is attached again right before startStream; without a
                    // controller the tap does nothing.
                    case STATE_PLAY_VIDEO:
                        if (videoChannel != null) {
                            videoChannel.setPlayView(videoPlayView);
                            closeInputMethod();
                            videoChannel.startStream();
                        }
                        break;
                    case STATE_UNSHARE_VIDEO:
                        // the share's stream (its session) ends; its stop unshares (onRecordFinished)
                        videoChannel.stopStream();

                        break;
                    // stopRequested makes onRecordFinished treat the end as requested: StopRecord
                    // false and a StoppedVideoPlay toast.
                    case STATE_STOP_VIDEO:
                        stopRequested = true;
                        videoChannel.stopStream();

                        break;
                }
            }
        });

        // Opening runs the camera_left animation and shows the function panel only when it ends,
        // while the chat and users panels close at once; closing runs arrow_up and hides the panel
        // immediately. setFillAfter keeps the button at its animated end position.
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (functionLayout.getVisibility() == View.GONE) {
                    Animation loadAnimation = AnimationUtils.loadAnimation(VideoShareActivity.this, R.anim.camera_left);
                    loadAnimation.setFillAfter(true);

                    loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            functionLayout.setVisibility(View.VISIBLE);
                            functionButton.setImageResource(R.drawable.video_function_s);
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    functionButton.startAnimation(loadAnimation);

                    chatLayout.setVisibility(View.GONE);
                    usersLayout.setVisibility(View.GONE);

                } else {
                    Animation loadAnimation = AnimationUtils.loadAnimation(VideoShareActivity.this, R.anim.arrow_up);
                    loadAnimation.setFillAfter(true);
                    functionButton.startAnimation(loadAnimation);
                    functionButton.setImageResource(R.drawable.video_function_n);
                    functionLayout.setVisibility(View.GONE);
                }
            }
        });

        // Opening the chat builds a fresh ChatAdapter each time, from the remote chat for a
        // one-to-one channel and from the channel itself otherwise, after deleting records older
        // than the user's chat alarm time. The chat is then marked read, the badge hidden, focus
        // put on the input and the function and users panels closed. prefs.setChatVisible mirrors
        // the panel state.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatLayout.getVisibility() == View.GONE) {
                    prefs.setChatVisible(true);

                    if (foregroundChannel != null) {

                        deleteRecordsBefore(userInfo.getChatAlarmTime());

                        if (foregroundChannel.getRemoteChannel() != null) {
                            chatAdapter = new ChatAdapter(VideoShareActivity.this, 1, null, foregroundChannel.getRemoteChannel(), null);
                        } else {
                            chatAdapter = new ChatAdapter(VideoShareActivity.this, 1, foregroundChannel, null, null);
                        }
                        chatAdapter.setParams(prefs.getContactMap());
                        chatList.setAdapter(chatAdapter);

                        if (chatAdapter != null) {
                            // Positions the list on the newest message.
                            chatList.setSelection(chatAdapter.getCount() - 1);
                            chatAdapter.notifyDataSetChanged();
                        }

                    }

                    chatLayout.setVisibility(View.VISIBLE);

                    chatButton.setImageResource(R.drawable.video_chat_s);
                    if (foregroundChannel != null) {
                        foregroundChannel.markChatReadAsync();
                    }
                    chatCountBadge.setVisibility(View.GONE);

                    chatInput.requestFocus();

                    if (functionLayout.getVisibility() == View.VISIBLE) {
                        Animation loadAnimation = AnimationUtils.loadAnimation(VideoShareActivity.this, R.anim.arrow_up);
                        loadAnimation.setFillAfter(true);
                        functionButton.startAnimation(loadAnimation);
                    }
                    functionButton.setImageResource(R.drawable.video_function_n);
                    functionLayout.setVisibility(View.GONE);

                    usersLayout.setVisibility(View.GONE);

                } else {
                    prefs.setChatVisible(false);
                    chatLayout.setVisibility(View.GONE);
                    chatButton.setImageResource(R.drawable.video_chat_n);
                }
            }
        });

        // Without a foreground channel nothing happens. Otherwise the text is sent as a public
        // message, saved locally under this user's id and name, the list refreshed and the input
        // cleared, which also hides the send button through the TextWatcher.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (foregroundChannel != null) {
                    String text = chatInput.getText().toString();
                    String displayText = text;
                    // braces are escaped for sending and shown unescaped locally
                    if (text.contains("{")) {
                        text = text.replace("{", "{{");
                    }
                    // Example: typed a{b is sent as a{{b and saved as a{b; typed {{ is sent as
                    // {{{{ and saved as {{.
                    foregroundChannel.sendPublicMessage(text);
                    if (text.contains("{{")) {
                        displayText = text.replace("{{", "{");
                    }
                    foregroundChannel.saveChatMessage(2, 1, myUserId, myName, displayText, null);
                    refreshChatList();
                    chatInput.setText("");
                }
            }
        });

        // Opening the viewer list closes the function and chat panels; the close button and a
        // second tap hide it again.
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (usersLayout.getVisibility() == View.GONE) {
                    usersLayout.setVisibility(View.VISIBLE);
                    usersButton.setImageResource(R.drawable.video_users_s);

                    if (functionLayout.getVisibility() == View.VISIBLE) {
                        Animation loadAnimation = AnimationUtils.loadAnimation(VideoShareActivity.this, R.anim.arrow_up);
                        loadAnimation.setFillAfter(true);
                        functionButton.startAnimation(loadAnimation);
                    }
                    functionButton.setImageResource(R.drawable.video_function_n);
                    functionLayout.setVisibility(View.GONE);

                    chatLayout.setVisibility(View.GONE);

                } else {
                    usersLayout.setVisibility(View.GONE);
                    usersButton.setImageResource(R.drawable.video_users_n);
                }
            }
        });

        usersCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usersLayout.setVisibility(View.GONE);
                usersButton.setImageResource(R.drawable.video_users_n);
            }
        });

        // A tap outside the panels hides the keyboard and, while the bars are shown, restores the
        // bottom-right panel hidden by the chat input.
        wholeScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);

                if (barLayout.getVisibility() == View.VISIBLE) {
                    bottomRightLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Minimize is reported to the caller through resultIntent; finish then leads into onPause
        // and onDestroy, which apply their own release rules.
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultIntent.putExtra("Minimize", true);
                finish();
            }
        });

        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Whitespace-only input counts as empty, so "  " keeps the send button hidden.
                if (charSequence.toString().trim().length() == 0) {
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        chatInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomRightLayout.setVisibility(View.GONE);
            }
        });

        // The lock button doubles as the push-to-talk button.
        lockButton.setOnTouchListener(pttTouchListener);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // API 33 and later needs READ_MEDIA_VIDEO, API 23 to 32 needs
                // WRITE_EXTERNAL_STORAGE, and older versions skip the check. When missing, the
                // permission is requested with code 6006 and this tap ends without recording.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(VideoShareActivity.this, android.Manifest.permission.READ_MEDIA_VIDEO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                        pendingPermission = true;

                        ActivityCompat.requestPermissions(VideoShareActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO}, 6006);
                        return;
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(VideoShareActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                        pendingPermission = true;

                        ActivityCompat.requestPermissions(VideoShareActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6006);
                        return;
                    }
                }

                saveRecordedVideo();
            }
        });

        // For an own share (controller type 1) the description can be edited, through the preset
        // dialog when prefs requires a description; a watched share's description is shown
        // read-only. Without a controller the tap does nothing.
        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (videoChannel != null) {

                    if (videoChannel.getChannelType() == 1) {

                        if (prefs.isDescriptionRequired()) {
                            showVideoDescriptionPresetDialog(false);
                        } else {
                            showVideoDescriptionDialog();
                        }
                    } else {

                        showOkDialogWithContent(getString(R.string.VideoDescriptionTitle), videoChannel.getChannelDescription(), getString(R.string.OK), null);
                    }
                }
            }
        });

        // The icon shows what the next tap does: flash_off while the torch is on, flash_on while
        // it is off.
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (flashOn) {
                    videoChannel.turnOffFlash();
                    flashOn = false;
                    flashButton.setImageResource(R.drawable.video_flash_on_n);
                } else {
                    videoChannel.turnOnFlash();
                    flashOn = true;
                    flashButton.setImageResource(R.drawable.video_flash_off_n);
                }
            }
        });

        // One step per tap, clamped to 0..4: at 3 a tap sends 4, at 4 it sends nothing.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (zoomLevel < maxZoomLevel) {
                    zoomLevel++;
                    videoChannel.setCameraZoom(zoomLevel);
                }
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (zoomLevel > minZoomLevel) {
                    zoomLevel--;
                    videoChannel.setCameraZoom(zoomLevel);
                }
            }
        });
        // Resets to 0 and sends it even when zoom is already at 0.
        zoomDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                zoomLevel = minZoomLevel;
                videoChannel.setCameraZoom(zoomLevel);
            }
        });

        // Toggles between cameraIds[0] (back state: flash and zoom enabled) and cameraIds[1]
        // (front state: disabled, torch off). Paths that end in the back state return early; the
        // rest fall to the front-state block at the bottom. With a single camera initViews has
        // disabled the button, and a front-only list keeps index 0 in the front state.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (cameraIds.length == 1) {

                    if (cameraList.contains("CAMERA_FACING_FRONT")) {

                        videoChannel.setCamera(cameraIds[0]);
                    } else {

                        videoChannel.setCamera(cameraIds[0]);

                        switchCameraButton.setImageResource(R.drawable.selector_video_camera_back);

                        frontCamera = false;

                        flashButton.setEnabled(true);
                        flashButton.setImageResource(R.drawable.video_flash_on_n);

                        zoomDefaultButton.setEnabled(true);
                        zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_n);

                        zoomInButton.setEnabled(true);
                        zoomInButton.setImageResource(R.drawable.video_zoom_in_n);

                        zoomOutButton.setEnabled(true);
                        zoomOutButton.setImageResource(R.drawable.video_zoom_out_n);

                        return;
                    }

                } else {

                    if (!frontCamera) {

                        videoChannel.setCamera(cameraIds[1]);

                    } else {

                        videoChannel.setCamera(cameraIds[0]);

                        switchCameraButton.setImageResource(R.drawable.selector_video_camera_back);

                        frontCamera = false;

                        flashButton.setEnabled(true);
                        flashButton.setImageResource(R.drawable.video_flash_on_n);

                        zoomDefaultButton.setEnabled(true);
                        zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_n);

                        zoomInButton.setEnabled(true);
                        zoomInButton.setImageResource(R.drawable.video_zoom_in_n);

                        zoomOutButton.setEnabled(true);
                        zoomOutButton.setImageResource(R.drawable.video_zoom_out_n);

                        return;
                    }
                }

                switchCameraButton.setImageResource(R.drawable.selector_video_camera_front);

                frontCamera = true;

                flashButton.setEnabled(false);
                flashButton.setImageResource(R.drawable.video_flash_on_d);
                flashOn = false;

                zoomDefaultButton.setEnabled(false);
                zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_d);

                zoomInButton.setEnabled(false);
                zoomInButton.setImageResource(R.drawable.video_zoom_in_d);

                zoomOutButton.setEnabled(false);
                zoomOutButton.setImageResource(R.drawable.video_zoom_out_d);
            }
        });

        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            // distanceY is positive when the finger moves up, so dragging up brightens. The change
            // is the drag as a fraction of the view height: 100 px up on a 1000 px view adds 0.1.
            // While the window still has the default override of -1, a short first drag leaves the
            // sum negative, so it is clamped to 0 and later drags climb from there.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    // vertical scrolling adjusts the screen brightness
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

                    if (surfacePreview != null && surfacePreview.getHeight() != 0) {
                        layoutParams.screenBrightness = layoutParams.screenBrightness + distanceY / surfacePreview.getHeight();
                    } else if (videoPlayView != null && videoPlayView.getHeight() != 0) {
                        layoutParams.screenBrightness = layoutParams.screenBrightness + distanceY / videoPlayView.getHeight();
                    }

                    // Clamped to 0..1; exceptions are swallowed, so a failed update leaves the
                    // brightness as it was.
                    if (layoutParams.screenBrightness < 0) {
                        layoutParams.screenBrightness = 0;
                    } else if (layoutParams.screenBrightness > 1) {
                        layoutParams.screenBrightness = 1;
                    }

                    // The channel-name text doubles as the brightness readout, e.g. 0.456 shows
                    // "45 %"; the touch listeners put the channel name back on ACTION_UP.
                    channelNameText.setText((int) (layoutParams.screenBrightness * 100) + " %");

                    getWindow().setAttributes(layoutParams);
                } catch (Exception ignore) {

                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });

        // In viewer mode prepareReceiver has already set surfacePreview to null, so only the play
        // view gets a listener.
        if (surfacePreview != null) {

            surfacePreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch goes to the gesture detector and is consumed by returning true,
                    // so these views get no click handling of their own.
                    gestureDetector.onTouchEvent(motionEvent);
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        channelNameText.setText(foregroundChannel == null ? "" : foregroundChannel.getDisplayName());
                    }

                    return true;
                }
            });
        }

        videoPlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    channelNameText.setText(foregroundChannel == null ? "" : foregroundChannel.getDisplayName());
                }

                return true;
            }
        });
    }

    /**
     * A field initializer, so it exists before initViews attaches it to lockButton. A press starts
     * PTT unless the button type is TOGGLE; release, outside or cancel toggles PTT in TOGGLE mode
     * and stops it otherwise. With PTT disabled the touch is consumed; every other path returns
     * false.
     */
    private View.OnTouchListener pttTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (foregroundChannel != null) {

                if (prefs.isPttDisabled()) {
                    return true;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if (userInfo.getPushButtonType() != PttPreferences.PushButtonType.TOGGLE) {
                        RootActivity.startPtt(prefs.getMediaProfile(), foregroundChannel, 0);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (userInfo.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                        RootActivity.togglePtt(prefs.getMediaProfile(), foregroundChannel, 0);
                    } else {
                        RootActivity.stopPtt(foregroundChannel, 0);
                    }
                }
            }

            return false;
        }
    };

    /**
     * USB-camera variant of setupBroadCast: the controller becomes the SDK encoder and this
     * screen's controller, this user becomes the sender and isExternalCamera is set. The surface
     * callback releases the USB camera when the preview surface is destroyed, first unsharing a
     * live own share unless the screen-off option is on.
     */
    private void setupUsbBroadCast(VideoChannelController videoChannelController) {
        RootActivity.sdkClient.log("VideoShareActivity setupUSBBroadCast");
        if (videoChannelController != null) {

            RootActivity.sdkClient.setEncoder(videoChannelController);
            videoChannel = videoChannelController;
            videoChannel.setProgressListener(this);
            videoChannel.setVideoListener(foregroundChannel);
        }

        currentSenderId = myUserId;
        isExternalCamera = true;

        usbCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                RootActivity.sdkClient.log("surfaceChanged");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                RootActivity.sdkClient.log("VideoShareActivity usbCallback surfaceDestroyed");

                if (videoChannel != null) {
                    if (!userInfo.isUseScreenOffForVideoShare() && videoChannel.isStreaming() && videoChannel.getChannelType() == 1) {
                        foregroundChannel.unshareVideo(videoChannel.getChannelId());
                    }

                    RootActivity.sdkClient.releaseCamera();
                }
            }
        };

        // Each call registers this callback on the holder; reShareVideo removes the current one
        // before switching sources.
        surfacePreview.getHolder().addCallback(usbCallback);
    }

    /**
     * Slots 0 to 3 make the icon visible with one of four images; any other value leaves the icon
     * untouched, visibility included.
     */
    private void showLockedChannelSlot(ProPttChannel proPttChannel) {
        if (proPttChannel != null) {
            DLog.log(logTag, "showLockedChannelSlot channel.getSlotType() : " + proPttChannel.getSlotType());
            switch (proPttChannel.getSlotType()) {
                case 0:
                    channelTypeIcon.setVisibility(View.VISIBLE);
                    channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                    break;
                case 1:
                    channelTypeIcon.setVisibility(View.VISIBLE);
                    channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                    break;
                case 2:
                    channelTypeIcon.setVisibility(View.VISIBLE);
                    channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                    break;
                case 3:
                    channelTypeIcon.setVisibility(View.VISIBLE);
                    channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Redraws the lock button, locker name, slot, sender and location icons for a channel. A
     * one-to-one channel (type "1") with fewer than two allowed channels only disables the lock
     * button when it is the foreground channel. For other connected channels the normal lock
     * status picks the display: 0 below, 2 the requesting icon and RequestingLock text, 3 the
     * by-me icon with own name, 4 the by-other icon with the nickname; other values change
     * nothing. A disconnected channel only gets the disabled icon.
     */
    private void showLockerInfo(ProPttChannel proPttChannel) {
        RootActivity.sdkClient.log("VideoShareActivity showLockerInfo");
        DLog.log(logTag, "showLockerInfo");
        if (proPttChannel != null && proPttChannel.getChannelType().equals("1") && proPttChannel.getAllowedChannels().size() < 2) {

            if (foregroundChannel != null && proPttChannel.getChannelId() == foregroundChannel.getChannelId()) {
                lockButton.setImageResource(R.drawable.video_lock_disable);
                lockButton.setEnabled(false);
            }
        } else {

            if (proPttChannel != null && proPttChannel.isConnected()) {
                // A connected channel with a share makes its owner the current sender for the
                // sender-icon checks below.
                if (videoChannel != null) {
                    currentSenderId = videoChannel.getOwnerId();
                }

                switch (proPttChannel.getNormalLockStatus()) {
                    case 0:

                        // Status 0 on the foreground channel: the lock button becomes usable
                        // unless this user is busy, and the status counter is cleared. If the last
                        // PTT target's channel has status 4, its slot, nickname and location flag
                        // are shown; else, if the share is streaming, its owner is shown. Each of
                        // these ends in a break that leaves the outer switch, skipping the reset
                        // at the end of case 0.
                        if (proPttChannel.getChannelId() == foregroundChannel.getChannelId()) {

                            if (foregroundChannel.getBusyUsers().containsKey(prefs.getSessionRepository().getUserId())) {
                                lockButton.setImageResource(R.drawable.video_lock_disable);
                                lockButton.setEnabled(false);
                            } else {
                                lockButton.setEnabled(true);
                                lockButton.setImageResource(R.drawable.video_lock_un);
                            }
                            totalText.setText("");

                            ProPttChannel target = null;

                            // prefs.getLastPtt() returns a FileNode whose meta field is a channel;
                            // without a node, target stays null and the check below is skipped.
                            FileNode selectedFileNode = prefs.getLastPtt();

                            if (selectedFileNode != null) {
                                target = selectedFileNode.meta;
                            }

                            if (target != null && target.getNormalLockStatus() == 4) {
                                switch (target.getSlotType()) {
                                    case 0:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                                        break;
                                    case 1:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                                        break;
                                    case 2:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                                        break;
                                    case 3:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                                        break;
                                }

                                lockerNameText.setText(target.getNickname());

                                if (target.getLastStatus().length() > 0) {
                                    locationIcon.setVisibility(View.VISIBLE);
                                } else {
                                    locationIcon.setVisibility(View.GONE);
                                }
                                break;
                            }

                            if (videoChannel != null && videoChannel.isStreaming()) {

                                switch (proPttChannel.getSlotType()) {
                                    case 0:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                                        break;
                                    case 1:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                                        break;
                                    case 2:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                                        break;
                                    case 3:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                                        break;
                                }

                                lockerNameText.setText(videoChannel.getOwnerName());

                                senderIcon.setVisibility(View.VISIBLE);
                                locationIcon.setVisibility(View.GONE);
                                break;
                            }
                        } else {

                            // && binds tighter than ||, so this reads (foregroundChannel != null
                            // && status 3) || status 4; such a foreground channel shows its own
                            // slot, nickname and location flag, plus the sender icon when it is
                            // the share's owner.
                            if (foregroundChannel != null && foregroundChannel.getNormalLockStatus() == 3 || foregroundChannel.getNormalLockStatus() == 4) {
                                switch (foregroundChannel.getSlotType()) {
                                    case 0:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                                        break;
                                    case 1:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                                        break;
                                    case 2:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                                        break;
                                    case 3:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                                        break;
                                }

                                lockerNameText.setText(foregroundChannel.getNickname());

                                if (foregroundChannel.getLastStatus().length() > 0) {
                                    locationIcon.setVisibility(View.VISIBLE);
                                } else {
                                    locationIcon.setVisibility(View.GONE);
                                }

                                if (videoChannel != null && foregroundChannel.getUserName().equals(videoChannel.getOwnerId())) {
                                    senderIcon.setVisibility(View.VISIBLE);
                                } else {
                                    senderIcon.setVisibility(View.GONE);
                                    bpsText.setText("");
                                }
                                break;
                            }

                            if (videoChannel != null && videoChannel.isStreaming()) {

                                switch (foregroundChannel.getSlotType()) {
                                    case 0:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                                        break;
                                    case 1:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                                        break;
                                    case 2:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                                        break;
                                    case 3:
                                        channelTypeIcon.setVisibility(View.VISIBLE);
                                        channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                                        break;
                                }

                                lockerNameText.setText(videoChannel.getOwnerName());

                                senderIcon.setVisibility(View.VISIBLE);
                                locationIcon.setVisibility(View.GONE);
                                break;
                            }
                        }

                        // Reached when none of the branches above ended the case: the locker area
                        // is cleared.
                        senderIcon.setVisibility(View.GONE);
                        lockerNameText.setText("");
                        channelTypeIcon.setVisibility(View.INVISIBLE);
                        locationIcon.setVisibility(View.GONE);
                        bpsText.setText("");

                        break;
                    case 2:

                        // The requesting state is drawn only for the foreground channel; events
                        // for other channels return early.
                        if (this.foregroundChannel == null || proPttChannel.getChannelId() != this.foregroundChannel.getChannelId())
                            return;

                        showLockedChannelSlot(proPttChannel);

                        lockButton.setImageResource(R.drawable.video_lock_requesting);
                        lockerNameText.setText(getString(R.string.RequestingLock));
                        senderIcon.setVisibility(View.GONE);
                        locationIcon.setVisibility(View.GONE);

                        break;
                    case 3:

                        if (this.foregroundChannel == null || proPttChannel.getChannelId() != this.foregroundChannel.getChannelId()) {
                            return;
                        }

                        lockButton.setImageResource(R.drawable.video_lock_by_me);

                        showLockedChannelSlot(proPttChannel);

                        lockerNameText.setText(myName);

                        if (myUserId.equals(currentSenderId)) {
                            senderIcon.setVisibility(View.VISIBLE);
                        } else {
                            senderIcon.setVisibility(View.GONE);
                        }

                        if (proPttChannel.getLastStatus().length() > 0) {
                            locationIcon.setVisibility(View.VISIBLE);
                        } else {
                            locationIcon.setVisibility(View.GONE);
                        }

                        break;
                    case 4:

                        // The by-other lock icon is set only for the channel in this screen's
                        // slot, while slot icon, nickname and sender icon are drawn for any
                        // channel reaching this case.
                        if (prefs.getChannelAt(channelSlotType) != null && proPttChannel.getChannelId() == prefs.getChannelAt(channelSlotType).getChannelId()) {

                            if (proPttChannel.getLastStatus().length() > 0) {
                                lockButton.setImageResource(R.drawable.video_lock_by_other);
                                locationIcon.setVisibility(View.VISIBLE);
                            } else {
                                lockButton.setImageResource(R.drawable.video_lock_by_other);
                                locationIcon.setVisibility(View.GONE);
                            }
                        }

                        showLockedChannelSlot(proPttChannel);

                        lockerNameText.setText(proPttChannel.getNickname());

                        if (proPttChannel.getUserName().equals(currentSenderId)) {
                            senderIcon.setVisibility(View.VISIBLE);
                        } else {
                            senderIcon.setVisibility(View.GONE);
                        }

                        break;
                }

            } else {
                lockButton.setImageResource(R.drawable.video_lock_disable);
            }
        }
    }

    /**
     * Title-less OK/Cancel dialog whose cancel action is null.
     */
    private void showConfirmDialog(String noticeMessage, View.OnClickListener listener) {

        showOkCancelDialog(null, noticeMessage, getString(R.string.OK), getString(R.string.Cancel), listener, null);
    }

    /**
     * Opens a recording file on the current controller. On API 30 and later the folder is under
     * the app's external files dir, earlier under the external storage root, both ending in the
     * app_simple_name string. The name is the time as yyyyMMddHHmmss, a dash, the owner id and
     * .mp4, e.g. a 14-digit stamp followed by -owner.mp4. The channel's H.265 flag goes to
     * openFile; on failure the button keeps its record look.
     */
    private void startRecording() {
        try {
            String savePath2;
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                savePath2 = getExternalFilesDir(null).getAbsolutePath() + "/" + getString(R.string.app_simple_name);
            } else {
                savePath2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_simple_name);
            }

            File dir = new File(savePath2);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String fileName = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + "-" + videoChannel.getOwnerId() + ".mp4";

            videoChannel.openFile(savePath2 + "/" + fileName, fileName, videoChannel.getChannel().isUseH265());

            recordButton.setImageResource(R.drawable.video_rec_stop_n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries out a remote share or stop command from onSysCommand on the UI thread. In
     * SHARE_VIDEO it applies the same network and description rules as the play button and creates
     * the channel; in STOP_VIDEO it flags the stop, stops the stream and clicks the play button.
     * Other states do nothing.
     */
    private void confirmAndSendVideo() {

        VideoShareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (shareState) {
                    case STATE_SHARE_VIDEO:


                        if (!prefs.isMemberMode()) {
                            boolean isVideoRestricted = is2GNetwork(VideoShareActivity.this);
                            boolean isNetworkRestricted = is3GNetwork(VideoShareActivity.this);

                            if (isVideoRestricted || (isNetworkRestricted && (userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGH || userInfo.getVideoShareQuality() == PttPreferences.VideoShareQuality.QUALITY_HIGHEST))) {

                                String description = getString(R.string.VideoShareDescription);
                                String noticeMessage = "";

                                showOkCancelDialog(description, noticeMessage, getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeInputMethod();

                                        videoChannel.createChannel("", appVersion);
                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                            alertDialog = null;
                                        }
                                    }
                                }, null);

                            } else {
                                if (prefs.isDescriptionRequired() && appVersion.isEmpty()) {
                                    showVideoDescriptionPresetDialog(true);
                                    return;
                                }
                                closeInputMethod();

                                videoChannel.createChannel("", appVersion);
                            }
                        } else {
                            if (prefs.isDescriptionRequired() && appVersion.isEmpty()) {
                                showVideoDescriptionPresetDialog(true);
                                return;
                            }
                            closeInputMethod();

                            videoChannel.createChannel("", appVersion);
                        }

                        break;
                    case STATE_STOP_VIDEO:

                        stopRequested = true;
                        videoChannel.stopStream();
                        // performClick runs the play-button handler at once, while shareState is
                        // still STOP_VIDEO, so that handler takes its STOP_VIDEO branch as well.
                        playButton.performClick();

                        break;
                }
            }
        });
    }

    /**
     * Shuts down what shareState says is running and records it on resultIntent. SHARE_VIDEO stops
     * the preview and closes the video channel, with a USB camera only when the controller is not
     * sharing. UNSHARE_VIDEO unshares on the channel before stopping and closing. STOP_VIDEO stops
     * playback and falls through into PLAY_VIDEO, which sets StopVideo. Nothing happens without a
     * controller; exceptions are printed.
     */
    private void terminateShareVideo() {
        try {
            RootActivity.sdkClient.log("VideoShareActivity terminateShareVideo");

            if (videoChannel != null) {

                switch (shareState) {
                    case STATE_SHARE_VIDEO:

                        if (!RootActivity.userInfo.isUseUsbCamera()) {

                            videoChannel.stopPreview();
                            networkManager.closeVideoChannel(videoChannel.getChannel());
                            resultIntent.putExtra("Unshare", true);

                        } else {

                            if (!videoChannel.isSharing()) {

                                videoChannel.stopPreview();
                                networkManager.closeVideoChannel(videoChannel.getChannel());
                                resultIntent.putExtra("Unshare", true);
                            }
                        }

                        break;
                    case STATE_UNSHARE_VIDEO:

                        // Only logs; the unshare below happens either way.
                        if (videoChannel.isStreaming() && videoChannel.getChannelType() == 1) {
                            RootActivity.sdkClient.log("terminateShareVideo");
                        }

                        foregroundChannel.unshareVideo(videoChannel.getChannelId());

                        videoChannel.stopPreview();
                        networkManager.closeVideoChannel(videoChannel.getChannel());
                        resultIntent.putExtra("Unshare", true);

                        break;
                    case STATE_STOP_VIDEO:

                        videoChannel.stopStream();
                        resultIntent.putExtra("StopVideo", true);
                        // falls through
                    case STATE_PLAY_VIDEO:

                        resultIntent.putExtra("StopVideo", true);
                        DLog.log(logTag, " mIntent.putExtra(\"StopVideo\", true);");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Hides the soft keyboard before a share is created or a stream is started.
     */
    private void closeInputMethod() {
        inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
    }

    /**
     * A lock request on the foreground channel got no answer within 10 seconds: the lock button
     * is drawn again from the channel's current lock state.
     */
    @Override
    public void onChannelId(final int channelId) {
        // Other channel ids, or no foreground channel, are ignored; the redraw is posted to the UI
        // thread because it touches views.
        if (foregroundChannel == null || foregroundChannel.getChannelId() != channelId) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLockerInfo(foregroundChannel);
            }
        });
    }

    /**
     * Does nothing while the chat panel is hidden. Otherwise a worker thread posts straight back
     * to the UI thread, where the adapter is created on first use, after old records are pruned,
     * or told its data changed.
     */
    private void refreshChatList() {
        if (chatLayout.getVisibility() == View.VISIBLE) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (foregroundChannel != null) {

                            VideoShareActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (chatAdapter == null) {
                                        deleteRecordsBefore(userInfo.getChatAlarmTime());
                                        if (foregroundChannel.getRemoteChannel() != null) {
                                            chatAdapter = new ChatAdapter(VideoShareActivity.this, 1, null, foregroundChannel.getRemoteChannel(), null);
                                        } else {
                                            chatAdapter = new ChatAdapter(VideoShareActivity.this, 1, foregroundChannel, null, null);
                                        }
                                        chatList.setAdapter(chatAdapter);
                                    } else {
                                        chatAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            })).start();
        }
    }

    /**
     * Membership update for a share. For an own share (type 1) the owner is highlighted in the
     * list even when the event is for another channel; then events for other channels are dropped.
     * The list is rebuilt from the controller's extras with the owner first, counts updated and
     * the chat refreshed; the other path also makes the joined-number label visible.
     */
    @Override
    public void onVideoStreamStarted(final VideoChannelController channelInstance, String member, int memberType, int totalUserCount) {

        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelJoined");

        DLog.log(logTag, "onVideoChannelJoined.users : " + channelInstance.getExtras() + " channelInstance.getChannelType()  : " + channelInstance.getChannelType());
        if (channelInstance.getChannelType() == 1) {
            usersAdapter.setSelectedUserId(channelInstance.getOwnerId());

            if (videoChannel == null || (videoChannel.getChannelId() != channelInstance.getChannelId())) {
                return;
            }

            DLog.log(logTag, "onVideoChannelJoined(sender) , member : " + member + ", memberType : " + memberType + ", totalUserCount : " + totalUserCount);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map users = channelInstance.getExtras();
                    videoShareUserMap.putAll(users);

                    DLog.log(logTag, "onVideoChannelJoined(sender) , videoShareUserMap : " + videoShareUserMap);

                    UserProfile sender = (UserProfile) videoShareUserMap.remove(channelInstance.getOwnerId());

                    videoShareUsers.clear();
                    videoShareUsers.addAll(videoShareUserMap.values());

                    if (sender != null)
                        videoShareUsers.add(0, sender);

                    usersAdapter.notifyDataSetChanged();

                    if (videoShareUsers.size() > 0) {
                        joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                        userCountBadge.setText("" + videoShareUsers.size());
                        userCountBadge.setVisibility(View.VISIBLE);
                    } else {
                        joinedNumberText.setText(getString(R.string.Users));
                        userCountBadge.setText("");
                        userCountBadge.setVisibility(View.GONE);
                    }
                    refreshChatList();
                }
            });
        } else {

            if (videoChannel == null || (videoChannel.getChannelId() != channelInstance.getChannelId())) {
                return;
            }

            DLog.log(logTag, "onVideoChannelJoined , member : " + member + ", memberType : " + memberType + ", totalUserCount : " + totalUserCount);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    joinedNumberText.setVisibility(View.VISIBLE);

                    Map users = channelInstance.getExtras();
                    videoShareUserMap.putAll(users);

                    UserProfile sender = (UserProfile) videoShareUserMap.remove(channelInstance.getOwnerId());

                    videoShareUsers.clear();
                    videoShareUsers.addAll(videoShareUserMap.values());

                    if (sender != null)
                        videoShareUsers.add(0, sender);

                    usersAdapter.notifyDataSetChanged();

                    if (videoShareUsers.size() > 0) {
                        joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                        userCountBadge.setText("" + videoShareUsers.size());
                        userCountBadge.setVisibility(View.VISIBLE);
                    } else {
                        joinedNumberText.setText(getString(R.string.Users));
                        userCountBadge.setText("");
                        userCountBadge.setVisibility(View.GONE);
                    }
                    refreshChatList();
                }
            });
        }
    }

    /**
     * Stores the amount in the inherited volumeStep and replaces mediaPathList with the non-empty
     * lines of contents after carriage returns are removed: "a\r\nb\n\n" gives [a, b].
     */
    @Override
    public void onChannelStatus(ProPttChannel channel, int amount, String contents) {
        volumeStep = amount;
        mediaPathList = new ArrayList<>();

        contents = contents.replace("\r", "");
        String[] split = contents.split("\n");
        if (split != null) {
            for (int i = 0; i < split.length; i++) {
                String temp = split[i];
                if (temp != null && !temp.isEmpty()) {
                    mediaPathList.add(temp);
                }
            }
        }
    }

    /**
     * Chat data for the foreground channel: the unread badge shows the channel's count unless both
     * the chat panel and the left panel are visible, and the chat list is refreshed. Data for
     * other channels is ignored.
     */
    @Override
    public void onChannelData(final ProPttChannel channel, String from, String name, byte[] body, int bodyLen) {
        super.onChannelData(channel, from, name, body, bodyLen);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activeInstance != null && activeInstance.foregroundChannel != null) {

                        if (activeInstance.foregroundChannel.getChannelId() == channel.getChannelId()) {
                            if (chatLayout.getVisibility() != View.VISIBLE || leftLayout.getVisibility() != View.VISIBLE) {
                                chatCountBadge.setVisibility(View.VISIBLE);
                                chatCountBadge.setText(foregroundChannel.getUnreadCount() + "");
                            }
                            refreshChatList();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The share on the foreground channel ended; other channels are ignored and StopRecord false
     * is recorded. In member mode only events about this user count. A viewer drops its controller
     * and returns to PLAY_VIDEO with an EndedVideoSharing toast; a sender returns to SHARE_VIDEO.
     * The chat list is refreshed either way.
     */
    @Override
    public void onChannelUserEvent(final ProPttChannel channel, int channelType, String member, int memberType) {

        RootActivity.sdkClient.log("VideoShareActivity onVideoUnshared");

        if (foregroundChannel.getChannelId() != channel.getChannelId()) {
            return;
        }

        resultIntent.putExtra("StopRecord", false);

        if (!prefs.isMemberMode()) {

            if (!isSender && !isInstantSender) {
                // Cleared on the calling thread, before the posted view changes run.
                videoChannel = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayView.setVisibility(View.GONE);
                        proptt2Logo.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.video_play_n);
                        shareState = STATE_PLAY_VIDEO;
                        Toast.makeText(VideoShareActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                shareState = STATE_SHARE_VIDEO;

                // Member type 200 adds the share network-error dialog; other types only change the
                // state.
                if (memberType == 200) {
                    showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError), null, getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();
                        }
                    });
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    refreshChatList();
                }
            });
        } else {

            if (!prefs.getSessionRepository().getUserId().equals(member)) {
                return;
            }

            if (!isSender && !isInstantSender) {
                videoChannel = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayView.setVisibility(View.GONE);
                        proptt2Logo.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.video_play_n);
                        shareState = STATE_PLAY_VIDEO;

                        Toast.makeText(VideoShareActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                shareState = STATE_SHARE_VIDEO;

                if (memberType == 200) {
                    showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError), null, getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();
                        }
                    });
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChatList();
                }
            });
        }
    }

    /**
     * Re-registers this activity as state listener when the event is for the foreground channel,
     * then redraws the locker area for the reported channel.
     */
    @Override
    public void onSpeakerChanged(final ProPttChannel channel, int channelId, String channelName, int allowedThreads, String channelKind, String description) {
        super.onSpeakerChanged(channel, channelId, channelName, allowedThreads, channelKind, description);
        if (this.foregroundChannel != null) {
            if (channel.getChannelId() == foregroundChannel.getChannelId()) {
                this.foregroundChannel.setStateListener(this);
            }
        }

        VideoShareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLockerInfo(channel);
            }
        });
    }

    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * messages run there; reShareVideo uses them to hide the preview surface before changing
     * source and to show it afterwards. Both tolerate a null surfacePreview.
     */
    private Handler hideSurfaceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (surfacePreview != null) {
                    surfacePreview.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                RootActivity.sdkClient.log("goneHandler Exception : " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    };
    private Handler showSurfaceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (surfacePreview != null) {
                    surfacePreview.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                RootActivity.sdkClient.log("visibleHandler Exception : " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Kept so reShareVideo can unregister the USB callback; previewCallback holds the one added by
     * the latest prepareSender call.
     */
    private SurfaceHolder.Callback usbCallback;
    private SurfaceHolder.Callback previewCallback;

    /**
     * Frame of a watched share. The stream's orientation, adjusted for how the device is held,
     * becomes the play view's rotation; for 90/270-degree content the view is sized screen height
     * by screen width and shifted so its centre stays on the screen centre. The frame size then
     * feeds the Kbps readout.
     */
    @Override
    public void onVideoFrame(VideoChannelController ch, int seq, byte[] data, int size, long timestamp, int sync) {

        int orientation = ch.getOrientation();

        DLog.log(logTag, "onVideoChannelTrackDataReceived orientation : " + orientation);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // In landscape both orientation branches apply the same rule: subtract 90 when the
                // bucket is 90, else add 90. In portrait the content orientation is used as is for
                // bucket 0 or -1; for other buckets 180 is subtracted at 270 and above and added
                // below that, e.g. orientation 90 with bucket 180 rotates 270.
                if (rotatedLandscape) {

                    if (orientation == 90 || orientation == 270) {

                        if (orientationDegrees == 90) {
                            videoPlayView.setRotation(orientation - 90);
                        } else {
                            videoPlayView.setRotation(orientation + 90);
                        }
                    } else {

                        if (orientationDegrees == 90) {
                            videoPlayView.setRotation(orientation - 90);
                        } else {
                            videoPlayView.setRotation(orientation + 90);
                        }
                    }
                } else {

                    if (orientation >= 270) {

                        if (orientationDegrees == 0 || orientationDegrees == -1) {
                            videoPlayView.setRotation(orientation);
                        } else {
                            videoPlayView.setRotation(orientation - 180);
                        }
                    } else {

                        if (orientationDegrees == 0 || orientationDegrees == -1) {
                            videoPlayView.setRotation(orientation);
                        } else {
                            videoPlayView.setRotation(orientation + 180);
                        }
                    }
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                if (rotatedLandscape) {

                    if (orientation == 90 || orientation == 270) {

                        ViewGroup.LayoutParams layoutParams = videoPlayView.getLayoutParams();
                        layoutParams.width = screenWidth;
                        layoutParams.height = screenHeight;
                        videoPlayView.setX(0);
                        videoPlayView.setLayoutParams(layoutParams);
                    } else {

                        ViewGroup.LayoutParams layoutParams = videoPlayView.getLayoutParams();
                        layoutParams.width = screenHeight;
                        layoutParams.height = screenWidth;
                        videoPlayView.setLayoutParams(layoutParams);
                        videoPlayView.setX(screenWidth - ((screenWidth - screenHeight) / 2f + screenHeight));
                    }
                } else {

                    // Example on a portrait 1080x1920 screen with 90-degree content: the view
                    // becomes 1920 wide and 1080 high, and x = 1080 - ((1080 - 1920) / 2 + 1920) =
                    // -420, so its centre sits at -420 + 960 = 540, the screen's horizontal
                    // centre.
                    if (orientation == 90 || orientation == 270) {

                        ViewGroup.LayoutParams layoutParams = videoPlayView.getLayoutParams();
                        layoutParams.width = screenHeight;
                        layoutParams.height = screenWidth;
                        videoPlayView.setLayoutParams(layoutParams);
                        videoPlayView.setX(screenWidth - ((screenWidth - screenHeight) / 2f + screenHeight));
                    } else {

                        ViewGroup.LayoutParams layoutParams = videoPlayView.getLayoutParams();
                        layoutParams.width = screenWidth;
                        layoutParams.height = screenHeight;
                        videoPlayView.setX(0);
                        videoPlayView.setLayoutParams(layoutParams);
                    }
                }

                // The first frame only seeds the timers; its gap is 0, so nothing is shown.
                if (lastDataTime == 0) {
                    lastDataTime = System.currentTimeMillis();
                    lastBitrateTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                lastFrameTime = currentTime - lastDataTime;
                elapsedSinceBitrate = currentTime - lastBitrateTime;

                // A gap over 5 s restarts the timing instead of producing a reading.
                if (lastFrameTime > 5000) {
                    lastDataTime = currentTime;

                } else {
                    if (lastFrameTime > 0 && elapsedSinceBitrate >= 1000) {
                        try {
                            // estimated bitrate in Kbps with a 10% overhead
                            float kbits = ((size * 8f) / 1024) / lastFrameTime * 1000;
                            // One frame's size over the gap since the previous frame: 5000 bytes
                            // after 40 ms gives 5000*8/1024 = 39.06 kbit, /40*1000 = 976.6, plus
                            // 10% = 1074 Kbps. The text changes at most once a second and uses
                            // video_bps_color below 100 Kbps.
                            kbits = (kbits * 110) / 100;

                            int value = (int) kbits;
                            if (value > 0) {
                                if (kbits < 100) {
                                    bpsText.setTextColor(getResources().getColor(R.color.video_bps_color));
                                } else {
                                    bpsText.setTextColor(getResources().getColor(R.color.lock_text));
                                }

                                bpsText.setText(value + " Kbps");
                                lastBitrateTime = currentTime;
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }

                lastDataTime = currentTime;
            }
        });
    }

    /**
     * One-to-one chat message: it only counts when the foreground channel is one-to-one (type "1")
     * and its remote session equals the chat room id; then the badge and chat list update as in
     * onChannelData.
     */
    @Override
    public void onMessageEvent(final OneToOneChat chat, final String from, final String name, final String text) {
        super.onMessageEvent(chat, from, name, text);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activeInstance != null && activeInstance.foregroundChannel != null) {

                        if (activeInstance.foregroundChannel.getChannelType().equals("1")) {
                            if (activeInstance.foregroundChannel.getRemoteSession().equals(chat.getChatRoomId())) {
                                if (chatLayout.getVisibility() != View.VISIBLE || leftLayout.getVisibility() != View.VISIBLE) {
                                    chatCountBadge.setVisibility(View.VISIBLE);
                                    chatCountBadge.setText(foregroundChannel.getUnreadCount() + "");
                                }
                                refreshChatList();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Undoes this screen's registrations and stops its own camera share; runs from onDestroy and
     * from onPause, so it can run twice. Senders send a record-restart request, listeners are
     * detached, the chat is marked hidden, the slot's channel becomes foreground and the
     * one-to-one chat is cleared. An own share (type 1) is stopped and closed, except that a
     * sharing USB controller only releases the camera.
     */
    void releaseVideoResources() {
        if (isSender || isInstantSender) {
            sendRestartRecordRequest();
        }

        if (foregroundChannel != null) {
            foregroundChannel.setMessageListener(null);
            if (this.foregroundChannel.getRemoteChannel() != null) {
                this.foregroundChannel.getRemoteChannel().setListener(null);
            }
        }

        DLog.log(logTag, "onDestroy");
        prefs.setChatVisible(false);
        // the selected slot's channel is in front again (this also runs after the main screen has resumed)
        prefs.setForegroundChannel(prefs.getChannelAt(currentMode));
        prefs.setOneToOneChat(null);
        if (!userInfo.isUseUsbCamera()) {
            if (videoChannel != null && videoChannel.getChannelType() == 1) {

                videoChannel.stopPreview();
                networkManager.closeVideoChannel(videoChannel.getChannel());
            }
        } else {

            if (videoChannel != null && videoChannel.getChannelType() == 1) {

                if (videoChannel.isSharing()) {

                    RootActivity.sdkClient.releaseCamera();
                } else {

                    videoChannel.stopPreview();
                    networkManager.closeVideoChannel(videoChannel.getChannel());
                }
            }
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (videoChannel != null) {
            videoChannel.clearShareManager();
        }
    }

    /**
     * Toggles recording. If the controller is streaming, the file is closed, the result reported
     * (a negative code shows CannotSaveRecordVideoForTime) and the file published to the media
     * store. Otherwise a new recording starts, after a confirmation when any controller in prefs,
     * this one included, reports that it is recording.
     */
    public void saveRecordedVideo() {
        // an open file (openFile) is a recording
        if (videoChannel.isStreaming()) {

            int errorCode = videoChannel.closeFile();

            recordButton.setImageResource(R.drawable.selector_btn_rec);

            String noticeMessage;

            if (errorCode < 0) {
                noticeMessage = getString(R.string.CannotSaveRecordVideoForTime);
            } else {
                noticeMessage = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
            }

            showOkDialogWithContent(noticeMessage, null, getString(R.string.OK), null);

            // API 30 and later: the file is copied into a new MediaStore video entry marked
            // IS_PENDING, which keeps it hidden from other apps until cleared, and the private
            // copy is then deleted. IS_PENDING is reset to 0 after the try block, so the entry is
            // released even when copying failed, and in that case the source file is kept.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                ContentValues values = new ContentValues();

                values.put(MediaStore.Video.Media.DISPLAY_NAME, videoChannel.getFileName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                ContentResolver resolver = getContentResolver();
                Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri fileUri = resolver.insert(collection, values);

                try {
                    ParcelFileDescriptor pdf = resolver.openFileDescriptor(fileUri, "w", null);
                    if (pdf != null) {

                        File file = new File(videoChannel.getFilePath());

                        FileInputStream fis = new FileInputStream(file);
                        FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());
                        // Copies in 1 KB chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = fis.read(buf, 0, buf.length)) != -1) {
                            fos.write(buf, 0, len);
                        }

                        fos.close();
                        fis.close();

                        pdf.close();

                        // Writes the same values, still with IS_PENDING 1, back once the copy has
                        // finished.
                        resolver.update(fileUri, values, null, null);

                        file.delete();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(fileUri, values, null, null);

            } else {
                // Below API 30 the file already lies in the external storage directory and is
                // handed to the media scanner so it gets indexed.
                File file = new File(videoChannel.getFilePath());

                MediaScanner media = MediaScanner.create(getApplicationContext());
                try {
                    media.scanPath(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Every controller is checked; any one reporting isRecording triggers the
            // confirmation.
            boolean isOtherChannelRecording = false;

            SparseArray videoChannels = prefs.getVideoControllers();

            for (int index = 0; index < videoChannels.size(); index++) {
                VideoChannelController videoChannelController = (VideoChannelController) videoChannels.valueAt(index);
                if (videoChannelController.isRecording()) {
                    isOtherChannelRecording = true;
                }
            }

            if (isOtherChannelRecording) {

                String noticeMessage = getString(R.string.AskRecordVideoWhileOtherChannelRecording1) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording2) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording3) + "\n";

                showConfirmDialog(noticeMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAlertDialog();

                        startRecording();
                    }
                });

            } else {

                startRecording();
            }
        }
    }

    /**
     * Empties both the list and the map and hides the badge; the joined-number text keeps its last
     * value.
     */
    public void clearUserLists() {
        try {
            videoShareUsers.clear();
            videoShareUserMap.clear();

            usersAdapter.notifyDataSetChanged();
            userCountBadge.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoReceived(VideoChannelController videoChannelController) {
        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelPreviewStarted");
    }

    /**
     * The share channel was created. Events for channels other than this screen's controller are
     * ignored; a match is made foreground and starts streaming.
     */
    @Override
    public void onVideoShareEvent(VideoChannelController videoChannelController, int channelId) {
        super.onVideoShareEvent(videoChannelController, channelId);

        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelCreated");

        if (videoChannel.getChannelId() != channelId) {
            return;
        }
        DLog.log(logTag, "onVideoChannelCreated");
        videoChannel.setForeground(true);
        videoChannel.startStream();
    }

    /**
     * Enters sender mode with the built-in camera: resets the prefs video flags, sets SHARE_VIDEO,
     * shows the comment text and starts the preview through setupBroadCast. The surface callback
     * restarts the preview when the surface is created again; when it is destroyed during a live
     * own share it unshares unless the screen-off option keeps the share, and stops the preview.
     * Called from onResume and reShareVideo.
     */
    public void prepareSender() {
        RootActivity.sdkClient.log("VideoShareActivity prepareSender");
        prefs.setVideoPreparing(false);
        prefs.resetVideoState();
        shareState = STATE_SHARE_VIDEO;

        DLog.log(logTag, "buttonStatus : SHARE_VIDEO (prepareSender)");
        commentText.setVisibility(View.VISIBLE);
        setupBroadCast();

        RootActivity.sdkClient.log("setupBroadCast");

        isExternalCamera = false;
        previewCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                DLog.log(logTag, "surfaceCreated");
                RootActivity.sdkClient.log("mVideoChannel surfaceCreated");
                try {
                    if (videoChannel != null) {
                        videoChannel.startPreview();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    RootActivity.sdkClient.log("mVideoChannel surfaceCreated Exception : " + e.getMessage());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                DLog.log(logTag, "surfaceDestroyed");
                try {
                    if (videoChannel != null) {
                        if (videoChannel.isStreaming() && videoChannel.getChannelType() == 1) {
                            if (!RootActivity.userInfo.isUseScreenOffForVideoShare()) {
                                RootActivity.sdkClient.log("no usb surfaceDestroyed");
                                foregroundChannel.unshareVideo(videoChannel.getChannelId());
                                videoChannel.stopPreview();
                            } else {
                                videoChannel.stopPreview();
                                RootActivity.sdkClient.log("mVideoChannel.stopPreview()");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    RootActivity.sdkClient.log("mVideoChannel surfaceDestroyed Exception : " + e.getMessage());
                }
            }
        };
        // Each call adds one more callback to the holder; previewCallback only keeps the newest.
        surfacePreview.getHolder().addCallback(previewCallback);

        RootActivity.sdkClient.log("addCallback(callback)");
    }

    /**
     * Rebuilds a sender's source: the USB callback is removed, the preview hidden and the share
     * manager set to non-instant, non-external. With a USB device and camera the USB preview
     * starts; otherwise a DisconnectedUSBCamera toast appears, prepareSender takes over the
     * built-in camera and the surface is shown again. Errors are logged.
     */
    public void reShareVideo() {
        RootActivity.sdkClient.log("VideoShareActivity reShareVideo");
        try {
            surfacePreview.getHolder().removeCallback(usbCallback);
            hideSurfaceHandler.sendEmptyMessage(0);
            VideoChannelController controller = prefs.getVideoController();
            controller.updateShareManager(false, false);
            if (RootActivity.userInfo.isUseUsbCamera()) {

                if (RootActivity.sdkClient.getDeviceList().size() > 0) {

                    if (RootActivity.sdkClient.getCamera() != null) {

                        prefs.setVideoPreparing(false);
                        prefs.resetVideoState();
                        shareState = STATE_SHARE_VIDEO;
                        commentText.setVisibility(View.VISIBLE);

                        RootActivity.sdkClient.startPreview(surfacePreview, controller);

                        setupUsbBroadCast(controller);

                    } else {
                        Toast.makeText(this, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();

                        RootActivity.sdkClient.log("reShareVideo prepareSender");
                        prepareSender();

                        showSurfaceHandler.sendEmptyMessage(0);
                    }
                } else {
                    Toast.makeText(this, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();

                    RootActivity.sdkClient.log("reShareVideo prepareSender");
                    prepareSender();

                    showSurfaceHandler.sendEmptyMessage(0);
                }
            } else {

                RootActivity.sdkClient.log("reShareVideo prepareSender");
                prepareSender();

                showSurfaceHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.getStackTrace();
            RootActivity.sdkClient.log("reShareVideo Exception : " + e.getMessage());
        }
    }

    /**
     * A member left the share: the map is reset to the controller's current extras minus that
     * member and the list refilled; unlike the join paths the owner is not moved to the front.
     * Type 1 events are applied without a channel-id check; other types must match this screen's
     * controller.
     */
    @Override
    public void onChannelEvent(final VideoChannelController channelInstance, final String member, final int memberType) {
        RootActivity.sdkClient.log("onVideoChannelLeaved");
        if (channelInstance.getChannelType() == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map users = channelInstance.getExtras();
                    videoShareUserMap.clear();
                    videoShareUserMap.putAll(users);

                    videoShareUserMap.remove(member);

                    videoShareUsers.clear();
                    videoShareUsers.addAll(videoShareUserMap.values());

                    usersAdapter.notifyDataSetChanged();

                    if (videoShareUsers.size() > 0) {
                        joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                        userCountBadge.setText("" + videoShareUsers.size());
                        userCountBadge.setVisibility(View.VISIBLE);
                    } else {
                        joinedNumberText.setText(getString(R.string.Users));
                        userCountBadge.setText("");
                        userCountBadge.setVisibility(View.GONE);
                    }
                    refreshChatList();
                }
            });
        } else {

            if (videoChannel == null || (videoChannel.getChannelId() != channelInstance.getChannelId()))
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Map users = channelInstance.getExtras();
                    videoShareUserMap.clear();
                    videoShareUserMap.putAll(users);

                    videoShareUserMap.remove(member);

                    videoShareUsers.clear();
                    videoShareUsers.addAll(videoShareUserMap.values());

                    usersAdapter.notifyDataSetChanged();

                    if (videoShareUsers.size() > 0) {
                        joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                        userCountBadge.setText("" + videoShareUsers.size());
                        userCountBadge.setVisibility(View.VISIBLE);
                    } else {
                        joinedNumberText.setText(getString(R.string.Users));
                        userCountBadge.setText("");
                        userCountBadge.setVisibility(View.GONE);
                    }
                    refreshChatList();
                }
            });
        }
    }

    /**
     * A description typed in the separate input screen arrives in appVersion. When the activity
     * resumes with one, the channel is created.
     */
    @Override
    protected void onResumeHook() {
        if (!appVersion.isEmpty()) {
            closeInputMethod();
            // createChannel receives the description as its second argument, as on the play-button
            // path; videoChannel must already be set when the screen resumes with a description.
            videoChannel.createChannel("", appVersion);
        }
    }

    /**
     * Back goes through the same confirm-and-terminate path as the termination view.
     */
    @Override
    public void onBackPressed() {
        terminationView.callOnClick();
    }

    /**
     * Member event on the foreground channel: refreshes the chat and, for a one-to-one channel,
     * the locker area.
     */
    @Override
    public void onMemberEvent(final ProPttChannel channel, String from, String callId, int eventCode) {
        super.onMemberEvent(channel, from, callId, eventCode);
        RootActivity.sdkClient.log("VideoShareActivity onJoined");
        if (activeInstance != null) {
            if (activeInstance.foregroundChannel != null) {
                if (this.activeInstance.foregroundChannel.getChannelId() == channel.getChannelId()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshChatList();
                                if (activeInstance.foregroundChannel.getChannelType().equals("1")) {
                                    showLockerInfo(activeInstance.foregroundChannel);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Status text from the foreground channel: updates the unread badge unless the chat and left
     * panels are both visible, and refreshes the chat.
     */
    @Override
    public void onMemberStatus(final ProPttChannel channel, String from, String name, String text) {
        super.onMemberStatus(channel, from, name, text);
        RootActivity.sdkClient.log("VideoShareActivity onPublicMessageReceived");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activeInstance != null && activeInstance.foregroundChannel != null) {
                        if (activeInstance.foregroundChannel.getChannelId() == channel.getChannelId()) {
                            if (chatLayout.getVisibility() != View.VISIBLE || leftLayout.getVisibility() != View.VISIBLE) {
                                chatCountBadge.setVisibility(View.VISIBLE);
                                chatCountBadge.setText(foregroundChannel.getUnreadCount() + "");
                            }
                            refreshChatList();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Disables play, lock and minimize and shows the VideoSharingServiceHasStopped dialog titled
     * with the channel id in brackets and its display name, e.g. "[12]Team"; the buttons stay
     * disabled after the dialog is dismissed.
     */
    @Override
    public void onMemberJoined(final ProPttChannel channel) {
        RootActivity.sdkClient.log("VideoShareActivity onForceQuit");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int previousShareStatus = shareState;

                playButton.setEnabled(false);
                lockButton.setEnabled(false);
                minimizeButton.setEnabled(false);

                showOkDialogWithContent("[" + channel.getChannelId() + "]" + channel.getDisplayName(), getString(R.string.VideoSharingServiceHasStopped), getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAlertDialog();
                    }
                });
            }
        });

    }

    /**
     * On error code 0 an own share's camera is stopped: the USB camera is released when present,
     * otherwise the preview stops. For every code the lock button is disabled, progress dismissed,
     * the locker area redrawn and the viewer list emptied.
     */
    @Override
    public void onDisconnected(int errorCode, boolean synchronizing) {
        super.onDisconnected(errorCode, synchronizing);

        RootActivity.sdkClient.log("VideoShareActivity onDisconnected");

        if (errorCode == 0) {
            if (videoChannel != null) {
                if (videoChannel.getChannelType() == 1) {
                    if (RootActivity.userInfo.isUseUsbCamera()) {
                        if (RootActivity.sdkClient.getCamera() != null) {
                            RootActivity.sdkClient.releaseCamera();
                        }
                    } else {
                        videoChannel.stopPreview();
                    }
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockButton.setImageResource(R.drawable.video_lock_disable);
                lockButton.setEnabled(false);
                dismissProgressDialog();
                showLockerInfo(foregroundChannel);
                videoShareUsers.clear();
                videoShareUserMap.clear();
                usersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Frame produced by this device's camera. With the built-in camera, or a USB setting without
     * device or camera, the encoder orientation is derived from the camera's mounting and the
     * device bucket; the frame size then feeds the Kbps readout as in onVideoFrame.
     */
    @Override
    public void onMediaFrame(VideoChannelController videoChannel, int seq, byte[] data, int size, long timestamp, int sync) {

        if (!RootActivity.userInfo.isUseUsbCamera() || RootActivity.sdkClient.getDeviceList().size() == 0 || RootActivity.sdkClient.getCamera() == null) {

            // Camera.getCameraInfo takes the numeric index, 1 for front and 0 for back; if that
            // fails the other index is tried, and if both fail info keeps its defaults, facing 0
            // (CAMERA_FACING_BACK) and orientation 0.
            int cameraId = frontCamera ? 1 : 0;

            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, info);
            } catch (Exception e) {
                // fall back to the other camera
                try {
                    Camera.getCameraInfo(cameraId == 1 ? 0 : 1, info);
                } catch (Exception ignore) {
                }
            }

            // Worked example: a back camera mounted at 90 with bucket 0 gives 90 - 90 + 360 = 360,
            // then (0 + 360 % 360) % 360 = 0; with bucket 90 the result is 90. A front camera at
            // 270 gives 270 + 90 + 360 = 720, so the result equals the bucket.
            int degree = orientationDegrees == -1 ? 0 : orientationDegrees;
            int rotation;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = info.orientation + 90;
            } else {
                rotation = info.orientation - 90;
            }

            rotation += 360;
            rotation = (degree + rotation % 360) % 360;
            videoChannel.setOrientation(rotation);

            // The front camera's value is mirrored: mounting 90/270 exchanges 90 and 270, mounting
            // 0/180 exchanges 0 and 180, and other rotations keep the value set above. E.g. front
            // at 270 with bucket 90: rotation 90 is replaced by 270.
            if (frontCamera) {

                switch (info.orientation) {
                    case 90:
                    case 270:
                        if (rotation == 90) {
                            videoChannel.setOrientation(270);
                        } else if (rotation == 270) {
                            videoChannel.setOrientation(90);
                        }
                        break;
                    case 0:
                    case 180:
                        if (rotation == 0) {
                            videoChannel.setOrientation(180);
                        } else if (rotation == 180) {
                            videoChannel.setOrientation(0);
                        }
                        break;
                    default:

                        videoChannel.setOrientation(rotation);
                        break;
                }
            } else {

                videoChannel.setOrientation(rotation);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (lastDataTime == 0) {
                    lastDataTime = System.currentTimeMillis();
                    lastBitrateTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                lastFrameTime = currentTime - lastDataTime;
                elapsedSinceBitrate = currentTime - lastBitrateTime;

                if (lastFrameTime > 5000) {
                    lastDataTime = currentTime;

                } else {
                    if (lastFrameTime > 0 && elapsedSinceBitrate >= 1000) {
                        try {
                            float kbits = ((size * 8f) / 1024) / lastFrameTime * 1000;
                            kbits = (kbits * 110) / 100;

                            int value = (int) kbits;
                            if (value > 0) {
                                if (kbits < 100) {
                                    bpsText.setTextColor(getResources().getColor(R.color.video_bps_color));
                                } else {
                                    bpsText.setTextColor(getResources().getColor(R.color.lock_text));
                                }

                                bpsText.setText(value + " Kbps");
                                lastBitrateTime = currentTime;
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }

                lastDataTime = currentTime;
            }
        });
    }

    /**
     * A share was announced on the foreground channel. The matching controller comes from prefs by
     * channel id, or in member mode from the shared member channels keyed by the event's channel
     * type. When the member owns the current controller and it is of type 2, the current
     * controller is replaced by that one before the video listener is set on it.
     */
    @Override
    public void onMemberMessage(final ProPttChannel channel, int channelType, int recvAmount, final String member) {
        RootActivity.sdkClient.log("VideoShareActivity onVideoShared");

        if (foregroundChannel.getChannelId() != channel.getChannelId()) {
            return;
        }

        VideoChannelController temp = (VideoChannelController) prefs.getVideoControllers().get(channel.getChannelId());

        if (prefs.isMemberMode()) {
            temp = (VideoChannelController) prefs.getSharedMemberVideoChannels().get(channelType);
        }

        if (videoChannel != null && videoChannel.getOwnerId().equals(member)) {

            if (videoChannel.getChannelType() == 2) {
                videoChannel = temp;
            }

            videoChannel.setVideoListener(foregroundChannel);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshChatList();
            }
        });
    }

    /**
     * Member left the foreground channel: refreshes the chat and, for a one-to-one channel, the
     * locker area.
     */
    @Override
    public void onMemberLeft(final ProPttChannel channel, String privateChannelId) {

        RootActivity.sdkClient.log("VideoShareActivity onLeaved");

        super.onMemberLeft(channel, privateChannelId);
        if (foregroundChannel != null) {
            if (foregroundChannel.getChannelId() == channel.getChannelId()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activeInstance != null && activeInstance.foregroundChannel != null) {
                                refreshChatList();
                                if (activeInstance.foregroundChannel.getChannelType().equals("1")) {
                                    showLockerInfo(activeInstance.foregroundChannel);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMemberUpdated(VideoChannelController videoChannel) {

        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelPreviewStopped");
    }

    /**
     * Redraws the lock button for a lock change. Acquired: the urgent icon when the handler is
     * busy, the channel is not one-to-one, interception is on, and this user owns the channel, is
     * invited without unread messages, or isOverheard holds; otherwise the requesting icon. Not
     * acquired: the by-other icon.
     */
    @Override
    public void onLockChanged(final ProPttChannel channel, boolean isRequest) {
        super.onLockChanged(channel, isRequest);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOverheard = false;
                boolean isUnreadMessages = false;

                if (channel.isLockAcquired()) {

                    // The last PTT contact's unread count is compared with the session's: smaller
                    // sets isOverheard, larger sets isUnreadMessages, equal sets neither. An empty
                    // last-PTT name leaves both false.
                    if (prefs.getLastPtt() != null) {
                        String chName = prefs.getLastPtt().name;

                        if (!chName.equals("")) {
                            UserProfile profile = prefs.getContactMap().get(chName);
                            if (profile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
                                isOverheard = true;
                            } else {
                                isOverheard = false;
                            }

                            if (profile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
                                isUnreadMessages = true;
                            } else {
                                isUnreadMessages = false;
                            }
                        }
                    }

                    if (channel.isHandlerBusy() && (prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(prefs.getSessionRepository().getUserId()) && !isUnreadMessages) || isOverheard) && !channel.getChannelType().equals("1") && userInfo.isUseInterception()) {

                        lockButton.setImageResource(R.drawable.video_lock_urgent);
                    } else {

                        lockButton.setImageResource(R.drawable.video_lock_requesting);
                    }
                } else {

                    lockButton.setImageResource(R.drawable.video_lock_by_other);
                }
            }
        });
    }

    /**
     * Controller error. 21000 shows the share or player network-error dialog depending on whether
     * this user owns the controller, and its OK terminates when the controller is of type 2; 21001
     * shows CannotConnectVideoChannelServer1; 20000 shows CannotStartPreview and terminates on OK.
     * The progress dialog is dismissed for every code.
     */
    @Override
    public void onMessageStatus(final VideoChannelController videoChannel, final int errorCode, final String errorMessage) {

        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelError : " + errorCode + " " + errorMessage);

        if (videoChannel != null) {
            DLog.log(logTag, "onVideoChannelError, channelID: " + videoChannel.getChannelId() + ", errorCode : " + errorCode + "errorMessage : " + errorMessage);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (errorCode == 21000) {

                    if (videoChannel.getOwnerId().equals(myUserId)) {
                        showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError), null, getString(R.string.OK), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAlertDialog();

                                if (videoChannel != null) {
                                    if (videoChannel.getChannelType() == 2) {
                                        terminateShareVideo();
                                    }
                                }
                            }
                        });

                    } else {
                        showOkDialogWithContent(getString(R.string.VideoChannelPlayerNetworkError), null, getString(R.string.OK), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAlertDialog();

                                if (videoChannel != null) {
                                    if (videoChannel.getChannelType() == 2) {
                                        terminateShareVideo();
                                    }
                                }
                            }
                        });
                    }

                } else if (errorCode == 21001) {
                    showOkDialogWithContent(getString(R.string.CannotConnectVideoChannelServer1), null, getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();
                        }
                    });

                } else if (errorCode == 20000) {
                    showOkDialogWithContent(getString(R.string.CannotStartPreview), null, getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();

                            terminateShareVideo();
                        }
                    });

                }

                dismissProgressDialog();
            }
        });
    }

    /**
     * Decides whether leaving the foreground ends the share. The screen counts as off when the
     * device is idle or not interactive on API 23+, not interactive on API 20 to 22, and not on
     * before that. The share is terminated and released unless the screen-off option is on and the
     * screen is off; e.g. with the option on, pressing the power key keeps the share running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        DLog.log(logTag, "onPause");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOff = true;
        if (Build.VERSION.SDK_INT >= 23) {

            DLog.log(logTag, "onPause pm.isInteractive()=" + pm.isInteractive());
            screenOff = pm.isDeviceIdleMode() || !pm.isInteractive();
        } else if (Build.VERSION.SDK_INT >= 20) {
            screenOff = !pm.isInteractive();
        } else {
            screenOff = !pm.isScreenOn();
        }
        DLog.log(logTag, "onPause screenOff=" + screenOff);
        if ((!userInfo.isUseScreenOffForVideoShare() || !screenOff)) {
            DLog.log(logTag, "onPause preferences.isUseScreenOffForVideoShare()=" + userInfo.isUseScreenOffForVideoShare());

            terminateShareVideo();
            releaseVideoResources();
        }
    }

    /**
     * For senders, refreshes the share manager and starts the preview: the USB path when a USB
     * device and camera exist and, for instant senders, USB permission and the external-camera
     * flag hold; otherwise prepareSender. A missing USB camera shows DisconnectedUSBCamera for
     * non-instant senders before the fallback. Also runs right after onCreate, which is where a
     * sender's first preview begins.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RootActivity.sdkClient.log("VideoShareActivity onResume");
        if (isSender || isInstantSender) {
            VideoChannelController controller = prefs.getVideoController();
            if (controller != null) {
                controller.updateShareManager(isInstantSender, isExternalCamera);
            }
            if (RootActivity.userInfo.isUseUsbCamera()) {
                if (RootActivity.sdkClient.getDeviceList().size() > 0) {
                    if (RootActivity.sdkClient.getCamera() != null) {
                        if (!isInstantSender || RootActivity.sdkClient.getUsbManager() == null || RootActivity.sdkClient.getUsbManager().hasPermission(RootActivity.sdkClient.getDevice())) {

                            // An instant sender takes the USB path only when it was started with
                            // the external camera.
                            if (!isInstantSender || isExternalCamera) {

                                prefs.setVideoPreparing(false);
                                prefs.resetVideoState();
                                shareState = STATE_SHARE_VIDEO;
                                commentText.setVisibility(View.VISIBLE);

                                RootActivity.sdkClient.startPreview(surfacePreview, controller);

                                setupUsbBroadCast(controller);
                                return;
                            }
                        }
                    } else {
                        if (!isInstantSender) {
                            Toast.makeText(this, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!isInstantSender) {
                        Toast.makeText(this, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();
                    }

                }
            }

            prepareSender();
        }
    }

    /**
     * Binary one-to-one data, handled like onMessageEvent for the open one-to-one chat.
     */
    @Override
    public void onDataReceived(final OneToOneChat oneToOneChat, String from, String name, byte[] text, int size) {
        super.onDataReceived(oneToOneChat, from, name, text, size);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activeInstance != null && activeInstance.foregroundChannel != null) {

                        if (activeInstance.foregroundChannel.getChannelType().equals("1")) {
                            if (activeInstance.foregroundChannel.getRemoteSession().equals(oneToOneChat.getChatRoomId())) {
                                if (chatLayout.getVisibility() != View.VISIBLE || leftLayout.getVisibility() != View.VISIBLE) {
                                    chatCountBadge.setVisibility(View.VISIBLE);
                                    chatCountBadge.setText(foregroundChannel.getUnreadCount() + "");
                                }
                                refreshChatList();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Streaming started. For an own share (type 1) the channel is told the share id, the state
     * becomes UNSHARE_VIDEO, camera switching and description editing are locked and owner and
     * slot are shown. For a watched share of this screen's controller the play view appears and
     * the state becomes STOP_VIDEO.
     */
    @Override
    public void onVideoChannelStarted(final VideoChannelController videoChannel) {
        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelStreamStarted");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });

        if (videoChannel.getChannelType() == 1) {
            // Uses this screen's controller id, not the parameter's.
            foregroundChannel.shareVideo(this.videoChannel.getChannelId());
            DLog.log(logTag, "onVideoChannelStarted lastVideoDescription : " + appVersion);

            shareState = STATE_UNSHARE_VIDEO;
            DLog.log(logTag, "buttonStatus : UNSHARE_VIDEO ");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    liveButton.setImageResource(R.drawable.video_live_on);
                    playButton.setImageResource(R.drawable.video_share_stop_n);
                    descriptionButton.setVisibility(View.GONE);
                    switchCameraButton.setEnabled(false);
                    proptt2Logo.setVisibility(View.GONE);
                    commentText.setVisibility(View.GONE);

                    lockerNameText.setText(VideoShareActivity.this.videoChannel.getChannel().getOwnerName());

                    channelTypeIcon.setVisibility(View.VISIBLE);
                    senderIcon.setVisibility(View.VISIBLE);

                    switch (foregroundChannel.getSlotType()) {
                        case 0:
                            channelTypeIcon.setVisibility(View.VISIBLE);
                            channelTypeIcon.setImageResource(R.drawable.window_ch_a);
                            break;
                        case 1:
                            channelTypeIcon.setVisibility(View.VISIBLE);
                            channelTypeIcon.setImageResource(R.drawable.window_ch_b);
                            break;
                        case 2:
                            channelTypeIcon.setVisibility(View.VISIBLE);
                            channelTypeIcon.setImageResource(R.drawable.window_ch_c);
                            break;
                        case 3:
                            channelTypeIcon.setVisibility(View.VISIBLE);
                            channelTypeIcon.setImageResource(R.drawable.window_ch_one);
                            break;
                    }

                    refreshChatList();

                    // The screen stays on during a live share unless the PTT screen-lock option is
                    // set; onRecordFinished clears the flag under the same condition.
                    if (!userInfo.isScreenLockWhenPushToTalk()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        } else {

            if (this.videoChannel.getChannelId() != videoChannel.getChannelId()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    videoPlayView.setVisibility(View.VISIBLE);
                    proptt2Logo.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.video_stop_n);
                    liveButton.setImageResource(R.drawable.video_live_on);
                    shareState = STATE_STOP_VIDEO;

                    DLog.log(logTag, "buttonStatus : STOP_VIDEO  (onVideoChannelStarted)");

                    lockerNameText.setText(VideoShareActivity.this.videoChannel.getChannel().getOwnerName());

                    showLockedChannelSlot(foregroundChannel);
                    senderIcon.setVisibility(View.GONE);
                    bpsText.setText("");

                    refreshChatList();

                    // Recording is allowed when the option is absent or "1"; initViews disabled it
                    // for an absent or "0" option.
                    if (pttManager.getVideoRecordOption() == null || (pttManager.getVideoRecordOption() != null && (pttManager.getVideoRecordOption().equals("1")))) {
                        recordButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Shows the reported status number for the foreground channel in the counter text;
     * showLockerInfo clears it again for status 0.
     */
    @Override
    public void onStateChanged(final int channelId, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (foregroundChannel != null) {
                    if (foregroundChannel.getChannelId() == channelId) {
                        totalText.setText(String.valueOf(status));
                    }
                }
            }
        });
    }

    /**
     * Stream ended; handled on a new thread, with view changes posted to the UI thread. A pending
     * recording result goes onto resultIntent, StopRecord being true unless the stop was
     * requested, and is reported, then cleared in prefs. An own share unshares, returns to
     * SHARE_VIDEO and restores the idle sender display; a watched share of this screen's
     * controller returns to PLAY_VIDEO.
     */
    @Override
    public void onRecordFinished(final VideoChannelController channel) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (prefs.isRecording()) {
                    if (stopRequested) {
                        resultIntent.putExtra("StopRecord", false);
                    } else {
                        resultIntent.putExtra("StopRecord", true);
                    }

                    // A RecordResult below 0 picks the failure text; prefs is then reset to not
                    // recording with result -1.
                    resultIntent.putExtra("RecordResult", prefs.getRecordResult());

                    String noticeMessage;

                    if (prefs.getRecordResult() < 0) {
                        noticeMessage = getString(R.string.CannotSaveRecordVideoForTime);
                    } else {
                        noticeMessage = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
                    }

                    showOkDialogWithContent(noticeMessage, null, getString(R.string.OK), null);

                    prefs.setRecording(false);
                    prefs.setRecordResult(-1);
                }

                RootActivity.sdkClient.log("VideoShareActivity onVideoChannelStreamStopped");

                if (channel.getChannelType() == 1) {
                    // the share's stream (its session) ended: the channel is told
                    foregroundChannel.unshareVideo(channel.getChannelId());
                    shareState = STATE_SHARE_VIDEO;

                    DLog.log(logTag, "buttonStatus : SHARE_VIDEO (onVideoChannelStopped)");

                    VideoShareActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveButton.setImageResource(R.drawable.video_live_off);
                            lockerNameText.setText(null);
                            channelTypeIcon.setVisibility(View.INVISIBLE);
                            senderIcon.setVisibility(View.GONE);
                            bpsText.setText("");

                            playButton.setImageResource(R.drawable.video_share_start_n);
                            descriptionButton.setVisibility(View.VISIBLE);
                            commentText.setVisibility(View.VISIBLE);
                            switchCameraButton.setEnabled(true);
                            playTimeText.setText("00:00:00");

                            if (pttManager.getVideoTimeLimit() > 0) {
                                int timeLimit = pttManager.getVideoTimeLimit();

                                // Same countdown format as initViews, e.g. 300000 ms shows
                                // 00:05:00.
                                int total_sec = (int) Math.ceil(timeLimit / 1000);
                                int total_min = total_sec / 60;
                                int total_hour = total_min / 60;

                                int sec = total_sec % 60;
                                int min = total_min % 60;
                                totalTimeText.setText(String.format("%02d:%02d:%02d", total_hour, min, sec % 60));
                                totalTimeText.setTextColor(getResources().getColor(R.color.white));
                            }

                            videoShareUsers.clear();
                            videoShareUserMap.clear();
                            usersAdapter.notifyDataSetChanged();

                            // The lists were just cleared, so the else branch runs and the label
                            // shows only the Users string.
                            if (videoShareUsers.size() > 0) {
                                joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                                userCountBadge.setText("" + videoShareUsers.size());
                                userCountBadge.setVisibility(View.VISIBLE);
                            } else {
                                joinedNumberText.setText(getString(R.string.Users));
                                userCountBadge.setText("");
                                userCountBadge.setVisibility(View.GONE);
                            }

                            refreshChatList();

                            Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();

                            showLockerInfo(foregroundChannel);

                            if (!userInfo.isScreenLockWhenPushToTalk()) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    });
                } else {

                    // The end of another channel's stream, or one arriving with no controller
                    // held, is ignored.
                    if (VideoShareActivity.this.videoChannel == null || VideoShareActivity.this.videoChannel.getChannelId() != channel.getChannelId()) {
                        return;
                    }

                    VideoShareActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setImageResource(R.drawable.selector_btn_rec);
                            recordButton.setEnabled(false);
                            liveButton.setImageResource(R.drawable.video_live_off);
                            playButton.setImageResource(R.drawable.video_play_n);
                            videoPlayView.setVisibility(View.GONE);

                            proptt2Logo.setVisibility(View.VISIBLE);
                            lockerNameText.setText(null);
                            channelTypeIcon.setVisibility(View.INVISIBLE);
                            senderIcon.setVisibility(View.GONE);
                            bpsText.setText("");
                            if (channel.getChannelDescription() != null && !channel.getChannelDescription().equals("")) {
                                descriptionButton.setVisibility(View.VISIBLE);
                            } else {
                                descriptionButton.setVisibility(View.GONE);
                            }

                            shareState = STATE_PLAY_VIDEO;
                            playTimeText.setText("00:00:00");

                            DLog.log(logTag, "buttonStatus : PLAY_VIDEO (onVideoChannelStopped)");

                            videoShareUsers.clear();
                            videoShareUserMap.clear();
                            usersAdapter.notifyDataSetChanged();

                            if (videoShareUsers.size() > 0) {
                                joinedNumberText.setText(getString(R.string.Users) + "(" + videoShareUsers.size() + ")");
                                userCountBadge.setText("" + videoShareUsers.size());
                                userCountBadge.setVisibility(View.VISIBLE);
                            } else {
                                joinedNumberText.setText(getString(R.string.Users));
                                userCountBadge.setText("");
                                userCountBadge.setVisibility(View.GONE);
                            }
                            DLog.log(logTag, "onVideoChannelStreamStopped videoShareUserList : " + videoShareUsers);
                            refreshChatList();

                            recordButton.setEnabled(false);

                            // The toast appears only for a requested stop, and the flag is
                            // consumed here.
                            if (stopRequested) {
                                Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();
                                stopRequested = false;
                            }

                            showLockerInfo(foregroundChannel);
                        }
                    });

                }

            }
        })).start();
    }

    /**
     * Any result ends the progress dialog; the command, result and message are not inspected.
     */
    @Override
    public void onRecordProgress(VideoChannelController channelController, int cmd, int result, String message) {
        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelResult");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Lock released on a channel: redraws the locker area for it.
     */
    @Override
    public void onLockUpdate(final ProPttChannel channel, int chId, String id) {
        super.onLockUpdate(channel, chId, id);
        RootActivity.sdkClient.log("VideoShareActivity onUnLocked");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLockerInfo(channel);
            }
        });
    }

    /**
     * Error 1000 shows ErrorCreateAnnouncerChannel and, on OK, terminates and closes the screen;
     * other codes are left to the base class.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);

        RootActivity.sdkClient.log("VideoShareActivity onError");

        if (errorCode == 1000) {
            showOkDialogWithContent(getString(R.string.ErrorCreateAnnouncerChannel), null, getString(R.string.OK), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAlertDialog();
                    terminateShareVideo();
                    finish();
                }
            });
        }
    }

    /**
     * A null log makes this screen replace foregroundChannel with the entry of the same id from
     * prefs.getChannels() and re-register with the controller, so later callbacks use the
     * refreshed channel object. Other values are only logged.
     */
    @Override
    public void onChannels(String log) {
        super.onChannels(log);

        RootActivity.sdkClient.log("VideoShareActivity onChannels");

        DLog.log(logTag, "VideoShareActivity onChannels channelsJson : " + log + " foregroundChannel : " + foregroundChannel + " mVideoChannel : " + videoChannel);

        if (log == null) {
            if (foregroundChannel != null) {

                foregroundChannel = prefs.getChannels().get(foregroundChannel.getChannelId());

                if (videoChannel != null) {
                    videoChannel.setProgressListener(this);
                    videoChannel.setVideoListener(foregroundChannel);

                    DLog.log(logTag, "VideoShareActivity onChannels foregroundChannel : " + foregroundChannel.getDisplayName());
                }
            }
        }
    }

    /**
     * While this user speaks, the speaker button shows the current output but ignores taps;
     * afterwards speakerClickListener is restored. With a headset connected nothing changes.
     */
    @Override
    public void onSpeakingChanged(boolean isSpeaking) {

        if (!prefs.isHeadsetConnected()) {

            if (isSpeaking) {

                if (networkManager.isSpeakerPhoneEnabled()) {
                    speakerButton.setImageResource(R.drawable.video_speaker_n);
                } else {
                    speakerButton.setImageResource(R.drawable.video_headset_n);
                }

                speakerButton.setOnClickListener(null);
            } else {

                if (networkManager.isSpeakerPhoneEnabled()) {
                    speakerButton.setImageResource(R.drawable.video_speaker_n);
                } else {
                    speakerButton.setImageResource(R.drawable.video_headset_n);
                }

                speakerButton.setOnClickListener(speakerClickListener);

            }
        }
    }

    /**
     * Play time for this screen's controller, in milliseconds, shown as hh:mm:ss; the inner
     * runOnUiThread is already on the UI thread, so it runs at once. For an own share with a time
     * limit the remaining seconds count down, turning orange at 10 or less, and at 0 or below the
     * share is unshared on prefs' foreground channel.
     */
    @Override
    public void onProgress(final int channelId, final int currentTimes) {
        VideoShareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoChannel != null && videoChannel.getChannelId() == channelId) {

                        VideoShareActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                int total_sec = (int) Math.ceil(currentTimes / 1000);
                                int total_min = total_sec / 60;
                                int total_hour = total_min / 60;

                                int sec = total_sec % 60;
                                int min = total_min % 60;
                                playTimeText.setText(String.format("%02d:%02d:%02d", total_hour, min, sec % 60));

                                if (videoChannel.getChannelType() == 1) {

                                    int timeLimit = pttManager.getVideoTimeLimit();

                                    if (timeLimit > 0) {

                                        // Whole seconds on both sides: a 60000 ms limit at 52500
                                        // ms leaves 60 - 52 = 8, shown 00:00:08 in orange; at
                                        // 60000 ms it is 0 and the share ends.
                                        int elapsedTime = (timeLimit / 1000) - (currentTimes / 1000);

                                        int remainTotalSec = (int) Math.ceil(elapsedTime);
                                        int remainTotalMin = remainTotalSec / 60;
                                        int remainTotalHour = remainTotalMin / 60;

                                        int remainSec = remainTotalSec % 60;
                                        int remainMin = remainTotalMin % 60;

                                        if (elapsedTime > 0) {

                                            if (elapsedTime <= 10) {
                                                totalTimeText.setTextColor(getResources().getColor(R.color.orange_color));
                                            } else {
                                                totalTimeText.setTextColor(getResources().getColor(R.color.white));
                                            }
                                            totalTimeText.setText(String.format("%02d:%02d:%02d", remainTotalHour, remainMin, remainSec % 60));

                                        } else {

                                            ProPttChannel channel = prefs.getForegroundChannel();
                                            if (channel != null) {
                                                channel.unshareVideo(videoChannel.getChannelId());
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                    RootActivity.sdkClient.log("mVideoChannel onPlayTimeProcess Exception : " + ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onMessageReceived(VideoChannelController videoChannelController) {
        RootActivity.sdkClient.log("VideoShareActivity onVideoChannelDeleted");
    }

    /**
     * Appends a pushed chat message only when the chat adapter exists; before the chat has been
     * opened the message is not added here.
     */
    @Override
    public void onMessage(final ChatMessage message) {
        VideoShareActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (chatAdapter != null) {
                    chatAdapter.addItem(message);
                    chatAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The foreground channel was deleted. The cases fall through: UNSHARE_VIDEO stops the stream
     * and continues into SHARE_VIDEO, which stops the preview and closes the channel; STOP_VIDEO
     * stops playback and continues into PLAY_VIDEO, which sets StopVideo. A dialog then explains
     * the deletion and its OK finishes the screen.
     */
    @Override
    public void onChannelDeleted(final int channelNumber) {
        RootActivity.sdkClient.log("VideoShareActivity onChannelDeleted");

        if (foregroundChannel.getChannelId() != channelNumber) {
            return;
        }

        switch (shareState) {
            case STATE_UNSHARE_VIDEO:
                videoChannel.stopStream();
            case STATE_SHARE_VIDEO:
                videoChannel.stopPreview();
                networkManager.closeVideoChannel(videoChannel.getChannel());

                break;
            case STATE_STOP_VIDEO:
                videoChannel.stopStream();
            case STATE_PLAY_VIDEO:
                resultIntent.putExtra("StopVideo", true);
                break;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String noticeMessage = getString(R.string.VideoChannelDeleted1) + "\n" + getString(R.string.VideoChannelDeleted2);

                showOkDialogWithContent(null, noticeMessage, getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * When called with the screen-off option off and a controller held, the configuration change
     * ends the share: prefs' foreground channel unshares and the stream stops. Errors are logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            if (!RootActivity.userInfo.isUseScreenOffForVideoShare() && videoChannel != null) {

                ProPttChannel channel = RootActivity.prefs.getForegroundChannel();

                channel.unshareVideo(videoChannel.getChannelId());
                videoChannel.stopStream();
            }
        } catch (Exception e) {

            RootActivity.sdkClient.log("onConfigurationChanged Exception : " + e.getMessage());
        }
    }

    /**
     * Reconnected. If the current controller is an own share (type 1) it is replaced inside the
     * condition by prefs.getVideoController() and, when that is non-null, the preview restarts: on
     * a USB camera by re-attaching the surface and frame callback, else through startPreview. The
     * lock button is enabled again.
     */
    @Override
    public void onConnected() {
        super.onConnected();

        RootActivity.sdkClient.log("VideoShareActivity onConnected");

        if (videoChannel != null && videoChannel.getChannelType() == 1 && (videoChannel = prefs.getVideoController()) != null) {
            if (RootActivity.userInfo.isUseUsbCamera() && RootActivity.sdkClient.getDeviceList().size() > 0 && RootActivity.sdkClient.getCamera() != null) {
                RootActivity.sdkClient.getCamera().setPreviewDisplay(surfacePreview.getHolder().getSurface());
                RootActivity.sdkClient.startFrameCallback();
                RootActivity.sdkClient.getCamera().startPreview();
            } else {
                videoChannel.startPreview();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockButton.setImageResource(R.drawable.video_lock_un);
                lockButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is registered first, so it exists even if the screen closes early; extras are
        // added to resultIntent later.
        setResult(RESULT_OK, resultIntent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read before initViews, which registers on this channel.
        foregroundChannel = prefs.getForegroundChannel();
        setContentView(R.layout.activity_video_share);

        // Keeps the current bucket while the angle stays in a 140-degree band around it, e.g.
        // bucket 90 holds for 290..359 and 0..69. On change, 45..134 maps to 180, 135..224 to 270,
        // 225..314 to 0, and anything else, including -1 from a device lying flat, to 90.
        orientationListener = new OrientationEventListener(this, 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                // keep the current orientation until the device has clearly turned away from it
                boolean keepCurrent;
                if (orientationDegrees == 90) {
                    keepCurrent = orientation >= 290 || orientation < 70;
                } else if (orientationDegrees == 180) {
                    keepCurrent = orientation >= 20 && orientation < 160;
                } else if (orientationDegrees == 270) {
                    keepCurrent = orientation >= 110 && orientation < 250;
                } else {
                    keepCurrent = orientationDegrees == 0 && orientation >= 200 && orientation < 340;
                }

                if (!keepCurrent) {
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation >= 45 && orientation < 135) {
                            orientationDegrees = 180;
                        } else if (orientation >= 135 && orientation < 225) {
                            orientationDegrees = 270;
                        } else if (orientation >= 225 && orientation < 315) {
                            orientationDegrees = 0;
                        }
                    } else {
                        orientationDegrees = 90;
                    }
                }

                int animationId;
                // Within 10 degrees of 0 or 180 runs left_rotation once; within 10 degrees of 90
                // or 270 runs right_rotation once. Angles in between, or a repeat of the current
                // state, return without animating.
                if (orientation >= 349 && orientation <= 359 || orientation >= 0 && orientation <= 10 || orientation >= 170 && orientation <= 179 || orientation >= 180 && orientation <= 190) {
                    if (rotatedLandscape) {
                        return;
                    }
                    rotatedLandscape = true;
                    rotatedPortrait = false;
                    animationId = R.anim.left_rotation;
                } else {
                    if ((orientation < 260 || orientation > 270) && (orientation < 271 || orientation > 280) && (orientation < 80 || orientation > 89)
                            && (orientation < 90 || orientation > 100) || rotatedPortrait) {
                        return;
                    }
                    rotatedPortrait = true;
                    rotatedLandscape = false;
                    animationId = R.anim.right_rotation;
                }
                Animation animation = AnimationUtils.loadAnimation(VideoShareActivity.this, animationId);
                animation.setFillAfter(true);
                lockButton.startAnimation(animation);
            }
        };

        // Device orientation is tracked only when the built-in camera is in use (no USB setting,
        // device or camera).
        if (!RootActivity.userInfo.isUseUsbCamera() || RootActivity.sdkClient.getDeviceList().size() == 0 || RootActivity.sdkClient.getCamera() == null) {
            orientationListener.enable();
        }

        // Set before initViews so callbacks registered there pass their activeInstance checks.
        activeInstance = this;
        initViews();
        RootActivity.sdkClient.setContext(this);

        // Senders ask the channel for description presets when server option 900100 is enabled.
        if ((isSender || isInstantSender) && OptionChecker.hasOption(prefs.getServerOptions(), 900100, true)) {
            if (foregroundChannel != null && foregroundChannel.getChannel() != null) {
                foregroundChannel.getChannel().getVideoShareDescriptionPreset();
            }
        }
    }

    /**
     * releaseVideoResources runs here again even if onPause already ran it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseVideoResources();
    }

    /**
     * The key configured for video sharing acts like a tap on the play button and is consumed;
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (RootActivity.userInfo.getVideoShareKeyCode() == keyCode) {
            playButton.callOnClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Member list update: takes the current foreground channel from prefs and disables the lock
     * button when this user is among its busy users.
     */
    @Override
    public void onMembers(String members) {
        super.onMembers(members);

        ProPttChannel channel = prefs.getForegroundChannel();
        foregroundChannel = channel;

        if (channel != null && channel.getBusyUsers() != null && foregroundChannel.getBusyUsers().containsKey(prefs.getSessionRepository().getUserId())) {
            lockButton.setImageResource(R.drawable.video_lock_disable);
            lockButton.setEnabled(false);
        }
    }

    /**
     * Remote command: 120 shares on cameraIds[1], 121 on cameraIds[0], 122 on the USB camera, 125
     * terminates and closes. 120 to 122 are ignored when the force value is "true" or the state is
     * not SHARE_VIDEO. When a different, non-one-to-one channel is named, it becomes foreground
     * and is joined, this screen finishes and a handler message follows after 1 s. A non-numeric
     * channel id ends in the catch block and is only logged.
     */
    @Override
    public void onSysCommand(int sysCms, String channelId, String requesterName) {

        try {

            VideoChannelController channelController = prefs.getVideoController();
            ProPttChannel channel;

            if (channelId != null && !channelId.equals("")) {
                channel = prefs.getChannels().get(Integer.parseInt(channelId));
            } else {
                channel = null;
            }

            if (android.os.Build.VERSION.SDK_INT >= 23) {
                ContextCompat.checkSelfPermission(VideoShareActivity.this, android.Manifest.permission.CAMERA);
            }

            switch (sysCms) {
                case 120:

                    // (v != null && (v == null || v.equals("true"))) reduces to v equalling
                    // "true"; a null value lets the command through.
                    if ((RootActivity.sessionManager.getForceValue() != null && (RootActivity.sessionManager.getForceValue() == null || RootActivity.sessionManager.getForceValue().equals("true"))) || shareState != STATE_SHARE_VIDEO) {
                        return;
                    }

                    if (prefs.getForegroundChannel() != null && channel != null && prefs.getForegroundChannel() != channel && !channel.getChannelType().equals("1")) {

                        channel.setSubscribersFlag(true);
                        prefs.setForegroundChannel(channel);

                        RootActivity.currentMode = channel.getSlotType();
                        channel.joinChannel();

                        DLog.log(logTag, "SYS_COMMAND_FRONT_SHARE_VIDEO channel : " + channel.getDisplayName());

                        finish();

                        frontInstantHandler.sendEmptyMessageDelayed(0, 1000);

                        return;
                    }

                    // With the USB camera active, the command releases it, sets the share manager
                    // to instant, non-external, finishes and posts frontInstantHandler's message
                    // after 1 s.
                    if (isExternalCamera) {
                        RootActivity.sdkClient.releaseCamera();

                        channelController.updateShareManager(true, false);

                        finish();

                        frontInstantHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }

                    // Switches only from the back camera and only when a second camera exists;
                    // confirmAndSendVideo then starts the share either way.
                    if (!frontCamera) {

                        if (cameraIds.length > 1) {
                            channelController.setCamera(cameraIds[1]);

                            switchCameraButton.setImageResource(R.drawable.selector_video_camera_front);

                            frontCamera = true;

                            flashButton.setEnabled(false);
                            flashButton.setImageResource(R.drawable.video_flash_on_d);
                            flashOn = false;

                            zoomDefaultButton.setEnabled(false);
                            zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_d);

                            zoomInButton.setEnabled(false);
                            zoomInButton.setImageResource(R.drawable.video_zoom_in_d);

                            zoomOutButton.setEnabled(false);
                            zoomOutButton.setImageResource(R.drawable.video_zoom_out_d);
                        }
                    }

                    confirmAndSendVideo();

                    break;
                case 121:

                    if ((RootActivity.sessionManager.getForceValue() != null && (RootActivity.sessionManager.getForceValue() == null || RootActivity.sessionManager.getForceValue().equals("true"))) || shareState != STATE_SHARE_VIDEO) {
                        return;
                    }

                    if (prefs.getForegroundChannel() != null && channel != null && prefs.getForegroundChannel() != channel && !channel.getChannelType().equals("1")) {

                        channel.setSubscribersFlag(true);
                        prefs.setForegroundChannel(channel);

                        RootActivity.currentMode = channel.getSlotType();
                        channel.joinChannel();

                        finish();

                        frontInstantHandler.sendEmptyMessageDelayed(0, 1000);

                        return;
                    }

                    // Here the share is unshared before the USB camera is released, and
                    // timeoutHandler receives the delayed message.
                    if (isExternalCamera) {
                        foregroundChannel.unshareVideo(channelController.getChannelId());

                        RootActivity.sdkClient.releaseCamera();

                        channelController.updateShareManager(true, false);

                        finish();

                        timeoutHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }

                    if (frontCamera) {

                        if (cameraIds.length > 1) {
                            channelController.setCamera(cameraIds[0]);

                            switchCameraButton.setImageResource(R.drawable.selector_video_camera_back);

                            frontCamera = false;

                            flashButton.setEnabled(true);
                            flashButton.setImageResource(R.drawable.video_flash_on_n);

                            zoomDefaultButton.setEnabled(true);
                            zoomDefaultButton.setImageResource(R.drawable.video_zoom_default_n);

                            zoomInButton.setEnabled(true);
                            zoomInButton.setImageResource(R.drawable.video_zoom_in_n);

                            zoomOutButton.setEnabled(true);
                            zoomOutButton.setImageResource(R.drawable.video_zoom_out_n);
                        }
                    }

                    confirmAndSendVideo();

                    break;
                case 122:

                    if ((RootActivity.sessionManager.getForceValue() != null && (RootActivity.sessionManager.getForceValue() == null || RootActivity.sessionManager.getForceValue().equals("true"))) || shareState != STATE_SHARE_VIDEO) {
                        return;
                    }

                    if (prefs.getForegroundChannel() != null && channel != null && prefs.getForegroundChannel() != channel && !channel.getChannelType().equals("1")) {

                        channel.setSubscribersFlag(true);
                        prefs.setForegroundChannel(channel);

                        RootActivity.currentMode = channel.getSlotType();
                        channel.joinChannel();

                        finish();

                        alarmHandler.sendEmptyMessageDelayed(0, 1000);

                        return;
                    }

                    // Not on the USB camera yet: when a permitted USB camera is ready for an
                    // instant share the screen finishes and alarmHandler gets a message after 1 s;
                    // the command stops here in every case.
                    if (!isExternalCamera) {

                        if (RootActivity.userInfo.isUseUsbCamera() && RootActivity.sdkClient.getCamera() != null && RootActivity.sdkClient.getDeviceList().size() > 0 && isInstantSender
                                && RootActivity.sdkClient.getUsbManager() != null && RootActivity.sdkClient.getUsbManager().hasPermission(RootActivity.sdkClient.getDevice())) {

                            finish();
                            alarmHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                        return;
                    }

                    // Already external: the preview is restarted through the USB path before
                    // sharing.
                    channelController.stopPreview();

                    channelController.updateShareManager(true, true);

                    setupUsbBroadCast(channelController);

                    confirmAndSendVideo();

                    break;
                case 125:

                    // A connected foreground channel forces SHARE_VIDEO so terminateShareVideo
                    // stops the preview and closes the video channel; otherwise the current state
                    // decides.
                    ProPttChannel proPttChannel = prefs.getForegroundChannel();
                    if (proPttChannel != null && proPttChannel.isConnected()) {
                        shareState = STATE_SHARE_VIDEO;
                    }

                    terminateShareVideo();
                    finish();

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.getStackTrace();
            DLog.log(logTag, "buttonStatus Exception : " + e.getMessage());
        }
    }

    /**
     * A user-initiated leave stops every streaming controller unless the screen-off option keeps
     * it, unsharing own shares (type 1) on the foreground channel first. Right after a permission
     * request the stop is skipped once and the flag cleared.
     */
    @Override
    protected void onUserLeaveHint() {
        DLog.log(logTag, "onUserLeaveHint");
        super.onUserLeaveHint();

        if (!pendingPermission) {

            SparseArray channels = prefs.getVideoControllers();

            for (int index = 0; index < channels.size(); index++) {

                VideoChannelController videoChannelController = (VideoChannelController) channels.valueAt(index);

                if (videoChannelController.isStreaming() && !userInfo.isUseScreenOffForVideoShare()) {
                    if (videoChannelController.getChannelType() == 1 && foregroundChannel != null) {
                        RootActivity.sdkClient.log("userLeave");
                        foregroundChannel.unshareVideo(videoChannelController.getChannelId());
                    }
                    videoChannelController.stopStream();
                }
            }
        } else {
            pendingPermission = false;
        }
    }
}
