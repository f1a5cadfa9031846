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

import app.adapter.BuddyAdapter;
import adapter.ChannelAdapter;
import callback.ActivityCallback;
import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.ProvisionClient;
import app.model.PttNotifier;
import app.model.UvcCameraController;
import app.model.WearableSender;
import app.model2.AppConfig;
import app.model2.AppSettings;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import dialog.Dialogs;
import media.AudioPlayer;
import media.AudioRecorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class RootActivity extends AppCompatActivity
  implements ActivityCallback, ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener
{
  public static String authKey = "YOUR_SECRET_KEY";
  protected static PTTRepository2 appManager;
  public static AppConfig appConfig;
  public static AppSettings appSettings;
  protected static ProPttClient deviceState;
  protected static ProvisionClient audioRouter;
  protected static PttPreferences settings;
  protected static FileLogger logger;
  public static UvcCameraController serviceHelper;
  protected static AudioManager audioManager;
  public static int pendingSenderId;
  private static TextToSpeech tts;
  private static boolean isInitialized;

  protected Button actionButton;
  protected String useDeviceLogin;
  protected String useImei;
  private MediaBrowserCompat mediaBrowser;
  protected String useSecureLogin;
  protected String useMobileOnly;
  private ConnectivityManager.NetworkCallback cellularNetworkCallback;
  protected WearableSender wearableSender;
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
  protected String lastLocation;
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
  protected ChannelAdapter channelAdapter;
  protected String statusText;
  protected int batteryLevel;
  protected BuddyAdapter buddyAdapter;
  protected String serverName;
  protected int signalLevel;
  private final String appTag;
  private final int permissionRequestCode;
  public final String logTag;
  public PTTRepository2.Theme callListener;
  public PTTRepository2.ChannelColor listenerB;
  public int selectedTab;
  protected Dialogs dialogFragment;
  private boolean restored;
  private Handler mainHandler;
  private String hostName;
  private int portNumber;
  protected boolean startupDone;
  private boolean flagActive;
  protected Timer timer;
  protected Handler handler;
  protected FloatWindow floatWindow;
  private boolean isFloatBound;
  protected String autoLogIn;
  protected String startChannel;
  protected String autoReconnect;
  protected String autoStart;
  protected boolean micEnabled;
  protected AudioRecorder audioRecorder;
  protected AudioPlayer audioPlayer;
  public boolean connected;
  private ArrayList nfcUrls;
  public boolean isForeground;
  protected boolean featureEnabled;
  public String[] languageNames;
  public String[] languageCodes;
  public String[] channelKeyNames;
  public String[] countryNames;
  public String appVersion;
  Handler uiHandler;
  protected BroadcastReceiver broadcastReceiver;
  protected Handler reconnectHandler;
  protected Handler statusHandler;
  protected Handler keyHandler;
  protected Handler volumeHandler;
  private Runnable reconnectRunnable;
  private Runnable statusRunnable;
  private Runnable timeoutRunnable;
  private final MediaBrowserCompat.b_2 mediaConnectionCallback;
  private ServiceConnection floatServiceConnection;
  Handler delayHandler;
  public Handler messageHandler;
  protected int retryCount;
  protected ArrayList channelList;
  protected ArrayList memberList;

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
      int lockState = channel.getLockState();
      if (lockState != 0) {
        if (lockState == 4) {
          channel.setKeyPressed(true, lockType);
        }
      } else {
        channel.setLockState(newLockState);
        channel.setLockType(lockType);
        channel.requestFloor(false, 0);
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
      channel.setKeyPressed(false, lockType);
      int lockState = channel.getLockState();
      DLog.log("RootActivity", "handlePressAndHoldKeyUp lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
      if ((lockState == 2 || lockState == 3) && channel.getLockType() == lockType) {
        channel.releaseFloor();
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
      int lockState = channel.getLockState();
      if (lockState != 0) {
        if (lockState != 2 && lockState != 3) {
          if (lockState == 4) {
            channel.setKeyPressed(!channel.isKeyPressed(), lockType);
          }
        } else if (channel.getLockType() == lockType) {
          channel.releaseFloor();
        }
      } else {
        channel.setLockState(newLockState);
        channel.setLockType(lockType);
        channel.requestFloor(false, 0);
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
}
