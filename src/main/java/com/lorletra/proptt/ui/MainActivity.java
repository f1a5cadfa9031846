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
import app.model2.PTTRepository2;
import app.model2.AppSettings;

import androidx.core.app.ActivityCompat;
import java.util.ArrayList;
import java.util.Deque;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import app.model.VideoChannelController;
import app.model2.UserProfile;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.SensorEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import com.lorletra.propttsdk.utils.Permission;
import app.model.PTTPlayer;
import app.model2.FileNode;
import app.util2.ActivityTracker;
import java.util.Set;
import android.view.LayoutInflater;
import androidx.appcompat.app.AlertDialog;
import com.lorletra.propttsdk.api.PTTClient;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.components.YAxis;
import com.lorletra.proptt.core.ProPTTWidget;
import java.util.Iterator;
import app.util2.MediaUtil;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import app.data.PttDatabase;
import app.util2.FlowManager;
import app.util2.LocationCallback;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import app.model.OneToOneChat;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import app.device.MediaScanner;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import com.lorletra.proptt.R.drawable;
import java.util.ArrayDeque;
import android.database.Cursor;
import android.database.DatabaseUtils;
import java.util.Locale;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import app.device.ExternalSolutionManager;
import app.model.ProPttClient;
import com.lorletra.proptt.service.FloatWindow;

/**
 * Activity that reflects the foreground channel's state in the main window and reacts to channel
 * updates as a ChannelUpdateListener.
 *
 * Main push-to-talk screen. It tracks the selected slot (0=A, 1=B, 2=C, 3=ONE) and redraws the
 * slot, video, vox and multi-talk controls when channels report changes.
 *
 * Main screen; receives channel, user, stream and recording events through RootActivity and the
 * ProPttChannel listener, and moves all view work onto the UI thread.
 *
 * Main screen. It reacts to results from child screens and to SDK callbacks, and keeps the
 * drawers, badges, video views and bottom-bar buttons in step with the foreground channel.
 *
 * Main screen: wires the bottom buttons, hardware keys, drawers and session callbacks, and
 * refreshes them when the channel list, member list or connection state changes.
 */
