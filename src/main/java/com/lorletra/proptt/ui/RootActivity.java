package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.VideoShareAdapter;
import app.adapter.ChannelListAdapter;
import com.lorletra.propttsdk.events.PTTClientEvent;
import app.model.SoundPlayer;
import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.SettingsStore;
import app.model.PttNotifier;
import app.model.UvcCameraController;
import app.model2.AppConfig;
import app.model2.AppSettings;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import capture.AudioCapturer2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import app.adapter.ExtMenuAdapter;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.fragment.ProgressDialogFragment;
import app.media.MediaSettings;
import app.model.CallState;
import app.model.ChannelMember;
import app.model.FileTransfer;
import app.model.OneToOneChat;
import app.model.PlayMode;
import app.model.VideoChannelController;
import app.model2.ChatMessage;
import app.model2.DateFormats;
import app.model2.FileNode;
import app.util2.ActivityTracker;
import app.util2.FlowManager;
import app.util2.LocationCallback;
import app.model.ChannelEventReporter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.uamp.MusicService;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import androidx.core.app.ActivityCompat;
import fragment.DisableFragment;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lorletra.proptt.service.FloatWindow.pressAndHoldUp;
import static com.lorletra.proptt.service.FloatWindow.toggleTalkKey;

/**
 * Base activity for the app's screens. It implements the channel, activity and TTS callbacks with
 * empty bodies, so subclasses override only the events they handle. The static fields are shared
 * by every subclass instance.
 *
 * Base for the app's screens. It routes hardware key-up events to push-to-talk, channel switching,
 * SOS, history and video share. It also runs the shared pause-time work: receiver unregistering,
 * widget refresh and NFC dispatch teardown. The repository, settings and audio fields are static,
 * so every subclass instance reads the same objects.
 *
 * Base class for the app's screens. The repository, client state, preferences and logger are
 * static, so every subclass shares one instance of each, and a change made from one screen is seen
 * by all the others.
 */
