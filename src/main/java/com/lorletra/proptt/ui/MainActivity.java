package com.lorletra.proptt.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.AlertPagerAdapter;
import app.data.ChatDatabase2;
import app.data.NoticeDatabase;
import app.model.ProPttChannel;
import app.model.PttNotifier;
import app.model.TalkState;
import app.model2.ClientConfig;
import app.model2.PttPreferences;

import compat.PermissionRequester;
import java.util.ArrayList;
import java.util.Deque;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

    public static String sosType = "sos";
    public static String alertType = "alert";
    public static int DEFAULT_LEVEL = 80;
    private TextView cameraLabel;
    private ImageButton multiPushButton;
    private TextView timeLabel;
    private ImageButton multiToggleButton;
    private TextView distanceLabel;
    private ImageButton coverSpeakerButton;
    private View.OnClickListener slotClickListener;
    private TextView channelNameText;
    private ImageButton coverArrowButton;
    public View contentView;
    private TextView signalLabel;
    private ImageButton coverLockButton;
    private View videoContainer;
    private TextView channelOneLabel;
    private ImageButton muteButton;
    private View chartContainer;
    private ImageView activeIndicator;
    private ImageButton voxButton;
    private ImageView avatarIcon;
    private ImageView bannerIcon;
    private ImageButton lockButton;
    private ImageView helpIcon;
    private ImageView statusIcon;
    private Button callButton;
    private ImageView channelIconView;
    private ImageView pushIconView;
    private Button confirmButton;
    private ImageView alertIcon;
    private ImageView antennaIcon;
    private Button cancelButton;
    private FrameLayout bottomPanel;
    private ImageView callIcon;
    private TextView channelCLabel;
    private ImageView gpsIcon;
    private TextView chatButton;
    private RelativeLayout rootLayout;
    private ImageView statusImage;
    private TextView cameraNameText;
    private RelativeLayout activeLayout;
    private ImageView batteryIcon;
    private TextView headingLabel;
    private RelativeLayout defaultChartLayout;
    private ImageView networkIcon;
    TextView channelOneTitle;
    private int activeChannelIndex;
    private LeftDrawerView leftDrawer;
    private ImageView channelImageView;
    private TextView keyALabel;
    private int retryCount;
    private RightDrawerView rightDrawer;
    private ImageView channelWindow;
    private TextView frequencyLabel;
    private VideoView videoView;
    private ImageView loadingIcon;
    private TextView connectionLabel;
    public int contentTop;
    private VideoView remoteVideoView;
    private ImageView ledOne;
    private LineChart audioVolumeChart;
    private ViewPager viewPager;
    private VideoView localVideoView;
    private ImageView coverOne;
    private LineChart latencyChart;
    private AlertPagerAdapter pagerAdapter;
    private SurfaceView previewSurface;
    private ImageView networkCheckImage;
    private View channelBarLayout;
    private SurfaceView remoteSurface;
    private ImageView ledA;
    private DrawerLayout drawerLayout;
    private ImageView coverA;
    private Intent serviceIntent;
    private PTTService pttService;
    private ImageView ledB;
    private long lastAudioTime;
    private ImageView coverB;
    private int frameCount;
    private ImageView ledC;
    private int lastSampleRate;
    private ClientConfig connectRequest;
    private ImageView coverC;
    public AudioManager audioManager2;
    private String lastUserName;
    private ImageView alertCloseImage;
    private String currentChannelId;
    ImageView idleImage;
    private ObjectAnimator blinkAnimator;
    private ImageView locationPinImage;
    public View contentView2;
    private LinearLayout controlsLayout;
    private ImageView dottedLineImage;
    private View bottomSheetView;
    private LinearLayout channelBox;
    private ImageView videoRecordIcon;
    private float touchCenterX;
    private LinearLayout channelInfoLayout;
    private ImageButton audioButton;
    private float touchDownX;
    FrameLayout containerLayout;
    private ImageButton keyBButton;
    private float dragOffset;
    private FrameLayout loadingFrame;
    private ImageButton contactsButton;
    private Dialog confirmDialog;
    private FrameLayout listContainer;
    private ImageButton backButton;
    private SensorManager sensorManager;
    private FrameLayout alertLayout;
    private ImageButton multiLockButton;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private FrameLayout centerPanel;
    private ImageButton ctrlButtonA;
    private SensorEventListener sensorEventListener;
    private PowerManager.WakeLock wakeLock;
    private FrameLayout channelLayout;
    private ImageButton ctrlButtonB;
    private ProPttChannel activeChannel;
    private FrameLayout videoFrame;
    private ImageButton ctrlButtonC;
    private TalkState talkState;
    private TextView alertLabel;
    private ImageButton slotOneButton;
    private TextView alertDialogContentText;
    private ImageButton cameraButton;
    private float gestureStartX;
    private TextView batteryLabel;
    private ImageButton bluetoothButton;
    private float gestureStartY;
    private TextView modelLabel;
    private ImageButton connectButton;
    private float scrollOffset;
    private TextView channelTitleLabel;
    private ImageButton cameraFlipButton;
    private TextView versionLabel;
    private ImageButton addFriendButton;
    private NoticeDatabase noticeDatabase;
    private TextView callTitleLabel;
    private ImageButton favoriteButton;
    private TextView calleeNameLabel;
    private ImageButton dismissButton;
    private TextView levelLabel;
    private ImageButton settingsButton;
    private TextView rxLabel;
    private ImageButton volumeButton;
    private TextView txLabel;
    private ImageButton sosButton;
    private final float minScale;
    private final float maxScale;
    private final float scaleStep;
    private final float swipeThreshold;
    private final int msgRefresh;
    private final int msgUpdateChart;
    private final int msgUpdateLatency;
    private final int msgUpdateBattery;
    private final int msgUpdateSignal;
    private final int msgShowAlert;
    private final int msgHideAlert;
    private final int msgCameraReady;
    private final int msgConnect;
    private final int msgDisconnect;
    private boolean serviceBound;
    private boolean drawerOpen;
    private boolean chartRunning;
    private double chartMaxY;
    private double chartMaxX;
    public boolean isPlaying;
    private boolean ambientEnabled;
    private float levelScale;
    private float gainLevel;
    private float axisScale;
    private Deque pendingQueue;
    private boolean callActive;
    private float scrollOffsetY;
    private int maxRetries;
    private boolean drawerLocked;
    private boolean channelSelected;
    public boolean inviteLaunched;
    boolean chatOpened;
    private boolean locationPermissionRequested2;
    private float dragStartX;
    private float dragAnchorY;
    private long lastSecondMillis;
    private int frameSizeCurrent;
    private int bufferOffset;
    private long lastLatency;
    private ArrayList channelLog;
    String[] cameraPermissions;
    String[] audioPermissions;
    String[] locationPermissions;
    String[] storagePermissions;
    String[] phonePermissions;
    Handler uiHandler;
    Runnable refreshTask;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener controlClickListener;
    private View.OnTouchListener pttTouchListener;
    private ServiceConnection pttServiceConnection;
    int retryIndex;
    TalkState.Listener talkListener;
    private Handler mainHandler;
    LatencyMonitor latencyMonitor;

    private void updateLocationSetting() {
        try {
            if (networkManager.getLocationEnabled()) {
                // With location turned on, LOW sensitivity is raised to MEDIUM. The value 1 passed
                // to networkManager is kept in step with that MEDIUM setting.
                if (RootActivity.userInfo.getLocationSensitivity() == PttPreferences.LocationSensitivity.LOW) {
                    RootActivity.userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.MEDIUM);
                    networkManager.setLocationSensitivity(1);
                }
                if (!RootActivity.userInfo.isLocationPermissionChecked()) {
                    if (Build.VERSION.SDK_INT >= 30) {// android 11
                        // The permission prompt is attempted at most once per activity instance.
                        // This guard stops repeated calls from stacking permission dialogs while
                        // one is pending.
                        if (this.locationPermissionRequested2) {
                            return;
                        }
                        this.locationPermissionRequested2 = true;
                        int finePermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
                        int coarsePermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
                        int backgroundPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION");
                        // A check result of 0 is PERMISSION_GRANTED. If any of fine, coarse or
                        // background location is missing, all three are requested together under
                        // request code 5004. Location use is enabled later, after the result
                        // arrives, not here.
                        if (finePermission != 0 || coarsePermission != 0 || backgroundPermission != 0) {
                            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};
                            PermissionRequester.requestPermissions(this, permissions, 5004);
                            return;
                        }

                        RootActivity.userInfo.setLocationPermissionChecked(true);
                        RootActivity.networkManager.setUseLocation(true);
                    } else if (Build.VERSION.SDK_INT >= 23) {// android 6
                        if (this.locationPermissionRequested2) {
                            return;
                        }
                        this.locationPermissionRequested2 = true;

                        int finePermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
                        int coarsePermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
                        if (finePermission != 0 || coarsePermission != 0) {
                            // Only the missing permissions are requested. Both share request code
                            // 5004, so the result handler cannot tell from the code which subset
                            // was asked for.
                            if (finePermission != 0 && coarsePermission != 0) {
                                PermissionRequester.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5004);
                            } else if (finePermission != 0) {
                                PermissionRequester.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 5004);
                            } else if (coarsePermission != 0) {
                                PermissionRequester.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 5004);
                            }
                            return;
                        }

                        RootActivity.userInfo.setLocationPermissionChecked(true);
                        RootActivity.networkManager.setUseLocation(true);
                    } else {
                        RootActivity.userInfo.setLocationPermissionChecked(true);
                        RootActivity.networkManager.setUseLocation(true);
                    }
                } else {
                    // Once the permission check has been recorded, the user's own location switch
                    // alone decides whether location is used.
                    if (!RootActivity.userInfo.isLocationUseEnabled()) {
                        RootActivity.networkManager.setUseLocation(false);
                        return;
                    }
                    RootActivity.networkManager.setUseLocation(true);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Mode에 맞춰서 Camera 버튼 설정
     */
    private void updateCameraSelection() {
        try {
            String cameraList = RootActivity.networkManager.getCameraList();
            // split(",") on an empty string returns one empty element, not zero. The length-0
            // branch is reached only for input such as "," or ",,", which splits to an empty
            // array.
            String[] parsedCameraList = cameraList.split(",");

            if (parsedCameraList.length == 0) {// 카메라가 없는거
                cameraNameText.setEnabled(false);
                cameraFlipButton.setEnabled(false);
                cameraButton.setSelected(false);
            } else if (parsedCameraList.length == 1) {
                // With one camera, flipping is disabled. The icon reflects whether that single
                // camera faces the front.
                if (cameraList.contains("CAMERA_FACING_FRONT")) {
                    RootActivity.networkManager.setCamera(parsedCameraList[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);
                    cameraFlipButton.setEnabled(false);
                } else {
                    RootActivity.networkManager.setCamera(parsedCameraList[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);
                    cameraFlipButton.setEnabled(false);
                }

            } else if (!ambientEnabled) {
                RootActivity.networkManager.setCamera(parsedCameraList[0]);
                cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);

            } else {
                RootActivity.networkManager.setCamera(parsedCameraList[1]);
                cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);

            }

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    private void updateChannelSlotIcons() {
        try {
            ArrayList slotStatusList = RootActivity.userInfo.getSlotStatusList();

            for (int i = 0; i < slotStatusList.size(); ++i) {
                String slotStatusText = (String) slotStatusList.get(i);
                DLog.log(this.logTag, "onChannels slotStatus : " + slotStatusText);
                String[] slotStatus = slotStatusText.split(",");

                // Each slot entry is comma-separated. Field 0 is the slot index (0 to 3) and field
                // 2 is the call flag. A malformed entry throws, and the catch below abandons the
                // remaining slots.
                int slotStatusInt = Integer.parseInt(slotStatus[0]);
                boolean slotPttCallStatus = Boolean.parseBoolean(slotStatus[2]);
                switch (slotStatusInt) {
                    case 0:
                        if (slotPttCallStatus) {
                            ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_connect);
                        } else {
                            ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_discon);
                        }
                        break;
                    case 1:
                        if (slotPttCallStatus) {
                            ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_connect);
                        } else {
                            ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_discon);
                        }
                        break;
                    case 2:
                        if (slotPttCallStatus) {
                            ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_connect);
                        } else {
                            ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_discon);
                        }
                        break;
                    // Slot 3 maps to slotOneButton. Elsewhere in this class, channels of type "1"
                    // are also placed in slot 3.
                    case 3:
                        if (slotPttCallStatus) {
                            slotOneButton.setImageResource(R.drawable.selector_ctrl_one_connect);
                        } else {
                            slotOneButton.setImageResource(R.drawable.selector_ctrl_one_discon);
                        }
                        break;
                    default:
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * 유선 헤드셋 연결 여부에 따라 스피커 설정 및 아이콘 갱신
     */
    private void updateAudioRouteIcon() {
        try {
            // A wired headset forces the speaker off, except on the SP9820A model, which always
            // follows the saved speaker preference. The preference defaults to speaker on.
            if (audioManager2.isWiredHeadsetOn() && !Build.MODEL.equals("SP9820A")) {
                coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
                RootActivity.networkManager.setSpeakerPhone(false);
            } else {
                boolean speakerPhone = prefs.getBoolean("KEY_SPEAKER", true);
                RootActivity.networkManager.setSpeakerPhone(speakerPhone);
                // The icon follows the state read back from networkManager, not the preference
                // just written, so the icon stays correct if the request is not applied.
                if (RootActivity.networkManager.isSpeakerPhoneOn()) {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
                } else {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Intent 처리 (알림 명령, NFC)
     */
    private void handleLaunchIntent(Intent intent) {
        try {
            DLog.log(this.logTag, "handleIntent intent : " + intent);
            if (intent != null) {
                int notiId = intent.getIntExtra("notiID", -1);
                DLog.log(this.logTag, "handleIntent notID : " + notiId);
                int commandValue = intent.getIntExtra("Command", -1);
                int channelId = intent.getIntExtra("ChannelID", -1);
                int changeChannelId = intent.getIntExtra("ChangeChannelID", -1);
                DLog.log(this.logTag, "handleIntent iCommand : " + commandValue + " channelID : " + channelId);
                // The notification is removed before the command is read. The removal happens even
                // when the command is unknown or its channel no longer exists.
                PttNotifier.getInstance(this).removeData(notiId);
                if (commandValue != -1) {
                    PttNotifier.NotiCommand command = PttNotifier.NotiCommand.fromOrdinal(commandValue);
                    DLog.log(this.logTag, "handleIntent command : " + command + " notID : " + notiId + " channelID : " + channelId);
                    switch (command) {
                        case showSubscribeChannel:
                        case showInviteChannel:
                        case showInviteChannelOne:
                            // Invite and subscribe commands open the detail screen only if the
                            // channel is still known. An id of -1 or a stale id is ignored.
                            if (channelId != -1) {
                                if (prefs.getChannels().get(channelId) == null) {
                                    break;
                                }

                                Intent detailIntent = new Intent(this, ChannelDetailActivity.class);
                                detailIntent.putExtra("ChannelID", channelId);
                                this.inviteLaunched = true;
                                startActivityForResult(detailIntent, 1012);
                            }
                            break;
                        case showRequestFriends: {
                            Intent friendIntent = new Intent(this, AddFriendActivity.class);
                            this.inviteLaunched = true;
                            startActivityForResult(friendIntent, 1004);
                            break;
                        }
                        case showRequestConnect:
                            this.connectRequest = prefs.getClientConfig();
                            this.connectRequest.setAppKey(prefs.getString("KEY_USER_PASSWORD", ""));
                            this.connectRequest.setAppSecret(prefs.getString("KEY_USER_PLAIN_PASSWORD", ""));
                            break;
                        case showVoicePTT:
                        case showVideoPTT:
                            if (channelId != -1) {
                                ProPttChannel channel = (ProPttChannel) prefs.getChannels().get(channelId);
                                if (channel == null) {
                                    break;
                                }

                                channel.setActive(true);
                                prefs.setCurrentChannel(channel);
                                // Channel type "1" always goes into slot 3. Other channels keep
                                // their own slot.
                                if (channel.getChannelType().equals("1")) {
                                    prefs.setSlotChannel(3, channel);
                                } else {
                                    prefs.setSlotChannel(channel.getSlot(), channel);
                                }

                                // The screen is switched using the channel's own slot, even for
                                // type "1" channels that were just stored in slot 3.
                                this.switchScreenMode(channel.getSlot());
                            }
                            break;
                        default:
                            break;
                        case showChatMessage: {
                            this.chatButton.callOnClick();
                            break;
                        }
                        case showChatMessage11: {
                            String chatRoomId = intent.getStringExtra("ChatRoomID");
                            Intent chatIntent = new Intent(this, ChatActivity.class);
                            chatIntent.putExtra("chatRoomID", chatRoomId);
                            this.startActivityForResult(chatIntent, 1011);
                            break;
                        }
                    }
                } else {
                    if (changeChannelId != -1) {
                        ProPttChannel changeChannel = (ProPttChannel) prefs.getChannels().get(changeChannelId);
                        if (changeChannel != null) {
                            this.switchScreenMode(changeChannel.getSlot());
                        }
                    }

                    this.onPauseHook();
                }

                // NFC tags are read only when the user has NFC login or NFC tagging enabled.
                if (userInfo.usesNfcLogin() || userInfo.usesNfcTag()) {
                    String action = intent.getAction();
                    DLog.log(this.logTag, "handleIntent action : " + action + " intent.getType() : " + intent.getType());
                    Tag tag;
                    if ("android.nfc.action.NDEF_DISCOVERED".equals(action)) {
                        ClientConfig clientConfig = prefs.getClientConfig();
                        clientConfig.setAppKey(prefs.getString("KEY_USER_PASSWORD", ""));
                        clientConfig.setAppSecret(prefs.getString("KEY_USER_PLAIN_PASSWORD", ""));
                        intent.getType();
                        tag = intent.getParcelableExtra("android.nfc.extra.TAG");
                        (new RootActivity.NdefReaderTask()).execute(new Tag[]{tag});
                    } else if ("android.nfc.action.TECH_DISCOVERED".equals(action)) {
                        tag = intent.getParcelableExtra("android.nfc.extra.TAG");
                        // getParcelableExtra may return null here. A null tag throws, and the
                        // outer catch then swallows the error.
                        String[] techList = tag.getTechList();
                        String ndefName = Ndef.class.getName();

                        for (int i = 0; i < techList.length; ++i) {
                            String tech = techList[i];
                            if (ndefName.equals(tech)) {
                                (new RootActivity.NdefReaderTask()).execute(new Tag[]{tag});
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * 읽지 않은 알림 갯수로 SOS 배지 표시
     */
    private void updateSosBadge(int notificationType) {
        try {
            ChatDatabase2 chatDatabase2 = ChatDatabase2.getInstance(this);
            int unreadCount = chatDatabase2.countUnreadType13(notificationType);

            TextView badgeLabel = findViewById(R.id.sos_badge);
            // The badge shows only for counts above one. A single unread item leaves it hidden,
            // the same as zero. Counts past 999 are capped at "999" so the text fits the badge.
            if (unreadCount > 1) {
                badgeLabel.setVisibility(View.VISIBLE);
                // The count is capped at 999 so the text always fits in the badge.
                badgeLabel.setText(unreadCount > 999 ? "999" : Integer.toString(unreadCount));
            } else {
                badgeLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * number를 step의 배수로 반올림하는 함수
     */
    private int roundToStep(double number, double step) {
        // Rounds to the nearest multiple of step, then truncates toward zero. For example, number
        // 87 and step 10 give round(8.7)=9, so the result is 90. A step of 0 makes the division
        // infinite or NaN, and the cast then yields an extreme int or 0 rather than throwing.
        return (int) ((Math.round(number / step)) * step);
    }

    /**
     * 좌우 스와이프로 채널 화면 이동
     */
    private void handleSwipeGesture(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The midpoint is taken from contentView2's width at touch-down. A view that
                    // has not been laid out yet has width 0, so every touch then lands at or right
                    // of the centre.
                    touchCenterX = contentView2.getWidth() / 2;
                    touchDownX = event.getX();
                    DLog.log(logTag, "MotionEvent: ACTION_DOWN");
                    break;
                case MotionEvent.ACTION_MOVE:
                    DLog.log(logTag, "MotionEvent: ACTION_MOVE");
                    break;
                case MotionEvent.ACTION_UP:
                    DLog.log(logTag, "MotionEvent: ACTION_UP");
                    dragOffset = event.getX();
                    // A swipe counts only when the finger crosses the horizontal midpoint captured
                    // on ACTION_DOWN. A drag that stays on one side of the centre does nothing,
                    // whatever its length.
                    if (touchDownX < touchCenterX && dragOffset > touchCenterX) {
                        // A left-to-right swipe steps back one screen and wraps around: mode 0
                        // goes to slotOneButton, 1 to A, 2 to B and 3 to C. This must stay the
                        // inverse of the right-to-left table below, or swiping back and forth will
                        // not return to the same screen.
                        switch (currentMode) {
                            case 0:
                                slotOneButton.performClick();
                                break;
                            case 1:
                                ctrlButtonA.performClick();
                                break;
                            case 2:
                                ctrlButtonB.performClick();
                                break;
                            case 3:
                                ctrlButtonC.performClick();
                                break;
                        }
                    } else if (touchDownX > touchCenterX && dragOffset < touchCenterX) {
                        // A right-to-left swipe steps forward one screen: mode 0 goes to B, 1 to
                        // C, 2 to slotOneButton and 3 to A. Modes outside 0 to 3 fall through with
                        // no action.
                        switch (currentMode) {
                            case 0:
                                ctrlButtonB.performClick();
                                break;
                            case 1:
                                ctrlButtonC.performClick();
                                break;
                            case 2:
                                slotOneButton.performClick();
                                break;
                            case 3:
                                ctrlButtonA.performClick();
                                break;
                        }
                    }
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Background thread that samples network latency about once a second. It stores each sample in
     * prefs and pushes it to updateSignalStrength until requestStop is called.
     * updateSignalStrength runs on this thread, not the UI thread.
     */
    class LatencyMonitor extends Thread {

        /**
         * This flag is written by requestStop on another thread and is not volatile. The loop is
         * therefore not guaranteed to see the change promptly.
         */
        boolean stopRequested = false;

        @Override
        public void run() {
            while (!stopRequested) {

                try {
                    long latency = networkManager.getLatency();

                    // A negative latency is treated as "no measurement". Nothing is stored and the
                    // signal display is left unchanged for that tick.
                    if (latency >= 0L) {
                        prefs.setLatency(latency);
                        updateSignalStrength(latency);
                    }

                    // The monitor polls once per second. An exception skips this sleep, so
                    // repeated failures make the loop spin without pause until requestStop is
                    // called.
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        }

        public void requestStop() {
            stopRequested = true;
        }
    }

}