public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

    public static String sosType = "sos";
    public static String alertType = "alert";
    /**
     * Account level treated like the presenter when deciding whether push and toggle buttons are
     * usable; it is public and not final, so changing it changes that check everywhere.
     *
     * Account level that grants multi-talk controls on channels the user does not own.
     *
     * Session users whose level equals this value may change push locks on channels they do not own.
     *
     * User level compared against the session's user level. An equal level unlocks multi
     * push/toggle and the video share badge regardless of channel ownership.
     */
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

    // video view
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

    // core view
    private DrawerLayout drawerLayout;
    private ImageView coverA;
    private Intent serviceIntent;
    private PTTService pttService;
    private ImageView ledB;
    private long lastAudioTime;
    private ImageView coverB;
    private int frameCount;
    private ImageView ledC;
    private int lastSampleRate = 0;
    private ClientConfig connectRequest;
    private ImageView coverC;
    public AudioManager audioManager2;
    private String lastUserName;
    private ImageView alertCloseImage;

    /**
     * 마스터락 if문 조건 비교용
     */
    private String currentChannelId;
    ImageView idleImage;
    private ObjectAnimator blinkAnimator;
    ImageView locationPinImage;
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
    FrameLayout loadingFrame;
    private ImageButton contactsButton;
    private Dialog confirmDialog;
    private FrameLayout listContainer;
    private ImageButton backButton;
    private SensorManager sensorManager;
    private FrameLayout alertLayout;
    private ImageButton multiLockButton;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private LinearLayout centerPanel;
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

    /**
     * 카메라
     */
    private ImageButton cameraButton;
    private float gestureStartX;
    private TextView batteryLabel;
    private ImageButton bluetoothButton;
    private float gestureStartY;
    private TextView modelLabel;
    private ImageButton connectButton;
    private float scrollOffset;
    private TextView channelTitleLabel;

    /**
     * 카메라 전환
     */
    private ImageButton cameraFlipButton;
    private TextView versionLabel;
    private TextView addFriendButton;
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
    private float minScale;
    private float maxScale;
    private float scaleStep;
    private float swipeThreshold;
    private int msgRefresh;
    private int msgUpdateChart;
    private int msgUpdateLatency;
    private int msgUpdateBattery;
    private int msgUpdateSignal;
    private int msgShowAlert;
    private int msgHideAlert;
    private int msgCameraReady;
    private int msgConnect;
    private int msgDisconnect;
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
    private final int maxRetries;
    private boolean drawerLocked;
  private boolean channelSelected = false;

    public boolean inviteLaunched = false;
    boolean chatOpened;
    private boolean locationPermissionRequested2;
    private float dragStartX = 0;
    private float dragAnchorY;
    private long lastSecondMillis = 0;
    private int frameSizeCurrent;
    private int bufferOffset;

    private long lastLatency = 0;
    private ArrayList channelLog;
    String[] cameraPermissions;
    String[] audioPermissions;
    // the second touch area (.3 named it audioPermissions, the permission list's name)
    private View touchEventView2;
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
	private TextView coverInfoText3;
	private TextView coverInfoText4;
	
	private ImageButton pttButton;
	
	private Handler uiHandler2;
    private TextView axisLabelA;
    private TextView middleAxisLabel8k;
    private TextView channelNameText2;
    private View.OnClickListener coverSpeakerClickListener;
    private TextView highResLabel;
    private ImageView statusIcon2;
    private Button muteEmptyButton;
    private FrameLayout networkCheckLayout;
    private RelativeLayout middleChartLayout;
    private TextView broadcastButton;
    private int audioPermissionState;
    private int cameraPermission;
    private TextView menuButton;
    private VideoView videoContainer2;
    private ViewPager pager;
    private SurfaceView localSurface;
    private ImageView channelWindow2;
    private ImageView videoRecordIcon2;
    private ObjectAnimator coverAnimator;
    private float touchStartX;
    private FrameLayout centerPanel2;
    private SensorEventListener sensorListener;
    private PTTPlayer mediaPlayer;
    private float scrollOffsetX;
    private ImageButton audioButton2;
    private float dragDeltaY;
    private TextView rateLabel2;
    private NoticeDatabase badgeState;
    private TextView coverMasterLocationText;
    private ImageButton bluetoothButtonB;
    private TextView text32kLabel;
    private ImageButton bluetoothButtonButton;
    private TextView text24kLabel;
    private ImageButton volumeUpButton;
    private TextView axisLabelB;
    private float chartScale;
    private int chartMaxEntries;
    private int chartLevel32k;
    private int chartLevel24k;
    private int chartLevel16k;
    private int chartLevel8k;
    private int chartLevelMin;
    private double lastNetworkValue;
    private boolean proximityRegistered;
    private boolean chartsInitialized;
    private boolean inviteOpened;
    String[] requiredPermissions;
    String[] optionalPermissions;
    Runnable pendingTask;
    private View.OnClickListener clickListener;
    private View.OnClickListener clickListener2;
    private View.OnTouchListener touchListener;
    PTTPlayer.Listener playerListener;
	public View mainView;
	private View subView;
	private ImageButton optionButton;
	private float scaleValue;
	int stateValue;
	private int bufferSize;

	String[] channelNames;
	String[] cachedMemberIds;
    private Handler uiHandler3;
	private View coverUi;
	private LinearLayout mainUi;
	private FrameLayout container;
	private ImageButton cameraLockButton;
  LatencyMonitor callbackHandler;
	private Intent pendingIntent;
	private int animationDurationMs;
	private boolean mStartsChartRunning;
	private double mChartYMax;
	private double mChartXMax;
	private int mGraphThreadCount;
	private Deque mAudioLevelQueue;
	
	String[] audioPermissions2;
	
	private long mLastSimulationTick;
	private int mGraphLevels;
	private float mAudioLevelSum;
	private float mNeedleProgress;
    private ImageButton recentButton;

    private float lastLevel;
    private final int defaultRequestCode;
    private int defaultTimeout;
    private ImageButton callImageButton;
	private int videoState;
	private ImageView pttIcon;
	private float mDownX;
	private ImageButton videoSourceButton;
	public boolean childActivityLaunched;
	private long lastClickTime;
    private Button btn_vox;
    private TextView channel_A_Textview;
    private TextView textMaxSpeaker;
    private VideoView vidPlay;
    private ImageView channelIcon;
    public View contentView1;
    private ImageButton imgbtn_left;
    private float f;
    private ImageButton ctrl_lock;
    private ImageButton ctrl_one;
    private ImageButton imgbtn_right;
    private ImageButton ctrl_vox;
    private int requestCode;
  private boolean locationPermissionRequested = false;
    String[] permissionsWithLocation;
    String[] requestPermissions;
    String[] audioPermissionsWithLocation;
    String[] cameraPermissionsWithLocation;

	/**
	 * Last status that was handled. It starts at 0, so an initial status of 0 gives no UI update.
	 */
	int bluetoothStatus;
    public static String ALERT_TYPE = "alert";
  private long levelWindowStart;
  private int levelSampleCount;
  private int currentLevel;
  private ImageButton multiPttButton;
  private Sensor sensor;
  private float sensorValue;
  private final float bitrate64000;
  private final float bitrate48000;
  private final float bitrate32000;
  private final float bitrate16000;
  private final int frameSizeLarge;
  private final int frameSizeSmall;
  private final int bufferSize512;
  private final int requestCodeBase;
  private final int requestCodeChat;
  private final int requestCodeMember;
  private final int requestCodeCall;
  private final int requestCodeInvite;
  private boolean opmsOpen;
  private boolean callOn;
  private double finWide;
  private double maxWide;
  private boolean opmsopen;
  private float startPaneX;
  private float paneMoveX;
  private float paneWindX;
  private Deque fakePointQueue;
  private boolean fakePlayer;
  private float tmark;
  private int frameStore;
  boolean activityResumed;
  private float fakePaneStartY1;
  private float peakLevel;
  private ArrayList bufferWaveList;
  String[] basePermissions;
  String[] bluetoothPermissions;
  private View.OnClickListener lockInfoClickListener;
  private View.OnClickListener masterLockInfoClickListener;
  PTTPlayer.Listener mediaPlayerListener;

	private ImageButton speakerButton;
	public View bottomBar;
	private ImageButton talkButton;
	private float touchY;
	private ServiceConnection floatServiceConnection;
  private float bitrate;
  Runnable uiRunnable;
  private long lastTimeMillis;
  private ImageButton drawerButton;
  private TextView broadcastButton2;

    private ImageView indicatorImage;


    private int BUFFER_SIZE;

    String[] menuItems;

    String[] optionItems;

    String[] dialogItems;

    // Names the pieces use for the shared singletons; onCreate points them at RootActivity's.
    private PTTRepository2 repository;
    private PTTRepository2 channelManager;
    private PttPreferences keySettings;
    private ProPttClient voxController;
    private AppSettings deviceSettings;
    private AppSettings serviceOptions;
    private SlotEventHandler slotEventHandler = new SlotEventHandler() {
        @Override
        public void onSlotSelected(int slotType, ProPttChannel channel) {
            DLog.log(logTag, "onSlotSelected slotType : " + slotType);
            connectionHelper.sendSlotChanged(slotType, channel);
        }
    };
    private int chartIndex;
    private int levelTickCount;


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
                            ActivityCompat.requestPermissions(this, permissions, 5004);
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
                                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5004);
                            } else if (finePermission != 0) {
                                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 5004);
                            } else if (coarsePermission != 0) {
                                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 5004);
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
                boolean speakerPhone = prefs.getBooleanPref("KEY_SPEAKER", true);
                RootActivity.networkManager.setSpeakerPhone(speakerPhone);
                // The icon follows the state read back from networkManager, not the preference
                // just written, so the icon stays correct if the request is not applied.
                if (RootActivity.networkManager.isSpeakerPhoneEnabled()) {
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
                            this.connectRequest = prefs.getSessionRepository();
                            this.connectRequest.setAppKey(prefs.getStringPref("KEY_USER_PASSWORD", ""));
                            this.connectRequest.setAppSecret(prefs.getStringPref("KEY_USER_PLAIN_PASSWORD", ""));
                            break;
                        case showVoicePTT:
                        case showVideoPTT:
                            if (channelId != -1) {
                                ProPttChannel channel = prefs.getChannels().get(channelId);
                                if (channel == null) {
                                    break;
                                }

                                channel.setSubscribersFlag(true);
                                prefs.setCurrentChannel(channel);
                                // Channel type "1" always goes into slot 3. Other channels keep
                                // their own slot.
                                if (channel.getChannelType().equals("1")) {
                                    prefs.setChannelAtSlot(3, channel);
                                } else {
                                    prefs.setChannelAtSlot(channel.getSlotType(), channel);
                                }

                                // The screen is switched using the channel's own slot, even for
                                // type "1" channels that were just stored in slot 3.
                                this.switchScreenMode(channel.getSlotType());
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
                        ProPttChannel changeChannel = prefs.getChannels().get(changeChannelId);
                        if (changeChannel != null) {
                            this.switchScreenMode(changeChannel.getSlotType());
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
                        ClientConfig clientConfig = prefs.getSessionRepository();
                        clientConfig.setAppKey(prefs.getStringPref("KEY_USER_PASSWORD", ""));
                        clientConfig.setAppSecret(prefs.getStringPref("KEY_USER_PLAIN_PASSWORD", ""));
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

	private void handleRequestResult(VideoChannelController controller) {
		try {
			prefs.getForegroundChannel();
			if (prefs.isVideoMode()) {
				if (controller == null) {
					return;
				}
				// A type "1" channel is always stored in slot 3 and shown in screen mode 3 before
				// the controller is bound to the view.
				if (controller.getVideoListener().getChannelType().equals("1")) {
					prefs.setChannelAtSlot(3, controller.getVideoListener());
					switchScreenMode(3);
				}
				controller.setPlayView(videoView);
				controller.setPaused(true);
				controller.setForeground(true);
				if (!controller.isRecording()) {
					controller.startStream();
				} else {
					// While recording, the screen mode changes only if the video container is
					// hidden, so a visible layout is not rebuilt.
					if (videoContainer.getVisibility() != View.VISIBLE) {
						int mode = controller.getVideoListener().getSlotType();
						switchScreenMode(mode);
					}
					channelNameText2.setText(controller.getOwnerName());
				}
				// The dialog reference is cleared after dismissing, so a repeated result does not
				// dismiss it a second time.
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (mediaController != null) {
					mediaController = null;
				}
			} else if (controller != null && controller.getChannelType() == 2) {
				if (!controller.isRecording()) {
					if (controller.getVideoListener().getChannelType().equals("1")) {
						prefs.setChannelAtSlot(3, controller.getVideoListener());
						switchScreenMode(3);
					}
					controller.setPlayView(videoView);
					controller.setPaused(true);
					controller.setForeground(true);
					controller.startStream();
				}
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (mediaController != null) {
					mediaController = null;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void showRequestingLock(ProPttChannel channel) {
		try {
			boolean muted = false;
			boolean isMuted;
			showLockedChannelSlot(channel);
			if (prefs.getLastPtt() != null) {
				String targetUser = prefs.getLastPtt().name;
				if (!targetUser.equals("")) {
					// This assumes every non-empty talker id has an entry in the contact map. A
					// missing one ends the method in the catch before any label is updated.
					UserProfile profile = prefs.getContactMap().get(targetUser);
					// The contact's unread count is compared with the session's. A lower count
					// sets isMuted, which makes the urgent icons possible on its own. A higher
					// count sets muted, which cancels the invite-based path only. Equal counts set
					// neither.
					if (profile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
						isMuted = true;
					} else if (profile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
						muted = true;
						isMuted = false;
					} else {
						isMuted = false;
					}
				} else {
					isMuted = false;
				}
			} else {
				isMuted = false;
			}
			// The urgent icons need all of these: a busy handler; the session user being the
			// owner, or invited and not muted, or isMuted; a channel type other than "1"; and
			// userInfo allowing it. Otherwise the plain requesting icons are shown, and
			// multiLockButton's enabled state is left untouched.
			if (channel.isHandlerBusy() && (prefs.getSessionRepository().getName().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(prefs.getSessionRepository().getName()) && !muted) || isMuted) && 
			!channel.getChannelType().equals("1") && userInfo.isAllowed()) {
				coverLockButton.setImageResource(R.drawable.cover_lock_urgent);
				multiLockButton.setImageResource(R.drawable.multi_lock_request_urgent);
				multiLockButton.setEnabled(true);
			} else {
				coverLockButton.setImageResource(R.drawable.cover_lock_requesting);
				multiLockButton.setImageResource(R.drawable.multi_lock_request);
			}
			batteryLabel.setText(getString(R.string.RequestingLock));
			channelNameText2.setText(getString(R.string.RequestingLock));
			activeIndicator.setVisibility(View.GONE);
			channelImageView.setImageBitmap(prefs.getCachedImage(prefs.getSessionRepository().getName(), true));
			channelImageView.setVisibility(View.VISIBLE);
			callIcon.setVisibility(View.GONE);
			coverInfoText3.setText("");
			coverInfoText3.setVisibility(View.GONE);
			channelOneLabel.setVisibility(View.GONE);
			coverInfoText4.setText("");
			coverInfoText4.setVisibility(View.GONE);
			channelOneLabel.setText("");
			cameraLabel.setText("");
			cameraLabel.setVisibility(View.GONE);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void updateCoverState(ProPttChannel channel) {
		try {
			boolean isForeground = channel.isForeground();
			boolean isConnected = channel.isConnected();
			int slotType = channel.getSlotType();
			// Slot types 0 to 2 map to covers A to C, and 3 maps to the "one" cover. Any other
			// value changes nothing.
			switch (slotType) {
			case 0:
				coverA.setImageResource(R.drawable.selector_cover_a);
				ledA.setImageResource(R.drawable.selector_cover_led_a);
				ledA.setSelected(isForeground);
				ctrlButtonA.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_connect);
				} else {
					ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_discon);
				}
				break;
			case 1:
				coverB.setImageResource(R.drawable.selector_cover_b);
				ledB.setImageResource(R.drawable.selector_cover_led_b);
				ledB.setSelected(isForeground);
				ctrlButtonB.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_connect);
				} else {
					ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_discon);
				}
				
				break;
			case 2:
				coverC.setImageResource(R.drawable.selector_cover_c);
				ledC.setImageResource(R.drawable.selector_cover_led_c);
				ledC.setSelected(isForeground);
				ctrlButtonC.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_connect);
				} else {
					ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_discon);
				}
				break;
			case 3:
				coverOne.setImageResource(R.drawable.selector_cover_one);
				ledOne.setImageResource(R.drawable.selector_cover_led_one);
				ledOne.setSelected(isForeground);
				slotOneButton.setSelected(isForeground);
				if (isConnected) {
					slotOneButton.setImageResource(R.drawable.selector_ctrl_one_connect);
				} else {
					slotOneButton.setImageResource(R.drawable.selector_ctrl_one_discon);
				}
				break;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void logAppStart() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The log line reads "Main,Start,<versionName>:<targetSdk>:<sdk version>,<====...".
			// Looking up our own package name is expected to succeed, so only
			// NameNotFoundException is caught.
			logger.log("APP", "Main,Start," + packageInfo.versionName + ":" + getApplicationInfo().targetSdkVersion + ":" + networkManager.getSDKVersion() + ",<====================");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setupWaveChart() {
		try {
			this.audioVolumeChart.setDescription("");
			this.audioVolumeChart.setNoDataText("");
			this.audioVolumeChart.setNoDataTextDescription("");
			this.audioVolumeChart.setTouchEnabled(false);
			this.audioVolumeChart.setDragEnabled(false);
			this.audioVolumeChart.setScaleEnabled(false);
			this.audioVolumeChart.setDrawGridBackground(false);
			this.audioVolumeChart.setPinchZoom(false);
			this.audioVolumeChart.setViewPortOffsets(0.0f, 0.0f, 0.0f, 0.0f);
			this.audioVolumeChart.setBackgroundColor(0);
			this.audioVolumeChart.getLegend().setEnabled(false);
			this.audioVolumeChart.getXAxis().setEnabled(false);
			YAxis yAxis = this.audioVolumeChart.getAxisLeft();
			yAxis.setStartAtZero(true);
			// The bounds 100 and -100 are symmetric because appendWaveSample draws every sample
			// mirrored below zero.
			yAxis.setAxisMaxValue(100.0f);
			yAxis.setAxisMinValue(-100.0f);
			yAxis.setDrawGridLines(false);
			yAxis.setDrawZeroLine(false);
			yAxis.setDrawTopYLabelEntry(false);
			yAxis.setDrawAxisLine(false);
			yAxis.setDrawLabels(false);
			yAxis.setDrawLimitLinesBehindData(false);
			this.audioVolumeChart.getAxisRight().setEnabled(false);
			LineData lineData = new LineData();
			// The 512 blank x labels give the chart a full empty width before any sample arrives.
			// appendWaveSample scrolls relative to this count.
			for (int i = 0; i < 512; i++) {
				lineData.addXValue("");
			}
			this.audioVolumeChart.setData(lineData);
			this.audioVolumeChart.invalidate();
			this.audioVolumeChart.fitScreen();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupCharts() {
		try {
			setupLevelChart();
			setupWaveChart();

		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private void appendWaveSample(float value, int windowSize) {
		try {
			LineData lineData = this.audioVolumeChart.getData();
			if (lineData != null) {
				ILineDataSet dataSet = lineData.getDataSetByIndex(0);
				// The data set is created on the first sample, because setup adds only blank x
				// labels and no data set.
				if (dataSet == null) {
					dataSet = createChartDataSet(windowSize, false);
					lineData.addDataSet(dataSet);
				}
				// each sample is drawn as a mirrored pair of points
				lineData.addXValue("");
				// Each sample becomes two consecutive points, +value then -value, so the trace is
				// mirrored around zero. The x index is the entry count taken just before each add.
				// With 10 entries, the pair lands at x=10 and x=11.
				lineData.addEntry(new Entry(value, dataSet.getEntryCount()), 0);
				lineData.addXValue("");
				// This must come after the first addEntry so that the mirrored point gets the next
				// index rather than the same one.
				lineData.addEntry(new Entry(-value, dataSet.getEntryCount()), 0);
				this.audioVolumeChart.notifyDataSetChanged();
				this.audioVolumeChart.setVisibleXRangeMaximum(windowSize);
				// This keeps the newest points at the right edge. With the 512 blank labels from
				// setup plus one sample (514 labels) and windowSize 100, the view starts at 514 -
				// 100 + 1 = 415.
				this.audioVolumeChart.moveViewToX(lineData.getXValCount() - windowSize + 1);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupLevelChart() {
		try {
			this.latencyChart.setDescription("");
			this.latencyChart.setNoDataText("");
			this.latencyChart.setNoDataTextDescription("");
			this.latencyChart.setTouchEnabled(false);
			this.latencyChart.setDragEnabled(false);
			this.latencyChart.setScaleEnabled(false);
			this.latencyChart.setDrawGridBackground(false);
			this.latencyChart.setPinchZoom(false);
			this.latencyChart.setViewPortOffsets(0.0f, 0.0f, 0.0f, 0.0f);
			this.latencyChart.setBackgroundColor(0);
			this.latencyChart.setMaxVisibleValueCount(100);
			this.latencyChart.getLegend().setEnabled(false);
			this.latencyChart.getXAxis().setEnabled(false);
			YAxis yAxis = this.latencyChart.getAxisLeft();
			yAxis.setStartAtZero(true);
			yAxis.setAxisMaxValue(100.0f);
			// Unlike the wave chart, this axis is bounded at 100 and 0, since no negative values
			// are paired in here.
			yAxis.setAxisMinValue(0.0f);
			yAxis.setDrawGridLines(false);
			yAxis.setDrawZeroLine(false);
			yAxis.setDrawTopYLabelEntry(false);
			yAxis.setDrawAxisLine(false);
			yAxis.setDrawLabels(false);
			yAxis.setDrawLimitLinesBehindData(false);
			this.latencyChart.getAxisRight().setEnabled(false);

			LineData lineData = new LineData();
			for (int i = 0; i < 512; i++) {
				lineData.addXValue("");
			}
			this.latencyChart.setData(lineData);
			this.latencyChart.invalidate();
			this.latencyChart.fitScreen();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void advanceScroll(int i) {
		// The index moves 8 units per step. For example, i = -2 moves it by -16, and frameCount
		// counts each call.
		activeChannelIndex += (i * 8);
		frameCount++;
	}

    /**
     * Binds this activity to the shared preferences object, looks up every view, and wires their
     * listeners. It must run after the content view is set, because every field here comes from
     * findViewById. It also reads channel, user and network state, so those objects must already
     * exist.
     */
    private void initViews() {
        // Registered before any view is wired, so callbacks that arrive through prefs can already
        // reach this activity.
        prefs.setMainActivity(this);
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

        leftDrawer.activity = this;

        rightDrawer.activity = this;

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
        alertLabel = (TextView) findViewById(R.id.text_tot);
        cameraLabel = (TextView) findViewById(R.id.text_multi_location);
        channelNameText = (TextView) findViewById(R.id.text_channel_name);
        localVideoView = (VideoView) findViewById(R.id.surface_play_video);
        videoContainer2 = (VideoView) findViewById(R.id.surface_play_share_video);
        vidPlay = (VideoView) findViewById(R.id.surface_play_share_video);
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
        touchEventView2 = findViewById(R.id.touch_event_view2);
        videoContainer = findViewById(R.id.layout_video);
        contentView = findViewById(R.id.layout_function);
        channelBarLayout = findViewById(R.id.layout_channel_bar);
        statusIcon2 = (ImageView) findViewById(R.id.img_video_close);
        bannerIcon = (ImageView) findViewById(R.id.img_video_maximize);
        channelWindow2 = (ImageView) findViewById(R.id.img_video_slot_type);
        loadingIcon = (ImageView) findViewById(R.id.img_location);
        activeIndicator = (ImageView) findViewById(R.id.img_video_sender);
        avatarIcon = (ImageView) findViewById(R.id.img_ver_play);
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
        if (currentChannel != null && currentChannel.isShareLocations()) {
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
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoControllers().get(currentChannel.getChannelId());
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
                                            if (pttManager.getVideoPermission() == null || (pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1"))) {
                                                cameraButton.setEnabled(true);
                                            }

                                            if (prefs.isVideoMode()) {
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
                            if (pttManager.getVideoPermission() == null || (pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1"))) {
                                cameraButton.setEnabled(true);
                            }

                            if (prefs.isVideoMode()) {
                                audioButton2.setSelected(false);
                                cameraButton.setSelected(true);
                            } else {
                                audioButton2.setSelected(true);
                                cameraButton.setSelected(false);
                            }
                            cameraFlipButton.setEnabled(currentChannel.isConnected() && cameraButton.isSelected());
                        }

                    } else {
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoControllers().get(currentChannel.getChannelId());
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
                                            if (pttManager.getVideoPermission() == null || (pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1"))) {
                                                cameraButton.setEnabled(true);
                                            }

                                            if (prefs.isVideoMode()) {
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
                            if (pttManager.getVideoPermission() == null || (pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1"))) {
                                cameraButton.setEnabled(true);
                            }

                            if (prefs.isVideoMode()) {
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
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoControllers().get(currentChannel.getChannelId());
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
                        VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoControllers().get(currentChannel.getChannelId());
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
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 5006);
                            return;
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            inviteLaunched = true;
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
                            return;
                        }
                    }

                    saveRecordedVideo();
                }

            }
        });

        mediaPlayer = new PTTPlayer(this);

        // The initial speaker/headset icon follows the current routing, not a stored preference.
        if (this.networkManager.getSpeakerStatus()) {
            this.coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
        } else {
            this.coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
        }

        coverLockButton.setOnTouchListener(pttTouchListener);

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
                            notifyFloorPossession(prefs.getMediaProfile(), currentChannel, 0);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        if (userInfo.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            requestFloorRelease(prefs.getMediaProfile(), currentChannel, 0);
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

                            updateFloorButtons(prefs.getMediaProfile(), currentChannel, 0);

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
                            refreshPushLocks(prefs.getMediaProfile(), currentChannel, 0);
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
                if (prefs.isPttBlocked()) {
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

                    FileNode fileNode = prefs.getLastPtt();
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
                if (prefs.isPttBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();

                if (currentChannel != null) {

                    // A connected channel is marked as user-disconnected and saved before it is
                    // torn down. Saving it first keeps the slot from being treated as a connection
                    // to restore.
                    if (currentChannel.isConnected()) {

                        currentChannel.setUserDisconnected(true);
                        PttPreferences.getInstance(MainActivity.this).saveSlotStatus(currentChannel.getSlotType(), currentChannel.getChannelId(), false, true, currentChannel.isVoxEnabled(), false);

                        currentChannel.setKeepAlive(false);
                        MainActivity.this.pttService.updateUserName(currentChannel.getChannel(), currentChannel.getUserName());

                        // Channel type "S" is subscribed and unsubscribed instead of connected and
                        // disconnected.
                        if (currentChannel.getChannelType().equals("S")) {
                            currentChannel.unsubscribeChannel();
                        } else {
                            currentChannel.leaveChannel();
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getChannelAlias() != "") {
                                loadingFrame.setVisibility(View.GONE);
                                channelLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getChannelAlias() != "") {
                                alertLayout.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        currentChannel.setKeepAlive(true);
                        PttPreferences.getInstance(MainActivity.this).saveSlotStatus(currentChannel.getSlotType(), currentChannel.getChannelId(), true, true, currentChannel.isVoxEnabled(), true);

                        // Audio for the channel is prepared before the connect or subscribe
                        // starts.
                        prepareChannelAudio();

                        if (currentChannel.getChannelType().equals("S")) {
                            networkManager.subscribePTTChannel(currentChannel.getChannelId());
                        } else {
                            currentChannel.joinChannel();
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getChannelAlias() != "") {
                                loadingFrame.setVisibility(View.VISIBLE);
                                channelLayout.setVisibility(View.GONE);
                            }
                        }

                        if (prefs.getCurrentChannel() != null) {
                            if (prefs.getCurrentChannel().getChannelAlias() != "") {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                    leftDrawer.refreshBuddyList();
                }
            }
        });

        pttButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
                    return;
                }

                // The four slot buttons map to screen modes 0 to 3 in this order.
                switchScreenMode(0);
            }
        });

        ctrlButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
                    return;
                }

                switchScreenMode(1);
            }
        });

        ctrlButtonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
                    return;
                }
                switchScreenMode(2);

            }
        });

        slotOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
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
                    if (currentChannel.getFunction().equals("SOS")) {
                        handleSosButton();
                        return;
                    } else {
                        currentChannel.callFunction();
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    if (currentChannel.getFunction().equals("SOS")) {
                        handleSosButton();
                    } else {
                        currentChannel.callFunction();
                    }
                }
            }
        });

        voxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isPttBlocked()) {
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

                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                prefs.updateMediaProfile();

                updateCameraSelection();

            }

        });
        audioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
                    return;
                }
                if (!audioButton2.isSelected()) {
                    Toast.makeText(MainActivity.this, getString(R.string.SwitchVoicePTTMessage), Toast.LENGTH_SHORT).show();
                }
                cameraButton.setSelected(false);
                cameraFlipButton.setEnabled(false);
                audioButton2.setSelected(true);
                prefs.setVideoMode(false);
                prefs.updateMediaProfile();

            }
        });

        cameraFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.isPttBlocked()) {
                    return;
                }

                switchCamera();

            }
        });

        bluetoothButtonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
                    return;
                }

                // activityResumed works as a busy flag shared by the three Bluetooth buttons. While
                // it is set, taps are ignored. The failure paths below clear it, and message 0 is
                // rescheduled 3000 ms out on every other path.
                if (activityResumed) {
                    return;
                }
                activityResumed = true;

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
                                        MainActivity.this.pttService.getFocusHolder().disconnect();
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
                            activityResumed = false;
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
                            activityResumed = false;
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

                if (prefs.isPttBlocked()) {
                    return;
                }

                if (activityResumed) {
                    return;
                }
                activityResumed = true;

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

                if (prefs.isPttBlocked()) {
                    return;
                }

                if (activityResumed) {
                    return;
                }
                activityResumed = true;

                if (v.isSelected()) {

                    networkManager.disableBluetooth(29);

                    if (networkManager.getBluetoothButtonType() == 4) {
                        if (MainActivity.this.pttService.getFocusHolder() != null) {
                            if (prefs.isBluetoothConnected()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    if (MainActivity.this.pttService.getFocusHolder() != null) {
                                        MainActivity.this.pttService.getFocusHolder().disconnect();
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
                            activityResumed = false;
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    currentChannel.setPlayAudio(!currentChannel.isInTransmit(), true);
                    favoriteButton.setSelected(currentChannel.isInTransmit());
                }
            }
        });

        muteEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isPttBlocked()) {
                    return;
                }

                ProPttChannel currentChannel = prefs.getCurrentChannel();
                if (currentChannel != null) {
                    currentChannel.setPlayAudio(!currentChannel.isInTransmit(), true);
                    muteEmptyButton.setSelected(currentChannel.isInTransmit());

                    // The text colour follows the mute state read back from the channel after the
                    // toggle.
                    if (currentChannel.isInTransmit()) {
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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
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
                    if (prefs.getCurrentChannel().getChannelAlias() != "") {
                        updateCoverInfo(prefs.getCurrentChannel(), prefs.getCurrentChannel().getChannelAlias());
                    }
                    prefs.getCurrentChannel().markPttRead();
                }

                // The SOS frame is closed even when there is no current channel.
                loadingFrame.setVisibility(View.GONE);
                channelLayout.setVisibility(View.VISIBLE);

                updateChatBadge();
            }
        });

        coverInfoText4.setOnClickListener(lockInfoClickListener);
        highResLabel.setOnClickListener(lockInfoClickListener);
        coverMasterLocationText.setOnClickListener(masterLockInfoClickListener);
        distanceLabel.setOnClickListener(masterLockInfoClickListener);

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

                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 5004);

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

                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5004);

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
                if (prefs.isPttBlocked()) {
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
                if (prefs.isPttBlocked()) {
                    return;
                }

                // Speaker routing cannot be changed during a call or while a headset is connected.
                if (prefs.isCallActive() || prefs.isHeadsetConnected()) {
                    return;
                }
                // The new state is read back from AudioManager. The saved setting and the icon
                // reflect what routing actually became, not the requested value.
                networkManager.setSpeakerPhone(!audioManager2.isSpeakerphoneOn());
                prefs.putBooleanPref("KEY_SPEAKER", networkManager.getSpeakerStatus());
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
                if (prefs.isPttBlocked()) {
                    return;
                }

                // The invisible speaker button does nothing when the visible speaker icon is
                // shown.
                if (prefs.isCallActive() || prefs.isHeadsetConnected() || userInfo.isShowSpeakerPhoneIcon()) {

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
                if (prefs.isPttBlocked()) return true;
                handleSwipeGesture(event);
                return true;
            }
        });

        touchEventView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (prefs.isPttBlocked()) return true;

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
                            if (prefs.isLockScreenMode()) {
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
                        prefs.setProximityActive(false);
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

	private void showLevel(int level)
	{
		try {
			frequencyLabel.setText(Integer.toString(level));
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Computes the RMS of a PCM16 buffer and stores it, clamped, in gainLevel.
	 */
	private void updateAudioLevel(byte[] data, int size)
	{
		// RMS (root-mean-square) 値を計算
		int rms = size >> 1;
		double sum = 0;

		for (int i = 0; i < size; i += 2) {
			// Each sample is a little-endian signed 16-bit value built from two bytes; the low
			// byte is masked to stay unsigned, the high byte keeps its sign. Dividing by 32767
			// maps it to about -1..1, e.g. bytes 0xFF,0x7F give 32767 and level 1.0.
			float level = (short)((data[i] & 0xFF) | (data[i + 1] << 8)) / 32767.0f;

			sum += level * level;
		}

		// NaN fails "val < 0", so with dragStartX above 0 it reaches gainLevel unclamped.
		final float val = (float)Math.sqrt(sum / rms);

		// gainLevel is held in 0..1; it is forced to 0 whenever dragStartX is not positive.
		if (dragStartX <= 0 || val < 0) {
			gainLevel = 0;
		}
		else {
			gainLevel = val;
			if (gainLevel > 1) {
				gainLevel = 1;
			}
		}
	}

	/**
	 * Appends the value to data set 0 of the chart and scrolls so that only the last windowSize
	 * points stay in view.
	 */
	private void appendLevelPoint(float value, int windowSize)
	{
		try {
			ChartData data = latencyChart.getData();
			if (data != null) {
				IDataSet set = (ILineDataSet)data.getDataSetByIndex(0);
				if (set == null) {
					set = createChartDataSet(windowSize, true);
					data.addDataSet(set);
				}

				// Zero or negative levels are drawn as 0.01 rather than 0.
				value = (value <= 0.0f) ? 0.01f : value;

				// The label and entry are added twice, so every call adds two points to set 0.
				data.addXValue(Float.toString(value));
				data.addEntry(new Entry(value, set.getEntryCount()), 0);

				data.addXValue(Float.toString(value));
				data.addEntry(new Entry(value, set.getEntryCount()), 0);

				latencyChart.notifyDataSetChanged();
				latencyChart.setVisibleXRangeMaximum(windowSize);

				// Moves the view to the first of the last windowSize x values, e.g. 100 values
				// with a window of 30 start at 70.
				latencyChart.moveViewToX(data.getXValCount() - windowSize + 1);
			}
		}
		catch (Exception ex) {
			ex.getStackTrace();
		}
	}

	/**
	 * Sets the frequency labels, layout visibility and the left-axis scale from the measured
	 * sample rate. The axis maximum is rescaled by the ratio of the new rate to the rate currently
	 * shown in highResLabel, so the label must be updated only after the rescale.
	 */
	private void updateSampleRateUi(ProPttChannel ProPttChannel)
	{
		try {
			if (ProPttChannel.isForeground())	{
				float actualSampleRate = RootActivity.prefs.getActualSampleRate();

				// With no measured rate, only the channel's nominal rate of 16000 or 8000 decides
				// the labels.
				if(actualSampleRate == 0f){
					if(ProPttChannel.getSampleRate() == 16000){
						highResLabel.setText("16k");
						distanceLabel.setText("8k");
						levelScale = 16000f * 2f;
					}
					else{
						highResLabel.setText("8k");
						distanceLabel.setText("4k");
						levelScale = 16000f;
					}

					axisScale = 100f;
				}
				else{
					// The measured rate in kHz, rounded by roundToStep with a step of 8.
					int round = roundToStep(0.001f * actualSampleRate, 8d);

					// Rates up to 18000 use the 8k or 16k layout, and 10000 is the split between
					// the two.
					if (actualSampleRate <= 18000) {
						controlsLayout.setVisibility(View.GONE);
						middleChartLayout.setVisibility(View.GONE);
						defaultChartLayout.setVisibility(View.VISIBLE);

						if (actualSampleRate <= 10000) {
							if (highResLabel.getText().toString().equals("16k")) {
								// Going from 16k down to 8k halves the axis maximum; 24k and 32k
								// scale by 1/3 and 1/4 the same way.
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.5f);
							}
							else if (highResLabel.getText().toString().equals("24k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.33333333f);
							}
							else if (highResLabel.getText().toString().equals("32k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.25f);
							}
							else if (!highResLabel.getText().toString().equals("8k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(100f);
							}

							axisScale = 100f;

							dottedLineImage.setVisibility(View.VISIBLE);
							chartContainer.setVisibility(View.GONE);

							highResLabel.setText("8k");
							distanceLabel.setText("4k");
							levelScale = 16000f;

						}
						else {
							if (highResLabel.getText().toString().equals("8k")) {
								// Going from 8k up to 16k doubles the axis maximum.
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 2f);
								axisScale = 200f;
							}
							else if (highResLabel.getText().toString().equals("24k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.66666667f);
								axisScale = 100f;
							}
							else if (highResLabel.getText().toString().equals("32k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.5f);
								axisScale = 100f;
							}
							else if (!highResLabel.getText().toString().equals("16k")) {
								latencyChart.getAxisLeft().setAxisMaxValue(200f);
								axisScale = 200f;
							}
							else{
								axisScale = 200f;
							}

							dottedLineImage.setVisibility(View.GONE);
							chartContainer.setVisibility(View.VISIBLE);

							highResLabel.setText("16k");
							distanceLabel.setText("8k");
							levelScale = 16000f * 2f;
						}
					}
					else if (actualSampleRate <= 28000) {
						controlsLayout.setVisibility(View.GONE);
						middleChartLayout.setVisibility(View.VISIBLE);
						defaultChartLayout.setVisibility(View.GONE);

						if (highResLabel.getText().toString().equals("8k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 3f);
							axisScale = 300f;
						}
						else if (highResLabel.getText().toString().equals("16k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 1.5f);
							axisScale = 150f;
						}
						else if (highResLabel.getText().toString().equals("32k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * 0.75f);
							axisScale = 75f;
						}
						else if (!highResLabel.getText().toString().equals("24k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(300f);
							axisScale = 300f;
						}
						else{
							axisScale = 300f;
						}

						highResLabel.setText("24k");
						axisLabelA.setText("16k");
						axisLabelB.setText("8k");
						levelScale = 48000f;
					}
					else {
						controlsLayout.setVisibility(View.VISIBLE);
						middleChartLayout.setVisibility(View.GONE);
						defaultChartLayout.setVisibility(View.VISIBLE);

						dottedLineImage.setVisibility(View.GONE);
						chartContainer.setVisibility(View.VISIBLE);

						if (highResLabel.getText().toString().equals("8k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * (round / 8));
							axisScale = round / 8 * 100;
						}
						else if (highResLabel.getText().toString().equals("16k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * (round / 8) / 2f);
							axisScale = round / 8 * 100 / 2;
						}
						else if (highResLabel.getText().toString().equals("24k")) {
							latencyChart.getAxisLeft().setAxisMaxValue(latencyChart.getAxisLeft().getAxisMaximum() * (round / 8) / 3f);
							axisScale = round / 8 * 100 / 3;
						}
						else{
							axisScale = round / 8 * 100;

							if(bufferOffset > 0){
								if(bufferOffset != round){
									latencyChart.getAxisLeft().setAxisMaxValue(round / 8 * 100);
								}
							}
						}

						highResLabel.setText(round + "k");
						// The three lower labels are 3/4, 1/2 and 1/4 of the top rate, e.g. 48k
						// gives 36k, 24k and 12k.
						rateLabel2.setText((int)(0.75f * round) + "k");
						distanceLabel.setText((int)(0.5f * round) + "k");
						headingLabel.setText((int)(round * 0.25f) + "k");
						levelScale = round / 8 * 16000f;

						// Stores the last high-rate value used by the check above.
						bufferOffset = round;
					}
				}
			}
		}
		catch (Exception ex) {
			ex.getStackTrace();
		}
	}

	/**
	 * Asks the user to join the channel at slotIndex in the channel list. A one-to-one channel,
	 * type "1", is shown as [1:1] instead of by name.
	 */
	private void showJoinDialog(String des, final String channelName, final int slotIndex)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(des);

			TextView dialog_content = (TextView)dialogView.findViewById(R.id.dialog_content);
			final ProPttChannel channel = (ProPttChannel)prefs.getChannelList().get(slotIndex);

			if(channel.getChannelType().equals("1")){
				dialog_content.setText("[1:1] " + getString(R.string.AlertChannelJoin2) + '\n' + getString(R.string.AlertChannelJoin));
			}
			else{
				dialog_content.setText("[" + channelName + "] " + getString(R.string.AlertChannelJoin2) + '\n' + getString(R.string.AlertChannelJoin));
			}

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.JOIN));

			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Clicks are ignored while prefs reports busy, and the dialog then stays open.
					if (prefs.isBusy()) {
						return;
					}

					if (channel != null) {
						if (channel.isConnected()) {
							switchScreenMode(channel.getSlotType());
							closeRightDrawer();
						}
						else {
							// A slot type of -1 means the channel has no screen slot yet; it is
							// placed in the first free one of slots 1, 2 and 3, or in slot 0 if
							// slot 0 is empty or every slot is taken.
							if (channel.getSlotType() != -1) {
								prepareChannelSwitch();
								channel.setLocked(true);
								channel.joinChannel();
								switchScreenMode(channel.getSlotType());
							}
							else {
								prepareChannelSwitch();

								channel.setSubscribersFlag(true);
								prefs.setForegroundChannelValue(channel);
								if (prefs.getChannelAt(0) != null) {
									if (prefs.getChannelAt(1) == null) {
										prefs.setChannelAtSlot(1, channel);
										switchScreenMode(1);
									}
									else if (prefs.getChannelAt(2) == null) {
										prefs.setChannelAtSlot(2, channel);
										switchScreenMode(2);
									}
									else if (prefs.getChannelsBySlot().get(3) == null) {
										prefs.setChannelAtSlot(3, channel);
										switchScreenMode(3);
									}
									else {
										prefs.setChannelAtSlot(0, channel);
										switchScreenMode(0);
									}
								}
								else {
									prefs.setChannelAtSlot(0, channel);
									switchScreenMode(0);
								}

								channel.setLocked(true);

								// Channels of type "S" are subscribed through PTTClient instead of
								// joined.
								if (channel.getChannelType().equals("S")) {
									PTTClient.getInstance(MainActivity.this).subscribePTTChannel(channel.getChannelId());
								}
								else {
									channel.joinChannel();
								}
							}
						}
					}

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			builder.setView(dialogView);
			// Only one confirm dialog is kept; any earlier one is dismissed before the new one is
			// stored.
			if (confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			confirmDialog = builder.show();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Switches the buttons, cover and LED of the channel's slot to their alert images. Slot types
	 * outside 0 to 3, including -1, change nothing.
	 */
	private void updateCtrlButtons(ProPttChannel ProPttChannel)
	{
		boolean isComposed = ProPttChannel.isForeground();
		int channelSlotType = ProPttChannel.getSlotType();

		switch (channelSlotType) {

			case 0:
				ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_alert);
				ctrlButtonA.setSelected(isComposed);
				coverA.setImageResource(R.drawable.cover_a_alert);
				ledA.setImageResource(R.drawable.cover_led_alert);
				break;
			case 1:
				ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_alert);
				ctrlButtonB.setSelected(isComposed);
				coverB.setImageResource(R.drawable.cover_b_alert);
				ledB.setImageResource(R.drawable.cover_led_alert);
				break;
			case 2:
				ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_alert);
				ctrlButtonC.setSelected(isComposed);
				coverC.setImageResource(R.drawable.cover_c_alert);
				ledC.setImageResource(R.drawable.cover_led_alert);
				break;
			case 3:
				slotOneButton.setImageResource(R.drawable.selector_ctrl_one_alert);
				slotOneButton.setSelected(isComposed);
				coverOne.setImageResource(R.drawable.cover_one_alert);
				ledOne.setImageResource(R.drawable.cover_led_alert);
				break;

		}
	}

	/**
	 * Confirming sets the play mode to VOIP and shows both multi buttons as off. Each tag holds
	 * the drawable id so the current image can be read back.
	 */
	private void showMasterLockDialog()
	{
		try {
			setDefaultLocale();

			dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(getString(R.string.EnableMasterLockDescription) + '\n' + getString(R.string.EnableMasterLockDescription2));

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.OK));
			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					userInfo.setPlayMode(PttPreferences.PlayMode.VOIP);

					multiPushButton.setImageResource(R.drawable.multi_push_un);
					multiToggleButton.setImageResource(R.drawable.multi_toggle_un);

					multiPushButton.setTag(R.drawable.multi_push_un);
					multiToggleButton.setTag(R.drawable.multi_toggle_un);

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			dialogBuilder.setView(dialogView);
			if (confirmDialog != null) confirmDialog.dismiss();
			confirmDialog = dialogBuilder.show();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Confirming enables the speaker cover button and hides the contacts button.
	 */
	private void showSpeakerDialog()
	{
		try {
			setDefaultLocale();

			dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(getString(R.string.EnableSpeakerDescription) + '\n' + getString(R.string.EnableSpeakerDescription2));

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.OK));
			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					userInfo.setShowSpeakerPhoneIcon(true);
					coverSpeakerButton.setEnabled(true);

					contactsButton.setVisibility(View.GONE);

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			dialogBuilder.setView(dialogView);
			if (confirmDialog != null) confirmDialog.dismiss();
			confirmDialog = dialogBuilder.show();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Maps a Bluetooth state code to button images; codes other than 0, 10, 20, 23 and 29 leave
	 * the buttons as they are.
	 */
	final void updateBluetoothButtons(int state)
	{
		switch(state) {

			case 0:
				try {
					bluetoothButtonButton.setSelected(false);
					bluetoothButtonButton.setEnabled(false);
					bluetoothButtonB.setSelected(false);
					bluetoothButtonB.setEnabled(false);
					backButton.setEnabled(false);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 10:
				try {
					bluetoothButtonButton.setSelected(false);
					bluetoothButtonB.setSelected(false);
					bluetoothButtonButton.setEnabled(true);
					bluetoothButtonB.setEnabled(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					backButton.setSelected(false);
					backButton.setEnabled(true);

					// In state 10 the PB look is shown only for button type 4 with a focus holder,
					// API 21 or newer, and the Bluetooth key enabled; otherwise the plain enabled
					// look set above stays.
					if (RootActivity.networkManager.getBluetoothButtonType() != 4) {
						return;
					}

					if (pttService == null || pttService.getFocusHolder() == null ||
							Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
							!RootActivity.prefs.isBluetoothKeyEnabled()) {
						return;
					}

					bluetoothButtonButton.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_pb);
					backButton.setSelected(true);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 20:
				try {
					bluetoothButtonB.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_hs);
					backButton.setSelected(true);
					coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);

					if (pttService != null && pttService.getFocusHolder() != null &&
							!RootActivity.prefs.isBluetoothKeyEnabled()) {
						bluetoothButtonButton.setSelected(false);
						return;
					}

					// pttService is not null-checked here, but a null reference only throws into
					// the catch below.
					if (RootActivity.networkManager.getBluetoothButtonType() == 4 && pttService.getFocusHolder() != null &&
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
							RootActivity.prefs.isBluetoothKeyEnabled()) {
						backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					}
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 23:
				try {
					bluetoothButtonButton.setSelected(true);
					bluetoothButtonB.setSelected(false);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_pb);
					backButton.setSelected(true);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 29:
				try {
					bluetoothButtonButton.setSelected(true);
					bluetoothButtonB.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					backButton.setSelected(true);
					coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
		}
	}

    private void showForegroundChannelInfo(ProPttChannel channel) {
        DLog.log(logTag, "showForegroundChannelInfo");

        boolean channelConnected;
        if (channel != null) {
            String userName = "";
            String userId = "";

            // Type "1" channels are named after the other party, not the channel. The owner sees
            // the first subscriber, or failing that the first member who is not the current user.
            // Anyone else sees the owner's name.
            if (channel.getChannelType().equals("1")) {
                if (channel.getOwnerId().equals(prefs.getSessionRepository().getName())) {
                    Iterator iterator = channel.getSubscribers().iterator();
                    if (iterator.hasNext()) {
                        userId = (String) iterator.next();
                        // A subscriber id missing from the contact map leaves the name empty.
                        UserProfile contact = prefs.getContactMap().get(userId);
                        if (contact != null) userName = contact.getUserId();
                    } else {
                        // no invited user yet: use the first member other than the current user
                        for (Iterator iterator1 = channel.getMembers().values().iterator(); iterator1.hasNext(); ) {
                            UserProfile member = (UserProfile) iterator1.next();
                            if (member.getName().equals(prefs.getSessionRepository().getName())) {
                                continue;
                            }

                            userId = member.getName();
                            userName = member.getUserId();
                            break;
                        }

                        if (userName.isEmpty()) {
                            userName = channel.getDisplayName();
                        }
                    }

                    DLog.log(logTag, "Invited User ID = " + userId + " Invited User Name = " + userName);
                    // Falls back to the owner name when every lookup above produced an empty name.
                    channelNameText.setText(userName.length() != 0 ? userName : channel.getOwnerName());

                } else {
                    channelNameText.setText(channel.getOwnerName());
                }
            } else {

                // Non-"1" channels only update the title when they are the foreground channel, so
                // updates for background channels leave the title alone.
                if (prefs.getForegroundChannel() != null) {
                    if (channel == prefs.getForegroundChannel()) {
                        channelNameText.setText(channel.getDisplayName());
                    }
                }
            }

            String s = channel.getChannelType();
            byte byte0 = -1;
            // Dispatches on the string's hash code first and confirms with equals, so a code that
            // only shares a hash still falls through to -1. The cases are 80 for "P", 67 for "C",
            // 83 for "S", 70 for "F" and 49 for "1", which are the char values of those one-letter
            // strings.
            switch (s.hashCode()) {
                case 80:
                    if (s.equals("P")) {
                        byte0 = 0;
                    }
                    break;

                case 67:
                    if (s.equals("C")) {
                        byte0 = 1;
                    }
                    break;

                case 83:
                    if (s.equals("S")) {
                        byte0 = 2;
                    }
                    break;

                case 70:
                    if (s.equals("F")) {
                        byte0 = 3;
                    }
                    break;

                case 49:
                    if (s.equals("1")) {
                        byte0 = 4;
                    }
                    break;

                default:
                    break;
            }

            // Any type not listed keeps byte0 at -1 and matches no case, so signalLabel and
            // antennaIcon keep whatever they showed before.
            switch (byte0) {
                case 4:
                    signalLabel.setText("");
                    // The values 0 and 8 are View.VISIBLE and View.GONE.
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_one);
                    break;

                case 3:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_free);
                    break;

                case 2:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_demo);
                    break;

                case 1:
                    if (prefs.getForegroundChannel() != null) {
                        if (channel == prefs.getForegroundChannel()) {
                            // Only the "C" type shows a channel number, and only for the
                            // foreground channel. It always hides the antenna icon.
                            signalLabel.setText(channel.getChannelNo());
                        }
                    }
                    antennaIcon.setVisibility(8);
                    break;

                case 0:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_paid);
                    break;
            }

            alertLabel.setText(channel.getTot() + "");
            batteryIcon.setSelected(channel.getBusyUsers().containsKey(currentChannelId));
            pushIconView.setSelected(channel.isEncrypted());
            gpsIcon.setSelected(channel.isRecordable());
            alertIcon.setSelected(networkManager.getLocationEnabled());

            if (channel.isConnected()) {
                // A null voice permission counts as granted. Only the value "1" grants it
                // otherwise. If neither holds, audioButton keeps its previous enabled state
                // instead of being disabled.
                if (pttManager.getMapOption() == null || pttManager.getMapOption() != null && pttManager.getMapOption().equals("1")) {
                    audioButton.setEnabled(channel.isTalkAllowed());
                }
            } else {
                audioButton.setEnabled(false);
            }

            // The mute and confirm buttons follow the same rule: a null function permission or "1"
            // enables them, and any other value disables them. The whole rule is applied again
            // further down using channelConnected.
            if (channel.getFunction() != null && channel.getFunction().length() != 0 && channel.isConnected()) {
                if (pttManager.getServerUrl() == null) {
                    muteButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.red));
                } else
                    if (pttManager.getServerUrl() != null && pttManager.getServerUrl().equals("1")) {
                        muteButton.setEnabled(true);
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        muteButton.setEnabled(false);
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                    }


            } else {
                muteButton.setEnabled(false);
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
            }

            switch (currentMode) {
                default:
                    break;

                case 0:
                    channelBox.setBackgroundResource(R.drawable.window_box_a);
                    channelIconView.setImageResource(R.drawable.window_ch_a);
                    break;

                case 1:
                    channelBox.setBackgroundResource(R.drawable.window_box_b);
                    channelIconView.setImageResource(R.drawable.window_ch_b);
                    break;

                case 2:
                    channelBox.setBackgroundResource(R.drawable.window_box_c);
                    channelIconView.setImageResource(R.drawable.window_ch_c);
                    break;

                case 3:
                    channelBox.setBackgroundResource(R.drawable.window_box_one);
                    channelIconView.setImageResource(R.drawable.window_ch_one);
                    break;
            }

            channelConnected = channel.isConnected();
            // The multi push and toggle buttons are only touched for the channel owner, or for a
            // user whose gender value equals DEFAULT_LEVEL, and never on type "1" channels. This
            // also requires VOIP play mode with multi-channel enabled. In every other case they
            // keep their previous state.
            if ((prefs.getSessionRepository().getName().equals(channel.getOwnerId()) || (prefs.getSessionRepository().getGender() == DEFAULT_LEVEL))
                    && !channel.getChannelType().equals("1")) {

                if ((userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) && prefs.isMultiChannelEnabled()) {
                    multiPushButton.setEnabled(channelConnected);
                    multiToggleButton.setEnabled(channelConnected);
                }
            }
        } else {
            signalLabel.setText("");
            antennaIcon.setVisibility(8);
            alertLabel.setText("");
            frequencyLabel.setText("");
            channelNameText.setText("");
            pushIconView.setSelected(false);
            batteryIcon.setSelected(false);
            gpsIcon.setSelected(false);
            alertIcon.setSelected(false);
            favoriteButton.setSelected(false);
            muteEmptyButton.setSelected(false);
            muteEmptyButton.setTextColor(getResources().getColor(R.color.disable_text));
            audioButton.setEnabled(false);
            muteButton.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.disable_text));

            channelConnected = false;
        }

        if (userInfo.isCoverMode()) {
            coverSpeakerButton.setEnabled(channelConnected);
            contactsButton.setVisibility(View.GONE);
        } else {
            contactsButton.setVisibility(View.VISIBLE);
        }

        favoriteButton.setEnabled(channelConnected);
        muteEmptyButton.setEnabled(channelConnected);
        muteEmptyButton.setTextColor(channelConnected ? getResources().getColor(R.color.main_bottom_pressed) : getResources().getColor(R.color.disable_text));
        if (pttManager.getVideoPermission() == null || pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1")) {
            cameraButton.setEnabled(channelConnected);
        }

        audioButton2.setEnabled(channelConnected);

        if (channel != null && channel.getFunction() != null && channel.getFunction().length() != 0) {

            if (pttManager.getServerUrl() == null) {
                muteButton.setEnabled(channelConnected);
                confirmButton.setEnabled(channelConnected);

                if (channelConnected)
                    confirmButton.setTextColor(getResources().getColor(R.color.red));
                else
                    confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
            } else
                if (pttManager.getServerUrl() != null && pttManager.getServerUrl().equals("1")) {
                    muteButton.setEnabled(channelConnected);
                    confirmButton.setEnabled(channelConnected);

                    if (channelConnected)
                        confirmButton.setTextColor(getResources().getColor(R.color.red));
                    else
                        confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                } else {
                    muteButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                }


        } else {
            muteButton.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
        }

        // This block runs only when the current user is not in the busy map. For type "1" channels
        // it also needs the lock permission to be null or "1". If the block is skipped, the lock
        // buttons keep their previous state.
        if (channel != null && (channel.getBusyUsers() == null || channel.getBusyUsers() != null && !channel.getBusyUsers().containsKey(prefs.getSessionRepository().getName()))
                && (!channel.getChannelType().equals("1") || pttManager.getEmail() == null || channel.getChannelType().equals("1") && pttManager.getEmail() != null && pttManager.getEmail().equals("1"))) {
            multiLockButton.setEnabled(channelConnected);

            if (channelConnected) {
                if (userInfo.isCoverLocked()) {
                    coverLockButton.setEnabled(false);
                    coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                } else {
                    coverLockButton.setEnabled(true);
                }
            } else {
                coverLockButton.setEnabled(false);
            }
        }

        // Being in the busy map disables all lock and multi controls and swaps in their disabled
        // images. This runs after the block above, so it wins. When channelConnected is true,
        // channel is non-null.
        if (channelConnected && channel.getBusyUsers() != null && channel.getBusyUsers().containsKey(prefs.getSessionRepository().getName())) {
            coverLockButton.setEnabled(false);
            multiLockButton.setEnabled(false);
            multiPushButton.setEnabled(false);
            multiToggleButton.setEnabled(false);

            multiPushButton.setImageResource(R.drawable.multi_push_disable);
            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
            coverLockButton.setImageResource(R.drawable.cover_lock_disable);
            multiLockButton.setImageResource(R.drawable.multi_lock_disable);

        }

        if (channelConnected) {
            if (channel != null) {
                frequencyLabel.setText(channel.getAllowedChannels().size() + "");
                channel.setCameraPreview(localSurface, remoteSurface);
                channel.setPlayView(localVideoView);

                // Lock status 4 with keep-alive shows video, unless the user receives voice only
                // while push-to-talk is active.
                if (channel.getKeepAlive() && channel.getNormalLockStatus() == 4) {

                    if (!userInfo.isReceiveOnlyVoiceWhenPushToTalk()) {

                        DLog.log(logTag, "showForegroundChannelInfo videoPlayView.setVisibility channel.getNormalLockStatus() : " + channel.getNormalLockStatus() + " RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk() : " + userInfo.isReceiveOnlyVoiceWhenPushToTalk());

                        localVideoView.setVisibility(View.VISIBLE);
                    } else {
                        localVideoView.setVisibility(View.GONE);
                    }
                } else {
                    localVideoView.setVisibility(View.GONE);
                }

                latencyChart.setVisibility(View.VISIBLE);
                audioVolumeChart.setVisibility(View.VISIBLE);

                // restart the chart updates while the channel is locked for talking
                if ((channel.getNormalLockStatus() == 4 || channel.getMasterLock() == 4)
                        && userInfo.isAudioGraphEnabled()) {
                    // Charts restart with a cleared queue and x reset to 0 when there is no
                    // keep-alive, or when keep-alive is on but only voice is received. Calling
                    // removeCallbacks before postDelayed means at most one refreshTask is ever
                    // queued.
                    if (channel.getKeepAlive() && userInfo.isReceiveOnlyVoiceWhenPushToTalk() || !channel.getKeepAlive()) {
                        dragStartX = 0.0f;
                        fakePointQueue.clear();

                        uiHandler3.removeCallbacks(refreshTask);
                        uiHandler3.postDelayed(refreshTask, 0);

                    } else {
                        uiHandler3.removeCallbacks(refreshTask);
                        resetChartData();
                    }
                } else {
                    uiHandler3.removeCallbacks(refreshTask);
                    resetChartData();
                }
            }

            connectButton.setImageResource(R.drawable.selector_ch_disconnect);

            // channel is non-null here because channelConnected can only be true in the non-null
            // branch.
            VideoChannelController videoChannelController = (VideoChannelController) prefs.getVideoControllers().get(channel.getChannelId());

            // While a foreground controller is recording, the camera is disabled and the media
            // profile is switched to audio only.
            if (videoChannelController != null && videoChannelController.isForeground() && videoChannelController.isRecording()) {
                cameraButton.setSelected(false);
                cameraButton.setEnabled(false);
                cameraFlipButton.setEnabled(false);
                audioButton2.setSelected(true);
                prefs.setVideoMode(false);
                prefs.updateMediaProfile();

            } else if (prefs.isVideoMode()) {
                audioButton2.setSelected(false);
                cameraButton.setSelected(true);
            } else {
                audioButton2.setSelected(true);
                cameraButton.setSelected(false);
            }

            requestRecordPermissions();

            // The battery optimization exemption is requested only on Android 6 (M) and later,
            // when overlay permission is missing and the server category is 3 or 4.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !MediaUtil.canDrawOverlays(getApplicationContext())) {
                int batteryOptimization = prefs.getServerCategory();
                if (batteryOptimization == 3 || batteryOptimization == 4) {
                    requestIgnoreBatteryOptimization();
                }
            }

        } else {
            // A dash marks a known but disconnected channel, and an empty string means there is no
            // channel at all.
            frequencyLabel.setText(channel == null ? "" : "-");
            connectButton.setImageResource(R.drawable.selector_ch_connect);
            audioButton2.setSelected(false);
            cameraButton.setSelected(false);
            channelBox.setBackgroundResource(R.drawable.window_box_off);
            localVideoView.setVisibility(View.GONE);
            latencyChart.setVisibility(View.INVISIBLE);
            audioVolumeChart.setVisibility(View.INVISIBLE);
        }

        // Flipping the camera is only possible while connected with the camera selected. This runs
        // after all the camera-state changes above.
        cameraFlipButton.setEnabled(channelConnected && cameraButton.isSelected());
        showLockerInfo(channel, prefs.getLockCode());

        if (channel!= null)
        {
            // Tells the home-screen widget which slot and channel this update concerns.
            Intent intent = new Intent(MainActivity.this, ProPTTWidget.class);
            intent.putExtra("SLOT_TYPE", channel.getSlotType());
            intent.putExtra("channelID", channel.getChannelId());
            intent.setAction("action.disable");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
        }

    }

    /**
     * Chooses the camera from the comma-separated list. A single camera is selected and flipping
     * is disabled. With two or more, each call alternates between entries 0 and 1, using
     * ambientEnabled as the toggle. Any exception is swallowed.
     */
    private void switchCamera() {
        try {
            String cameraList = networkManager.getCameraList();

            String[] aCamera = cameraList.split(",");

            // String.split never returns an empty array for a non-null input. An empty list yields
            // [""], so in practice this branch does not run, and an empty list takes the
            // single-camera path.
            if (aCamera.length == 0) {
                cameraNameText.setEnabled(false);
                cameraFlipButton.setEnabled(false);
                cameraButton.setSelected(false);
            } else if (aCamera.length == 1) {
                if (cameraList.contains("CAMERA_FACING_FRONT")) {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);
                    cameraFlipButton.setEnabled(false);
                } else {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);
                    cameraFlipButton.setEnabled(false);
                }
            } else {
                if (ambientEnabled) {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);
                    ambientEnabled = false;
                } else {
                    networkManager.setCamera(aCamera[1]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);
                    ambientEnabled = true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Shows the slot icon for the channel. Type "1" channels always use the slot 3 "one" icon
     * whatever their slot type. Slot types outside 0 to 3 leave both views unchanged.
     */
    private void showLockedChannelSlot(ProPttChannel channel) {
        if (channel != null) {
            try {
                int type = channel.getSlotType();
                if (channel.getChannelType().equals("1")) {
                    type = 3;
                }

                DLog.log(logTag, "showLockedChannelSlot channel.getSlotType() : " + channel.getSlotType());
                switch (type) {
                    case 0:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_a);
                        channelWindow2.setVisibility(View.VISIBLE);
                        channelWindow2.setImageResource(R.drawable.window_ch_a);
                        break;

                    case 1:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_b);
                        channelWindow2.setVisibility(View.VISIBLE);
                        channelWindow2.setImageResource(R.drawable.window_ch_b);
                        break;

                    case 2:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_c);
                        channelWindow2.setVisibility(View.VISIBLE);
                        channelWindow2.setImageResource(R.drawable.window_ch_c);
                        break;

                    case 3:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_one);
                        channelWindow2.setVisibility(View.VISIBLE);
                        channelWindow2.setImageResource(R.drawable.window_ch_one);
                        break;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Maps strength onto bars, with larger values giving fewer bars. For example, 150 gives 4 bars
     * and 1200 gives 1 bar. Values of zero or below are ignored. The update is posted to the UI
     * thread, so it can be called from any thread.
     */
    private void updateSignalStrength(final long strength) {
        if (strength > 0L)
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (strength >= 1000L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_1_bar);
                        } else if (strength >= 500L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_2_bar);
                        } else if (strength >= 200L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_3_bar);
                        } else if (strength >= 100L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_4_bar);
                        } else {
                            networkCheckImage.setImageResource(R.drawable.cellular_5_bar);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
    }

	// Updates the lock buttons, locker labels and video views from the channel's lock and master lock states.
	private void showLockerInfo(ProPttChannel currentChannel, int test) {
		DLog.log(logTag, "showLockerInfo");
		repository.setLockInfoMode(test);
		// Both states default to 0, so a null channel reads as unlocked; only the final else
		// branch is reached in that case, because both checks below need a non-null channel.
		int lockState = 0;
		int masterLockState = 0;

		if (currentChannel != null) {
			lockState = currentChannel.getNormalLockStatus();
			masterLockState = currentChannel.getMasterLock();
		}
		// A channel with flag "1" and fewer than two members cannot be locked; a lock this device
		// already holds (state 3) is released before lock availability is turned off, so the lock
		// state and the disabled buttons agree.
		if (currentChannel != null && currentChannel.getChannelType().equals("1")
				&& currentChannel.getMembers().size() < 2) {
			// Buttons and lock availability are changed only for the foreground channel; a
			// background channel of this kind is left as it is.
			if (currentChannel.isForeground()) {
				coverLockButton.setImageResource(R.drawable.cover_lock_disable);
				multiLockButton.setImageResource(R.drawable.multi_lock_disable);
				coverLockButton.setEnabled(false);
				multiLockButton.setEnabled(false);
				if (lockState == 3) {
					currentChannel.scheduleUnlock();
				}
				currentChannel.setLockAvailable(false);
			}
		} else if (currentChannel != null && currentChannel.isForeground()) {
			currentChannel.setLockAvailable(true);
			VideoChannelController channelController = (VideoChannelController) repository.getVideoControllers()
					.get(currentChannel.getChannelId());
			String presenterUid = "";
			if (channelController != null) {
				presenterUid = channelController.getOwnerId();
			}

			DLog.log(logTag, "showLockerInfo lockState : " + lockState);
			// The first switch handles the channel's own lock state (3 held by this device, 2
			// requesting, 0 unlocked, 4 logged as locked by someone); the second switch then
			// handles the master lock state and may overwrite the same buttons and labels, so
			// order matters.
			switch (lockState) {
			case 3:
				if (currentChannel.isForeground()) {
					multiPushButton.setEnabled(false);
					multiToggleButton.setEnabled(false);
					multiPushButton.setTag(R.drawable.multi_push_disable);
					multiToggleButton.setTag(R.drawable.multi_toggle_disable);
					multiPushButton.setImageResource(R.drawable.multi_push_disable);
					multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
					lockButton.setVisibility(View.INVISIBLE);
					activeChannel = currentChannel;
					coverLockButton.setImageResource(R.drawable.cover_lock_by_me);
					multiLockButton.setImageResource(R.drawable.multi_lock_by_me);
					showLockedChannelSlot(currentChannel);
					batteryLabel.setTextColor(getResources().getColor(R.color.white));
					batteryLabel.setText(repository.getSessionRepository().getName());
					channelNameText2.setText(repository.getSessionRepository().getName());
					// Compares the stored currentChannelId against the presenter uid from the
					// video controller; when no controller is registered for this channel the uid
					// is empty, so the indicator is hidden unless currentChannelId is itself
					// empty.
					if (this.currentChannelId.equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setVisibility(View.VISIBLE);
					channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getSessionRepository().getUserId(), true));
					if (currentChannel.isVideoLock()) {
						remoteSurface.setVisibility(View.VISIBLE);
					} else {
						remoteSurface.setVisibility(View.GONE);
					}
				}

				DLog.log(logTag, "videoPreview getVisibility : " + remoteSurface.getVisibility()
						+ " videoPlayView getVisibility : " + localVideoView.getVisibility());
				break;
			case 2:
				if (currentChannel.isForeground()) {
					showRequestingLock(currentChannel);
				}
				break;
			case 0:
				// The active channel is dropped only when it is this same channel and its locker
				// uid is currentChannelId, so a lock held on another channel keeps activeChannel
				// set and still drives the caller display below.
				if (activeChannel != null && activeChannel.getChannelId() == currentChannel.getChannelId()
						&& activeChannel.getLockerUid().equals(currentChannelId)) {
					activeChannel = null;
				}
				if (currentChannel.isForeground()) {
					remoteSurface.setVisibility(View.GONE);
					localVideoView.setVisibility(View.GONE);
				}
				callIcon.setVisibility(View.GONE);
				FileNode user = repository.getLastPtt();
				// The proximity listener is released only when the master channel is absent or
				// also unlocked (state 0), because state 4 on the master channel is what registers
				// the listener further down.
				if (repository.getForegroundChannel() == null || repository.getForegroundChannel().getNormalLockStatus() == 0) {
					repository.setProximityActive(false);
					sensorManager.unregisterListener(sensorListener);
				}
				if (currentChannel.getSlotType() == currentMode && currentChannel.isForeground()) {
					if (currentChannel.getBusyUsers() == null || (currentChannel.getBusyUsers() != null
							&& !currentChannel.getBusyUsers().containsKey(repository.getSessionRepository().getUserId()))) {
						if (!currentChannel.getChannelType().equals("1") || pttManager.getEmail() == null
								|| (currentChannel.getChannelType().equals("1") && pttManager.getEmail() != null
										&& pttManager.getEmail().equals("1"))) {
							if (RootActivity.userInfo.isCoverLockDisabled()) {
								coverLockButton.setEnabled(false);
								coverLockButton.setImageResource(R.drawable.cover_lock_disable);
							} else {
								coverLockButton.setEnabled(true);
								coverLockButton.setImageResource(R.drawable.cover_lock_un);
							}
							multiLockButton.setEnabled(true);
							multiLockButton.setImageResource(R.drawable.multi_lock_un);
						}
						if (currentChannel.getChannelType().equals("1") && pttManager.getEmail() != null
								&& pttManager.getEmail().equals("0")) {
							coverLockButton.setImageResource(R.drawable.cover_lock_disable);
							multiLockButton.setImageResource(R.drawable.multi_lock_disable);
						}

						coverInfoText3.setText("");
						channelOneLabel.setText("");
						coverInfoText3.setVisibility(View.GONE);
						channelOneLabel.setVisibility(View.GONE);
					}
				}

				// While this device still holds a lock through activeChannel, and the master lock
				// is not held by this device, the caller area keeps showing this device's own name
				// instead of the last talker.
				if (activeChannel != null && masterLockState != 3) {
					if (activeChannel.getNormalLockStatus() == 3) {
						batteryLabel.setTextColor(getResources().getColor(R.color.white));
						batteryLabel.setText(repository.getSessionRepository().getName());
						if (this.currentChannelId.equals(presenterUid)) {
							activeIndicator.setVisibility(View.VISIBLE);
						} else {
							activeIndicator.setVisibility(View.GONE);
						}
						showLockedChannelSlot(activeChannel);
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getSessionRepository().getUserId(), true));
					} else {
						// With no last talk info the caller area is blanked; otherwise it shows
						// the last talker and their channel slot.
						if (user == null) {
							batteryLabel.setText("");
							networkIcon.setVisibility(View.INVISIBLE);
							channelImageView.setVisibility(View.INVISIBLE);
							lockButton.setVisibility(View.INVISIBLE);
							activeIndicator.setVisibility(View.GONE);
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
							batteryLabel.setText(user.getName());
							if (user.getUid().equals(presenterUid)) {
								activeIndicator.setVisibility(View.VISIBLE);
							} else {
								activeIndicator.setVisibility(View.GONE);
							}
							showLockedChannelSlot(user.getChannel());
							channelImageView.setVisibility(View.VISIBLE);
							channelImageView.setImageBitmap(repository.getProfileBitmap(user.getUid(), true));
							lockButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Caller priority when no own lock applies: a master channel locked by someone
					// first, then the first channel in repository order with state 4, then the
					// last talker.
					ProPttChannel masterChannel = repository.getForegroundChannel();
					if (masterChannel != null && masterChannel.getNormalLockStatus() == 4) {
						// test selects which name is shown: 0 shows the locker name in white, any
						// other value the master locker name in the master-lock colour.
						if (test == 0) {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
							batteryLabel.setText(masterChannel.getLockerName());
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
							batteryLabel.setText(masterChannel.getMasterLockerName());
						}

						activeIndicator.setVisibility(View.GONE);
						showLockedChannelSlot(masterChannel);
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(masterChannel.getLockerUid(), true));
					} else {
						boolean hasChannel = false;
						SparseArray channels = repository.getChannels();
						// Stops at the first channel locked by someone, so with several such
						// channels the one with the lowest SparseArray index is shown.
						for (int i = 0; i < channels.size(); i++) {
							ProPttChannel channel = (ProPttChannel) channels.valueAt(i);
							if (channel.getNormalLockStatus() == 4) {
								if (test == 0) {
									batteryLabel.setTextColor(getResources().getColor(R.color.white));
									batteryLabel.setText(channel.getLockerName());
								} else {
									batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
									batteryLabel.setText(channel.getMasterLockerName());
								}
								if (channel.getLockerUid().equals(presenterUid)) {
									activeIndicator.setVisibility(View.VISIBLE);
								} else {
									activeIndicator.setVisibility(View.GONE);
								}
								showLockedChannelSlot(channel);
								channelImageView.setVisibility(View.VISIBLE);
								channelImageView.setImageBitmap(repository.getProfileBitmap(channel.getLockerUid(), true));
								hasChannel = true;
								break;
							}
						}
						if (!hasChannel) {
							if (user == null) {
								batteryLabel.setText("");
								networkIcon.setVisibility(View.INVISIBLE);
								channelImageView.setVisibility(View.INVISIBLE);
								lockButton.setVisibility(View.INVISIBLE);
								activeIndicator.setVisibility(View.GONE);
							} else {
								// Lock type 0 on the last talk entry uses white text; any other
								// lock type uses the master-lock colour.
								if (user.getLockType() == 0) {
									batteryLabel.setTextColor(getResources().getColor(R.color.white));
								} else {
									batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
								}
								batteryLabel.setText(user.getName());
								if (user.getUid().equals(presenterUid)) {
									activeIndicator.setVisibility(View.VISIBLE);
								} else {
									activeIndicator.setVisibility(View.GONE);
								}
								showLockedChannelSlot(user.getChannel());
								channelImageView.setVisibility(View.VISIBLE);
								channelImageView.setImageBitmap(repository.getProfileBitmap(user.getUid(), true));
								lockButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				// With the cover UI visible, presenter information replaces the active indicator;
				// nothing changes here when the channel has no video controller.
				if (videoContainer.getVisibility() == View.VISIBLE) {
					activeIndicator.setVisibility(View.GONE);
					if (channelController != null) {
						if (repository.isPresenterMode()) {
							channelNameText2.setText(channelController.getOwnerName());
							showChannelWindow(currentChannel);
							activeIndicator.setVisibility(View.VISIBLE);
						} else if (channelController.isVideoShareOpen()) {
							channelNameText2.setText(channelController.getOwnerName());
							showChannelWindow(currentChannel);
							activeIndicator.setVisibility(View.VISIBLE);
						} else {
							channelNameText2.setText(null);
							channelWindow2.setVisibility(View.INVISIBLE);
							activeIndicator.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			case 4:
				DLog.log(logTag, "LOCK_STATE_LOCKED_BY_SOMEONE channel.isRequestLockWhenLocking() : "
						+ currentChannel.isLockAcquired());
				// A pending lock request takes over the display while someone else holds the lock;
				// the locker details below are skipped in that case.
				if (currentChannel.isLockAcquired()) {
					if (currentChannel.isForeground()) {
						showRequestingLock(currentChannel);
					}
				} else {
					lockButton.setVisibility(View.INVISIBLE);
					// The proximity listener is removed before it is registered again so repeated
					// calls never leave two registrations of the same listener.
					if (repository.isProximityEnabled() && repository.getForegroundChannel() != null
							&& repository.getForegroundChannel().getNormalLockStatus() == 4) {
						Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
						// Registration happens only when MainActivity is the current activity, so
						// the sensor is not turned on while another screen is showing.
						if (currentActivity != null && currentActivity instanceof MainActivity) {
							repository.setProximityActive(true);
							sensorManager.unregisterListener(sensorListener);
							sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
						}
					}
					// Locker names, pins and label layout are updated only when this channel is
					// the one currently selected for currentChannelType.
					if (repository.getChannelAt(currentMode) != null
							&& currentChannel.getChannelId() == repository.getChannelAt(currentMode).getChannelId()) {
						String lockerLocation = currentChannel.getLockerLocation().trim();
						String masterLocation = currentChannel.getMasterLockerLocation().trim();
						if (lockerLocation.length() > 0) {
							// A location is expected as two parts split on "|", for example
							// "37.5|127.0"; any other number of parts leaves the pin images and
							// labels as they were.
							String[] data = lockerLocation.split("\\|");
							if (data != null && data.length == 2) {
								coverLockButton.setImageResource(R.drawable.cover_lock_by_other_pin);
								multiLockButton.setImageResource(R.drawable.multi_lock_by_other_pin);
								// The "empty" images replace the pin images only when both this
								// channel and the master channel are locked by someone, the
								// channel is a video reporter with all video allowed, and both
								// locations are non-empty.
								if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
										&& currentChannel.isVideoLock() && lockerLocation.length() > 0
										&& masterLocation.length() > 0) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
								}

								loadingIcon.setVisibility(View.VISIBLE);
								String lat = data[0];
								String lng = data[1];
								// Malformed coordinates throw here
								Double.parseDouble(lat);
								Double.parseDouble(lng);
								// The locker name is underlined through HTML markup; a name
								// containing markup characters is read as markup too.
								Spanned text = Html.fromHtml("<u>" + currentChannel.getLockerName() + "</u>");

								coverInfoText3.setVisibility(View.VISIBLE);
								channelOneLabel.setVisibility(View.VISIBLE);
								coverInfoText3.setText(text);
								channelOneLabel.setText(text);

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								// Margins are fractions of the lock button's measured height;
								// before the first layout pass that height is 0 and every margin
								// is 0. Example: height 200 gives 50, 110 and 70 pixels for the
								// 0.25, 0.55 and 0.35 factors.
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								// When the master locker text is showing, the two text rows are
								// stacked at 0.25 and 0.55 of the height; otherwise both share
								// 0.35.
								if (coverInfoText4.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							}
						} else {
							coverLockButton.setImageResource(R.drawable.cover_lock_by_other);
							multiLockButton.setImageResource(R.drawable.multi_lock_by_other);
							loadingIcon.setVisibility(View.GONE);
							coverInfoText3.setText("");
							coverInfoText3.setVisibility(View.GONE);
							channelOneLabel.setVisibility(View.GONE);
							channelOneLabel.setText("");
							coverInfoText4.setText("");
							coverInfoText4.setVisibility(View.GONE);
							cameraLabel.setText("");
							cameraLabel.setVisibility(View.GONE);
							// The locker name is shown only when the master lock is neither held
							// nor requested by this device and no lock request is pending.
							if (masterLockState != 3 && masterLockState != 2 && !currentChannel.isLockAcquired()) {
								coverInfoText3.setText(currentChannel.getLockerName());
								channelOneLabel.setText(currentChannel.getLockerName());
								channelOneLabel.setVisibility(View.VISIBLE);
								coverInfoText3.setVisibility(View.VISIBLE);
							}

							RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							int lockMeasureHeight = coverLockButton.getMeasuredHeight();
							int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
							if (coverInfoText4.getVisibility() == View.VISIBLE) {
								layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
								layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
								layoutParams3.setMargins(0, 0, 0, 0);
								layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
							} else {
								layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
							}
							coverInfoText3.setLayoutParams(layoutParams1);
							coverInfoText4.setLayoutParams(layoutParams2);
							channelOneLabel.setLayoutParams(layoutParams3);
							cameraLabel.setLayoutParams(layoutParams4);
						}
					}
					showLockedChannelSlot(currentChannel);
					batteryLabel.setTextColor(getResources().getColor(R.color.white));
					batteryLabel.setText(currentChannel.getLockerName());
					channelNameText2.setText(currentChannel.getLockerName());
					if (currentChannel.getLockerUid().equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setImageBitmap(repository.getProfileBitmap(currentChannel.getLockerUid(), true));
					channelImageView.setVisibility(View.VISIBLE);

					DLog.log(logTag, "channel.isForeground() : " + currentChannel.isForeground() + " channel.isVideoLock() : "
							+ currentChannel.isVideoLock() + " RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk() : "
							+ RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk());

					// Foreground only: local video is shown for a video lock unless the preference
					// asks for voice only; in that case the call icon stands in for the video.
					if (currentChannel.isForeground()) {
						remoteSurface.setVisibility(View.GONE);
						if (currentChannel.isVideoLock() && !RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk()) {
							localVideoView.setVisibility(View.VISIBLE);
							callIcon.setVisibility(View.GONE);
						} else {
							localVideoView.setVisibility(View.GONE);
							if (currentChannel.isVideoLock()) {
								callIcon.setVisibility(View.VISIBLE);
							} else {
								callIcon.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			DLog.log(logTag, "showLockerInfo masterLockState : " + masterLockState);
			// Runs after the lock-state switch and uses the same views, so for a given channel the
			// master lock result wins wherever both write to a view.
			switch (masterLockState) {
			case 0:
				// Unlock handling applies only to the selected channel type in the foreground, and
				// only when this account is not in the channel's restricted users.
				if (currentChannel.getSlotType() == currentMode && currentChannel.isForeground()
						&& (currentChannel.getBusyUsers() == null || (currentChannel.getBusyUsers() != null
								&& !currentChannel.getBusyUsers().containsKey(repository.getSessionRepository().getUserId())))) {
					// Lock buttons are enabled unless the channel flag is "1" and the server lock
					// flag is present and not "1"; a missing server flag counts as allowed.
					if (!currentChannel.getChannelType().equals("1") || pttManager.getEmail() == null
							|| (currentChannel.getChannelType().equals("1") && pttManager.getEmail() != null
									&& pttManager.getEmail().equals("1"))) {
						multiLockButton.setEnabled(true);
						if (RootActivity.userInfo.isCoverLockDisabled()) {
							coverLockButton.setEnabled(false);
							coverLockButton.setImageResource(R.drawable.cover_lock_disable);
						} else {
							coverLockButton.setEnabled(true);
						}
					}
					coverInfoText4.setText("");
					cameraLabel.setText("");
					coverInfoText4.setVisibility(View.GONE);
					cameraLabel.setVisibility(View.GONE);

					RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					int lockMeasureHeight = coverLockButton.getMeasuredHeight();
					multiLockButton.getMeasuredHeight();
					String lockerLocation = currentChannel.getLockerLocation().trim();
					// With the locker text showing, its margin is 0.35 of the height when a locker
					// location exists and 0.25 when it does not; without it all margins stay 0.
					if (coverInfoText3.getVisibility() == View.VISIBLE) {
						layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
						if (lockerLocation.length() > 0) {
							layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
						} else {
							layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
						}
					}
					coverInfoText3.setLayoutParams(layoutParams1);
					coverInfoText4.setLayoutParams(layoutParams2);
					channelOneLabel.setLayoutParams(layoutParams3);
					cameraLabel.setLayoutParams(layoutParams4);

					FileNode talkInfo = repository.getLastPtt();
					// The talker colour is only reset when neither this channel nor the master
					// channel is locked.
					if (lockState == 0 && masterLockState == 0 && talkInfo != null) {
						if (talkInfo.getLockType() == 0) {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						}
					}

					// Push and toggle buttons need this account to be the presenter or at
					// DEFAULT_LEVEL; flag "1", PTT turned off, or a held or requested own lock
					// disables them anyway.
					boolean presented = repository.getSessionRepository().getUserId().equals(currentChannel.getOwnerId())
							|| repository.getSessionRepository().getLevel() == DEFAULT_LEVEL;
					if (!presented || currentChannel.getChannelType().equals("1") || !repository.isMultiChannelEnabled()
							|| lockState == 3 || lockState == 2) {
						multiPushButton.setEnabled(false);
						multiToggleButton.setEnabled(false);
						multiPushButton.setTag(R.drawable.multi_push_disable);
						multiToggleButton.setTag(R.drawable.multi_toggle_disable);
						multiPushButton.setImageResource(R.drawable.multi_push_disable);
						multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
					} else {
						multiPushButton.setEnabled(true);
						multiToggleButton.setEnabled(true);
						// Enabled buttons use the "un" images in VOIP play mode and the "d" images
						// in any other mode; the tag always mirrors the image resource.
						if (RootActivity.userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
							multiPushButton.setImageResource(R.drawable.multi_push_un);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
							multiPushButton.setTag(R.drawable.multi_push_un);
							multiToggleButton.setTag(R.drawable.multi_toggle_un);
						} else {
							multiPushButton.setImageResource(R.drawable.multi_push_d);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
							multiPushButton.setTag(R.drawable.multi_push_d);
							multiToggleButton.setTag(R.drawable.multi_toggle_d);
						}
					}
				}
				break;
			case 4:
				if (currentChannel.isLockAcquired()) {
					if (currentChannel.isForeground()) {
						showRequestingLock(currentChannel);
					}
				} else {
					lockButton.setVisibility(View.INVISIBLE);
					if (repository.isProximityEnabled() && repository.getForegroundChannel() != null
							&& repository.getForegroundChannel().getNormalLockStatus() == 4) {
						Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
						if (currentActivity != null && currentActivity instanceof MainActivity) {
							repository.setProximityActive(true);
							sensorManager.unregisterListener(sensorListener);
							sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
						}
					}
					if (repository.getChannelAt(currentMode) != null
							&& currentChannel.getChannelId() == repository.getChannelAt(currentMode).getChannelId()) {
						String masterLocation = currentChannel.getMasterLockerLocation().trim();
						// The master locker location is used only when this device does not hold
						// the channel lock; otherwise the channel's own locker location decides
						// below.
						if (lockState != 3 && masterLocation.length() > 0) {
							if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
									&& currentChannel.isVideoLock()) {
								coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
								multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
							}

							String[] data = masterLocation.split("\\|");
							if (data != null && data.length == 2) {
								// Pin images on the "un" buttons are used only for a channel that
								// is not a video reporter and allows all video.
								if (!currentChannel.isVideoReporter() && currentChannel.isVideoLock()) {
									coverLockButton.setImageResource(R.drawable.cover_lock_un_pin);
									multiLockButton.setImageResource(R.drawable.multi_lock_un_pin);
								}
								loadingIcon.setVisibility(View.VISIBLE);
								String lat = data[0];
								String lng = data[1];
								// Malformed coordinates throw here
								Double.parseDouble(lat);
								Double.parseDouble(lng);
								Spanned text = Html.fromHtml("<u>" + currentChannel.getMasterLockerName() + "</u>");
								// The master locker name is hidden while this device holds or
								// requests its own lock or a lock request is pending.
								if (lockState != 3 && lockState != 2 && !currentChannel.isLockAcquired()) {
									coverInfoText4.setText(text);
									cameraLabel.setText(text);
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);
								}

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								if (coverInfoText3.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							}
						} else {
							String lockerLocation = currentChannel.getLockerLocation().trim();
							// This branch covers: own lock held, non-reporter channel, or no
							// locker location; only a reporter with a locker location gets the
							// pinned layout in the else branch.
							if (lockState == 3 || !currentChannel.isVideoReporter() || lockerLocation.length() <= 0) {
								if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
										&& currentChannel.isVideoLock()) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
								}
								loadingIcon.setVisibility(View.GONE);
								coverInfoText4.setText("");
								cameraLabel.setText("");
								coverInfoText4.setVisibility(View.GONE);
								cameraLabel.setVisibility(View.GONE);
								if (lockState != 3 && lockState != 2 && !currentChannel.isLockAcquired()) {
									coverInfoText4.setText(currentChannel.getMasterLockerName());
									cameraLabel.setText(currentChannel.getMasterLockerName());
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);
								}

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								if (coverInfoText3.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									// Unlike the other layouts, here the second text row uses 0.25
									// of the height when the locker text is hidden.
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							} else {
								String[] data = lockerLocation.split("\\|");
								if (data != null && data.length == 2) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_pin);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_pin);
									if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
											&& currentChannel.isVideoLock() && lockerLocation.length() > 0) {
										coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
										multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
									}

									loadingIcon.setVisibility(View.VISIBLE);
									String lat = data[0];
									String lng = data[1];
									// Malformed coordinates throw here
									Double.parseDouble(lat);
									Double.parseDouble(lng);
									Spanned text = Html.fromHtml("<u>" + currentChannel.getLockerName() + "</u>");

									coverInfoText3.setVisibility(View.VISIBLE);
									channelOneLabel.setVisibility(View.VISIBLE);
									coverInfoText3.setText(text);
									channelOneLabel.setText(text);
									coverInfoText4.setText(currentChannel.getMasterLockerName());
									cameraLabel.setText(currentChannel.getMasterLockerName());
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);

									RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									int lockMeasureHeight = coverLockButton.getMeasuredHeight();
									int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
									if (coverInfoText4.getVisibility() == View.VISIBLE) {
										layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
										layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
										layoutParams3.setMargins(0, 0, 0, 0);
										layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
									} else {
										layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
										layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									}
									coverInfoText3.setLayoutParams(layoutParams1);
									coverInfoText4.setLayoutParams(layoutParams2);
									channelOneLabel.setLayoutParams(layoutParams3);
									cameraLabel.setLayoutParams(layoutParams4);
								}
							}
						}

						// Here the presenter check uses currentChannelId rather than the account
						// uid used in the other branches.
						boolean presented = currentChannelId.equals(currentChannel.getOwnerId())
								|| repository.getSessionRepository().getLevel() == DEFAULT_LEVEL;
						if (presented) {
							multiPushButton.setImageResource(R.drawable.multi_push_lock_by_other);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_lock_by_other);
							multiPushButton.setTag(R.drawable.multi_push_lock_by_other);
							multiToggleButton.setTag(R.drawable.multi_toggle_lock_by_other);
						}
					}
					showLockedChannelSlot(currentChannel);
					// Same test rule as above: 0 shows the locker in white, other values the
					// master locker in the master-lock colour.
					if (test == 0) {
						batteryLabel.setTextColor(getResources().getColor(R.color.white));
						batteryLabel.setText(currentChannel.getLockerName());
						channelNameText2.setText(currentChannel.getLockerName());
					} else {
						batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						batteryLabel.setText(currentChannel.getMasterLockerName());
						channelNameText2.setText(currentChannel.getMasterLockerName());
					}
					if (currentChannel.getLockerUid().equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setImageBitmap(repository.getProfileBitmap(currentChannel.getLockerUid(), true));
					channelImageView.setVisibility(View.VISIBLE);
					DLog.log(logTag, "channel.isForeground() : " + currentChannel.isForeground() + " channel.isVideoLock() : "
							+ currentChannel.isVideoLock() + " RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk() : "
							+ RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk());
					if (currentChannel.isForeground()) {
						remoteSurface.setVisibility(View.GONE);
						if (currentChannel.isVideoLock() && !RootActivity.userInfo.isReceiveOnlyVoiceWhenPushToTalk()) {
							localVideoView.setVisibility(View.VISIBLE);
							callIcon.setVisibility(View.GONE);
						} else {
							localVideoView.setVisibility(View.GONE);
							if (currentChannel.isVideoLock()) {
								callIcon.setVisibility(View.VISIBLE);
							} else {
								callIcon.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// When this device holds the master lock, both lock buttons are disabled; the
				// caller area shows this account unless someone else holds the channel lock.
				if (currentChannel.isForeground()) {
					multiLockButton.setImageResource(R.drawable.multi_lock_disable);
					multiLockButton.setEnabled(false);
					coverLockButton.setImageResource(R.drawable.cover_lock_disable);
					coverLockButton.setEnabled(false);

					if (lockState != 4) {
						lockButton.setVisibility(View.INVISIBLE);
						showLockedChannelSlot(currentChannel);
						batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						batteryLabel.setText(repository.getSessionRepository().getName());
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getSessionRepository().getUserId(), true));
					}

					boolean presented = repository.getSessionRepository().getUserId().equals(currentChannel.getOwnerId())
							|| repository.getSessionRepository().getLevel() == DEFAULT_LEVEL;

					// Lock images on push and toggle appear only for a presenter or DEFAULT_LEVEL
					// account, flag other than "1", VOIP play mode and PTT enabled; otherwise the
					// images set earlier stay.
					if (presented && !currentChannel.getChannelType().equals("1")
							&& RootActivity.userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP && repository.isMultiChannelEnabled()) {
						multiPushButton.setImageResource(R.drawable.multi_push_lock);
						multiPushButton.setTag(R.drawable.multi_push_lock);
						multiToggleButton.setImageResource(R.drawable.multi_toggle_lock);
						multiToggleButton.setTag(R.drawable.multi_toggle_lock);
					}
				}
				break;
			}
		} else {
			// Null or inactive channel: every control is disabled and all caller information is
			// cleared.
			coverLockButton.setImageResource(R.drawable.cover_lock_disable);
			multiLockButton.setImageResource(R.drawable.multi_lock_disable);
			multiPushButton.setImageResource(R.drawable.multi_push_disable);
			multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
			coverLockButton.setEnabled(false);
			multiLockButton.setEnabled(false);
			multiPushButton.setEnabled(false);
			multiToggleButton.setEnabled(false);
			lockButton.setVisibility(View.INVISIBLE);
			coverInfoText3.setText("");
			channelOneLabel.setText("");
			coverInfoText4.setText("");
			cameraLabel.setText("");
			channelOneLabel.setVisibility(View.GONE);
			coverInfoText3.setVisibility(View.GONE);
			coverInfoText4.setVisibility(View.GONE);
			batteryLabel.setText("");
			channelImageView.setVisibility(View.INVISIBLE);
			networkIcon.setVisibility(View.INVISIBLE);
			cameraLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches the slot that matches the channel's slot type (0 to 2 for A to C, 3 for the "one"
	 * slot) to its emergency artwork; selection reflects whether the channel is currently in
	 * emergency. Unknown slot types change nothing.
	 */
	private void updateSlotUrgentUi(ProPttChannel channel) {
		boolean urgent = channel.isForeground();
		switch (channel.getSlotType()) {
			case 0:
				ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_sos);
				ctrlButtonA.setSelected(urgent);
				coverA.setImageResource(R.drawable.cover_a_urgent);
				ledA.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 1:
				ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_sos);
				ctrlButtonB.setSelected(urgent);
				coverB.setImageResource(R.drawable.cover_b_urgent);
				ledB.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 2:
				ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_sos);
				ctrlButtonC.setSelected(urgent);
				coverC.setImageResource(R.drawable.cover_c_urgent);
				ledC.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 3:
				slotOneButton.setImageResource(R.drawable.selector_ctrl_one_sos);
				slotOneButton.setSelected(urgent);
				coverOne.setImageResource(R.drawable.cover_one_urgent);
				ledOne.setImageResource(R.drawable.cover_led_urgent);
				break;
			default:
				break;
		}
	}
	/**
	 * Runs at most once per set of channelSelected, and once on the app's first start (the main
	 * screen that the first sign-in opens finds the user id stored already): both flags are
	 * cleared before the flow starts, so a repeat call does nothing until one is set again.
	 */
	private void showTutorialOnce() {
		if (channelSelected || prefs.isFirstStart()) {
			checkPlayServices();
			channelSelected = false;
			prefs.setFirstStart(false);
			
			FlowManager.getInstance().start(this, new LocationCallback() {
				
				@Override
				public void onComplete() {
					Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// Set before the tutorial is launched so code reacting to the result can tell
					// it was started from here.
					inviteLaunched = true;
					
					startActivityForResult(intent, 1000);
				}
			});

		}

	}
	
	/**
	 * Does nothing for a null channel or a slot type outside 0 to 3; the window is left in its
	 * current visibility in those cases.
	 */
	private void showChannelWindow(ProPttChannel channel) {
		try {
			if (channel == null) return;
			
			DLog.log(logTag, "showVideoChannelSlot channel.getSlotType() : " + channel.getSlotType());
			
			switch (channel.getSlotType()) {
			case 0:
				channelWindow2.setVisibility(View.VISIBLE);
				channelWindow2.setImageResource(R.drawable.window_ch_a);

				break;
			
			case 1:
				channelWindow2.setVisibility(View.VISIBLE);
				channelWindow2.setImageResource(R.drawable.window_ch_b);

				break;
			
			case 2:
				channelWindow2.setVisibility(View.VISIBLE);
				channelWindow2.setImageResource(R.drawable.window_ch_c);

				break;

			case 3:
				channelWindow2.setVisibility(View.VISIBLE);
				channelWindow2.setImageResource(R.drawable.window_ch_one);
				break;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * Latency in milliseconds maps to quality bands with exclusive upper bounds: below 100
	 * highest, below 200 high, below 500 medium, below 1000 low, otherwise lowest. For example 150
	 * ms is high and exactly 500 ms is low.
	 */
	private void showNetworkQuality() {
		try {
			long ms1000 = RootActivity.networkManager.getLatency();
			
			// Zero or a negative latency means no measurement yet, so a loading message is shown
			// instead of a quality rating.
			if (ms1000 > 0) {
				int HighestQuality = 100;
				int HighQuality = 200;
				int MediumQuality = 500;
				int LowQuality = 1000;

				String q = null;
				if (ms1000 < HighestQuality)
				{
					q = getResources().getString(R.string.HighestQuality);
				}
				else if (ms1000 < HighQuality)
				{
					q = getResources().getString(R.string.HighQuality);
				}
				else if (ms1000 < MediumQuality)
				{
					q = getResources().getString(R.string.MediumQuality);
				}
				else if (ms1000 < LowQuality)
				{
					q = getResources().getString(R.string.LowQuality);
				}
				else
				{
					q = getResources().getString(R.string.LowestQuality);
				}
				
				showOkDialogWithContent(getResources().getString(R.string.NetworkQuality) + " - " + q, getResources().getString(R.string.NetworkLatency) + " : " + RootActivity.networkManager.getLatency() + "ms\n" + getResources().getString(R.string.NetworkLatencyDescription), getString(R.string.OK), null);
			}
			else {
				showOkDialog(getResources().getString(R.string.LoadingNetworkQuality), getString(R.string.OK), null);
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * From Android O on, a background start needs startForegroundService, and the service must
	 * then call startForeground promptly; the preference records that this path was taken.
	 */
	private void startPttService() {
		pendingIntent = new Intent(this, PTTService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(pendingIntent);
			RootActivity.prefs.setForegroundStarted(true);
		}
		else {
			startService(pendingIntent);
		}
	}
	private void startVideoRecording(VideoChannelController videoChannelController) {
		if (videoChannelController == null) return;
		try {
			String directoryPath;
			// From Android R on, recordings go to the app-specific external directory, earlier
			// versions use the shared external storage root. Both append the app's short name as a
			// subfolder.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
				directoryPath = getExternalFilesDir(null).getAbsolutePath() + "/" + getString(R.string.app_simple_name);
			}
			else {
				directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_simple_name);
			}
			
			File directory = new File(directoryPath);
			if(!directory.exists())
				directory.mkdirs();
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// The file name is the local timestamp followed by the owner id, e.g.
			// "20240101120000-user1.mp4".
			String fileName = simpleDateFormat.format(new Date(System.currentTimeMillis())) + "-" + videoChannelController.getOwnerId() + ".mp4";
			videoChannelController.openFile(directoryPath + "/" + fileName, fileName, videoChannelController.getChannel().isUseH265());
			
			videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	private void checkUpgradeDialog() {
		try {
			// Upgrade prompts are skipped only when the skip flag is exactly "true"; null or any
			// other value lets the check run.
			if (RootActivity.sessionManager.getSkipUpgrade() == null || RootActivity.sessionManager.getSkipUpgrade() != null && RootActivity.sessionManager.getSkipUpgrade().equals("true") == false) {
				UpgradeLevel us = checkUpgradeType(RootActivity.prefs.getServerConfigObject());
				// The optional dialog also depends on the user's alert setting, while the
				// mandatory one is shown regardless.
				if (us == UpgradeLevel.UPGRADE_SELECT && RootActivity.userInfo.isUpgradeAlertEnabled()) {
					showConfirmDialog(getString(R.string.Upgrade),getString(R.string.UpgradeMessage) + "\n" + getString(R.string.UpgradeMessage2), getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startUpgrade();
						}
					}, null);
				}
				else if (us == UpgradeLevel.UPGRADE_MUST) {
					showMustUpgradeDialog();
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * Must be paired with releaseProximityLock; the lock is acquired without a timeout, so it
	 * stays held until released.
	 */
	private void acquireProximityLock() {
		android.util.Log.v("ProximityActivity", "OFF!");
		try {
			powerManager = ((PowerManager)getSystemService("power"));
			// Level 32 is PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, which turns the screen off
			// while something is near the proximity sensor.
			wakeLock = powerManager.newWakeLock(32, "tag");
			wakeLock.acquire();
		}
		
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * Clears both charts and returns all graph counters and the level queue to their starting
	 * state, with both axis limits reset to 512.
	 */
	private void resetChartData() {
		try {
			audioVolumeChart.clear();
			audioVolumeChart.invalidate();
			latencyChart.clear();
			latencyChart.invalidate();

			resetGraphState();

			mChartXMax = 512 * 1;
			mChartYMax = 512 * 1;

			mLastSimulationTick = 0;
			mStartsChartRunning = false;
			fakePointQueue.clear();
			mAudioLevelSum = 0;
			mGraphThreadCount = 0;
			mNeedleProgress = 0;
			mGraphLevels = 0;
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private void releaseProximityLock() {
		android.util.Log.v("ProximityActivity", "ON!");
		try {
			powerManager = ((PowerManager)getSystemService("power"));
			if (wakeLock != null) {
				wakeLock.release();
			}
			// Cleared even after release so a second call does not release the same lock again.
			wakeLock = null;
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * drawerOpen tracks whether the service is bound here; unbinding happens only when it is set,
	 * which keeps unbindService from being called on a connection that is not bound.
	 */
	private void unbindPttService2() {
		try {
			if (drawerOpen) {
				getApplicationContext().unbindService(pttServiceConnection);
				drawerOpen = false;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Builds a data set of count placeholder entries, each with value -1 at x positions 0 to
	 * count-1, drawn on the left axis in the default color.
	 */
	private LineDataSet createChartDataSet(int count, boolean enabled) {
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < count; i++) {
			entries.add(new Entry(-1, i));
		}
		
		int colorDefault = 0;
		
		LineDataSet set = new LineDataSet(entries, "Dynamic Data");
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		
		// Context.getColor exists from API 23; older versions use the Resources overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			colorDefault = getColor(R.color.default_color);
		} else {
			colorDefault = getResources().getColor(R.color.default_color);
		}
		int color = colorDefault;
		set.setColor(color);
		set.setValueTextSize(0f);
		set.setDrawValues(false);
		set.setCircleRadius(0f);
		set.setDrawCircles(false);
		set.setDrawCubic(false);
		set.setDrawCircleHole(false);
		set.setDrawFilled(enabled);
		set.setFillAlpha(255);
		set.setFillColor(color);
		set.setDrawHighlightIndicators(false);
		set.setDrawHorizontalHighlightIndicator(false);
		set.setDrawVerticalHighlightIndicator(false);

		return set;
	}
	
	/**
	 * Each remote config key is acted on only when present. M01 to M03 apply only when the value
	 * is exactly "1". M21 and M22 swap a button for a label and restore the button when the key is
	 * absent; M23 to M26 only apply and never revert.
	 */
	private void applyRemoteConfig() {
		try {
			Map m = RootActivity.prefs.getFeatureFlagMap();
			if (m != null && m.containsKey("M01") && ((String)m.get("M01")).equals("1")) {
				bottomPanel.setVisibility(View.GONE);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm); 
				int screenWidth = dm.widthPixels;
				// Narrow screens, below 400 pixels wide, get 20 pixels of side padding, wider ones
				// get 40.
				if (screenWidth < 400) {
					containerLayout.setPadding(20, 0, 20, 0);
					centerPanel2.setPadding(20, 0, 20, 0);
					listContainer.setPadding(20, 0, 20, 0);
				}
				else {
					containerLayout.setPadding(40, 0, 40, 0);
					centerPanel2.setPadding(40, 0, 40, 0);
					listContainer.setPadding(40, 0, 40, 0);
				}
			}

			if (m != null && m.containsKey("M02") && ((String)m.get("M02")).equals("1")) {
				audioButton2.setVisibility(View.INVISIBLE);
				cameraButton.setVisibility(View.INVISIBLE);
				cameraFlipButton.setVisibility(View.INVISIBLE);
			}
			if (m != null && m.containsKey("M03") && ((String)m.get("M03")).equals("1")) {
				ambientEnabled = false;
				updateCameraSelection();
			}
			if (m != null && m.containsKey("M21")) {
				pttButton.setVisibility(View.GONE);
				keyALabel.setVisibility(View.VISIBLE);
				
				String s = (String)m.get("M21");
				// Label text is cut to 3 characters, e.g. "ALPHA" becomes "ALP"; the later button
				// labels allow 4.
				if (s.length() > 3) {
					s = s.substring(0, 3);
				}
				keyALabel.setText(s);
			}
			else {
				pttButton.setVisibility(View.VISIBLE);
				keyALabel.setVisibility(View.GONE);
			}
			if (m != null && m.containsKey("M22")) {
				keyBButton.setVisibility(View.GONE);
				connectionLabel.setVisibility(View.VISIBLE);
				
				String s = (String)m.get("M22");
				if (s.length() > 3) {
					s = s.substring(0, 3);
				}
				connectionLabel.setText(s);
			}
			else {
				keyBButton.setVisibility(View.VISIBLE);
				connectionLabel.setVisibility(View.GONE);
			}
			if (m != null && m.containsKey("M23")) {
				muteButton.setVisibility(View.INVISIBLE);
				confirmButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M23");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				confirmButton.setText(s);
			}
			if (m != null && m.containsKey("M24")) {
				voxButton.setVisibility(View.INVISIBLE);
				cancelButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M24");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				cancelButton.setText(s);
			}
			if (m != null && m.containsKey("M25")) {
				String s = (String)m.get("M25");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				timeLabel.setText(s);
			}
			if (m != null && m.containsKey("M26")) {
				favoriteButton.setVisibility(View.INVISIBLE);
				muteEmptyButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M26");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				muteEmptyButton.setText(s);
			}

			if (m != null) {
				leftDrawer.updateTabLabels();
				rightDrawer.applyLabels();
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Binding happens only while drawerOpen is false, so repeated calls do not bind twice. It is
	 * paired with unbindPttService2.
	 */
	private void bindPttService() {
		try {
			if (!drawerOpen) {
				// Bound through the application context, so unbindService must use the same
				// context.
				getApplicationContext().bindService(new Intent(getApplicationContext(), PTTService.class), pttServiceConnection, Context.BIND_AUTO_CREATE);
				drawerOpen = true;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	private void requestMediaPermissions() {
		try {
			// A permission state of 0 counts as granted; only the missing permissions are
			// requested, and each combination uses its own request code (5001 both, 5002 audio,
			// 5003 camera) so the result can be told apart.
			if (audioPermissionState != 0 || cameraPermission != 0) {
				String[] permissions = null;

				if ( audioPermissionState != 0 && cameraPermission != 0) {
					permissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
					ActivityCompat.requestPermissions(this, permissions, 5001);
				}
				else if (audioPermissionState != 0 && cameraPermission == 0) {
					permissions = new String[] {Manifest.permission.RECORD_AUDIO};
					ActivityCompat.requestPermissions(this, permissions, 5002);
				}
				else if (audioPermissionState == 0 && cameraPermission != 0) {
					permissions = new String[] {Manifest.permission.CAMERA};
					ActivityCompat.requestPermissions(this, permissions, 5003);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	public UpgradeLevel checkUpgradeType(JSONObject upgradeURLMap) {

		try {

			// Any UpgradeURL other than "store" means no upgrade is offered, whatever the versions
			// say; a missing key falls through to the version checks.
			if (upgradeURLMap.has("UpgradeURL") && !URLDecoder.decode(upgradeURLMap.getString("UpgradeURL")).equals("store")) {
				return UpgradeLevel.UPGRADE_NONE;
			}

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String oldVersion = pInfo.versionName;
			String newMinVerName = null;
			if (upgradeURLMap.has("MinAppVersion")) {
				newMinVerName = upgradeURLMap.getString("MinAppVersion");
			}
			// The recommended version defaults to the minimum, so a map with only MinAppVersion
			// still yields a recommended target to compare against.
			String newVerName = newMinVerName;
			if (upgradeURLMap.has("RecommendAppVersion")) {
				newVerName = upgradeURLMap.getString("RecommendAppVersion");
			}
			String lastNotifiedUpgradeVersion = RootActivity.userInfo.getLastNotifiedUpgradeVersion();
			// Only marks a newer version as available when a previous notification exists and the
			// recommended version is strictly newer than it, e.g. "2.1.0" against "2.0.5".
			if (lastNotifiedUpgradeVersion != null && !lastNotifiedUpgradeVersion.equals("") && newVerName != null && Util.compareVersions(newVerName, lastNotifiedUpgradeVersion) > 0) {
				RootActivity.userInfo.setNewVersionAvailable(true);
			}
			// A minimum above the installed version forces the upgrade; this is checked before the
			// recommended version so UPGRADE_MUST wins when both apply.
			if (newMinVerName != null && Util.compareVersions(newMinVerName, oldVersion) > 0) {
				return UpgradeLevel.UPGRADE_MUST;
			}
			if (newVerName != null && Util.compareVersions(oldVersion, newVerName) < 0) {
				return UpgradeLevel.UPGRADE_SELECT;
			}
		}
		catch (Exception e) {
		}

		return UpgradeLevel.UPGRADE_NONE;
	}
 
	/**
	 * 좌측 패널이 열려 있는지 반환
	 */
	public boolean isLeftDrawerOpen() {
		if (drawerLayout != null) {
			return drawerLayout.isDrawerOpen(leftDrawer);
		}
		return false;
	}

	/**
	 * 상단 로고 이미지 업데이트
	 */
	public void updateTopLogo() {
		try {
			if (statusImage != null) {
				Bitmap bitmap = RootActivity.userInfo.getTopLogoBitmap();
				if (bitmap != null) {
					statusImage.setVisibility(View.GONE);
					helpIcon.setVisibility(View.VISIBLE);
					helpIcon.setImageBitmap(bitmap);
				} else {
					statusImage.setVisibility(View.VISIBLE);
					helpIcon.setVisibility(View.GONE);
					statusImage.setImageResource(R.drawable.top_logo);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * 우측 패널이 열려 있는지 반환
	 */
	public boolean isRightDrawerOpen() {
		if (drawerLayout != null) {
			return drawerLayout.isDrawerOpen(rightDrawer);
		}
		return false;
	}

	@Override
	public void onVideoStreamStarted(VideoChannelController vcc, String path, int audioCodec, int videoCodec) {
		super.onVideoStreamStarted(vcc, path, audioCodec, videoCodec);
	}

	/**
	 * 채팅 버튼 위 배지 업데이트
	 */
	public void updateChatBadge() {
		try {
			// The badge is left untouched while the chat button is disabled.
			if (chatButton.isEnabled()) {
				int count = ChatDatabase2.getInstance(this).getUnreadCount();
				TextView badge = (TextView)findViewById(R.id.chat_count_badge);
				if (count > 0) {
					badge.setVisibility(View.VISIBLE);
					String countstr = null;
					// Counts above 999 are shown as "999" to fit the badge.
					if (count > 999) {
						countstr = "999";
					} 
					else {
						countstr = Integer.toString(count);
					}
					badge.setText(countstr);
				} 
				else {
					badge.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Ptt 버튼 위 배지 업데이트
	 */
	public void updatePttBadge() {
		try {
			int count = PttDatabase.getInstance(this).getUnreadCount();

			TextView badge = (TextView)findViewById(R.id.ptt_count_badge);
			if (count > 0) {
				badge.setVisibility(View.VISIBLE);
				String countstr = null;
				if (count > 999) {
					countstr = "999";
				} else {
					countstr = Integer.toString(count);
				}
				badge.setText(countstr);
			} else {
				badge.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * 채팅 메시지 수신 이벤트 처리
	 */
	@Override
	public void onChannelData(final ProPttChannel channel, final String senderCallNumber, final String senderId, final byte[] mblsContent, final int messageIndex) {
		super.onChannelData(channel, senderCallNumber, senderId, mblsContent, messageIndex);
		// The callback can come off the UI thread, and view updates must run on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}

    /**
     * 비디오 중단
     */
    @Override
    public void onChannelUserEvent(final ProPttChannel channel, final int targetMember, String sessionId, int iRet) {
        super.onChannelUserEvent(channel, targetMember, sessionId, iRet);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup is by the channel that stopped sharing, not the current channel;
                    // c is null when that channel has no entry in the shared video map, and every
                    // member-mode branch then does nothing.
                    VideoChannelController c = (VideoChannelController) prefs.getVideoControllers().get(channel.getChannelId());

                    ProPttChannel target = prefs.getCurrentChannel();
                    if (prefs.isMemberMode()) {
                        if (target != null && c != null && c.getChannelId() == targetMember) {
                            // Sharing is allowed when the permission is null (not set) or exactly
                            // "1"; any other value leaves the camera buttons as they were.
                            if (pttManager.getVideoPermission() == null || pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1")) {
                                cameraButton.setEnabled(true);
                                // The flip button is enabled only while the channel is connected
                                // and the camera button is selected, so it never comes back on by
                                // itself after sharing stops.
                                cameraFlipButton.setEnabled(target.isConnected() && cameraButton.isSelected());
                            }
                        }
                    } else {
                        // Channel ids are compared with != here and in the checks below, so
                        // getChannelId() must return a primitive int for this to compare values;
                        // line 260 stores it in an int, which holds when it does.
                        if (target == null || channel.getChannelId() != target.getChannelId()) {
                        } else {
                            if (pttManager.getVideoPermission() == null || pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1")) {
                                cameraButton.setEnabled(true);
                                cameraFlipButton.setEnabled(target.isConnected() && cameraButton.isSelected());

                            }
                        }
                    }

                    DLog.log(logTag, "onVideoUnshared repository.getVideoControllers().size() : " + prefs.getVideoControllers().size());

                    if (prefs.isMemberMode() == false) {
                        // 기기 모드
                        if (prefs.getVideoControllers().size() == 0) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
                        } else if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL
                                || pttManager.getNickname() != null && !pttManager.getNickname().equals("0")
                                && !pttManager.getNickname().equals("3")) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
                        }
                        if (buddyAdapter != null) {
                            buddyAdapter.notifyDataSetChanged();

                            // In device mode the action button stays off while a shared video
                            // entry still exists for this channel, even if the channel is
                            // connected.
                            if (channel.isConnected() == false || c != null) {
                                actionButton.setEnabled(false);
                            } else {
                                if (channel != null && channel.isConnected()) {
                                    // The action button is on only for a null mode or a mode other
                                    // than "0" and "2"; note this list differs from the "0"/"3"
                                    // list used for the badge.
                                    if (pttManager.getNickname() == null || pttManager.getNickname() != null
                                            && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("2")) {
                                        actionButton.setEnabled(true);
                                    } else {
                                        actionButton.setEnabled(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // 멤버 모드
                        if (prefs.getSharedMemberVideoChannels().size() == 0) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
                        } else if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL
                                || pttManager.getNickname() != null && !pttManager.getNickname().equals("0")
                                && !pttManager.getNickname().equals("3")) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
                        }
                        if (buddyAdapter != null) {
                            buddyAdapter.notifyDataSetChanged();

                            // Member mode checks only the connection here, not whether a shared
                            // entry remains.
                            if (channel.isConnected() == false) {
                                actionButton.setEnabled(false);
                            } else {
                                if (channel != null && channel.isConnected()) {
                                    if (pttManager.getNickname() == null || pttManager.getNickname() != null
                                            && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("2")) {
                                        actionButton.setEnabled(true);
                                    } else {
                                        actionButton.setEnabled(false);
                                    }
                                }
                            }
                        }

                    }
                    // The video panes are hidden and the channel UI restored only for the matching
                    // target member (member mode) or the current channel (device mode), so
                    // unrelated channels stopping their video don't collapse the view.
                    if (prefs.isMemberMode()) {
                        if (target != null && c != null && c.getChannelId() == targetMember) {
                            videoContainer.setVisibility(View.GONE);
                            if (videoContainer2.getVisibility() != View.GONE){
                                videoContainer2.setVisibility(View.GONE);
                            }
                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);


                        }
                    } else {
                        if (target == null) {
                        } else {
                            if (channel == null || channel.getChannelId() != target.getChannelId()) {
                            } else {
                                videoContainer.setVisibility(View.GONE);
                                if (videoContainer2.getVisibility() != View.GONE) {
                                    videoContainer2.setVisibility(View.GONE);
                                }
                                contentView.setVisibility(View.VISIBLE);
                                channelBarLayout.setVisibility(View.VISIBLE);

                            }
                        }
                    }

                    // The toast is shown only while this activity is on top of the tracker's
                    // stack, so the message does not appear over other screens.
                    if (ActivityTracker.getInstance().getTopActivity() instanceof MainActivity) {
                        if (prefs.isMemberMode()) {
                            if (target != null && c != null && c.getChannelId() == targetMember) {
                                // 카메라 전송이 중단되었습니다.
                                Toast.makeText(MainActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (target == null) {
                            } else {
                                if (channel == null || channel.getChannelId() != target.getChannelId()) {
                                } else {
                                    // 카메라 전송이 중단되었습니다.
                                    Toast.makeText(MainActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the UI updates above is swallowed here, so a failure part
                    // way leaves the remaining steps undone.
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * 마스터락변경
     */
    @Override
    public void onSpeakerChanged(final ProPttChannel channel, int masterLock, final String status, final int owner, final String channelId, final String statusText) {
        super.onSpeakerChanged(channel, masterLock, status, owner, channelId, statusText);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentChannelId may be null; calling equals on channelId keeps that case
                    // from throwing and sends it to the else branch, but a null channelId throws
                    // and is swallowed below.
                    if (channelId.equals(currentChannelId)) {
                        // The cover icon changes only when the channel is in the foreground and
                        // masterLock is 0.
                        if (channel.isForeground() && masterLock == 0) {
                            coverLockButton.setImageResource(R.drawable.cover_lock_by_me);
                        }
                        // The drawer is locked closed whenever the lock change is for the current
                        // channel.
                        drawerLayout.requestDisallowInterceptTouchEvent(true);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                        if (prefs.isScreenSyncEnabled()) {
                            ProPttChannel curChannel = prefs.getCurrentChannel();
                            // With screen sync on, the screen follows the current channel's slot
                            // type, and switches only when that differs from currentMode.
                            if (curChannel != null && curChannel.getSlotType() != currentMode) {
                                switchScreenMode(curChannel.getSlotType());
                            }
                        }
                    } else {

                        // A channel of type "1" takes slot 3 only while that slot is empty; this
                        // activity is registered as its state, lock and update listener so later
                        // events reach it.
                        if (channel.getChannelType().equals("1") && (prefs.getChannelAt(3) == null)) {
                            prefs.setChannelAtSlot(3, channel);
                            channel.setStateListener(MainActivity.this);
                            channel.setLockListener(MainActivity.this);
                            channel.setUpdateListener(MainActivity.this);
                            // When slot 3 is already on screen it is redrawn through
                            // switchScreenMode; otherwise only the cover state is refreshed.
                            if (currentMode == 3) {
                                switchScreenMode(currentMode);
                            } else {
                                updateCoverState(channel);
                            }
                        }

                        boolean bDeviceLocked = false;
                        // KeyguardManager.isDeviceLocked exists from API 22 (LOLLIPOP_MR1); older
                        // devices rely on the keyguard state alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            bDeviceLocked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                        } else {
                            bDeviceLocked = keyguardManager.isKeyguardLocked();
                        }
                        if (bDeviceLocked) {
                            switchScreenMode(channel.getSlotType());
                        }
                    }

                    ProPttChannel curChannel = prefs.getCurrentChannel();
                    if (curChannel != null) {
                        int targetId = channel.getChannelId();
                        int curChannelId = curChannel.getChannelId();

                        if (curChannelId == targetId) {
                            if (userInfo.isVoiceLevelEnabled()) {
                                // && binds tighter than ||, so this passes when keep-alive is off,
                                // or when the lock status is 4 with keep-alive on and the preview
                                // hidden.
                                if (!channel.getKeepAlive() || channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isPreviewHidden()) {
                                    // This is true when exactly one of playing and recording is
                                    // active; then the drag start, pending queue and refresh task
                                    // are reset.
                                    if (channel.isPlaying() && !channel.isRecording() || !channel.isPlaying() && channel.isRecording()) {
                                        dragStartX = 0;
                                        fakePointQueue.clear();
                                        // A delay of 0 queues refreshTask on uiHandler3 after the
                                        // current message instead of running it inline.
                                        uiHandler3.postDelayed(refreshTask, 0);
                                    }
                                    lastSecondMillis = 0;
                                }
                            }

                        }

                        // getLastStatus and getStatusText are trimmed without a null check; a null
                        // value throws here, and the exception is swallowed, so showLockerInfo is
                        // skipped.
                        String strLastStatus = channel.getLastStatus().trim();
                        String strStatusText = channel.getStatusText().trim();

                        int normalLockStatus = channel.getNormalLockStatus();
                        int m2Status = channel.getMasterLock();

                        // The "empty" other-lock icons are set only when both lock values are 4,
                        // the channel is both recording and playing, and both status strings are
                        // non-blank after trimming.
                        if (normalLockStatus == 4) {
                            if (m2Status == 4) {
                                if (channel.isRecording() && channel.isPlaying()) {
                                    if (strLastStatus.length() > 0 && strStatusText.length() > 0) {
                                        coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
                                        multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
                                    }
                                }
                            }
                        }
                    }


                    showLockerInfo(channel, masterLock);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * 상태바가 다시 보이도록 전체 화면 해제
     */
    public void applyFullscreen() {
        try {
            // From API 21 (LOLLIPOP) only the proximity lock is released; the window flag and
            // alpha work below runs only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                releaseProximityLock();
            } else {
                // attrs is read before the flags change and written back 100 ms later with alpha
                // 1.0, restoring full opacity after the flags take effect.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The 100 ms delay lets the window apply the fullscreen flag changes before the
                // video views are re-shown.
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            attrs.alpha = 1.0f;
                            getWindow().setAttributes(attrs);

                            ProPttChannel curChannel = prefs.getCurrentChannel();
                            if (curChannel != null) {
                                if (curChannel.getNormalLockStatus() == 4) {
                                    if (curChannel.getKeepAlive()) {
                                        if (userInfo.isPreviewHidden()) {
                                            // The local preview is touched only when lock status
                                            // is 4 with keep-alive on; userInfo.isPreviewHidden
                                            // decides GONE or VISIBLE.
                                            localVideoView.setVisibility(View.GONE);
                                        } else {
                                            localVideoView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                }
                            }

                            if (curChannel != null) {

                                VideoChannelController videoChannel = (VideoChannelController) prefs.getVideoControllers().get(curChannel.getChannelId());
                                if (videoChannel != null) {
                                    if (videoChannel.isVideoShareOpen()) {
                                        // The remote video view is re-attached only when the pane
                                        // is not already visible, so repeated calls do not remove
                                        // and re-add a view that is already playing.
                                        if (videoContainer2.getVisibility() != View.VISIBLE) {
                                            videoContainer2.setVisibility(View.VISIBLE);

                                            //비디오 뷰 세팅
                                            videoContainer2.removeAllViews();
                                            videoContainer2.addView(videoView);
                                        }
                                    } else {
                                        if (videoContainer2.getVisibility() != View.GONE) {
                                            videoContainer2.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onVideoFrame(VideoChannelController channel, final int targetMember, byte[] bytes, int r, long width, int height) {
        try {
            // 값 저장
            lastSampleRate = channel.getOrientation();

            // UI 업데이트
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 카메라 방향에 따라 회전
                        videoContainer2.setRotation(lastSampleRate);

                        // videoContainer의 실제 크기
                        int w = videoContainer.getMeasuredWidth();
                        int h = videoContainer.getMeasuredHeight();

                        // 회전 각도에 따라 가로/세로 교체 및 위치 조정
                        if (lastSampleRate == 90 || lastSampleRate == 270) {
                            // 가로/세로 교체
                            ViewGroup.LayoutParams vlp = videoContainer2.getLayoutParams();
                            vlp.width  = h;  // 교체
                            vlp.height = w;
                            videoContainer2.setLayoutParams(vlp);

                            // x 위치 조정
                            float scaledWidth = h
                                    + ((w - h) / 2.0f);
                            float newX = w - scaledWidth;
                            videoContainer2.setX(newX);
                        } else {
                            ViewGroup.LayoutParams vlp = videoContainer2.getLayoutParams();
                            vlp.width  = w;
                            vlp.height = h;
                            videoContainer2.setX(0);
                            videoContainer2.setLayoutParams(vlp);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onMessageEvent(final OneToOneChat chat, String sessionId, String roomId, String message) {
        // The super call runs on the caller's thread; only the badge update is moved to the UI
        // thread.
        super.onMessageEvent(chat, sessionId, roomId, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    /**
     * 현재 화면 모드 변경
     */
    public void switchScreenMode(final int screenMode) {
        try {
            // The second argument to changeSlot is always true from this path, and its exceptions
            // are swallowed.
            changeSlot(screenMode, true);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChannelUpdated(final ProPttChannel channel, final String memberId) {
        super.onChannelUpdated(channel, memberId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onUpdate(final ProPttChannel channel, final boolean isDelete) {
        runOnUiThread(() -> {
            try {
                throw null;
            } catch (Exception err) {
                err.getStackTrace();
            }
        });
    }

    @Override
    public void onMemberEvent(final ProPttChannel channel, final String memberId, final String memberName, final int totalCount) {
        super.onMemberEvent(channel, memberId, memberName, totalCount);
        DLog.log(logTag, "onJoined => channel : " + channel + ", memberID : " + memberId + ", memberName :" + memberName + ", totalUserCount : " + totalCount);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rightDrawer != null) {
                        rightDrawer.refreshChannelList();
                    }

                    // Level and locker info are redrawn only when the event belongs to the channel
                    // in the selected slot. Events from background slots refresh only the drawer
                    // list.
                    if (channel != null && currentMode == channel.getSlotType()) {
                        showLevel(channel.getAllowedChannels().size());
                        showLockerInfo(channel, channelManager.getLockCode());

                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });

    }

    @Override
    public void onChannelEvent(final VideoChannelController videoController, final String eventType, final int id) {
        super.onChannelEvent(videoController, eventType, id);
    }

    @Override
    public void onVideoShareEvent(final VideoChannelController videoShare, final int event) {
        super.onVideoShareEvent(videoShare, event);
    }

    @Override
    public void onMessageReceived(final VideoChannelController channelShareController) {
        super.onMessageReceived(channelShareController);
    }

    public void showLeftDrawer() {
        try {
            drawerLayout.openDrawer(leftDrawer);
            drawerLayout.closeDrawer(rightDrawer);
        } catch (Exception err) {
            err.getStackTrace();
        }
    }

    public void showRightDrawer() {
        try {
            drawerLayout.openDrawer(rightDrawer);
            drawerLayout.closeDrawer(leftDrawer);

        } catch (Exception err) {
            err.getStackTrace();
        }
    }

    // The watch's swipe to another slot
    @Override
    public void onTypeChanged(int type) {
        changeSlot(type, false);
    }

    // Moves the foreground to the given slot and refreshes the slot, video, vox and multi-talk controls.
    public void changeSlot(int slotType, boolean isTouched) {

        DLog.log(logTag, "onSlotChange slotType : " + slotType);
        boolean oldConnectionStatus = false;
        // This must be read while currentSlotType still names the previous slot. It is used both
        // to release that slot and to redraw its control button.
        ProPttChannel oldChannel = channelManager.getChannelAt(currentMode);
        // release the previous slot's channel when switching to another slot
        if (currentMode != slotType) {

            if (oldChannel != null) {

                oldConnectionStatus = oldChannel.isConnected();
                oldChannel.setCurrent(false);
                oldChannel.setStatus(false, oldChannel.getStatusText());

                // The old channel's video controller, if any, gives up video and audio focus so it
                // does not compete with the controller of the new slot.
                VideoChannelController oldVideoController = (VideoChannelController) channelManager.getVideoControllers().get(oldChannel.getChannelId());

                if (oldVideoController != null) {
                    oldVideoController.setEnablePlayVideo(false);
                    oldVideoController.setForeground(false);

                }
            }

        } else {
            // When the slot is reselected, the channel keeps its focus and current flag. Its
            // connection state is still read so that the redraw below uses the live status.
            if (oldChannel != null) {

                oldConnectionStatus = oldChannel.isConnected();
            }
        }

        // 2. 先把舊 slot check 取消
        switch (currentMode) {
            case 0:// A
                ledA.setSelected(false);
                coverA.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelAlias() != "") {

                    if (oldChannel.getChannelSubtitle() != "") {
                        ctrlButtonA.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_a_connect : R.drawable.selector_ctrl_a_discon);
                    }
                }

                ctrlButtonA.setSelected(false);
                break;

            case 1:// B
                ledB.setSelected(false);
                coverB.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelAlias() != "") {

                    if (oldChannel.getChannelSubtitle() != "") {
                        ctrlButtonB.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_b_connect : R.drawable.selector_ctrl_b_discon);
                    }
                }
                ctrlButtonB.setSelected(false);
                break;
            case 2:// C
                ledC.setSelected(false);
                coverC.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelAlias() != "") {

                    if (oldChannel.getChannelSubtitle() != "") {
                        ctrlButtonC.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_c_connect : R.drawable.selector_ctrl_c_discon);
                    }
                }
                ctrlButtonC.setSelected(false);
                break;
            case 3:// ONE
                ledOne.setSelected(false);
                coverOne.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelAlias() != "") {

                    if (oldChannel.getChannelSubtitle() != "") {
                        slotOneButton.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_one_connect : R.drawable.selector_ctrl_one_discon);
                    }
                }
                slotOneButton.setSelected(false);

                break;
            default:
                break;
        }

        ProPttChannel channel = channelManager.getChannelAt(slotType);

        if (channel != null && channel.isTalkAllowed()) {
            // A null audio mode is treated the same as "1" (enabled). With any other value on an
            // audio-capable channel, the button keeps whatever enabled state it had before.
            if (deviceSettings.getMapOption() == null || (deviceSettings.getMapOption() != null && deviceSettings.getMapOption().equals("1"))) {
                audioButton.setEnabled(true);

            }

        } else {
            audioButton.setEnabled(false);
        }

        boolean connectionStatus;

        if (channel != null) {
            // show video link
            VideoChannelController videoController = (VideoChannelController) channelManager.getVideoControllers().get(channel.getChannelId());

            if (videoController != null) {

                // With video share enabled, a shared-but-not-playing video falls back to the
                // content view. Without it, the video area stays open showing the idle image and a
                // play icon.
                if (channelManager.isVideoShareEnabled()) {
                    if (!videoController.isVideoShareOpen()) {

                        DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_CLOSE");
                        channelManager.cancelVideoSubscription();

                        videoContainer.setVisibility(View.GONE);

                        boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;

                        if (videoStatus) {
                            videoContainer2.setVisibility(View.GONE);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        channelBarLayout.setVisibility(View.VISIBLE);

                        videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                        videoRecordIcon.setEnabled(false);

                    } else {

                        // Any existing subscription is cancelled before this controller takes
                        // video and audio focus, so only one video stream is subscribed at a time.
                        channelManager.cancelVideoSubscription();
                        videoController.setEnablePlayVideo(true);
                        videoController.setForeground(true);

                        videoContainer.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.GONE);

                        // Orientation comes from the system resources rather than this activity.
                        // The channel bar is hidden only in portrait, where the video area
                        // replaces it.
                        Configuration mConfiguration = Resources.getSystem().getConfiguration();

                        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            channelBarLayout.setVisibility(View.GONE);
                        }

                        if (videoController.isVideoPlaying()) {

                            DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_PLAYING");
                            avatarIcon.setImageResource(R.drawable.video_ver_stop_n);

                            // A null record mode is treated as "1". Recording becomes available
                            // only while shared video is actually playing.
                            if (deviceSettings.getVideoRecordOption() == null || (deviceSettings.getVideoRecordOption() != null && deviceSettings.getVideoRecordOption().equals("1"))) {
                                videoRecordIcon.setEnabled(true);
                            }

                            // videoView is moved into videoContainer2 only when the container is
                            // not already visible. This avoids detaching and re-adding a view that
                            // is already playing there.
                            if (videoContainer2.getVisibility() != View.VISIBLE) {
                                videoContainer2.setVisibility(View.VISIBLE);
                                videoContainer2.removeAllViews();
                                videoContainer2.addView(videoView);
                            }

                            idleImage.setVisibility(View.GONE);

                            if (!videoController.isRecording()) {
                                videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            } else {
                                videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
                            }

                        } else {

                            channelManager.cancelVideoSubscription();

                            videoContainer.setVisibility(View.GONE);

                            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                            if (videoStatus) {
                                videoContainer2.setVisibility(View.GONE);

                            }
                            idleImage.setVisibility(View.VISIBLE);

                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);

                            videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            videoRecordIcon.setEnabled(false);
                        }
                    }

                } else {

                    if (!videoController.isVideoShareOpen()) {
                        DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_CLOSE");
                        channelManager.cancelVideoSubscription();

                        videoContainer.setVisibility(View.GONE);

                        boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                        if (videoStatus) {
                            videoContainer2.setVisibility(View.GONE);
                        }
                        contentView.setVisibility(View.VISIBLE);
                        channelBarLayout.setVisibility(View.VISIBLE);

                        videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                        videoRecordIcon.setEnabled(false);

                    } else {
                        channelManager.cancelVideoSubscription();
                        videoController.setEnablePlayVideo(true);
                        videoController.setForeground(true);

                        videoContainer.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.GONE);

                        Configuration mConfiguration = Resources.getSystem().getConfiguration();

                        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            channelBarLayout.setVisibility(View.GONE);
                        }

                        if (!videoController.isVideoPlaying()) {

                            DLog.log(logTag, "onSlotChange => videoShareStatus =" + " VIDEO_SHARE_STOP");
                            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                            if (videoStatus) {
                                videoContainer2.setVisibility(View.GONE);
                            }

                            idleImage.setVisibility(View.VISIBLE);

                            avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                            videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            videoRecordIcon.setEnabled(false);

                        } else {
                            DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_PLAYING");
                            avatarIcon.setImageResource(R.drawable.video_ver_stop_n);

                            if (deviceSettings.getVideoRecordOption() == null || (deviceSettings.getVideoRecordOption() != null && deviceSettings.getVideoRecordOption().equals("1"))) {
                                videoRecordIcon.setEnabled(true);
                            }

                            // Same re-parenting guard as in the video-share-enabled branch.
                            if (videoContainer2.getVisibility() != View.VISIBLE) {
                                videoContainer2.setVisibility(View.VISIBLE);
                                videoContainer2.removeAllViews();
                                videoContainer2.addView(videoView);
                            }

                            idleImage.setVisibility(View.GONE);

                            if (!videoController.isRecording()) {
                                videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            } else {
                                videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
                            }
                        }
                    }
                }

            } else {

                channelManager.cancelVideoSubscription();

                videoContainer.setVisibility(View.GONE);

                boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                if (videoStatus) {
                    videoContainer2.setVisibility(View.GONE);
                }

                contentView.setVisibility(View.VISIBLE);
                channelBarLayout.setVisibility(View.VISIBLE);
            }

            // Key events are not routed to this activity on the TELO_TE390 brand. Channel and
            // member events are still registered for all devices.
            if (!Build.BRAND.equals("TELO_TE390")) {
                channel.setLockListener(this);
            }

            channel.setChannelListener(this);
            channel.setStateListener(this);
            channel.setUpdateListener(this);
            connectionStatus = channel.isConnected();

            // The notifier follows the newly selected channel even when that channel is
            // disconnected.
            PttNotifier.getInstance(this).showCurrentChannel(channel);

            channel.setCurrent(true);

            if (connectionStatus) {
                // Vox and cancel controls are usable only for a connected channel while the vox
                // preference is not VOX_OFF.
                if (RootActivity.userInfo.getVoxMode() != PttPreferences.VoxType.VOX_OFF) {
                    voxButton.setEnabled(true);

                    cancelButton.setEnabled(true);
                    cancelButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));

                    if (channel.isVoxEnabled()) {

                        // From API 23, runtime permission is checked, and vox needs both
                        // RECORD_AUDIO and CAMERA. If either is missing, vox is switched off on
                        // the channel before permissions are requested, so the stored state
                        // matches the unselected button.
                        if (Build.VERSION.SDK_INT >= 23) {

                            audioPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                            cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                            if ((audioPermissionState != PackageManager.PERMISSION_GRANTED) || (cameraPermission != PackageManager.PERMISSION_GRANTED)) {
                                channel.setUseVox(false);
                                requestMediaPermissions();
                            } else {
                                voxButton.setSelected(true);
                                cancelButton.setSelected(true);
                                cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
                                voxController.setVoxEnabled(true);
                            }

                        } else {

                            voxButton.setSelected(true);
                            voxController.setVoxEnabled(true);
                            cancelButton.setSelected(true);
                            cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
                        }

                    } else {
                        voxButton.setSelected(false);
                        voxController.setVoxEnabled(false);
                        cancelButton.setSelected(false);
                    }

                } else {
                    voxButton.setEnabled(false);
                    voxButton.setSelected(false);

                    cancelButton.setEnabled(false);
                    cancelButton.setSelected(false);
                    cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
                }

            } else {
                voxButton.setEnabled(false);
                voxButton.setSelected(false);
                voxController.setVoxEnabled(false);

                cancelButton.setEnabled(false);
                cancelButton.setSelected(false);
                cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
            }

            // Multi-talk needs all three conditions: the user owns the channel or has level
            // DEFAULT_LEVEL (80), the channel restriction is not "1", and multi-talk is enabled in
            // the manager.
            if ((channelManager.getSessionRepository().getUserId().equals(channel.getOwnerId()) || channelManager.getSessionRepository().getLevel() == DEFAULT_LEVEL)
                    && !channel.getChannelType().equals("1") && channelManager.isMultiChannelEnabled()) {

                multiPushButton.setEnabled(true);
                multiToggleButton.setEnabled(true);

                if (RootActivity.userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                    multiPushButton.setImageResource(R.drawable.multi_push_un);
                    multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                    // The tag mirrors the drawable id so the current button image can be read back
                    // later; keep the tag and the image in step.
                    multiPushButton.setTag(R.drawable.multi_push_un);
                    multiToggleButton.setTag(R.drawable.multi_toggle_un);

                } else {
                    multiPushButton.setImageResource(R.drawable.multi_push_d);
                    multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                    multiPushButton.setTag(R.drawable.multi_push_d);
                    multiToggleButton.setTag(R.drawable.multi_toggle_d);
                }

            } else {
                multiPushButton.setEnabled(false);
                multiToggleButton.setEnabled(false);
                multiPushButton.setTag(R.drawable.multi_push_disable);
                multiToggleButton.setTag(R.drawable.multi_toggle_disable);
                multiPushButton.setImageResource(R.drawable.multi_push_disable);
                multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
            }

        } else {

            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
            videoContainer.setVisibility(View.GONE);
            if (videoStatus) {
                videoContainer2.setVisibility(View.GONE);
            }

            contentView.setVisibility(View.VISIBLE);
            channelBarLayout.setVisibility(View.VISIBLE);

            voxButton.setEnabled(false);
            voxButton.setSelected(false);

            voxController.setVoxEnabled(false);
            cancelButton.setEnabled(false);
            cancelButton.setSelected(false);
            cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
            connectionStatus = false;
        }

        switch (slotType) {
            case 0:// A
                ledA.setSelected(true);
                coverA.setSelected(true);
                ctrlButtonA.setImageResource(connectionStatus ? R.drawable.selector_ctrl_a_connect : R.drawable.selector_ctrl_a_discon);
                ctrlButtonA.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_a);

                break;
            case 1:// B
                ledB.setSelected(true);
                coverB.setSelected(true);
                ctrlButtonB.setImageResource(connectionStatus ? R.drawable.selector_ctrl_b_connect : R.drawable.selector_ctrl_b_discon);
                ctrlButtonB.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_b);
                break;
            case 2:// C
                ledC.setSelected(true);
                coverC.setSelected(true);
                ctrlButtonC.setImageResource(connectionStatus ? R.drawable.selector_ctrl_c_connect : R.drawable.selector_ctrl_c_discon);
                ctrlButtonC.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_c);
                break;
            case 3:// ONE
                ledOne.setSelected(true);
                coverOne.setSelected(true);
                slotOneButton.setImageResource(connectionStatus ? R.drawable.selector_ctrl_one_connect : R.drawable.selector_ctrl_one_discon);
                slotOneButton.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_one);
                // Only slot ONE applies the lock-channel setting, and only "0" disables the lock
                // buttons. Nothing here re-enables them when another slot is selected.
                if (deviceSettings.getEmail() != null && deviceSettings.getEmail().equals("0")) {
                    coverLockButton.setEnabled(false);
                    multiLockButton.setEnabled(false);
                    coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                    multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                }
                break;
            default:
                break;
        }

        DLog.log(logTag, "changedByTouch : " + isTouched + " currentSlotType : " + currentMode + " slotType : " + slotType);

        // The slot handler is notified only for a user touch that actually changes the slot.
        // Programmatic changes, and taps on the already selected slot, do not reach it.
        if ((isTouched) && (currentMode != slotType)) {
            slotEventHandler.onSlotSelected(slotType, channel);
        }

        // currentSlotType is updated only here, after the old slot is torn down and after the
        // touch check above. Both of those read the previous value, so moving this assignment
        // earlier would skip deselecting the old slot and suppress onSlotSelected.
        currentMode = slotType;

        // The previous foreground channel must be read before setForegroundChannelValue replaces
        // it. In dark mode it is left in the foreground and its saved status is not touched.
        ProPttChannel ref = channelManager.getForegroundChannel();
        if (ref != null && !channelManager.isDarkModeEnabled()) {

            ref.setSubscribersFlag(false);

            // The saved slot status records the old foreground channel as not foreground, together
            // with its current connection, vox and monitoring flags.
            RootActivity.userInfo.saveSlotStatus(ref.getSlotType(), ref.getChannelId(), ref.isConnected(), false, ref.isVoxEnabled(),
                    ref.isLocked());

            // A talk in state 2 or 3 on the old foreground channel is released, so it does not
            // keep going after the channel leaves the foreground.
            if (ref.getNormalLockStatus() == 2 || ref.getNormalLockStatus() == 3) {
                ref.scheduleUnlock();
            }
        }

        channelManager.setForegroundChannelValue(channel);

        if (channel != null) {

            // Foreground status is saved and set only for a connected channel. A disconnected
            // channel becomes the foreground value in the manager but gets no saved foreground
            // flag and no name or latency refresh.
            if (channel.isConnected()) {

                PttPreferences.getInstance(this).saveSlotStatus(slotType, channel.getChannelId(), channel.isConnected(), true, channel.isVoxEnabled(), channel.isLocked());
                channel.setSubscribersFlag(true);

                onChannelChanged(channel, channel.getChannelAlias());
                showLatency(channel, channel.getChannelSubtitle());
            }

        } else {

            // With no channel in the slot, the loading and container frames are hidden and the
            // channel layout is shown instead.
            loadingFrame.setVisibility(View.GONE);
            containerLayout.setVisibility(View.GONE);

            channelLayout.setVisibility(View.VISIBLE);

        }

        showForegroundChannelInfo(channel);
        rightDrawer.showChannelSlot(currentMode);
        rightDrawer.refreshChannelList();

        // call button status
        if (channel != null) {
            favoriteButton.setSelected(channel.isInTransmit());
            muteEmptyButton.setSelected(channel.isInTransmit());

            // The in-call text colour is applied only while the call button is enabled, so a
            // disabled button keeps its disabled colour.
            if (muteEmptyButton.isEnabled()) {
                muteEmptyButton.setTextColor(channel.isInTransmit() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
            }
        }

        RootActivity.userInfo.setSelectedSlotType(slotType);

        // The sensor is turned off when there is no foreground channel or its talk state is 0.
        // Otherwise an active talk keeps the listener registered.
        if (channelManager.getForegroundChannel() == null || channelManager.getForegroundChannel().getNormalLockStatus() == 0) {
            channelManager.setProximityActive(false);
            sensorManager.unregisterListener(sensorListener);
        }

        // The floating window is refreshed from the manager's foreground value, which was set
        // above, including a null value for an empty slot.
        if (RootActivity.userInfo.isFloatingPtt()) {

            refreshFloatWindow(channelManager.getForegroundChannel());
        }

    }


	@Override
	protected void openVideoShare(int position) {
		try {
			VideoChannelController info = mediaController.getItem(position);
			if(info != null) {
				ProPttChannel p = info.getVideoListener();
				if(p != null) {

                    // Everything below runs only when not recording, so the isRecording() branch
                    // further down can never be taken.
                    if (!info.isRecording()) {

                        if(prefs.isMemberMode()) {

                            // Records the media by channel before the result is handled, so
                            // lookups by channel id find it.
                            prefs.getVideoControllers().put(p.getChannelId(), info);
                            // The result is handled in both branches; a channel other than the
                            // current one also switches the screen to that channel's slot type.
                            if (prefs.getCurrentChannel() != null && prefs.getCurrentChannel().equals(p))
                                handleRequestResult(info);
                            else {
                                handleRequestResult(info);
                                switchScreenMode(p.getSlotType());
                            }
                        }
                        else {
                            if(info.isRecording()) {
                                switchScreenMode(p.getSlotType());
                                return;
                            }
                            handleRequestResult(info);
                        }
                    }

				}
			}
		}
		catch(Exception e) {
			e.getStackTrace();
		}
	}


	@Override
	public void onMemberStatus(ProPttChannel channel, String userId, String memberAlias, String message) {
		super.onMemberStatus(channel, userId, memberAlias, message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}

	@Override
	public void onMemberError(final ProPttChannel channel, final int domain, final String userId, final String memberAlias){
		super.onMemberError(channel, domain, userId, memberAlias);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}


	@Override
	public void onAudioFrame(ProPttChannel channel, int channelId, int commnuType ,byte[] buff, int length, long frameNo) {
		super.onAudioFrame(channel, channelId, commnuType, buff, length, frameNo);
        // Only communication type 0 is handled; other types reach only the superclass.
        if( commnuType == 0 ){
			try{
				// Audio counts when it belongs to the current channel in the foreground with
				// current-channel audio enabled, or to a keep-alive background channel in lock
				// status 4 with background audio enabled.
				if((prefs.getCurrentChannel().getChannelId()== channel.getChannelId() && userInfo.isCurrentChannelAudioOn() && !channel.getKeepAlive())
						|| (channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isBackgroundChannelAudioOn())){
					// When one of the normal and master locks is 3 and the other is 4, the frame
					// is ignored and the scroll does not advance.
					if((channel.getNormalLockStatus() == 3 && channel.getMasterLock() == 4) ||
							(channel.getMasterLock() == 3 && channel.getNormalLockStatus() == 4)) {
						;
					}
					else {
						advanceScroll(length);
					}
				}
			}catch(Exception e){
				e.getStackTrace();
			}
		}
	}
	@Override
	public void onVideoFrame(ProPttChannel channel, int channelId, int commnuType ,byte[] buff, int length, long frameNo) {
		super.onVideoFrame(channel, channelId, commnuType, buff, length, frameNo);

		if( commnuType == 0 ){
			try {

				ProPttChannel p = prefs.getCurrentChannel();
				if (p != null) {
					// Uses the same foreground/background rule as onAudioFrame, but without the
					// lock 3/4 exclusion, and guards against a null current channel first.
					if ((p.getChannelId() == channel.getChannelId() && userInfo.isCurrentChannelAudioOn() && !channel.getKeepAlive())
							|| (channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isBackgroundChannelAudioOn())) {
						updateAudioLevel(buff, length);
					}
				}
			}
			catch(Exception e) {
				e.getStackTrace();

			}

		}
	}
	public void showAlertPages(final ProPttChannel item,String text) {
		try {
			// Strings are compared with != and == here, so this tests reference identity, not
			// content; a subtitle built at runtime that reads empty still counts as not "".
			if(item.getChannelSubtitle() != "" && item.getChannelAlias() == "" && item.equals(prefs.getCurrentChannel())){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								updateCtrlButtons(item);
								int size = item.getDateList().size();
								if (size > 0) {
									MainActivity.this.alertLayout.setVisibility(View.VISIBLE);
									// A new adapter is built on every call, so pager state from an
									// earlier call is dropped.
									pagerAdapter = new AlertPagerAdapter(getLayoutInflater(), getApplicationContext(), item, pager, MainActivity.this);
									pager.setAdapter(pagerAdapter);
									// Shows the last date entry first; with 3 entries the pager
									// opens at index 2.
									pager.setCurrentItem(size-1);

								}
								else MainActivity.this.alertLayout.setVisibility(View.GONE);
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					});
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (MainActivity.this.alertLayout != null) MainActivity.this.alertLayout.setVisibility(View.GONE);
					}
				});
			}
		}
		catch(Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelError(ProPttChannel item, final int code, String desc) {
		super.onChannelError(item, code, desc);

		DLog.log(logTag, "onPTTChannelError errorCode : "+code+" errorMessage : "+desc);

		// The low 16 bits carry the error number and the high 16 bits a service id; for example
		// 0x001A0192 gives error 402 with service 26, which shows the not-paid dialog.
		if( ( code & 0xffff ) == 402 ){
			// Shift binds tighter than &, so this reads (code >> 16) & 0xffff; the mask keeps a
			// negative code from sign-extending into the service id.
			int svc = ( code>>16 & 0xffff) ;
			if( svc == 26 ){
				try {
					// This dialog is shown from the calling thread, unlike the progress dismissal
					// below, which is posted to the UI thread.
					showOkDialog(getString(R.string.AlertNotPaidUserForJoin), getString(R.string.OK), null);

				}catch (Exception e){
					e.getStackTrace();
				}
			}
		}

		runOnUiThread(new Runnable(){

			public void run() {
				try {
					dismissProgressDialog();
					// Code 10000 is compared whole, not masked, so it only matches when the high
					// 16 bits are zero.
					if( code == 10000 ){
						Toast.makeText(MainActivity.this,getString(R.string.ErrorMicCapture),Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e){
					e.getStackTrace();
				}

			}});
	}
	@Override
	public void onMemberJoined(ProPttChannel channel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showOkDialogWithContent("[" + channel.getChannelId() + "]" + channel.getDisplayName(), getString(R.string.VideoSharingServiceHasStopped), getString(R.string.OK), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAlertDialog();
						}
					});
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}
	public void resetCurrentChannel(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					MainActivity.this.alertLayout.setVisibility(View.GONE);
					MainActivity.this.channelLayout.setVisibility(View.VISIBLE);
					prefs.getCurrentChannel().getDateList().clear();
					prefs.getCurrentChannel().setChannelSubtitle("");
					updateCoverState(prefs.getCurrentChannel());
					prefs.getCurrentChannel().markChatRead();
					updateChatBadge();

				}
				catch(Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onMemberMessage(final ProPttChannel channel,int chatIndex, int channelType, String activeUserId) {
		super.onMemberMessage(channel, chatIndex, channelType, activeUserId);

		try {
			if(prefs.isMemberMode()) {
				// With the media view open, the media is looked up by chat index; otherwise it is
				// looked up by channel id. Only channel type 2 goes on to update the UI.
				VideoChannelController info = (VideoChannelController) prefs.getSharedMemberVideoChannels().get(chatIndex);
				if(info == null || info.getChannelType() != 2) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mediaController != null) {
								mediaController.notifyDataSetChanged();
								if (prefs.isMemberMode()) {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{
										if(channel != null && channel.isConnected()) {
											// The action button is disabled when the share status
											// is "0" or "2" and enabled for any other non-null
											// status. A null status also enables it, because the
											// outer != null test fails first.
											if (pttManager.getNickname() != null && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}
								} else {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{	if(info == null){
										if(channel != null && channel.isConnected()) {
											if (pttManager.getNickname() != null && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}else actionButton.setEnabled(false);
									}

								}
							}
							// && binds tighter than ||, so the badge shows when the status is
							// null, when the user is at DEFAULT_LEVEL, or when the status is
							// neither "0" nor "3". The badge is never hidden here.
							if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL
									|| pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("3"))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}
			else {
				VideoChannelController info = (VideoChannelController) prefs.getVideoControllers().get(channel.getChannelId());
				if(info == null || info.getChannelType() != 2) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mediaController != null) {
								mediaController.notifyDataSetChanged();
								if (prefs.isMemberMode()) {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{
										if(channel != null && channel.isConnected()) {
											if (pttManager.getNickname() != null && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}
								} else {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{	if(info == null){
										if(channel != null && channel.isConnected()) {
											if (pttManager.getNickname() != null && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}else actionButton.setEnabled(false);
									}

								}
							}
							if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL
									|| pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("3"))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}

		}catch(Exception e){
			e.getStackTrace();
		}
	}

	@Override
	public void onMemberLeft(ProPttChannel channel, String videoManager)
	{
		super.onMemberLeft(channel, videoManager);

		try {

			rightDrawer.refreshChannelList();
			// currentChannelId is overwritten with the user's own id here, and onMessageStatus
			// later compares owner ids against it.
			currentChannelId = prefs.getSessionRepository().getUserId();

			// When the leaving video manager is this user, the whole screen mode is redrawn;
			// otherwise only the level and lock info are refreshed, and only if the channel's slot
			// matches the mode shown.
			if(videoManager.equals(currentChannelId))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							switchScreenMode(currentMode);
						}catch (Exception e){
							e.getStackTrace();
						}
					}
				});
			else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if(channel != null && currentMode == channel.getSlotType()) {
								showLevel(channel.getAllowedChannels().size());
								showLockerInfo(channel, prefs.getLockCode());
							}
						}
						catch (Exception e){
							e.getStackTrace();
						}

					}
				});


			}
		}catch (Exception e){
			e.getStackTrace();
		}


	}


	@Override
	public void onMemberUpdated(VideoChannelController info)
	{
		super.onMemberUpdated(info);
	}


	@Override
	public void onLockChanged(final ProPttChannel channel, final boolean lockChanged) {
		super.onLockChanged(channel, lockChanged);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showLockerInfo(channel, prefs.getLockCode());
					FileNode f = prefs.getLastPtt();
					boolean chatFlag = false ;
					boolean normalFlag = false ;


					if( f != null){

						// Reads the talker again through prefs; the null check on f covers only
						// the first read.
						String tmpId = prefs.getLastPtt().name;

						if(!tmpId.equals(""))
						{
							// Throws if the talker id is not in the user map, and the catch then
							// skips the urgent-lock update.
							UserProfile user = (UserProfile)prefs.getUserMap().get(tmpId);
							// Fewer unread messages than this user sets normalFlag, which allows
							// the urgent icon; more sets chatFlag, which blocks the invited-member
							// path.
							if (user.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) normalFlag = true;
							else if(user.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) chatFlag = true;
						}

					}


					// Urgent lock needs a busy handler, channel type other than "1", and urgent
					// lock enabled. The user must also be the owner, or be invited with no
					// chatFlag, or have normalFlag set.
					if (channel.isHandlerBusy() && (prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(prefs.getSessionRepository().getUserId()) && !chatFlag) || normalFlag)
								&& !channel.getChannelType().equals("1") && userInfo.isUrgentLockEnabled()) {

						// Only ever switches the icons to urgent; nothing here restores them.
						coverLockButton.setImageResource(R.drawable.cover_lock_urgent);
						multiLockButton.setImageResource(R.drawable.multi_lock_request_urgent);
						multiLockButton.setEnabled(true);
					}

				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onServerMessage(int code, String content) {
		super.onServerMessage(code, content);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(leftDrawer != null)
						leftDrawer.refreshBuddyList();

				}
				catch (Exception e){
					e.getStackTrace();
				}

				// This toast shows for every server message code, even when the buddy refresh
				// threw.
				Toast.makeText(MainActivity.this,getString(R.string.BuddyDeletedMessage),Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public void onConnected2() {
		updateChatBadge();
	}
	@Override
	public void onChannelUpdated2(ProPttChannel channel,String newChannelId, String oldChannelId)
	{
		super.onChannelUpdated2(channel, newChannelId, oldChannelId);
		// The log labels do not match the parameters; newChannelId is printed as memberID and
		// oldChannelId as memberName.
		DLog.log(logTag, "onSubscribeRequested => channelID : "+channel.getChannelId()+", memberID : "+newChannelId+", memberName : "+oldChannelId);
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(rightDrawer != null) {
					rightDrawer.refreshChannelList();
				}
			}});
	}

	@Override
	protected void onLocaleChanged() {
		try {
			// Inflating the layout again replaces every view, so initViews() must run afterwards
			// to rebind fields such as the buttons and layouts.
			setContentView(R.layout.main_activity);
			initViews();
		}catch (Exception e){
			e.getStackTrace();
		}
	}
	@Override
	public void onMessageStatus(VideoChannelController channel, final int domain, String peerId) {
		super.onMessageStatus(channel, domain, peerId);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
										// 21000 picks the share or player network-error text by
										// whether the channel owner is currentChannelId; 21001
										// reports that the server cannot be reached. Other domains
										// show nothing.
										if(domain == 21000) {
											if(channel.getOwnerId().equals(currentChannelId))
											showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError)
												, null
												, getString(R.string.OK)
												, new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														dismissAlertDialog();
													}
												});
											else showOkDialogWithContent(getString(R.string.VideoChannelPlayerNetworkError)
													, null
													, getString(R.string.OK)
													, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dismissAlertDialog();
														}
													});
										}
										else if(domain == 21001) {
											showOkDialogWithContent(getString(R.string.CannotConnectVideoChannelServer1)
													, null
													, getString(R.string.OK)
													, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dismissAlertDialog();
														}
													});
										}

									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							});
	}
	@Override
	public void onSpeakingChanged(boolean isSpeaking) {
		try {
			if (!prefs.isBluetoothConnected()) {
				if (isSpeaking) {
					DLog.log(logTag, "MainActivity Earphone is plugged");

					// Both branches pick the icon the same way, by speakerphone state, and nothing
					// changes while Bluetooth is connected.
					if (audioManager2.isSpeakerphoneOn()) {
						coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
					} else coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);

				} else {
					DLog.log(logTag, "MainActivity Earphone is unPlugged");

					if (audioManager2.isSpeakerphoneOn()) {
						coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
					} else coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	public void openMap(String userName, String location) {
		// The map opens only after the location request is granted; the strings are passed through
		// unchanged.
		FlowManager.getInstance().request(this, new LocationCallback() {
			@Override
			public void onGranted() {
				Intent intent = new Intent(MainActivity.this, MapActivity.class);
				intent.putExtra("userName", userName);
				intent.putExtra("location", location);
				// Set before startActivity so that lifecycle handling in this activity can see
				// that a child screen was opened.
				childActivityLaunched = true;
				startActivity(intent);
			}
		});
	}
	@Override
	public void onChannelSelected(ProPttChannel channel, String memberId) {
		super.onChannelSelected(channel, memberId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (channel != null) {
					DLog.log(logTag, "onSubscribeCanceled => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberID : " + memberId);
				}
				if (rightDrawer != null) {
					rightDrawer.refreshChannelList();
				}
			}
		});
	}
	protected void requestIgnoreBatteryOptimization() {

		try {
			// The battery-optimization exemption API exists only from Android M onward, and the
			// prompt is skipped if the exemption is already granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent();
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (!pm.isIgnoringBatteryOptimizations(packageName)) {
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	@Override
	public void onChannelEvent(final ProPttChannel channel, int domain, String eventType, String joinId, String displayName, String failedId){
		try {
			// Events caused by this user are ignored; a null joinId throws and the catch drops the
			// event.
			if (!joinId.equals(prefs.getSessionRepository().getUserId())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {

							onChannelChanged(channel, displayName);

						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}
		}
		catch (Exception e){
			e.getStackTrace();
		}

	}

    @Override
    public void onUserEvent(ProPttChannel channel, String userId, String userName, int event, String speakerName) {
        // Events that arrive while logged out are dropped, so the channel view is not refreshed
        // then.
        if( prefs.isLoggedIn() ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateChannelState(channel, speakerName);

                    } catch(Exception exception) {
                        exception.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only runs on Android 6.0 and above, and only when the Bluetooth button type is 4 and the
     * service already has a focus holder.
     */
    public void requestBluetoothButtonPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkManager.getBluetoothButtonType() == 4) {
                PTTService service = pttService;
                if (service != null && service.getFocusHolder() != null) {
                    // 위치 권한 확인
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        // 위치 권한이 없는 경우 permissions 요청
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 5008);
                    } else {
                        // 위치 권한이 있는 경우 focus claim
                        pttService.getFocusHolder().reconnect();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onStreamChanged(ProPttChannel channel, String streamId, int state) {
        // The base handler runs first, and the screen mode is then re-applied from
        // RootActivity.currentMode.
        super.onStreamChanged(channel, streamId, state);

        DLog.log(logTag, "onJoined currentSlotType : " + RootActivity.currentMode + " channel.getSlotType : " + channel.getSlotType());

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                try {
                    switchScreenMode(RootActivity.currentMode);

                    refreshChannelInfo();
                } catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Requests audio and camera permissions, adding location permissions only when location is in
     * use and the user has not declined it.
     */
    protected void requestRecordPermissions()
    {

        try {
            // Android 12 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !RootActivity.hasPermissions(this, requestPermissions)) {
                ActivityCompat.requestPermissions(this, requestPermissions, 5000);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checks run against the activity that is current in the tracker, which may differ
                // from this one.
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                int audio = ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
                int camera = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");

                // Three cases: both audio and camera missing, only audio missing, or only camera
                // missing. Each picks a plain set or a set that adds location.
                if (audio != 0 || camera != 0) {
                    if (audio != 0 && camera != 0) {
                        if (activity != null) {
                            // Location is not used: ask only for audio and camera
                            if (!networkManager.getLocationEnabled()
                                    && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                                ActivityCompat.requestPermissions(activity, new String[]{
                                        "android.permission.RECORD_AUDIO",
                                        "android.permission.CAMERA"}, 5000);
                            } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested) {
                                if (!RootActivity.hasPermissions(this, permissionsWithLocation))
                                    ActivityCompat.requestPermissions(this, permissionsWithLocation, 5000);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{
                                        "android.permission.RECORD_AUDIO",
                                        "android.permission.CAMERA"}, 5000);
                            }
                        }
                    } else if (audio != 0) {
                        if (activity != null) {
                            if (!networkManager.getLocationEnabled()
                                    && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                                if (!RootActivity.hasPermissions(this, audioPermissions))
                                    ActivityCompat.requestPermissions(this, audioPermissions, 5000);
                            } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested
                                    || userInfo.isLocationShareEnabled()) {
                                if (!RootActivity.hasPermissions(this, audioPermissionsWithLocation))
                                    ActivityCompat.requestPermissions(this, audioPermissionsWithLocation, 5000);
                            } else if (!RootActivity.hasPermissions(this, audioPermissions)) {
                                ActivityCompat.requestPermissions(this, audioPermissions, 5000);
                            }
                        }
                    } else if (camera != 0 && activity != null) {
                        if (!networkManager.getLocationEnabled()
                                && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 5000);
                        } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested) {
                            if (!RootActivity.hasPermissions(this, cameraPermissionsWithLocation))
                                ActivityCompat.requestPermissions(this, cameraPermissionsWithLocation, 5000);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 5000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Only channels carrying an alert message update the urgent UI. The current channel also gets
     * the SOS badge and the clickable alert text. All other cases just hide the loading frame.
     */
    public void onChannelChanged(final ProPttChannel channel, final String alertGps) {
        try {
            if(channel.getChannelAlias() != "") {
                updateSlotUrgentUi(channel);

                if (channel.equals(RootActivity.prefs.getCurrentChannel())) {
                    updateSosBadge(channel.getChannelId());

                    if (channel.getChannelSubtitle() != "") {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    alertLayout.setVisibility(View.GONE);
                                    channelLayout.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    exception.getStackTrace();
                                }
                            }
                        });
                    }

                    this.runOnUiThread(new ClickableTextTask(this, alertGps, channel));
                    // Returns early so the loading frame stays as it is for the current channel.
                    return;

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingFrame != null) {
                                loadingFrame.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingFrame != null) {
                            loadingFrame.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    @Override
    public void onUserJoined(final ProPttChannel channel, final String requesterID, final String receiverID, final String receiverName) {
        super.onUserJoined(channel, requesterID, receiverID, receiverName);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.log(logTag, "onInviteAccepted => channel : " + String.valueOf(channel) + ", requesterID : " + requesterID + ", receiverID : " + receiverID + ", receiverName :" + receiverName);
                    String myId = prefs.getSessionRepository().getUserId();
                    // Only the invited user (the receiver) reacts. Other members' joins leave the
                    // UI unchanged.
                    if( receiverID.equals(myId) ) {

                        // A type "1" channel that is not in the foreground gets this activity as
                        // its listener, and the one-to-one button shows the connected state.
                        if( channel.getChannelType().equals("1") && !channel.isForeground() ) {
                            channel.setUpdateListener(MainActivity.this);
                            slotOneButton.setImageResource(R.drawable.selector_ctrl_one_connect);
                        }

                        rightDrawer.refreshChannelList();
                    }
                } catch (Exception exception) {
                    exception.getStackTrace();
                }
            }
        });
    }

    public void updateSpeakerIcon() {
        try {
            // While a headset is connected the icon is left as it is. Otherwise it follows the
            // speakerphone state.
            if(!prefs.isHeadsetConnected()) {
                DLog.log(logTag, "=============mAudioManager.isSpeakerphoneOn() : " + audioManager2.isSpeakerphoneOn());
                if (audioManager2.isSpeakerphoneOn()) {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
                } else {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onForcedUnsubscribe(ProPttChannel channel, String targetId, String reason) {
        super.onForcedUnsubscribe(channel, targetId, reason);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a forced unsubscribe from the channel currently shown refreshes the
                    // screen.
                    if (targetId.equals(currentChannelId)) {
                        rightDrawer.refreshChannelList();
                        switchScreenMode(RootActivity.currentMode);

                        FileNode node = prefs.getLastPtt();
                        if (node != null) {
                            ProPttChannel nodeMeta = node.meta;

                            // When the current node's channel has no current user, the lock
                            // control is hidden.
                            if (nodeMeta != null && nodeMeta.getCurrentUser() == null) {
                                ctrl_lock.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onChannelLeft(final ProPttChannel channel, final String memberId) {
        super.onChannelLeft(channel, memberId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    DLog.log(logTag, "onSubscribeDenied => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberID : " + memberId);
                }

                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onDataReceived(OneToOneChat chat, String from, String to, byte[] data, int length) {
        super.onDataReceived(chat, from, to, data, length);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    @Override
    public void onVideoReceived(VideoChannelController controller) {
        super.onVideoReceived(controller);
    }

    @Override
    protected void onPauseHook() {
        try {
            // Close both drawers
            closeLeftDrawer();
            closeRightDrawer();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void closeLeftDrawer() {
        try {
            drawerLayout.closeDrawer(leftDrawer);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChannelStatus(final ProPttChannel channel, final int code, final String message) {
        super.onChannelStatus(channel, code, message);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    // Handle right drawer close
    public void closeRightDrawer() {
        try {
            drawerLayout.closeDrawer(rightDrawer);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Flips VOX on the current channel and then saves it. The VOX button, the text colour and the
     * network setting all follow the new value.
     */
    public void toggleVoxMode() {
        try {
            ProPttChannel currentChannel = prefs.getCurrentChannel();
            currentChannel.setUseVox(!currentChannel.isVoxEnabled());

            userInfo.saveVoxEnabled(currentChannel, currentChannel.isVoxEnabled());
            voxButton.setSelected(currentChannel.isVoxEnabled());
            cancelButton.setSelected(currentChannel.isVoxEnabled());
            cancelButton.setTextColor(currentChannel.isVoxEnabled() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
            // Reads the selected state set just above, so it matches the channel's new VOX value.
            networkManager.setVoxEnabled(voxButton.isSelected());

        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRecordFinished(VideoChannelController recorder) {
        super.onRecordFinished(recorder);

        try {
            // A pending record result is shown once, then cleared. The result is reset to -1 for
            // the next recording.
            if (prefs.isRecording()) {
                String text = "";
                String first = "";
                // A negative result means the recording could not be saved.
                if (prefs.getRecordResult() < 0) {
                    text = getString(R.string.CannotSaveRecordVideoForTime);
                    first = getString(R.string.OK);
                } else {
                    text = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
                    first = getString(R.string.OK);
                }

                showAlertDialog(text, null, first, null);
                prefs.setRecording(false);
                prefs.setRecordResult(-1);
            }

            // Only channel type 2 recorders for the channel on screen reset the video UI.
            if (recorder.getChannelType() == 2) {
                ProPttChannel videoChannel = recorder.getVideoListener();
                ProPttChannel currentChannel = prefs.getCurrentChannel();

                if (currentChannel != null && videoChannel != null && videoChannel.getChannelId() == currentChannel.getChannelId()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both branches reset the video UI the same way.
                                if (prefs.isVideoVisible()) {
                                    // Video View UI Reset
                                    avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                                    if (vidPlay.getVisibility() != View.GONE)
                                        vidPlay.setVisibility(View.GONE);

                                    idleImage.setVisibility(View.VISIBLE);

                                    // An open chat consumes the flag, and the video container is
                                    // left as it is. Only an open invite stops playback and
                                    // restores the channel views.
                                    if(chatOpened) {
                                        chatOpened = false;
                                    } else {
                                        if(inviteOpened) {
                                            prefs.cancelVideoSubscription();
                                            inviteOpened = false;
                                            videoContainer.setVisibility(View.GONE);

                                            if(vidPlay.getVisibility() != View.GONE)
                                                vidPlay.setVisibility(View.GONE);

                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();

                                    channelNameText2.setText(null);
                                    channelWindow2.setVisibility(View.GONE);
                                    activeIndicator.setVisibility(View.GONE);

                                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                                    videoRecordIcon.setEnabled(false);
                                } else {
                                    // Video View UI Reset
                                    avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                                    if (vidPlay.getVisibility() != View.GONE)
                                        vidPlay.setVisibility(View.GONE);
                                    idleImage.setVisibility(View.VISIBLE);

                                    if(chatOpened) {
                                        chatOpened = false;
                                    } else {
                                        if(inviteOpened) {
                                            prefs.cancelVideoSubscription();
                                            inviteOpened = false;
                                            videoContainer.setVisibility(View.GONE);

                                            if(vidPlay.getVisibility() != View.GONE)
                                                vidPlay.setVisibility(View.GONE);

                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();

                                    channelNameText2.setText(null);
                                    channelWindow2.setVisibility(View.GONE);
                                    activeIndicator.setVisibility(View.GONE);

                                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                                    videoRecordIcon.setEnabled(false);
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Stops the running video recording of the current channel, or starts one
     */
    public void saveRecordedVideo() {
        try {
            ProPttChannel currentChannel = prefs.getCurrentChannel();
            if (currentChannel == null) {
                return;
            }

            if (RootActivity.pttManager.getVideoRecordOption() == null
                    || (RootActivity.pttManager.getVideoRecordOption() != null
                    && RootActivity.pttManager.getVideoRecordOption().equals("1"))) {
                VideoChannelController recorder = (VideoChannelController) prefs.getVideoControllers().get(currentChannel.getChannelId());

                // If video recording is in progress in that channel.
                if (recorder != null && recorder.isStreaming()) {
                    // closeFile ends the recording. A negative result shows the "cannot save"
                    // message, anything else shows the completion message.
                    int result = recorder.closeFile();
                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                    String displayString = "";
                    String buttonString = "";

                    if (result < 0) {
                        displayString = getString(R.string.CannotSaveRecordVideoForTime);
                        buttonString = getString(R.string.OK);
                    } else {
                        displayString = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
                        buttonString = getString(R.string.OK);
                    }

                    showAlertDialog(displayString, null, buttonString, null);

                    // Copy the recorded video file to a shared folder
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, recorder.getFileName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        // IS_PENDING set to 1 keeps the new entry hidden from other apps until it
                        // is cleared further down.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        ContentResolver resolver = getContentResolver();
                        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        Uri itemUri = resolver.insert(collection, values);

                        try {
                            // Opens the new MediaStore entry for writing. A null descriptor skips
                            // the copy, but the pending flag is still cleared.
                            ParcelFileDescriptor pdf = resolver.openFileDescriptor(itemUri, "w", null);
                            if (pdf != null) {
                                File inputFile = new File(recorder.getFilePath());
                                FileInputStream fis = new FileInputStream(inputFile);

                                FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());
                                byte[] buffer = new byte[1024];
                                int bytetmp;
                                // Copies in blocks of up to 1024 bytes until read returns -1. For
                                // example, a 2500-byte file takes writes of 1024, 1024 and 452.
                                while (true) {
                                    if (!((bytetmp = fis.read(buffer, 0, buffer.length)) != -1))
                                        break;

                                    fos.write(buffer, 0, bytetmp);
                                }

                                fos.close();
                                fis.close();
                                pdf.close();

                                // Applies the same values again; IS_PENDING is still 1 at this
                                // point.
                                resolver.update(itemUri, values, null, null);

                                // Delete the original file
                                inputFile.delete();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Clear the pending flag
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(itemUri, values, null, null);

                    } else {
                        File inputFile = new File(recorder.getFilePath());
                        // The scan registers the file under its existing path so gallery apps can
                        // find it.
                        MediaScanner mediaScanner = MediaScanner.create(getApplicationContext());
                        try {
                            mediaScanner.scanPath(inputFile.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Check if another channel is currently recording a video and ask before starting the recording
                    SparseArray streamingPool = prefs.getVideoControllers();
                    boolean isDataStreaming = false;
                    for (int i = 0; i < streamingPool.size(); i++) {
                        VideoChannelController recorderElement = (VideoChannelController) streamingPool.valueAt(i);
                        if (recorderElement.isStreaming()) {
                            isDataStreaming = true;
                        }
                    }

                    if (isDataStreaming) {
                        showOkCancelDialog(null, getString(R.string.AskRecordVideoWhileOtherChannelRecording1) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording2) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording3) + "\n", getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is dismissed before recording starts.
                                dismissAlertDialog();
                                startVideoRecording(recorder);
                            }
                        }, null);
                    } else {
                        startVideoRecording(recorder);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRecordProgress(VideoChannelController controller, int progress, int status, String str) {
        super.onRecordProgress(controller, progress, status, str);

    }

    @Override
    public void onLockUpdate(ProPttChannel channel, final int slotStatus, final String slotPrefix) {
        super.onLockUpdate(channel, slotStatus, slotPrefix);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    alertLabel.setTextColor(getResources().getColor(R.color.default_text_color));
                    // Only the slot that matches currentChannelId gets its floor buttons and
                    // drawer lock reset; other slots still refresh lock info, badge and slot UI
                    // below.
                    if (slotPrefix != null && slotPrefix.equals(currentChannelId)) {
                        // The floor buttons are enabled only for the channel owner or a user at
                        // DEFAULT_LEVEL, on a channel whose type is not "1", and only while
                        // prefs.canTalk() holds. The same test appears in updateFloorButtons and
                        // refreshChannelLock, so change all three together.
                        if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && prefs.isMultiChannelEnabled()) {
                            multiPushButton.setEnabled(true);
                            multiToggleButton.setEnabled(true);
                            if (userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                                multiPushButton.setImageResource(R.drawable.multi_push_un);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                                // The tag mirrors the drawable just set, so later code can read
                                // the button's current image from getTag(). Keep the tag and the
                                // image resource in step whenever either changes.
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_un));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_un));
                            } else {
                                multiPushButton.setImageResource(R.drawable.multi_push_d);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_d));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_d));
                            }
                        } else {
                            multiPushButton.setEnabled(false);
                            multiToggleButton.setEnabled(false);
                            multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_disable));
                            multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_disable));
                            multiPushButton.setImageResource(R.drawable.multi_push_disable);
                            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        }
                        // isDeviceLocked needs API 22, so older devices fall back to the keyguard
                        // state alone. While the screen is locked the drawers are locked closed
                        // and touch interception is turned off.
                        if (Build.VERSION.SDK_INT >= 22) {
                            if (keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked()) {
                                drawerLayout.requestDisallowInterceptTouchEvent(true);
                                drawerLayout.setDrawerLockMode(1);
                            } else {
                                drawerLayout.requestDisallowInterceptTouchEvent(false);
                                drawerLayout.setDrawerLockMode(0);
                            }
                        } else if (keyguardManager.isKeyguardLocked()) {
                            drawerLayout.requestDisallowInterceptTouchEvent(true);
                            drawerLayout.setDrawerLockMode(1);
                        } else {
                            drawerLayout.requestDisallowInterceptTouchEvent(false);
                            drawerLayout.setDrawerLockMode(0);
                        }
                    }
                    showLockerInfo(channel, slotStatus);
                    // A user listed in the foreground channel's busy users cannot use the lock
                    // buttons, and the cover info texts are cleared and hidden.
                    if (channel.getBusyUsers() != null && channel.isForeground() && channel.getBusyUsers().containsKey(prefs.getSessionRepository().getUserId())) {
                        coverLockButton.setEnabled(false);
                        coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                        multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                        coverInfoText3.setText("");
                        coverInfoText3.setVisibility(8);
                        coverInfoText4.setText("");
                        coverInfoText4.setVisibility(8);
                        channelOneLabel.setText("");
                        channelOneLabel.setVisibility(8);
                        cameraLabel.setText("");
                        cameraLabel.setVisibility(8);
                    }
                    loadingIcon.setVisibility(8);
                    // Channel ids are compared with ==, so getChannelId must return a primitive
                    // for this to compare values.
                    if (prefs.getChannelAt(currentMode) != null && channel.getChannelId() == prefs.getChannelAt(currentMode).getChannelId()) {
                        alertLabel.setText(String.valueOf(channel.getTot()));
                        // The chart is reset only when the channel is neither playing nor
                        // recording. The refresh task is removed first so it cannot redraw stale
                        // data after the reset. The axis labels and scales go back to their
                        // defaults: levelScale 16000 with the "8k"/"4k" labels, and axisScale 100.
                        if (!channel.isPlaying() && !channel.isRecording()) {
                            MainActivity.this.uiHandler3.removeCallbacks(MainActivity.this.refreshTask);
                            resetChartData();
                            bufferWaveList.clear();
                            chartIndex = 0;
                            prefs.setAudioLevel(0F);
                            dragAnchorY = 0.0F;
                            controlsLayout.setVisibility(8);
                            middleChartLayout.setVisibility(8);
                            defaultChartLayout.setVisibility(0);
                            dottedLineImage.setVisibility(0);
                            chartContainer.setVisibility(8);
                            highResLabel.setText("8k");
                            distanceLabel.setText("4k");
                            levelScale = 16000F;
                            axisScale = 100F;
                        }
                        lastSecondMillis = 0L;
                    }
                    updatePttBadge();
                    if (prefs.getChannelsBySlot().size() != 0) {
                        // Four slots are walked, indices 0 to 3. A non-blank alias takes priority
                        // over the subtitle, and a slot with both blank gets no update.
                        for (int i = 0; i < 4; i++) {
                            if (prefs.getChannelAt(i) != null) {
                                if (!prefs.getChannelAt(i).getChannelAlias().trim().equals("")) {
                                    updateSlotUrgentUi(prefs.getChannelAt(i));
                                } else if (!prefs.getChannelAt(i).getChannelSubtitle().trim().equals("")) {
                                    updateCtrlButtons(prefs.getChannelAt(i));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the UI update is swallowed, so one bad slot or a null view
                    // skips the rest of this refresh without crashing.
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onChannelInfo(ProPttChannel channel, String memberId, String memberName) {
        super.onChannelInfo(channel, memberId, memberName);
        DLog.log(logTag, "onSubscribeAccepted => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberName : " + memberName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onVideoChannelStarted(VideoChannelController videoChannelController) {
        super.onVideoChannelStarted(videoChannelController);
        // Only video channel type 2 updates the video area. Other types are passed to the
        // superclass and nothing more.
        if (videoChannelController.getChannelType() == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        avatarIcon.setImageResource(R.drawable.video_ver_stop_n);
                        // A missing record flag counts as enabled; otherwise only the value "1"
                        // enables the record icon.
                        if (pttManager.getVideoRecordOption() == null || pttManager.getVideoRecordOption() != null && pttManager.getVideoRecordOption().equals("1"))
                            videoRecordIcon.setEnabled(true);
                        // The video view is attached only when the container is not already
                        // visible (0 is View.VISIBLE). This avoids removing and re-adding it on
                        // every state change.
                        if (videoContainer2.getVisibility() != 0) {
                            videoContainer2.setVisibility(0);
                            videoContainer2.removeAllViews();
                            videoContainer2.addView(videoView);
                        }
                        idleImage.setVisibility(8);
                        channelNameText2.setText(videoChannelController.getOwnerName());
                        activeIndicator.setVisibility(0);
                        ProPttChannel channel = videoChannelController.getVideoListener();
                        if (channel != null) {
                            // For the foreground channel, outgoing video is stopped and only audio
                            // is selected. The media profile is then pushed so the change takes
                            // effect.
                            if (channel.isForeground()) {
                                cameraButton.setSelected(false);
                                cameraButton.setEnabled(false);
                                cameraFlipButton.setEnabled(false);
                                audioButton2.setSelected(true);
                                prefs.setVideoMode(false);
                                prefs.updateMediaProfile();
                            }
                            switchScreenMode(channel.getSlotType());
                            showChannelWindow(channel);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        }
    }

    public ImageButton getRecordButton() {
        return bluetoothButtonButton;
    }


    public void onSlotChanged(int keyCode) {
        try {
            // The false argument is passed through to changeSlot unchanged. Exceptions are
            // swallowed, so a failed slot change leaves the current slot as it was.
            changeSlot(keyCode, false);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    public ImageButton getBackButton() {
        return backButton;
    }

    @Override
    public void onAudioData(ProPttChannel channel, final int speechPokeRequested, byte[] audioBuffer, final int audioLength, long timestamp) {
        super.onAudioData(channel, speechPokeRequested, audioBuffer, audioLength, timestamp);
        // Only audio data with speechPokeRequested equal to 0 updates the level meter.
        if (speechPokeRequested == 0) {
            try {
                // The meter is drawn in two cases. The first is the foreground channel, when the
                // chart-on-PTT setting is on and the channel is not kept alive. The second is a
                // kept-alive channel with normal lock status 4, when the voice-receive setting
                // allows it.
                if ((prefs.getForegroundChannel().getChannelId() == channel.getChannelId() &&
                        userInfo.isShowChartWhenPushToTalk() && !channel.getKeepAlive())
                        || (channel.getNormalLockStatus() == 4 && channel
                        .getKeepAlive() && userInfo.isNotReceiveOnlyVoice())) {
                    // The level is skipped when the normal and master lock statuses are the pair
                    // 3/4, in either order.
                    if ((channel.getNormalLockStatus() != 3 || channel.getMasterLock() != 4) &&
                            (channel.getMasterLock() != 3 || channel
                                    .getNormalLockStatus() != 4))
                        updateAudioLevel(audioBuffer, audioLength);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onBuddyDenied(int slot, String channelId) {
        super.onBuddyDenied(slot, channelId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (leftDrawer != null) {
                        leftDrawer.refreshBuddyList();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onInviteAccepted(ProPttChannel channel, final String channelName, final String requesterID, final String requesterName,
                  final String receiverID, final String receiverName) {
        super.onInviteAccepted(channel, channelName, requesterID, requesterName, receiverID, receiverName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.log(logTag, "channel : " + channel + ", channelName : " + channelName + ", requesterID : " + requesterID + ", requesterName : " + requesterName + "receiverID : " + receiverID + ", receiverName : " + receiverName);
                    // When the local user sent the invite, the receiver is added to the
                    // subscribers. Otherwise the drawer badge is shown for channel type "F" or
                    // "P". This first branch dereferences channel before the null check in the
                    // next branch.
                    if (requesterID.equals(prefs.getSessionRepository().getUserId())) {
                        channel.getSubscribers().add(receiverID);
                    } else if (channel != null && channel.getChannelType() != null) {
                        switch (channel.getChannelType()) {
                            case "F":
                                rightDrawer.setFreeBadge(true);
                                rightDrawer.setChannelBadgeVisible(true);
                                break;
                            case "P":
                                rightDrawer.setPaidBadge(true);
                                rightDrawer.setChannelBadgeVisible(true);
                                break;
                            default:
                                break;
                        }
                    }
                    // The channel list is refreshed in every case, even when no badge changed.
                    rightDrawer.refreshChannelList();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Behaviour depends on the master lock state. At 0 an eligible user in VOIP mode locks the
     * buttons and sends a lock request with the given profile and type. At 2 or 3 the buttons are
     * restored and a master unlock is scheduled, but only when the channel's lock type matches
     * lockType. Other states are ignored.
     */
    public void updateFloorButtons(final int mediaProfile, final ProPttChannel channel, int lockType) {
        if (channel != null) {
            switch (channel.getMasterLock()) {
                case 0:
                    multiLockButton.setEnabled(false);
                    if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP && prefs.isMultiChannelEnabled()) {
                        multiPushButton.setImageResource(R.drawable.multi_push_lock);
                        multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                        multiLockButton.setEnabled(false);
                        multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        multiToggleButton.setEnabled(false);
                        coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                        coverLockButton.setEnabled(false);
                        // The profile and type are stored on the channel before requestLock, so
                        // the request carries them.
                        channel.setLockMediaProfile(mediaProfile);
                        channel.setLockType(lockType);
                        channel.requestLock(false, 1);
                    }
                    break;
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        multiLockButton.setImageResource(R.drawable.multi_lock_un);
                        if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && prefs.isMultiChannelEnabled()) {
                            multiPushButton.setEnabled(true);
                            multiToggleButton.setEnabled(true);
                            if (userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                                multiPushButton.setImageResource(R.drawable.multi_push_un);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_un));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_un));
                            } else {
                                multiPushButton.setImageResource(R.drawable.multi_push_d);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_d));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_d));
                            }
                        } else {
                            multiPushButton.setEnabled(false);
                            multiToggleButton.setEnabled(false);
                            multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_disable));
                            multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_disable));
                            multiPushButton.setImageResource(R.drawable.multi_push_disable);
                            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        }
                        channel.scheduleMasterUnlock();
                        return;
                    }
                    break;
            }
        }
    }
    
    @Override
    public void onStateChanged(int channelId, final int remainingSeconds) {
        super.onStateChanged(channelId, remainingSeconds);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int timeout = remainingSeconds;
                    ProPttChannel foreground = prefs.getForegroundChannel();
                    // The countdown is shown only for the foreground channel. Updates for other
                    // channel ids are dropped.
                    if (foreground != null && foreground.getChannelId() == channelId) {
                        boolean isAboveSpeaker = false;
                        boolean isBelowSpeaker = false;
                        if (prefs.getCurrentSpeaker() != null) {
                            String speakerId = prefs.getCurrentSpeaker().name;
                            if (!speakerId.equals("")) {
                                // The speaker's priority is read from getUnreadMessages and
                                // compared with the session priority. A lower value means the
                                // speaker ranks above the local user. This assumes the speaker is
                                // in the contact map; a missing entry throws and is swallowed,
                                // leaving the label unchanged.
                                UserProfile contact = prefs.getContactMap().get(speakerId);
                                if (contact.getUnreadMessages() >= prefs.getSessionRepository().getPriority()) {
                                    isBelowSpeaker = contact.getUnreadMessages() > prefs.getSessionRepository().getPriority();
                                } else {
                                    isAboveSpeaker = true;
                                }
                            }
                        }
                        // When the handler is busy and the user may intercept, the label shows the
                        // lock timeout in the SOS colour instead of the remaining talk time. The
                        // user may intercept as the owner, as an invitee not outranked by the
                        // speaker, or when ranked above the speaker, and only on a channel whose
                        // type is not "1" with interception enabled.
                        if (foreground.isHandlerBusy() && ((prefs.getSessionRepository().getUserId().equals(foreground.getOwnerId()) || (foreground.getInviteMap().containsKey(prefs.getSessionRepository().getUserId()) && !isBelowSpeaker) || isAboveSpeaker)) && !foreground.getChannelType().equals("1") && userInfo.isUseInterception()) {
                            timeout = foreground.getLockTimeout();
                            alertLabel.setTextColor(getResources().getColor(R.color.sos_color));
                        } else {
                            alertLabel.setTextColor(getResources().getColor(R.color.default_text_color));
                        }
                        alertLabel.setText(String.valueOf(timeout));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onAudioFrameReceived(ProPttChannel channel, int streamType, int slotType, byte[] audioBuffer, int audioLength, long timestamp) {
        super.onAudioFrameReceived(channel, streamType, slotType, audioBuffer, audioLength, timestamp);
        // Only slotType 0 advances the chart scroll. The conditions match those in onAudioData, so
        // the scroll and the level meter stay in step.
        if (slotType == 0) {
            try {
                ProPttChannel foreground = prefs.getForegroundChannel();
                if (foreground != null && (foreground.getChannelId() == channel.getChannelId() && userInfo.isShowChartWhenPushToTalk() && !channel.getKeepAlive() || channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isNotReceiveOnlyVoice())) {
                    advanceScroll(audioLength);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public void refreshChannelLock(ProPttChannel channel, int lockType) {
        if (channel != null) {
            // The channel's lock state is updated before the master lock is read, so the switch
            // sees the state after the change.
            channel.onLockStateChanged(false, lockType);
            switch (channel.getMasterLock()) {
                case 0:
                    multiLockButton.setImageResource(R.drawable.multi_lock_un);
                    break;
                case 2:
                case 3:
                    if (channel.getLockType() == lockType && (prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP && prefs.isMultiChannelEnabled() && channel.getLockType() == lockType) {
                        channel.scheduleMasterUnlock();
                        return;
                    }
                    break;
            }
        }
    }

    @Override
    public void onContactUpdate(ProPttChannel channel, final String requesterId, final String receiverId, final String receiverName) {
        super.onContactUpdate(channel, requesterId, receiverId, receiverName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(logTag, "onInviteDenied => channel : " + channel + ", requesterID : " + requesterId + ", receiverID : " + receiverId + ", receiverName :" + receiverName);
                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onDisconnected(int code, boolean silent) {
        super.onDisconnected(code, silent);
        DLog.log(logTag, "onDisconnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On disconnect the app returns to login unless it is provisioned or the
                    // keep-session value is exactly "true"; a null value counts as not kept.
                    // finish() removes this activity so Back does not return to a disconnected
                    // screen.
                    if (!PTTService.provisioned && (sessionManager.getKeepSession() == null || sessionManager.getKeepSession() != null && !sessionManager.getKeepSession().equals("true"))) {
                        logger.log("USR", "MainActivity,onDisconnected," + PTTService.provisioned + ":" + sessionManager.getKeepSession() + ",startActivity LoginActivity");
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

  /**
   * Applies or releases a push lock on the channel. It acts only for the channel owner or a user
   * at DEFAULT_LEVEL, never on channels of type "1", and only in VOIP play mode when isD1 holds. A
   * null channel does nothing.
   */
  public void refreshPushLocks(int mediaProfile, ProPttChannel channel, int lockType) {
    if (channel != null) {
      int masterLock = channel.getMasterLock();
      // A master lock value of 0 means no lock is held, so a new lock of lockType is requested.
      if (masterLock == 0) {
        if (!prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) && prefs.getSessionRepository().getLevel() != DEFAULT_LEVEL) {
          return;
        }

        if (channel.getChannelType().equals("1")) {
          return;
        }
        if (keySettings.getPlayMode() == PttPreferences.PlayMode.VOIP) {
          if (!prefs.isPttLockAvailable()) {
            return;
          }

          // The lock controls are disabled and the push and toggle buttons show the locked icon
          // before the request is sent. The tag mirrors the icon so other code can read which
          // image is shown.
          this.multiLockButton.setImageResource(drawable.multi_lock_disable);
          this.multiLockButton.setEnabled(false);
          this.multiPushButton.setImageResource(drawable.multi_push_lock);
          this.multiPushButton.setTag(drawable.multi_push_lock);
          this.multiToggleButton.setImageResource(drawable.multi_toggle_lock);
          this.multiToggleButton.setTag(drawable.multi_toggle_lock);
          this.coverLockButton.setImageResource(drawable.cover_lock_disable);
          this.coverLockButton.setEnabled(false);
          // The profile and type are set before requestLock, so the request carries them.
          channel.setLockMediaProfile(mediaProfile);
          channel.setLockType(lockType);
          channel.requestLock(false, 1);
        }

      } else {
        // Only master lock values 2 and 3 can be released here. Any other nonzero value is left
        // untouched.
        if (masterLock != 2 && masterLock != 3) {
          return;
        }
        // The release happens only when the held lock has the same type the caller asks for.
        if (channel.getLockType() == lockType) {
          if ((!prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) && prefs.getSessionRepository().getLevel() != DEFAULT_LEVEL)
                  || channel.getChannelType().equals("1")) {
            return;
          }

          if (keySettings.getPlayMode() == PttPreferences.PlayMode.VOIP) {
            if (!prefs.isPttLockAvailable()) {
              return;
            }

            if (channel.getLockType() == lockType) {
              channel.scheduleMasterUnlock();
            }
          }
        }
      }
    }
  }

  public MainActivity() {
    bitrate64000 = 64000.0F;
    bitrate48000 = 48000.0F;
    bitrate32000 = 32000.0F;
    bitrate16000 = 16000.0F;
    frameSizeLarge = 640;
    frameSizeSmall = 320;
    maxRetries = 0;
    defaultRequestCode = 1;
    bufferSize512 = 512;
    requestCodeBase = 1000;
    requestCodeChat = 1010;
    requestCodeMember = 1011;
    requestCodeCall = 1012;
    requestCodeInvite = 1014;
    drawerOpen = false;
    opmsOpen = false;
    callOn = false;
    finWide = 512.0;
    maxWide = 512.0;
    isPlaying = false;
    opmsopen = true;
    startPaneX = 0.0F;
    paneMoveX = 0.0F;
    paneWindX = 0.0F;
    // These hold the pending drawn points and the rolling level samples. They are created here so
    // the refresh task never sees null.
    fakePointQueue = new ArrayDeque<>();
    fakePlayer = false;
    tmark = 16000.0F;
    frameStore = 320;
    chatOpened = false;
    inviteOpened = false;
    inviteLaunched = false;
    activityResumed = false;
    locationPermissionRequested = false;
    // This is the vertical scale for level points: a normalized level of 1.0 draws at 100.
    fakePaneStartY1 = 100.0F;
    peakLevel = 0.0F;
    lastAudioTime = 0L;
    lastSampleRate = 0;
    bufferOffset = 0;
    lastLatency = 0L;
    bufferWaveList = new ArrayList<>();
    this.basePermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.bluetoothPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};
    this.audioPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.cameraPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.audioPermissions2 = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};
    uiHandler3 = new Handler(Looper.getMainLooper());
    // Samples the audio level about every 50 ms; once a second the peak and level ratio are recomputed
    refreshTask = new Runnable() {
      @Override
      public void run() {
        try {
          // paneWindX keeps the largest paneMoveX seen in the current window and is cleared when
          // the window rolls over.
          if (paneWindX == 0.0F || paneMoveX > paneWindX) {
            paneWindX = paneMoveX;
          }
          long startTime = levelWindowStart;
          long delay = 0L;
          if (startTime == 0L) {
            levelWindowStart = System.currentTimeMillis();
          }
          long now = System.currentTimeMillis();
          long elapsed = now - levelWindowStart;
          levelTickCount++;
          float level = currentLevel;
          // The wave buffer holds at most 260 samples; once full, each new sample pushes out the
          // oldest.
          if (bufferWaveList.size() >= 260) {
            bufferWaveList.remove(0);
            bufferWaveList.add(Float.valueOf(level));
            // The peak is rescanned only when the stored peak value is no longer among the
            // buffered samples, which avoids a 260-item scan on every tick.
            if (!bufferWaveList.contains(prefs.getActualSampleRate())) {
              peakLevel = 0.0F;
              for (int i = 0; i < bufferWaveList.size(); i++) {
                float value = (Float) bufferWaveList.get(i);
                if (value > peakLevel) {
                  peakLevel = value;
                }
              }
              prefs.setAudioLevel(peakLevel);
            }
          } else {
            bufferWaveList.add(Float.valueOf(level));
          }
          if (elapsed >= 1000L) {
            levelWindowStart = elapsed - 1000L + now;
            ProPttChannel channel = prefs.getCurrentChannel();
            if (level > prefs.getActualSampleRate()) {
              prefs.setAudioLevel(level);
            }
            if (channel != null) {
              updateSampleRateUi(channel);
            }
            // The level is scaled by tmark (16000) and clamped to 0..1, so a level of 8000 gives
            // 0.5 and draws at 0.5 * 100 = 50.
            startPaneX = level / tmark;
            if (startPaneX <= 0.0F) {
              startPaneX = 0.0F;
              paneMoveX = 0.0F;
            } else if (startPaneX > 1.0F) {
              startPaneX = 1.0F;
            }
            // Resetting the counters here starts a new one-second window. Setting fakePlayer means
            // points are drawn only after the first full window.
            currentLevel = 0;
            levelSampleCount = 0;
            fakePlayer = true;
            paneWindX = 0.0F;
          }
          if (fakePlayer) {
            appendLevelPoint(startPaneX * fakePaneStartY1, 512);
            appendWaveSample(paneMoveX * 100.0F * 10.0F, 512);
          }
          if (lastAudioTime > 0L) {
            // Delay example: the last run 70 ms ago gives 100 - 70 = 30 ms; 20 ms ago gives 80,
            // capped to 50 ms; 120 ms ago gives a negative value, so the delay stays 0 and the
            // next run is posted at once.
            long remaining = 100L - (now - lastAudioTime);
            if (remaining >= 0L) {
              if (remaining <= 50L) {
                delay = remaining;
              } else {
                delay = 50L;
              }
            }
          } else {
            delay = 50L;
          }
          // Dropping any pending run before posting keeps a single refresh chain alive, so
          // repeated calls never stack up extra runs.
          uiHandler3.removeCallbacks(refreshTask);
          uiHandler3.postDelayed(this, delay);
          lastAudioTime = System.currentTimeMillis();
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    lockInfoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          ProPttChannel channel = prefs.getCurrentChannel();
          // Lock status 4 is the only state in which the holder is shown. An empty holder id shows
          // nothing.
          if (channel != null && channel.getNormalLockStatus() == 4) {
            String userId = channel.getLockerUid();
            String userName = channel.getLockerName();
            if (userId.length() > 0) {
              showLockOwner(userName, userId);
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    masterLockInfoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          ProPttChannel channel = prefs.getCurrentChannel();
          // This mirrors the lock info listener but reads the master lock holder.
          if (channel != null && channel.getMasterLock() == 4) {
            String userId = channel.getMasterLockerUid();
            String userName = channel.getMasterLockerName();
            if (userId.length() > 0) {
              showLockOwner(userName, userId);
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    pttTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        try {
          ProPttChannel channel = prefs.getCurrentChannel();
          if (channel != null) {
            // In toggle mode a press does nothing and the release flips the PTT state. Otherwise
            // the press starts PTT and any end of the gesture stops it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              if (keySettings.getPushButtonType() != PttPreferences.PushButtonType.TOGGLE) {
                RootActivity.startPtt(prefs.getMediaProfile(), channel, 0);
              }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
              if (keySettings.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                RootActivity.togglePtt(prefs.getMediaProfile(), channel, 0);
              } else {
                RootActivity.stopPtt(channel, 0);
              }
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
      }
    };
    pttServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service setup and the mode parse share one guard. If the parse fails, currentMode
        // keeps its previous value.
        try {
          PTTService.LocalBinder localBinder = (PTTService.LocalBinder) binder;
          pttService = localBinder.getService();
          startPttService();
          currentMode = Integer.parseInt(keySettings.getSelectedSlotType());
        } catch (Exception e) {
          e.printStackTrace();
        }

        // This runs in its own guard, so the screen mode is still applied when the setup above
        // throws.
        try {
          switchScreenMode(currentMode);
        } catch (Exception e) {
          e.printStackTrace();
        }

        logAppStart();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        DLog.log(logTag, "onServiceDisconnected");
        // Clearing the reference lets other code detect that the service is gone.
        pttService = null;
      }
    };
    bluetoothStatus = 0;
    mediaPlayerListener = new PTTPlayer.Listener() {
      @Override
      public void onEnded(PTTPlayer player) {
        // Player callbacks may arrive off the main thread, so every view change is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_play);
              isPlaying = false;
              updatePttBadge();
            } catch (Exception e) {
              e.getStackTrace();
            }
          }
        });
      }

      @Override
      public void onResumed(PTTPlayer player) {
      }

      @Override
      public void onStarted(PTTPlayer player) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_stop);
            } catch (Exception e) {
              e.getStackTrace();
            }

            // This is set outside the guard, so playback is recorded as started even if the icon
            // update fails.
            isPlaying = true;
          }
        });
      }

      @Override
      public void onProgress(PTTPlayer player, int progress) {
      }

      @Override
      public void onStopped(PTTPlayer player) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_play);
              isPlaying = false;
              updatePttBadge();
            } catch (Exception e) {
              e.getStackTrace();
            }
          }
        });
      }

      @Override
      public void onPaused(PTTPlayer player) {
      }

      @Override
      public void onPrepared(PTTPlayer player) {
      }
    };
    uiHandler2 = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Any message sent to this handler clears the resumed flag.
        if (activityResumed) {
          activityResumed = false;
        }
      }
    };
    callbackHandler = null;
  }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		DLog.log(logTag, "onActivityResult requestCode : " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				// Read once before the switch. Cases 1013 and 1014 both use this snapshot of the
				// foreground channel.
				final ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
				switch (requestCode) {
					case 1000:
						showRightDrawer();
						rightDrawer.selectRightSegment();
						break;
					case 1001:
						leftDrawer.refreshBuddyList();
						break;
					case 1002:
						leftDrawer.refreshBuddyList();
						break;
					case 1003:
						leftDrawer.updateProfileHeader();
						break;
					case 1004:
						// Reads an extra from data without a null check, so this case depends on
						// the child screen always returning an Intent.
						boolean newRequesting = data.getBooleanExtra("NewRequesting", false);
						leftDrawer.setNewBadgeVisible(newRequesting);
						break;
					case 1010:
						updatePttBadge();
						break;
					case 1011:
						updateChatBadge();
						break;
					case 1012:
						rightDrawer.refreshChannelList();
						break;
					case 1013:
						// VOX and cancel stay enabled only when VOX is not off and the channel in
						// the current slot is connected. They show as selected only when that
						// channel also has VOX enabled. Every other path resets both to disabled
						// and unselected.
						if (RootActivity.userInfo.getVoxType() != PttPreferences.VoxType.VOX_OFF) {
							ProPttChannel channel2 = RootActivity.prefs.getChannelAt(RootActivity.currentMode);
							if (channel2 != null) {
								if (channel2.isConnected()) {
									voxButton.setEnabled(true);
									cancelButton.setEnabled(true);
									cancelButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));
									if (channel2.isVoxEnabled()) {
										voxButton.setSelected(true);
										cancelButton.setSelected(true);
										cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
									}
								} else {
									voxButton.setEnabled(false);
									voxButton.setSelected(false);
									cancelButton.setEnabled(false);
									cancelButton.setSelected(false);
									cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
								}
							} else {
								voxButton.setEnabled(false);
								voxButton.setSelected(false);
								cancelButton.setEnabled(false);
								cancelButton.setSelected(false);
								cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
							}
						} else {
							voxButton.setEnabled(false);
							voxButton.setSelected(false);
							cancelButton.setEnabled(false);
							cancelButton.setSelected(false);
							cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
						}

						// Server address and account go through sqlEscapeString, which adds the
						// surrounding quotes, so the %s placeholders carry no quotes of their own.
						// KEY_READ is formatted with Locale.ENGLISH so the digit is always ASCII,
						// for example '0'.
						String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %s AND %s = %s AND %s = '%d'",
								"notices",
								"KEY_SERVER_ADDRESS", DatabaseUtils.sqlEscapeString(String.valueOf(RootActivity.prefs.getServerUrl())),
								"KEY_ACCOUNT", DatabaseUtils.sqlEscapeString(String.valueOf(RootActivity.prefs.getSessionRepository().getAccount())),
								"KEY_READ", 0);
						Cursor cursor = badgeState.rawQuery5(query);

						rightDrawer.refreshChannelList();
						rightDrawer.updateNewBadge();

						// The cursor is only closed here, never read. Closing it before the next
						// steps keeps it from staying open while the drawers refresh.
						if (!cursor.isClosed()) {
							cursor.close();
						}

						if (data != null) {
							if (data.getBooleanExtra("AllPTTDeleted", false)) {
								// Hides the PTT count badge straight away when the child screen
								// reports every PTT was deleted. updatePttBadge runs after this.
								TextView pttCountBadge = findViewById(R.id.ptt_count_badge);
								pttCountBadge.setVisibility(View.INVISIBLE);
							}
						}

						updatePttBadge();
						leftDrawer.updateProfileHeader();

						// Multi push/toggle are available to the channel owner or an admin-level user
						if (channel != null
								&& (RootActivity.prefs.getSessionRepository().getAccount().equals(channel.getOwnerId()) || RootActivity.prefs.getSessionRepository().getUserLevel() == DEFAULT_LEVEL)
								&& !channel.getChannelType().equals("1") && RootActivity.prefs.isMultiChannelEnabled()) {
							multiPushButton.setEnabled(true);
							multiToggleButton.setEnabled(true);

							if (RootActivity.userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
								multiPushButton.setImageResource(R.drawable.multi_push_un);
								multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
								// The tag mirrors the drawable that was set, so other code can
								// read the current button state from getTag. Each branch must keep
								// the tag and the image in step.
								multiPushButton.setTag(R.drawable.multi_push_un);
								multiToggleButton.setTag(R.drawable.multi_toggle_un);
							} else {
								multiPushButton.setImageResource(R.drawable.multi_push_d);
								multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
								multiPushButton.setTag(R.drawable.multi_push_d);
								multiToggleButton.setTag(R.drawable.multi_toggle_d);
							}
						} else {
							multiPushButton.setEnabled(false);
							multiToggleButton.setEnabled(false);
							multiPushButton.setTag(R.drawable.multi_push_disable);
							multiToggleButton.setTag(R.drawable.multi_toggle_disable);
							multiPushButton.setImageResource(R.drawable.multi_push_disable);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
						}

						if (channel != null) {
							// Cover lock is only touched when the user is not in the channel's
							// busy-user map. A null map counts as not busy.
							if(channel.getBusyUsers() == null || channel.getBusyUsers() != null && !channel.getBusyUsers().containsKey(RootActivity.prefs.getSessionRepository().getAccount())) {
								// For type "1" channels, a null screen-PTT permission or a
								// permission of "1" allows it. Other channel types always pass
								// this check.
								if(!channel.getChannelType().equals("1") || RootActivity.pttManager.getEmail() == null || channel.getChannelType().equals("1") && RootActivity.pttManager.getEmail() != null && RootActivity.pttManager.getEmail().equals("1")) {
									if (RootActivity.userInfo.isDisableScreenPtt()) {
										coverLockButton.setEnabled(false);
										coverLockButton.setImageResource(R.drawable.cover_lock_disable);
									} else {
										coverLockButton.setEnabled(true);
										coverLockButton.setImageResource(R.drawable.cover_lock_un);
									}
								}
							}
						}
						break;
					case 1014:
						// Registers this activity as the SDK listener again on return from this
						// screen.
						RootActivity.sdkClient.setContext(this);
						updateChatBadge();

						if (data != null) {
							if (data.getBooleanExtra("Minimize", false)) {
								if (channel != null) {
									SparseArray<VideoChannelController> sparseF = RootActivity.prefs.getVideoControllers();
									final VideoChannelController controller = sparseF.get(channel.getChannelId());
									if (controller != null) {
										if (controller.isForeground() && controller.isRecording()) {
											// Adds videoView back only when the container is not
											// already visible. This way the same view is not added
											// a second time.
											if (videoContainer2.getVisibility() != View.VISIBLE) {
												videoContainer2.setVisibility(View.VISIBLE);
												videoContainer2.removeAllViews();
												videoContainer2.addView(videoView);
											}
											// Rebinds playback to videoView on every return, even
											// when the container was already showing it.
											controller.setPlayView(videoView);

											videoContainer.setVisibility(View.VISIBLE);
											contentView.setVisibility(View.GONE);
											// Uses the system configuration, not the activity's,
											// to decide whether the channel bar is hidden in
											// portrait.
											if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
												channelBarLayout.setVisibility(View.GONE);
											}

											if (controller.isRecording()) {
												avatarIcon.setImageResource(R.drawable.video_ver_stop_n);
											}
											if (controller.isStreaming()) {
												videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
											} else {
												videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
											}
										}
									}
								}
							} else if (data.getBooleanExtra("StopVideo", false)) {
								// Camera is allowed when no camera permission is set or the
								// permission equals "1".
								if (RootActivity.pttManager.getVideoPermission() == null || RootActivity.pttManager.getVideoPermission() != null && RootActivity.pttManager.getVideoPermission().equals("1"))
									cameraButton.setEnabled(true);

								videoContainer.setVisibility(View.GONE);
								if (videoContainer2.getVisibility() != View.GONE) {
									videoContainer2.setVisibility(View.GONE);
								}

								contentView.setVisibility(View.VISIBLE);
								channelBarLayout.setVisibility(View.VISIBLE);
							} else if (data.getBooleanExtra("Unshare", false)) {

							}
							if (data.getBooleanExtra("StopRecord", false)) {
								String title = null;
								String str = null;
								String stopMessage = null;
								// A missing extra gives -1, so an absent RecordResult is shown as
								// the save-failed message.
								int recordResult = data.getIntExtra("RecordResult", -1);
								if (recordResult < 0) {
									title = getString(R.string.CannotSaveRecordVideoForTime);
									stopMessage = getString(R.string.OK);
								} else {
									title = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
									stopMessage = getString(R.string.OK);
								}

								showOkDialogWithContent(title, str, stopMessage, null);
							}
							if (cameraButton.isSelected()) {
								// The restarting flag is set before the simulated click so the
								// camera button's click handler can see it.
								RootActivity.prefs.setRestarting(true);
								cameraButton.callOnClick();
							}
							if (RootActivity.networkManager.getSpeakerStatus()) {
								coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
							} else {
								coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
							}
							ProPttChannel foreground = RootActivity.prefs.getForegroundChannel();
							if (foreground != null) {
								// Listeners are attached to the channel that is in the foreground
								// now. This can differ from the snapshot taken at the top of the
								// method.
								foreground.setStateListener(this);
								foreground.setLockListener(this);
								foreground.setUpdateListener(this);
							}
						}
						break;
				}
			} else {
				// When request 1002 ends without RESULT_OK, the PTT service restarts unless a
				// Bluetooth headset is on.
				if (requestCode == 1002) {
					if (RootActivity.prefs.isBluetoothConnected() == false) {
						startPttService();
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onAwakeChannelUser(final int channelId, final String userId) {
		super.onAwakeChannelUser(channelId, userId);
		// Runs on the UI thread because it may open a dialog. A join dialog is shown only for
		// non-"1" channels while the user is silenced. If the contact is unknown, the account
		// stays empty.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ProPttChannel channel = null;
					channel = RootActivity.prefs.getChannelMap().get(channelId);
					if (channel != null) {
						if (!channel.getChannelType().equals("1")) {
							String account = "";
							UserProfile buddy = RootActivity.prefs.getContactMap().get(userId);
							if (buddy != null) {
								account = buddy.getUserId();
							}
							if (RootActivity.userInfo.isSilenced()) {
								String channelName = channel.getDisplayName();
								showJoinDialog(account, channelName, channelId);
							}
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try {
			DLog.log(logTag, "onBackPressed");
			if (isLeftDrawerOpen() == true) {
				closeLeftDrawer();
			} else if (isRightDrawerOpen() == true) {
				closeRightDrawer();
			} else {
				// Before going to the background, every recording controller stops its stream.
				// Type 1 controllers first unshare their video through the foreground channel.
				SparseArray<VideoChannelController> sparseF = RootActivity.prefs.getVideoControllers();
				for (int i = 0; i < sparseF.size(); ++i) {
					VideoChannelController controller = sparseF.valueAt(i);
					if (controller.isRecording() == true) {
						if (controller.getChannelType() == 1) {
							ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
							if (channel != null) {
								channel.unshareVideo(controller.getChannelId());
							}
						}
						controller.stopStream();
					}
				}
				moveTaskToBack(true);
				// With floating PTT on, the float service is bound and the foreground channel
				// reports its state here.
				if (RootActivity.userInfo.isFloatingPtt() == true) {
					bindFloatService();
					ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
					if (channel != null) {
						channel.setStateListener(this);
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	@Override
	public void onBluetoothStatusChanged(int status) {
		super.onBluetoothStatusChanged(status);
		DLog.log(logTag, "onBluetoothStatusChanged bluetoothStatus : " + status);
		// Only a change in status triggers work. The update runs on a new thread, and the field is
		// set after that thread starts.
		if(bluetoothStatus!=status)
		{
			Thread rt=new Thread(new UiUpdateTask(this,status));
			rt.start();
			bluetoothStatus=status;
		}
	}

	@Override
	public void onBuddies(String buddies) {
		super.onBuddies(buddies);
		// Refreshes the buddy list only for a null payload and a non-zero server category.
		if (buddies == null && RootActivity.prefs.getServerCategory() != 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (leftDrawer != null) {
							leftDrawer.refreshBuddyList();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onBuddyPhotoReceived(final String userId, final int width, final int height, final byte[] photo) {
		super.onBuddyPhotoReceived(userId, width, height, photo);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DLog.log(logTag, "onBuddyPhotoReceived : " + userId);
				try {
					if (leftDrawer != null) {
						// The user's own photo updates the profile header. Any other user's photo
						// updates that buddy's entry.
						if(RootActivity.prefs.getSessionRepository().getAccount().equals(userId)) {
							leftDrawer.updateProfileHeader();
						} else {
							leftDrawer.onProfileUpdated(userId);
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onBuddyRequested(final int connectionId, final String buddyId, final String message) {
		super.onBuddyRequested(connectionId, buddyId, message);
		DLog.log(logTag, "onBuddyRequested");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A request coming from the user's own account does not light the new badge.
					if (buddyId.equals(RootActivity.prefs.getSessionRepository().getAccount()) == false) {
						if (leftDrawer != null) {
							leftDrawer.setNewBadgeVisible(true);
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onChannelCreated(final int channelId) {
		super.onChannelCreated(channelId);
		try {
			final ProPttChannel channel = RootActivity.prefs.getChannelMap().get(channelId);
			DLog.log(logTag, "onChannelCreated channel : " + channel);
			// Type "F" channels only refresh the list, with no slot assignment or invite screen.
			if (channel.getChannelType().equals("F")) {
				rightDrawer.refreshChannelList();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (channel.getChannelType().equals("1")) {
								closeLeftDrawer();
								switchScreenMode(channel.getSlotType());
							} else {
								// In mode 3, the new channel takes the first empty slot out of 0,
								// 1 and 2. When all three are taken, it replaces slot 0. Each
								// channel is locked before it is stored and joined.
								if (RootActivity.currentMode == 3) {
									if(RootActivity.prefs.getChannelAt(0) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(0, channel);
										channel.joinChannel();
										switchScreenMode(0);
									} else if(RootActivity.prefs.getChannelAt(1) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(1, channel);
										channel.joinChannel();
										switchScreenMode(1);
									} else if(RootActivity.prefs.getChannelAt(2) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(2, channel);
										channel.joinChannel();
										switchScreenMode(2);
									} else {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(0, channel);
										channel.joinChannel();
										switchScreenMode(0);
									}
								} else {
									channel.setLocked(true);
									// In other modes the channel replaces the one in the current
									// slot without switching the screen mode.
									RootActivity.prefs.setChannelAtSlot(currentMode, channel);
									channel.joinChannel();
								}
								rightDrawer.refreshChannelList();
								Intent intent = new Intent(MainActivity.this, InviteActivity.class);
								intent.putExtra("ChannelID", channelId);
								intent.putExtra("From", "ChannelCreate");
								// Set before the invite screen starts, so the flag is already true
								// when this activity pauses.
								inviteLaunched = true;
								startActivity(intent);
							}
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelDeleted(int channelId) {
		super.onChannelDeleted(channelId);
		try {
			if (RootActivity.prefs.getForegroundChannel() != null) {
				// The cached picture is keyed by the decimal channel id, for example "42". It is
				// only removed while some channel is in the foreground.
				String channelIdStr = Integer.toString(channelId);
				RootActivity.prefs.removeCachedPicture(channelIdStr);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						rightDrawer.refreshChannelList();
						switchScreenMode(currentMode);
						updatePttBadge();
						updateChatBadge();

						RootActivity.userInfo.getSavedSlotList().size();

						FileNode fd = RootActivity.prefs.getLastPtt();
						if(fd != null) {
							ProPttChannel ch = fd.meta;
							if(ch != null) {
								if (ch.getCurrentUser() == null)
									lockButton.setVisibility(View.INVISIBLE);
							}
						}

						// The controller set depends on share mode, and an empty set hides the new
						// badge.
						SparseArray<VideoChannelController> sp = (RootActivity.prefs.isMemberMode() ? RootActivity.prefs.getSharedMemberVideoChannels() : RootActivity.prefs.getVideoControllers());

						if (sp.size() == 0) {
							findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
						}
						else {
							// The badge shows when share permission is null, the user has the
							// admin level, or the permission is neither "0" nor "3".
							if (RootActivity.pttManager.getNickname() == null || RootActivity.prefs.getSessionRepository().getUserLevel() == DEFAULT_LEVEL || (RootActivity.pttManager.getNickname() != null && !RootActivity.pttManager.getNickname().equals("0") && !RootActivity.pttManager.getNickname().equals("3")))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						}

						if (mediaController != null) {
							mediaController.notifyDataSetChanged();
							ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
							if (channel != null) {
								if (RootActivity.prefs.isMemberMode()) {
									if (!channel.isConnected()) {
										actionButton.setEnabled(false);
									} else if (channel.isConnected()) {
										if (RootActivity.pttManager.getNickname() != null && (RootActivity.pttManager.getNickname() == null || RootActivity.pttManager.getNickname().equals("0") || RootActivity.pttManager.getNickname().equals("2"))) {
											actionButton.setEnabled(false);
										} else {
											actionButton.setEnabled(true);
										}
									}
								} else {
									// Outside share mode, the action button stays disabled while
									// this channel already has a video controller.
									VideoChannelController controller = sp.get(channel.getChannelId());
									if (!channel.isConnected() || controller != null) {
										actionButton.setEnabled(false);
									} else if (channel.isConnected()) {
										if (RootActivity.pttManager.getNickname() != null && (RootActivity.pttManager.getNickname() == null || RootActivity.pttManager.getNickname().equals("0") || RootActivity.pttManager.getNickname().equals("2"))) {
											actionButton.setEnabled(false);
										} else {
											actionButton.setEnabled(true);
										}
									}
								}
							}
						}
						if (remoteSurface.getVisibility() == View.VISIBLE) {
							remoteSurface.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelUpdated(final String json) {
		super.onChannelUpdated(json);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject channelInfo = new JSONObject(json);
					// getInt throws when ChannelID is missing. The exception is caught below, and
					// then neither the list nor the channel info is refreshed.
					int channelId = channelInfo.getInt("ChannelID");
					ProPttChannel channel = null;
					channel = RootActivity.prefs.getChannelMap().get(channelId);
					if (channel != null)
						connectionHelper.sendChannelUpdate(channel.getSlotType(), channel);

					rightDrawer.refreshChannelList();
					showForegroundChannelInfo(RootActivity.prefs.getForegroundChannel());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    try {
      // Views from the old layout are dropped before setContentView, and every view field is then
      // rebound by initViews, so any reference to an old view taken before this point is stale
      // afterwards.
      videoContainer2.removeAllViews();
      // set content view
      setContentView(R.layout.main_activity);
      initViews();

      if (prefs != null) {
        String langTag = prefs.getSessionRepository().getLanguageTag();
        Locale locale = new Locale(langTag);
        // These three tags are mapped by hand because new Locale(tag) treats the whole string as a
        // language code and would not produce the region-qualified locale; any other tag is used
        // as a plain language.
        if (langTag.equals("zh-Hans-CN")) {
          locale = Locale.CHINA;
        } else if (langTag.equals("zh-Hant-TW")) {
          locale = Locale.TAIWAN;
        } else if (langTag.equals("pt-BR")) {
          locale = new Locale("pt", "BR");
        }
        Locale.setDefault(locale);
        DLog.log(logTag, "onConfigurationChanged Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        Configuration config = new Configuration();
        // From API 24 the live resource configuration is edited in place so other settings are
        // kept; before that a fresh Configuration carrying only the locale is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          config = getResources().getConfiguration();
          config.setLocale(locale);
          getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else {
          config.locale = locale;
          getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
      }

      // prefs is dereferenced here even when the locale block above was skipped for a null prefs;
      // the exception lands in the catch at the end and the rest of the rebuild is skipped.
      if (prefs.getStringPref("KEY_USERID", "").trim().equals("")
              && (getPackageName().equals("com.lorletra.proptt") || getPackageName().equals("com.lorletra.proptt.embedded"))) {
        channelSelected = true;
      }

      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      bindPttService();

      // When already logged in, the callbacks are replayed with null payloads so the new views are
      // filled from cached data instead of waiting for the server; the null argument is what makes
      // onChannels and onMembers take their cached-data path.
      if(prefs.isLoggedIn()) {
        connectRequest = prefs.getSessionRepository();
        onProvisioned(null);
        onConnected();
        onChannels(null);
        onMembers(null);
        onGroups(null);
        onBuddies(null);
        onOrganizations(null);
        onUsers(null);
        leftDrawer.onProfileUpdated(null);
        leftDrawer.updateProfileHeader();
      }else{
        if(prefs.getServerCategory() == 0){
          startDefaultLogin();
        }else{
          startServerLogin();
        }
      }

      if (userInfo.isLocationNfc() || userInfo.isEmergencyDetectionNfc()) {
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
          Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
          startActivity(intent);
        }
      }

      handleLaunchIntent(getIntent());

      if(userInfo.isSilenced()){
        String awakeInfo = userInfo.getAwakeChannelUserData();
        if(awakeInfo !=null && !awakeInfo.trim().equals("")) {
          // The awake data is expected as "channelId,callerId", e.g. "12,alice" gives channel 12
          // and caller "alice". With no comma, indexOf returns -1 and substring throws, as does a
          // non-numeric id; both end in the surrounding catch.
          int i = awakeInfo.indexOf(",");
          int channelId = Integer.parseInt(awakeInfo.substring(0, i));
          String callerId = awakeInfo.substring(i + 1);
          UserProfile userProfile = prefs.getContactMap().get(callerId);
          String senderUserId = "";
          if (userProfile != null) {
            senderUserId = userProfile.getUserId();
          }
          ProPttChannel channel = prefs.getChannels().get(channelId);
          if (channel != null) {
            // Channel type "1" is joined directly without asking; every other type goes through
            // the join dialog. The stored awake data is cleared only when the channel was found,
            // so an unknown channel id leaves it for the next pass.
            if (!channel.getChannelType().equals("1")) {
              showJoinDialog(senderUserId, channel.getDisplayName(), channelId);
            } else {
              if (!channel.isConnected()) {
                channel.joinChannel();
              }
            }
            userInfo.setAwakeChannelUserData("");
          }
        }
      }else{
        // When not silenced, any pending awake request is discarded so it cannot fire later.
        userInfo.setAwakeChannelUserData("");
      }

      checkGooglePlayServices();
      updatePttBadge();
      updateChatBadge();

      if (prefs.getVideoControllers().size() == 0) {
        findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
      } else {
        // The badge is shown when no video share option is set, when the profile gender equals
        // DEFAULT_LEVEL, or when the option is anything other than "0" or "3". Nothing here hides
        // it again once it is visible.
        if (serviceOptions.getNickname() == null || prefs.getSessionRepository().getGender() == DEFAULT_LEVEL
                || (serviceOptions.getNickname() != null && !serviceOptions.getNickname().equals("0")
                && !serviceOptions.getNickname().equals("3"))) {
          findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
        }
      }
    } catch (Exception e) {
      sdkClient.log("onConfigurationChanged Exception : " + e.getMessage());
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    repository = prefs;
    channelManager = prefs;
    keySettings = userInfo;
    voxController = deviceState;
    deviceSettings = pttManager;
    serviceOptions = pttManager;
    DLog.log(logTag, "onCreate");
    // set content view
    setContentView(R.layout.main_activity);

    // An empty stored user id in these two packages marks a channel as already selected.
    if (prefs.getStringPref("KEY_USERID", "").trim().equals("")
            && (getPackageName().equals("com.lorletra.proptt") || getPackageName().equals("com.lorletra.proptt.embedded"))) {
      channelSelected = true;
    }

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    initViews();

    bindPttService();

    if(prefs.isLoggedIn()) {
      connectRequest = prefs.getSessionRepository();
      onProvisioned(null);
      onConnected();
      onChannels(null);
      onMembers(null);
      onGroups(null);
      onBuddies(null);
      onOrganizations(null);
      onUsers(null);
      leftDrawer.onProfileUpdated(null);
      leftDrawer.updateProfileHeader();
    }else{
      if(prefs.getServerCategory() == 0){
        startDefaultLogin();
      }else{
        startServerLogin();
      }
    }
    if (userInfo.isLocationNfc() || userInfo.isEmergencyDetectionNfc()) {
      if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
      }
    }

    handleLaunchIntent(getIntent());

    // The awake-channel parsing is wrapped so a malformed value cannot abort onCreate before the
    // SDK activity, flag and external manager below are set.
    try {
      if(userInfo.isSilenced()){
        String awakeInfo = userInfo.getAwakeChannelUserData();
        if(awakeInfo !=null && !awakeInfo.trim().equals("")) {
          int i = awakeInfo.indexOf(",");
          int channelId = Integer.parseInt(awakeInfo.substring(0, i));
          String callerId = awakeInfo.substring(i + 1);
          UserProfile userProfile = prefs.getContactMap().get(callerId);
          String senderUserId = "";
          if (userProfile != null) {
            senderUserId = userProfile.getUserId();
          }
          ProPttChannel channel = prefs.getChannels().get(channelId);
          if (channel != null) {
            if (!channel.getChannelType().equals("1")) {
              showJoinDialog(senderUserId, channel.getDisplayName(), channelId);
            } else {
              if (!channel.isConnected()) {
                channel.joinChannel();
              }
            }
            userInfo.setAwakeChannelUserData("");
          }
        }
      }else{
        userInfo.setAwakeChannelUserData("");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    checkGooglePlayServices();
    sdkClient.setContext(this);
    // onChannels shows the upgrade check only while this flag is false, so setting it at the end
    // of onCreate suppresses that dialog for the first channel load.
    prefs.setFlagE(true);
    ExternalSolutionManager.getInstance().attach(this);
  }

  @Override
  public void onChannels(String channelsJson) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        DLog.log(logTag, "onChannels channelsJson : " + channelsJson);
        // Only the null payload, meaning "refresh from cached state", is handled here; a non-null
        // JSON is logged and otherwise ignored.
        if (channelsJson == null) {
          try {
            if (prefs.getServerCategory() == 0) {
              dismissProgressDialog();

              MainActivity.super.onChannels(channelsJson);
              if (!RootActivity.prefs.isUpgradeChecked()) {
                checkUpgradeDialog();
              }
            }
            // The selected slot type is stored as a string and must parse as an int; a bad value
            // throws, and the widget refresh below is then skipped.
            switchScreenMode(Integer.parseInt(userInfo.getSelectedSlotType()));

            AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
            // The widget instances of this app are asked to redraw through a broadcast that
            // carries all their ids.
            Intent refreshIntent = new Intent("action.update");
            refreshIntent.setClass(getApplicationContext(), ProPTTWidget.class);
            refreshIntent.putExtra("appWidgetIds", awm.getAppWidgetIds(new ComponentName(getApplicationContext(), ProPTTWidget.class)));
            refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(refreshIntent);
          } catch (Exception e) {
            e.getStackTrace();
          }
        }
      }
    });
  }

  @Override
  public void onChildOrganizationsUsers(String organizationsUsersJson) {
    super.onChildOrganizationsUsers(organizationsUsersJson);
    DLog.log(logTag, "onChildOrganizationsUsers childOrganizationsUsersJson : " + organizationsUsersJson);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          handler.removeMessages(0);
          dismissProgressDialog();
          if (organizationsUsersJson != null) {
            if (leftDrawer != null) {
              leftDrawer.updateOrganizationList();
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
        // Cleared even when the organization refresh fails, since it sits outside the try.
        isForeground = false;
      }
    });
  }

  @Override
  public void onGroups(String groupsJson) {
    super.onGroups(groupsJson);
    DLog.log(logTag, "groupsJson : " + groupsJson);
  }

  @Override
  protected void onDestroy() {
    logger.log("APP", "Main,End,,====================>");
    super.onDestroy();
    // The service is unbound and the sensor listener removed here because both were set up in
    // onCreate and would otherwise outlive the activity.
    unbindPttService2();
    sensorManager.unregisterListener(sensorListener);
    DLog.log(logTag, "onDestroy");
    if (confirmDialog != null) {
      confirmDialog.dismiss();
      confirmDialog = null;
    }
    ExternalSolutionManager.getInstance().detach(this);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    try {
      // A key is handled here only when the base class did not consume it and it is not the user's
      // custom button; all keys that reach this method return true.
      if (!super.onKeyUp(keyCode, event) && userInfo.getCustomButtonValue() != keyCode) {

        switch (keyCode) {
          case KeyEvent.KEYCODE_CALL:
          case KeyEvent.KEYCODE_7: {
            if (menuButton.isEnabled()) {
              menuButton.callOnClick();
            }
            return true;
          }
          // 281 and 282 are raw key codes with no KeyEvent constant. 281 only syncs the selection
          // state of the favorite and call buttons with the foreground channel's transmit state
          // and triggers no click.
          case 281: {
            ProPttChannel channel = prefs.getForegroundChannel();
            if (channel != null) {
              favoriteButton.setSelected(channel.isInTransmit());
              muteEmptyButton.setSelected(channel.isInTransmit());
              if (muteEmptyButton.isEnabled()) {
                muteEmptyButton.setTextColor(channel.isInTransmit() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
              }
            }
            return true;
          }
          case 282: {
            // On TELO_M5 devices key 282 acts as the audio button; elsewhere it toggles the left
            // drawer.
            if (Build.MODEL.equals("TELO_M5")) {
              if (this.audioButton.isEnabled()) {
                this.audioButton.callOnClick();
              }
            } else {
              if (isLeftDrawerOpen()) {
                closeLeftDrawer();
              } else if (this.drawerButton.isEnabled()) {
                this.drawerButton.callOnClick();
              }
            }
            return true;
          }
          case KeyEvent.KEYCODE_0: {
            if (chatButton.isEnabled()) {
              chatButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_1: {
            if (this.backButton.isEnabled()) {
              this.backButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_2: {
            if (this.broadcastButton.isEnabled()) {
              this.broadcastButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_3: {
            if (ctrlButtonC.isEnabled()) {
              this.ctrlButtonC.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_4: {
            // Key 4 clicks slot one only when channel index 3 exists; the button's enabled state
            // is not checked.
            if (prefs.getChannelAt(3) != null) {
              this.slotOneButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_5: {
            if (lockButton.getVisibility() == View.VISIBLE) {
              this.lockButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_6: {
            if (muteButton.isEnabled()) {
              this.muteButton.callOnClick();
            }
            // Key 6 can fire both mute and confirm in one press if both are enabled.
            if (this.confirmButton.isEnabled()) {
              this.confirmButton.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_8: {
            if (broadcastButton2.isEnabled()) {
              broadcastButton2.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_9: {
            if (cameraNameText.isEnabled()) {
              cameraNameText.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_STAR: {
            if (ctrlButtonA.isEnabled()) {
              this.ctrlButtonA.callOnClick();
            }
            return true;
          }
          case KeyEvent.KEYCODE_POUND: {
            if (ctrlButtonB.isEnabled()) {
              this.ctrlButtonB.callOnClick();
            }
            return true;
          }

          default:
            Map config = prefs.getFeatureFlagMap();
            int mapKeycode = 0;
            int userKeycode = 0;

            try {
              // A per-user keycode takes precedence, and the map config keycode is read only when
              // none is set. A value of 0 means "no mapping", so keyCode 0 would also match.
              if (sessionManager.getUserKeycode() != null && !sessionManager.getUserKeycode().trim().equals("")) {
                userKeycode = Integer.parseInt(sessionManager.getUserKeycode());
              } else {
                if (config != null && config.containsKey("MapKeycode")) {
                  mapKeycode = Integer.parseInt((String) config.get("MapKeycode"));
                }
              }
            } catch (Exception e) {
              e.getStackTrace();
            }

            if (RootActivity.isMapKey(keyCode) || keyCode == userKeycode || keyCode == mapKeycode) {
              if (this.audioButton.isEnabled()) {
                this.audioButton.callOnClick();
              }
            }
            return true;
        }

      }

    } catch (Exception e) {
      e.getStackTrace();
    }

    return true;
  }

  @Override
  public void onConnected() {
    super.onConnected();
    DLog.log(logTag, "onConnected");

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          UserProfile userProfile = prefs.getSessionRepository();
          currentChannelId = userProfile.getName();
          lastUserName = userProfile.getUserId();

          if (leftDrawer != null) {
            leftDrawer.updateProfileHeader();
          }

          // The tutorial shows in "false" mode and in "auto" mode only for store builds.
          if ((language.equals("auto") && prefs.isStoreVersionSet()) || language.equals("false")) {
            showTutorialOnce();
          }

          if (statusImage != null) {
            // A custom logo replaces the default top logo: the bitmap goes into helpIcon and
            // statusImage is hidden.
            Bitmap bitmap = userInfo.getLogoBitmap();
            if (bitmap != null) {
              statusImage.setVisibility(View.GONE);
              helpIcon.setVisibility(View.VISIBLE);
              helpIcon.setImageBitmap(bitmap);
            } else {
              statusImage.setVisibility(View.VISIBLE);
              helpIcon.setVisibility(View.GONE);
              statusImage.setImageResource(R.drawable.top_logo);
            }
          }

          ProPttChannel channel = prefs.getForegroundChannel();
          // The audio button is enabled only for a location-sharing foreground channel whose share
          // option is unset or "1"; for other values it keeps its previous state.
          if(channel !=null && channel.isShareLocations()) {
            if (serviceOptions.getMapOption() == null || (serviceOptions.getMapOption() != null && serviceOptions.getMapOption().equals("1"))) {
              audioButton.setEnabled(true);
            }
          }else{
            audioButton.setEnabled(false);
          }

          requestIgnoreBatteryOptimization();
          applyRemoteConfig();

          if(networkManager.getLocationEnabled()) {

            // From API 30 background location cannot be requested together with foreground
            // location, so the user is sent to the app settings page instead.
            // locationPermissionRequested limits this to once per activity instance.
            if(Build.VERSION.SDK_INT >= 30) {
              int fineLocation = ContextCompat.checkSelfPermission(MainActivity.this,
                      Manifest.permission.ACCESS_FINE_LOCATION);
              int coarseLocation = ContextCompat.checkSelfPermission(MainActivity.this,
                      Manifest.permission.ACCESS_COARSE_LOCATION);
              int backgroundLocation = ContextCompat.checkSelfPermission(MainActivity.this,
                      Manifest.permission.ACCESS_BACKGROUND_LOCATION);

              if ((fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED
                      || backgroundLocation != PackageManager.PERMISSION_GRANTED)  && !locationPermissionRequested) {
                locationPermissionRequested = true;

                String content = getString(R.string.BackgroundLocationMessage);
                if (prefs.isStoreVersionSet()) {
                  content = getString(R.string.BackgroundLocationMessageForStore);
                }
                showOkDialogWithContent(content, null, getString(R.string.OK), new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            , Uri.parse("package:" + getPackageName()));
                    startActivity(intent);

                    if (alertDialog != null) {
                      alertDialog.dismiss();
                      alertDialog = null;
                    }
                  }
                });
              }
            }else if(Build.VERSION.SDK_INT >= 23) {
              // Before API 30 only fine and coarse location are requested, with request code 7001;
              // the result is handled outside this method.
              if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7001);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onLatency(long latencyInMs) {
    updateSignalStrength(latencyInMs);
  }

  @Override
  public void onMembers(final String membersJson) {
    // Only the cached-refresh call with a null payload does work; the UI part runs only for
    // non-zero server categories, and the default category finishes its member handling in
    // onChannels.
    if (membersJson == null) {
      try {

        if(rightDrawer !=null){
          rightDrawer.refreshChannelList();
        }

        if (prefs.getServerCategory() != 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try {
                dismissProgressDialog();
                MainActivity.super.onMembers(membersJson);

                if (userInfo.isSendLocation()) {
                  networkManager.setUseLocation(true);
                } else {
                  networkManager.setUseLocation(false);
                }

                if (prefs.getForegroundChannel() != null) {
                  showForegroundChannelInfo(prefs.getForegroundChannel());
                }
              } catch (Exception e) {
                e.getStackTrace();
              }
            }
          });
        }

      } catch (Exception e) {
        e.getStackTrace();
      }
    }
  }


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

                leftDrawer.refreshBuddyList();

            } else if (isVideoShareStart) {

                startVideoShare();

            }

            if (isRemoteVideoLock) {

                // A missing or unknown RemoteChannelID reads as 0 and usually finds no channel, in
                // which case the remote lock request is skipped entirely.
                ProPttChannel channel = prefs.getChannels().get(remoteChannelID);

                if (channel != null) {

                    channel.setSubscribersFlag(true);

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

                            VideoChannelController vcc = (VideoChannelController) prefs.getVideoControllers().get(prefs.getForegroundChannel().getChannelId());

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

                            VideoChannelController vcc = (VideoChannelController) prefs.getVideoControllers().get(prefs.getForegroundChannel().getChannelId());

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
            if (!userInfo.isActivateScreenOnLockScreen() || !isScreenOff) {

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

                    if (prefs.isVideoMode()) {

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

                    if (pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("0")) {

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

        if (checkUpgradeType(prefs.getServerConfigObject()) == UpgradeLevel.UPGRADE_MUST) {

            showUpgradeMustDialog();

        }

        try {

            if (!prefs.isMemberMode()) {

                if (prefs.getVideoControllers().size() <= 0) {

                    findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);

                } else {

                    // The badge is shown when the video permission is absent, the session level
                    // equals DEFAULT_LEVEL (80), or the permission is neither "0" nor "3";
                    // otherwise its visibility is left as it was.
                    if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL

                            || (pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("3"))) {

                        findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);

                    }

                }

            } else {

                if (prefs.getSharedMemberVideoChannels().size() <= 0) {

                    findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);

                } else {

                    if (pttManager.getNickname() == null || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL

                            || (pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("3"))) {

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

            FileNode fileNode = prefs.getLastPtt();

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

                    prefs.setProximityActive(true);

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

                muteEmptyButton.setSelected(foregroundChannel.isInTransmit());

                if (foregroundChannel.isInTransmit()) {

                    muteEmptyButton.setTextColor(getResources().getColor(R.color.skyblue_color));

                } else {

                    muteEmptyButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));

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
                if (prefs.isMemberMode()) sparseF = prefs.getSharedMemberVideoChannels();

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

    /**
     * Told by changeSlot when a touch moves the foreground to another slot.
     */
    interface SlotEventHandler {
        void onSlotSelected(int slotType, ProPttChannel channel);
    }

    private void notifyFloorPossession(int keyCode, ProPttChannel channel, int lockType) {
        RootActivity.startPtt(keyCode, channel, lockType);
    }

    private void requestFloorRelease(int keyCode, ProPttChannel channel, int lockType) {
        RootActivity.togglePtt(keyCode, channel, lockType);
    }

    private void releaseFloor(ProPttChannel channel, int lockType) {
        RootActivity.stopPtt(channel, lockType);
    }

    private void prepareChannelAudio() {
        DLog.log(logTag, "prepareChannelAudio");
    }

    private void openContactPicker() {
        DLog.log(logTag, "openContactPicker");
    }

    private void showChannelPicker(ArrayList<ProPttChannel> channels) {
        DLog.log(logTag, "showChannelPicker size : " + channels.size());
    }

    private void handleSosButton() {
        showSosSenderDialog();
    }

    private void updateCoverInfo(ProPttChannel channel, String message) {
        showAlertPages(channel, message);
    }

    private void requestLocation(String userName, String location, String displayName, String updateTime) {
        showFullMap(userName, location, displayName, updateTime);
    }

    private int getVideoShareCount() {
        return showVideoShareDialog();
    }

    public void prepareChannelSwitch() {
        DLog.log(logTag, "prepareChannelSwitch");
    }

    private void showMustUpgradeDialog() {
        showUpgradeDialog();
    }

    private void showUpgradeMustDialog() {
        showUpgradeDialog();
    }

    private void resetGraphState() {
        setupCharts();
    }

    private void showLatency(ProPttChannel channel, String latency) {
        DLog.log(logTag, "showLatency " + channel.getChannelId() + " : " + latency);
    }

    private void updateChannelState(ProPttChannel channel, String speakerName) {
        DLog.log(logTag, "updateChannelState " + channel.getChannelId() + " : " + speakerName);
    }

    private void refreshChannelInfo() {
        showForegroundChannelInfo(prefs.getForegroundChannel());
    }

    private void showAlertDialog(String message, String content, String buttonLabel, View.OnClickListener listener) {
        showOkDialogWithContent(message, content, buttonLabel, listener);
    }

    private void showLockOwner(String userName, String userId) {
        showOkDialogWithContent(userName, userId, getString(R.string.OK), null);
    }

    private void showAlertMessage(ProPttChannel channel, String message) {
        showAlertPages(channel, message);
    }

    private void showVideoPlayer() {
        DLog.log(logTag, "showVideoPlayer");
    }

    private void startDefaultLogin() {
        DLog.log(logTag, "startDefaultLogin");
        // a stored account is signed in by PTTService; one that no longer holds opens the sign-in
        // screen (onDisconnected)
        String account = prefs.getSessionRepository().getAccount(), password = prefs.getSessionRepository().getAppKey();
        if (account == null || account.isEmpty() || password == null || password.isEmpty())
            startActivity(new Intent(this, LoginActivity.class));
    }

    private void startServerLogin() {
        DLog.log(logTag, "startServerLogin");
        startDefaultLogin();
    }

    private void showStartupDialog() {
        DLog.log(logTag, "showStartupDialog");
    }
}
