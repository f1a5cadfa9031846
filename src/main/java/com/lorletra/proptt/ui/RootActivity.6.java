package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.callback.ActivityCallback;
import app.data.PttDatabase;
import app.dialog.Dialogs;
import app.model.ChatMessage;
import app.model.PlayMode;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.PttNotifier;
import app.model.SettingsStore;
import app.model.VideoChannelController;
import app.model2.AppConfig;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.utils.DLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.LockListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {
    protected static PTTRepository2 prefs;
    public static String authKey = "YOUR_SECRET_KEY";
    protected static ProPttClient deviceState;
    protected static SettingsStore audioRouter;
    public static AppConfig appConfig;
    protected static PttPreferences settings;
    protected static AudioManager audioManager;
    protected PttDatabase channelController;
    protected AlertDialog.Builder dialogBuilder;
    public AlertDialog alertDialog;
    public Dialog dialog2;

    protected String currentRecord;
    protected String lastUrl;
    protected String lastGroup;
    protected String currentGroup;
    protected String lastPayload;
    protected int volumeStep;
    protected FloatWindow floatWindow;
    protected String currentTag;
    protected String locationSensitivity;
    protected String lastLocation;
    protected String currentUser;
    protected String companyName;
    protected String currentChannel;
    protected String callStatus;
    protected String audioQuality;
    protected String sosKeycode;
    protected String pttKeycode;
    protected String callTarget;
    protected String nextChannelKeycode;
    protected String moveToLastChannelKeycode;
    protected String moveToLastChannelBroadcast;
    protected String useDisableAutoLockWhenAppRunning;
    protected Dialogs dialogFragment;

    protected Handler volumeHandler;
    protected ArrayList mediaPathList;
    private ArrayList deniedPermissions;

    public PTTRepository2.ChannelColor listenerB;

    private final MediaBrowserCompat.b_2 mediaConnectionCallback;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback cellularNetworkCallback;

    private MediaBrowserCompat mediaBrowser;

    private String channelName2;
    private int maxVolume;
    private int currentVolume;
    private ProPttChannel currentChannel2;
    public final String logTag;
    private Handler handler2;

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

    @Override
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
        if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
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
            if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        } else {
            if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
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
            ArrayList<Activity> activityList = (ArrayList<Activity>) ActivityTracker.getInstance().getActivityList();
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

    @Override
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

    @Override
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
        if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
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
            if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
        } else {
            if (deviceState.getPlayMode() == PlayMode.COMMUNICATION && deviceState.isSpeakerPhoneEnabled()) {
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
            floatWindow.updateChannel(this, prefs.getForegroundChannel());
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
            Cursor cursor = channelController.rawQuery(query);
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
            prefs.setUnsubscribeChecked(true);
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
}
