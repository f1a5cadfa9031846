package com.lorletra.proptt.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;

import app.model.PTTPlayer;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model2.FileNode;
import app.model2.PttPreferences;
import app.data.NoticeDatabase;
import app.util2.ActivityTracker;

import java.util.ArrayList;
import java.util.Set;

import compat.PermissionRequester;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
    private TextView axisLabelA;
    private ImageButton audioButton;
    private TextView middleAxisLabel8k;
    private ImageButton backButton;
    private TextView channelNameText2;
    private ImageButton coverSpeakerButton;
    private View.OnClickListener coverSpeakerClickListener;
    private TextView highResLabel;
    private ImageButton coverLockButton;
    public View contentView;
    private TextView distanceLabel;
    private ImageButton multiLockButton;
    private View channelBarLayout;
    private TextView frequencyLabel;
    private ImageButton multiPushButton;
    private View videoContainer;
    private ImageView channelIconView;
    private ImageButton multiToggleButton;
    private ImageView bannerIcon;
    private ImageView gpsIcon;
    private ImageButton contactsButton;
    private ImageView statusIcon2;
    private ImageView batteryIcon;
    private Button confirmButton;
    private ImageView idleImage;
    private ImageView pushIconView;
    private Button cancelButton;
    private ImageView networkCheckImage;
    private ImageView alertIcon;
    private Button muteEmptyButton;
    private FrameLayout networkCheckLayout;
    private ImageView channelImageView;
    private TextView channelOneTitle;
    private ImageView ledA;
    private TextView chatButton;
    private RelativeLayout rootLayout;
    private ImageView ledB;
    private TextView cameraNameText;
    private RelativeLayout middleChartLayout;
    private ImageView ledC;
    private TextView broadcastButton;
    private RelativeLayout defaultChartLayout;
    private ImageView ledOne;
    TextView channelOneLabel;
    private int audioPermissionState;
    private LeftDrawerView leftDrawer;
    private ImageView coverA;
    private TextView alertDialogContentText;
    private int cameraPermission;
    private RightDrawerView rightDrawer;
    private ImageView coverB;
    private TextView menuButton;
    private VideoView localVideoView;
    private ImageView coverC;
    private TextView addFriendButton;
    private VideoView videoContainer2;
    private ImageView coverOne;
    private LineChart latencyChart;
    private ViewPager pager;
    private VideoView videoView;
    private ImageView networkIcon;
    private LineChart audioVolumeChart;
    private SurfaceView remoteSurface;
    private ImageView antennaIcon;
    private View chartContainer;
    private SurfaceView localSurface;
    private ImageView channelWindow2;
    private DrawerLayout drawerLayout;
    private ImageView loadingIcon;
    private PTTService pttService;
    private ImageView videoRecordIcon;
    private ImageView videoRecordIcon2;
    private ImageView activeIndicator;
    private ImageView callIcon;
    public AudioManager audioManager2;
    private ImageView alertCloseImage;
    ImageView locationPinImage;
    private ObjectAnimator coverAnimator;
    private ImageView statusIcon;
    public View contentView2;
    private LinearLayout channelBox;
    private ImageView helpIcon;
    private View audioPermissions;
    private LinearLayout centerPanel;
    private ImageView dottedLineImage;
    private LinearLayout controlsLayout;
    private ImageButton connectButton;
    FrameLayout loadingFrame;
    private ImageButton pttButton;
    private float touchStartX;
    private FrameLayout channelLayout;
    private ImageButton keyBButton;
    private FrameLayout alertLayout;
    private ImageButton coverArrowButton;
    private SensorManager sensorManager;
    private FrameLayout containerLayout;
    private ImageButton lockButton;
    private FrameLayout centerPanel2;
    private ImageButton ctrlButtonA;
    private SensorEventListener sensorListener;
    private FrameLayout bottomPanel;
    private ImageButton ctrlButtonB;
    private FrameLayout listContainer;
    private ImageButton ctrlButtonC;
    private PTTPlayer mediaPlayer;
    private TextView channelNameText;
    private ImageButton slotOneButton;
    private TextView coverInfoText3;
    private ImageButton cameraButton;
    private float scrollOffsetX;
    private TextView signalLabel;
    private ImageButton audioButton2;
    private float dragDeltaY;
    private TextView rateLabel2;
    private ImageButton muteButton;
    private float scrollOffset;
    private TextView batteryLabel;
    private ImageButton cameraFlipButton;
    private TextView coverInfoText4;
    private ImageButton voxButton;
    private NoticeDatabase badgeState;
    private TextView coverMasterLocationText;
    private ImageButton bluetoothButtonB;
    private TextView text32kLabel;
    private ImageButton bluetoothButtonButton;
    private TextView text24kLabel;
    private ImageButton volumeUpButton;
    private TextView headingLabel;
    private ImageButton dismissButton;
    private TextView axisLabelB;
    private ImageButton favoriteButton;
    private final float chartScale;
    private final int chartMaxEntries;
    private final int chartLevel32k;
    private final int chartLevel24k;
    private final int chartLevel16k;
    private final int chartLevel8k;
    private final int chartLevelMin;
    private boolean serviceBound;
    private double lastNetworkValue;
    public boolean isPlaying;
    private boolean proximityRegistered;
    private boolean chartsInitialized;
    private boolean chatOpened;
    private boolean inviteOpened;
    public boolean inviteLaunched;
    boolean ambientEnabled;
    private long lastLatency;
    String[] requiredPermissions;
    String[] optionalPermissions;
    Runnable pendingTask;
    private View.OnClickListener clickListener;
    private View.OnClickListener clickListener2;
    private View.OnTouchListener touchListener;
    PTTPlayer.Listener playerListener;
    private Handler uiHandler2;
    StatusReceiver statusReceiver;

    /**
     * Binds this activity to the shared preferences object, looks up every view, and wires their
     * listeners. It must run after the content view is set, because every field here comes from
     * findViewById. It also reads channel, user and network state, so those objects must already
     * exist.
     */
    private void initViews() {
        // Registered before any view is wired, so callbacks that arrive through prefs can already
        // reach this activity.
        prefs.bindActivity(this);
        prefs.setPlayerListener(playerListener);

        badgeState = NoticeDatabase.getInstance(this);
        statusIcon = (ImageView) findViewById(R.id.img_title);
        helpIcon = (ImageView) findViewById(R.id.img_title_logo);
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer);
        leftDrawer = (LeftDrawerView) findViewById(R.id.layout_left_drawer);
        rightDrawer = (RightDrawerView) findViewById(R.id.layout_right_drawer);
        dottedLineImage = (ImageView) findViewById(R.id.dotted_line);
        chartContainer = findViewById(R.id.solid_line);
        channelBox = (LinearLayout) findViewById(R.id.layout_window_box);
        loadingFrame = (FrameLayout) findViewById(R.id.sos_layout);
        alertLayout = (FrameLayout) findViewById(R.id.alert_layout);
        pttButton = (ImageButton) findViewById(R.id.btn_navigation_left);
        keyBButton = (ImageButton) findViewById(R.id.btn_navigation_right);
        menuButton = (TextView) findViewById(R.id.btn_navigation_left_text);
        addFriendButton = (TextView) findViewById(R.id.btn_navigation_right_text);
        channelLayout = (FrameLayout) findViewById(R.id.channel_layout);

        leftDrawer.mainActivity = this;

        rightDrawer.mainActivity = this;

        connectButton = (ImageButton) findViewById(R.id.btn_connect);
        broadcastButton = (TextView) findViewById(R.id.btn_setup);
        broadcastButton.setText("...");
        ctrlButtonA = (ImageButton) findViewById(R.id.btn_slot_a);
        ctrlButtonB = (ImageButton) findViewById(R.id.btn_slot_b);
        ctrlButtonC = (ImageButton) findViewById(R.id.btn_slot_c);
        slotOneButton = (ImageButton) findViewById(R.id.btn_slot_one);
        containerLayout = (FrameLayout) findViewById(R.id.ptt_layout);
        centerPanel2 = (FrameLayout) findViewById(R.id.chat_layout);
        bottomPanel = (FrameLayout) findViewById(R.id.send_video_layout);
        listContainer = (FrameLayout) findViewById(R.id.setup_layout);

        cameraButton = (ImageButton) findViewById(R.id.btn_video);
        audioButton2 = (ImageButton) findViewById(R.id.btn_audio);
        cameraFlipButton = (ImageButton) findViewById(R.id.btn_switch_camera);
        voxButton = (ImageButton) findViewById(R.id.btn_vox);
        muteButton = (ImageButton) findViewById(R.id.btn_func);
        confirmButton = (Button) findViewById(R.id.btn_func_empty);
        cancelButton = (Button) findViewById(R.id.btn_vox_empty);
        muteEmptyButton = (Button) findViewById(R.id.btn_mute_empty);
        bluetoothButtonB = (ImageButton) findViewById(R.id.btn_bluetooth_headset);
        bluetoothButtonButton = (ImageButton) findViewById(R.id.btn_bluetooth_button);
        volumeUpButton = (ImageButton) findViewById(R.id.btn_volume_plus);
        dismissButton = (ImageButton) findViewById(R.id.btn_volume_minus);
        favoriteButton = (ImageButton) findViewById(R.id.btn_mute);
        audioButton = (ImageButton) findViewById(R.id.btn_map);

        coverLockButton = (ImageButton) findViewById(R.id.btn_cover_lock);
        multiLockButton = (ImageButton) findViewById(R.id.btn_ctrl_multi_lock);
        multiPushButton = (ImageButton) findViewById(R.id.btn_ptt_multi_lock);
        multiToggleButton = (ImageButton) findViewById(R.id.btn_toggle_multi_lock);
        coverSpeakerButton = (ImageButton) findViewById(R.id.btn_cover_speaker);
        contactsButton = (ImageButton) findViewById(R.id.btn_invisible_cover_speaker);
        backButton = (ImageButton) findViewById(R.id.btn_cover_bluetooth);
        lockButton = (ImageButton) findViewById(R.id.btn_window_noti_last_ptt);
        channelOneTitle = (TextView) findViewById(R.id.btn_ptt);
        chatButton = (TextView) findViewById(R.id.btn_chat);
        cameraNameText = (TextView) findViewById(R.id.btn_send_video);
        cameraNameText.setEnabled(false);

        pushIconView = (ImageView) findViewById(R.id.img_window_key);
        batteryIcon = (ImageView) findViewById(R.id.img_window_padlock);
        gpsIcon = (ImageView) findViewById(R.id.img_window_record);
        alertIcon = (ImageView) findViewById(R.id.img_window_pin);
        callIcon = (ImageView) findViewById(R.id.img_window_icon_video);
        centerPanel = (LinearLayout) findViewById(R.id.sos_close_layout);
        controlsLayout = (LinearLayout) findViewById(R.id.full_chart_layout);
        middleChartLayout = (RelativeLayout) findViewById(R.id.middle_chart_layout);

        defaultChartLayout = (RelativeLayout) findViewById(R.id.default_chart_layout);
        alertCloseImage = (ImageView) findViewById(R.id.alert_close);
        alertDialogContentText = (TextView) findViewById(R.id.alert_dialog_content);
        channelOneLabel = (TextView) findViewById(R.id.dialog_content);

        locationPinImage = (ImageView) findViewById(R.id.locationPin);

        channelIconView = (ImageView) findViewById(R.id.img_channel_slot);

        ledA = (ImageView) findViewById(R.id.img_led_a);
        ledB = (ImageView) findViewById(R.id.img_led_b);
        ledC = (ImageView) findViewById(R.id.img_led_c);
        ledOne = (ImageView) findViewById(R.id.img_led_one);

        coverA = (ImageView) findViewById(R.id.img_cover_a);
        coverB = (ImageView) findViewById(R.id.img_cover_b);
        coverC = (ImageView) findViewById(R.id.img_cover_c);
        coverOne = (ImageView) findViewById(R.id.img_cover_one);

        networkIcon = (ImageView) findViewById(R.id.img_window_noti_ch);
        channelImageView = (ImageView) findViewById(R.id.img_window_noti_profile);
        antennaIcon = (ImageView) findViewById(R.id.img_ch_type);
        batteryLabel = (TextView) findViewById(R.id.text_window_noti_message);
        signalLabel = (TextView) findViewById(R.id.text_window_users);
        rateLabel2 = (TextView) findViewById(R.id.text_window_channel_no);
        coverInfoText3 = (TextView) findViewById(R.id.text_window_tot);
        channelNameText = (TextView) findViewById(R.id.text_channel_name);
        localVideoView = (VideoView) findViewById(R.id.surface_play_video);
        videoContainer2 = (VideoView) findViewById(R.id.surface_play_share_video);
        // The VideoView is kept in prefs and reused when the activity is recreated. A new one is
        // created only when neither this field nor prefs holds one.
        if (videoView == null) {
            videoView = prefs.getVideoView();
        }
        if (videoView == null) {
            videoView = new VideoView(this);
        }
        prefs.setVideoView(videoView);
        // A View can have only one parent. A reused VideoView may still be attached to the layout
        // of an earlier instance, and addView would throw IllegalStateException unless it is
        // detached first.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoContainer2.addView(videoView);

        remoteSurface = (SurfaceView) findViewById(R.id.surface_preview_video);
        localSurface = (SurfaceView) findViewById(R.id.surface_preview_video2);

        coverInfoText4 = (TextView) findViewById(R.id.text_cover_location);
        highResLabel = (TextView) findViewById(R.id.text_multi_location);
        coverMasterLocationText = (TextView) findViewById(R.id.text_cover_master_location);
        distanceLabel = (TextView) findViewById(R.id.text_multi_master_location);
        frequencyLabel = (TextView) findViewById(R.id.text_volume);

        coverArrowButton = (ImageButton) findViewById(R.id.btn_cover_arrow);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_cover_up);

        audioVolumeChart = (LineChart) findViewById(R.id.chart_audio_volume);
        latencyChart = (LineChart) findViewById(R.id.chart_network);

        audioManager2 = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
        text32kLabel = (TextView) findViewById(R.id.text_32k);
        text24kLabel = (TextView) findViewById(R.id.text_24k);
        headingLabel = (TextView) findViewById(R.id.text_16k);
        axisLabelB = (TextView) findViewById(R.id.text_8k);
        axisLabelA = (TextView) findViewById(R.id.middle_text_16k);
        middleAxisLabel8k = (TextView) findViewById(R.id.middle_text_8k);
        contentView2 = findViewById(R.id.touch_event_view);
        audioPermissions = findViewById(R.id.touch_event_view2);
        videoContainer = (View) findViewById(R.id.layout_video);
        contentView = (View) findViewById(R.id.layout_function);
        channelBarLayout = (View) findViewById(R.id.layout_channel_bar);
        statusIcon2 = (ImageView) findViewById(R.id.img_video_close);
        bannerIcon = (ImageView) findViewById(R.id.img_video_maximize);
        channelWindow2 = (ImageView) findViewById(R.id.img_video_slot_type);
        loadingIcon = (ImageView) findViewById(R.id.img_location);
        activeIndicator = (ImageView) findViewById(R.id.img_video_sender);
        videoRecordIcon = (ImageView) findViewById(R.id.img_video_play);

        videoRecordIcon2 = (ImageView) findViewById(R.id.img_ver_rec);

        idleImage = (ImageView) findViewById(R.id.img_proptt2);
        networkCheckImage = (ImageView) findViewById(R.id.img_network_check);
        networkCheckLayout = (FrameLayout) findViewById(R.id.layout_network_check);

        channelNameText2 = (TextView) findViewById(R.id.txt_video_locker_name);
        pager = (ViewPager) findViewById(R.id.pager);
        // Saving a recording is allowed only when the record option is present and not "0". A null
        // option also disables the icon.
        if (pttManager.getVideoRecordOption() == null || (pttManager.getVideoRecordOption() != null && pttManager.getVideoRecordOption().equals("0"))) {
            videoRecordIcon2.setEnabled(false);
        }

        ProPttChannel currentChannel = prefs.getCurrentChannel();
        // The map button is turned on only for a channel that shares location and whose map option
        // is null or "1". If the channel shares location but the option has another value, the
        // button keeps its layout default.
        if (currentChannel != null && currentChannel.isLocationShared()) {
            if (pttManager.getMapOption() == null || (pttManager.getMapOption() != null && pttManager.getMapOption().equals("1"))) {
                audioButton.setEnabled(true);
            }
        } else {
            audioButton.setEnabled(false);
        }

        // The plain speaker button and the invisible one are mutually exclusive. When the speaker
        // icon is hidden, the invisible button takes taps and opens the speaker dialog instead.
        coverSpeakerButton.setEnabled(userInfo.isShowSpeakerPhoneIcon());
        if (userInfo.isShowSpeakerPhoneIcon()) {
            contactsButton.setVisibility(View.GONE);
        } else {
            contactsButton.setVisibility(View.VISIBLE);
        }

        // Both multi-lock buttons start disabled. Each tag holds the drawable id that is currently
        // shown, and the touch handlers compare against that tag. Setting the tag here means
        // getTag() is non-null before the first touch.
        multiPushButton.setEnabled(false);
        multiToggleButton.setEnabled(false);
        multiPushButton.setTag(R.drawable.multi_push_disable);
        multiToggleButton.setTag(R.drawable.multi_toggle_disable);
        multiPushButton.setImageResource(R.drawable.multi_push_disable);
        multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);

        // A second tap within a second shows the app version.
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // lastLatency is shared with helpIcon. A tap on either icon followed by a tap on
                // either one within 1000 ms shows the version. For example, taps at t=5000 and
                // t=5800 show it, while a second tap at t=6100 only restarts the window.
                if (System.currentTimeMillis() > (lastLatency + 1000L)) {
                    lastLatency = System.currentTimeMillis();

                } else if (System.currentTimeMillis() <= (lastLatency + 1000L)) {
                    String version = "";
                    try {
                        PackageInfo info = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                        version = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The toast is skipped when the package lookup failed and version stayed
                    // empty.
                    if (!version.equals("")) {
                        Toast toast;
                        toast = Toast.makeText(getApplicationContext(), version, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

            }
        });

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (System.currentTimeMillis() > (lastLatency + 1000L)) {
                    lastLatency = System.currentTimeMillis();

                } else if (System.currentTimeMillis() <= (lastLatency + 1000L)) {
                    String version = "";
                    try {
                        PackageInfo info = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                        version = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (!version.equals("")) {
                        Toast toast;
                        toast = Toast.makeText(getApplicationContext(), version, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

            }
        });

        networkCheckImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNetworkQuality();
            }
        });

        networkCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNetworkQuality();
            }
        });

        statusIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    if (prefs.isVideoMode() == false) {
                        // The video controller is looked up by channel id. With no controller for
                        // the current channel, the close tap does nothing.
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoChannelMap().get(currentChannel.getChannelId());
                        if (videoChannel == null) {
                            return;
                        }
                        // While recording, closing needs confirmation. Otherwise the same teardown
                        // runs directly.
                        if (videoChannel.isRecording()) {
                            showOkCancelDialog(getString(R.string.AskExitVideoPlay1) + "\n"
                                            + getString(R.string.AskExitVideoPlay2),
                                    null, getString(R.string.OK),
                                    getString(R.string.Cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            inviteOpened = true;
                                            videoContainer.setVisibility(View.GONE);
                                            if (videoContainer2.getVisibility() != View.GONE) {
                                                videoContainer2.setVisibility(View.GONE);
                                            }
                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                            if (videoChannel.isStreaming()) {
                                                videoChannel.stopStream();
                                                videoChannel.setForeground(false);
                                                videoChannel.setPaused(false);
                                            } else {
                                                videoChannel.stopStream();
                                                videoChannel.setForeground(false);
                                                videoChannel.setPaused(false);
                                                showVideoPlayer();
                                            }

                                            audioButton2.setEnabled(true);
                                            if (pttManager.getVideoOption() == null || (pttManager.getVideoOption() != null && pttManager.getVideoOption().equals("1"))) {
                                                cameraButton.setEnabled(true);
                                            }

                                            if (prefs.isVideoSelected()) {
                                                audioButton2.setSelected(false);
                                                cameraButton.setSelected(true);
                                            } else {
                                                audioButton2.setSelected(true);
                                                cameraButton.setSelected(false);
                                            }
                                            // The camera flip is available only on a connected
                                            // channel that is in video mode.
                                            cameraFlipButton.setEnabled(currentChannel.isConnected() && cameraButton.isSelected());

                                        }
                                    }, null);
                        } else {
                            videoContainer.setVisibility(View.GONE);
                            if (videoContainer2.getVisibility() != View.GONE) {
                                videoContainer2.setVisibility(View.GONE);
                            }
                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);

                            // isStreaming is read before stopStream, because stopping changes it.
                            // The player view is reopened only if the channel was not streaming.
                            boolean streaming = videoChannel.isStreaming();
                            videoChannel.stopStream();
                            videoChannel.setForeground(false);
                            videoChannel.setPaused(false);
                            if (!streaming) {
                                showVideoPlayer();
                            }

                            audioButton2.setEnabled(true);
                            if (pttManager.getVideoOption() == null || (pttManager.getVideoOption() != null && pttManager.getVideoOption().equals("1"))) {
                                cameraButton.setEnabled(true);
                            }

                            if (prefs.isVideoSelected()) {
                                audioButton2.setSelected(false);
                                cameraButton.setSelected(true);
                            } else {
                                audioButton2.setSelected(true);
                                cameraButton.setSelected(false);
                            }
                            cameraFlipButton.setEnabled(currentChannel.isConnected() && cameraButton.isSelected());
                        }

                    } else {
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoChannelMap().get(currentChannel.getChannelId());
                        if (videoChannel == null) {
                            return;
                        }

                        if (videoChannel.isRecording()) {
                            showOkCancelDialog(getString(R.string.AskExitVideoPlay1) + "\n"
                                            + getString(R.string.AskExitVideoPlay2),
                                    null, getString(R.string.OK),
                                    getString(R.string.Cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            inviteOpened = true;
                                            videoContainer.setVisibility(View.GONE);
                                            if (videoContainer2.getVisibility() != View.GONE) {
                                                videoContainer2.setVisibility(View.GONE);
                                            }
                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                            if (videoChannel.isStreaming()) {
                                                videoChannel.stopStream();
                                                videoChannel.setForeground(false);
                                                videoChannel.setPaused(false);
                                            } else {
                                                videoChannel.stopStream();
                                                videoChannel.setForeground(false);
                                                videoChannel.setPaused(false);
                                                showVideoPlayer();
                                            }

                                            audioButton2.setEnabled(true);
                                            if (pttManager.getVideoOption() == null || (pttManager.getVideoOption() != null && pttManager.getVideoOption().equals("1"))) {
                                                cameraButton.setEnabled(true);
                                            }

                                            if (prefs.isVideoSelected()) {
                                                audioButton2.setSelected(false);
                                                cameraButton.setSelected(true);
                                            } else {
                                                audioButton2.setSelected(true);
                                                cameraButton.setSelected(false);
                                            }
                                            cameraFlipButton.setEnabled(currentChannel.isConnected() && cameraButton.isSelected());
                                        }
                                    }, null);
                        } else {
                            inviteOpened = true;
                            videoContainer.setVisibility(View.GONE);
                            if (videoContainer2.getVisibility() != View.GONE) {
                                videoContainer2.setVisibility(View.GONE);
                            }
                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);

                            boolean streaming = videoChannel.isStreaming();
                            videoChannel.stopStream();
                            videoChannel.setForeground(false);
                            videoChannel.setPaused(false);
                            if (!streaming) {
                                showVideoPlayer();
                            }

                            audioButton2.setEnabled(true);
                            if (pttManager.getVideoOption() == null || (pttManager.getVideoOption() != null && pttManager.getVideoOption().equals("1"))) {
                                cameraButton.setEnabled(true);
                            }

                            if (prefs.isVideoSelected()) {
                                audioButton2.setSelected(false);
                                cameraButton.setSelected(true);
                            } else {
                                audioButton2.setSelected(true);
                                cameraButton.setSelected(false);
                            }
                            cameraFlipButton.setEnabled(currentChannel.isConnected() && cameraButton.isSelected());
                        }
                    }

                }

            }
        });

        bannerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, VideoShareActivity.class);
                // inviteLaunched is set before every child activity or permission request started
                // from this screen. The request codes used here are 1010 to 1014 and 5004/5006.
                inviteLaunched = true;
                startActivityForResult(intent, 1014);
            }
        });

        videoRecordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    if (prefs.isVideoMode() == false) {
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoChannelMap().get(currentChannel.getChannelId());
                        if (videoChannel == null) {
                            return;
                        }

                        // A tap while recording stops the stream. chatOpened records that the stop
                        // came from this button.
                        if (videoChannel.isRecording()) {
                            chatOpened = true;
                            videoChannel.stopStream();
                        } else {
                            handleRequestResult(videoChannel);
                        }

                    } else {
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoChannelMap().get(currentChannel.getChannelId());
                        if (videoChannel == null) {
                            return;
                        }

                        if (videoChannel.isRecording()) {
                            chatOpened = true;
                            videoChannel.stopStream();
                        } else {
                            handleRequestResult(videoChannel);
                        }

                    }

                }

            }
        });

        videoRecordIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.getCurrentChannel() != null) {
                    // Android 13 and later need READ_MEDIA_VIDEO, and Android 6 to 12 need
                    // WRITE_EXTERNAL_STORAGE. If the permission is missing, the tap only requests
                    // it (code 5006) and the save is not attempted until the user taps again.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                            inviteLaunched = true;
                            PermissionRequester.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 5006);
                            return;
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            inviteLaunched = true;
                            PermissionRequester.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
                            return;
                        }
                    }

                    saveRecordedVideo();
                }

            }
        });

        mediaPlayer = new PTTPlayer(this);

        // The initial speaker/headset icon follows the current routing, not a stored preference.
        if (this.networkManager.isSpeakerOn()) {
            this.coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
        } else {
            this.coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
        }

        coverLockButton.setOnTouchListener(touchListener);

        multiLockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Push type: pressing down takes the floor and release gives it back.
                        // Toggle type: nothing happens on down, and the floor request is sent on
                        // release.
                        if (userInfo.getPushButtonType() != PttPreferences.PushButtonType.TOGGLE) {
                            notifyFloorPossession(prefs.getFunctionKeycode(), currentChannel, 0);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        if (userInfo.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            requestFloorRelease(prefs.getFunctionKeycode(), currentChannel, 0);
                        } else {
                            releaseFloor(currentChannel, 0);
                        }
                    }

                }

                // Returning false lets the button keep its own pressed state and click handling.
                return false;
            }
        });

        multiPushButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When the tag holds the "_d" drawable, the channel is locked by the master. Any
                // touch then only shows the lock dialog.
                if (multiPushButton.getTag().equals(R.drawable.multi_push_d)) {

                    showMasterLockDialog();

                } else {

                    ProPttChannel currentChannel = prefs.getCurrentChannel();
                    if (currentChannel != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            updateFloorButtons(prefs.getFunctionKeycode(), currentChannel, 0);

                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            refreshChannelLock(currentChannel, 0);
                        }

                    }
                }

                return false;
            }
        });

        multiToggleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (multiToggleButton.getTag().equals(R.drawable.multi_toggle_d)) {

                    showMasterLockDialog();

                } else {

                    ProPttChannel currentChannel = prefs.getCurrentChannel();
                    if (currentChannel != null) {

                        // The toggle variant acts only on release, so each press and release flips
                        // the lock once.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            refreshPushLocks(prefs.getFunctionKeycode(), currentChannel, 0);
                        }

                    }
                }

                return false;
            }
        });

        mediaPlayer.setListener(new PTTPlayer.Listener() {
            @Override
            public void onStarted(PTTPlayer player) {
                // Player callbacks may arrive off the main thread, so the icon and isPlaying are
                // updated through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lockButton.setImageResource(R.drawable.window_stop);
                            isPlaying = true;

                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onPrepared(PTTPlayer player) {

            }

            @Override
            public void onProgress(PTTPlayer player, int ms) {

            }

            @Override
            public void onStopped(PTTPlayer player) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lockButton.setImageResource(R.drawable.window_play);
                            isPlaying = false;
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onEnded(PTTPlayer player) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lockButton.setImageResource(R.drawable.window_play);
                            isPlaying = false;
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onPaused(PTTPlayer player) {

            }

            @Override
            public void onResumed(PTTPlayer player) {

            }
        });

        // Dragging the cover panel: past 40% of its height it slides down, otherwise it snaps back up.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While blocked, touches are consumed so neither the cover nor the drawer moves.
                if (prefs.isBlocked()) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Locks the drawer for the duration of the drag, so a vertical drag on the
                    // cover does not open a side drawer.
                    MainActivity.this.drawerLayout.requestDisallowInterceptTouchEvent(true);
                    MainActivity.this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    MainActivity.this.scrollOffsetX = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean locked;

                    // isDeviceLocked exists only from API 22. Older devices check the keyguard
                    // alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                    } else {
                        locked = keyguardManager.isKeyguardLocked();
                    }

                    // The drawer stays locked closed while the device is locked, and is released
                    // only when it is unlocked.
                    if (locked) {
                        drawerLayout.requestDisallowInterceptTouchEvent(true);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        drawerLayout.requestDisallowInterceptTouchEvent(false);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                    // Past 40% of the cover height, the cover slides down to its height minus 1.2
                    // arrow heights, leaving the arrow visible. For a 1000 px cover and a 50 px
                    // arrow, the threshold is 400 px and the target is 940 px. Below the
                    // threshold, the cover springs back to 0,0.
                    if ((((double) rootLayout.getHeight()) * 0.4d) < ((double) MainActivity.this.scrollOffset)) {
                        MainActivity.this.coverAnimator = ObjectAnimator.ofFloat(MainActivity.this.rootLayout, "translationY", new float[]{MainActivity.this.scrollOffset, ((float) MainActivity.this.rootLayout.getHeight()) - (((float) MainActivity.this.coverArrowButton.getHeight()) * 1.2f)});
                        MainActivity.this.coverAnimator.setDuration(500);
                        MainActivity.this.coverAnimator.start();
                        Animation an = AnimationUtils.loadAnimation(MainActivity.this, R.anim.arrow_down);
                        MainActivity.this.coverArrowButton.setImageResource(R.drawable.cover_white_arrow_down);
                        an.setFillAfter(true);
                        MainActivity.this.coverArrowButton.startAnimation(an);
                        MainActivity.this.coverArrowButton.setSelected(true);
                    } else {
                        MainActivity.this.rootLayout.animate().x(0.0f).y(0.0f);
                        Animation an2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.arrow_up);
                        MainActivity.this.coverArrowButton.setImageResource(R.drawable.cover_arrow_down);
                        an2.setFillAfter(true);
                        MainActivity.this.coverArrowButton.startAnimation(an2);
                        MainActivity.this.coverArrowButton.setSelected(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // scrollOffsetX holds the Y of ACTION_DOWN. The new position is the current
                    // top plus the movement since then.
                    MainActivity.this.dragDeltaY = event.getY() - MainActivity.this.scrollOffsetX;
                    MainActivity.this.scrollOffset = view.getY() + MainActivity.this.dragDeltaY;
                    // The cover follows the finger only within 0 up to, but not including, its own
                    // height. Other moves are ignored without clamping.
                    if (MainActivity.this.scrollOffset >= 0.0f) {
                        if (MainActivity.this.rootLayout.getHeight() > MainActivity.this.scrollOffset) {
                            view.setY(MainActivity.this.scrollOffset);
                        }
                    }
                }
                return true;
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isPlaying is flipped at once, so a quick second tap stops playback. The player
                // callbacks set it again when playback actually starts or ends.
                if (isPlaying) {
                    isPlaying = false;

                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }

                } else {
                    isPlaying = true;

                    FileNode fileNode = prefs.getCurrentNode();
                    if (fileNode != null) {

                        ProPttChannel channel = fileNode.meta;
                        if (channel != null) {

                            // The last PTT is marked read, and the badge refreshed, only when the
                            // ringer is in normal mode.
                            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                                long id = channel.getLastPttId();
                                // -1 means the channel has no stored last PTT.
                                if (id != -1) {
                                    channel.updatePttField(Long.toString(id), "KEY_READ", 1);
                                }
                                updatePttBadge();
                            }

                            if (mediaPlayer != null) {
                                mediaPlayer.open(channel.getLastPttPath());
                                mediaPlayer.play(null);
                            }

                        }
                    }
                }

            }
        });

        ImageButton.OnClickListener connectListener = new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();

                if (currentChannel != null) {

                    // A connected channel is marked as user-disconnected and saved before it is
                    // torn down. Saving it first keeps the slot from being treated as a connection
                    // to restore.
                    if (currentChannel.isConnected()) {

                        currentChannel.setUserDisconnected(true);
                        PttPreferences.getInstance(MainActivity.this).saveSlotStatus(currentChannel.getSlotIndex(), currentChannel.getChannelId(), false, true, currentChannel.isPinned(), false);

                        currentChannel.setConnectRequested(false);
                        MainActivity.this.pttService.updateUserName(currentChannel.getPttChannel(), currentChannel.getUserName());

                        // Channel type "S" is subscribed and unsubscribed instead of connected and
                        // disconnected.
                        if (currentChannel.getChannelType().equals("S")) {
                            currentChannel.unsubscribe();
                        } else {
                            currentChannel.disconnect();
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getSosMessage() != "") {
                                loadingFrame.setVisibility(View.GONE);
                                channelLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getAlertMessage() != "") {
                                alertLayout.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        currentChannel.setConnectRequested(true);
                        PttPreferences.getInstance(MainActivity.this).saveSlotStatus(currentChannel.getSlotIndex(), currentChannel.getChannelId(), true, true, currentChannel.isPinned(), true);

                        // Audio for the channel is prepared before the connect or subscribe
                        // starts.
                        prepareChannelAudio();

                        if (currentChannel.getChannelType().equals("S")) {
                            networkManager.subscribePTTChannel(currentChannel.getChannelId());
                        } else {
                            currentChannel.connect();
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getSosMessage() != "") {
                                loadingFrame.setVisibility(View.VISIBLE);
                                channelLayout.setVisibility(View.GONE);
                            }
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getAlertMessage() != "") {
                                alertLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // With no current channel, the connect button opens the channel drawer
                    // instead.
                    MainActivity.this.showRightDrawer();
                }
                // The button is disabled for 1000 ms after each tap, so repeated taps cannot issue
                // overlapping connect/disconnect requests.
                connectButton.setEnabled(false);
                connectButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            connectButton.setEnabled(true);
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }, 1000);
            }
        };
        connectButton.setOnClickListener(connectListener);

        broadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                ArrayList<ProPttChannel> dataList = prefs.getChannelList();

                // Setup option "1" with no channels opens the settings screen. Option "4" always
                // opens the contact picker. Any other option with an empty list does nothing.
                // Otherwise the channel picker is shown.
                if (pttManager.getSetupOption() != null && pttManager.getSetupOption().equals("1")) {
                    if (dataList.size() <= 0) {
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        inviteLaunched = true;
                        startActivityForResult(intent, 1013);

                        return;
                    }
                } else {
                    if (pttManager.getSetupOption() != null && pttManager.getSetupOption().equals("4")) {
                        MainActivity.this.openContactPicker();

                        return;
                    }
                    if (dataList.size() <= 0) {

                        return;
                    }
                }

                MainActivity.this.showChannelPicker(dataList);

            }
        });

        coverArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                DLog.log(logTag, "btnCoverArrow.isSelected() : " + coverArrowButton.isSelected());

                if (coverArrowButton.isSelected()) {
                    rootLayout.animate().x(0.0f).y(0.0f);
                    Animation an2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.arrow_up);
                    an2.setFillAfter(true);
                    coverArrowButton.startAnimation(an2);
                    coverArrowButton.setImageResource(R.drawable.cover_arrow_down);
                } else {
                    // Same target as the drag release. For a 1000 px cover and a 50 px arrow, the
                    // cover animates from 0 to 940 px over 500 ms.
                    coverAnimator = ObjectAnimator.ofFloat(rootLayout, "translationY", new float[]{0.0f, ((float) rootLayout.getHeight()) - (coverArrowButton.getHeight() * 1.2f)});
                    coverAnimator.setDuration(500);
                    coverAnimator.start();
                    Animation an = AnimationUtils.loadAnimation(MainActivity.this, R.anim.arrow_down);
                    an.setFillAfter(true);
                    coverArrowButton.startAnimation(an);
                    coverArrowButton.setImageResource(R.drawable.cover_white_arrow_down);
                }

                // The selected state means the cover is down. It flips after the animation has
                // been chosen from the old state.
                coverArrowButton.setSelected(!coverArrowButton.isSelected());
            }
        });

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (leftDrawer == leftDrawer) {
                    leftDrawer.refresh();
                }
            }
        });

        pttButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                boolean locked;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                } else {
                    locked = keyguardManager.isKeyguardLocked();
                }

                // While the device is locked, the drawers cannot be opened. A dialog asks the user
                // to unlock instead.
                if (locked) {
                    showOkDialog(getString(R.string.ScreenOnLockScreenPopup), getString(R.string.OK), null);
                } else {
                    showLeftDrawer();
                }
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                boolean locked;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                } else {
                    locked = keyguardManager.isKeyguardLocked();
                }

                if (locked) {
                    showOkDialog(getString(R.string.ScreenOnLockScreenPopup), getString(R.string.OK), null);
                } else {
                    showLeftDrawer();
                }
            }
        });
        keyBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                boolean locked;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                } else {
                    locked = keyguardManager.isKeyguardLocked();
                }

                if (locked) {
                    showOkDialog(getString(R.string.ScreenOnLockScreenPopup), getString(R.string.OK), null);
                } else {
                    showRightDrawer();
                }
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                boolean locked;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                } else {
                    locked = keyguardManager.isKeyguardLocked();
                }

                if (locked) {
                    showOkDialog(getString(R.string.ScreenOnLockScreenPopup), getString(R.string.OK), null);
                } else {
                    showRightDrawer();
                }
            }
        });

        ctrlButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                // The four slot buttons map to screen modes 0 to 3 in this order.
                switchScreenMode(0);
            }
        });

        ctrlButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                switchScreenMode(1);
            }
        });

        ctrlButtonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }
                switchScreenMode(2);

            }
        });

        slotOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                switchScreenMode(3);
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    // A channel whose function type is "SOS" routes the function key to the SOS
                    // handler. All other types run the channel's own function.
                    if (currentChannel.getFunctionType().equals("SOS")) {
                        handleSosButton();
                        return;
                    } else {
                        currentChannel.runFunction();
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    if (currentChannel.getFunctionType().equals("SOS")) {
                        handleSosButton();
                    } else {
                        currentChannel.runFunction();
                    }
                }
            }
        });

        voxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isBlocked()) {
                    return;
                }
                // Voice activation needs both microphone and camera permission. Below Android 6,
                // permissions are granted at install, so the toggle runs directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioPermissionState = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                    cameraPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);

                    if (audioPermissionState != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        requestMediaPermissions();
                    } else {
                        toggleVoxMode();
                    }
                } else {
                    toggleVoxMode();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isBlocked()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioPermissionState = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                    cameraPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);

                    if (audioPermissionState != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        requestMediaPermissions();
                    } else {
                        toggleVoxMode();
                    }
                } else {
                    toggleVoxMode();
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                // The toast appears only on an actual switch to video mode, not on a repeat tap.
                if (!cameraButton.isSelected()) {
                    Toast.makeText(MainActivity.this, getString(R.string.SwitchVideoPTTMessage), Toast.LENGTH_SHORT).show();
                }
                cameraButton.setSelected(true);
                cameraFlipButton.setEnabled(true);
                audioButton2.setSelected(false);
                // The mode is stored in prefs and then applied. applyMode reads the value just
                // set.
                prefs.setVideoMode(true);
                prefs.applyMode();

                updateCameraSelection();

            }

        });
        audioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }
                if (!audioButton2.isSelected()) {
                    Toast.makeText(MainActivity.this, getString(R.string.SwitchVoicePTTMessage), Toast.LENGTH_SHORT).show();
                }
                cameraButton.setSelected(false);
                cameraFlipButton.setEnabled(false);
                audioButton2.setSelected(true);
                prefs.setVideoMode(false);
                prefs.applyMode();

            }
        });

        cameraFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isBlocked()) {
                    return;
                }

                switchCamera();

            }
        });

        bluetoothButtonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                // ambientEnabled works as a busy flag shared by the three Bluetooth buttons. While
                // it is set, taps are ignored. The failure paths below clear it, and message 0 is
                // rescheduled 3000 ms out on every other path.
                if (ambientEnabled) {
                    return;
                }
                ambientEnabled = true;

                // The selected state means the route is on, so a tap on a selected button turns it
                // off.
                if (v.isSelected()) {

                    networkManager.disableBluetooth(23);

                    // For button type 4, turning the route off also releases the service's focus
                    // holder, provided one exists, a Bluetooth device is connected, and the device
                    // runs Lollipop or later.
                    if (networkManager.getBluetoothButtonType() == 4) {
                        if (MainActivity.this.pttService.getFocusHolder() != null) {
                            if (prefs.isBluetoothConnected()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    if (MainActivity.this.pttService.getFocusHolder() != null) {
                                        MainActivity.this.pttService.getFocusHolder().release();
                                    }
                                    bluetoothButtonButton.setSelected(false);
                                    if (prefs.isHeadsetConnected()) {
                                        backButton.setImageResource(R.drawable.selector_cover_bluetooth_hs);
                                    } else {
                                        backButton.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Types 1 and 3 require a paired device whose name contains the given marker.
                    // If none is found, a dialog is shown, the busy flag is cleared, and nothing
                    // is enabled.
                    if (networkManager.getBluetoothButtonType() == 1) {
                        boolean exists = false;
                        Set<BluetoothDevice> pairedDevices = prefs.getBluetoothDevices();
                        for (BluetoothDevice bt : pairedDevices) {
                            if (bt.getName().contains("CODA")) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            showOkDialog(getString(R.string.AlertBluetoothBLE), getString(R.string.OK), null);
                            ambientEnabled = false;
                            return;
                        }
                    } else if (networkManager.getBluetoothButtonType() == 3) {
                        boolean exists = false;
                        Set<BluetoothDevice> pairedDevices = prefs.getBluetoothDevices();
                        for (BluetoothDevice bt : pairedDevices) {
                            if (bt.getName().contains("Blu-PTT")) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            showOkDialog(getString(R.string.AlertBluetoothBLEForBLUPTT), getString(R.string.OK), null);
                            ambientEnabled = false;
                            return;
                        }
                    }

                    if (networkManager.getBluetoothButtonType() == 4) {
                        if (MainActivity.this.pttService.getFocusHolder() != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                MainActivity.this.requestBluetoothButtonPermission();
                            }
                        }
                    }

                    // For the standard BLE button type, the stored button id is handed to the
                    // network manager before the route is enabled.
                    if (userInfo.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE) {
                        networkManager.setBluetoothButtonID(userInfo.getBluetoothButtonId());
                    }

                    networkManager.enableBluetooth(23);
                }

                // Removing the message first leaves only one pending message 0, so every tap
                // restarts the 3000 ms delay.
                uiHandler2.removeMessages(0);
                uiHandler2.sendEmptyMessageDelayed(0, 3000);
            }
        });
        bluetoothButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isBlocked()) {
                    return;
                }

                if (ambientEnabled) {
                    return;
                }
                ambientEnabled = true;

                if (v.isSelected()) {

                    // This button passes code 20 for both enable and disable. The cover Bluetooth
                    // button uses 29 and the Bluetooth button uses 23.
                    networkManager.disableBluetooth(20);
                } else {
                    networkManager.enableBluetooth(20);

                }

                uiHandler2.removeMessages(0);
                uiHandler2.sendEmptyMessageDelayed(0, 3000);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isBlocked()) {
                    return;
                }

                if (ambientEnabled) {
                    return;
                }
                ambientEnabled = true;

                if (v.isSelected()) {

                    networkManager.disableBluetooth(29);

                    if (networkManager.getBluetoothButtonType() == 4) {
                        if (MainActivity.this.pttService.getFocusHolder() != null) {
                            if (prefs.isBluetoothConnected()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    if (MainActivity.this.pttService.getFocusHolder() != null) {
                                        MainActivity.this.pttService.getFocusHolder().release();
                                    }
                                    bluetoothButtonButton.setSelected(false);
                                    if (prefs.isHeadsetConnected()) {
                                        backButton.setImageResource(R.drawable.selector_cover_bluetooth_hs);
                                    } else {
                                        backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
                                        backButton.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (networkManager.getBluetoothButtonType() == 1) {
                        boolean exists = false;
                        Set<BluetoothDevice> pairedDevices = prefs.getBluetoothDevices();
                        for (BluetoothDevice bt : pairedDevices) {
                            if (bt.getName().contains("CODA")) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            showOkDialog(getString(R.string.AlertBluetoothBLE), getString(R.string.OK), null);
                        }
                    } else if (networkManager.getBluetoothButtonType() == 3) {
                        boolean exists = false;
                        Set<BluetoothDevice> pairedDevices = prefs.getBluetoothDevices();
                        for (BluetoothDevice bt : pairedDevices) {
                            if (bt.getName().contains("Blu-PTT")) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            showOkDialog(getString(R.string.AlertBluetoothBLEForBLUPTT), getString(R.string.OK), null);
                            ambientEnabled = false;
                            return;
                        }
                    }

                    if (networkManager.getBluetoothButtonType() == 4) {
                        if (MainActivity.this.pttService.getFocusHolder() != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                MainActivity.this.requestBluetoothButtonPermission();
                            }
                        }
                    }
                    if (userInfo.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE) {
                        networkManager.setBluetoothButtonID(userInfo.getBluetoothButtonId());
                    }

                    networkManager.enableBluetooth(29);

                }

                uiHandler2.removeMessages(0);
                uiHandler2.sendEmptyMessageDelayed(0, 3000);
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                // Statuses 20 and 29 are the codes used by the headset and cover Bluetooth
                // buttons. Those two statuses adjust the call volume, and every other status
                // adjusts the media volume.
                if (networkManager.getBluetoothStatus() == 20
                        || networkManager.getBluetoothStatus() == 29) {
                    decreaseVolume(true);
                } else {
                    decreaseMediaVolume(true);
                }

            }
        });

        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                if (networkManager.getBluetoothStatus() == 20
                        || networkManager.getBluetoothStatus() == 29) {
                    increaseVolume(true);
                } else {
                    increaseMediaVolume(true);
                }

            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    currentChannel.setMute(!currentChannel.isMute(), true);
                    favoriteButton.setSelected(currentChannel.isMute());
                }
            }
        });

        muteEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    currentChannel.setMute(!currentChannel.isMute(), true);
                    muteEmptyButton.setSelected(currentChannel.isMute());

                    // The text colour follows the mute state read back from the channel after the
                    // toggle.
                    if (currentChannel.isMute()) {
                        muteEmptyButton.setTextColor(getResources().getColor(R.color.skyblue_color));
                    } else {
                        muteEmptyButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));
                    }
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                inviteLaunched = true;
                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    // Channel type "1" opens chat by the other user's id. Other types open it by
                    // channel id. With no current channel, chat opens with no extra.
                    if (currentChannel.getChannelType().equals("1")) {
                        intent.putExtra("chatRoomID", currentChannel.findOtherUserId());
                    } else {
                        intent.putExtra("channelID", currentChannel.getChannelId());
                    }
                }
                startActivityForResult(intent, 1011);
            }
        });

        channelOneTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                Intent intent = new Intent(MainActivity.this, PTTHistoryActivity.class);
                inviteLaunched = true;
                startActivityForResult(intent, 1010);
            }
        });

        centerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getCurrentChannel() != null) {
                    prefs.getCurrentChannel().getActiveSpeakers().remove(prefs.getCurrentChannel().getChannelId());
                    prefs.getCurrentChannel().setChannelAlias("");
                    updateCoverState(prefs.getCurrentChannel());
                    if (prefs.getCurrentChannel().getAlertMessage() != "") {
                        updateCoverInfo(prefs.getCurrentChannel(), prefs.getCurrentChannel().getAlertMessage());
                    }
                    prefs.getCurrentChannel().markPttRead();
                }

                // The SOS frame is closed even when there is no current channel.
                loadingFrame.setVisibility(View.GONE);
                channelLayout.setVisibility(View.VISIBLE);

                updateChatBadge();
            }
        });

        coverInfoText4.setOnClickListener(clickListener);
        highResLabel.setOnClickListener(clickListener);
        coverMasterLocationText.setOnClickListener(clickListener2);
        distanceLabel.setOnClickListener(clickListener2);

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {

                    // Android 11 and later also need background location. Android 6 to 10 need
                    // fine and coarse location. A missing permission only triggers the request
                    // (code 5004), and the location request waits for another tap.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        boolean fine = (Permission.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
                        boolean coarse = (Permission.checkPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION));
                        boolean background = (Permission.checkPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
                        if (!fine || !coarse || !background) {

                            PermissionRequester.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 5004);

                            return;
                        } else {
                            // Sending location is switched on only once, the first time the
                            // permissions are found granted.
                            if (userInfo.isSendLocation() == false) {
                                userInfo.setSendLocation(true);
                                networkManager.setUseLocation(true);
                            }
                        }

                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        boolean fine = (Permission.checkPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
                        boolean coarse = (Permission.checkPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION));

                        if (!fine || !coarse) {

                            PermissionRequester.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5004);

                            return;
                        } else {
                            if (userInfo.isSendLocation() == false) {
                                userInfo.setSendLocation(true);
                                networkManager.setUseLocation(true);
                            }
                        }
                    }

                    String lastStatus = currentChannel.getLastStatus();
                    String userName = currentChannel.getUserName();
                    String displayName = currentChannel.getDisplayName();
                    String lastTalkDate = currentChannel.getLastTalkDateSimple();

                    requestLocation(userName, lastStatus, displayName, lastTalkDate);
                }
            }

        });

        cameraNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                if (getVideoShareCount() > 0) {

                } else {
                    MainActivity.this.findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
                }

            }
        });

        coverSpeakerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.isBlocked()) {
                    return;
                }

                // Speaker routing cannot be changed during a call or while a headset is connected.
                if (prefs.isInCall() || prefs.isHeadsetConnected()) {
                    return;
                }
                // The new state is read back from AudioManager. The saved setting and the icon
                // reflect what routing actually became, not the requested value.
                networkManager.setSpeakerPhone(!audioManager2.isSpeakerphoneOn());
                prefs.saveSetting("KEY_SPEAKER", networkManager.isSpeakerOn());
                if (audioManager2.isSpeakerphoneOn()) {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
                } else {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
                }
            }
        };

        coverSpeakerButton.setOnClickListener(coverSpeakerClickListener);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isBlocked()) {
                    return;
                }

                // The invisible speaker button does nothing when the visible speaker icon is
                // shown.
                if (prefs.isInCall() || prefs.isHeadsetConnected() || userInfo.isShowSpeakerPhoneIcon()) {

                    return;

                } else {
                    showSpeakerDialog();

                }
            }
        });

        contentView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both touch overlays consume every event. While blocked, the event is dropped
                // instead of being passed to the swipe handler.
                if (prefs.isBlocked()) return true;
                handleSwipeGesture(event);
                return true;
            }
        });

        audioPermissions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (prefs.isBlocked()) return true;

                handleSwipeGesture(event);

                return true;
            }
        });

        setupCharts();
        updateAudioRouteIcon();

        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                int accuracy = event.accuracy;
                // A proximity value of 0 means something is near the sensor. A non-zero value
                // restores the full-screen window.
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    DLog.log(logTag, "근접센서 최대 거리 : " + event.sensor.getMaximumRange());
                    DLog.log(logTag, "event.values[0] : " + event.values[0]);
                    Activity activity = ActivityTracker.getInstance().getTopActivity();
                    if (prefs.isProximityEnabled() && activity != null && activity instanceof MainActivity) {
                        if (event.values[0] == 0) {
                            if (prefs.isLockScreenEnabled()) {
                                // From Lollipop, a proximity wake lock is used. Older devices fake
                                // screen-off by making the window transparent and untouchable and
                                // hiding the video views.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    acquireProximityLock();
                                } else {
                                    WindowManager.LayoutParams layoutParams = MainActivity.this.getWindow().getAttributes();
                                    layoutParams.alpha = 0.0f;
                                    MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                                    MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(4);
                                    MainActivity.this.getWindow().setAttributes(layoutParams);
                                    MainActivity.this.localVideoView.setVisibility(View.GONE);
                                    if (MainActivity.this.videoContainer2.getVisibility() != View.GONE) {
                                        MainActivity.this.videoContainer2.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            MainActivity.this.applyFullscreen();
                        }
                    } else {
                        prefs.setProximityTracking(false);
                        sensorManager.unregisterListener(sensorListener);
                    }
                }
            }
        };

        // The stored microphone and playback amplification are applied each time the views are
        // initialised.
        this.networkManager.setMicAmplification(MainActivity.this.userInfo.getMicAmp());
        this.networkManager.setPlayAmplification(MainActivity.this.userInfo.getPlayAmp());

        updateChannelSlotIcons();

    }

}
