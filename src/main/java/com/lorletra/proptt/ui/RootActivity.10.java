package com.lorletra.proptt.ui;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.uamp.MusicService;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.ExtMenuAdapter;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.fragment.ProgressDialogFragment;
import app.listener.ActivityCallback;
import app.model.Channel2;
import app.model.FileLogger;
import app.model.PlayMode;
import app.model.ProPttClient;
import app.model.ProvisionClient;
import app.model.PttNotifier;
import app.model.UvcCameraController;
import app.model.VideoChannelController;
import app.model.WearableSender;
import app.model2.AppConfig;
import app.model2.AppSettings;
import app.model2.FileNode;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;
import java.util.Locale;

public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, Channel2.ChannelListener,
        Channel2.ChannelStateListener, TextToSpeech.OnInitListener {
    protected static PTTRepository2 prefs;
    public static AppConfig appConfig;
    public static AppSettings appSettings;
    protected static ProPttClient deviceState;
    protected static ProvisionClient audioRouter;
    protected static PttPreferences settings;
    protected static FileLogger logger;
    public static UvcCameraController serviceHelper;
    protected static AudioManager audioManager;
    private static TextToSpeech tts;
    private static boolean ttsInitFailed;
    private MediaBrowserCompat mediaBrowser;
    protected WearableSender connectionHelper;
    protected int pendingMode;
    private ConnectivityManager connectivityManager;
    protected int pttState;
    private String hostName;
    private String cachedCompany;
    private String cachedLocation;
    protected PttNotifier connectionHelper2;
    protected CallStateListener callStateListener;
    protected NfcAdapter nfcAdapter;
    protected TelephonyManager telephonyManager;
    public KeyguardManager keyguardManager;
    private FloatWindow.WindowHolder floatWindow2;
    protected String deviceCode;
    protected String lastMessage;
    protected String currentTag;
    protected String currentGroup;
    protected String currentChannelKeycode;
    protected String defaultLocale;
    protected String lastGroup;
    protected String autoReconnect;
    protected String lastPayload;
    public androidx.appcompat.app.c_2 alertDialog;
    protected String currentRecord;
    public Dialog dialog;
    public Dialog dialog2;
    protected String callTarget;
    private int preMode;
    protected String callStatus;
    private Channel2 currentChannel2;
    protected PopupWindow popupWindow;
    protected String audioQuality;
    protected String connectionMode;
    protected ExtMenuAdapter connectionInfo;
    protected String currentStatus;
    protected int ringerMode;
    private final String appTag;
    private final int instanceId;
    public final String logTag;
    public PTTRepository2.Theme callListener;
    public PTTRepository2.ChannelColor listenerB;
    protected ProgressDialogFragment dialogFragment;
    private boolean started;
    private Handler handler2;
    protected FloatWindow floatWindow;
    protected String language;
    protected String serverAddress;
    protected String companyLogo;
    protected String colorSetting;
    protected ChatDatabase2 dbHelper;
    protected PttDatabase channelController;
    public String[] languageNames;
    public String[] channelKeyNames;
    public String[] countryNames;
    public String[] languageCodes;
    public String appVersion;
    Handler uiHandler;
    protected Handler alarmHandler;
    private Runnable delayedRunnable;
    private Runnable timeoutRunnable;
    private final MediaBrowserCompat.ConnectionCallback mediaConnectionCallback;
    Handler handler;
    public Handler callStateHandler;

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
                        prefs.setServiceStarted(true);
                    } else {
                        startService(intent);
                    }
                }

                // Touch input is swallowed while touches are blocked or while the stored flag is
                // the string "true". Video sharing is exempt so its controls stay usable.
                if (!(this instanceof VideoShareActivity)) {
                    if (prefs.isTouchBlocked())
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
                actionBar.m();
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
        appConfig = AppConfig.getInstance(this);
        appSettings = AppSettings.getInstance(this);
        connectionHelper = WearableSender.getInstance(this);
        deviceState = ProPttClient.getInstance2(this);
        audioRouter = ProvisionClient.getInstance(this);
        settings = PttPreferences.getInstance(this);
        logger = FileLogger.getInstance(this);
        serviceHelper = UvcCameraController.getInstance(this);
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
        Channel2 channel = prefs.getForegroundChannel();
        if (channel != null) {
            // Pressing a key, like touching the screen, re-arms the man-down check.
            if (getPackageName().equals("com.lorletra.proptt") && settings.isManMovement()) {
                Intent intent = new Intent(this, PTTService.class);
                intent.setAction("com.lorletra.proptt.ACTION_INIT_MAN_DOWN");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                    prefs.setServiceStarted(true);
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
                    SparseArray<VideoChannelController> mvcs = prefs.getVideoChannelControllers();
                    // The alternate controller set, when enabled, fully replaces the default set.
                    // Recordings in the default set are then left untouched.
                    if (prefs.useAltVideoChannelControllers()) mvcs = prefs.getAltVideoChannelControllers();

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
                                Channel2 foregroundChannel = prefs.getForegroundChannel();
                                if (foregroundChannel != null) {
                                    FileNode channelState = prefs.getChannelStateOf(foregroundChannel);
                                    if (channelState != null) {
                                        Channel2 channel2 = channelState.getChannel();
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
}
