package com.lorletra.proptt.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.BuddyAdapter;
import app.adapter.ExtMenuAdapter;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.model.FileLogger;
import app.model.FileTransfer;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.PttNotifier;
import app.model.VideoChannelController;
import app.model2.AppConfig;
import app.model2.AppSettings;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;

import compat.PermissionRequester;

import java.util.ArrayList;
import java.util.Timer;

import callback.ActivityCallback;

import fragment.DisableFragment;

abstract public class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.LockListener,
        ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {
    public static AppConfig sessionManager;
    protected static ProPttClient networkManager;
    protected static AudioManager audioManager;
    public int themeResId = R.style.LightTheme;

    private final String messageReceivedPath = "MESSAGE_RECEIVED_PATH";

    private final int instanceId = 1014;

    public final String logTag = getClass().getSimpleName();

    protected static PTTRepository2 prefs;
    protected static FileLogger logger;
    public PTTRepository2.Theme callListener = PTTRepository2.Theme.LightTheme;
    public PTTRepository2.ChannelColor listenerB = null;

    protected static PttPreferences userInfo;
    private static boolean isInitialized;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Handler handler2 = new Handler();
    private String channelName2 = null;

    protected PopupWindow popupWindow;
    private int popupYOffset = 0;

    private boolean pendingStart = false;

    private boolean isFloatBound = false;
    private FloatWindow.WindowHolder floatWindow2;
    protected FloatWindow floatWindow = null;
    protected String buttonLabel;

    public static AppSettings appSettings;
    private static TextToSpeech tts;
    protected String currentChannelKeycode;

    private final MediaBrowserCompat.ConnectionCallback mediaConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                if (false) {
                    // The branch never runs; it only lets the catch of RemoteException compile,
                    // since connectToMediaSession is treated as able to throw it.
                    throw (RemoteException) null;
                }
                connectToMediaSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    protected String usePhoneNumber;
    protected String defaultLocale;
    protected Timer reconnectTimer = new Timer();
    protected int locationInterval;
    protected String mapBroadcast;
    public String appVersion = "";
    protected Handler mainHandler = new Handler();
    protected int ringerMode;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showProgressDialog();
            super.handleMessage(msg);
        }
    };
    private MediaBrowserCompat mediaBrowser;
    public AlertDialog alertDialog;
    protected String autoReconnect;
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
                    if (appReady && !prefs.isSignedIn() && userInfo.isFloatingPtt()) {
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
    protected boolean micEnabled = false;
    public String[] languageCodes = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    public String[] languageNames = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
    public String[] bluetoothPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_PHONE_NUMBERS", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};
    public String[] mediaPermissions = {"android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT"};
    protected PttDatabase channelController = null;
    public boolean connected = false;

    private ArrayList deniedPermissions = new ArrayList<>();

    @Override
    public void onChannelMessage(ProPttChannel channel, String channelName, String nickname, String message) {
    }

    public boolean progressPending = false;

    protected String currentChannel2 = null, currentUrl = null, currentStatus = null;
    protected ExtMenuAdapter extMenuAdapter;
    protected BuddyAdapter buddyAdapter;
    protected boolean restored = false;
    protected ArrayList mediaPathList = new ArrayList<>();
    protected ArrayList nfcUrls = new ArrayList<>();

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

    protected int volumeStep = 1;

    public SeekBar volumeSeekBar;
    public TextView volumeText;
    protected String colorName;

    protected String serverIp1, ldapServerIP, cameraBinding;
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
    private Runnable hideVolumeRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                dismissProgressDialog();
                // Any open video channel is closed before the network error dialog is shown.
                VideoChannelController videoChannel = prefs.getDeviceInfo();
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
    private Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                networkManager.setSecure(true);
                networkManager.disconnect(false);
                // The dialog stays up when the session flag is exactly "true"; a null flag or any
                // other value dismisses it.
                if (sessionManager.getSessionFlag() == null ||
                        (sessionManager.getSessionFlag() != null && !sessionManager.getSessionFlag().equals("true"))) {
                    dismissProgressDialog();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    private Runnable hideNoticeRunnable = new Runnable() {

        @Override
        public void run() {
            RootActivity.this.dismissProgressDialog();
            progressPending = false;
        }
    };
    protected boolean startupDone = false;

    public RootActivity() {
    }

    @Override
    public void onAudioData(FileTransfer fileTransfer, byte[] payload, long now, long prev) {
    }

    @Override
    public void onAudioFrameReceived(ProPttChannel channel, int speakerCount, int speakerId, byte[] audioData, int sampleRate, long timestamp) {
    }

    protected void startVideoShare() {
        // Video share runs only with a foreground channel, flagW set and a nickname that is null,
        // "1" or "3".
        if (prefs.getForegroundChannel() != null && prefs.isFlagW() && (appSettings.getNickname() == null
                || (appSettings.getNickname() != null && appSettings.getNickname().equals("1")) || appSettings.getNickname().equals("3"))) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 마시멜로 이상 버전.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없을 때
                    PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 5005);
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

    public Dialog dialog;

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
            connectionHelper2.fireNotification(prefs.getNotifyChannelId(), prefs.getUserName(), prefs.getDeviceId(), prefs.getFontScale(), prefs.getPendingIntent(), prefs.getNotifyGroup(), prefs.isNotifyEnabled(), prefs.getListener(), prefs.getLastCode());
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    protected ChatDatabase2 dbHelper = null;
    protected PttNotifier connectionHelper2;
    protected CallStateListener callStateListener;
    protected TelephonyManager telephonyManager;
    private boolean flagActive = false;

    protected String buttonKey;
    protected String currentChannelNumber;
    protected String buttonDescription;
    protected String autoLocale = "auto";

    private ProPttChannel currentChannel;

    @Override
    public void onStateChanged(int channelId, int status) {
        currentChannel = prefs.getForegroundChannel();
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
                if (sessionManager.getSessionFlag() == null || (sessionManager.getSessionFlag() != null && !sessionManager.getSessionFlag().equals("true"))) {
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
                    if (sessionManager.getSessionFlag() == null ||
                            (sessionManager.getSessionFlag() != null && !sessionManager.getSessionFlag().equals("true"))) {
                        dismissProgressDialog();
                    }
                }
            }
        });

        if (floatWindow != null) {
            floatWindow.resetIconOnUiThread(this);
        }
    }

    protected DisableFragment disableFragment = null;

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

    private ServiceConnection floatServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                floatWindow2 = (FloatWindow.WindowHolder) service;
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
}
