package com.lorletra.proptt.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import app.model.ProPttChannel;
import app.model.ProvisionClient;
import app.model.VideoChannelController;

import app.model2.AppSettings;
import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

import callback.ActivityCallback;

import org.json.JSONObject;

import compat.PermissionRequester;

import app.adapter.BuddyAdapter;

import app.util2.ActivityTracker;

@SuppressLint("SetTextI18n")
@SuppressWarnings({"ConstantConditions", "deprecation"})
public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {

    // =========================================================================
    // Constants
    // =========================================================================

    public static String AUTH_TOKEN = "CHANGE_ME";

    // =========================================================================
    // Services & Managers
    // =========================================================================

    public static AppSettings pttManager;
    protected static PTTRepository2 prefs;
    protected static PttPreferences settings;
    protected static AudioManager audioManager;
    protected static ProvisionClient audioRouter;

    // =========================================================================
    // Shared UI References
    // =========================================================================

    protected Button actionButton;
    protected BuddyAdapter mediaController;

    public Dialog dialog;
    public Dialog dialog2;
    public AlertDialog alertDialog;
    protected AlertDialog.Builder dialogBuilder;
    public SeekBar volumeSeekBar;
    protected PopupWindow popupWindow;
    public View popupView;

    // =========================================================================
    // Cached values
    // =========================================================================

    private String colorSetting;
    protected String autoLogIn;
    protected String autoReconnect;
    protected String autoStart;
    protected String pttMode;
    protected String deviceId;
    protected String selectedChannel;
    protected String buttonLabel;
    protected String currentRecord;
    protected String lastUrl;
    protected String currentUrl;
    protected String currentTag;
    protected String currentGroup;
    protected String channelName;
    protected String hostName;
    protected String portNumber;
    protected String deviceCode;
    protected String earphoneMode;
    protected int ringerMode;

    // =========================================================================
    // Inter-Activity State
    // =========================================================================

    protected String lastVersion;
    protected String pendingRoute;
    protected String companyLogo;
    public String appVersion;

    // =========================================================================
    // Float Window
    // =========================================================================

    protected FloatWindow floatWindow;
    private FloatWindow.LocalBinder floatWindow2;
    private boolean isFloatBound;
    private boolean flagActive;
    private ServiceConnection floatServiceConnection;

    // Channel theme
    public PTTRepository2.ChannelColor listenerB;
    public PTTRepository2.Theme callListener;

    // Handlers & Runnables
    protected Handler uiHandler;
    protected Handler timeoutHandler;
    protected Handler delayHandler;
    private Runnable pendingRunnable;

    private int popupYOffset;

    // Other
    private final int instanceId;
    private final String appTag;
    public final String logTag;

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
        mediaController = prefs.isSharedVideoMode() ? new BuddyAdapter(this, prefs.getSharedVideoRooms()) : new BuddyAdapter(this, prefs.getVideoRooms());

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
            if (prefs.isSharedVideoMode()) {
                Button button = actionButton;
                // In shared mode the button is enabled only while the foreground channel is
                // connected and the nickname is null or neither "0" nor "2".
                boolean bl = connectivityChannel.isConnected() && (pttManager.getNickname() == null || pttManager.getNickname() != null && !pttManager.getNickname().equals("0") && !pttManager.getNickname().equals("2"));
                button.setEnabled(bl);
            } else {
                VideoChannelController videoShareRoom = (VideoChannelController) prefs.getVideoRooms().get(connectivityChannel.getChannelId());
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
                if (prefs.getDeviceInfo() != null) {
                    // From API 23 the camera permission is requested at runtime; the share starts
                    // later through the result for request code 5005 instead of here.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(RootActivity.this, "android.permission.CAMERA") != 0) {
                        PermissionRequester.requestPermissions(RootActivity.this, new String[] {"android.permission.CAMERA"}, 5005);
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
                final VideoChannelController filteredChannels = (VideoChannelController) (prefs.isSharedVideoMode() ? prefs.getSharedVideoRooms() : prefs.getVideoRooms()).valueAt(position);
                // Blocks users without the unrestricted level whose nickname is "0" or "3"; a null
                // nickname always passes this check.
                if (pttManager.getNickname() != null && prefs.getSessionRepository().getLevel() != MainActivity.unrestrictedLevel && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("3"))) {
                    showOkDialogWithContent(getString(R.string.VideoShareListDescription), null, getString(R.string.OK), null);
                    return;
                }
                if (!filteredChannels.isRecording()) {
                    if (pttManager.getNickname() != null && prefs.getSessionRepository().getLevel() != MainActivity.unrestrictedLevel && (pttManager.getNickname() == null || pttManager.getNickname().equals("0") || pttManager.getNickname().equals("3"))) {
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


        dialogBuilder.i(view);
        // The previous dialog is dismissed before the new one replaces the field, so only one list
        // dialog is referenced at a time.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = dialogBuilder.j();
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
                            popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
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
        dialogBuilder.i(view);
        // A dialog still showing is dismissed before the field is replaced.
        if (dialog2 != null)
            dialog2.dismiss();
        dialog2 = dialogBuilder.j();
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
            int count = googleApiAvailability.f(this);
            // On success the activity result path is invoked directly with request code 1972, as
            // if a resolution had completed.
            if (count ==  ConnectionResult.SUCCESS) {
                onActivityResult(REQUEST_GMS, RESULT_OK, null);
            } else if (googleApiAvailability.h(count )
                    && googleApiAvailability.n(this, count, REQUEST_GMS)) {
                // Invoke the error dialog to help the user install or update Google Play Services through the Play Store.
            } else {
                // Notify user that this device doesn't support Google Play Services
                Toast.makeText(this, googleApiAvailability.d(count), Toast.LENGTH_LONG).show();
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

    @Override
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
                if (prefs.isVideoEnabled()){
                    int audioPermissionResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
                    int cameraResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                    if (audioPermissionResult != PackageManager.PERMISSION_GRANTED && cameraResult != PackageManager.PERMISSION_GRANTED) {
                        PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 5000);
                    } else if (audioPermissionResult != PackageManager.PERMISSION_GRANTED) {
                        PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
                    } else if (cameraResult != PackageManager.PERMISSION_GRANTED) {
                        PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 5000);
                    }
                }
                else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                PermissionRequester.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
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

    @Override
    public void onServerMessage(int code, String message) {

    }

}
