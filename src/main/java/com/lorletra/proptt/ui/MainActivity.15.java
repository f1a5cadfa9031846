package com.lorletra.proptt.ui;
import android.Manifest;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.model.ProPttChannel;
import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import compat.PermissionRequester;
import app.device.ExternalSolutionManager;
import java.util.Locale;
import java.util.Map;
import app.model2.ClientConfig;
import app.model2.UserProfile;

/**
 * Main screen: wires the bottom buttons, hardware keys, drawers and session callbacks, and
 * refreshes them when the channel list, member list or connection state changes.
 */
public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
  public static String sosType = "sos";
  public static int DEFAULT_LEVEL = 80;
  private final float bitrate;
  private final int bufferSize;
  private ServiceConnection pttServiceConnection;
  String[] cameraPermissions;
  Handler uiHandler;
  Runnable uiRunnable;
  LatencyMonitor latencyMonitor;
  private LeftDrawerView leftDrawer;
  private RightDrawerView rightDrawer;
  public View contentView2;
  private int activeChannelIndex;
  private String currentChannelId;
  private String lastUserName;
  private float dragOffset;
  private float scrollOffset;
  private long lastTimeMillis;
  private PowerManager.WakeLock wakeLock;
  private SensorEventListener sensorListener;
  private Sensor proximitySensor;
  private SensorManager sensorManager;
  private boolean channelSelected = false;
  private ClientConfig connectRequest;
  private ImageButton broadcastButton;
  private ImageButton backButton;
  private ImageButton audioButton;
  private ImageButton drawerButton;
  private ImageButton slotOneButton;
  private ImageButton lockButton;
  private ImageButton ctrlButtonA;
  private ImageButton ctrlButtonB;
  private ImageButton ctrlButtonC;
  private TextView cameraNameText;
  private ImageView helpIcon;
  private ImageView statusImage;
  private ImageButton muteButton;
  private TextView menuButton;
  private TextView chatButton;
  private ImageButton favoriteButton;
  private Button confirmButton;
  private Button callButton;
  private TextView broadcastButton2;
  private VideoView videoContainer2;
  private Dialog confirmDialog;
  private boolean locationPermissionRequested = false;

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
      if(networkManager.isLoggedIn()) {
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
          UserProfile userProfile = (UserProfile) prefs.getContactMap().get(callerId);
          String senderUserId = "";
          if (userProfile != null) {
            senderUserId = userProfile.getUserId();
          }
          ProPttChannel channel = (ProPttChannel) prefs.getSparseA().get(channelId);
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

      if (prefs.getSparseF().size() == 0) {
        findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
      } else {
        // The badge is shown when no video share option is set, when the profile gender equals
        // DEFAULT_LEVEL, or when the option is anything other than "0" or "3". Nothing here hides
        // it again once it is visible.
        if (serviceOptions.getVideoShareOption() == null || prefs.getSessionRepository().getGender() == DEFAULT_LEVEL
                || (serviceOptions.getVideoShareOption() != null && !serviceOptions.getVideoShareOption().equals("0")
                && !serviceOptions.getVideoShareOption().equals("3"))) {
          findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
        }
      }
    } catch (Exception e) {
      sdkClient.logError("onConfigurationChanged Exception : " + e.getMessage());
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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

    if(networkManager.isLoggedIn()) {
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
          UserProfile userProfile = (UserProfile) prefs.getContactMap().get(callerId);
          String senderUserId = "";
          if (userProfile != null) {
            senderUserId = userProfile.getUserId();
          }
          ProPttChannel channel = (ProPttChannel) prefs.getSparseA().get(channelId);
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
    sdkClient.setActivity(this);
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
              if (!RootActivity.prefs.isFlagE()) {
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
              callButton.setSelected(channel.isInTransmit());
              if (callButton.isEnabled()) {
                callButton.setTextColor(channel.isInTransmit() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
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
            Map config = prefs.getMapA();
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
          if ((tutorialMode.equals("auto") && prefs.isStoreVersionSet()) || tutorialMode.equals("false")) {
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
            if (serviceOptions.getLocationShareOption() == null || (serviceOptions.getLocationShareOption() != null && serviceOptions.getLocationShareOption().equals("1"))) {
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
                PermissionRequester.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7001);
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

}
