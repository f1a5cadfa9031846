package com.lorletra.proptt.ui;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model.CallState;
import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.PlayMode;
import app.model.ProPttClient;
import app.model.WearableSender;

import app.model2.AppConfig;
import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import app.model2.AppSettings;
import java.util.Map;

import app.callback.ActivityCallback;

import app.dialog.Dialogs;
import app.media.MediaSettings;

/**
 * Base for the app's screens. It routes hardware key-up events to push-to-talk, channel switching,
 * SOS, history and video share. It also runs the shared pause-time work: receiver unregistering,
 * widget refresh and NFC dispatch teardown. The repository, settings and audio fields are static,
 * so every subclass instance reads the same objects.
 */
public abstract class RootActivity extends androidx.appcompat.app.AppCompatActivity
        implements ActivityCallback, ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {

    protected static PTTRepository2 prefs;
    public static AppConfig sessionManager;
    public static AppSettings appSettings;
    protected static ProPttClient deviceState;
    protected static PttPreferences settings;
    protected static AudioManager audioManager;

    private ConnectivityManager.NetworkCallback networkCallback;
    protected WearableSender connectionHelper;
    protected int pttState;
    protected int pendingMode;
    private String cachedCompany;
    protected CallState callState;
    protected NfcAdapter nfcAdapter;
    private FloatWindow.LocalBinder floatWindow2;
    protected String pendingInfo;
    protected String lastGroup;
    protected String currentChannelKeycode;
    protected String selectedChannel;
    protected String callStatus;
    protected String buttonLabel;
    public androidx.appcompat.app.AlertDialog dialog;
    protected String callTarget;
    public Dialog loadingDialog;
    public Dialog messageDialog;
    protected String lastPayload;
    private int maxVolume;
    private ProPttChannel currentChannel2;
    protected String audioQuality;
    protected PopupWindow popupWindow;
    protected String moveToLast11ChannelBroadcast;
    protected String statusMessage;
    private final String appTag;
    private final int instanceId;
    public final String logTag;
    public PTTRepository2.Listener repositoryListener;
    protected Dialogs dialogFragment;
    // whether localeReceiver is currently registered
    private boolean flagActive;
    private Handler handler2;
    protected String extraInfo;
    public boolean isForeground;
    public String[] channelKeyNames;
    public String[] countryNames;
    public String[] languageCodes;
    public String[] languageNames;
    public String currentTag;
    Handler uiHandler;
    protected BroadcastReceiver localeReceiver;
    protected Handler alarmHandler;
    private Runnable delayedRunnable;
    Handler callStateHandler;
    public Handler mainHandler;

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
            Map<String, String> keyCodes = RootActivity.prefs.getKeycodeMap();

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
                    foregroundChannel.sendEmergency();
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
                                    foregroundChannel.sendEmergency();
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
                            if (foregroundChannel.getFunctionType() != null &&
                                    foregroundChannel.getFunctionType().length() != 0) {
                                if (foregroundChannel.getFunctionType().equals("SOS")) {
                                    foregroundChannel.sendEmergency();
                                } else {
                                    if (appSettings.getServerUrl() == null ||
                                            (appSettings.getServerUrl() != null &&
                                                    appSettings.getServerUrl().equals("1"))) {
                                        foregroundChannel.executeFunction();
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
                                boolean isChecked = !currentChannel.isMuted();
                                currentChannel.setMuted(isChecked, true);

                                if (currentChannel.isMuted())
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
        prefs.setActivityVisible(false);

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
}
