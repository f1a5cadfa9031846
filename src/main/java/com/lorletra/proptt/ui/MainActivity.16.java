package com.lorletra.proptt.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import app.device.ExternalSolutionManager;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.VideoChannelController;
import app.model2.FileNode;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

    public static String sosType = "sos";

    public static String ALERT_TYPE = "alert";

    public static int DEFAULT_LEVEL = 80;

    private ImageView statusImage;

    private ImageView alertIcon;

    private ImageView indicatorImage;

    private ImageButton ctrlButtonA;
    private ImageButton ctrlButtonB;
    private ImageButton ctrlButtonC;

    private ImageButton muteButton;

    private ImageButton menuButton;

    private ImageButton cameraButton;

    private ImageButton lockButton;

    private ImageButton favoriteButton;

    private Button callButton;

    private TextView cameraNameText;

    private TextView chatButton;

    private TextView broadcastButton;

    private ImageButton contactsButton;

    private ImageButton coverSpeakerButton;


    private final int BUFFER_SIZE;

    private final int animationDurationMs;

    private DrawerLayout drawerLayout;

    private LeftDrawerView leftDrawer;

    private RightDrawerView rightDrawer;

    private boolean channelSelected = false;

    public View contentView;

    private View channelBarLayout;

    private View videoContainer;

    private long lastLatency = 0;

    public int contentTop;

    private String currentChannelId;

    private PTTService pttService;

    private SensorManager sensorManager;

    private Sensor proximitySensor;

    private SensorEventListener sensorListener;

    private PowerManager.WakeLock wakeLock;



    private SurfaceView remoteSurface, localSurface;

    private VideoView localVideoView;

    private VideoView videoContainer2;

    public boolean inviteLaunched = false;

    String[] menuItems;

    String[] optionItems;

    String[] dialogItems;

    LatencyMonitor callbackHandler;


    @Override

    protected void onNewIntent(Intent intent) {

        DLog.log(logTag, "onNewIntent intent : " + intent);

        try {

            boolean isVideoShareStart = intent.getBooleanExtra("VideoShareStart", false);

            int remoteChannelID = intent.getIntExtra("RemoteChannelID", 0);

            boolean isRemoteVideoLock = intent.getBooleanExtra("RemoteVideoLock", false);

            int remoteMediaProfile = intent.getIntExtra("RemoteMediaProfile", 0);

            DLog.log(logTag, "onNewIntent isRemoteVideoLock : " + isRemoteVideoLock + " remoteMediaProfile : " + remoteMediaProfile);

            boolean isScreenOff = intent.getBooleanExtra("isScreenOff", false);

            boolean bReady = intent.getBooleanExtra("IsReady", false);

            // IsReady takes priority over VideoShareStart: when both extras are true, video
            // sharing is not started.
            if (bReady) {

                ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_discon);

                ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_discon);

                // The two buttons are switched to their disconnected images before button A is
                // clicked, so whatever A's click handler does runs with B and C already in that
                // state.
                ctrlButtonA.performClick();

                leftDrawer.onPttReady();

            } else if (isVideoShareStart) {

                startVideoShare();

            }

            if (isRemoteVideoLock) {

                // A missing or unknown RemoteChannelID reads as 0 and usually finds no channel, in
                // which case the remote lock request is skipped entirely.
                ProPttChannel channel = prefs.getChannels().get(remoteChannelID);

                if (channel != null) {

                    channel.setForeground(true);

                    prefs.setForegroundChannelValue(channel);

                    // The screen mode is switched to the channel's slot before the preview
                    // surfaces and play view are attached, so the lock request below goes out with
                    // views already bound.
                    switchScreenMode(channel.getSlotType());

                    channel.setCameraPreview(localSurface, remoteSurface);

                    channel.setPlayView(localVideoView);

                    channel.setLockMediaProfile(remoteMediaProfile);

                    channel.setLockType(8);

                    channel.requestLockWithSpeaker(false, 0);

                }

            }

            DLog.log(logTag, "NewIntent slotType : " + intent.getDataString() + " currentSlotType : " + currentMode);

            // The data string is treated as a slot number; text that does not parse is caught here
            // so the rest of the intent is still handled.
            try {

                if (intent.getDataString() != null) {

                    int slotType = Integer.parseInt(intent.getDataString());

                    if (slotType != currentMode) switchScreenMode(slotType);

                }

            } catch (Exception e) {

                e.getStackTrace();

            }

            int channelIdFromMsg = intent.getIntExtra("channelID", 0);

            String senderName = intent.getStringExtra("senderName");

            String message = intent.getStringExtra("message");

            String messageType = intent.getStringExtra("messageType");


            if (messageType != null) {

                if (messageType.equals(sosType)) {

                    // An SOS is acted on only when it names a non-zero channel and a sender; any
                    // foreground video stream is stopped first and its containers hidden so the
                    // normal content is visible again.
                    if (channelIdFromMsg != 0 && senderName != null) {

                        if (prefs.getForegroundChannel() != null) {

                            VideoChannelController vcc = prefs.getVideoControllers().get(prefs.getForegroundChannel().getChannelId());

                            if (vcc != null) {

                                vcc.stopStream();

                                if (videoContainer.getVisibility() == View.VISIBLE) {

                                    videoContainer.setVisibility(View.GONE);

                                    if (videoContainer2.getVisibility() != View.GONE)

                                        videoContainer2.setVisibility(View.GONE);

                                    contentView.setVisibility(View.VISIBLE);

                                    channelBarLayout.setVisibility(View.VISIBLE);

                                }

                            }

                        }

                        ProPttChannel channel = prefs.getChannels().get(channelIdFromMsg);

                        // The channel lookup is not null-checked; an ID with no matching channel
                        // throws here, and the outer catch then skips the launch handling and
                        // lock-screen flags further down.
                        if (!channel.equals(prefs.getForegroundChannel())) {

                            // SOS on a channel of type "1" always places that channel in slot 3
                            // and shows slot 3; other channels go to their own slot.
                            if (channel.getChannelType().equals("1")) {

                                prefs.setChannelAtSlot(3, channel);

                                switchScreenMode(3);

                            } else

                                switchScreenMode(channel.getSlotType());

                        } else {

                            onChannelChanged(channel, senderName);

                        }

                    }

                }

                // An alert needs a non-zero channel and a message; it is shown directly only when
                // the channel is already in the foreground, otherwise the screen only switches to
                // the channel's slot.
                if (messageType.equals(ALERT_TYPE)) {

                    if (channelIdFromMsg != 0 && message != null) {

                        if (prefs.getForegroundChannel() != null) {

                            VideoChannelController vcc = prefs.getVideoControllers().get(prefs.getForegroundChannel().getChannelId());

                            if (vcc != null) {

                                vcc.stopStream();

                                if (videoContainer.getVisibility() == View.VISIBLE) {

                                    videoContainer.setVisibility(View.GONE);

                                    if (videoContainer2.getVisibility() != View.GONE)

                                        videoContainer2.setVisibility(View.GONE);

                                    contentView.setVisibility(View.VISIBLE);

                                    channelBarLayout.setVisibility(View.VISIBLE);

                                }

                            }

                        }

                        ProPttChannel channel = prefs.getChannels().get(channelIdFromMsg);

                        if (!channel.equals(prefs.getForegroundChannel())) {

                            switchScreenMode(channel.getSlotType());

                        } else {

                            showAlertMessage(channel, message);

                        }

                    }

                }

            }

            handleLaunchIntent(intent);

            // The screen is woken and shown above the lock screen only when the intent came with
            // the screen off and lock-screen display is not disabled; in that case the drawers are
            // locked closed so they cannot be opened over the keyguard.
            if (prefs.isLockScreenDisabled() || !isScreenOff) {

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                drawerLayout.requestDisallowInterceptTouchEvent(false);

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            } else {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                drawerLayout.requestDisallowInterceptTouchEvent(true);

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            }

        } catch (Exception e) {

            e.getStackTrace();

        }

    }


    @Override

    public void onOrganizations(final String usersJson) {

        // This forwards to the parent's onUsers rather than onOrganizations.
        super.onUsers(usersJson);

        DLog.log(logTag, "onOrganizations usersJson : " + usersJson);

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    if (usersJson != null) {

                        // With data present, the organization view is rebuilt only while the left
                        // drawer is closed so an open list is not reset under the user; with null
                        // it is always rebuilt.
                        if (!isLeftDrawerOpen()) {

                            if (leftDrawer != null) {

                                leftDrawer.setupOrganizationView();

                            }

                        }

                    } else {

                        if (leftDrawer != null) {

                            leftDrawer.setupOrganizationView();

                        }

                    }

                } catch (Exception e) {

                    e.getStackTrace();

                }

            }

        });

    }


    @Override

    protected void onPause() {

        super.onPause();

        DLog.log(logTag, "onPause");

        // Stopping the monitor here and clearing the reference means the thread ends shortly after
        // pause and onResume always starts from a null handler.
        if (callbackHandler != null) {

            callbackHandler.requestStop();

        }

        callbackHandler = null;

    }


    @Override

    public void onPresenceUpdated(final String user, String presence) {

        super.onPresenceUpdated(user, presence);

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    if (leftDrawer != null) {

                        leftDrawer.onProfileUpdated(user);

                        // currentChannelId is not null-checked; if it is null the exception is
                        // caught and the header is not refreshed.
                        if (currentChannelId.equals(user))

                            leftDrawer.updateProfileHeader();

                    }

                } catch (Exception e) {

                    e.getStackTrace();

                }

            }

        });

    }


    @Override

    public void onProfileUpdated(String profile) {

        super.onProfileUpdated(profile);

        final String userProfile = profile;

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    // The profile must be JSON with a UserID field; otherwise the parse throws and
                    // the drawer is not updated.
                    JSONObject userProfileObject = new JSONObject(userProfile);

                    String userID = userProfileObject.getString("UserID");

                    if (leftDrawer != null) {

                        leftDrawer.onProfileUpdated(userID);

                        if (currentChannelId.equals(userID))

                            leftDrawer.updateProfileHeader();

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        });

    }


    @Override

    public void onProvisioned(final String provisionJson) {

        super.onProvisioned(provisionJson);

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                try {

                    if (networkManager.getLocationEnabled()) {

                        alertIcon.setSelected(true);

                    }

                    updatePttBadge();

                    updateChatBadge();

                    if (!prefs.isUpgradeChecked()) {

                        checkUpgradeDialog();

                    }

                    DLog.log(logTag, "#MainActivity onProvisioned : " + provisionJson);

                    if (prefs.isVideoEnabled()) {

                        // Video is offered when video is enabled and the video permission is
                        // absent or anything other than "0".
                        if (pttManager.getVideoPermission() == null || (pttManager.getVideoPermission() != null && !pttManager.getVideoPermission().equals("0"))) {

                            cameraNameText.setEnabled(true);

                        } else {

                            cameraNameText.setEnabled(false);

                        }

                    } else {

                        cameraNameText.setEnabled(false);

                    }

                    // An absent chat permission leaves chat enabled; only "0" disables it. The
                    // camera button is only ever disabled here, never re-enabled.
                    if (pttManager.getChatPermission() != null && pttManager.getChatPermission().equals("0")) {

                        chatButton.setEnabled(false);

                    } else {

                        chatButton.setEnabled(true);

                    }

                    if (pttManager.getCameraPermission() != null && pttManager.getCameraPermission().equals("0")) {

                        cameraButton.setEnabled(false);

                    }

                    // Broadcast permissions "1" and "3" enable the button only when there are
                    // recent items, "2" and "4" disable it, and any other value leaves its state
                    // as it was.
                    if (pttManager.getBroadcastPermission() != null) {

                        if (pttManager.getBroadcastPermission().equals("1")) {

                            if (prefs.getRecentItems().size() > 0) {

                                broadcastButton.setEnabled(true);

                            } else {

                                broadcastButton.setEnabled(false);

                            }

                        } else if (pttManager.getBroadcastPermission().equals("2") || pttManager.getBroadcastPermission().equals("4")) {

                            broadcastButton.setEnabled(false);

                        } else if (pttManager.getBroadcastPermission().equals("3")) {

                            if (prefs.getRecentItems().size() > 0) {

                                broadcastButton.setEnabled(true);

                            } else {

                                broadcastButton.setEnabled(false);

                            }

                        }

                    } else {

                        broadcastButton.setEnabled(false);

                    }

                    rightDrawer.refreshSettingState();

                    if (prefs.isPasswordExpired()) {

                        showOkCancelDialog(getString(R.string.NotChangedForLongTime), "",

                                getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {

                                    @Override

                                    public void onClick(View v) {

                                        Intent intent = new Intent(MainActivity.this, ChangePasswordActivity.class);

                                        startActivity(intent);

                                        if (alertDialog != null) {

                                            alertDialog.dismiss();

                                            alertDialog = null;

                                        }

                                    }

                                }, null);

                    }

                } catch (Exception e) {

                    e.getStackTrace();

                }

            }

        });

    }

    @Override

    public void onUsers(String usersJson) {

        super.onUsers(usersJson);

        DLog.log(logTag, "onUsers usersJson : " + usersJson);

        runOnUiThread(new Runnable() {

            @Override

            public void run() {


            }

        });

    }


    @Override

    protected void onResume() {

        super.onResume();

        DLog.log(logTag, "onResume pttService : " + pttService);

        if (checkUpgradeType(prefs.getServerConfigObject()) == UpgradeStatus.UPGRADE_MUST) {

            showUpgradeMustDialog();

        }

        try {

            if (!prefs.isRemoteVideoMode()) {

                if (prefs.getVideoControllers().size() <= 0) {

                    findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);

                } else {

                    // The badge is shown when the video permission is absent, the session level
                    // equals DEFAULT_LEVEL (80), or the permission is neither "0" nor "3";
                    // otherwise its visibility is left as it was.
                    if (pttManager.getVideoPermission() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL

                            || (pttManager.getVideoPermission() != null && !pttManager.getVideoPermission().equals("0") && !pttManager.getVideoPermission().equals("3"))) {

                        findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);

                    }

                }

            } else {

                if (prefs.getRemoteVideoControllers().size() <= 0) {

                    findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);

                } else {

                    if (pttManager.getVideoPermission() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL

                            || (pttManager.getVideoPermission() != null && !pttManager.getVideoPermission().equals("0") && !pttManager.getVideoPermission().equals("3"))) {

                        findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        try {

            boolean isLockDevice;

            // isDeviceLocked is available only from API 22, so older releases rely on the keyguard
            // state alone.
            if (Build.VERSION.SDK_INT >= 22) {

                isLockDevice = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();

            } else {

                isLockDevice = keyguardManager.isKeyguardLocked();

            }


            // A locked-drawer preference wins over the device lock state; the drawers are only
            // unlocked when neither applies.
            if (prefs.isDrawerLocked()) {

                drawerLayout.requestDisallowInterceptTouchEvent(true);

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            } else {

                if (!isLockDevice) {

                    drawerLayout.requestDisallowInterceptTouchEvent(false);

                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                } else {

                    drawerLayout.requestDisallowInterceptTouchEvent(true);

                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        onBluetoothStatusChanged(networkManager.getBluetoothStatus());

        try {

            FileNode fileNode = prefs.getFileNode();

            if (fileNode != null) {

                ProPttChannel pttFile = fileNode.meta;

                if (pttFile != null) {

                    if (pttFile.getCurrentUser() == null) {

                        lockButton.setVisibility(View.INVISIBLE);

                    }


                } else {

                    lockButton.setVisibility(View.INVISIBLE);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }


        ProPttChannel channel = null;

        try {

            channel = prefs.getForegroundChannel();

            if (channel != null) {

                // A normal lock status of 4 turns proximity mode on; unregistering first keeps the
                // listener from being registered twice across repeated resumes.
                if (channel.getNormalLockStatus() == 4) {

                    prefs.setProximityMode(true);

                    // Re-register the proximity sensor listener

                    sensorManager.unregisterListener(sensorListener);

                    sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        if (channel != null) {

            try {

                // These compare string references, not content, so an empty alias built elsewhere
                // may still pass this check.
                if (channel.getChannelAlias() != "") {

                    onChannelChanged(channel, channel.getChannelAlias());

                }

                if (channel.getChannelSubtitle() != "") {

                    showAlertMessage(channel, channel.getChannelSubtitle());

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

            try {

                channel.setLockListener(this);

                if (ActivityTracker.getInstance().getCurrentActivity() instanceof FullMapActivity) {

                    showForegroundChannelInfo(channel);

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

            try {

                if (currentMode != channel.getSlotType()) {

                    onSlotChanged(channel.getSlotType());

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        try {

            if (prefs.getChannelsBySlot().size() != 0) {

                // Slots 0 to 3 are scanned; a non-blank alias takes precedence over the subtitle,
                // and a channel with both blank gets no update.
                for (int i = 0; i < 4; i++) {

                    if (prefs.getChannelAt(i) != null) {

                        if (!prefs.getChannelAt(i).getChannelAlias().trim().equals("")) {

                            updateSlotUrgentUi(prefs.getChannelAt(i));

                        } else if (!(prefs.getChannelAt(i).getChannelSubtitle()).trim().equals("")) {

                            updateCtrlButtons(prefs.getChannelAt(i));

                        }

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Returning to the foreground drops the service binding and stops the floating window.
        unbindPttService();

        stopService(new Intent(getApplicationContext(), FloatWindow.class));

        updatePttBadge();

        updateChatBadge();

        try {

            // Before a channel is chosen, a LOW location sensitivity is raised to MEDIUM, passed
            // on to the network manager as 1; below Android M location sending is switched on
            // directly.
            if (channelSelected == false) {

                if (networkManager.getLocationEnabled()) {

                    if (userInfo.getLocationSensitivity() == PttPreferences.LocationSensitivity.LOW) {

                        userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.MEDIUM);

                        networkManager.setLocationSensitivity(1);

                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                        userInfo.setSendLocation(true);

                        networkManager.setUseLocation(true);

                    } else {

                        updateLocationSetting();

                    }

                }

            } else {

                updateLocationSetting();

            }

            coverSpeakerButton.setEnabled(userInfo.isShowSpeakerPhoneIcon());

            // The contacts button and the speaker icon share a place, so exactly one of them is
            // visible.
            if (userInfo.isShowSpeakerPhoneIcon()) {

                contactsButton.setVisibility(View.GONE);

            } else {

                contactsButton.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        if (callbackHandler != null) {

            callbackHandler.requestStop();

        }


        // A new monitor is created on every resume after the previous one is asked to stop, so at
        // most one thread should be polling while the activity is in the foreground.
        callbackHandler = new LatencyMonitor();

        callbackHandler.start();


        ExternalSolutionManager.getInstance().onAttach(MainActivity.this);

    }


    @Override

    protected void onStart() {

        super.onStart();

        try {

            if (!ProPttClient.getInstance2(getApplicationContext()).isMuted()) {

                if (dialogFragment == null)

                    showStartupDialog();

            }

            if (prefs != null) {

                String language = prefs.getSessionRepository().getLanguage();

                // Tags such as "zh-Hans-CN" are not plain language codes, so the Chinese and
                // Brazilian Portuguese variants are mapped explicitly; any other value is used as
                // the language as-is.
                Locale locale = new Locale(language);

                if (language.equals("zh-Hans-CN")) {

                    locale = Locale.CHINA;

                } else if (language.equals("zh-Hant-TW")) {

                    locale = Locale.TAIWAN;

                } else if (language.equals("pt-BR")) {

                    locale = new Locale("pt", "BR");

                }


                Locale.setDefault(locale);

                DLog.log(logTag, "onStart Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());


                // From Android N setLocale is used on the current configuration; older releases
                // replace the configuration with one that sets only the locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Configuration configuration = getResources().getConfiguration();

                    configuration.setLocale(locale);

                    getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

                } else {

                    Configuration configuration = new Configuration();

                    configuration.locale = locale;

                    getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

                }


            }

            if (leftDrawer != null) {

                leftDrawer.notifyAdapters();

            }

            ProPttChannel foregroundChannel = prefs.getForegroundChannel();

            if (foregroundChannel != null) {

                // Both buttons mirror the foreground channel's transmit state, with the text
                // colour matching.
                favoriteButton.setSelected(foregroundChannel.isInTransmit());

                callButton.setSelected(foregroundChannel.isInTransmit());

                if (foregroundChannel.isInTransmit()) {

                    callButton.setTextColor(getResources().getColor(R.color.skyblue_color));

                } else {

                    callButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));

                }


            }

        } catch (Exception e) {

            e.getStackTrace();

        }

    }

    @Override

    protected void onStop() {

        super.onStop();

    }

    @Override

    protected void onUserLeaveHint() {

        super.onUserLeaveHint();

        DLog.log(logTag, "onUserLeaveHint");

        try {

            // A set inviteLaunched flag suppresses the stream shutdown exactly once and is then
            // cleared, so the next time the user leaves, recording streams are stopped again.
            if (!inviteLaunched) {

                SparseArray<VideoChannelController> sparseF = prefs.getVideoControllers();

                // Remote video mode switches which controller set is scanned; only controllers
                // that report recording are stopped, and the rest are left running.
                if (prefs.isRemoteVideoMode()) sparseF = prefs.getRemoteVideoControllers();

                for (int i = 0; i < sparseF.size(); i++) {

                    VideoChannelController controller = sparseF.valueAt(i);

                    if (controller.isRecording()) {

                        controller.stopStream();

                    }

                }

            } else inviteLaunched = false;

        } catch (Exception e) {

            e.getStackTrace();

        }

    }

    @Override

    public void onWindowFocusChanged(boolean hasFocus) {

        // The content view's top is read once the window has focus and is passed to
        // saveVolumeLevel; super.onWindowFocusChanged is not called.
        contentTop = contentView.getTop();

        saveVolumeLevel(contentTop);

    }


    // Polls the network latency once a second until stopped.

    class LatencyMonitor extends Thread {

        boolean stopRequested = false;

        public void requestStop() {

            this.stopRequested = true;

        }

        @Override

        public void run() {

            // The loop reads stopRequested, which is not volatile and is written from the UI
            // thread by requestStop, so the loop is not guaranteed to see the change; onPause and
            // onResume rely on it ending, because each resume starts a fresh monitor and only asks
            // the old one to stop.
            while (stopRequested == false) {

                try {

                    long latency = networkManager.getLatency();

                    // A negative latency is skipped, so neither the stored sync time nor the
                    // signal indicator is touched for that second; zero is treated as a valid
                    // reading.
                    if (latency >= 0) {

                        prefs.setLastSyncTime(latency);

                        // This runs on the monitor thread, not the UI thread, so whatever
                        // updateSignalStrength does to views has to be posted by that method
                        // itself.
                        updateSignalStrength(latency);

                    }

                    // The one-second sleep sets the polling rate; an exception thrown anywhere in
                    // the body, including an interrupt here, is swallowed and the loop goes
                    // straight round again without sleeping.
                    Thread.sleep(1000);

                } catch (Exception e) {

                    e.getStackTrace();


                }

            }

        }

    }


}