@SuppressLint("SetTextI18n")
@SuppressWarnings({"ConstantConditions", "deprecation"})
public abstract class RootActivity extends AppCompatActivity
  implements PTTClientEvent, ProPttChannel.ChannelListener, ProPttChannel.LockListener, ProPttChannel.ChannelStateListener, OneToOneChat.Listener, TextToSpeech.OnInitListener
{
  public static String authKey = "YOUR_SECRET_KEY";
  protected static PTTRepository2 appManager;
  public static AppConfig appConfig;
  public static AppSettings appSettings;
  protected static ProPttClient deviceState;
    protected static SettingsStore audioRouter;
  protected static PttPreferences settings;
  protected static FileLogger logger;
  public static UvcCameraController serviceHelper;
  protected static AudioManager audioManager;
  public static int pendingSenderId;
  private static TextToSpeech tts;
    private static boolean isInitialized = false;
  protected Button actionButton;
  protected String useDeviceLogin;
  protected String useImei;
  private MediaBrowserCompat mediaBrowser;
  protected String useSecureLogin;
  protected String useMobileOnly;
  private ConnectivityManager.NetworkCallback cellularNetworkCallback;
  protected ChannelEventReporter wearableSender;
  protected String pendingMessage;
  private ConnectivityManager.NetworkCallback networkCallback;
  protected int pendingKeyAction;
  protected String pendingLabel;
  private ConnectivityManager connectivityManager;
  protected int pttState;
  protected String pendingCode;
  protected int pendingMode;
  protected String pendingTag;
  private String cachedDomain;
  protected TimerTask timerTask;
  protected String pendingUrl;
  private String cachedCompany;
  protected TextView statusLabel;
  protected String pendingTitle;
  private String cachedLocation;
  protected String pendingSubtitle;
  private String cachedServer;
  protected String pendingPayload;
  protected PttNotifier connectionHelper2;
  protected CallStateListener callStateListener;
  protected String pendingNotice;
  protected NfcAdapter nfcAdapter;
  protected TelephonyManager telephonyManager;
  protected String colorSetting;
  protected String lastVersion;
  protected String lastUrl;
  public KeyguardManager keyguardManager;
  private FloatWindow.LocalBinder floatBinder;
  protected String lastMessage;
  protected String lastSenderId;
  protected String lastTag;
    protected String lastLocation = null;
  protected String lastGroup;
  protected String lastPayload;
  protected String deviceId;
  protected String callStatus;
  protected String callTarget;
  protected String buttonLabel;
  protected String serverAddress;
  protected String userId;
  protected String userName;
  protected String userPassword;
  protected String displayName;
  protected String companyCode;
  protected String groupName;
  protected String channelName;
  protected String channelId;
  protected String targetUserId;
  protected String targetUserName;
  protected String messageText;
  protected String messageId;
  protected String alertTitle;
  protected String alertMessage;
  protected String noticeTitle;
  protected String noticeMessage;
  protected String sosMessage;
  protected String sosNumber;
  protected String locationText;
  protected String latitudeText;
  protected String longitudeText;
  protected String addressText;
  protected String dateText;
  public AlertDialog alertDialog;
  protected String timeText;
  protected String recordPath;
  protected String recordFileName;
  protected AlertDialog.Builder dialogBuilder;
  protected String imagePath;
  protected String videoPath;
  protected String filePath;
  public Dialog loadingDialog;
  protected String downloadUrl;
  protected String updateUrl;
  public Dialog infoDialog;
  protected String storeUrl;
  protected String helpUrl;
  public SeekBar volumeSeekBar;
  protected String languageCode;
  protected String countryCode;
  public View popupView;
  protected String timeZoneId;
  protected String deviceModel;
  private int currentVolume;
  protected String deviceName;
  protected String imeiText;
  private int maxVolume;
  protected String phoneNumber;
  protected String simSerial;
  protected String networkType;
  protected String wifiName;
  private ProPttChannel channel2;
  protected String bluetoothName;
  protected String bluetoothAddress;
  protected PopupWindow popupWindow;
  protected String pttKeyName;
  protected String channelUpKeyName;
  public TextView titleView;
  protected String channelDownKeyName;
  protected String sosKeyName;
  protected String licenseDate;
  protected String expireDate;
  protected ChannelListAdapter channelAdapter;
  protected String statusText;
  protected int batteryLevel;
  protected VideoShareAdapter buddyAdapter;
  protected String serverName;
  protected int signalLevel;
  private String appTag;
  private int permissionRequestCode;
    public final String logTag = getClass().getSimpleName();
    public PTTRepository2.Theme callListener = PTTRepository2.Theme.LightTheme;
    public PTTRepository2.ChannelColor listenerB = null;
  public int selectedTab;
    protected ProgressDialogFragment dialogFragment;
    protected boolean restored = false;
    protected Handler mainHandler = new Handler();
    protected String hostName = null;
    protected String portNumber;
    protected boolean startupDone = false;
    private boolean flagActive = false;
  protected Timer timer;

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showProgressDialog();
            super.handleMessage(msg);
        }
    };
    protected FloatWindow floatWindow = null;
    private boolean isFloatBound = false;
  protected String autoLogIn;
  protected String startChannel;
  protected String autoReconnect;
  protected String autoStart;
    protected boolean micEnabled = false;
  protected AudioCapturer2 audioRecorder;
  protected AudioPlayer audioPlayer;
    public boolean connected = false;
    protected ArrayList nfcUrls = new ArrayList<>();
  public boolean isForeground;
  protected boolean featureEnabled;
    public String[] languageNames = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
    public String[] languageCodes = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
  public String[] channelKeyNames;
  public String[] countryNames;
    public String appVersion = "";

    Handler uiHandler = new Handler(new Handler.Callback() {
        // Message 0 binds the floating PTT window when the app is ready, the user is not signed in
        // and floating PTT is on; message 1 tears it down. Returning false lets the handler's own
        // handleMessage still run.
        @Override
        public synchronized boolean handleMessage(Message msg) {
            try {
                int what = msg.what;
                if (what == 0) {
                    boolean appReady = isAppReady(getApplication());
                    if (appReady && !prefs.isAppForeground() && userInfo.isFloatingPtt()) {
                        bindFloatService();
                        ProPttChannel channel = prefs.getForegroundChannel();
                        if (channel != null) {
                            channel.setStateListener(RootActivity.this);
                        }
                    }
                } else if (what == 1) {
                    // The service is only stopped once it has bound, because floatWindow is set
                    // only in onServiceConnected.
                    if (floatWindow != null) {
                        unbindPttService();
                        stopService(new Intent(getApplicationContext(), FloatWindow.class));
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            return false;
        }
    });
  protected BroadcastReceiver broadcastReceiver;
  protected Handler reconnectHandler;
  protected Handler statusHandler;
  protected Handler keyHandler;

    protected Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {

                // The volume popup is dismissed only while it is showing; failures are swallowed
                // so a late message cannot crash the activity.
                if (popupWindow != null && popupWindow.isShowing()) {
                    if (volumeHandler != null) {
                        popupWindow.dismiss();
                    }
                }
            } catch (Exception e) {

            }
        }
    };
  private Runnable reconnectRunnable;
  private Runnable statusRunnable;
  private Runnable timeoutRunnable;

    private final MediaBrowserCompat.ConnectionCallback mediaConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                if (false) {
                    // The branch never runs; it only lets the catch of RemoteException compile,
                    // since connectToMediaSession is treated as able to throw it.
                    throw (RemoteException) null;
                }
                connectToMediaSession(mBrowser.getSessionToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private ServiceConnection floatServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                floatWindow2 = (FloatWindow.LocalBinder) service;
                floatWindow = floatWindow2.getService();
                // The service is also started, not just bound, so it keeps running after this
                // activity unbinds.
                RootActivity.this.startService(new Intent(RootActivity.this, FloatWindow.class));
                ProPttChannel channel = prefs.getForegroundChannel();
                if (channel != null) {
                    // Normal lock status 3 or 4 shows the speaker in display mode 0; a master lock
                    // of 4 shows mode 1. Any other state leaves the float window as it is.
                    if (channel.getNormalLockStatus() == 4 || channel.getNormalLockStatus() == 3) {
                        RootActivity.this.floatWindow.updateSpeakerDisplay(RootActivity.this, channel, 0, channel.getUserName(), channel.getNickname());
                    } else if (channel.getMasterLock() == 4) {
                        RootActivity.this.floatWindow.updateSpeakerDisplay(RootActivity.this, channel, 1, channel.getUserName(), channel.getNickname());
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DLog.log(logTag, "onServiceDisconnected");
            // Clearing the reference makes refreshFloatWindow, onStateChanged and onDisconnected
            // skip the window until it binds again.
            floatWindow = null;
        }

    };
    protected Handler delayHandler;
  public Handler messageHandler;
  protected int retryCount;
  protected ArrayList channelList;
  protected ArrayList memberList;
	protected static PTTRepository2 prefs;
	protected static PttPreferences userInfo;
	protected String companyName;
	protected String lastNumber;
	protected String currentGroup;
	protected String currentChannelBroadcast;

    protected Handler frontInstantHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This and the two handlers below reopen this activity's own intent as an instant
            // sender. They differ only in the IsFront and IsExternal flags; the alarm variant
            // leaves IsFront as the intent already had it.
            try {
                Intent intent = getIntent();
                intent.putExtra("InstantSender", true);
                intent.putExtra("IsFront", true);
                intent.putExtra("IsExternal", false);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    protected Handler alarmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Intent intent = getIntent();
                intent.putExtra("InstantSender", true);
                intent.putExtra("IsExternal", true);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };
	protected String recordDirectory;
	public PTTRepository2.ChannelColor channelColor;
	private FloatWindow.LocalBinder floatWindow2;
	private ProPttChannel currentChannel2;

    protected BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.log(logTag, "thisClass : " + RootActivity.this.getClass().getSimpleName() + " BroadcastReceiver onReceive intent.getAction() : " + intent.getAction());
            // The action is compared on the intent, so a broadcast with no action would throw
            // here.
            if (intent.getAction().equals("APP_LOCALE_CHANGED")) {
                onLocaleChanged();
            }
        }
    };
    private int popupYOffset = 0;
	public TextView volumeText;

    Handler callStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Listening starts from this handler instead of at once, so it happens on the
                // thread that owns the handler.
                callStateListener = new CallStateListener();
                // 32 = PhoneStateListener.LISTEN_CALL_STATE
                telephonyManager.listen(callStateListener, 32);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

    private Runnable hideVolumeRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                dismissProgressDialog();
                // Any open video channel is closed before the network error dialog is shown.
                VideoChannelController videoChannel = prefs.getVideoController();
                if (videoChannel != null) {
                    PTTClient.getInstance(getApplicationContext()).closeVideoChannel(videoChannel.getChannel());
                }
                showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError2), null, getString(R.string.OK)
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAlertDialog();
                            }
                        });
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
	protected String pendingValue;

    private Runnable hideNoticeRunnable = new Runnable() {

        @Override
        public void run() {
            RootActivity.this.dismissProgressDialog();
            progressPending = false;
        }
    };
    protected String currentUrl = null, currentStatus = null;
    protected static ProPttClient networkManager;
    protected static SettingsStore provisionClient;
    protected ChatDatabase2 dbHelper = null;
    protected PttDatabase channelController = null;
    private final int instanceId = 1014;
    protected ChannelEventReporter connectionHelper;
    private String mapUserId;
    private String mapLocation;
    private String mapChannelName;
    private String mapUpdateTime;
    protected Timer reconnectTimer = new Timer();
    public Dialog dialog;
    protected ExtMenuAdapter connectionInfo;
    protected TextView sosCountdownText;
    public String[] permissionsApi23;
    public String[] permissionsApi30;
    public String[] permissionsApi31;
    public String[] permissionsApi33;
    public Dialog dialog2;
    private Runnable loadingTimeoutRunnable = this::dismissProgressDialog;
    private Runnable progressTimeoutRunnable = this::dismissProgressDialog;
    private Handler handler2 = new Handler();
    protected String currentRecord;
    protected String modeSetting;
    protected TimerTask sosTimerTask;
    protected String loginInfo;
    protected String logoutInfo;
    protected int secondaryState;

    // password that unlocks the settings screen
    public static String passKey = "CHANGE_ME_PASSWORD";
    protected int volumeStep = 1;
    protected ArrayList mediaPathList = new ArrayList<>();
    public PTTRepository2.Listener appManagerListener;
    private Runnable delayedRunnable;

    // =========================================================================
    // Constants
    // =========================================================================

    public static String AUTH_TOKEN = "CHANGE_ME";

    // =========================================================================
    // Services & Managers
    // =========================================================================

    public static AppSettings pttManager;
    protected VideoShareAdapter mediaController;
    protected String pttMode;
    protected String selectedChannel = null;
    public String currentTag;
    protected String deviceCode;
    protected String earphoneMode;
    protected int ringerMode;
    protected String pendingRoute;
    protected String companyLogo;

    protected Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Intent intent = getIntent();
                intent.putExtra("InstantSender", true);
                intent.putExtra("IsFront", false);
                intent.putExtra("IsExternal", false);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };
    private Runnable pendingRunnable;
    protected String locationSensitivity;
    protected String currentUser;
    protected String currentChannel;
    protected String audioQuality;
    protected String sosKeycode;
    protected String pttKeycode;
    protected String nextChannelKeycode;
    protected String moveToLastChannelKeycode;
    protected String moveToLastChannelBroadcast = null;
    protected String useDisableAutoLockWhenAppRunning;
    private ArrayList deniedPermissions = new ArrayList<>();
    private String channelName2 = null;
	public static AppConfig sessionManager;
	protected String useSsaid;
	private ConnectivityManager.NetworkCallback wifiNetworkCallback;
	protected String usePhoneNumber;
	protected String onLogin;
	protected String onLogOut;
	protected String onPttUnlocked;
	protected String onSosFired;
	protected String onAlerted;
	protected String onJoined;
	protected String onLatency;
	protected String usePttSendSound;
	protected String usePttReceiveSound;
	protected String usePttEndSound;
	protected String useSosSendSound;
	protected String defaultLocale;
	protected String useAlertReceiveSound;
	protected String touchableDevice;
	protected String nonScreenDevice;
	protected String hasLeftRightKey;
	protected String kioskMode;
	protected String useSetupEdit;
	protected String pttBroadcastDown;
	protected String pttBroadcastUp;
	protected String sosBroadcast;
	protected String moveToLast11ChannelBroadcast;
	protected String currentLocation;
	protected String currentMediaPath;
	protected String selectedDate;
	protected String currentChannelName;
	protected String lastSavedDate;
	protected String currentAccount;
	protected String functionKeycode;
	protected String currentSessionKey;
	protected String mapKeycode;
	protected String mapBroadcast;
	protected int locationInterval;
	protected String currentChannelKeycode;
	protected int locationInterval2;
	protected String disableService;
	protected String Domain;
	public String appVersionString;
	protected Handler taskHandler;
    protected static PttPreferences pttPreferences;
    protected static FileLogger fileLogger;
    protected String pendingNumber;
    protected ExtMenuAdapter extMenuAdapter;
    public PTTRepository2.Theme theme;
    private boolean isBound;

    private Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                networkManager.setSecure(true);
                networkManager.disconnect(false);
                // The dialog stays up when the session flag is exactly "true"; a null flag or any
                // other value dismisses it.
                if (sessionManager.getKeepSession() == null ||
                        (sessionManager.getKeepSession() != null && !sessionManager.getKeepSession().equals("true"))) {
                    dismissProgressDialog();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    private ServiceConnection serviceConnection;
    public int themeResId = R.style.LightTheme;
    private final String messageReceivedPath = "MESSAGE_RECEIVED_PATH";
    private boolean pendingStart = false;

    public String[] bluetoothPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_PHONE_NUMBERS", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};

    public String[] mediaPermissions = {"android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT"};
    public boolean progressPending = false;
    protected String colorName;
    protected String serverIp1, ldapServerIP, cameraBinding;
    protected String buttonKey;
    protected String currentChannelNumber;
    protected String buttonDescription;
    protected String autoLocale = "auto";
    protected DisableFragment disableFragment = null;
    private static boolean ttsInitFailed;
    private int preMode;
    protected String connectionMode;
    private boolean started;
    protected String language;
    protected CallState callState;
    protected String pendingInfo;
    public Dialog messageDialog;
    protected String statusMessage;
    public PTTRepository2.Listener repositoryListener;
    protected String extraInfo;
    private MediaBrowserCompat mBrowser;
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks = mediaConnectionCallback;
    protected ArrayList listItems;
	public static UvcCameraController uvcCameraController;
	public static int sharedSenderId;
	protected String ownerName;

    // "auto", "true" or "false", the same values as DisableService in the settings file
    protected String loginMode = "auto";
    protected boolean skipIntro;
    public static UvcCameraController sdkClient;
    // slot type of the channel on screen
    public static int currentMode;

  // Returns the current time moved back by the given number of hours
  private Date getDateHoursAgo(int hours) {
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.HOUR_OF_DAY, -hours);
      return calendar.getTime();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private void handleNfcIntent(Intent intent) {
    try {
      String action = intent.getAction();
      DLog.log(logTag, "handleIntent action : " + action + " intent.getType() : " + intent.getType());

      // The saved key and secret are copied into the session before the tag is read, so the reader
      // task sees the current credentials.
      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
        ClientConfig session = appManager.getSessionRepository();
        String savedKey = appManager.getStringPref("KEY_USER_PASSWORD", "");
        session.setAppKey(savedKey);
        String savedSecret = appManager.getStringPref("KEY_USER_PLAIN_PASSWORD", "");
        session.setAppSecret(savedSecret);
        intent.getType();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        new NdefReaderTask().execute(new Tag[]{tag});

      } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String[] techList = tag.getTechList();
        String searchedTech = Ndef.class.getName();
        // Only tags that list Ndef among their technologies are read. The loop breaks after the
        // first match, so one tag starts at most one reader task.
        for (String tech : techList) {
          if (searchedTech.equals(tech)) {
            new NdefReaderTask().execute(new Tag[]{tag});
            break;
          }
        }
      }
    } catch (Exception e) {
      e.getStackTrace();
    }
  }

  /**
   * A press starts a floor request only when the channel's lock state is 0. The new state and lock
   * type are stored before requestFloor so that the matching key-up can recognise its own source.
   * In state 4 the press is only recorded as a key-pressed flag. Any other state ignores the
   * press.
   */
  public static void handlePressAndHoldKeyDown(int newLockState, ProPttChannel channel, int lockType) {
    if (channel != null) {
      int lockState = channel.getNormalLockStatus();
      if (lockState != 0) {
        if (lockState == 4) {
          channel.onLockStateChanged(true, lockType);
        }
      } else {
        channel.setLockMediaProfile(newLockState);
        channel.setLockType(lockType);
        channel.requestLock(false, 0);
      }
    }
  }

  /**
   * The key-pressed flag is always cleared. The floor is released only in lock state 2 or 3, and
   * only when the stored lock type equals this key's type. A key-up from a different source
   * therefore never ends a floor started by another source.
   */
  public static void handlePressAndHoldKeyUp(ProPttChannel channel, int lockType) {
    if (channel != null) {
      channel.onLockStateChanged(false, lockType);
      int lockState = channel.getNormalLockStatus();
      DLog.log("RootActivity", "handlePressAndHoldKeyUp lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
      if ((lockState == 2 || lockState == 3) && channel.getLockType() == lockType) {
        channel.scheduleUnlock();
      }
    }
  }

  /**
   * A first press (state 0) requests the floor, just as a press-and-hold key-down does. A second
   * press in state 2 or 3 releases the floor, but only when it comes from the same lock type. In
   * state 4 each press flips the key-pressed flag.
   */
  public static void handleToggleKey(int newLockState, ProPttChannel channel, int lockType) {
    if (channel != null) {
      int lockState = channel.getNormalLockStatus();
      if (lockState != 0) {
        if (lockState != 2 && lockState != 3) {
          if (lockState == 4) {
            channel.onLockStateChanged(!channel.isLockAcquired(), lockType);
          }
        } else if (channel.getLockType() == lockType) {
          channel.scheduleUnlock();
        }
      } else {
        channel.setLockMediaProfile(newLockState);
        channel.setLockType(lockType);
        channel.requestLock(false, 0);
      }
    }
  }

  /**
   * Any dialog already held in infoDialog is dismissed before the new one replaces it. This keeps
   * at most one tracked info dialog, so the OK handler always closes the one that is showing.
   */
  private void showPasswordWrongDialog() {
    setDefaultLocale();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View view = ((LayoutInflater) getSystemService("layout_inflater"))
        .inflate(com.lorletra.proptt.R.layout.custom_next_version_dialog, null, false);
    ((TextView) view.findViewById(com.lorletra.proptt.R.id.dialog_title))
        .setText(getString(com.lorletra.proptt.R.string.PasswordWrong));
    view.findViewById(com.lorletra.proptt.R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Dialog dialog = RootActivity.this.infoDialog;
        if (dialog != null) {
          dialog.dismiss();
          RootActivity.this.infoDialog = null;
        }
      }
    });
    builder.setView(view);
    Dialog dialog = infoDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    infoDialog = builder.show();
  }

  /**
   * A null context or null permission list counts as granted, and so does an empty list. A single
   * missing permission returns false right away.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Only the top task is inspected. The app counts as in the background when that task's package
   * is not this app and the top screen is not one of the listed pickers, installers, camera or
   * alert screens. It also counts as in the background when no activity is registered with
   * appManager and the top screen is not one of those exceptions. Any exception, or an empty task
   * list, yields false.
   */
  public static synchronized boolean isAppInBackground(Context context) {
    try {
      String tag = context.getClass().getSimpleName();
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      Activity activity = appManager.getActivity();
      List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

      if (!tasks.isEmpty()) {
        ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
        ComponentName topActivity = taskInfo.topActivity;

        DLog.log(tag, "isApplicationInBackground : " +
            topActivity.getPackageName() + " " +
            context.getPackageName() + " " +
            topActivity.getClassName() + " " +
            context.getClass().getName() + " " +
            activity);

        // If top package is not this app, and not a system package, it's background
        if (!topActivity.getPackageName().equals(context.getPackageName()) &&
            !topActivity.getPackageName().contains("packageinstaller") &&
            !topActivity.getPackageName().contains("camera") &&
            !topActivity.getPackageName().contains("com.sec.android.gallery3d") &&
            !topActivity.getPackageName().contains("com.google.android.apps.plus") &&
            !topActivity.getClassName().contains("com.android.internal.app.ResolverActivity") &&
            !topActivity.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity") &&
            !topActivity.getClassName().contains("SOSActivity") &&
            !topActivity.getClassName().contains("AlertActivity")) {
          return true;
        }

        // Additional check: no activity is registered and the top one is not a system package
        if ((activity == null || activity.equals(null)) &&
            !topActivity.getPackageName().contains("packageinstaller") &&
            !topActivity.getPackageName().contains("camera") &&
            !topActivity.getPackageName().contains("com.sec.android.gallery3d") &&
            !topActivity.getPackageName().contains("com.google.android.apps.plus") &&
            !topActivity.getClassName().contains("com.android.internal.app.ResolverActivity") &&
            !topActivity.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity") &&
            !topActivity.getClassName().contains("SOSActivity") &&
            !topActivity.getClassName().contains("AlertActivity")) {
          return true;
        }
      }
    } catch (Exception e) {
      e.getStackTrace();
    }
    return false;
  }

  // Whether the key code is the channel-down key on this device
  public static boolean isChannelDownKey(int keyCode) {
    logger.writeLog("APP", "RootActivity,isChannelUpKey,keyCode : "+keyCode);
    boolean result = true;
    boolean modelMatched = false;

    switch (keyCode){
      case 22:
        result = Build.MANUFACTURER.equals("TM-7Plus");
        break;
      case 132:
        result = Build.MANUFACTURER.equals("UniStrong");
        break;
      // For 167 and 170 the result stays true on every model except TELO_TE580. On that model it
      // takes modelMatched, which is false because the model checks above it did not match.
      case 167:
        if (Build.MODEL.equals("TELOX_TE320"))
          modelMatched = true;
        // falls through
      case 170:
        if (Build.MODEL.equals("T780") || Build.MODEL.equals("E980") || Build.MODEL.equals("E880"))
          modelMatched = true;
        if (Build.MODEL.equals("TELO_TE580"))
          result = modelMatched;
        break;
      case 178:
      case 221:
      case 308:
        result = true;
        break;
      case 269:
        if (Build.MODEL.equals("TELO_TE580"))
          result = false;
        break;
      case 271:
        result = Build.MODEL.equals("TELO_TE580");
        break;
      // For 286 and 290 the result stays true on TELO_TE580P. On other models it is modelMatched,
      // so 286 is true only on TELO_M5 and 290 is false.
      case 286:
        if (Build.MODEL.equals("TELO_M5"))
          modelMatched = true;
        // falls through
      case 290:
        if (!Build.MODEL.equals("TELO_TE580P"))
          result = modelMatched;
        break;
      case 291:
        result = Build.MODEL.equals("E966P") || Build.MODEL.equals("E966");
        break;
      default:
        result = false;
    }

    DLog.log("RootActivity", "isChannelDownKey : keyCode="+keyCode+",MANUFACTURER="+Build.MANUFACTURER+", BRAND="+Build.BRAND+", MODEL="+ Build.MODEL +", isChannelDownKey=" + result);
    logger.writeLog("APP", "RootActivity,isChannelDownKey,result : "+result);

    return result;
  }

  // Whether the key code is the channel-up key on this device
  public static boolean isChannelUpKey(int keyCode) {
    logger.writeLog("APP", "RootActivity,isChannelUpKey,keyCode : "+keyCode);

    boolean result = true;
    boolean modelMatched = false;
    switch (keyCode){
      case 21:
        result = Build.MANUFACTURER.equals("TM-7Plus");
        break;
      case 131:
        result = Build.MANUFACTURER.equals("UniStrong");
        break;
      // 167 is treated as channel-up on every model; the model comparison does not affect the
      // result.
      case 167:
        Build.MODEL.equals("TELOX_TE320");
        result = true;
        break;
      // For 172, 285 and 289 the result stays true on TELO_TE580P. Elsewhere it is modelMatched:
      // 172 is true on T780, E980 and E880, 285 on TELO_M5, and 289 on no other model.
      case 172:
        if (Build.MODEL.equals("T780") || Build.MODEL.equals("E980") || Build.MODEL.equals("E880"))
          modelMatched = true;
        // falls through
      case 285:
        if (Build.MODEL.equals("TELO_M5"))
          modelMatched = true;
        // falls through
      case 289:
        if (!Build.MODEL.equals("TELO_TE580P"))
          result = modelMatched;
        break;
      case 177:
      case 220:
      case 268:
      case 270:
      case 307:
        result = true;
        break;
      case 292:
        result = Build.MODEL.equals("E966P") || Build.MODEL.equals("E966");
        break;
      default:
        result = false;
    }
    DLog.log("RootActivity", "isChannelUpKey : keyCode="+keyCode+",MANUFACTURER="+Build.MANUFACTURER+", BRAND="+Build.BRAND+", MODEL="+ Build.MODEL +", isChannelUpKey=" + result);
    logger.writeLog("APP", "RootActivity,isChannelUpKey,result : "+result);

    return result;
  }

  /**
   * This always returns false; the key code is only logged.
   */
  public static boolean isCurrentChannelKey(int keyCode) {
    boolean result = false;
    DLog.log("RootActivity", "isCurrentChannelKey : keyCode="+keyCode+",MANUFACTURER="+Build.MANUFACTURER+", BRAND="+Build.BRAND+", MODEL="+ Build.MODEL +", isCurrentChannelKey="+result);

    return result;
  }

  /**
   * Codes not listed are never PTT keys. Codes in the first group are PTT keys on every device.
   */
  public static boolean isPttKey(int keyCode) {
    boolean result = true;
    boolean modelMatched = false;

    switch (keyCode){
      case 104:
      case 142:
      case 181:
      case 228:
      case 261:
      case 264:
      case 278:
      case 280:
      case 305:
      case 401:
      case 1078:
        result = true;
        break;
      case 131:
        result = Build.MODEL.equals("T199-EM30") || Build.MODEL.equals("WP22") || Build.MODEL.equals("e720");
        break;
      case 132:
        result = Build.MODEL.equals("TID715");
        break;
      // 137 is a PTT key on all devices except those reporting a qcom brand or a QUALCOMM
      // manufacturer.
      case 137:
        result = !(Build.BRAND.equals("qcom") || Build.MANUFACTURER.equals("QUALCOMM"));
        break;
      case 138:
        result = Build.MODEL.equals("E7200") || Build.MODEL.equals("C6930") || Build.MODEL.equals("C6931");
        break;
      case 141:
        result = Build.MODEL.startsWith("PNC380") || Build.MODEL.equals("PNC550") || Build.MODEL.equals("TELOX_TE320");
        break;
      case 229:
        result = Build.BRAND.equals("Inrico") || Build.BRAND.equals("alps") || Build.MODEL.equals("T522A");
        break;
      // 230 is a PTT key everywhere except on Inrico-branded devices whose manufacturer is not
      // TM-7Plus.
      case 230:
        if (Build.BRAND.equals("Inrico") && !Build.MANUFACTURER.equals("TM-7Plus"))
          result = false;
        break;
      case 253:
        result = Build.MODEL.equals("E618");
        break;
      // modelMatched is always set for 266, so after falling through 266 is a PTT key on every
      // model. 283 is true only on TELO_M5, because every other model takes the false
      // modelMatched.
      case 266:
        if (!Build.MODEL.equals("T780") && !Build.MODEL.equals("E980")) {
          Build.MODEL.equals("E880");
        }
        modelMatched = true;
        // falls through
      case 283:
        if (!Build.MODEL.equals("TELO_M5"))
          result = modelMatched;
        break;
      // 285 and 286 are PTT keys except on TELO_TE580P, LM500, LM500C and TELO_M5.
      case 285:
        Build.MODEL.equals("TELO_M5");
        // falls through
      case 286:
        if (Build.MODEL.equals("TELO_TE580P") || Build.MODEL.equals("LM500") || Build.MODEL.equals("LM500C") || Build.MODEL.equals("TELO_M5"))
          result = false;
        break;
      case 288:
        result = Build.MODEL.equals("LM500") || Build.MODEL.equals("LM500C");
        break;
      case 289:
        result = Build.MODEL.equals("CM17XA") || Build.MODEL.equals("CS22XA") || Build.MODEL.equals("CS45XA");
        break;
      case 290:
        result = Build.MODEL.equals("E966P") || Build.MODEL.equals("E966");
        break;
      case 1015:
        result = Build.MODEL.equals("SM-G525F");
        break;
      default:
        result = false;
    }

    DLog.log("RootActivity", "isPTTtKey : keyCode="+keyCode+",MANUFACTURER="+Build.MANUFACTURER+",BRAND="+Build.BRAND+", MODEL="+ Build.MODEL +", isPTTtKey=" + result);

    return result;
  }

	/**
	 * Code 290 counts as a function key only on the LM500 models. KEYCODE_FUNCTION counts on every
	 * device.
	 */
	public static boolean isFuncKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_FUNCTION:
				result = true;
				break;
			case 290:
				String model = android.os.Build.MODEL;
				if (model.equals("LM500") || model.equals("LM500C")) {
					result = true;
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}

		DLog.log("RootActivity", "isFuncKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isFuncKey=" + result);
		return result;
	}

	/**
	 * Whether a key code means last-PTT depends on the device model. The same code can mean a
	 * different key on other models: 289 and 284 are also tested in isSosKey, and for the LM500
	 * models 284 is true in both.
	 */
	public static boolean isLastPttKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
		case 289:
			String model = android.os.Build.MODEL;
			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 269:
			model = android.os.Build.MODEL;
			if (model.equals("TELO_TE580")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 284:
			model = android.os.Build.MODEL;
			if (model.equals("TELO_M5")) {
				result = true;
			} else {
				result = false;
			}

			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			}
			break;
		default:
			result = false;
			break;
		}

		DLog.log("RootActivity", "isLastPTTKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isLastPTTKey=" + result);
		return result;
	}

	/**
	 * Map-key codes are recognised only on the models listed for each code; everything else
	 * returns false.
	 */
	public static boolean isMapKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
		case 282:
			String model = android.os.Build.MODEL;
			if (model.equals("TELO_M5")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 287:
			model = android.os.Build.MODEL;
			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			} else {
				result = false;
			}
			break;
		default:
			result = false;
			break;
		}

		DLog.log("RootActivity", "isMapKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isMapKey=" + result);
		return result;
	}

	/**
	 * F1 is SOS on every device except the listed manufacturers, brands and models. Most other
	 * codes are SOS only on specific models, and some, such as 267, 226, 260, 76, 400, 309, 223,
	 * 233 and 1079, are SOS on every device.
	 */
	public static boolean isSosKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_F1:
				String manufacturer = android.os.Build.MANUFACTURER;
				String brand = android.os.Build.BRAND;
				String model = android.os.Build.MODEL;
				if (manufacturer.equals("UniStrong")) {
					result = false;
				} else if (brand.equals("Inrico")) {
					result = false;
				} else if (brand.equals("qcom")) {
					result = false;
				} else if (manufacturer.equals("Cyrus")) {
					result = false;
				} else if (model.equals("CM17XA") || model.equals("CS22XA") || model.equals("CS45XA")) {
					result = false;
				} else {
					result = true;
				}
				break;
			case KeyEvent.KEYCODE_F2:
				brand = android.os.Build.BRAND;
				model = android.os.Build.MODEL;
				if ((brand.equals("Hytera") || brand.equals("qcom"))
						&& !(model.equals("PNC 370") || model.equals("CM17XA") || model.equals("CS22XA")
						|| model.equals("CS45XA"))) {
					result = true;
				} else if (android.os.Build.MODEL.equals("e720")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F10:
				model = android.os.Build.MODEL;
				if (model.equals("LYNKSYS_LH500") || model.equals("TELOX_TE320")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F6:
				manufacturer = android.os.Build.MANUFACTURER;
				if (manufacturer.equals("SPRD")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F7:
				brand = android.os.Build.BRAND;
				if (brand.equals("qcom")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F8:
				model = android.os.Build.MODEL;

				if (model.equals("TID715"))
					result = true;
				else
					result = false;
				break;
			case KeyEvent.KEYCODE_F5:
				model = android.os.Build.MODEL;
				if (model.equals("E7200") || model.equals("TM7"))
					result = true;
				else
					result = false;
				break;
			case 289:
				model = android.os.Build.MODEL;
				if (model.equals("E966P") || model.equals("E966"))
					result = true;
				else
					result = false;
				break;
			case 267:
				result = true;
				break;
			case 269:
				model = android.os.Build.MODEL;
				if (model.equals("LYNKSYS_LH550")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case 254:
				model = android.os.Build.MODEL;
				if (model.equals("E618"))
					result = true;
				else
					result = false;
				break;
			case 284:
			case 286:
				model = android.os.Build.MODEL;
				if (model.equals("TELO_TE580P") || model.equals("LM500") || model.equals("LM500C"))
					result = true;
				else
					result = false;
				break;
			// For code 229 the check is inverted: it is SOS unless the device matches one of the
			// listed brands or models.
			case 229:
				brand = android.os.Build.BRAND;
				model = android.os.Build.MODEL;
				if (brand.equals("Inrico") || model.equals("T199-EM30") || brand.equals("alps")
						|| model.equals("T522A"))
					result = false;
				else
					result = true;
				break;
			case 281:
				model = android.os.Build.MODEL;
				if (model.equals("TELO_M5"))
					result = true;
				else
					result = false;
				break;
			case 226:
			case 260:
			case 76:
			case 400:
				result = true;
				break;
			case 309:
			case 223:
			case 233:
			case 1079:
				result = true;
				break;
			default:
				result = false;
				break;
		}

		DLog.log("RootActivity", "isSOSKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isSOSKey=" + result);
		return result;
	}

	/**
	 * Called while the volume popup is built on the embedded package; subclasses may override.
	 */
	protected void onEmbeddedSetup() {

	}

	/**
	 * A name that is not found, or any other failure, is reported as not installed.
	 */
	private boolean isPackageInstalled(String name) {

		try {
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	public static boolean isInstalledByStore(Context appContext) {
		boolean isValid = prefs.isStoreVersionSet();

		// the installer is checked only while the pending flag is set, and the flag is cleared here
		if (prefs.isInstallerCheckPending()) {
			prefs.setInstallerCheckPending(false);
			try {
				PackageManager pm = appContext.getPackageManager();
				String installer = pm.getInstallerPackageName(appContext.getPackageName());

				if (installer.equals("com.google.android.packageinstaller")
						|| installer.equals("com.android.fileexplorer")
						|| installer.equals("com.android.providers.media")) {
					// installed from a file or the system installer: keep the stored value
				} else {
					// Any other non-empty installer counts as a store install.
					isValid = !TextUtils.isEmpty(installer);
				}

			} catch (Throwable e) {
			}
		}

		return isValid;
	}

	private static void performSpinnerClick(Spinner spinner) {
		spinner.performClick();
	}

	private void playMedia() {
		try {
			prefs.setMediaControlRequested(true);
			// The media-control flag is set before the command, so it stays set even if the
			// controller call throws.
			MediaControllerCompat.getMediaController(this).getTransportControls().play();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void pauseMedia() {
		try {
			prefs.setMediaControlRequested(true);
			MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
			if (mediaController != null) {
				mediaController.getTransportControls().pause();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private String readNdefUri(NdefRecord ndefRecord2) {
		Uri uri2 = ndefRecord2.toUri();
		String url = uri2.toString();
		return url;
	}

	/**
	 * Asks for the microphone to be stopped.
	 */
	private void requestStopMic() {
		Intent intent = new Intent("android.intent.action.proptt2.stopmic.request");
		sendBroadcast(intent);
	}

	private void handleNdefUrl(String textString) {
		String mylatitude= null;
		String mylongitude= null;
		String emergency = null;
		String location= null;
		try {
			DLog.log(logTag, "NdefReaderTask readString : " + textString);
			int last = textString.lastIndexOf("/");
			String subUrl = textString.substring(last + 1);
			DLog.log(logTag, "NdefReaderTask subUrl : " + subUrl);

			if (subUrl.startsWith("taginfo")) {
				last = subUrl.lastIndexOf("?");
				String subInfo = subUrl.substring(last + 1);
				String[] tempStr = subInfo.split("&");

				if (tempStr.length == 0 && subInfo.length() > 0) {
					if (subInfo.startsWith("lat")) {
						mylatitude = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("lon")) {
						mylongitude = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("emergency")) {
						emergency = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("location")) {
						location = subInfo.substring(subInfo.indexOf("=") + 1);
					}
				} else {
					// Keys are matched by prefix, so "latitude=..." also counts as lat. The value
					// is everything after the first '='. If a key repeats, the last one wins.
					for (int i = 0; i < tempStr.length; i++) {

						if (tempStr[i].startsWith("lat")) {
							mylatitude = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("lon")) {
							mylongitude = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("emergency")) {
							emergency = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("location")) {
							location = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						}
					}
				}

				DLog.log(logTag, "NdefReaderTask latitude : " + mylatitude + " longitude : " + mylongitude
						+ " emergency : " + emergency);


				Intent ointent = null;
				if (emergency != null && emergency.equals("start") && userInfo.isEmergencyDetectionNfc()) {
					userInfo.setActiveNfc(true);
					if (userInfo.isManMovement()) {
						ointent = new Intent(getApplicationContext(), PTTService.class);
						ointent.setAction("action.start.man.down");
						// From Android O the service has to be started in the foreground. The flag
						// is recorded each time so others can tell it was started that way.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(ointent);
							prefs.setForegroundServiceStarted(true);
						} else {
							startService(ointent);
						}
					}

					if (userInfo.isBatteryDetection()) {
						ointent = new Intent(getApplicationContext(), PTTService.class);
						ointent.setAction("action.start.battery.detection");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(ointent);
						} else {
							startForegroundService(ointent);
							prefs.setForegroundServiceStarted(true);
						}
					}
				} else if (emergency != null
						&& (emergency.equals("end") || emergency.equals("stop")) && userInfo.isEmergencyDetectionNfc()) {
					userInfo.setActiveNfc(false);

					ointent = new Intent(getApplicationContext(), PTTService.class);
					ointent.setAction("action.stop.man.down");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(ointent);
						prefs.setForegroundServiceStarted(true);
					} else {
						startService(ointent);
					}

					ointent = new Intent(getApplicationContext(), PTTService.class);
					ointent.setAction("action.stop.battery.detection");
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						startService(ointent);
					} else {
						startForegroundService(ointent);
						prefs.setForegroundServiceStarted(true);
					}
				}

				if (location != null && location.equals("clear") && userInfo.isLocationNfc()) {
					deviceState.setLocationManager(null);
					userInfo.setLmValue("");
				} else if (mylatitude != null && mylongitude != null && userInfo.isLocationNfc()) {
					FixedLocationManager fixedLocationManager = new FixedLocationManager();
					fixedLocationManager.setLMType(30);
					fixedLocationManager.setLMValue(mylatitude + ":" + mylongitude);
					deviceState.setLocationManager(fixedLocationManager);
					// The location manager gets the combined "latitude:longitude" string, and the
					// same string is saved in the user settings so it can be used again later.
					// Type 30 is passed through as it stands.
					userInfo.setLmValue(mylatitude + ":" + mylongitude);
					DLog.log(logTag, "NdefReaderTask setLocationManager");
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * A null class name returns false. Errors from the system service are also reported as not
	 * running.
	 */
	public static boolean isServiceRunning(final Context ctx, String cName) {
		if (cName == null) {
			return false;
		}
		try {
			ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (cName.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	public static void disableNfcForegroundDispatch(final Activity activity, NfcAdapter nfcAdapter) {
		try {
			nfcAdapter.disableForegroundDispatch(activity);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * A blank typeface name means the default typeface; otherwise the asset is loaded again for
	 * each TextView. An exception stops the walk silently, leaving the remaining views unchanged.
	 */
	public static void applyTypefaceRecursive(Context ctx, View group, String typeface) {

		try {
			if (group == null) {
				return;
			}

			if (group instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) group;
				int childCount = vg.getChildCount();
				for (int i = 0; i < childCount; ++i) {
					View child = vg.getChildAt(i);
					Typeface t;
					if (child instanceof TextView) {
						if (typeface.trim().equals("")) {
							t = Typeface.DEFAULT;
						} else {
							t = Typeface.createFromAsset(ctx.getAssets(), typeface);
						}
						((TextView) child).setTypeface(t);
					}
					applyTypefaceRecursive(ctx, child, typeface);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void connectToMediaSession(MediaSessionCompat.Token token) {
		// A missing playback state counts as 0, which is handled like the paused or stopped
		// branch.
		int pbState = 0;
		try {
			MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
			MediaControllerCompat.setMediaController(this, mediaController);
			DLog.log(logTag, "connectToSession isRestoredActivity : " + this.restored );
			// After a restore, the controller is attached but the media state is left as it is.
			// The flag is cleared so that only the first connection is skipped.
			if (this.restored) {
				this.restored = false;
				return;
			}

			PlaybackStateCompat playbackState = MediaControllerCompat.getMediaController(this)
					.getPlaybackState();

			if (playbackState != null) {
				pbState = playbackState.getState();
			}

			if (pbState == PlaybackStateCompat.STATE_PAUSED
					|| pbState == PlaybackStateCompat.STATE_STOPPED
					|| pbState == PlaybackStateCompat.STATE_NONE) {
				// The stored media state (3 after pause, 2 after play) stops the same command from
				// being sent again on every connection.
				if (prefs.getMediaState() != 3) {
					pauseMedia();
					prefs.setMediaState(3);
				}
			} else if (pbState == PlaybackStateCompat.STATE_PLAYING
					|| pbState == PlaybackStateCompat.STATE_BUFFERING
					|| pbState == PlaybackStateCompat.STATE_CONNECTING) {
				if (prefs.getMediaState() != 2) {
					playMedia();
					prefs.setMediaState(2);
				}
			}

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupVolumePopup() {
		// The inflater comes from the tracked current activity, which may not be this one, so the
		// popup views belong to that activity's context.
		LayoutInflater inflater = ActivityTracker.getInstance().getCurrentActivity()
				.getLayoutInflater();

		View view = inflater.inflate(R.layout.custom_seekbar, null);
		popupView = view;

		if (getPackageName().equals("com.lorletra.proptt.embedded")) {
			onEmbeddedSetup();
		}

		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;

		if (densityDpi <= 120)
			this.popupYOffset = 0;
		else
			this.popupYOffset = -Math.round(densityDpi / 6
					* (getApplicationContext().getResources()
					.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Outside touches are consumed here. On MainActivity the popup is not dismissed directly;
		// the volume handler is messaged after 200 ms instead.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				Activity activity = ActivityTracker.getInstance().getCurrentActivity();
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					if (activity instanceof MainActivity) {
						volumeHandler.sendEmptyMessageDelayed(0, 200);
					} else {
						popupWindow.dismiss();
					}
					return true;
				}

				return false;
			}
		});
		volumeSeekBar = ((SeekBar) popupView.findViewById(R.id.seekBar_vol));
		volumeText = ((TextView) popupView.findViewById(R.id.text_volumn));
		volumeSeekBar.setMax(this.maxVolume);

		this.currentChannel2 = prefs.getForegroundChannel();

		// Schedules message 0 on the volume handler 4000 ms after the popup is built.
		volumeHandler.sendEmptyMessageDelayed(0, 4000);

	}

	public void onMessage(int type, int code, String data) {

	}

	@Override
	public void onAudioData(FileTransfer client, byte[] src,
							long payloadSize, long byteSize) {
	}

	/**
	 * Serves a fixed value instead of live positions. Start, stop and the initialised check do
	 * nothing and return 0, and the latitude and longitude getters always return empty strings.
	 */
	public class FixedLocationManager extends ILocationManager {
		private int lmType = 0;
		private String lmValue = "";
		private String latitude = "";
		private String lmLongitude = "";

		public void setLMType(int lmType) {
			this.lmType = lmType;
		}

		/**
		 * The tag's "latitude:longitude", which the position sent becomes.
		 */
		public void setLMValue(String lmValue) {
			this.lmValue = lmValue;
			String[] point = lmValue.split(":");
			if (point.length == 2) {
				this.latitude = point[0];
				this.lmLongitude = point[1];
			}
		}

		@Override
		public int getLMType() {
			return this.lmType;
		}

		@Override
		public String getLMValue() {
			return this.lmValue;
		}

		@Override
		public String getLMLatitude() {
			return this.latitude;
		}

		@Override
		public String getLMLongitude() {
			return this.lmLongitude;
		}

		@Override
		public int isLMInitialized() {
			return this.latitude.isEmpty() ? 0 : 1;
		}

		@Override
		public int startLM() {
			return 0;
		}

		@Override
		public int stopLM() {
			return 0;
		}
	}

    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Defaults lazily to "auto" so callers never see null.
     */
    public String getModeSetting() {
        if (this.modeSetting == null) {
            this.modeSetting = "auto";
        }
        return this.modeSetting;
    }

    /**
     * The logout dialog is stored in dialog2, the same field used by the overlay and SOS dialogs,
     * so opening one closes whichever of them is showing.
     */
    protected void showLogoutDialog() {
        setDefaultLocale();
        this.dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_ok_cancel_dialog, null, false);
        ((TextView) dialogLayout.findViewById(R.id.dialog_title)).setText(this.getString(R.string.LogoutMessage));
        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.Logout));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Auto-login and the provisioning URI are cleared before disconnecting, so the
                // next start goes through the login screen instead of reconnecting.
                RootActivity.userInfo.setAutoLogin(false);
                RootActivity.userInfo.setProvisionServerUri("");
                networkManager.disconnect(true);
                networkManager.setMuted(false);
                // All tracked activities are finished before the stored session is cleared;
                // LoginActivity is started last, so it is the only screen left.
                ActivityTracker.getInstance().finishAll();
                prefs.getSessionRepository().setUserId("");
                prefs.getSessionRepository().setUserPassword("");
                prefs.getSessionRepository().setLoggedIn(Boolean.FALSE);
                prefs.putStringPref("KEY_USER_PASSWORD", "");
                prefs.putStringPref("KEY_USER_PLAIN_PASSWORD", "");
                // The individual keys are reset before clearAll, so the session repository values
                // are cleared even where clearAll does not reach them.
                prefs.clearAll();

                Intent serviceIntent = new Intent(RootActivity.this.getApplicationContext(), PTTService.class);
                // The service is sent a stop action through startService, not stopService, so it
                // can handle its own shutdown.
                serviceIntent.setAction("action.stop.service");
                RootActivity.this.startService(serviceIntent);
                RootActivity.this.startActivity(new Intent(RootActivity.this.getApplicationContext(), LoginActivity.class));
            }
        });
        dialogLayout.findViewById(R.id.txt_cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(dialog2 != null)
                            dialog2.dismiss();
                    }
                });
        this.dialogBuilder.setView(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = this.dialogBuilder.show();
    }

    protected View inflateExtMenuView() {
        return getLayoutInflater().inflate(R.layout.dialog_ext_menu, null, false);
    }

    /**
     * Each call replaces the menu adapter and dismisses any dialog in the field dialog, including
     * a progress dialog, before showing the new menu.
     */
    protected void showExtMenuPopup(final ArrayList list) {
        this.setDefaultLocale();
        DLog.log(this.logTag, "showExtMenuPopup Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View inflate = this.inflateExtMenuView();

        // Notifies the previous adapter before it is replaced; the new adapter is built from the
        // list passed in.
        if(connectionInfo != null) connectionInfo.notifyDataSetChanged();
        this.connectionInfo = new ExtMenuAdapter(this, list);

        final ListView listView = (ListView) inflate.findViewById(R.id.list_select_video);
        final ImageView arrowView = (ImageView) inflate.findViewById(R.id.img_arrow);
        listView.setAdapter(this.connectionInfo);

        inflate.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // canScrollVertically(1) is false once the bottom is reached, so the arrow hints
                // at more items only while some remain below.
                if (!listView.canScrollVertically(1)) //last item
                {
                    arrowView.setVisibility(View.INVISIBLE);
                } else {
                    arrowView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                DLog.log(logTag, "onScroll firstVisibleItem : " + firstVisibleItem+" visibleItemCount : "+visibleItemCount+" totalItemCount : "+totalItemCount);

                if (!listView.canScrollVertically(1)) {
                    arrowView.setVisibility(View.INVISIBLE);
                } else {
                    // Leaves the arrow unchanged when no rows are laid out yet or all rows already
                    // fit on screen.
                    if (visibleItemCount == 0 || visibleItemCount >= totalItemCount) return;
                    arrowView.setVisibility(View.VISIBLE);
                }
            }
        });
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {

                // Items are matched by their English labels "Setup" and "Logout"; any other item
                // only closes the menu.
                if(connectionInfo.getItem(position).equals("Setup")){
                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                    // Request code 1013 identifies the settings result in onActivityResult.
                    startActivityForResult(intent, 1013);
                }
                else if(connectionInfo.getItem(position).equals("Logout")){
                    showLogoutDialog();
                }

                // The menu is closed after any item click, including after the logout dialog was
                // opened, which lives in dialog2 and so stays open.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

            }
        });
        builder.setView(inflate);
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.dialog = builder.show();
    }

    public Dialog getAlertDialog() {
        return this.alertDialog;
    }

    public void showFullMap(String userId, String location, String channelName, String updateTime) {
        DLog.log(this.logTag, "location location : " + location);
        this.mapUserId = userId;
        this.mapLocation = location;
        this.mapChannelName = channelName;
        this.mapUpdateTime = updateTime;
        // The map values are kept in fields so the callback reads the latest call's values when it
        // runs, which may be later than this call.
        FlowManager.getInstance().execute(this, new LocationCallback() {
            @Override
            public void onReady() {
                Intent intent = new Intent(getApplicationContext(), FullMapActivity.class);
                intent.putExtra("userID", mapUserId);
                intent.putExtra("location", mapLocation);
                intent.putExtra("channelName", mapChannelName);
                intent.putExtra("updateTime", mapUpdateTime);
                // Set before leaving so the activity can tell the next pause was caused by opening
                // the map.
                connected = true;
                startActivity(intent);
            }
        });
    }

    public void showUpgradeDialog() {
        try {
            showTwoButtonDialog(getString(R.string.Upgrade),
                    getString(R.string.UpgradeMessage) + "\n" + getString(R.string.UpgradeMessage3),
                    getString(R.string.Upgrade), getString(R.string.Cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUpgradePage();
                        }
                    }, new View.OnClickListener() {
                        // Cancelling the upgrade turns auto-login off, stops the service and
                        // finishes every tracked activity, closing the app rather than continuing
                        // on the old version.
                        @Override
                        public void onClick(View view) {
                            RootActivity.userInfo.setAutoLogin(false);
                            Intent serviceIntent = new Intent(getApplicationContext(), PTTService.class);
                            stopService(serviceIntent);
                            ActivityTracker.getInstance().finishAll();
                        }
                    });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Runtime permissions required on the running API level
    public String[] getRequiredPermissions() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 33) {
            return this.permissionsApi33;
        }
        if (sdkInt >= 31) {
            return this.permissionsApi31;
        }
        if (sdkInt >= 30) {
            return this.permissionsApi30;
        }
        if (sdkInt >= 23) {
            return this.permissionsApi23;
        }
        return null;
    }

    public void showOverlayPermissionDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView title = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        title.setGravity(Gravity.CENTER);
        title.setText(getString(R.string.RemoteRequriedMessage));

        dialogLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }

        });

        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.OK));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both overlay dialogs send the user to the system screen for this package's
                // "display over other apps" permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = dialogBuilder.show();
    }

    public void showLockScreenOverlayDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView title = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        title.setGravity(Gravity.CENTER);
        title.setText(getString(R.string.ScreenOnLockScreenMessage));

        dialogLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }

        });

        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.OK));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = dialogBuilder.show();
    }

    public void loadDatabaseLibs() {
        try {
            SQLiteDatabase.loadLibs(this);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    protected View inflateVideoShareView() {
        return getLayoutInflater().inflate(R.layout.dialog_video_share, null, false);
    }

    public void showShortProgressDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(-2, -2));
                dialog.show();
                // Same as showProgressDialog but with a 10000 ms (10 s) timeout, sharing
                // progressTimeoutRunnable, so a short call replaces any pending long timeout only
                // if a new dialog is created.
                handler2.removeCallbacks(progressTimeoutRunnable);
                handler2.postDelayed(progressTimeoutRunnable, 10000L);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void showLoadingDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(-2, -2));
                dialog.show();
                // Uses loadingTimeoutRunnable instead of progressTimeoutRunnable, so the loading
                // and progress timeouts are cancelled independently of each other.
                handler2.removeCallbacks(loadingTimeoutRunnable);
                handler2.postDelayed(loadingTimeoutRunnable, 10000L);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onAudioReference(ProPttChannel mChannel, String mAudioRef) {

    }

    public void onUpdated() {

    }

    @Override
    public void onVideoStreamStarted(VideoChannelController mChannel, String userID, int arrayLineIndex, int videoServerPort) {

    }

    public void onTypeChanged(int type) {

    }

    @Override
    public void onFileTransfer(FileTransfer transfer, int typeIndex) {

    }

    @Override
    public void onChannelStatus(ProPttChannel channel, int status, String message) {

    }

    protected void updateSosCountdown() {
        try {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clearing first and then appending keeps the view from piling up text on each
                    // tick; this runs on the main looper because sosCountdownText is a view.
                    sosCountdownText.setText("");
                    SpannableStringBuilder text = new SpannableStringBuilder();
                    text.append(Integer.toString(pendingMode));
                    // The red span covers only the first character, so a single-digit count is
                    // coloured as a whole; a count of 10 or more would colour only its first
                    // digit.
                    text.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sosCountdownText.append(text);
                    sosCountdownText.append(getString(R.string.SOSPopUp2));
                }
            };
            this.mainHandler.post(runnable);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Both branches of the "store" check only open the store page when a store version is set; the
     * download page is opened only when reading or decoding UpgradeURL throws and no store version
     * is set. With no server config nothing is opened, and the alert dialog is dismissed in every
     * case.
     */
    public void startUpgrade() {
        openUpgradePage();
    }

    public void openUpgradePage() {
        JSONObject serverConfig = prefs.getServerConfigObject();
        if (serverConfig != null) {
            try {
                if (URLDecoder.decode(serverConfig.getString("UpgradeURL")).equals("store")) {
                    if (prefs.isStoreVersionSet()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                        startActivity(intent);
                    }

                } else {

                    if (prefs.isStoreVersionSet()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                        startActivity(intent);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (prefs.isStoreVersionSet()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/en/support_download.html")));

                }
            }

        }
        dismissAlertDialog();
    }

    @Override
    public void onEncryptedMessage(final ProPttChannel mChannel, final String userid, final String userName, final byte[] cryptedMessage, final int encryptionKeyIndex) {

    }

    @Override
    public void onChannelUserEvent(ProPttChannel channel, int eventType, String userId, int value) {

    }

    protected void showSosSenderDialog() {
        setDefaultLocale();
        this.dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_sos_sender_dialog, null, false);

        ((TextView) dialogLayout.findViewById(R.id.dialog_content)).setText(this.getString(R.string.SOSPopUp));
        this.sosCountdownText = (TextView) dialogLayout.findViewById(R.id.dialog_content2);
        // This button only closes the dialog and stops the countdown; unlike the close button, it
        // leaves the emergency talk running.
        dialogLayout.findViewById(R.id.txt_look_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (dialog2 != null) {
                            dialog2.dismiss();
                            dialog2 = null;
                            // sosTimerTask was created in the same call that showed this dialog,
                            // so it is set by the time either button can be pressed.
                            sosTimerTask.cancel();
                            mainHandler.removeMessages(0);
                        }
                    }
                });
        // This button closes the dialog, stops the countdown and ends the emergency talk on the
        // foreground channel, if there is one.
        dialogLayout.findViewById(R.id.txt_close_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (dialog2 != null) {
                            dialog2.dismiss();
                            dialog2 = null;
                            sosTimerTask.cancel();
                            mainHandler.removeMessages(0);

                            ProPttChannel channel = prefs.getForegroundChannel();
                            if(channel != null)
                                channel.scheduleUnlock();
                        }
                    }
                });

        dialogBuilder.setView(dialogLayout);
        // The dialog is built and shown on the UI thread; showSosSenderDialog may be reached from
        // a non-UI callback, while the countdown timer below starts without waiting for the dialog
        // to appear.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog2 = dialogBuilder.show();
            }
        });

        // The countdown starts at 6 and the timer fires immediately, then every 1000 ms, so the
        // text shows 6, 5, 4, 3, 2, 1 while the 6000 ms auto-close below ends the dialog at about
        // the time the count reaches 0.
        this.pendingMode = 6;
        this.pttState = 0;
        sosTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("Test", "Timer start");
                updateSosCountdown();
                pendingMode--;
            }
        };
        // The first run happens at once on the timer thread; updateSosCountdown posts the text
        // change to mainHandler, so the view is touched only on the main thread while pendingMode
        // is decremented on the timer thread.
        new Timer().schedule(sosTimerTask, 0L, 1000L);

        // Closes the dialog after 6 seconds if the user pressed neither button (each button removes
        // this runnable) and sends the SOS on the foreground channel.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog2 != null) {
                    dialog2.dismiss();
                    dialog2 = null;
                    sosTimerTask.cancel();
                }

                ProPttChannel channel = prefs.getForegroundChannel();
                if(channel != null)
                    channel.sendSos();
            }

        }, 6000L);
    }

    @Override
    public void onSpeakerChanged(final ProPttChannel mChannel, final int channelSpeakerStatus, final String acceptableString, final int currentSpeakerUid, final String currentSpeakerName, final String currentSpeakerId) {

        if (floatWindow != null) {
            // The listener is registered only while a float window exists, so channel state
            // changes reach this activity only in that case.
            mChannel.setStateListener(this);
            floatWindow.updateSpeakerDisplay(this, mChannel, channelSpeakerStatus, currentSpeakerName, currentSpeakerId);
        }
    }

    public void updateSlotViews() {

    }

    @Override
    public void onVideoFrame(VideoChannelController mChannel, int quality, byte[] compressedKey, int cryptedSize, long numChannels, int sampleRateInHz) {

    }

    /**
     * Shows a password prompt that opens SettingActivity on a match and calls onWrongPassword
     * otherwise.
     */
    public void showLockSetupDialog() {
        dismissAlertDialog();
        setDefaultLocale();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_setup_lock_dialog, null, false);

        final EditText passwordInput = view.findViewById(R.id.password_input);

        final TextView confirmButton = view.findViewById(R.id.confirm_pw);
        final TextView cancelButton = view.findViewById(R.id.cancel);


        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else
                    return false; // pass on to be processed as usual
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordString = passwordInput.getText().toString();
                // Exact, case-sensitive match. On success the dialog is closed before the settings
                // screen opens.
                boolean check = passwordString.equals(passKey);
                if (check) {
                    dismissAlertDialog();
                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                    startActivity(intent);
                } else {
                    onWrongPassword();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });


        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Confirm is usable only when some text has been typed.
                if (s.length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // AlertDialog.Builder keeps only the last key listener it was given, so this one decides
        // Back handling: Back closes the dialog instead of being swallowed.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAlertDialog();
                    return true;
                } else
                    return false; // pass on to be processed as usual
            }
        });


        builder.setView(view);

        alertDialog = builder.show();

        // Together with the Back handling, this means the dialog is closed only through Cancel,
        // Back or a correct password.
        alertDialog.setCanceledOnTouchOutside(false);


    }

    @Override
    public void onFileTransfer(FileTransfer transfer) {

    }

    @Override
    public void onChannelMemberUpdated(ChannelMember member) {

    }

    @Override
    public void onChatMessage(ChatMessage message, String channel, String contact, String displayName) {

    }

    @Override
    public void onChannelMemberStatusChanged(ChannelMember member, int prevStatus) {

    }

    @Override
    public void onChannelUpdated(ProPttChannel channel, String alias) {


    }

    /**
     * Returns true only for the listed network type codes. Any error, including a missing
     * telephony service, yields false.
     */
    public Boolean is2GNetwork(Context context) {
        boolean is2G = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case 1: // TelephonyManager.NETWORK_TYPE_GPRS:
                    is2G = true;
                    break;
                case 2: //TelephonyManager.NETWORK_TYPE_EDGE:
                    is2G = true;
                    break;
                case 4: //TelephonyManager.NETWORK_TYPE_CDMA:
                    is2G = true;
                    break;
                case 7: //TelephonyManager.NETWORK_TYPE_1xRTT:
                    is2G = true;
                    break;
                case 11: //TelephonyManager.NETWORK_TYPE_IDEN:
                    is2G = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return is2G;
    }

    /**
     * Returns true only for the listed network type codes. Any error yields false.
     */
    public Boolean is3GNetwork(Context context) {
        boolean is3G = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case 3:
                    is3G = true;
                    break;
                case 5: //TelephonyManager.NETWORK_TYPE_EVDO_0:
                    is3G = true;
                    break;
                case 6: //TelephonyManager.NETWORK_TYPE_EVDO_A:
                    is3G = true;
                    break;
                case 8: //TelephonyManager.NETWORK_TYPE_HSDPA:
                    is3G = true;
                    break;
                case 9: //TelephonyManager.NETWORK_TYPE_HSUPA:
                    is3G = true;
                    break;
                case 10: //TelephonyManager.NETWORK_TYPE_HSPA:
                    is3G = true;
                    break;
                case 12: //TelephonyManager.NETWORK_TYPE_EVDO_B:
                    is3G = true;
                    break;
                case 14: //TelephonyManager.NETWORK_TYPE_EHRPD:
                    is3G = true;
                    break;
                case 15: //TelephonyManager.NETWORK_TYPE_HSPAP:
                    is3G = true;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.getStackTrace();
        }


        return is3G;
    }

    /**
     * Edits appVersion directly or through a preset picker. The picker is hidden when there are no
     * presets.
     */
    public void showVideoDescriptionDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_video_description_dialog, null, false);
        TextView setting_storage = layout.findViewById(R.id.setting_storage);
        setting_storage.setText(getString(R.string.VideoDescriptionTitle));

        TextView topComment = layout.findViewById(R.id.txt_comment);
        topComment.setText(getString(R.string.VideoDescription));

        final EditText inputField = layout.findViewById(R.id.storage_capacity_input);
        final TextView saveButton = layout.findViewById(R.id.storage_capacity_save);
        final Spinner spin = layout.findViewById(R.id.spinner_ip);
        if (mediaPathList!=null&&mediaPathList.size() > 0) {

            ArrayList mediaPathLists = (ArrayList) mediaPathList.clone();
            mediaPathLists.add(0, "[ " + getString(R.string.PresetList) + " ]");
            String[] mediaPathListsArray = (String[]) mediaPathLists.toArray(new String[mediaPathLists.size()]);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaPathListsArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(spinnerAdapter);


            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if (position != 0) {
                        String selectedString = spin.getSelectedItem().toString();
                        // Only the text before the first ':' is kept, and then it is trimmed. For
                        // example, "clip1 : intro" becomes "clip1". A ':' at index 0 leaves the
                        // string whole.
                        int delimeterIndex = selectedString.indexOf(":");
                        if (delimeterIndex > 0) {
                            selectedString = selectedString.substring(0, delimeterIndex);
                        }
                        selectedString = selectedString.trim();

                        inputField.setText(selectedString);
                        // Returns the spinner to the header so the next pick fires onItemSelected
                        // even if it is the same item.
                        spin.setSelection(0);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else
            spin.setVisibility(View.GONE);

        inputField.setText(appVersion);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                return true;
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the text differs from the stored appVersion.
                if (!inputField.getText().toString().equals(appVersion)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersion = inputField.getText().toString();
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });
        View cancelButton = layout.findViewById(R.id.storage_capacity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(layout);
        // Only one dialog2 is shown at a time. A previous one is closed before the new one
        // replaces the field.
        if (dialog2 != null) {
            dialog2.dismiss();
        }

        dialog2 = dialogBuilder.show();


    }

    /**
     * Builds a comma-separated appVersion from presets, up to volumeStep entries.
     */
    public void showVideoDescriptionPresetDialog(boolean resume) {
        setDefaultLocale();
        DLog.log(logTag, "showVideoDescriptionPresetDialog Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_video_description_preset_dialog, null, false);
        TextView setting_storage = layout.findViewById(R.id.setting_storage);
        setting_storage.setText(getString(R.string.VideoDescriptionTitle) + " (Max " + volumeStep + ")");


        final EditText inputField = layout.findViewById(R.id.storage_capacity_input);

        final TextView clearButton = layout.findViewById(R.id.storage_capacity_clear);
        final TextView saveButton = layout.findViewById(R.id.storage_capacity_save);

        inputField.setHint(" " + getString(R.string.SelectVideoDescription));

        // The preset list and appVersion must be non-null here. Unlike showVideoDescriptionDialog,
        // this method does not check for an empty list.
        ArrayList mediaPathLists = (ArrayList) mediaPathList.clone();
        // Index 0 is a header row added to a copy, so mediaPathList itself is left unchanged.
        // Picks at position 0 are ignored, and resetting to 0 lets the same preset be picked
        // again.
        mediaPathLists.add(0, "[ " + getString(R.string.PresetList) + " ]");
        String[] mediaPathListsArray = (String[]) mediaPathLists.toArray(new String[mediaPathLists.size()]);
        final Spinner spin = layout.findViewById(R.id.spinner_ip);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaPathListsArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spinnerAdapter);

        inputField.setText(appVersion);
        nfcUrls.clear();
        // Rebuilds nfcUrls from the comma list, skipping empty pieces. For example, "a,,b" gives
        // [a, b], and an empty appVersion gives no entries. The count drives both the clear button
        // and the volumeStep limit.
        String[] split = appVersion.split(",");
        for (int i = 0; i < split.length; i++) {
            if (!split[i].isEmpty()) {
                nfcUrls.add(split[i]);
            }
        }
        clearButton.setEnabled(nfcUrls.size() > 0 ? true : false);

        Handler handler = new Handler(Looper.getMainLooper());
        // Opens the dropdown half a second later, after the dialog has been shown and laid out.
        handler.postDelayed(() -> performSpinnerClick(spin), 500);




        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position != 0) {

                    // Once the chosen entries reach volumeStep, further picks are ignored, but the
                    // spinner is still reset to the header below.
                    if (nfcUrls.size() >= volumeStep) {
                    }
                    else {
                        String selectedString = spin.getSelectedItem().toString();
                        int delimeterIndex = selectedString.indexOf(":");
                        if (delimeterIndex > 0) {
                            selectedString = selectedString.substring(0, delimeterIndex);
                        }
                        selectedString = selectedString.trim();

                        // A preset already in nfcUrls is not added twice. The field text and
                        // nfcUrls only grow together here, so they stay in step.
                        boolean plusFlag = false;
                        for (int i = 0; i < nfcUrls.size(); i++) {
                            if (((String) nfcUrls.get(i)).equals(selectedString)) {
                                plusFlag = true;
                            }
                        }

                        if (!plusFlag) {
                            nfcUrls.add(selectedString);


                            String text = inputField.getText().toString();
                            if (!text.isEmpty()) {

                                text += ",";
                            }
                            text += selectedString;
                            inputField.setText(text);
                            clearButton.setEnabled(true);
                            saveButton.setEnabled(true);
                        }
                    }


                    spin.setSelection(0);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersion = inputField.getText().toString();
                if (dialog2 != null) {
                    dialog2.dismiss();
                }

                // The resume hook runs only when the caller asked for it, and only on save, not on
                // cancel.
                if (resume) {
                    onResumeHook();
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets both the text and nfcUrls, so the volumeStep count starts again
                // from zero.
                inputField.setText("");
                nfcUrls.clear();
                clearButton.setEnabled(false);
                saveButton.setEnabled(false);
            }
        });
        View cancelButton = layout.findViewById(R.id.storage_capacity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(layout);
        if (dialog2 != null) {
            dialog2.dismiss();
        }

        dialog2 = dialogBuilder.show();


    }

    // =========================================================================
    // Enums
    // =========================================================================

    public enum UpgradeLevel {
        UPGRADE_NONE,
        UPGRADE_SELECT,
        UPGRADE_MUST
    }

    // =========================================================================
    // Video Share
    // =========================================================================

    protected int showVideoShareDialog() {
        setDefaultLocale();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = createVideoShareView();
        if (mediaController != null) {
            mediaController.notifyDataSetChanged();
        }
        mediaController = prefs.isMemberMode() ? new VideoShareAdapter(this, prefs.getSharedMemberVideoChannels()) : new VideoShareAdapter(this, prefs.getVideoControllers());
        buddyAdapter = mediaController;

        final ListView listView = (ListView) view.findViewById(R.id.list_select_video);
        TextView textView = (TextView) view.findViewById(R.id.text_select_channel_dialog_title);
        listView.setAdapter(mediaController);
        textView.setText(mediaController.getCount() > 0 ? getString(R.string.VideoShare) + "(" + mediaController.getCount() + ")" : getString(R.string.VideoShare));

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        actionButton = (Button) view.findViewById(R.id.btn_start_video_sharing);
        ProPttChannel connectivityChannel = prefs.getForegroundChannel();
        if (connectivityChannel != null) {
            if (prefs.isMemberMode()) {
                Button button = actionButton;
                // In shared mode the button is enabled only while the foreground channel is
                // connected and the nickname is null or neither "0" nor "2".
                boolean bl = connectivityChannel.isConnected() && (pttManager.getNickname() == null || pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("2"));
                button.setEnabled(bl);
            } else {
                VideoChannelController videoShareRoom = (VideoChannelController) prefs.getVideoControllers().get(connectivityChannel.getChannelId());
                // In the other mode the button is disabled if this channel already has a video
                // room or is disconnected; otherwise its enabled state is left unchanged.
                if (videoShareRoom != null || !connectivityChannel.isConnected()) {
                    actionButton.setEnabled(false);
                }
            }
        } else {
            actionButton.setEnabled(false);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getVideoController() != null) {
                    // From API 23 the camera permission is requested at runtime; the share starts
                    // later through the result for request code 5005 instead of here.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(RootActivity.this, "android.permission.CAMERA") != 0) {
                        ActivityCompat.requestPermissions(RootActivity.this, new String[] {"android.permission.CAMERA"}, 5005);
                    } else {
                        startVideoShare();
                    }
                } else {
                    showOkDialogWithContent(getString(R.string.ErrorCreateAnnouncerChannel), null, getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
                }

                // The list dialog is dismissed whatever branch ran above.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes the same collection the adapter was built from, chosen by
                // the current shared-video mode.
                final VideoChannelController filteredChannels = (VideoChannelController) (prefs.isMemberMode() ? prefs.getSharedMemberVideoChannels() : prefs.getVideoControllers()).valueAt(position);
                // Blocks users without the unrestricted level whose nickname is "0" or "3"; a null
                // nickname always passes this check.
                if (pttManager.getNickname() != null && prefs.getSessionRepository().getLevel() != MainActivity.DEFAULT_LEVEL && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("3"))) {
                    showOkDialogWithContent(getString(R.string.VideoShareListDescription), null, getString(R.string.OK), null);
                    return;
                }
                if (!filteredChannels.isRecording()) {
                    if (pttManager.getNickname() != null && prefs.getSessionRepository().getLevel() != MainActivity.DEFAULT_LEVEL && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("3"))) {
                        return;
                    }
                    // An empty description opens the share at once; otherwise the description is
                    // shown first and the share opens only on confirmation.
                    if (filteredChannels.getChannelDescription().equals("")) {
                        RootActivity.this.openVideoShare(position);
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    } else {
                        showOkCancelDialog(getString(R.string.VideoDescriptionTitle), filteredChannels.getChannelDescription(), getString(R.string.VideoReception), getString(R.string.Cancel), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                RootActivity.this.openVideoShare(position);
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }
                        }, null);
                    }
                } else {
                    showOkDialogWithContent(getString(R.string.VideoShareListAlreadyStarted), null, getString(R.string.OK), null);
                }
            }
        });


        dialogBuilder.setView(view);
        // The previous dialog is dismissed before the new one replaces the field, so only one list
        // dialog is referenced at a time.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = dialogBuilder.show();
        // Returns the number of rooms listed, which is zero when none are available.
        return mediaController.getCount();
    }

    /**
     * PopupWindow, SeekBar to adjust volume
     * */
    protected void showVolumeSeekBar() {
        int density;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.densityDpi;
        // mdpi 160,
        // hdpi 240, xhdpi 320, xxhdpi 480
        if (density <=120) {
            popupYOffset = 0;
        } else if (density > 120 && density <= 200) {
            popupYOffset = 20;
        } else {
            popupYOffset = 50;
        }
        // Nothing is shown unless a popup window already exists and a top activity is tracked.
        if (popupWindow != null) {
            final Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
            if (currentActivity != null) {
                popupView = currentActivity.getLayoutInflater().inflate(R.layout.custom_seekbar, null);

                final Handler handler = new Handler();
                // Delayed by 500 ms and skipped if the activity has started finishing by then,
                // since a popup cannot be shown over a finishing window.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!currentActivity.isFinishing()) {
                            popupWindow.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        }
                    }
                }, 500L);
            }
        }
    }

    protected void showNetworkSettingsDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.NetworkSettingRequriedMessage));
        view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog2 != null)
                    dialog2.dismiss();
            }
        });
        TextView okButton = (TextView) view.findViewById(R.id.txt_delete_button);
        okButton.setText(getString(R.string.OK));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system screen for this package's permission to modify system settings.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                if (dialog2 != null)
                    dialog2.dismiss();
            }
        });
        dialogBuilder.setView(view);
        // A dialog still showing is dismissed before the field is replaced.
        if (dialog2 != null)
            dialog2.dismiss();
        dialog2 = dialogBuilder.show();
    }

    @Override
    public void onChannelEvent(VideoChannelController channel, String event, int code) {

    }

    // Handle screen transition (FADE)
    public void startActivityWithTransition(Intent intent, int type) {
        try {
            super.startActivity(intent);
            // Type 0 starts with no animation, type 1 fades; other values keep the default
            // transition.
            if (type == 0)
                overridePendingTransition(0, 0);
            if (type == 1)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Check Google Play Services
     */
    protected void checkPlayServices() {
        try {
            final int REQUEST_GMS = 1972;
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int count = googleApiAvailability.isGooglePlayServicesAvailable(this);
            // On success the activity result path is invoked directly with request code 1972, as
            // if a resolution had completed.
            if (count ==  ConnectionResult.SUCCESS) {
                onActivityResult(REQUEST_GMS, RESULT_OK, null);
            } else if (googleApiAvailability.isUserResolvableError(count )
                    && googleApiAvailability.showErrorDialogFragment(this, count, REQUEST_GMS)) {
                // Invoke the error dialog to help the user install or update Google Play Services through the Play Store.
            } else {
                // Notify user that this device doesn't support Google Play Services
                Toast.makeText(this, googleApiAvailability.getErrorString(count), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onMemberEvent(ProPttChannel channel, String event, String member, int code) {

    }

    protected void startRetryConnectService() {
        try {
            Intent intent = new Intent(this, PTTService.class);
            intent.setAction("action.retry.connect");
            // Same Android O rule as other service starts: the foreground start is flagged in
            // preferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                prefs.setForegroundServiceStarted(true);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void onRingerModeChanged() {


        // Acts only when the ringer mode differs from the last one seen, so repeated notifications
        // of the same mode do nothing; the stored mode is refreshed after.
        if (ringerMode != audioManager.getRingerMode()) {
            // Mode 2 is normal ringing, so volume is restored; mode 1 is vibrate and mutes volume.
            if (audioManager.getRingerMode() == 2) {
                restoreVolume();
            } else if (audioManager.getRingerMode() == 1) {
                muteVolume();
                if (settings.isManMovement()) {
                    Intent intent = new Intent(this, PTTService.class);
                    intent.setAction("com.lorletra.proptt.ACTION_MAN_DOWN_POPUP");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startService(intent);
                    } else {
                        // From Android O a background start must go through
                        // startForegroundService; the flag records that the service now has to
                        // enter the foreground.
                        startForegroundService(intent);
                        prefs.setForegroundServiceStarted(true);
                    }
                }
            } else if (settings.isManMovement()) {
                Intent intent = new Intent(this, PTTService.class);
                intent.setAction("com.lorletra.proptt.ACTION_MAN_DOWN_POPUP");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                    prefs.setForegroundServiceStarted(true);
                }
            }
        }

        // Recorded unconditionally so the next change is compared against the mode just seen.
        ringerMode = audioManager.getRingerMode();
    }

    /**
     * Moves to VideoShareActivity screen
     * @param index List position (unused)
     */
    protected void openVideoShare(int index) {
        Intent intent = new Intent(this, VideoShareActivity.class);
        startActivityForResult(intent, 1014);
    }

    protected void openVideoQualitySettings() {
        Intent intent = new Intent(this, VideoQualitySettingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMemberStatus(ProPttChannel channel, String status, String detail, String member) {

    }

    @SuppressWarnings("unused")
    public Boolean isMobileDataEnabled(){
        boolean mobileDataEnabled = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The data setting is read through a hidden method by reflection; any failure returns
            // false.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return mobileDataEnabled;
    }

    protected void onResumeHook() {

    }

    @Override
    public void onMemberError(ProPttChannel channel, int code, String errorCode, String errorDescription) {

    }

    @Override
    public void onAudioFrame(ProPttChannel pProPttChannel, int pCameraId, int mediaType, byte[] pFrameData, int frameLength, long timestamp) {

    }

    @Override
    public void onVideoFrame(ProPttChannel pProPttChannel, int pCameraId, int mediaType, byte[] pFrameData, int frameLength, long timestamp) {

    }

    /**
     * check Upgrade
     * @param result Response result
     * @return Upgrade level
     */
    @SuppressWarnings({"unused", "RedundantCast"})
    public UpgradeLevel checkUpgrade(JSONObject result) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentAppVersion = packageInfo.versionName;
            String lastAppVersion = null;
            if (result.has("LastAppVersion"))
                lastAppVersion = result.getString("LastAppVersion");
            if (result.has("UpgradeURL")) {
                // A present upgrade URL other than "store" disables the upgrade prompt even if a
                // newer version exists.
                String upgradeUrl = URLDecoder.decode(result.getString("UpgradeURL"));
                // Only store upgrades are offered
                if (!upgradeUrl.equals("store"))
                    return UpgradeLevel.UPGRADE_NONE;
            }
            if (lastAppVersion != null) {
                // A lower installed version only yields UPGRADE_SELECT; UPGRADE_MUST is never
                // returned here.
                if (Util.compareVersions(currentAppVersion, lastAppVersion) < 0)
                    return UpgradeLevel.UPGRADE_SELECT;
            }
        } catch (Exception ignored) {   }
        return UpgradeLevel.UPGRADE_NONE;
    }

    /**
     * Stops the PTT service.
     */
    protected void stopPttService() {
        try {
            // The session is shut down before the stop request, and the request is sent only if
            // the service is running, so no new service is started just to stop it.
            shutdownSession();
            if (isServiceRunning(this, PTTService.class.getName())) {
                Intent intent = new Intent(this, PTTService.class);
                intent.setAction("action.stop.service");
                startService(intent);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChannelError(ProPttChannel channel, int errorCode, String errorMessage) {
        DLog.log(logTag, "errorCode : " + errorCode + ", errorMessage : " + errorMessage);
        // Error 30000 triggers a runtime permission request with code 5000 for whichever of
        // microphone and, when video is enabled, camera are not yet granted.
        if (errorCode == 30000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Activity activity = ActivityTracker.getInstance().getTopActivity();
                if (prefs.isVideoMode()){
                    int audioPermissionResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
                    int cameraResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                    if (audioPermissionResult != PackageManager.PERMISSION_GRANTED && cameraResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 5000);
                    } else if (audioPermissionResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
                    } else if (cameraResult != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 5000);
                    }
                }
                else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
            }
        }
    }

    @Override
    public void onMemberJoined(ProPttChannel channel) {

    }

    public int getKeyAction(int keyCode) {
        PttPreferences.ExternalButtonType pttButton = settings.getExternalButtonType();
        if (pttButton == PttPreferences.ExternalButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return 1;
        if (pttButton == PttPreferences.ExternalButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return 1;
        // The custom PTT value is checked before the last-PTT playback bindings, so a volume key
        // set for both roles always returns 1.
        if (settings.getCustomButtonValue() == keyCode)
            return 1;
        if (settings.getVideoShareButtonValue() == keyCode)
            return 3;
        if (settings.getExtraButtonValue() == keyCode)
            return 4;
        if (settings.getCustomChannelNextButtonValue() == keyCode)
            return 5;
        if (settings.getCustomSosButtonValue() == keyCode)
            return 6;
        PttPreferences.LastPttPlayButtonType latePttButton = settings.getLastPttPlayButtonType();
        if (latePttButton == PttPreferences.LastPttPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return 2;
        if (latePttButton == PttPreferences.LastPttPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return 2;
        if (settings.getLastPttPlayButtonValue() == keyCode)
            return 2;
        return 0;
    }

    protected void stopRetryConnectService() {
        try {
            Intent intent = new Intent(this, PTTService.class);
            intent.setAction("action.stop.retry.connect");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                prefs.setForegroundServiceStarted(true);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onMediaFrame(VideoChannelController pVideoChannelController, int mediaType, byte[] pFrameData, int frameLength, long timestamp, int flags) {

    }

    @Override
    public void onMemberMessage(ProPttChannel channel, int type, int msgIndex, String message) {

    }

    public void unbindPttService(){
        try {
            // The flag prevents unbinding twice, which would throw for a connection that is no
            // longer bound.
            if (isFloatBound) {
                unbindService(floatServiceConnection);
                isFloatBound = false;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onMemberLeft(ProPttChannel channel, String member) {

    }

    @Override
    public void onMemberUpdated(VideoChannelController pVideoChannelController) {

    }

    /**
     * Converts a data value to a size value in bytes, KB, MB, GB, TB, PB.
     * @param fileSize File size
     * @return File size in bytes, KB, MB, GB, TB, PB
     */
    public String formatDataSize(String fileSize) {
        // Returned unchanged when parsing or formatting throws, so callers get "0" for any input
        // that cannot be formatted.
        String formattedFileSize = "0";
        try {
            Double size = Double.parseDouble(fileSize);
            String[] sizeList = {"bytes", "KB", "MB", "GB", "TB", "PB"};
            // Only the literal string "0" takes this branch; "0.0" parses to zero and reaches the
            // logarithm path, where the resulting index throws and the method returns "0".
            if (!"0".equals(fileSize)) {
                // The exponent picks the unit: 1536 gives log base 1024 of about 1.06, floor 1, so
                // "1.5 KB"; 1048576 gives exactly 2, so "1 MB".
                Double k = Math.log(size) / Math.log(1024);
                int i = (int) Math.floor(k);
                DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
                // The unit index must stay within the six entries; sizes of 1024^6 or more, or
                // below one byte, throw here and fall back to "0".
                formattedFileSize = decimalFormat.format(size / Math.pow(1024, Math.floor(i))) + " " + sizeList[i];
            } else {
                formattedFileSize = "0 " + sizeList[0];
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return formattedFileSize;
    }

    /**
     * Determines whether a SIM card is present.
     * @return Whether the SIM card is present or not
     */
    public Boolean isSimReady() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Every SIM state other than absent, including unknown or locked, counts as present.
            return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) ? false : true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    @Override
    public void onLockChanged(ProPttChannel channel, boolean state) {
        // The lock state is forwarded only when the floating PTT setting is on and a float window
        // exists.
        if (settings.isFloatingPtt() && floatWindow != null)
            floatWindow.showLockState(this, channel, state);
    }

    public void onServerMessage(int code, String message) {

    }

    // Stream 6 is the Bluetooth SCO stream
    public void decreaseVolume(boolean show) {

        // The foreground channel is read on every call, so the dialog always names whichever
        // channel is in front at that moment.
        currentChannel2 = prefs.getForegroundChannel();

        // Max and current are read fresh each time, so a volume changed elsewhere is not
        // overwritten with a stale cached value.
        maxVolume = audioManager.getStreamMaxVolume(6);
        currentVolume = audioManager.getStreamVolume(6);

        // With show false the stream is only set back to the level just read, with an audible
        // click; nothing is stepped.
        if (show) {
            currentVolume--;
            // Stepping below zero is clamped. At 0 the ringer drops from normal to vibrate, e.g.
            // going from 1 to 0 turns vibrate on, and pressing again at 0 keeps it at 0.
            if (currentVolume <= 0) {
                currentVolume = 0;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    try {
                        // Changing the ringer mode can throw SecurityException when do-not-disturb
                        // access is not granted; the volume change still goes ahead.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                }
                // Removing the pending message first means repeated presses restart a single 4000
                // ms timer instead of queuing several.
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000L);
            }

            // Without a foreground channel the dialog shows an empty name, and the amp lookup uses
            // channel id 0.
            channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
            int amp = currentChannel2 == null ? 0 : currentChannel2.getChannelId();
            showVolumeDialog(maxVolume, currentVolume, settings.getChannelAmp(amp), settings.getPlayAmp(), channelName2, show);
            // Flag 0 sets the level silently; the dialog shown above is the only feedback.
            audioManager.setStreamVolume(6, currentVolume, 0);
        }
        else {
            audioManager.setStreamVolume(6, currentVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public void onConnected2() {

    }

    @Override
    public void onChannelUpdated2(ProPttChannel channel, String newName, String newUrl) {
    }

    /**
     * Same step as decreaseVolume, but on the stream that carries media playback.
     */
    public void decreaseMediaVolume(boolean show) {
        currentChannel2 = prefs.getForegroundChannel();
        // Music is used only in COMMUNICATION mode with the speakerphone on; every other case uses
        // the voice-call stream. The same test is repeated below, so the stream that is read is
        // the one that gets written.
        if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        if (show) {
            currentVolume--;
            if (currentVolume <= 0) {
                currentVolume = 0;
                // Vibrate-on-mute is on unless the config value is exactly "false" after trimming;
                // a null or any other value leaves it on.
                if (appConfig.getVibrateOnMute() == null || !appConfig.getVibrateOnMute().trim().equals("false")) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException e) {
                            e.getStackTrace();
                        }
                    }
                }
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000L);
            }

            channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
            int amp = currentChannel2 == null ? 0 : currentChannel2.getChannelId();
            showVolumeDialog(maxVolume, currentVolume, settings.getChannelAmp(amp), settings.getPlayAmp(), channelName2, show);
            if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        } else {
            if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
    }

    /**
     * The pending notifications are resent first so their text picks up the new locale before the
     * activities are rebuilt.
     */
    protected void onLocaleChanged() {
        try {
            DLog.log(logTag, "onLocaleChanged");
            PttNotifier.getInstance(this).resendPending();
            // Every activity that is tracked is recreated, so the new language reaches the whole
            // back stack and not only the current screen.
            ArrayList<Activity> activityList = ActivityTracker.getInstance().getActivityList();
            for (Activity activity : activityList) {
                activity.recreate();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onMessageStatus(VideoChannelController controller, int status, String message) {
    }

    public void onSpeakingChanged(boolean speaking) {
    }

    public void changeFont(Context context, View rootView) {
        try {
            // The language key is read under the name "KEY_USER_LANUAGE" as spelled; a different
            // spelling would read another preference.
            String localeStr = PTTRepository2.initInstance(context).getStringPref("KEY_USER_LANUAGE", "");
            DLog.log(logTag, "changeFont localeStr : [" + localeStr + "] <==========");

            // Only si, gu and pa get a bundled font. Any other language passes an empty path on.
            String typefacePath = "";
            if( localeStr.equals("si") )    typefacePath = "Sinhala.ttf";
            else if( localeStr.equals("gu") )    typefacePath = "Gujarati.ttf";
            else if( localeStr.equals("pa") )    typefacePath = "Punjabi.ttf";

            applyTypefaceRecursive(context, rootView, typefacePath);
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onChannelSelected(ProPttChannel channel, String videoUrl) {
    }

    // Stream 6 is the Bluetooth SCO stream
    public void increaseVolume(boolean show) {
        currentChannel2 = prefs.getForegroundChannel();

        maxVolume = audioManager.getStreamMaxVolume(6);
        currentVolume = audioManager.getStreamVolume(6);

        if (show) {
            // The ringer is checked before the clamp. From vibrate, any step up restores normal
            // ringing.
            currentVolume++;
            if (currentVolume >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    currentVolume = 0;
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                }
            }
            // Stepping above the maximum is clamped. The hide timer is restarted only in this
            // case, so pressing up while already at the top keeps the dialog open.
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;

                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000L);
            }

            // The foreground channel is read again here, since the ringer change above may have
            // taken time.
            currentChannel2 = prefs.getForegroundChannel();
            channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
            int amp = currentChannel2 == null ? 0 : currentChannel2.getChannelId();
            showVolumeDialog(maxVolume, currentVolume, settings.getChannelAmp(amp), settings.getPlayAmp(), channelName2, show);
            audioManager.setStreamVolume(6, currentVolume, 0);
        } else {
            audioManager.setStreamVolume(6, currentVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onChannelEvent(ProPttChannel channel, int event, String eventId, String eventName, String detail, String description) {
    }

    @Override
    public void onUserEvent(ProPttChannel channel, String eventId, String eventName, int userId, String description) {
    }

    /**
     * Same rules as increaseVolume, on the music or voice-call stream chosen by play mode and
     * speakerphone.
     */
    public void increaseMediaVolume(boolean show) {
        currentChannel2 = prefs.getForegroundChannel();
        if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        if (show) {
            currentVolume++;
            if (currentVolume >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    // In silent mode the first press goes to vibrate and the level stays at 0.
                    currentVolume = 0;
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                }
            }
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;

                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000L);
            }
            channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
            int amp = currentChannel2 == null ? 0 : currentChannel2.getChannelId();
            showVolumeDialog(maxVolume, currentVolume, settings.getChannelAmp(amp), settings.getPlayAmp(), channelName2, show);
            if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        } else {
            if (deviceState.getPlayMode() == PlayMode.maxLength && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
    }

    @Override
    public void onStreamChanged(ProPttChannel channel, String videoUrl, int playStatus) {
        // The float window exists only while it is shown; it is refreshed with the foreground
        // channel, not with the channel passed in.
        if (floatWindow != null) {
            floatWindow.onJoinedChannel(this, prefs.getForegroundChannel());
        }
    }

    protected boolean checkLocationServices() {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            DLog.log(logTag, "checkLocationServices resultCode : "+resultCode);
            // Any result other than 0, which is success, reports services as unavailable. An
            // exception is ignored and counts as available.
            if (resultCode != 0) {
                return false;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return true;
    }

    /**
     * Runs on its own thread so that unregistering and requesting networks never blocks the
     * caller.
     */
    public void restoreNetwork(){
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {

                    if (Build.VERSION.SDK_INT >= 21) {
                        // It acts only if a primary callback was stored. That callback is stored
                        // only once its network became available, so before that this call does
                        // nothing.
                        if( prefs.getNetworkCallback() != null ){
                            try {
                                connectivityManager.unregisterNetworkCallback(prefs.getNetworkCallback());
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // The stored callback is cleared even if unregistering threw, so the
                            // next call does not try to unregister it again.
                            prefs.setNetworkCallback(null);

                            DLog.log(logTag, "restoreNetwork null");

                            // The request asks for internet over either Wi-Fi or cellular, so
                            // whichever is available can take the process binding back.
                            NetworkRequest.Builder request = new NetworkRequest.Builder();
                            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                            request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

                            try {
                                cellularNetworkCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(Network network) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            // Binding the process routes all of its sockets
                                            // through this network until another bind replaces it.
                                            connectivityManager.bindProcessToNetwork(network);
                                            DLog.log(logTag, "restoreNetwork onAvailable");
                                        } else if (Build.VERSION.SDK_INT >= 21) {
                                            ConnectivityManager.setProcessDefaultNetwork(network);
                                        }
                                        // The callback is saved as the backup only once a network
                                        // arrives; updateNetworkBinding uses it to unregister.
                                        prefs.setBackupNetworkCallback(cellularNetworkCallback);
                                    }
                                };
                                connectivityManager.requestNetwork(request.build(), cellularNetworkCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the request throws, the user is sent to the network settings
                                // dialog.
                                showNetworkSettingsDialog();
                            }

                        }
                    }
                    else {
                        try {
                            Method method = connectivityManager.getClass()
                                    .getMethod("stopUsingNetworkFeature", int.class, String.class);
                            method.invoke(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onUserJoined(ProPttChannel channel, String nick, String info, String joinState) {
    }

    /**
     * The date is compared with < on strings, so rows count as older only when dates are stored in
     * a format that sorts by text.
     */
    public void queryMediaPaths(String serverAddress, String account, String date) {
        try {
            // Quotes in the values are doubled so they stay inside the SQL string literals
            String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s < '%s'",
                    "KEY_MEDIA_PATH", "ptt",
                    "KEY_SERVER_ADDRESS", String.valueOf(serverAddress).replace("'", "''"),
                    "KEY_ACCOUNT", String.valueOf(account).replace("'", "''"),
                    "KEY_DATE", String.valueOf(date).replace("'", "''"));
            // deniedPermissions is cleared after the query runs. If the query throws, the list
            // keeps its previous contents.
            Cursor cursor = channelController.rawQuery6(query);
            deniedPermissions.clear();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // One row per step. A null path, or a column that cannot be read, is logged and
                // skipped, so the list can be shorter than the row count.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String path = null;
                    try {
                        path = cursor.getString(0);
                    } catch (IllegalStateException e) {
                        e.getStackTrace();
                    }
                    DLog.log(logTag, "cursor.getString : " + i + " : " + path);
                    if (path != null) deniedPermissions.add(path);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onUserStatus(ProPttChannel channel, int userId, String status) {
    }

    /**
     * Counterpart of restoreNetwork: it drops the backup callback and binds the process to
     * cellular.
     */
    public void updateNetworkBinding(){
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if( prefs.getBackupNetworkCallback() != null ){
                            try {
                                connectivityManager.unregisterNetworkCallback(prefs.getBackupNetworkCallback());
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            prefs.setBackupNetworkCallback(null);
                        }

                        NetworkRequest.Builder request = new NetworkRequest.Builder();
                        // With mobile data on, cellular must offer internet. With it off, internet
                        // is removed from the request, so a cellular network without internet
                        // access can still match.
                        if( isMobileDataEnabled() ) {
                            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        }
                        else {
                            request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                            request.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        }

                        try {
                            networkCallback = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        connectivityManager.bindProcessToNetwork(network);
                                    } else if (Build.VERSION.SDK_INT >= 21) {
                                        ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                    // The callback is stored only when a network arrives;
                                    // restoreNetwork relies on this stored callback.
                                    prefs.setNetworkCallback(networkCallback);
                                }
                            };
                            connectivityManager.requestNetwork(request.build(), networkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showNetworkSettingsDialog();
                        }

                    } else {
                        try {
                            if( isMobileDataEnabled() ) {
                                Method method = connectivityManager.getClass()
                                        .getMethod("startUsingNetworkFeature", int.class, String.class);
                                method.invoke(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                            }
                            else {
                                Method method = connectivityManager.getClass()
                                        .getMethod("stopUsingNetworkFeature", int.class, String.class);
                                method.invoke(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    protected boolean checkGooglePlayServices() {
        try {
            // The availability check runs only when both packages are installed. Otherwise, and on
            // any exception, the method returns true.
            if (isPackageInstalled("com.android.vending")) {

                if (isPackageInstalled("de.androidpit.app")) {
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

                    int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

                    if (resultCode == ConnectionResult.SUCCESS) {
                        return true;
                    } else {
                        if (googleApiAvailability.isUserResolvableError(resultCode)) {
                            // 9000 is the request code passed back to onActivityResult when the
                            // resolution dialog finishes.
                            googleApiAvailability.getErrorDialog(this, resultCode, 9000).show();
                        } else {
                            DLog.log(logTag, "This device is not supported.");
                            // An error the user cannot resolve closes this activity.
                            this.finish();
                        }
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return true;
    }

    protected void setDefaultLocale() {
        try {
            // Nothing happens until prefs is set; the locale stays as it was.
            if (prefs != null) {
                String localeStr = prefs.getSessionRepository().getLanguage();
                DLog.log(logTag, "setDefaultLocaleByUserLanguage localeStr : [" + localeStr + "] <==========");

                Locale myLocale = new Locale(localeStr);

                // These region tags are not plain language codes, so Locale(String) would not read
                // them correctly; each one is mapped to a Locale explicitly.
                if( localeStr.equals("zh-Hans-CN") )    myLocale = Locale.CHINA;
                else if( localeStr.equals("zh-Hant-TW") )    myLocale = Locale.TAIWAN;
                else if( localeStr.equals("pt-BR") )    myLocale = new Locale("pt", "BR");

                Locale.setDefault(myLocale);
                DLog.log(logTag, "setDefaultLocaleByUserLanguage Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());

                Configuration config = new Configuration();
                // On API 24 and up the current configuration is changed in place with setLocale.
                // Below that a fresh Configuration is used, and only its locale is filled in.
                if (Build.VERSION.SDK_INT >= 24) {
                    config = getResources().getConfiguration();
                    config.setLocale(myLocale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
                else {
                    config.locale = myLocale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            }
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onForcedUnsubscribe(ProPttChannel channel, String userId, String detailDescription) {
        try {
            // The dialog is shown and the server address cleared only when the event concerns this
            // user, the feature is enabled, and a server address is set.
            if( userId.equals(prefs.getSessionRepository().getUserId()) && prefs.isForcedUnsubscribeEnabled() && !prefs.getServerAddress().trim().equals("") ) {
                showOkDialog(
                        getResources().getString(R.string.ForcedUnSubscribe) + " (" + prefs.getServerAddress() + ")",
                        getString(R.string.OK),
                        null);
                prefs.setServerAddress("");
            }
            // The unsubscribe is marked as checked in every case, including events that concern
            // other users.
            prefs.setH0(true);
        }
        catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChannelLeft(ProPttChannel channel, String reason) {
    }

    protected void onPauseHook() {
    }

    @Override
    public void onDataReceived(ChatMessage chatMessage, String source, String target, byte[] bytes, int dataType) {
    }

    @Override
    public void onMessageReceived(VideoChannelController videoChannelController) {
    }

    protected void onResumeHook2() {
    }

	protected void loadSettingsFromFile() {
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/ProPTT2/ProPTT2.ini";
		File propertyFile = new File(filePath);

		if (propertyFile.exists()) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!hasPermissions(this, languageCodes)) {
					ActivityCompat.requestPermissions(this, languageCodes, 5006);
				}
				Properties userProperty = new Properties();
				userProperty.load(new FileInputStream(propertyFile));

				if (getPackageName().equals("com.lorletra.proptt")) {
					this.companyLogo = "";
					this.disableService = userProperty.getProperty("DisableService");
					if(this.disableService==null)this.disableService = "auto";

					this.companyLogo = userProperty.getProperty("CompanyLogo");
					this.Domain = userProperty.getProperty("Domain");
					this.sessionManager.setCompanyLogo(this.companyLogo);
					this.sessionManager.setDomain(this.Domain);
					if(this.disableService==null || this.disableService.trim().equals("")){
						this.sessionManager.setDisableService("auto");
					}
					if(this.disableService!=null){
						if(this.disableService.toLowerCase().contains("true") || this.disableService.toLowerCase().contains("false")){
							this.sessionManager.setDisableService(this.disableService);
						}else{
							this.sessionManager.setDisableService("auto");
						}
					}
				}


				this.serverAddress = userProperty.getProperty("ServerAddress");
				this.sessionManager.setServerAddress(this.serverAddress);

				this.deviceCode = userProperty.getProperty("DeviceCode");
				this.sessionManager.setDeviceCode(this.deviceCode);

				this.channelName = userProperty.getProperty("UserID");
				this.sessionManager.setUserId(this.channelName);

				this.userPassword = userProperty.getProperty("UserPassword");
				this.sessionManager.setUserPassword(this.userPassword);

				this.deviceId = userProperty.getProperty("EncryptedUserPassword");
				this.sessionManager.setEncryptedUserPassword(this.deviceId);

				this.autoLogIn = userProperty.getProperty("AutoLogIn");
				if(getPackageName().equals("com.lorletra.proptt")) {
					if (this.channelName != null && !this.channelName.trim().equals("")) if (this.Domain != null && !this.Domain.trim().equals("")) {
						String userId = this.channelName+"@"+this.Domain;
						appManager.putStringPref("KEY_USERID", userId);
						appManager.getSessionRepository().setUserId(userId);
					}
				}else{
					if (this.channelName != null && !this.channelName.trim().equals("")) {
						appManager.putStringPref("KEY_USERID", this.channelName);
						appManager.getSessionRepository().setUserId(this.channelName);
					}
				}
				if (this.autoLogIn != null && this.autoLogIn.equals("true")) {
					if(this.channelName==null || this.channelName.trim().equals("")){
						this.sessionManager.setAutoLoginPossible(null);
					}else if((this.userPassword!=null && !this.userPassword.trim().equals("")) || (this.deviceId!=null && !this.deviceId.trim().equals(""))){
						this.sessionManager.setAutoLoginPossible("true");
						if(this.deviceId!=null && !this.deviceId.trim().equals("")) {
							appManager.putStringPref("KEY_USER_PASSWORD", this.deviceId);
							appManager.getSessionRepository().setAppKey(this.deviceId);
							if(this.userPassword!=null){
								appManager.getSessionRepository().setAppSecret(this.userPassword);
							}else{
								appManager.putStringPref("KEY_USER_PLAIN_PASSWORD", "");
								appManager.getSessionRepository().setAppSecret("");
							}
						}else{
							if(this.userPassword!=null && !this.userPassword.trim().equals("")){
								appManager.putStringPref("KEY_USER_PASSWORD",Util.sha512(this.userPassword));
								appManager.getSessionRepository().setAppKey(Util.sha512(this.userPassword));
								appManager.getSessionRepository().setAppSecret(this.userPassword);
							}
						}
					}else{
						this.sessionManager.setAutoLoginPossible(null);
					}
				}else{
					this.sessionManager.setAutoLoginPossible(null);
				}

				this.autoReconnect = userProperty.getProperty("AutoReconnect");
				this.autoStart = userProperty.getProperty("AutoStart");
				this.portNumber = userProperty.getProperty("UseDisconnectSound");
				this.lastVersion = userProperty.getProperty("UseInterception");
				this.pttMode = userProperty.getProperty("PTTMode");
				this.sessionManager.setPttMode(this.pttMode);
				this.earphoneMode = userProperty.getProperty("EarphoneMode");
				this.sessionManager.setEarphoneMode(this.earphoneMode);
				this.audioQuality = userProperty.getProperty("AudioQuality");
				this.sessionManager.setAudioQuality(this.audioQuality);
				this.locationSensitivity = userProperty.getProperty("LocationSensitivity");
				this.sessionManager.setLocationSensitivity(this.locationSensitivity);

				this.callStatus = userProperty.getProperty("LocationSendingInterval");
				this.pttKeycode = userProperty.getProperty("PTTKeycode");
				this.pttBroadcastDown = userProperty.getProperty("PTTBroadcastDown");
				this.pttBroadcastUp = userProperty.getProperty("PTTBroadcastUp");
				this.sosKeycode = userProperty.getProperty("SOSKeycode");
				this.sosBroadcast = userProperty.getProperty("SOSBroadcast");
				this.nextChannelKeycode = userProperty.getProperty("NextChannelKeycode");
				this.currentRecord = userProperty.getProperty("NextChannelBroadcast");
				this.currentChannel = userProperty.getProperty("PrevChannelKeycode");
				this.currentUser = userProperty.getProperty("PrevChannelBroadcast");
				this.currentMediaPath = userProperty.getProperty("PlayKeycode");
				this.currentChannelName = userProperty.getProperty("PlayBroadcast");
				this.currentAccount = userProperty.getProperty("PTTHistoryBroadcast");
				this.functionKeycode = userProperty.getProperty("FunctionKeycode");
				this.currentSessionKey = userProperty.getProperty("FunctionBroadcast");
				this.mapKeycode = userProperty.getProperty("MapKeycode");
				this.mapBroadcast = userProperty.getProperty("MapBroadcast");
				this.currentChannelKeycode = userProperty.getProperty("CurrentChannelKeycode");
				this.currentChannelBroadcast = userProperty.getProperty("CurrentChannelBroadcast");

				this.currentLocation = userProperty.getProperty("SkipConnectedChannel");
				this.sessionManager.setSkipConnectedChannel(this.currentLocation);
				this.useSecureLogin = userProperty.getProperty("UseSecureLogin");
				this.useSsaid = userProperty.getProperty("UseSSAID");
				this.useImei = userProperty.getProperty("UseIMEI");
				this.useDeviceLogin = userProperty.getProperty("UseDeviceLogin");
				this.usePhoneNumber = userProperty.getProperty("UsePhoneNumber");
				this.useMobileOnly = userProperty.getProperty("UseMobileOnly");
				this.usePttSendSound = userProperty.getProperty("UsePTTSendSound");
				this.usePttReceiveSound = userProperty.getProperty("UsePTTReceiveSound");
				this.usePttEndSound = userProperty.getProperty("UsePTTEndSound");
				this.useSosSendSound = userProperty.getProperty("UseSOSSendSound");
				this.defaultLocale = userProperty.getProperty("UseSOSReceiveSound");
				this.useAlertReceiveSound = userProperty.getProperty("UseAlertReceiveSound");
				this.touchableDevice = userProperty.getProperty("TouchableDevice");
				this.nonScreenDevice = userProperty.getProperty("NonScreenDevice");
				this.hasLeftRightKey = userProperty.getProperty("HasLeftRightKey");
				this.kioskMode = userProperty.getProperty("KioskMode");
				this.companyName = userProperty.getProperty("CompanyName");
				this.onLogin = userProperty.getProperty("OnLogin");
				this.onLogOut = userProperty.getProperty("OnLogOut");
				this.lastNumber = userProperty.getProperty("OnPTTLocked");
				this.onPttUnlocked = userProperty.getProperty("OnPTTUnlocked");
				this.onSosFired = userProperty.getProperty("OnSOSFired");
				this.onAlerted = userProperty.getProperty("OnAlerted");
				this.onJoined = userProperty.getProperty("OnJoined");
				this.lastTag = userProperty.getProperty("OnLeaved");
				this.onLatency = userProperty.getProperty("OnLatency");
				this.startChannel = userProperty.getProperty("StartChannel");
				this.useSetupEdit = userProperty.getProperty("UseSetupEdit");
				this.lastGroup = userProperty.getProperty("UseAppForegroundWhenSendPTT");
				this.currentTag = userProperty.getProperty("UseAppForegroundWhenReceivePTT");
				this.currentGroup = userProperty.getProperty("UseAppForegroundWhenReceive11PTT");
				this.callTarget = userProperty.getProperty("UseVolumeSync");
				this.lastPayload = userProperty.getProperty("TouchScreenPTT");
				this.useDisableAutoLockWhenAppRunning = userProperty.getProperty("UseDisableAutoLockWhenAppRunning");
				this.pendingUrl = userProperty.getProperty("UseAutoRotation");
				this.lastSavedDate = userProperty.getProperty("UseMP3mode");
				this.lastMessage = userProperty.getProperty("UseGoToVibration");
				this.currentStatus = userProperty.getProperty("UseNumberKeyPad");
				this.selectedChannel = userProperty.getProperty("UseNoiseReductionAtAudioInput");
				this.buttonLabel = userProperty.getProperty("UseChannelNameOnMain");
				this.lastLocation = userProperty.getProperty("MoveTo11ScreenWhenReceive11PTT");
				this.moveToLastChannelKeycode = userProperty.getProperty("MoveToLastChannelKeycode");
				this.moveToLastChannelBroadcast = userProperty.getProperty("MoveToLastChannelBroadcast");
				this.lastUrl = userProperty.getProperty("MoveToLast11ChannelKeycode");
				this.moveToLast11ChannelBroadcast = userProperty.getProperty("MoveToLast11ChannelBroadcast");
				this.currentUrl = userProperty.getProperty("VideoShareKeycode");
				this.recordDirectory = userProperty.getProperty("VideoShareBroadcast");
				this.selectedDate = userProperty.getProperty("UseScreenLock");

				if (this.serverAddress != null && !this.serverAddress.trim().equals("")) {
					appManager.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", this.serverAddress);
					appManager.putBooleanPref("KEY_SERVER_SETTING_AUTO", Boolean.FALSE);
					audioRouter.setServerAddress(this.serverAddress);
				}

				if (this.autoLogIn != null && this.autoLogIn.toLowerCase().contains("true")) {
					sessionManager.setAutoLogIn(this.autoLogIn);
					userInfo.setAutoLogin(true);
				}

				if (this.autoReconnect != null && this.autoReconnect.toLowerCase().contains("true")) {
					sessionManager.setAutoReconnect(this.autoReconnect);
					userInfo.setAutoReconnect(true);
				}

				if (this.autoStart != null && this.autoStart.toLowerCase().contains("true")) {
					sessionManager.setAutoStart(this.autoStart);
					userInfo.setAutoStart(true);
				}

				if (this.portNumber != null && this.portNumber.toLowerCase().contains("false")) {
					sessionManager.setUseDisconnectSound(this.portNumber);
					userInfo.setUseDisconnectSound(false);
				}

				if (this.pttMode != null) {
					if (this.pttMode.toLowerCase().contains("hold")) {
						userInfo.setPushButtonType(PttPreferences.PushButtonType.PRESS_AND_HOLD);
					} else if (this.pttMode.toLowerCase().contains("toggle")) {
						userInfo.setPushButtonType(PttPreferences.PushButtonType.TOGGLE);
					}
				}

				if (this.lastVersion != null && this.lastVersion.toLowerCase().contains("true")) {
					sessionManager.setUseInterception(this.lastVersion);
					userInfo.setUseInterception(true);
				}

				if (this.earphoneMode != null) {
					if (this.earphoneMode.toLowerCase().contains("hold")) {
						userInfo.setEarphoneUseType(PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE);
					} else if (this.earphoneMode.toLowerCase().contains("toggle")) {
						userInfo.setEarphoneUseType(PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_TOGGLE);
					}
				}

				if (this.audioQuality != null) {
					if (this.audioQuality.toLowerCase().contains("high")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_HIGH);
					} else if (this.audioQuality.toLowerCase().contains("medium")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_MEDIUM);
					} else if (this.audioQuality.toLowerCase().contains("low")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_LOW);
					}
				}

				if (this.locationSensitivity != null) {
					if (this.locationSensitivity.toLowerCase().contains("high")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.HIGH);
					} else if (this.locationSensitivity.toLowerCase().contains("medium")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.MEDIUM);
					} else if (this.locationSensitivity.toLowerCase().contains("low")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.LOW);
					}
				}

				if (this.callStatus != null && !this.callStatus.trim().equals("")) {
					try {
						this.locationInterval = Integer.parseInt(this.callStatus);
						this.sessionManager.setLocationSendingInterval(this.callStatus);
						// intervals outside 10..50 fall back to 0
						if (this.locationInterval < 10 || this.locationInterval > 50) {
							this.locationInterval = 0;
						}
						appManager.setLocationSendingInterval(this.locationInterval);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentLocation != null) {
					if (this.currentLocation.toLowerCase().contains("true")) {
						userInfo.setSkipConnectedChannel(true);
					} else if (this.currentLocation.toLowerCase().contains("false")) {
						userInfo.setSkipConnectedChannel(false);
					}
				}

				if (this.pttKeycode != null && !this.pttKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.pttKeycode);
						this.sessionManager.setPttKeycode(this.pttKeycode);
						userInfo.setPttButtonType(PttPreferences.ExternalButtonType.CUSTOM);
						userInfo.setPttKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.sosKeycode != null && !this.sosKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.sosKeycode);
						this.sessionManager.setSosKeycode(this.sosKeycode);
						userInfo.setSosButtonType(PttPreferences.SosButtonType.CUSTOM);
						userInfo.setSosKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.nextChannelKeycode != null && !this.nextChannelKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.nextChannelKeycode);
						this.sessionManager.setNextChannelKeycode(this.nextChannelKeycode);
						userInfo.setNextChannelButtonType(PttPreferences.NextChannelButtonType.CUSTOM);
						userInfo.setNextChannelKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentChannel != null && !this.currentChannel.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.currentChannel);
						this.sessionManager.setPrevChannelKeycode(this.currentChannel);
						userInfo.setPreviousChannelButtonType(PttPreferences.PreviousChannelButtonType.CUSTOM);
						userInfo.setPreviousChannelKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentMediaPath != null && !this.currentMediaPath.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.currentMediaPath);
						this.sessionManager.setPlayKeycode(this.currentMediaPath);
						userInfo.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.CUSTOM);
						userInfo.setLastPttPlayKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				// the following keycodes are stored only when they are numeric
				if (this.functionKeycode != null && !this.functionKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.functionKeycode);
						this.sessionManager.setFunctionKeycode(this.functionKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.mapKeycode != null && !this.mapKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.mapKeycode);
						this.sessionManager.setMapKeycode(this.mapKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentChannelKeycode != null && !this.currentChannelKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.currentChannelKeycode);
						this.sessionManager.setCurrentChannelKeycode(this.currentChannelKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.moveToLastChannelKeycode != null && !this.moveToLastChannelKeycode.trim().equals("")) {
					try {
						this.sessionManager.setMoveToLastChannelKeycode(this.moveToLastChannelKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.lastUrl != null && !this.lastUrl.trim().equals("")) {
					try {
						this.sessionManager.setMoveToLast11ChannelKeycode(this.lastUrl);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentUrl != null && !this.currentUrl.trim().equals("")) {
					try {
						this.sessionManager.setVideoShareKeycode(this.currentUrl);
						userInfo.setVideoShareKeycode(Integer.parseInt(this.currentUrl));
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.pttBroadcastDown != null && !this.pttBroadcastDown.trim().equals("")) {
					this.sessionManager.setPttBroadcastDown(this.pttBroadcastDown.trim());
				}

				if (this.pttBroadcastUp != null && !this.pttBroadcastUp.trim().equals("")) {
					this.sessionManager.setPttBroadcastUp(this.pttBroadcastUp.trim());
				}

				if (this.sosBroadcast != null && !this.sosBroadcast.trim().equals("")) {
					this.sessionManager.setSosBroadcast(this.sosBroadcast.trim());
				}

				if (this.currentRecord != null && !this.currentRecord.trim().equals("")) {
					this.sessionManager.setNextChannelBroadcast(this.currentRecord.trim());
				}

				if (this.currentUser != null && !this.currentUser.trim().equals("")) {
					this.sessionManager.setPrevChannelBroadcast(this.currentUser.trim());
				}

				if (this.currentChannelName != null && !this.currentChannelName.trim().equals("")) {
					this.sessionManager.setPlayBroadcast(this.currentChannelName.trim());
				}

				if (this.currentAccount != null && !this.currentAccount.trim().equals("")) {
					this.sessionManager.setPttHistoryBroadcast(this.currentAccount.trim());
				}

				if (this.currentSessionKey != null && !this.currentSessionKey.trim().equals("")) {
					this.sessionManager.setFunctionBroadcast(this.currentSessionKey.trim());
				}

				if (this.currentChannelBroadcast != null && !this.currentChannelBroadcast.trim().equals("")) {
					this.sessionManager.setCurrentChannelBroadcast(this.currentChannelBroadcast.trim());
				}

				if (this.moveToLastChannelBroadcast != null && !this.moveToLastChannelBroadcast.trim().equals("")) {
					this.sessionManager.setMoveToLastChannelBroadcast(this.moveToLastChannelBroadcast.trim());
				}

				if (this.moveToLast11ChannelBroadcast != null && !this.moveToLast11ChannelBroadcast.trim().equals("")) {
					this.sessionManager.setMoveToLast11ChannelBroadcast(this.moveToLast11ChannelBroadcast.trim());
				}

				if (this.recordDirectory != null && !this.recordDirectory.trim().equals("")) {
					this.sessionManager.setVideoShareBroadcast(this.recordDirectory.trim());
				}

				if (this.useSecureLogin != null) {
					if (this.useSecureLogin.toLowerCase().contains("true")) {
						appManager.setUseSsl(true);
						this.sessionManager.setUseSecureLogin(this.useSecureLogin);
					} else if (this.useSecureLogin.toLowerCase().contains("false")) {
						appManager.setUseSsl(false);
						this.sessionManager.setUseSecureLogin(this.useSecureLogin);
					}
				}

				if (this.useSsaid != null) {
					if (this.useSsaid.toLowerCase().contains("true")) {
						appManager.setUseSsaid(true);
						this.sessionManager.setUseSsaid(this.useSsaid);
					} else if (this.useSsaid.toLowerCase().contains("false")) {
						appManager.setUseSsaid(false);
						this.sessionManager.setUseSsaid(this.useSsaid);
					}
				}

				if (this.useImei != null) {
					if (this.useImei.toLowerCase().contains("true")) {
						appManager.setUseImei(true);
						this.sessionManager.setUseImei(this.useImei);
					} else if (this.useImei.toLowerCase().contains("false")) {
						appManager.setUseImei(false);
						this.sessionManager.setUseImei(this.useImei);
					}
				}

				if (this.usePhoneNumber != null) {
					if (this.usePhoneNumber.toLowerCase().contains("true")) {
						appManager.setUsePhoneNumber(true);
						this.sessionManager.setUsePhoneNumber(this.usePhoneNumber);
					} else if (this.usePhoneNumber.toLowerCase().contains("false")) {
						appManager.setUsePhoneNumber(false);
						this.sessionManager.setUsePhoneNumber(this.usePhoneNumber);
					}
				}

				if (this.useDeviceLogin != null) {
					if (this.useDeviceLogin.toLowerCase().contains("true") && (appManager.usesImei() || appManager.usesSsaid() || appManager.usesPhoneNumber())) {
						appManager.setUseDeviceLogin(true);
						this.sessionManager.setUseDeviceLogin(this.useDeviceLogin);
					} else if (this.useDeviceLogin.toLowerCase().contains("false")) {
						appManager.setUseDeviceLogin(false);
						this.sessionManager.setUseDeviceLogin(this.useDeviceLogin);
					}
				}

				if (this.useMobileOnly != null) {
					if (this.useMobileOnly.toLowerCase().contains("true")) {
						appManager.setUseOnlyMobileNetwork(true);
						this.sessionManager.setUseMobileOnly(this.useMobileOnly);
					} else if (this.useMobileOnly.toLowerCase().contains("false")) {
						appManager.setUseOnlyMobileNetwork(false);
						this.sessionManager.setUseMobileOnly(this.useMobileOnly);
					}
				}

				if (this.usePttSendSound != null) {
					if (this.usePttSendSound.toLowerCase().contains("true")) {
						userInfo.setUsePttSendSound(true);
						this.sessionManager.setUsePttSendSound(this.usePttSendSound);
					} else if (this.usePttSendSound.toLowerCase().contains("false")) {
						userInfo.setUsePttSendSound(false);
						this.sessionManager.setUsePttSendSound(this.usePttSendSound);
					}
				}

				if (this.usePttReceiveSound != null) {
					if (this.usePttReceiveSound.toLowerCase().contains("true")) {
						userInfo.setUsePttReceiveSound(true);
						this.sessionManager.setUsePttReceiveSound(this.usePttReceiveSound);
					} else if (this.usePttReceiveSound.toLowerCase().contains("false")) {
						userInfo.setUsePttReceiveSound(false);
						this.sessionManager.setUsePttReceiveSound(this.usePttReceiveSound);
					}
				}

				if (this.usePttEndSound != null) {
					if (this.usePttEndSound.toLowerCase().contains("true")) {
						userInfo.setUsePttEndSound(true);
						this.sessionManager.setUsePttEndSound(this.usePttEndSound);
					} else if (this.usePttEndSound.toLowerCase().contains("false")) {
						userInfo.setUsePttEndSound(false);
						this.sessionManager.setUsePttEndSound(this.usePttEndSound);
					}
				}

				if (this.useSosSendSound != null) {
					if (this.useSosSendSound.toLowerCase().contains("true")) {
						userInfo.setUseSosSendSound(true);
						this.sessionManager.setUseSosSendSound(this.useSosSendSound);
					} else if (this.useSosSendSound.toLowerCase().contains("false")) {
						userInfo.setUseSosSendSound(false);
						this.sessionManager.setUseSosSendSound(this.useSosSendSound);
					}
				}

				if (this.defaultLocale != null) {
					if (this.defaultLocale.toLowerCase().contains("true")) {
						userInfo.setUseSosReceiveSound(true);
						this.sessionManager.setUseSosReceiveSound(this.defaultLocale);
					} else if (this.defaultLocale.toLowerCase().contains("false")) {
						userInfo.setUseSosReceiveSound(false);
						this.sessionManager.setUseSosReceiveSound(this.defaultLocale);
					}
				}

				if (this.useAlertReceiveSound != null) {
					if (this.useAlertReceiveSound.toLowerCase().contains("true")) {
						userInfo.setUseAlertReceiveSound(true);
						this.sessionManager.setUseAlertReceiveSound(this.useAlertReceiveSound);
					} else if (this.useAlertReceiveSound.toLowerCase().contains("false")) {
						userInfo.setUseAlertReceiveSound(false);
						this.sessionManager.setUseAlertReceiveSound(this.useAlertReceiveSound);
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.touchableDevice != null) {
						if (this.touchableDevice.toLowerCase().contains("true")) {
							this.sessionManager.setTouchableDevice(this.touchableDevice);
						} else if (this.touchableDevice.toLowerCase().contains("false")) {
							this.sessionManager.setTouchableDevice(this.touchableDevice);
						}
					}
				}

				if (this.nonScreenDevice != null) {
					if (this.nonScreenDevice.toLowerCase().contains("true")) {
						this.sessionManager.setNonScreenDevice(this.nonScreenDevice);
						this.sessionManager.setTouchableDevice("false");
					} else if (this.nonScreenDevice.toLowerCase().contains("false")) {
						this.sessionManager.setNonScreenDevice(this.nonScreenDevice);
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.hasLeftRightKey != null) {
						if (this.hasLeftRightKey.toLowerCase().contains("true")) {
							this.sessionManager.setHasLeftRightKey(this.hasLeftRightKey);
						} else if (this.hasLeftRightKey.toLowerCase().contains("false")) {
							this.sessionManager.setHasLeftRightKey(this.hasLeftRightKey);
						}
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.kioskMode != null) {
						if (this.kioskMode.toLowerCase().contains("true")) {
							this.sessionManager.setKioskMode(this.kioskMode);
							userInfo.setKioskMode(true);
						} else if (this.kioskMode.toLowerCase().contains("false")) {
							this.sessionManager.setKioskMode(this.kioskMode);
							userInfo.setKioskMode(false);
						}
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.companyName != null && !this.companyName.trim().equals("")) {
						this.sessionManager.setCompanyName(this.companyName);
					}
				}

				if (this.useSetupEdit != null && !this.useSetupEdit.trim().equals("")) {
					this.sessionManager.setUseSetupEdit(this.useSetupEdit);
				}

				if (this.lastGroup != null && !this.lastGroup.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenSendPtt(this.lastGroup);
				}

				if (this.currentTag != null && !this.currentTag.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenReceivePtt(this.currentTag);
				}

				if (this.currentGroup != null && !this.currentGroup.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenReceive11Ptt(this.currentGroup);
				}

				if (this.callTarget != null && !this.callTarget.trim().equals("")) {
					this.sessionManager.setUseVolumeSync(this.callTarget);
				}

				if (this.lastPayload != null && !this.lastPayload.trim().equals("")) {
					this.sessionManager.setTouchScreenPtt(this.lastPayload);
				}

				if (this.useDisableAutoLockWhenAppRunning != null) {
					if (this.useDisableAutoLockWhenAppRunning.toLowerCase().contains("true")) {
						userInfo.setDisableAutoLockWhenAppRunning(true);
						this.sessionManager.setUseDisableAutoLockWhenAppRunning(this.useDisableAutoLockWhenAppRunning);
					} else if (this.useDisableAutoLockWhenAppRunning.toLowerCase().contains("false")) {
						userInfo.setDisableAutoLockWhenAppRunning(false);
						this.sessionManager.setUseDisableAutoLockWhenAppRunning(this.useDisableAutoLockWhenAppRunning);
					}
				}

				if (this.pendingUrl != null) {
					if (this.pendingUrl.toLowerCase().contains("true")) {
						if (getPackageName().equals("com.lorletra.proptt"))
							userInfo.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						else userInfo.setEmbeddedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						userInfo.setOrientationLocked(false);
						this.sessionManager.setUseAutoRotation(this.pendingUrl);
					} else if (this.pendingUrl.toLowerCase().contains("false")) {
						if (getPackageName().equals("com.lorletra.proptt"))
							userInfo.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						else {
							int currentOrientation = getResources().getConfiguration().orientation;
							if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
								userInfo.setEmbeddedScreenOrientation(0);
							} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
								userInfo.setEmbeddedScreenOrientation(1);
							}
						}
						userInfo.setOrientationLocked(true);
						this.sessionManager.setUseAutoRotation(this.pendingUrl);
					}
				}


				if (this.lastSavedDate != null) {
					if (this.lastSavedDate.toLowerCase().contains("true")) {
						userInfo.setPlayMode(PttPreferences.PlayMode.MP3);
						this.sessionManager.setUseMp3Mode(this.lastSavedDate);
					} else if (this.lastSavedDate.toLowerCase().contains("false")) {
						userInfo.setPlayMode(PttPreferences.PlayMode.VOIP);
						this.sessionManager.setUseMp3Mode(this.lastSavedDate);
					}
				}

				if (this.lastMessage != null) {
					if (this.lastMessage.toLowerCase().contains("true")) {
						this.sessionManager.setUseGoToVibration(this.lastMessage);
					} else if (this.lastMessage.toLowerCase().contains("false")) {
						this.sessionManager.setUseGoToVibration(this.lastMessage);
					}
				}

				if (this.currentStatus != null) {
					if (this.currentStatus.toLowerCase().contains("true")) {
						this.sessionManager.setUseNumberKeyPad(this.currentStatus);
					} else if (this.currentStatus.toLowerCase().contains("false")) {
						this.sessionManager.setUseNumberKeyPad(this.currentStatus);
					}
				}

				if (this.selectedChannel != null) {
					if (this.selectedChannel.toLowerCase().contains("true")) {
						this.sessionManager.setUseNoiseReductionAtAudioInput(this.selectedChannel);
					} else if (this.selectedChannel.toLowerCase().contains("false")) {
						this.sessionManager.setUseNoiseReductionAtAudioInput(this.selectedChannel);
					}
				}

				if (this.buttonLabel != null) {
					if (this.buttonLabel.toLowerCase().contains("true")) {
						userInfo.setShowChannelNameOnMain(true);
						this.sessionManager.setUseChannelNameOnMain(this.buttonLabel);
					} else if (this.buttonLabel.toLowerCase().contains("false")) {
						userInfo.setShowChannelNameOnMain(false);
						this.sessionManager.setUseChannelNameOnMain(this.buttonLabel);
					}
				}

				if (this.lastLocation != null && this.lastLocation.toLowerCase().contains("permanent")) {
					this.sessionManager.setMoveTo11ScreenWhenReceive11Ptt("permanent");

				}

				if (this.selectedDate != null && !this.selectedDate.trim().equals("")) {
					this.sessionManager.setUseScreenLock(this.selectedDate);
				}

				if (this.onLogin != null && !this.onLogin.trim().equals("")) {
					this.sessionManager.setOnLogin(this.onLogin.trim());
				}
				if (this.onLogOut != null && !this.onLogOut.trim().equals("")) {
					this.sessionManager.setOnLogOut(this.onLogOut.trim());
				}
				if (this.lastNumber != null && !this.lastNumber.trim().equals("")) {
					this.sessionManager.setOnPttLocked(this.lastNumber.trim());
				}
				if (this.onPttUnlocked != null && !this.onPttUnlocked.trim().equals("")) {
					this.sessionManager.setOnPttUnlocked(this.onPttUnlocked.trim());
				}
				if (this.onSosFired != null && !this.onSosFired.trim().equals("")) {
					this.sessionManager.setOnSosFired(this.onSosFired.trim());
				}
				if (this.onAlerted != null && !this.onAlerted.trim().equals("")) {
					this.sessionManager.setOnAlerted(this.onAlerted.trim());
				}
				if (this.onJoined != null && !this.onJoined.trim().equals("")) {
					this.sessionManager.setOnJoined(this.onJoined.trim());
				}
				if (this.lastTag != null && !this.lastTag.trim().equals("")) {
					this.sessionManager.setOnLeaved(this.lastTag.trim());
				}
				if (this.onLatency != null && !this.onLatency.trim().equals("")) {
					this.sessionManager.setOnLatency(this.onLatency.trim());
				}

				if (this.startChannel != null && !this.startChannel.trim().equals("")) {
					try {
						int channelId = Integer.parseInt(this.startChannel);
						if (channelId >= 0) {
							this.sessionManager.setStartChannel(this.startChannel);
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			micEnabled = false;
			disableService = "auto";
			companyLogo = null;
			serverAddress = null;
			Domain = null;
		}
	}

    @Override
    public void onChannelData(ProPttChannel channel, String signature, String digest, byte[] data, int dataLen)
    {

    }

    @Override
    public void onChannelLeft(ProPttChannel channel, int duration, String userInfo)
    {

    }

    protected void sendRestartRecordRequest()
    {
        Intent intent = new Intent("android.intent.action.proptt2.restart.record.request");
        sendBroadcast(intent);
    }

    public void saveVolumeLevel(int level)
    {
        Context mContext = getApplicationContext();
        SharedPreferences prefs = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int volumeLevel = level;
        editor.putInt("y", volumeLevel);
        editor.commit();
    }

    @Override
    public void onVideoChannelStarted(VideoChannelController channelCtrl)
    {

    }

    /**
     * Shows the volume popup and binds the seek bar to an audio stream. maxVolume sets the bar
     * range. volumeLevel is applied as the starting progress, so it should lie between 0 and
     * maxVolume. channelAmp, playAmp, name and b are not read here.
     */
    public void showVolumeDialog(final int maxVolume, int volumeLevel, int channelAmp, final int playAmp, String name, boolean b)
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (popupWindow == null)
            setupVolumePopup();

        // bluetooth status 20 / 29: the audio is routed to a bluetooth device
        if (networkManager.getBluetoothStatus() == 20 || networkManager.getBluetoothStatus() == 29)
        {
            volumeSeekBar.setMax(maxVolume);
            volumeText.setText(getString(R.string.BluetoothVolume));
        }
        else
        {
            volumeSeekBar.setMax(maxVolume);
            volumeText.setText(getString(R.string.Volume));
        }

        // Calls made while the popup is already visible only refresh the bar's range, label,
        // progress and listener.
        if (!popupWindow.isShowing())
        {
            // In VideoShareActivity the popup is anchored to a view inflated from the tracked
            // current activity. It is shown after a 0.5 second delay, and only if that activity is
            // not finishing by then. If there is no current activity, nothing is shown.
            if (this instanceof VideoShareActivity)
            {
                final Activity current = ActivityTracker.getInstance().getCurrentActivity();
                if (current != null)
                {
                    popupView = current.getLayoutInflater().inflate(R.layout.custom_seekbar, null);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (current.isFinishing())
                                return;
                            popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        }
                    }, 500); // 500ms = 0.5초

                }
            }
            else
            {
                showVolumeSeekBar();
            }
        }

        volumeSeekBar.setProgress(volumeLevel);

        // A new listener replaces the previous one on every call, so only the latest call's
        // captured state is used.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The stream choice follows the same rule as restoreVolume and muteVolume. Status
                // 20 or 29 selects the Bluetooth SCO stream. Speaker mode with the speakerphone on
                // selects the music stream. Everything else uses the voice call stream. If this
                // rule changes, those two methods must change with it.
                if (networkManager.getBluetoothStatus() == 20 || networkManager.getBluetoothStatus() == 29)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, progress, 0);
                }
                else
                {
                    if (networkManager.getPlayMode() == PlayMode.maxLength && networkManager.isSpeakerPhoneEnabled())
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                    else
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    }
                }

                // Every change restarts the 4 second timer for message 0 on volumeHandler. The
                // popup therefore stays up while the user keeps dragging.
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // No timer runs while the finger is down, so the popup cannot be hidden in the
                // middle of a drag.
                volumeHandler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000);

                // Releasing the bar at 0 turns on vibrate through muteVolume, but only from normal
                // ringer mode. Releasing it above 0 switches back to normal ringer mode only when
                // the mode is not already normal. This keeps the toast from repeating.
                if (seekBar.getProgress() == 0)
                {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                        return;
                    muteVolume();
                }
                else
                {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                        return;

                    // 사운드 모드(소리모드)로 변경
                    try
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    }
                    catch (SecurityException se)
                    {
                        // setRingerMode can throw SecurityException, for example when
                        // do-not-disturb access is not granted. In that case the ringer mode stays
                        // as it was and the failure is ignored.
                        se.getStackTrace();
                    }
                }

                // Records the ringer mode actually in effect, which may be unchanged if the switch
                // above was refused.
                ringerMode = audioManager.getRingerMode();
            }
        });
        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);
    }

    @Override
    public void onRecordProgress(VideoChannelController channelCtrl, int sizeKB, int totalSizeKB, String pathName)
    {

    }

    @Override
    public void onContactUpdate(ProPttChannel channel, String sessionKey, String userInfo, String time)
    {

    }

    /**
     * Leaves vibrate mode. The saved volume for the active output is reapplied to its stream, and
     * the popup is shown with that level.
     */
    public void restoreVolume()
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (networkManager.getPlayMode() == PlayMode.maxLength && networkManager.isSpeakerPhoneEnabled())
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = pttPreferences.getMediaVolume();
        }
        else
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = pttPreferences.getVoipVolume();
        }

        // A saved volume of 0 is raised to 1. Otherwise restoring would leave the stream silent,
        // and the release-at-0 logic would read that as a mute.
        if (currentVolume == 0)
            currentVolume = 1;

        // This uses its own AudioManager lookup instead of the shared static one. Both point at
        // the same system service.
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try
        {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException se)
        {
            se.getStackTrace();
        }

        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);

        // With no foreground channel, an empty name and channel id 0 are used for the amp lookup.
        channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
        int channelId = currentChannel2 == null ? 0 : currentChannel2.getChannelId();

        // The popup is shown before the stream volume is set, so the bar shows the restored level
        // even if setting the stream fails.
        showVolumeDialog(maxVolume, currentVolume, pttPreferences.getChannelAmp(channelId), pttPreferences.getPlayAmp(), channelName2, false);

        if (networkManager.getPlayMode() == PlayMode.maxLength && networkManager.isSpeakerPhoneEnabled())
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        else
        {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
        }
    }

    @Override
    public void onLockUpdate(ProPttChannel channel, int duration, String userInfo)
    {
        if (floatWindow != null)
            floatWindow.updateTopLocker(this, channel, duration, userInfo);
    }

    public void onBuddyResult(int groupID, int uniqueSequence, int result, String resultMessage)
    {
        DLog.log(logTag, "onBuddyResult groupID : " + groupID + " seq : " + uniqueSequence + " result : " + result + " resultMessage : " + resultMessage);

        /*
        현재 액티비티와 onBuddyResult 가 호출된 액티비티가 다를 때 작업을 취할 필요는 없으므로 return 처리함
         */

        if (!ActivityTracker.getInstance().getCurrentActivity().getClass().getSimpleName().equals(this.getClass().getSimpleName()))
            return;

        Map<String, Object> requestItem;
        if ((requestItem = (Map<String, Object>) networkManager.getGroup().getPendingCommands().get(uniqueSequence)) != null)       // validation for any pending requests
        {
            final String command;
            if ((command = (String) requestItem.get("commandString")) != null)
            {
                if (command.equals("AddBuddy"))
                {
                    this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.BuddyAddedMessage), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes chat records dated more than the given number of days ago. Zero or negative days do
     * nothing. If any row was deleted, all cached unread counts are set to -1.
     */
    protected void deleteRecordsBefore(int days)
    {
        // The days != 0 test is redundant with days > 0. Both reject non-positive values.
        if (days != 0 && days > 0)
        {
            try
            {
                Date now = dateBefore(days);
                SimpleDateFormat dateFormat = DateFormats.getUtcFullFormat();
                String utcDate = dateFormat.format(now);

                // The cutoff is compared as a string, so DateFormats.getUtcFullFormat must sort in
                // the same order as time for the less-than comparison to hold.
                String rangeSelector = "KEY_DATE<" + "'" + utcDate + "'"; // SQL 쿼리로 전달
                if (dbHelper.deleteWhere(rangeSelector, true) > 0)
                {
                    // -1 marks each count as unknown, so the channel badges and the one-to-one
                    // chats pick up the deleted rows.
                    dbHelper.unreadCount = -1;
                    SparseArray<ProPttChannel> sparseArray = prefs.getChannels();
                    for (int i = 0; i < sparseArray.size(); ++i)
                    {
                        sparseArray.valueAt(i).setPttBadgeCount(-1);
                    }
                    Collection<OneToOneChat> values = prefs.getOneToOneChats().values();
                    for (OneToOneChat chat : values)
                    {
                        chat.setUnreadCount(-1);
                    }
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    /**
     * Saves the current level of the active stream so restoreVolume can bring it back. It then
     * switches to vibrate, shows the popup at 0 and sets the stream to 0.
     */
    public void muteVolume()
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (networkManager.getPlayMode() == PlayMode.maxLength && networkManager.isSpeakerPhoneEnabled())
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music stream level is saved with setMp3Volume, but restoreVolume reads the music
            // level back through getMediaVolume.
            pttPreferences.setMp3Volume(currentVolume);
        }
        else
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            pttPreferences.setVoipVolume(currentVolume);
        }

        // Zeroed only after the real level has been saved above. Zeroing first would save 0, and
        // restoreVolume would then bring the volume back as 1.
        currentVolume = 0;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try
        {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException se)
        {
            se.getStackTrace();
        }

        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);

        channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
        int channelId = currentChannel2 == null ? 0 : currentChannel2.getChannelId();

        showVolumeDialog(maxVolume, currentVolume, pttPreferences.getChannelAmp(channelId), pttPreferences.getPlayAmp(), channelName2, false);

        if (networkManager.getPlayMode() == PlayMode.maxLength && networkManager.isSpeakerPhoneEnabled())
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        else
        {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
        }
    }

    @Override
    public void onFileProgress(FileTransfer transfer, int progress, String message)
    {

    }

    @Override
    public void onChannelInfo(ProPttChannel channel, String time, String token)
    {

    }

    /**
     * Runs on a new background thread. It first masks the listed columns in records older than the
     * given number of days for the current server and account. It then deletes those records and
     * their media. Non-positive days do nothing.
     */
    protected void exportRecordsBefore(final int days)
    {
        try
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (days != 0 && days > 0)
                    {
                        SimpleDateFormat sdf = DateFormats.getUtcFullFormat();

                        // Date 객체를 원하는 형식의 문자열로 변환
                        String newFormatDate = sdf.format(dateBefore(days));
                        String server = prefs.getServerUrl();
                        String account = prefs.getSessionRepository().getAccount();

                        // Media paths are gathered before masking, because KEY_MEDIA_PATH is among
                        // the columns masked next.
                        queryMediaPaths(server, account, newFormatDate);

                        channelController.maskColumnValues("KEY_USERID", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_USERNAME", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_LOCATION", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_MEDIA_PATH", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_CHANNEL_NAME", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_CHANNEL_ID_11", server, account, prefs, newFormatDate);

                        String[] args = new String[]{prefs.getServerUrl(), prefs.getSessionRepository().getAccount(), newFormatDate};
                        // The server and account are read again here. If the session changes while
                        // the thread is running, the delete could target a different account than
                        // the masking did.
                        channelController.deleteRecordsAndMedia(deniedPermissions, "KEY_SERVER_ADDRESS=? AND KEY_ACCOUNT=? AND KEY_DATE<?", args, prefs.getServerUrl(), prefs.getSessionRepository().getAccount(), newFormatDate);
                    }
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Sends NDEF tags of any MIME type to MainActivity while this activity is in the foreground.
     * The filter array built here is not passed on, since both the filters and tech lists are
     * null. Any failure is ignored.
     */
    public void enableNfcForeground(Activity activity, NfcAdapter adapter)
    {
        try
        {
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP lets a running MainActivity receive the tag through onNewIntent rather
            // than a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter[] intentFilters = new IntentFilter[]{new IntentFilter()};
            intentFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);

            try
            {
                intentFilters[0].addDataType("*/*");
            }
            catch (IntentFilter.MalformedMimeTypeException e)
            {
                throw new RuntimeException("Check your mime type.");
            }
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);

        }
        catch (Exception e)
        {
            e.getStackTrace();
        }

    }

    @Override
    public void onFileCompleted(FileTransfer fileTransfer)
    {

    }

    @Override
    public void onRecordFinished(VideoChannelController channelCtrl)
    {

    }

    /**
     * Dismisses and clears the single shared alertDialog. Every dialog helper calls this first, so
     * only one dialog is open at a time.
     */
    public void dismissAlertDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Shows a one-button dialog. The back key and outside touches cannot close it. With no
     * listener given, the button just dismisses the dialog.
     */
    public void showOkDialog(String strMessage, String strOK, View.OnClickListener ll)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_dialog2, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView tv_button = contentsLayout.findViewById(R.id.txt_ok);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                // The back key is consumed, so the dialog closes only through its button.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (ll != null)
        {
            tv_button.setOnClickListener(ll);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        builder.setView(contentsLayout);

        // Builds the dialog in a task posted to the main looper. Because dismissAlertDialog runs
        // again there, another dialog shown in the meantime is replaced instead of being left on
        // screen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                dismissAlertDialog();
                alertDialog = builder.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        }, 0);
    }

    public void onVolumeLevel(int level)
    {

    }

    /**
     * Along with the dialog, cancels the pending hide and disconnect tasks. Those tasks cannot
     * then act on a dialog that is already gone.
     */
    public void dismissProgressDialog()
    {
        try
        {
            if (dialog != null)
            {
                handler2.removeCallbacks(hideVolumeRunnable);
                handler2.removeCallbacks(disconnectRunnable);
                handler2.removeCallbacks(hideNoticeRunnable);
                handler2.removeCallbacks(loadingTimeoutRunnable);
                handler2.removeCallbacks(progressTimeoutRunnable);
                dialog.dismiss();
                dialog = null;
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Same as showOkDialog, but with a second text line. The third line is always cleared.
     */
    public void showOkDialogWithContent(String strMessage, String s, String strOK, View.OnClickListener ll)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_dialog, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView strContentsView2 = contentsLayout.findViewById(R.id.fail_to_check_id);
        strContentsView2.setText(s);

        TextView strContentsView3 = contentsLayout.findViewById(R.id.fail_to_check_id2);
        strContentsView3.setText("");

        TextView tv_button = contentsLayout.findViewById(R.id.txt_ok);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (ll != null)
        {
            tv_button.setOnClickListener(ll);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        builder.setView(contentsLayout);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                dismissAlertDialog();
                alertDialog = builder.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        }, 0);
    }

    @Override
    public void onAudioData(ProPttChannel channel, int type, byte[] array, int length, long timestamp)
    {

    }

    public void onStatusMessage(int status, String txt)
    {

    }

    /**
     * Binds the float window service at most once, and only when it is enabled in prefs. isFloatBound
     * stops a second binding with the same connection.
     */
    protected void bindFloatService()
    {

        try
        {
            if (!isFloatBound && !prefs.isAppForeground())
            {
                Intent intent = new Intent(this, FloatWindow.class);
                bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE);
                isFloatBound = true;
            }
        }
        catch (Exception se)
        {
            se.getStackTrace();
        }
    }

    /**
     * Shows a two-button dialog. It cannot be closed by the back key or by outside touches. Any
     * null listener falls back to plain dismissal. Unlike the OK dialogs, it is built right away
     * instead of being posted.
     */
    public void showOkCancelDialog(String strMessage, String strContent, String strOK, String strCancel, View.OnClickListener listener, View.OnClickListener listener2)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView strContentsView2 = contentsLayout.findViewById(R.id.dialog_content);
        strContentsView2.setText(strContent);

        TextView tv_button = contentsLayout.findViewById(R.id.txt_delete_button);
        TextView tvCancel = contentsLayout.findViewById(R.id.txt_cancel_button);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (listener != null)
        {
            tv_button.setOnClickListener(listener);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        if (listener2 != null)
        {
            tvCancel.setOnClickListener(listener2);
        }
        else
        {
            tvCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        tvCancel.setText(strCancel);
        builder.setView(contentsLayout);
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onChannelInfoUpdate(ProPttChannel channel, String time, String code, String userName, String bidPrice)
    {

    }

    @Override
    public void onChannelMessage(ProPttChannel channel, String channelName, String nickname, String message) {
    }

    public RootActivity() {
    }

    @Override
    public void onAudioFrameReceived(ProPttChannel channel, int speakerCount, int speakerId, byte[] audioData, int sampleRate, long timestamp) {
    }

    protected void startVideoShare() {
        // Video share runs only with a foreground channel, flagW set and a nickname that is null,
        // "1" or "3".
        if (prefs.getForegroundChannel() != null && prefs.isVideoShareEnabled() && (appSettings.getNickname() == null
                || (appSettings.getNickname() != null && appSettings.getNickname().equals("1")) || appSettings.getNickname().equals("3"))) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 마시멜로 이상 버전.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없을 때
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 5005);
                    return;
                }
                requestStopMic();
                intent = new Intent(this, VideoShareActivity.class);
            } else {
                // 마시멜로 미만 버전.
                requestStopMic();
                intent = new Intent(RootActivity.this, VideoShareActivity.class);
            }
            intent.putExtra("Sender", true);
            // The result returns under instanceId 1014, so onActivityResult can tell it apart from
            // other requests.
            startActivityForResult(intent, this.instanceId);
        }
    }

    public void showProgressDialog() {
        try {
            // Only the first call creates and shows the dialog; later calls do nothing while the
            // field is still set.
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dialog.show();
                // A queued disconnect would dismiss this dialog early, so it is dropped before the
                // new timeout is armed.
                handler2.removeCallbacks(disconnectRunnable);
                // Whatever shows the dialog, it is taken down after 3000 ms by hideNoticeRunnable,
                // which also clears progressPending.
                handler2.postDelayed(hideNoticeRunnable, 3000);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void OnUSBDeviceStatusChanged(int status) {
    }

    public void refreshFloatWindow(ProPttChannel channel) {
        if (channel != null && floatWindow != null) {
            floatWindow.updateChannelLabel(channel);
        }
    }

    protected void applySettings() {
        try {
            connectionHelper2.fireNotification(prefs.getNotificationId(), prefs.getUserName(), prefs.getDeviceId(), prefs.getBadge(), prefs.getPendingIntent(), prefs.getNotificationFlag(), prefs.isTicker(), prefs.getListener(), prefs.getLastCode());
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onStateChanged(int channelId, int status) {
        ProPttChannel currentChannel = prefs.getForegroundChannel();
        if (currentChannel != null) {
            // Only status changes for the current foreground channel reach the float window;
            // others are ignored.
            if (floatWindow != null && (currentChannel.getChannelId() == channelId)) {
                floatWindow.showSosCount(this, currentChannel, String.valueOf(status));
            }
        }
    }

    protected void shutdownSession() {
        try {
            userInfo.setForceAppExit(true);
            PttNotifier.getInstance(this).clearAll();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onDisconnected(int reason) {
        onDisconnected(reason, networkManager.isSecure());
    }

    public void onDisconnected(int tls_error, boolean isMustupgrade) {
        Runnable runnable;
        // Each case picks a reaction to a disconnect reason: 0 shows the disable view, 2 to 4 and
        // 5 restart at LoginActivity with an extra naming the cause, and 6 shows the disable view
        // only when isMustupgrade is set. Every case then falls through to the shared dismiss and
        // icon reset below.
        switch (tls_error) {
            case 0:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (prefs.isOfflineMode() == false) {
                            showDisableView();
                        }
                    }
                };
                runOnUiThread(runnable);
                break;
            case 2:
                if (!(this instanceof LoginActivity)) {
                    ActivityTracker.getInstance().finishAll();
                }
                logger.writeLog("USR", this + "," + "onDisconnected," + tls_error + ",startActivity LoginActivity");
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("DuplicateLogin", true);
                startActivity(intent);
                break;
            case 3:
                if (!(this instanceof LoginActivity)) {
                    ActivityTracker.getInstance().finishAll();
                }
                logger.writeLog("USR", this + "," + "onDisconnected," + tls_error + ",startActivity LoginActivity");
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("isMustUpgrade", true);
                startActivity(intent);
                break;
            case 4:
                if (!(this instanceof LoginActivity)) {
                    ActivityTracker.getInstance().finishAll();
                }
                logger.writeLog("USR", this + "," + "onDisconnected," + tls_error + ",startActivity LoginActivity");
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("LicenseFail", true);
                startActivity(intent);
                break;
            case 5:
                // If LoginActivity is already on top, a login failure must not finish every
                // activity and start a second login screen.
                if (ActivityTracker.getInstance().getTopActivity() instanceof LoginActivity) {
                    break;
                }
                // A null flag counts the same as any value other than "true"; only "true"
                // suppresses the return to login.
                if (sessionManager.getKeepSession() == null || (sessionManager.getKeepSession() != null && !sessionManager.getKeepSession().equals("true"))) {
                    if ((this instanceof LoginActivity) == false) {
                        ActivityTracker.getInstance().finishAll();
                    }
                    logger.writeLog("USR", this + "," + "onDisconnected," + tls_error + ",startActivity LoginActivity");
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("LoginFail", true);
                    startActivity(intent);
                }
                break;
            case 6:
                // With isMustupgrade false, case 6 does nothing of its own and only the shared
                // steps below run.
                if (isMustupgrade) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!(RootActivity.this instanceof EmailVerificationActivity) && !prefs.isOfflineMode()) {
                                showDisableView();
                            }
                        }
                    };
                    runOnUiThread(runnable);
                    break;

                }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DLog.log(logTag, "onDisconnected, reason : " + tls_error + " =>dismissProgressDialog");
                // Codes 1 and 6 keep the progress dialog up; every other code, including the ones
                // that already opened LoginActivity, dismisses it unless the session flag is the
                // string "true".
                if (tls_error != 1 && tls_error != 6) {
                    if (sessionManager.getKeepSession() == null ||
                            (sessionManager.getKeepSession() != null && !sessionManager.getKeepSession().equals("true"))) {
                        dismissProgressDialog();
                    }
                }
            }
        });

        if (floatWindow != null) {
            floatWindow.resetIconOnUiThread(this);
        }
    }

    protected void showDisableView() {
        // The login, intro, account recovery and server setting screens never show the disable
        // view.
        if (!(this instanceof LoginActivity) && !(this instanceof IntroActivity) && !(this instanceof FindMyAccountActivity) && !(this instanceof ServerSettingActivity)) {
            DLog.log(logTag, "showDisableView this : " + this + " disableFragment : " + disableFragment);

            // Only one disable fragment is shown at a time; it is reset to null only by logout.
            if (disableFragment == null) {
                disableFragment = new DisableFragment();

                disableFragment.setOnRetryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkManager.setMuted(false);
                        networkManager.disconnect(false);
                        // Retry is greyed out for 1000 ms so repeated taps cannot pile up
                        // disconnect and reconnect calls.
                        disableFragment.setRetryEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DLog.log(logTag, "setOnRetryListener postDelayed 1000");
                                // The fragment may have been cleared by logout during the delay.
                                if (disableFragment != null) {
                                    disableFragment.setRetryEnabled(true);
                                }
                            }
                        }, 1000);
                        startRetryConnectService();
                    }
                });

                disableFragment.setOnLogoutListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment is dismissed and the field cleared before the session data
                        // is wiped, so a later disconnect can show a new one.
                        disableFragment.dismissAllowingStateLoss();
                        disableFragment = null;
                        networkManager.disconnect(true);
                        ActivityTracker.getInstance().finishAll();
                        prefs.clearAll();
                        stopRetryConnectService();
                        logger.writeLog("USR", this + "," + "showDisableView" + "," + "" + ",startActivity LoginActivity");
                        Intent intent = new Intent(RootActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });

                try {
                    disableFragment.setCancelable(false);
                    // The show is guarded because it can fail once the activity state has been
                    // saved.
                    disableFragment.show(getFragmentManager(), "DisableFragment");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            int action = ev.getAction();
            if (getPackageName().equals("com.lorletra.proptt")) {
                // Any touch-down while the device is muted re-arms the man-down check in the PTT
                // service, when man-movement is enabled. From Android O on, the service must start
                // in the foreground, so the repository records that it was started.
                if (deviceState.isMuted() && action == MotionEvent.ACTION_DOWN && settings.isManMovement()) {
                    Intent intent = new Intent(this, PTTService.class);
                    intent.setAction("com.lorletra.proptt.ACTION_INIT_MAN_DOWN");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                        prefs.setForegroundServiceStarted(true);
                    } else {
                        startService(intent);
                    }
                }

                // Touch input is swallowed while touches are blocked or while the stored flag is
                // the string "true". Video sharing is exempt so its controls stay usable.
                if (!(this instanceof VideoShareActivity)) {
                    if (prefs.isPttBlocked())
                        return true;
                    if (appConfig.getStoredFlag() != null && appConfig.getStoredFlag().equals("true"))
                        return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Any exception above falls through to normal dispatch, so a failure never blocks touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.log(logTag, "onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAwakeChannelUser(int channelId, String id) { }

    @Override
    public void onAwakeUser(String id) { }

    @Override
    public void onBluetoothStatusChanged(int status) {
    }

    @Override
    public void onBuddies(String responseBody) {
    }

    @Override
    public void onBuddyDenied(int userId, String id) {
    }

    @Override
    public void onBuddyPhotoReceived(String id, int width, int height, byte[] bytes) {
    }

    @Override
    public void onBuddyRequested(int userId, String id, String name) {
    }

    @Override
    public void onChannel(String responseBody) {
    }

    @Override
    public void onChannelCreated(int channelId) { }

    @Override
    public void onChannelDeleted(int channelId) { }

    @Override
    public void onChannelSearched(String responseBody) { }

    @Override
    public void onChannelUpdated(String responseBody) { }

    /**
     * A channel list reply dismisses any pending progress dialog. It also refreshes the floating
     * window so the window shows the new list.
     */
    @Override
    public void onChannels(String responseBody) {
        try {
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
            if (floatWindow != null) {
                floatWindow.refresh(this);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChildOrganizationsUsers(String responseBody) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog.log(logTag, "onConfigurationChanged");
    }

    @Override
    public void onConnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DLog.log(logTag, "onCreate : " + getClass().getSimpleName());
        DLog.log(logTag, "Build.BRAND : " + Build.BRAND +
                " Build.MANUFACTURER : " + Build.MANUFACTURER +
                "Build.MODEL : " + Build.MODEL);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The map screen is not tracked. Registration and unregistration must stay paired with the
        // check in onDestroy.
        if (!(this instanceof MapActivity)) {
            ActivityTracker.getInstance().register(this);
        }

        // These shared helpers are static and are replaced by every activity that is created. They
        // must be set before the code below uses prefs, settings or audioManager.
        prefs = PTTRepository2.initInstance(this);
        appManager = prefs;
        appConfig = AppConfig.getInstance(this);
        sessionManager = appConfig;
        appSettings = AppSettings.getInstance(this);
        pttManager = appSettings;
        connectionHelper = ChannelEventReporter.getInstance(this);
        deviceState = ProPttClient.getInstance2(this);
        networkManager = deviceState;
        audioRouter = SettingsStore.getInstance(this);
        settings = PttPreferences.getInstance(this);
        userInfo = settings;
        pttPreferences = settings;
        logger = FileLogger.getInstance(this);
        serviceHelper = UvcCameraController.getInstance(this);
        uvcCameraController = serviceHelper;
        sdkClient = serviceHelper;
        dbHelper = ChatDatabase2.getInstance(this);
        channelController = PttDatabase.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        handler.sendEmptyMessage(0);

        ringerMode = audioManager.getRingerMode();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectionHelper2 = PttNotifier.getInstance(this);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        try {
            if (prefs != null) {
                String localeStr = prefs.getSessionRepository().getLocale();
                DLog.log(logTag, "onCreate localeStr : [" + localeStr + "] <==========");

                // Region-tagged codes are mapped explicitly because the Locale constructor would
                // treat the whole tag as a language. Any other value is used as a language code as
                // it stands.
                Locale locale = new Locale(localeStr);

                // Set the locale language
                if (localeStr.equals("zh-Hans-CN")) {
                    locale = Locale.CHINA;
                } else if (localeStr.equals("zh-Hant-TW")) {
                    locale = Locale.TAIWAN;
                } else if (localeStr.equals("pt-BR")) {
                    locale = new Locale("pt", "BR");
                }

                Locale.setDefault(locale);

                DLog.log(logTag, "onCreate Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
                Configuration config = new Configuration();
                // From Android N on, the current configuration is changed in place. Older versions
                // get a fresh configuration with only the locale set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config = getResources().getConfiguration();
                    config.setLocale(locale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                } else {
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }

            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        boolean isSamsungAndHuawei = isSamsungOrHuawei(this);
        prefs.setStoreVersion(isSamsungAndHuawei);

        // The media browser is created only when screen-off earphone use is on and a headset or
        // Bluetooth device is connected. An existing browser is reused.
        if (settings.isUseEarphoneWhenScreenOff() && (prefs.isHeadsetConnected() || prefs.isBluetoothConnected())) {
            try {
                if (mediaBrowser == null) {
                    mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mediaConnectionCallback, null);
                }
                mBrowser = mediaBrowser;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        try {
            // A launcher tap can recreate this activity on top of an existing task. Such a
            // duplicate is closed here, so the user returns to the task already running and the
            // singletons are not set up a second time for it.
            if (!isTaskRoot()) {
                Intent intent = getIntent();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // The TextToSpeech field is static, so each new activity replaces the engine of the
            // previous one. onInit fires later on this activity.
            tts = new TextToSpeech(this, this);
        } catch (Exception e) {
            e.getStackTrace();
        }

        language = appConfig.getLanguage();
        // A missing language setting is treated as "auto".
        if (language == null) language = "auto";
        serverAddress = appConfig.getServerAddress();
        colorSetting = appConfig.getColorSetting();
        companyLogo = appConfig.getCompanyLogo();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Launch intents are handled only in the main app package.
        if (getPackageName().equals("com.lorletra.proptt")) {
            handleLaunchIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        DLog.log(logTag, "onDestroy : " + getClass().getSimpleName());

        if (!(this instanceof MapActivity)) {
            ActivityTracker.getInstance().unregister(this);
        }

        dismissProgressDialog();

        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // The floating window service is stopped before the PTT service is unbound.
        stopService(new Intent(this, FloatWindow.class));

        unbindPttService();

        // The shared engine is shut down and cleared. Any other activity still referring to it
        // will then see null.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    @Override
    public void onError(int code, String message) { }

    @Override
    public void onGroups(String responseBody) {
    }

    @Override
    public void onInit(int status) {
        try {
            if (tts != null) {
                // Falls back to English when the engine failed to initialize
                if (status == TextToSpeech.ERROR) {
                    ttsInitFailed = true;
                    tts.setLanguage(Locale.ENGLISH);
                } else {
                    ttsInitFailed = false;
                    tts.setLanguage(Locale.getDefault());
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // 물리 버튼 키이벤트
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DLog.log(logTag, "onKeyDown keyCode :" + keyCode);
        FileLogger.getInstance(this).writeLog("APP", "RootActivity,onKeyDown,keyCode : " + keyCode);

        // The volume, custom and channel-key PTT paths below need a foreground channel. Without
        // one, those keys fall through to the general handling.
        ProPttChannel channel = prefs.getForegroundChannel();
        if (channel != null) {
            // Pressing a key, like touching the screen, re-arms the man-down check.
            if (getPackageName().equals("com.lorletra.proptt") && settings.isManMovement()) {
                Intent intent = new Intent(this, PTTService.class);
                intent.setAction("com.lorletra.proptt.ACTION_INIT_MAN_DOWN");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                    prefs.setForegroundServiceStarted(true);
                } else {
                    startService(intent);
                }
            }

            if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // With the volume-up key mapped as PTT, the press is always consumed, so the
                    // volume never changes. It starts PTT only when play mode is maxLength, when
                    // no music is playing, or when the last-PTT-while-media setting is on.
                    if (deviceState.getPlayMode() == PlayMode.maxLength || !audioManager.isMusicActive() || settings.isUseLastPttPlayWhenMediaPlayingCustom())
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                            if (settings.getPushButtonType() == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                                sendPttKeyEvent(prefs.getMediaProfile(), channel, 5);
                            }
                        }

                    return true;
                }
            } else if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // This mirrors the volume-up branch for the volume-down key. The key is
                    // consumed whether or not PTT starts.
                    if (deviceState.getPlayMode() == PlayMode.maxLength || !audioManager.isMusicActive() || settings.isUseLastPttPlayWhenMediaPlayingCustom())
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                            if (settings.getPushButtonType() == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                                sendPttKeyEvent(prefs.getMediaProfile(), channel, 5);
                            }
                        }

                    return true;
                }
            } else if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM) {
                // A custom PTT button is matched by its raw key code. Unlike the volume keys, it
                // ignores media playback and play mode.
                if (settings.getCustomButtonValue() == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        if (settings.getPushButtonType() == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                            sendPttKeyEvent(prefs.getMediaProfile(), channel, 5);
                        }

                    }

                    return true;
                }
            }
        }

        // The headset hook is always consumed, even when the earphone type is not push-and-hold.
        // This keeps the system media handling from reacting to it. The channel may be null here.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (settings.getUseEarphoneType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    sendPttKeyEvent(prefs.getMediaProfile(), channel, 4);
                }
            }

            return true;
        } else if (settings.getCustomSosButtonValue() == keyCode && !settings.isSosLongKey()) {
            return true;
        }

        // Buttons assigned to other functions are consumed here. They must not reach the default
        // volume or back handling further down.
        if (settings.getCustomChannelPrevButtonValue() == keyCode || settings.getCustomChannelNextButtonValue() == keyCode) {
            return true;
        }

        PttPreferences.LastPttPlayButtonType lastPttPlayButtonType = settings.getLastPttPlayButtonType();
        if (settings.getLastPttPlayButtonValue() == keyCode || (lastPttPlayButtonType == PttPreferences.LastPttPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (lastPttPlayButtonType == PttPreferences.LastPttPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }

        if (settings.getVideoShareButtonValue() == keyCode) {
            return true;
        }

        // A channel key always returns true. It starts PTT only when a channel exists and
        // push-and-hold mode is set.
        if (isChannelKey(keyCode)) {
            if (channel != null) {
                if (settings.getPushButtonType() == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        sendPttKeyEvent(prefs.getMediaProfile(), channel, 5);
                    }
                }
            }

            return true;
        }

        if (isSosKey(keyCode)) {
            return true;
        }

        // PTT keys are consumed on a short press. A long press falls through to the rest of this
        // method.
        if ((isSecondaryPttKey(keyCode) || isPrimaryPttKey(keyCode)) && !event.isLongPress()) {
            return true;
        }

        if (isFuncKey(keyCode)) {
            return true;
        }

        if (isHeadsetKey(keyCode)) {
            return true;
        }

        if (isLastPttKey(keyCode)) {
            return true;
        }

        // Bluetooth status values 20 and 29 route volume changes to the call or voice stream.
        // Every other value adjusts media volume. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (deviceState.getBluetoothStatus() != 20 && deviceState.getBluetoothStatus() != 29) {
                increaseMediaVolume(true);
            } else {
                increaseVolume(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (deviceState.getBluetoothStatus() != 20 && deviceState.getBluetoothStatus() != 29) {
                decreaseMediaVolume(true);
            } else {
                decreaseVolume(true);
            }
            return true;
        } else if (this instanceof MainActivity) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                MainActivity mainActivity = (MainActivity) this;
                if (mainActivity.isLeftDrawerOpen()) {
                    mainActivity.closeLeftDrawer();
                } else if (mainActivity.isRightDrawerOpen()) {
                    mainActivity.closeRightDrawer();
                } else {
                    SparseArray<VideoChannelController> mvcs = prefs.getVideoControllers();
                    // The alternate controller set, when enabled, fully replaces the default set.
                    // Recordings in the default set are then left untouched.
                    if (prefs.isMemberMode()) mvcs = prefs.getSharedMemberVideoChannels();

                    for (int i = 0; i < mvcs.size(); i++) {
                        VideoChannelController currentMvc = mvcs.valueAt(i);
                        if (!currentMvc.isRecording()) continue;

                        // channel type 1: the stream is shared to the channel
                        if (currentMvc.getChannelType() == 1) {
                            if (channel != null && !settings.isUseScreenOffVideoShare()) {
                                channel.unshareVideo(currentMvc.getChannelId());
                            }
                        }
                        // With screen-off video share enabled, recording streams keep running
                        // after the app goes to the background.
                        if (!settings.isUseScreenOffVideoShare()) {
                            currentMvc.stopStream();
                        }
                    }

                    moveTaskToBack(true);
                    // The floating PTT window is bound only after the task goes to the background.
                    // This activity registers as the channel's state listener so it can follow PTT
                    // state while hidden.
                    if (settings.isFloatingPtt()) {
                        bindFloatService();
                        if (channel != null) {
                            channel.setStateListener(this);
                        }
                    }
                }
            }
        }

        if (getPackageName().equals("com.lorletra.proptt")) {
            // Function keys are skipped when one of them is the custom PTT button. This keeps one
            // press from both starting PTT and opening a screen.
            if (settings.getCustomButtonValue() != keyCode) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                        if (Build.BRAND.equals("Inrico")) {
                            // This compares the application context, not this activity, so the
                            // check is decided by the application class alone.
                            if (!(getApplicationContext() instanceof PTTHistoryActivity)) {
                                Intent intent = new Intent(this, PTTHistoryActivity.class);
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_F2: {
                        if (Build.BRAND.equals("Inrico")) {
                            if (!(getApplicationContext() instanceof ChatActivity)) {
                                Intent intent = new Intent(this, ChatActivity.class);
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_F3:
                        if (Build.BRAND.equals("Inrico")) {
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_F4:
                        if (Build.BRAND.equals("Inrico")) {
                            try {
                                // Replay of the last PTT is blocked while the repository says so.
                                // The key is still consumed.
                                if (prefs.isReplayBlocked()) return true;

                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                ProPttChannel foregroundChannel = prefs.getForegroundChannel();
                                if (foregroundChannel != null) {
                                    FileNode channelState = prefs.getChannelStateOf(foregroundChannel);
                                    if (channelState != null) {
                                        ProPttChannel channel2 = channelState.getChannel();
                                        if (channel2 != null) {
                                            // The last PTT is marked as read only in normal ringer
                                            // mode. A last PTT id of -1 means there is none to
                                            // mark.
                                            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                                                long lastPttId = channel2.getLastPttId();
                                                if (lastPttId != -1L) {
                                                    channel2.updatePttField(Long.toString(lastPttId), "KEY_READ", 1);
                                                }
                                            }
                                            prefs.playChannelSound(0, channel2);
                                            applySettings();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Keys not consumed above get the framework's default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each branch returns true once it has handled the key, so later branches never see it. The
     * order of the checks therefore matters: a keycode matched by an earlier branch is never
     * checked against the later mappings. A canceled event is swallowed as well.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DLog.log(this.logTag, "onKeyUp11 keyCode :" + keyCode);
        FileLogger.getInstance(this).writeLog("APP", "RootActivity,onKeyUp,keyCode : " + keyCode);
        ProPttChannel foregroundChannel = RootActivity.prefs.getForegroundChannel();

        // Canceled key-ups skip all dispatch and still return true, so no talk or channel action
        // fires.
        if (!event.isCanceled()) {
            Map<String, String> keyCodes = RootActivity.prefs.getFeatureFlagMap();

            // When an external button type is configured, its key is always consumed here, even
            // when no talk action runs. The volume key then stops changing the volume.
            if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // The talk action is suppressed while music is playing, unless the play mode
                    // is maxLength or last-PTT play during media is enabled. Action values 3 and 4
                    // are accepted in addition to ACTION_UP.
                    if (!(deviceState.getPlayMode() != PlayMode.maxLength && RootActivity.audioManager.isMusicActive()
                            && !settings.isUseLastPttPlayWhenMediaPlayingCustom()) &&
                            foregroundChannel != null &&
                            (event.getAction() == KeyEvent.ACTION_UP ||
                                    event.getAction() == 4 ||
                                    event.getAction() == 3)) {
                        if (settings.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            // The 5 passed here is the same source value used for the default PTT
                            // key. The headset hook passes 4 instead.
                            toggleTalkKey(RootActivity.prefs.getMediaProfile(), foregroundChannel, 5);
                        } else {
                            pressAndHoldUp(foregroundChannel, 5);
                        }
                    }
                    return true;
                }
            } else if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (!(deviceState.getPlayMode() != PlayMode.maxLength && RootActivity.audioManager.isMusicActive()
                            && !settings.isUseLastPttPlayWhenMediaPlayingCustom()) &&
                            foregroundChannel != null &&
                            (event.getAction() == KeyEvent.ACTION_UP ||
                                    event.getAction() == 4 ||
                                    event.getAction() == 3)) {
                        if (settings.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            toggleTalkKey(RootActivity.prefs.getMediaProfile(), foregroundChannel, 5);
                        } else {
                            pressAndHoldUp(foregroundChannel, 5);
                        }
                    }
                    return true;
                }
            } else if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM) {
                if (settings.getCustomButtonKeycode() == keyCode) {
                    if (foregroundChannel != null &&
                            (event.getAction() == KeyEvent.ACTION_UP ||
                                    event.getAction() == 4 ||
                                    event.getAction() == 3)) {
                        if (settings.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            toggleTalkKey(RootActivity.prefs.getMediaProfile(), foregroundChannel, 5);
                        } else {
                            pressAndHoldUp(foregroundChannel, 5);
                        }
                    }
                    return true;
                }
            }

            // The headset hook is consumed whether or not a foreground channel exists.
            // foregroundChannel may be null when it reaches pressAndHoldUp or toggleTalkKey.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (settings.getEarphoneUseType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {
                    if (event.getAction() == KeyEvent.ACTION_UP ||
                            event.getAction() == 4 ||
                            event.getAction() == 3) {
                        // Press-and-hold reacts only to up-type actions. Toggle mode below runs on
                        // every hook key-up, whatever the action.
                        pressAndHoldUp(foregroundChannel, 4);
                    }
                } else {
                    toggleTalkKey(RootActivity.prefs.getMediaProfile(), foregroundChannel, 4);
                }
                return true;
            } else if (keyCode == settings.getSosKeycode() && !settings.isSosKeyDisabled()) {
                // An emergency is sent only for server category 3 or 4, and only when
                // keep-screen-on is set. The SOS key is consumed even when nothing is sent.
                if (foregroundChannel != null &&
                        (RootActivity.prefs.getServerCategory() == 3 ||
                                RootActivity.prefs.getServerCategory() == 4) &&
                        RootActivity.prefs.isKeepScreenOn()) {
                    foregroundChannel.sendSos();
                }
                return true;
            } else {
                int nextChannelKeyCode = settings.getNextChannelKeycode();
                int prevChannelKeyCode = settings.getPrevChannelKeycode();

                // The mapped previous/next channel keys act only in this package. In other
                // packages they fall through to the generic key lookup below.
                if (getPackageName().equals("com.lorletra.proptt")) {
                    // ChangeChannelType 1 moves to the previous channel, 0 to the next one
                    if (keyCode == prevChannelKeyCode) {
                        // Channel changes are ignored while navigation is locked and on
                        // video-share or chat screens. The key is still consumed.
                        if (!RootActivity.prefs.isNavigationLocked() && !(this instanceof VideoShareActivity) && !(this instanceof ChatActivity)) {
                            Intent svcIntent;
                            // The skip setting chooses between two service actions. Both carry the
                            // same direction extra.
                            if (settings.isChannelSkipEnabled()) {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        1);
                                // On API 26 and later, a service started from here must be started
                                // as a foreground service. The repository flag records that this
                                // happened.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            } else {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.not.skip.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            }
                        }
                        return true;
                    } else if (keyCode == nextChannelKeyCode) {
                        if (!RootActivity.prefs.isNavigationLocked() && !(this instanceof VideoShareActivity) && !(this instanceof ChatActivity)) {
                            Intent svcIntent;
                            if (settings.isChannelSkipEnabled()) {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            } else {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.not.skip.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            }
                        }
                        return true;
                    }
                }

                //키 이벤트 처리 부분
                int mediaKeycode;
                int videoShareKeycode;

                PttPreferences.LastPttPlayButtonType lastPTTPlayButtonType = settings.getLastPttPlayButtonType();
                int lastPTTPlayButtonValue = settings.getLastPttPlayButtonValue();

                DLog.log(this.logTag, "onKeyUp keyCode :" + keyCode + " lastPTTPlayButtonValue : " + lastPTTPlayButtonValue);

                // The last-PTT-play key is handed to MediaSettings as a message whose what is the
                // keycode. The VOLUME_UP and VOLUME_DOWN types match those keys whatever value is
                // stored.
                if (lastPTTPlayButtonValue == keyCode || (lastPTTPlayButtonType == PttPreferences.LastPttPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (lastPTTPlayButtonType == PttPreferences.LastPttPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                    MediaSettings.getInstance(this).sendEmptyMessage(keyCode);
                    return true;

                } else {
                    try {
                        // Reset to 0 on a missing or unparsable entry. Keycode 0 is
                        // KEYCODE_UNKNOWN, so an unset mapping only matches an unknown key.
                        mediaKeycode = 0;
                        if(keyCodes != null) {
                            if (keyCodes.containsKey("PTTHistoryKeycode")) {
                                mediaKeycode = Integer.parseInt(keyCodes.get("PTTHistoryKeycode"));
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                        mediaKeycode = 0;
                    }

                    // When navigation is locked, the history key is not consumed here. It
                    // continues on to the later mappings.
                    if (mediaKeycode == keyCode) {
                        if (!RootActivity.prefs.isNavigationLocked()) {
                            Intent pttHistIntent = new Intent(this, PTTHistoryActivity.class);
                            startActivity(pttHistIntent);
                            return true;
                        }
                    }

                    // With no foreground channel the default PTT key is not consumed and falls
                    // through. Other button types do nothing but still consume the key.
                    if (isDefaultKey(keyCode)) {
                        DLog.log(this.logTag, "onKeyUp isDefaultKey 11 channel=" + foregroundChannel);
                        if (foregroundChannel != null) {
                            DLog.log(this.logTag, "onKeyUp isDefaultKey 22 event.getAction()=" + event.getAction());
                            if (event.getAction() == KeyEvent.ACTION_UP ||
                                    event.getAction() == 4 ||
                                    event.getAction() == 3) {
                                DLog.log(this.logTag, "onKeyUp isDefaultKey 33");
                                PttPreferences.PushButtonType buttonType = settings.getPushButtonType();
                                if (buttonType == PttPreferences.PushButtonType.TOGGLE) {
                                    toggleTalkKey(RootActivity.prefs.getMediaProfile(), foregroundChannel, 5);
                                } else if (buttonType == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                                    pressAndHoldUp(foregroundChannel, 5);
                                }
                            }
                            return true;
                        }
                    }

                    // SOS consumes the key only when it is enabled and the server category is 3 or
                    // 4. Otherwise the key keeps falling through.
                    if (isSosKey(keyCode)) {
                        if (foregroundChannel != null) {
                            if (!settings.isSosKeyDisabled() &&
                                    (RootActivity.prefs.getServerCategory() == 3
                                            || RootActivity.prefs.getServerCategory() == 4)) {
                                if (RootActivity.prefs.isKeepScreenOn()) {
                                    foregroundChannel.sendSos();
                                }
                                return true;
                            }
                        }
                    }

                    if (getPackageName().equals("com.lorletra.proptt")) {
                        if (isPrevChannelKey(keyCode) && !RootActivity.prefs.isNavigationLocked() && !(this instanceof VideoShareActivity) && !(this instanceof ChatActivity)) {
                            Intent svcIntent;
                            if (settings.isChannelSkipEnabled()) {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            } else {
                                svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.not.skip.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            }
                            return true;
                        }

                        if (isNextChannelKey(keyCode) && !RootActivity.prefs.isNavigationLocked() && !(this instanceof VideoShareActivity) && !(this instanceof ChatActivity)) {
                            if (settings.isChannelSkipEnabled()) {
                                Intent svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            } else {
                                Intent svcIntent = new Intent(getApplicationContext(), PTTService.class);
                                svcIntent.setAction("action.not.skip.change.channel");
                                svcIntent.putExtra(
                                        "ChangeChannelType",
                                        0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                            }
                            return true;
                        }

                        int nextChannelKeyCode2;
                        int prevChannelKeyCode2;

                        try {

                            // A non-blank session keycode takes precedence and fills the "prev"
                            // slot. The map entry fills the "next" slot. Only one of the two is
                            // ever non-zero, and both only trigger announcing the channel.
                            if (RootActivity.sessionManager.getCurrentChannelKeycode() != null &&
                                    !RootActivity.sessionManager.getCurrentChannelKeycode().trim().equals("")) {
                                prevChannelKeyCode2 = Integer.parseInt(RootActivity.sessionManager.getCurrentChannelKeycode());
                                nextChannelKeyCode2 = 0;
                            } else if(keyCodes != null && keyCodes.containsKey("CurrentChannelKeycode")) {
                                nextChannelKeyCode2 = Integer.parseInt(keyCodes.get("CurrentChannelKeycode"));
                                prevChannelKeyCode2 = 0;
                            } else {
                                prevChannelKeyCode2 = 0;
                                nextChannelKeyCode2 = 0;
                            }

                        } catch (Exception e) {
                            e.getStackTrace();
                            prevChannelKeyCode2 = 0;
                            nextChannelKeyCode2 = 0;
                        }

                        if ((isSpeakChannelKey(keyCode) ||
                                prevChannelKeyCode2 == keyCode ||
                                nextChannelKeyCode2 == keyCode) &&
                                !RootActivity.prefs.isNavigationLocked()) {
                            ProPttChannel fCurrentChannel = RootActivity.prefs.getForegroundChannel();
                            if (fCurrentChannel != null) {

                                // Asks the service to speak the current channel number, passed as
                                // a string extra.
                                Intent svcIntent = new Intent(getApplicationContext(),PTTService.class);
                                svcIntent.setAction("action.start.tts");
                                svcIntent.putExtra(
                                        "ChannelNum",
                                        String.valueOf( fCurrentChannel.getChannelNo()));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(svcIntent);
                                    RootActivity.prefs.setForegroundServiceStarted(true);
                                } else {
                                    startService(svcIntent);
                                }
                                return true;
                            }
                        }
                    }

                    // Re-reads the history keycode. If parsing fails here, the value from the
                    // earlier lookup is kept.
                    try {
                        if(keyCodes != null && keyCodes.containsKey("PTTHistoryKeycode")) {
                            mediaKeycode = Integer.parseInt(keyCodes.get("PTTHistoryKeycode"));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    if (mediaKeycode == keyCode) {
                        // This second history check also requires that no action is pending.
                        if (!RootActivity.prefs.isPendingAction() && !RootActivity.prefs.isNavigationLocked()) {
                            Intent pttHistIntent = new Intent(this, PTTHistoryActivity.class);
                            startActivity(pttHistIntent);
                            return true;
                        }
                    }

                    int functionKeycode;
                    try {

                        // nextChannelKeyCode is reused here to hold the session-level function
                        // keycode. Its earlier channel meaning no longer applies after this point.
                        if(RootActivity.sessionManager.getFunctionKeycode() != null &&
                                !RootActivity.sessionManager.getFunctionKeycode().trim().equals("")) {

                            nextChannelKeyCode = Integer.parseInt(RootActivity.sessionManager.getFunctionKeycode());
                            functionKeycode = 0;

                        } else if(keyCodes != null && keyCodes.containsKey("FunctionKeycode")) {
                            functionKeycode = Integer.parseInt(keyCodes.get("FunctionKeycode"));
                            nextChannelKeyCode = 0;
                        } else {
                            nextChannelKeyCode = 0;
                            functionKeycode = 0;
                        }

                    } catch (Exception e) {
                        e.getStackTrace();
                        nextChannelKeyCode = 0;
                        functionKeycode = 0;
                    }

                    if (isFuncKey(keyCode) ||
                            nextChannelKeyCode == keyCode ||
                            functionKeycode == keyCode) {
                        // Only channels with a non-empty function type consume the function key.
                        // "SOS" sends an emergency. Any other type runs only when the server URL
                        // setting is null or "1", yet the key is consumed either way.
                        if (foregroundChannel != null) {
                            if (foregroundChannel.getFunction() != null &&
                                    foregroundChannel.getFunction().length() != 0) {
                                if (foregroundChannel.getFunction().equals("SOS")) {
                                    foregroundChannel.sendSos();
                                } else {
                                    if (appSettings.getServerUrl() == null ||
                                            (appSettings.getServerUrl() != null &&
                                                    appSettings.getServerUrl().equals("1"))) {
                                        foregroundChannel.callFunction();
                                    }
                                }

                                return true;
                            }
                        }
                    }

                    if (isLastPttKey(keyCode)) {
                        MediaSettings.getInstance(this).sendEmptyMessage(keyCode);
                        return true;
                    }

                    videoShareKeycode = 0;
                    try {
                        if(keyCodes != null && keyCodes.containsKey("VideoShareKeycode")) {
                            videoShareKeycode = Integer.parseInt(keyCodes.get("VideoShareKeycode"));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                        videoShareKeycode = 0;
                    }

                    // When both navigation lock and the video-share block are set, the key is
                    // consumed without starting video share. Either flag alone does not block it.
                    if (settings.getVideoShareKeycode() == keyCode ||
                            videoShareKeycode == keyCode) {
                        if (RootActivity.prefs.isNavigationLocked() && RootActivity.prefs.isVideoShareBlocked())
                            return true;

                        startVideoShare();
                        return true;
                    }

                    // In AUTO mode the volume keys adjust the call volume when the Bluetooth
                    // status is 20 or 29. Otherwise they adjust the media volume. In both cases
                    // the system volume handling is bypassed.
                    if (settings.getExternalButtonType() == PttPreferences.ExternalButtonType.AUTO) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            if (deviceState.getBluetoothStatus() == 20 ||
                                    deviceState.getBluetoothStatus() == 29) {
                                increaseVolume(false);
                            } else {
                                increaseMediaVolume(false);
                            }

                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            if (deviceState.getBluetoothStatus() == 20 ||
                                    deviceState.getBluetoothStatus() == 29) {
                                decreaseVolume(false);
                            } else {
                                decreaseMediaVolume(false);
                            }

                            return true;
                        }
                    }

                    // Keycode 281 has a different meaning per package. In the embedded package it
                    // toggles vibrate mode. Elsewhere it toggles mute on the foreground channel.
                    if (getPackageName().equals("com.lorletra.proptt.embedded")) {
                        if (keyCode == 281) {
                            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                            final int ringerMode = am.getRingerMode();

                            // Changing the ringer mode can throw SecurityException, for example
                            // under Do Not Disturb restrictions. In that case the toast is skipped
                            // and the key is still consumed.
                            try {
                                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                                } else {
                                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                    Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                                }
                            } catch (SecurityException e) {
                                e.getStackTrace();
                            }
                            return true;
                        }
                    } else {
                        if (keyCode == 281) {
                            ProPttChannel currentChannel = RootActivity.prefs.getForegroundChannel();
                            if (currentChannel != null) {
                                // The mute toast reflects the state read back after setMuted, not
                                // the value requested.
                                boolean isChecked = !currentChannel.isInTransmit();
                                currentChannel.setPlayAudio(isChecked, true);

                                if (currentChannel.isInTransmit())
                                    Toast.makeText(getApplicationContext(), R.string.MuteOn, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getApplicationContext(), R.string.MuteOff, Toast.LENGTH_SHORT).show();
                            }
                            // Returns false after toggling mute, so the system may still process
                            // this key.
                            return false;
                        }
                    }

                    return super.onKeyUp(keyCode, event);
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public void onLatency(long latency) {
    }

    /**
     * Any members response closes the open dialog fragment. dismissAllowingStateLoss avoids an
     * exception if the state has already been saved.
     */
    @Override
    public void onMembers(String msg) {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    @Override
    public void onMyLocationChanged(Location location) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Exceptions from intent handling are swallowed so the activity is not brought down.
        try {
            if ((getPackageName().equals("com.lorletra.proptt") &&
                    settings.isNewIntentHandled()) ||
                    settings.isNewIntentAlwaysHandled()) {
                handleNewIntent(intent);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onNotices(String msg) {

    }

    @Override
    public void onOrganizations(String msg) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // MapActivity stays registered as the current activity while paused. Every other screen
        // clears it.
        if (!(this instanceof MapActivity)){
            prefs.setActivity(null);
        }
        prefs.setAppVisible(false);

        try {
            // unregisterReceiver throws if the receiver is not registered. The flag guards against
            // that, and the catch covers anything left.
            if (localeReceiver != null && this.flagActive)
                unregisterReceiver(localeReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.flagActive = false;

        try {
            if (!deviceState.isClosing() && settings.isPauseMessageEnabled()) {
                // Message 0 goes to uiHandler after 500 ms, unless the client is closing or the
                // pause message is disabled.
                Message msg = Message.obtain();
                msg.what = 0;
                uiHandler.sendMessageDelayed(msg, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every screen except login asks the home-screen widget to refresh when it leaves the
        // foreground.
        if (!(this instanceof LoginActivity)) {
            Intent updateIntent = new Intent(this, ProPTTWidget.class);
            updateIntent.setAction("action.update");
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(updateIntent);
        }

        // Foreground NFC dispatch must be turned off before the activity stops being in front, so
        // it is torn down here in onPause.
        if (nfcAdapter != null) {
            disableNfcForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    public void onPresenceUpdated(String msg, String from) {

    }

    @Override
    public void onProfile(String msg) {

    }

    @Override
    public void onProfileSearched(String msg) {

    }

    @Override
    public void onProfileUpdated(String msg) {

    }

    @Override
    public void onProvisionUpdated(String msg) {
    }

    @Override
    public void onProvisioned(String msg) {

    }

    /**
     * Routes permission results by request code. Every screen extends this class, so a result is
     * handled here no matter which screen asked. Codes not listed fall through to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean permGranted;
        switch (requestCode) {

            case 5000:
                // An empty result array means the request was interrupted, not denied, so nothing
                // is recorded and no dialog is shown.
                if( (grantResults.length > 0) ) {

                    int perCount = 0;
                    for ( int i = 0; i < grantResults.length; i++ ) {
                        if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                            perCount++;
                            DLog.log(logTag, "REQUEST_PERMISSION permissions[i].toString() : ");
                            // A granted coarse or fine location permission turns on location
                            // sending in both the stored settings and the live client state. The
                            // two flags are always set together.
                            if ( permissions[i].toString().equals( Manifest.permission.ACCESS_COARSE_LOCATION ) || permissions[i].toString().equals( Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                                settings.setSendLocation( true );
                                deviceState.setUseLocation( true );
                            }
                        }
                    }

                    // If everything was granted there is nothing to explain, so the method returns
                    // before any dialog code runs.
                    if(grantResults.length == perCount) {
                        return;
                    }

                    for ( int i = 0; i < grantResults.length; i++ ) {
                        // A false result here, after a denial, means the system will no longer
                        // show its own prompt. The app then offers the settings screen instead.
                        // The break after the first such permission keeps more than one dialog
                        // from opening.
                        permGranted = ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] );

                        if ( !permGranted) {
                            String message = this.getString(R.string.NeedPermission);
                            String ok = getString(R.string.OK);
                            String cancel = getString(R.string.Cancel);
                            // setup dialog

                            View.OnClickListener ok_click_listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);

                                    if(alertDialog != null) {

                                        // The dialog is dismissed and the field cleared after the
                                        // settings screen is launched, so a later
                                        // showOkCancelDialog starts from a null alertDialog.
                                        alertDialog.dismiss();
                                        alertDialog = null;

                                    }

                                }
                            };
                            showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                            break;

                        }
                    }
                }

                break; // REQUEST_PERMISSION

            case 5001: // Call Mic/Camera Permission

                // This code expects exactly the microphone and camera pair to be requested
                // together; an interrupted request (fewer results) does nothing.
                if (grantResults.length < 2) break;
                if((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) { // 허용됨
                    // The action runs on the tracked current activity, not on this one, because
                    // the request may have been made on behalf of the main screen.
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                    if(activity instanceof MainActivity) {

                        activity = ActivityTracker.getInstance().getCurrentActivity();
                        ((MainActivity) activity).toggleVoxMode();

                    }


                } else {

                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {
                        String message = getString(R.string.NeedPermission) + "(Mic/" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }



                break;


            case 5002:
            case 5003:

                // Codes 5002 and 5003 share this branch. Only the first result decides the
                // outcome.
                if (grantResults.length == 0) break;
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        ((MainActivity) activity).toggleVoxMode();

                    }



                } else { // 거부됨

                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {

                        String message = this.getString(R.string.NeedPermission) + "(Mic/" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 5004: // Location

                // Accepts one, two or three location results, and only if every one of them was
                // granted. For example, three results of granted, granted, denied goes to the else
                // branch.
                if( (grantResults.length == 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        || (grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );
                } else {
                    // A denial is remembered so that later code can tell the user has already
                    // turned location off once.
                    settings.setSendLocationOffExperience( true );
                    return;
                }



                break;

            case 5005: // Camera

                if (grantResults.length == 0) break;
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        // The same camera grant starts a video share from the main screen but
                        // opens quality settings from the video share settings screen. Any other
                        // screen ignores it.
                        startVideoShare();

                    } else if(activity instanceof VideoShareSettingActivity) {

                        openVideoQualitySettings();
                    }
                } else {
                    // 거부됨
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission) + "(" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;


                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 5006: // Save Video

                // After this code, control falls through into 5008. When the first result was
                // granted, the Bluetooth chat check below also runs for a save-video grant.
                if (grantResults.length == 0) break;
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨


                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        ((MainActivity) activity).saveRecordedVideo();

                    }
                } else {
                    // 거부됨
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission);
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                    }
                }

                // falls through to the Bluetooth check below

            case 5008:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Chat state is started only for Bluetooth button type 4 and on Lollipop or
                    // later. The null check covers the case where the repository has not created
                    // it yet.
                    if(deviceState.getBluetoothButtonType() == 4) {

                        if(appManager.getChatState() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                            appManager.getChatState().reconnect();
                        }

                    }


                }
                break;

            case 5009:
                break;

            case 6001: // VIDEO/Camera

                if (grantResults.length == 0) break;
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MyProfileActivity) {
                        ((MyProfileActivity) activity).openCamera();

                    } else if(activity instanceof ChatActivity) {
                        ((ChatActivity) activity).launchCamera();

                    }
                } else {
                    // 거부됨
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission) + "(" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 6006: // VideoShare

                if (grantResults.length == 0) break;
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();;
                    if(activity instanceof VideoShareActivity) {

                        ((VideoShareActivity) activity).saveRecordedVideo();

                    }

                } else {
                    // 거부됨
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission);
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 7001: // LOCATION PERMISSION

                // The three branches differ only in how many results must all be granted. Each one
                // refreshes the location screen if it is in front and then turns on location
                // sending.
                if ( (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );


                } else if( (grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) ) {

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );

                } else if( (grantResults.length == 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && grantResults[2] == PackageManager.PERMISSION_GRANTED ) {

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );

                } else {

                    // Unlike code 5004, a denial here also shows the settings dialog, with
                    // store-specific wording when the store version flag is set.
                    settings.setSendLocationOffExperience( true );

                    String message = this.getString(R.string.BackgroundLocationMessage);
                    if(appManager.isStoreVersionSet()) {
                        message = this.getString(R.string.BackgroundLocationMessageForStore);
                    }
                    String ok = getString(R.string.OK);
                    String cancel = getString(R.string.Cancel);
                    // setup dialog

                    View.OnClickListener ok_click_listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                            if(alertDialog != null) {

                                alertDialog.dismiss();
                                alertDialog = null;

                            }

                        }
                    };
                    showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);

                    return;
                }


                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Records that the activity was rebuilt from saved state. The superclass call comes after
        // the flag is set.
        restored = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A channel's refused request (one its command log holds, such as an invitation or the SOS)
     * goes to the screen's channel error handling, whose messages tell the user.
     */
    @Override
    public void onResult(final int requestCode, final int resultCode, final String result) {
        if (resultCode == 200)
            return;
        // on the main thread, where the request was sent and then kept in the channel's log
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SparseArray<ProPttChannel> channels = prefs.getChannels();
                for (int i = 0; i < channels.size(); i++) {
                    Map<String, Object> request = (Map<String, Object>) channels.valueAt(i).getCommandLog().get(requestCode);
                    if (request != null) {
                        // a refused talk lock has its warning sound
                        if ("Lock".equals(request.get("commandString")))
                            SoundPlayer.getInstance(RootActivity.this).playSound(SoundPlayer.SoundType.SOUND_TYPE_WARNNING);
                        onChannelError(channels.valueAt(i), resultCode, result);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {

            // Applies the rotation setting to every tracked activity, not only this one. It is
            // skipped in the package-named build and while video sharing is in front, so the video
            // screen keeps its own orientation.
            Activity currentActivity = ActivityTracker.getInstance().getForegroundActivity();
            if(getPackageName().equals("com.lorletra.proptt") && !(currentActivity instanceof VideoShareActivity)) {
                ArrayList<Activity> activityArrayList = ActivityTracker.getInstance().getActivityList();

                for(Activity activity : activityArrayList) {
                    // Orientation is set only when it differs, which avoids needless
                    // reconfiguration. Only values 4 and 1 are handled; any other setting leaves
                    // the orientations as they are.
                    if(settings.getAndroidRotationType() == 4 && activity.getRequestedOrientation() != 4) {
                        activity.setRequestedOrientation(4);
                    } else if(settings.getAndroidRotationType() == 1 && activity.getRequestedOrientation() != 1) {
                        activity.setRequestedOrientation(1);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }




        // The map screen skips this hook, the same way it skips current-activity tracking in
        // onStart.
        if(!(this instanceof MapActivity))
            onResumeHook2();

        try {

            // Keep the screen on only while the device is unlocked and the setting is enabled
            boolean isLocked = false;
            // From API 22 the device-lock state is checked as well as the keyguard, so a locked
            // device without a showing keyguard still counts as locked.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                isLocked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
            } else {
                isLocked = keyguardManager.isKeyguardLocked();
            }

            // The screen is kept on only when the setting is enabled and the device is unlocked.
            // Otherwise the flag is cleared, so a locked state never leaves it set from an earlier
            // resume.
            if ( settings.isScreenLockWhenPushToTalk() && !isLocked ) {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            } else {
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        appManager.setAppVisible( true );
        // Registered on every resume. It must be balanced by an unregister elsewhere, or the same
        // receiver would be registered again on the next resume.
        registerReceiver(localeReceiver, new IntentFilter("APP_LOCALE_CHANGED"));

        flagActive = true;

        try {
            if (settings.isFloatingPtt()) {
                Message msg = Message.obtain();
                // Message 1 is posted on both start and resume while floating PTT is enabled, so
                // the handler must tolerate getting it twice in a row.
                msg.what = 1;

                uiHandler.sendMessage( msg );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // NFC foreground dispatch is enabled only in the package-named build and only when an
            // NFC feature that uses it is turned on.
            if ( nfcAdapter != null && getPackageName().equals("com.lorletra.proptt")) {
                if ( settings.isLocationNfc() || settings.isEmergencyDetectionNfc()) {
                    enableNfcForeground( this, nfcAdapter );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSetup() {

    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // onLogin runs before this screen becomes the tracked current activity. Inside this
            // try, any exception skips everything that follows it.
            onLogin();
            if(!(this instanceof MapActivity)){
                ActivityTracker.getInstance().setCurrentActivity(this);
                appManager.setActivity(this);
            }


            // The media browser connects only when the earphone-while-screen-off option is on and
            // an earphone or Bluetooth device is connected. It is created once and reused across
            // starts.
            if( settings.isUseEarphoneWhenScreenOff() && ( appManager.isHeadsetConnected() || appManager.isBluetoothConnected())) {
                if (mBrowser == null) {
                    mBrowser = new MediaBrowserCompat(this,
                            new ComponentName(this, MusicService.class), mConnectionCallbacks, null);
                }
                if(!mBrowser.isConnected()) {

                    try {

                        mBrowser.connect();

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }


            if ( settings.isFloatingPtt() ) {
                Message msg = Message.obtain();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    protected void onStop() {

        super.onStop();
        try{
            // Disconnecting in onStop pairs with the connect in onStart, so the connection only
            // lives while the screen is visible.
            if(mBrowser != null && mBrowser.isConnected()) {
                mBrowser.disconnect();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

	private class CallStateListener extends PhoneStateListener {

		/**
		 * State 1 is CALL_STATE_RINGING and 2 is CALL_STATE_OFFHOOK; in both the floating PTT
		 * service is unbound and stopped so it does not stay active during a call.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case 1:
					try {
						if (userInfo.isFloatingPtt() && !prefs.isAppForeground()) {
							unbindPttService();
							stopService(new Intent(getApplicationContext(), FloatWindow.class));
						}

					} catch (Exception e) {
						e.getStackTrace();
					}

					// This return only prevents fall-through; state 0 (idle) reaches no case and
					// does nothing.
					return;
				case 2:
					try {
						if (userInfo.isFloatingPtt() && !prefs.isAppForeground()) {
							unbindPttService();
							stopService(new Intent(getApplicationContext(), FloatWindow.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}

			}

		}
	}

	/**
	 * Every launch from a subclass gets the reuse flags, and any launch failure such as a missing
	 * activity is swallowed instead of crashing.
	 */
	public void startActivity(Intent intent) {
		try {
			// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			intent.addFlags(603979776);
			super.startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			intent.addFlags(603979776);
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	public void onSysCommand(int commandId, String arg1, String arg2) {
		try {
			Activity topActivity = ActivityTracker.getInstance().getCurrentActivity();
			// arg1 must be a decimal channel key; a non-numeric value throws
			// NumberFormatException, which the outer catch swallows, so the command is silently
			// dropped.
			ProPttChannel eventChannel2 = (arg1 == null || arg1.equals("")) ? null : prefs.getChannels().get(Integer.parseInt(arg1));
			// When arg1 is null or empty, eventChannel2 is null and this line throws
			// NullPointerException, so commands without a channel argument never reach any branch
			// below.
			VideoChannelController videoPlayer = (VideoChannelController)prefs.getVideoControllers().get(eventChannel2.getChannelId());
			ProPttChannel foregroundChannel = prefs.getForegroundChannel();
			KeyguardManager keyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
			boolean isLocked;
			// isDeviceLocked only exists from API 22; older devices fall back to the keyguard
			// state alone.
			if (Build.VERSION.SDK_INT >= 22) {
				if (keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked()) {
					isLocked = true;
				} else {
					isLocked = false;
				}
			} else {
				isLocked = keyguardManager.isKeyguardLocked();
			}

			boolean cameraPermission;
			// Runtime permissions start at API 23; below that a granted manifest permission is
			// assumed, so the camera counts as allowed.
			if (Build.VERSION.SDK_INT >= 23) {
				// A result of 0 is PackageManager.PERMISSION_GRANTED; any other value means
				// denied.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0) {
					cameraPermission = false;
				} else {
					cameraPermission = true;
				}
			} else {
				cameraPermission = true;
			}

			// Commands 120, 121 and 122 share one path: refuse when any keep-alive channel, forced
			// config value, open video share, disconnected channel, locked screen or protected
			// recording applies, then record the sender, stop the mic and open VideoShareActivity
			// with request code 1014.
			if (commandId == 120) {
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || appConfig.getForceValue() != null && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || !cameraPermission || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed()) {
					return;
				}

				// sharedSenderId is set before canStartVideoShare is checked, so it keeps the new
				// value even when the share is refused.
				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				// The mic is stopped only after every check has passed, so a refused command
				// leaves an active transmission running.
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsFront", true);
				this.startActivityForResult(videoShareIntent, 1014);
			} else if (commandId == 121) {
				// The grouping differs from 120: a missing camera permission with a null force
				// value still passes the second part, because that part also needs the force value
				// to be null or "true".
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || (!cameraPermission || appConfig.getForceValue() != null) && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed()) {
					return;
				}

				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsFront", false);
				this.startActivityForResult(videoShareIntent, 1014);
			} else if (commandId == 122) {
				// For the external source, a missing camera permission is acceptable only when a
				// USB camera is enabled, at least one device is listed, a device is selected and
				// the USB monitor holds permission for it.
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || appConfig.getForceValue() != null && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed() || !cameraPermission && (!userInfo.isUseUsbCamera() || uvcCameraController.getDeviceList().size() <= 0 || uvcCameraController.getDevice() == null || uvcCameraController.getUsbMonitor() == null || !uvcCameraController.getUsbMonitor().hasPermission(uvcCameraController.getDevice()))) {
					return;
				}

				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsExternal", true);
				this.startActivityForResult(videoShareIntent, 1014);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	@Override
	public void onUsers(String users) {

	}

	@Override
	public void onVoxDataCaptured(byte[] data, int length, long timestamp) {

	}

	@Override
	public void onGroupOpened(Group group) {

	}

	@Override
	public void onNextChannel() {

	}

	@Override
	public void onPreviousChannel() {

	}

	@Override
	public void onPrivateMessageReceivedFromServerPlugin(String message) {

	}

	@Override
	public void onPublicMessageReceivedFromServerPlugin(String message) {

	}

	@Override
	public void onLogingMessage(String level, String message) {

	}

	@Override
	public void onChannelOpened(PTTChannel channel) {

	}

	@Override
	public void onInviteRequested(int inviteId, String inviteName, String inviteInfo, String channelName, String channelId, String channelInfo) {

	}

	@Override
	public void onInviteAccepted(int inviteId, String channelName, String channelId, String channelInfo) {

	}

	@Override
	public void onInviteDenied(int inviteId, String channelName, String channelId, String channelInfo) {

	}

	@Override
	public void onInviteCanceled(int resultCode, String reason) {

	}

	@Override
	public void onSubscribeRequested(int subId, String userId, String userInfo) {

	}

	@Override
	public void onSubscribeAccepted(int subId, String userId, String userInfo) {

	}

	@Override
	public void onSubscribeDenied(int subId, String userId) {

	}

	@Override
	public void onSubscribeCanceled(int subId, String userId) {

	}

	@Override
	public void onUnSubscribed(int subId, String userId, String userInfo) {

	}

	@Override
	public void onBuddyAccepted(int buddyId, String buddyName, String buddyInfo) {

	}

	@Override
	public void onPhotoUpdated(int resultCode) {

	}

	@Override
	public void onSOS() {
		// an SOS from a device's button (the USB PTT device) goes out as the SOS button's does
		runOnUiThread(() -> {
			ProPttChannel channel = prefs.getForegroundChannel();
			if (channel != null)
				channel.sendSos();
		});
	}

	@Override
	public void onPrivateCustomMessageReceived(String sender, String receiver, byte[] data, int length) {

	}

	@Override
	public void onPrivateMessageReceived(String sender, String receiver, String message) {

	}

	@Override
	public void onMessageEvent(OneToOneChat from, String userID, String userName, String text) {

	}

	@Override
	public void onDataReceived(OneToOneChat from, String userID, String userName, byte[] data, int length) {

	}

	@SuppressLint("StaticFieldLeak")
	protected class NdefReaderTask extends AsyncTask<Tag, Void, String> {
		protected String doInBackground(Tag... params) {
			String tagContent = null;

			try {
				Tag tag = params[0];
				Ndef ndef = Ndef.get(tag);
				if (ndef == null) {
					return null;
				}

				// getCachedNdefMessage reads the message cached at discovery without I/O; a tag
				// without one gives null, which the outer catch absorbs.
				NdefMessage ndefMessage = ndef.getCachedNdefMessage();
				NdefRecord[] records = ndefMessage.getRecords();
				NdefRecord[] recordArray = records;
				int j = records.length;

				for (int i = 0; i < j; ++i) {
					NdefRecord ndefRecord = recordArray[i];
					// Only well-known URI records are read, and the first one that parses ends the
					// scan; a failing record is logged and the next is tried.
					if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
						try {
							tagContent = readNdefUri(ndefRecord);
							// The handler receives a lowercased URL, while the original casing is
							// returned for logging.
							handleNdefUrl(tagContent.toLowerCase());
							return tagContent;
						} catch (Exception e) {
							e.getStackTrace();
							DLog.log(logTag,"NdefReaderTask Exception : " + e.getMessage());
						}
					}
				}

			} catch (Exception e) {
				e.getStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				DLog.log(logTag,"onPostExecute result : " + result);
			}

		}
	}

    protected View createVideoShareView() {
        return inflateVideoShareView();
    }

    // The callers pass the deletion cycle in hours
    protected Date dateBefore(int hours) {
        return getDateHoursAgo(hours);
    }

    private void handleLaunchIntent(Intent intent) {
        handleNfcIntent(intent);
    }

    protected void handleNewIntent(Intent intent) {
        handleNfcIntent(intent);
    }

    // The floating PTT window is bound once the app has gone to the background
    protected boolean isAppReady(Context context) {
        return isAppInBackground(context);
    }

    // onKeyDown and onKeyUp name the device key tables by their role there
    public static boolean isChannelKey(int keyCode) {
        return isPttKey(keyCode);
    }

    public static boolean isDefaultKey(int keyCode) {
        return isPttKey(keyCode);
    }

    public static boolean isPrimaryPttKey(int keyCode) {
        return isChannelUpKey(keyCode);
    }

    public static boolean isSecondaryPttKey(int keyCode) {
        return isChannelDownKey(keyCode);
    }

    public static boolean isPrevChannelKey(int keyCode) {
        return isChannelUpKey(keyCode);
    }

    public static boolean isNextChannelKey(int keyCode) {
        return isChannelDownKey(keyCode);
    }

    public static boolean isHeadsetKey(int keyCode) {
        return isCurrentChannelKey(keyCode);
    }

    public static boolean isSpeakChannelKey(int keyCode) {
        return isCurrentChannelKey(keyCode);
    }

    public static boolean isSamsungOrHuawei(Context context) {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    /**
     * Called at the start of each screen; subclasses may override.
     */
    protected void onLogin() {
    }

    protected void onWrongPassword() {
        showPasswordWrongDialog();
    }

    // Key-down counterpart of FloatWindow.pressAndHoldUp, which onKeyUp calls
    protected void sendPttKeyEvent(int mediaProfile, ProPttChannel channel, int lockType) {
        FloatWindow.pressAndHoldDown(mediaProfile, channel, lockType);
    }

    public static void startPtt(int mediaProfile, ProPttChannel channel, int lockType) {
        handlePressAndHoldKeyDown(mediaProfile, channel, lockType);
    }

    public static void togglePtt(int mediaProfile, ProPttChannel channel, int lockType) {
        handleToggleKey(mediaProfile, channel, lockType);
    }

    public static void stopPtt(ProPttChannel channel, int lockType) {
        handlePressAndHoldKeyUp(channel, lockType);
    }

    public void showTwoButtonDialog(String title, String contents, String okLabel, String cancelLabel, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showOkCancelDialog(title, contents, okLabel, cancelLabel, okListener, cancelListener);
    }

    public void showConfirmDialog(String title, String contents, String okLabel, String cancelLabel, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showOkCancelDialog(title, contents, okLabel, cancelLabel, okListener, cancelListener);
    }

    // Takes the DisableService value that loadSettingsFromFile has just read
    protected void prepareNextScreen() {
        if (disableService != null) loginMode = disableService;
    }

    protected boolean canStartRegistration() {
        return checkGooglePlayServices();
    }
}
