/*
 * Runs the app's push-to-talk session as a long-lived foreground service. It signs in through the
 * SDK client and receives every client event through a dynamic proxy. That proxy first updates the
 * shared repository and then invokes the same, or a substituted, event on the current activity.
 * Per-channel events go through a second proxy to ProPttChannel models. onStartCommand is the
 * single entry point for actions sent as intents by screens, notifications, alarms and receivers.
 * Side tasks each keep their own running flag or object, so their start and stop calls can repeat;
 * stopWork ends them all.
 */
package com.lorletra.proptt.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lorletra.proptt.R;
import com.lorletra.proptt.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.ui.EmergencyDetectionActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.ManDownPopupActivity;
import com.lorletra.proptt.ui.PushToTalkActivity;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.core.PTTControllerService;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.utils.DLog;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

import app.ble.BleController;
import app.ble.BleListener;
import app.channel.AppLogger;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.model.FileLogger;
import app.listener.ChannelCreatedListener;
import app.model.BuddyGroup;
import app.model.ChannelEventReporter;
import app.model.FileTransfer;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model.ProPttClient;
import app.model.PttNotifier;
import app.model.SoundPlayer;
import app.model2.DateFormats;
import app.model2.AppSettings;
import app.model2.ClientConfig;
import app.model2.ConversationState;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.SessionRepository2;
import app.model2.UserProfile;

import java.io.File;
import java.net.URLDecoder;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own service: it holds the SDK client and its session while screens come and go, hands
 * the session's events on to the screen in front, and runs what screens, widget, notification and
 * receivers send it as actions.
 */
public class PTTService extends Service {
    private static final String TAG = "PTTService";

    /**
     * Static so screens can read it without binding. It is set when the provisioning event arrives
     * and cleared by shutdown. After a logout disconnect it decides whether a new sign-in starts.
     */
    public static boolean provisioned = false;
    // Period of the service's own repeating work: reconnect tries, record pruning, AP rescans
    public static final long KEEP_ALIVE_INTERVAL_MS = 60 * 1000L;

    /**
     * The four daily alarms of the emergency schedule. Each one comes back to onStartCommand and
     * leads to applyEmergencySchedule.
     */
    public static final String EmergencyStartSet = "com.lorletra.proptt.service.PTTService.EmergencyStartSet";
    public static final String EmergencyEndSet = "com.lorletra.proptt.service.PTTService.EmergencyEndSet";
    public static final String EmergencyExceptionStartSet = "com.lorletra.proptt.service.PTTService.EmergencyExceptionStartSet";
    public static final String EmergencyExceptionEndSet = "com.lorletra.proptt.service.PTTService.EmergencyExceptionEndSet";

    private static final String NOTIFICATION_CHANNEL_ID = "ProPTT";
    /**
     * Used both for the placeholder foreground notification and as the default id of posted ones,
     * so an ongoing post with no id replaces the placeholder.
     */
    private static final int ONGOING_NOTIFICATION_ID = 9999;
    private static final int EMERGENCY_NOTIFICATION_ID = 11;
    /**
     * An unplugged battery at or below this percent sends one SOS.
     */
    private static final int LOW_BATTERY_PERCENT = 15;
    // Accelerometer magnitudes (m/s²): a fall is a near free fall followed within a second by a hit
    private static final float FREE_FALL = 3f;
    private static final float IMPACT = 25f;
    /**
     * A reading that differs from Earth's gravity by more than this counts as movement and resets
     * the stillness timer.
     */
    private static final float MOVEMENT = 1.5f;

    /**
     * Returned from onBind; callers in the same process get the service object itself through
     * getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Runs on the main thread: the retry loop, stillness checks, Wi-Fi rescans and work that SDK
     * callbacks hand over.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PTTRepository2 repository;
    private PttPreferences settings;
    private ProPttClient client;
    /**
     * Built in onCreate over eventForwarder and handed to connectToServer, so every client event
     * passes through that handler.
     */
    private PTTClientEvent clientEvents;
    /**
     * Set by onConnected and cleared by onDisconnected. startSession and retryTask do nothing
     * while it is true.
     */
    private boolean connected = false;
    /** A sign-in under way: from startSession until the session is up or ends. */
    private boolean signingIn = false;
    /**
     * True from a retry request until a stop request, a connection or stopWork. retryTask stops
     * rescheduling itself once it is false.
     */
    private boolean retrying = false;
    // Channels this user created, told to the screen once they are open
    private final Set<Integer> createdChannels = new HashSet<>();

    private SensorManager sensorManager;
    private boolean manDownRunning = false;
    /**
     * Latched when an emergency fires, so the fall and stillness checks cannot fire again until
     * clearEmergency.
     */
    private boolean emergencyRaised = false;
    /**
     * This and freeFallAt hold elapsedRealtime values, so wall-clock changes do not disturb fall
     * or stillness timing.
     */
    private long lastMovement;
    private long freeFallAt;
    private boolean batteryRunning = false;
    /**
     * The low flag of the last battery reading, so an SOS goes out only on the change into low.
     */
    private boolean batteryLow = false;
    private boolean wifiScanning = false;
    private BeaconManager beaconManager;
    /**
     * Null identifiers match every beacon in range.
     */
    private final Region beaconRegion = new Region("all-beacons", null, null, null);
    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * Holds the latest text asked for before the engine is ready; a newer request overwrites it,
     * so only the last one is spoken.
     */
    private String pendingSpeech;
    private MediaSession mediaSession;

    public class LocalBinder extends Binder {
        public PTTService getService() {
            return PTTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.log(TAG, "onCreate");
        // The repository, preferences and client are shared singletons fetched here before
        // anything below uses them.
        repository = PTTRepository2.initInstance(this);
        settings = PttPreferences.getInstance(this);
        client = ProPttClient.getInstance2(this);
        // the client the sounds ask (the speaker auto-off, the lock sound's stream)
        repository.setRepositoryOwner(client);
        // A proxy rather than an implementation: every PTTClientEvent method reaches
        // eventForwarder by name. Events the service does not handle therefore still pass through
        // to the screen.
        clientEvents = (PTTClientEvent) Proxy.newProxyInstance(PTTClientEvent.class.getClassLoader(),
                new Class[]{PTTClientEvent.class}, eventForwarder);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // the SDK's service that hears the audio routes and the ringer mode for the controller
        startService(new Intent(this, PTTControllerService.class));
        // the headset button's session, when the setting takes the button even with the screen off
        obtainMediaButton(settings.isForceObtainEarphoneMediaButton());
        // the BLE button (button type 4), which the main screen reaches as the focus holder
        BleController bleButton = BleController.getInstance(this);
        bleButton.addListener(bleButtonListener);
        repository.setChatState(bleButton);
        // Attach, detach and the app's own permission result all go to usbReceiver.
        IntentFilter usb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usb.addAction(PushToTalkActivity.USB_PERMISSION_ACTION);
        // From API 33 a receiver registered at runtime must state whether other apps may reach it;
        // this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(usbReceiver, usb, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbReceiver, usb);

        // A service started with startForegroundService must go to the foreground at once; the
        // ongoing notification posted later replaces this one under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(ONGOING_NOTIFICATION_ID, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.proptt_noti)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(PttNotifier.getInstance(this).makeMainPendingIntent(ONGOING_NOTIFICATION_ID, null, 0))
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, or an intent without an action both start the
        // sign-in.
        String action = intent != null ? intent.getAction() : null;
        DLog.log(TAG, "onStartCommand action : " + action);
        FileLogger.getInstance(this).writeLog("APP", "PTTService,onStartCommand,action," + action);
        // Every action runs inside this try, so a failing handler is printed and the service keeps
        // running and stays sticky.
        try {
            if (action == null) {
                startSession();
            } else if (action.equals("action.start.oreo_noti") || action.equals("action.em.start.oreo_noti")
                    || action.equals("action.start.noti") || action.equals("action.em.start.noti")) {
                postNotification(intent);
            } else if (action.equals("action.stop.service")) {
                // The only branch that does not ask the system to restart the service.
                shutdown();
                return START_NOT_STICKY;
            } else if (action.equals("action.retry.connect")) {
                retrying = true;
                // Removing first means repeated retry requests never stack more than one pending
                // task.
                handler.removeCallbacks(retryTask);
                handler.post(retryTask);
            } else if (action.equals("action.stop.retry.connect")) {
                retrying = false;
                handler.removeCallbacks(retryTask);
            } else if (action.equals("action.Lock") || action.equals("action.noti.Lock")) {
                // action.Lock names its channel in an extra, while the notification's talk button
                // does not and so uses the channel in front. An unknown id gives null.
                ProPttChannel channel = action.equals("action.Lock")
                        ? channelById(intent.getIntExtra("channelID", -1)) : repository.getForegroundChannel();
                RootActivity.togglePtt(repository.getMediaProfile(), channel, 5);
            } else if (action.equals("action.lastPTT")) {
                playLastPtt(channelById(intent.getIntExtra("channelID", -1)));
            } else if (action.equals("action.change.channel") || action.equals("action.not.skip.change.channel")) {
                // ChangeChannelType 0 moves forward and any other value moves back.
                // action.change.channel skips disconnected slots; the other action does not.
                changeChannel(intent.getIntExtra("ChangeChannelType", 0) == 0, action.equals("action.change.channel"));
            } else if (action.equals("action.start.tts")) {
                speak(intent.getStringExtra("ChannelNum"));
            } else if (action.equals("action.alert.tts")) {
                ProPttChannel channel = repository.getForegroundChannel();
                if (channel != null) speak(channel.getLastNotice());
            } else if (action.equals("action.start.man.down")) {
                startManDown();
            } else if (action.equals("action.stop.man.down")) {
                stopManDown();
            } else if (action.equals("com.lorletra.proptt.ACTION_INIT_MAN_DOWN")) {
                resetManDown();
            } else if (action.equals("com.lorletra.proptt.ACTION_MAN_DOWN_POPUP")) {
                startActivity(new Intent(this, ManDownPopupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (action.equals("action.restart.siren")) {
                // The siren restarts only while an emergency is raised.
                if (emergencyRaised) SoundPlayer.getInstance(this).playSirenAlarm();
            } else if (action.equals("action.start.battery.detection")) {
                startBatteryDetection();
            } else if (action.equals("action.stop.battery.detection")) {
                stopBatteryDetection();
            } else if (action.equals(EmergencyStartSet) || action.equals(EmergencyEndSet)
                    || action.equals(EmergencyExceptionStartSet) || action.equals(EmergencyExceptionEndSet)
                    || action.equals(Intent.ACTION_TIME_CHANGED)) {
                // Any schedule alarm, or a change of the clock, recomputes whether detection is
                // active and re-arms all four alarms.
                applyEmergencySchedule();
            } else if (action.equals("action.chat.deletion")) {
                deleteOldChat();
            } else if (action.equals("action.ptt.deletion")) {
                deleteOldPtt();
            } else if (action.equals("action.location.sending")) {
                sendLocation();
            } else if (action.equals("action.search.wifi.ap")) {
                startWifiScan();
            } else if (action.equals("action.stop.wifi.ap")) {
                stopWifiScan();
            } else if (action.equals("action.search.beacon")) {
                startBeaconScan();
            } else if (action.equals("action.stop.beacon")) {
                stopBeaconScan();
            } else if (action.equals("action.file.upload")) {
                uploadFile(intent);
            } else if (action.equals("action.file.download")) {
                downloadFile(intent);
            } else if (action.equals("action.file.view")) {
                viewFile(intent.getStringExtra("FilePath"));
            } else if (action.equals("action.create.file")) {
                FileLogger.getInstance(this).rotateLog();
            } else if (action.equals("action.force.obtain.media.button")) {
                obtainMediaButton(settings.isForceObtainEarphoneMediaButton());
            } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                handleMediaButton((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            } else if (action.equals("com.lorletra.proptt.ACTION_WEARABLE")) {
                // The reply action of a chat notification, passed on by PTTBroadcastReceiver with
                // the channel id as text.
                sendReply(intent.getStringExtra("com.lorletra.proptt.EXTRA_CHANNELID"),
                        intent.getStringExtra("com.lorletra.proptt.EXTRA_REPLY"));
            } else {
                // Bluetooth and device broadcasts that PTTBroadcastReceiver passes on
                AppLogger.getInstance(this).handleBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sticky: if the system kills the service, it comes back with a null intent, which signs
        // in again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DLog.log(TAG, "onDestroy");
        // stopWork unregisters the battery and Wi-Fi receivers it started. The USB receiver,
        // registered in onCreate, is unregistered here.
        stopWork();
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * The headset button holder (BlueParrott, Bluetooth button type 4) the repository keeps.
     */
    public BleController getFocusHolder() {
        // The BleController stored in onCreate through setChatState.
        return repository.getChatState();
    }

    /**
     * Keeps the name the ongoing notification shows for the given channel.
     */
    public void updateUserName(PTTChannel channel, String userName) {
        DLog.log(TAG, "updateUserName channel : " + (channel != null ? channel.getChannelID() : -1) + " userName : " + userName);
        // Only the name is stored; the channel serves the log line alone.
        repository.setUserName(userName);
    }

    // ── Session ────────────────────────────────────────────────────────────

    // Every session event goes to the screen in front; the service keeps the session state and
    // fills the repository, and the screens refresh from it when a list comes as null.
    private final InvocationHandler eventForwarder = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString on the proxy run on the handler object itself instead
            // of being forwarded.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            String name = method.getName();
            // The provisioning event carries the server configuration as a JSON string in its
            // first argument.
            if (name.equals("onProvisioned")) {
                provisioned = true;
                // the account's profile and server settings, which the screens read from here
                JSONObject config = new JSONObject((String) args[0]);
                repository.setServerConfigObject(config);
                // A configuration without AccountType stores null.
                AppSettings.getInstance(PTTService.this).setAccountType(config.optString("AccountType", null));
                // the service type: 2 with a pass (its expiry), 1 the free service
                repository.getSessionRepository().setUserType(config.has("ExpireTime") ? 2 : 1);
                applyProfile(config);
            } else if (name.equals("onConnected")) {
                connected = true;
                signingIn = false;
                repository.setLoggedIn(true);
                // signed in, as the widget and the watch read it; the widget hears the network
                client.setMuted(true);
                tellWidgetNetwork(true);
                // the watch (which cleared its pages when told of a disconnect) loads them anew: its
                // start, which ends by asking whether the phone is connected
                ChannelEventReporter.getInstance(PTTService.this).sendAppIsRunning(true);
                // A connection ends any retry loop and drops its pending task.
                retrying = false;
                handler.removeCallbacks(retryTask);
                // the session's channels fill the repository (onChannels below), the user's photo the image cache
                client.getChannels();
                client.getBuddyPhoto(repository.getSessionRepository().getAccount());
                // on the main thread, as the location manager wants: the location settings take
                // effect for the session (the position followed, sent on its cycle, the "Basics"
                // cycle as it changes), and the one-to-one chats this account has stored open
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.setUseLocation(settings.isSendLocation());
                        client.setLocationSensitivity(settings.getLocationSensitivity().ordinal());
                        // The client sends on its own only for the Basics cycle; the Thirty and
                        // Fifteen cycles run from sendLocation's alarm.
                        client.setAutoLocationSendingEnabled(settings.getLocationTransferCycle() == PttPreferences.LocationTransferCycle.Basics);
                        if (settings.isSendLocation()) {
                            // Sends once now, and for the Thirty and Fifteen cycles also arms the
                            // next send.
                            sendLocation();
                        }
                        OneToOneChat.loadStored(PTTService.this, repository.getOneToOneChats());
                        // this user's video share channel, which the video share screen starts
                        repository.setVideoController(openVideoController(0));
                    }
                });
                // the buddy group, which the friend screens ask through, and the buddies (onBuddies)
                client.openGroup(0, null);
                client.getBuddies();
            } else if (name.equals("onGroupOpened")) {
                // The SDK group is wrapped before the client stores it.
                client.setGroup(new BuddyGroup((Group) args[0]));
            } else if (name.equals("onBuddies")) {
                applyBuddies((String) args[0]);
                // The screen then gets a null list as its cue to reload from the maps just filled.
                args = new Object[]{null};
            } else if (name.equals("onBuddyRequested") || name.equals("onBuddyAccepted") || name.equals("onBuddyDenied")) {
                // a friend request, or its answer
                client.getBuddies();
            } else if (name.equals("onResult") && client.getGroup() != null) {
                // this user's own request or answer, once the screen that sent it has kept it
                final int sequence = (Integer) args[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only results of commands still pending in the group reload the buddies.
                        if (client.getGroup().getPendingCommands().get(sequence) != null) {
                            client.getBuddies();
                        }
                    }
                });
            } else if (name.equals("onUsers")) {
                applyMembers((String) args[0]);
            } else if (name.equals("onSubscribeAccepted")) {
                // A channel is opened only if the repository does not hold it yet; onChannelOpened
                // then stores it.
                if (channelById((Integer) args[0]) == null) {
                    client.openPTTChannel((Integer) args[0], channelEvents);
                }
            } else if (name.equals("onUnSubscribed") || name.equals("onChannelDeleted")) {
                ProPttChannel channel = channelById((Integer) args[0]);
                // args[1] is the user who left. This user leaving, or the channel being deleted,
                // drops the whole channel, while another user leaving only removes that member.
                if (channel != null && (name.equals("onChannelDeleted") || args[1].equals(repository.getSessionRepository().getAccount()))) {
                    dropChannel(channel);
                } else if (channel != null) {
                    channel.getMembers().remove(args[1]);
                }
            } else if (name.equals("onInviteAccepted") || name.equals("onInviteDenied")) {
                // the invited user answered: no longer waiting in the channel's invited list
                ProPttChannel channel = channelById(Integer.parseInt((String) args[2]));
                if (channel != null) {
                    // args[3] is a JSON body whose ReceiverID names the invited user. The
                    // channel's member list is then fetched again.
                    channel.getSubscribers().remove(new JSONObject((String) args[3]).optString("ReceiverID"));
                    client.getUsers(channel.getChannelId());
                }
            } else if (name.equals("onProfile") || name.equals("onProfileUpdated")) {
                applyProfile(new JSONObject((String) args[0]));
            } else if (name.equals("onPresenceUpdated")) {
                applyPresence((String) args[0], new JSONObject((String) args[1]));
            } else if (name.equals("onBuddyPhotoReceived")) {
                byte[] photo = (byte[]) args[3];
                // A missing or empty photo clears that user's cached image.
                if (photo == null || photo.length == 0) {
                    repository.removeCachedImage((String) args[0]);
                } else {
                    repository.cacheImage((String) args[0], BitmapFactory.decodeByteArray(photo, 0, photo.length), true);
                }
            } else if (name.equals("onDisconnected")) {
                connected = false;
                signingIn = false;
                client.setMuted(false);
                tellWidgetNetwork(false);
                ChannelEventReporter.getInstance(PTTService.this).sendServerDisconnected((Integer) args[0]);
                // a sign-in asked on the sign-in screen after the sign-out stopped the service, while
                // the sign-out was still under way, goes ahead now that it is done
                if ((Integer) args[0] == PTTConst.REASON_LOGOUT && !provisioned) {
                    // Posted to the main thread. signingIn was cleared just above, so startSession
                    // is not held back by it.
                    handler.post(PTTService.this::startSession);
                }
            } else if (name.equals("onChannels")) {
                // Only channels not held yet are opened, and each one arrives again as
                // onChannelOpened.
                openChannels((String) args[0]);
                args = new Object[]{null};
            } else if (name.equals("onChannelCreated")) {
                // Remembered so that onChannelOpened treats the channel as this user's own new one
                // instead of putting it in a slot.
                createdChannels.add((Integer) args[0]);
                client.openPTTChannel((Integer) args[0], channelEvents);
                // Returning here keeps the creation event from the screen; the screen hears of it
                // only once the channel is open.
                return null;
            } else if (name.equals("onChannelOpened")) {
                int channelId = ((PTTChannel) args[0]).getChannelID();
                ProPttChannel channel = new ProPttChannel(PTTService.this, (PTTChannel) args[0]);
                // Stored in both of the repository's maps; dropChannel removes it from both.
                repository.getChannels().put(channelId, channel);
                repository.getChannelMap().put(channelId, channel);
                // remove both tests and clears the mark, so each created id is handled only once.
                boolean created = createdChannels.remove(channelId);
                if (!created) {
                    placeInSlot(channel);
                } else {
                    // the screen that asked for the channel goes on with it (a one-to-one talk), on
                    // the main thread, where it keeps its listener once the request is sent
                    final int createdId = channelId;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChannelCreatedListener listener = client.getListener();
                            if (listener != null) {
                                client.setListener(null);
                                listener.onChannelCreated(createdId);
                            }
                        }
                    });
                }
                // its members (onUsers)
                client.getUsers(channelId);
                // The screen gets a substituted event: onChannelCreated with the id for a created
                // channel, otherwise onChannels with null so it reloads its list.
                method = created ? PTTClientEvent.class.getMethod("onChannelCreated", int.class)
                        : PTTClientEvent.class.getMethod("onChannels", String.class);
                args = new Object[]{created ? channelId : null};
            } else if (name.equals("onPrivateMessageReceived")) {
                // args[0] is the sender and args[2] the message text.
                receivePrivateMessage((String) args[0], (String) args[2]);
            } else if (name.equals("onPrivateCustomMessageReceived")) {
                // a piece of a photo from the other user
                chatWith((String) args[0]).receivePhotoPiece(senderName((String) args[0]), (byte[]) args[2], (Integer) args[3]);
            }
            // Whatever method and arguments were chosen above are now invoked on the current
            // activity, if it implements PTTClientEvent. A failure there is printed and does not
            // reach the SDK.
            Activity screen = repository.getActivity();
            if (screen instanceof PTTClientEvent) {
                try {
                    method.invoke(screen, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    };

    // Each channel event goes to the repository's model of that channel, which tells the screen
    // that set itself as the channel's listener.
    private final PTTChannelEvent channelEvents = (PTTChannelEvent) Proxy.newProxyInstance(PTTChannelEvent.class.getClassLoader(),
            new Class[]{PTTChannelEvent.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // Every PTTChannelEvent method takes the SDK channel as its first argument,
                    // and that picks the model. Events for channels not held are dropped.
                    final ProPttChannel channel = channelById(((PTTChannel) args[0]).getChannelID());
                    // Only another member's share opens a player. This user's own share falls
                    // through to the plain forward below.
                    if (channel != null && method.getName().equals("onVideoShared") && !args[1].equals(repository.getSessionRepository().getUserId())) {
                        // another member's video shared: the channel's player of it, made on the main thread
                        final Object[] shared = args;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // shared[3] is the id of the shared video, so the player opens
                                // under that id.
                                VideoChannelController player = openVideoController((Integer) shared[3]);
                                player.setVideoListener(channel);
                                repository.getVideoControllers().put(channel.getChannelId(), player);
                                channel.onVideoShared((PTTChannel) shared[0], (String) shared[1], (String) shared[2], (Integer) shared[3]);
                                PttNotifier.getInstance(PTTService.this).notifyVideoShare((String) shared[2], channel, player);
                            }
                        });
                    } else if (channel != null) {
                        // The model gets the very same method and arguments, so ProPttChannel has
                        // to implement PTTChannelEvent.
                        method.invoke(channel, args);
                        if (method.getName().equals("onVideoUnshared")) {
                            // The player stored when the share began is dropped. A controller of
                            // channel type 2 also has its SDK video channel closed.
                            VideoChannelController player = (VideoChannelController) repository.getVideoControllers().get(channel.getChannelId());
                            repository.getVideoControllers().remove(channel.getChannelId());
                            if (player != null && player.getChannelType() == 2)
                                client.closeVideoChannel(player.getChannel());
                        }
                    }
                    return null;
                }
            });

    /**
     * Opens each channel of the SDK's list (a JSON array of channels) that the repository does
     * not hold yet; onChannelOpened stores it.
     */
    private void openChannels(String json) throws JSONException {
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            // Each element must carry an integer ChannelID, or the JSON parse throws and the loop
            // stops there.
            int channelId = list.getJSONObject(i).getInt("ChannelID");
            if (channelById(channelId) == null) {
                client.openPTTChannel(channelId, channelEvents);
            }
        }
    }

    /**
     * Puts an opened channel into the slot saved for it, joining it again when it was connected
     * there; a channel with no saved slot takes the first empty one of slots 0 to 2.
     */
    private void placeInSlot(ProPttChannel channel) {
        for (Object saved : settings.getSavedSlotList()) {
            // Each saved entry reads "slot,channelId,connected". For example, "1,42,true" puts
            // channel 42 in slot 1 and joins it. Entries with fewer than three fields are skipped,
            // and non-numeric fields read as 0.
            String[] status = ((String) saved).split(",");
            if (status.length > 2 && parseInt(status[1]) == channel.getChannelId()) {
                repository.setChannelAtSlot(parseInt(status[0]), channel);
                if (Boolean.parseBoolean(status[2])) {
                    channel.joinChannel();
                }
                return;
            }
        }
        // Only slots 0 to 2 fill automatically, though changeChannel cycles through four. With all
        // three taken, the channel stays out of every slot.
        for (int slot = 0; slot < 3; slot++) {
            if (repository.getChannelAt(slot) == null) {
                repository.setChannelAtSlot(slot, channel);
                return;
            }
        }
    }

    /**
     * The buddies reply: each buddy as a contact and in the friend list, its status (10 asked by
     * this user, 20 asking, 30 a friend) kept as the state's count, as the friend screens read it.
     * A contact's name is its account and its user id the name shown, as the friend dialog reads
     * them.
     */
    private void applyBuddies(String json) throws Exception {
        // The friend list is rebuilt from scratch, while contacts are only added or overwritten,
        // so contacts made from channel members remain.
        repository.getFriendMap().clear();
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject buddy = list.getJSONObject(i);
            ConversationState state = new ConversationState();
            state.setName(buddy.getString("UserID"));
            // A buddy without UserName shows its account.
            state.setUserId(buddy.optString("UserName", buddy.getString("UserID")));
            state.setUnreadCount(buddy.optInt("Status"));
            state.setOnline(buddy.optBoolean("Online"));
            // An offline buddy always shows as offline, whatever presence it stored.
            state.setPresence(buddy.optBoolean("Online") ? presence(buddy.optString("Presence")) : UserProfile.Presence.PRESENCE_OFFLINE);
            // StatusText arrives URL-encoded; a missing one becomes empty.
            state.setLastMessage(URLDecoder.decode(buddy.optString("StatusText", ""), "UTF-8"));
            repository.getFriendMap().put(state.getName(), state);
            repository.getContactMap().put(state.getName(), state);
        }
    }

    /**
     * A channel's users (GET_USERS, each naming its channel): the channel's members, and contacts
     * of this user, online as the list says.
     */
    private void applyMembers(String json) throws JSONException {
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            // A user whose ChannelID is missing or unknown is skipped.
            ProPttChannel channel = channelById(user.optInt("ChannelID", -1));
            String userId = user.getString("UserID");
            // Existing members are left as they are. A new member reuses the contact object when
            // there is one, so a later presence change reaches both through the same object.
            if (channel != null && !channel.getMembers().containsKey(userId)) {
                UserProfile contact = repository.getContactMap().get(userId);
                if (contact == null) {
                    contact = new UserProfile(userId, user.optString("UserName", userId));
                    contact.setPresence(user.optBoolean("Online") ? presence(user.optString("Presence")) : UserProfile.Presence.PRESENCE_OFFLINE);
                    repository.getContactMap().put(userId, contact);
                }
                channel.getMembers().put(userId, contact);
            }
        }
    }

    /**
     * A channel this user left for good, or that is gone: out of its slot and the repository.
     */
    private void dropChannel(ProPttChannel channel) {
        // The slot is cleared only if it still holds this very channel; a negative slot type means
        // it sits in none.
        if (channel.getSlotType() >= 0 && repository.getChannelAt(channel.getSlotType()) == channel) {
            repository.removeChannelFromSlot(channel.getSlotType());
        }
        repository.getChannels().remove(channel.getChannelId());
        repository.getChannelMap().remove(channel.getChannelId());
    }

    /**
     * Copies the signed-in user's own profile (the sign-in reply or a profile reply) into the
     * session: the user's name (AppSettings; the session's own name is the account), status message
     * (URL-encoded, as the screen sends it), e-mail (the session's server URL field, which the
     * account screens read as the e-mail), presence and whether the e-mail is checked.
     */
    private void applyProfile(JSONObject profile) throws Exception {
        SessionRepository2 session = repository.getSessionRepository();
        // Profile events about other users change nothing.
        if (!profile.optString("UserID").equals(session.getAccount())) {
            return;
        }
        // Falls back to the account when the profile has no UserName.
        AppSettings.getInstance(PTTService.this).userName = profile.optString("UserName", session.getAccount());
        ClientConfig own = new ClientConfig();
        own.setUserId(session.getAccount());
        own.setName(AppSettings.getInstance(PTTService.this).userName);
        repository.setProfile(own);
        // the session's name is its account, as the chat and PTT records and the watch read it
        session.setName(session.getAccount());
        session.setStatusMessage(URLDecoder.decode(profile.optString("StatusText", ""), "UTF-8"));
        session.setServerUrl(profile.optString("Email", ""));
        session.setPresence(presence(profile.optString("Presence")));
        // "make myself searchable": a profile without the field is searchable
        settings.setSearchableMyInfo(profile.optInt("Visable", 1) != 0);
        // whether the e-mail is checked, which the account screens read from the server settings
        if (profile.has("CheckedEmail") && repository.getServerConfigObject() != null) {
            repository.getServerConfigObject().put("CheckedEmail", profile.getBoolean("CheckedEmail"));
        }
    }

    /**
     * The presence a user set ({"Status":1} online, 2 busy); a user who set none is online.
     */
    private static UserProfile.Presence presence(String json) throws JSONException {
        // Text not starting with "{" counts as online, an empty string included. For example,
        // {"Status":2} gives busy, while {"Status":3} or {} give online.
        int status = json.startsWith("{") ? new JSONObject(json).optInt("Status", 1) : 1;
        return status == 2 ? UserProfile.Presence.PRESENCE_BUSY : UserProfile.Presence.PRESENCE_ONLINE;
    }

    /**
     * Another user's presence notice: that user as a contact and as a member of each channel,
     * offline once signed out.
     */
    private void applyPresence(String userId, JSONObject notice) throws JSONException {
        UserProfile.Presence presence = notice.optBoolean("Online") ? presence(notice.optString("Presence")) : UserProfile.Presence.PRESENCE_OFFLINE;
        UserProfile contact = repository.getContactMap().get(userId);
        if (contact != null) {
            contact.setPresence(presence);
        }
        // A member may be the same object as the contact above, in which case it is set twice to
        // the same value.
        for (ProPttChannel channel : repository.getChannelMap().values()) {
            UserProfile member = channel.getMembers().get(userId);
            if (member != null) {
                member.setPresence(presence);
            }
        }
    }

    /**
     * Stores a private message in the chat with its sender, which is opened when there is none.
     */
    private void receivePrivateMessage(String sender, String message) {
        chatWith(sender).receiveMessage(senderName(sender), message);
        // The notification is shown only when isNotReceiveChat returns true. Any "{{" in the text
        // is shown as "{".
        if (settings.isNotReceiveChat())
            PttNotifier.getInstance(this).showTranslatedChatMessage(senderName(sender), message.replace("{{", "{"), chatWith(sender));
    }

    /**
     * The shown name of a contact is its user id field, as applyBuddies fills it; an unknown
     * sender shows its account.
     */
    private String senderName(String sender) {
        UserProfile contact = repository.getContactMap().get(sender);
        return contact != null ? contact.getUserId() : sender;
    }

    /**
     * The one-to-one chat with that user, opened when there is none.
     */
    private OneToOneChat chatWith(String sender) {
        OneToOneChat chat = repository.getOneToOneChats().get(sender);
        if (chat == null) {
            chat = new OneToOneChat(this, sender, senderName(sender));
            repository.getOneToOneChats().put(sender, chat);
        }
        return chat;
    }

    /**
     * Signs in with the stored account unless a session is already up or on its way.
     */
    private void startSession() {
        String account = repository.getSessionRepository().getAccount();
        String password = repository.getSessionRepository().getAppKey();
        // Returns while a session is up or a sign-in is under way, so repeated starts do not sign
        // in twice. Missing credentials leave the service idle.
        if (connected || signingIn || account == null || account.isEmpty() || password == null || password.isEmpty()) {
            return;
        }
        // the address typed in the server settings (KEY_SERVER_SETTING_AUTO off) is the server to use;
        // the automatic one is the public service, SettingsStore's provisioning host
        String typedAddress = repository.getStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        // The typed address is used only when it is set and automatic server selection is off.
        if (typedAddress != null && !typedAddress.isEmpty() && !repository.getBooleanPref("KEY_SERVER_SETTING_AUTO", true)) {
            repository.setServerAddress(typedAddress);
        } else {
            repository.setServerAddress("pv.provision.example");
        }
        // The port follows the SSL setting, while the address is the same either way.
        int port = repository.usesSsl() ? 8080 : 8088;
        DLog.log(TAG, "startSession " + account + " " + repository.getServerAddress() + ":" + port);
        // Set before connecting and cleared by onConnected or onDisconnected.
        signingIn = true;
        client.connectToServer(repository.getServerAddress(), port, account, password, "android", 0, 0, 0, "", clientEvents);
    }

    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Stops once retrying ends or a session is up. Otherwise it retries with the stored
            // parameters every KEEP_ALIVE_INTERVAL_MS, that is every 60 s.
            if (!retrying || connected) return;
            DLog.log(TAG, "retry connect");
            client.connectWithStoredParams();
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
        }
    };

    private void shutdown() {
        // Clearing this lets a later logout disconnect start a new sign-in (see onDisconnected).
        provisioned = false;
        stopWork();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each stop call checks its own running flag or object, so stopWork can run from both shutdown
     * and onDestroy.
     */
    private void stopWork() {
        retrying = false;
        // Drops every pending runnable on the handler: retryTask, stillness checks, Wi-Fi rescans
        // and event work still waiting to run.
        handler.removeCallbacksAndMessages(null);
        stopManDown();
        stopBatteryDetection();
        stopWifiScan();
        stopBeaconScan();
        obtainMediaButton(false);
        if (tts != null) {
            // The engine is rebuilt lazily by speak the next time there is something to say.
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
    }

    // ── Notification ───────────────────────────────────────────────────────

    /**
     * Builds the notification PttNotifier hands over in the intent's extras; an ongoing one
     * becomes the service's foreground notification.
     */
    private void postNotification(Intent intent) {
        int id = intent.getIntExtra("id", ONGOING_NOTIFICATION_ID);
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        int flag = intent.getIntExtra("flag", 0);
        int lastPttState = intent.getIntExtra("lastPTTState", 0);
        // A missing or non-numeric channel id becomes 0, which means no channel, so no last-PTT
        // action is added.
        int channelId = parseInt(intent.getStringExtra("channelID"));
        PttNotifier.NotiCommand command = null;
        // An unknown or missing command name leaves command null, and the notification is still
        // posted.
        try {
            command = PttNotifier.NotiCommand.valueOf(intent.getStringExtra("command"));
        } catch (Exception e) {
            DLog.log(TAG, "postNotification command : " + intent.getStringExtra("command"));
        }
        // Only a flag exactly equal to FLAG_ONGOING_EVENT counts as ongoing. The flag is also ORed
        // into the built notification below.
        boolean ongoing = flag == Notification.FLAG_ONGOING_EVENT;
        // An ongoing notification reuses the repository's stored pending intent when there is one.
        PendingIntent contentIntent = ongoing && repository.getPendingIntent() != null
                ? repository.getPendingIntent()
                : PttNotifier.getInstance(this).makeMainPendingIntent(id, command, channelId);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.proptt_noti)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setNumber(intent.getIntExtra("badge", 0))
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing);
        if (intent.getBooleanExtra("isTicker", false)) {
            builder.setTicker(title + "\n" + content);
        }
        if (ongoing && channelId != 0) {
            Intent lastPtt = new Intent(this, PTTService.class).setAction("action.lastPTT").putExtra("channelID", channelId);
            // The icon shows stop while the last PTT plays (state 1) and play otherwise. The
            // action sends action.lastPTT back to this service.
            builder.addAction(lastPttState == 1 ? R.drawable.noti_stop : R.drawable.play_n,
                    getString(R.string.LastPTTPlayButtonUse),
                    PendingIntent.getService(this, 0, lastPtt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // the talk button, where it is turned on and the channel in front is joined
        ProPttChannel front = repository.getForegroundChannel();
        if (ongoing && settings.isVideoLockEnabled() && front != null && front.isConnected()) {
            builder.addAction(R.drawable.video_lock_un, getString(R.string.PushToTalkButton), PendingIntent.getService(this, 1,
                    new Intent(this, PTTService.class).setAction("action.noti.Lock"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // a chat message's reply, which the receiver sends to the channel (mutable: the reply fills it)
        if (command == PttNotifier.NotiCommand.showChatMessage || command == PttNotifier.NotiCommand.showChatMessage11) {
            // The request code id keeps each message's reply intent apart. The mutable flag lets
            // the system add the typed reply under EXTRA_REPLY.
            Intent reply = new Intent(this, PTTBroadcastReceiver.class).setAction("com.lorletra.proptt.ACTION_WEARABLE")
                    .putExtra("com.lorletra.proptt.EXTRA_REPLY_COMMAND", command.ordinal())
                    .putExtra("com.lorletra.proptt.EXTRA_CHANNELID", String.valueOf(channelId));
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_reply_white_48dp), getString(R.string.Reply),
                    PendingIntent.getBroadcast(this, id, reply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                    .addRemoteInput(new RemoteInput.Builder("com.lorletra.proptt.EXTRA_REPLY").setLabel(getString(R.string.app_name)).build()).build());
        }
        Notification notification = builder.build();
        notification.flags |= flag;

        // An ongoing post replaces the foreground notification with the same id; others go through
        // the notification manager.
        if (ongoing) {
            startForeground(id, notification);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
        }
    }

    // ── Channels ───────────────────────────────────────────────────────────

    private ProPttChannel channelById(int channelId) {
        return repository.getChannels().get(channelId);
    }

    /**
     * Plays the channel's last PTT, or stops it when it is playing, and marks it read.
     */
    private void playLastPtt(ProPttChannel channel) {
        if (channel == null) return;
        long pttId = channel.getLastPttId();
        // A channel with no last PTT (-1) is not marked, but its sound is still asked for.
        if (pttId != -1) {
            channel.updatePttField(Long.toString(pttId), "KEY_READ", 1);
        }
        repository.playChannelSound(0, channel);
    }

    /**
     * Moves to the next (or previous) of the four slots that holds a channel; with skip, only
     * slots whose channel is connected count.
     */
    private void changeChannel(boolean next, boolean skip) {
        // A non-numeric stored slot reads as 0.
        int current = parseInt(settings.getSelectedSlotType());
        for (int i = 1; i < 4; i++) {
            // Wraps around the four slots in either direction. Going back from slot 0, i = 1 gives
            // ((0 - 1) % 4 + 4) % 4 = 3. At most three other slots are tried, so the current slot
            // is never picked again.
            final int slot = ((next ? current + i : current - i) % 4 + 4) % 4;
            ProPttChannel channel = repository.getChannelAt(slot);
            if (channel == null || (skip && !channel.isConnected())) continue;

            DLog.log(TAG, "changeChannel slot : " + current + " -> " + slot);
            final Activity screen = repository.getActivity();
            // The main screen switches its own slot on the main thread. Without it, the stored
            // slot and the foreground channel are set directly.
            if (screen instanceof MainActivity) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) screen).changeSlot(slot, false);
                    }
                });
            } else {
                settings.setSelectedSlotType(slot);
                repository.setForegroundChannel(channel);
            }
            return;
        }
    }

    private void speak(final String text) {
        // Null or empty text is ignored without creating the engine.
        if (text == null || text.isEmpty()) return;
        // The engine is created on first use. Text asked for before its init finishes waits in
        // pendingSpeech and is spoken when init succeeds.
        if (tts == null) {
            pendingSpeech = text;
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsReady = status == TextToSpeech.SUCCESS;
                    if (ttsReady && pendingSpeech != null) {
                        // QUEUE_FLUSH cuts off whatever is being spoken.
                        tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, TAG);
                    }
                    pendingSpeech = null;
                }
            });
        } else if (ttsReady) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
        } else {
            pendingSpeech = text;
        }
    }

    /**
     * Sends a watch or notification quick reply to the channel it answers.
     */
    private void sendReply(String channelId, String reply) {
        ProPttChannel channel = channelById(parseInt(channelId));
        // An unknown channel or a null reply sends nothing.
        if (channel != null && reply != null) {
            channel.sendPublicMessage(reply);
        }
    }

    private void handleMediaButton(KeyEvent event) {
        // Ignored while the app is in front.
        if (event == null || repository.isAppForeground()) return;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return;
        ProPttChannel channel = repository.getForegroundChannel();
        PttPreferences.PushButtonType type = settings.getPushButtonType();
        // Only the first down of a press acts, so key repeats while held are ignored. In toggle
        // mode the up event does nothing; in press-and-hold mode it stops talking.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (type == PttPreferences.PushButtonType.TOGGLE) {
                RootActivity.togglePtt(repository.getMediaProfile(), channel, 5);
            } else {
                RootActivity.startPtt(repository.getMediaProfile(), channel, 5);
            }
            PTTBroadcastReceiver.bringToFront(this);
        } else if (event.getAction() == KeyEvent.ACTION_UP && type == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
            RootActivity.stopPtt(channel, 5);
        }
    }

    /**
     * Holds a media session while the earphone button is to be taken even with the screen off, so
     * the headset button reaches the service.
     */
    private void obtainMediaButton(boolean obtain) {
        if (obtain) {
            // The session is made once and reused. Releasing it drops it entirely, so the next
            // obtain builds a new one.
            if (mediaSession == null) {
                mediaSession = new MediaSession(this, TAG);
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        handleMediaButton((KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                        // Returning true marks the button event as handled.
                        return true;
                    }
                });
            }
            mediaSession.setActive(true);
        } else if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * The app's controller of a video channel, the SDK channel's events going to it: this user's
     * announcer (videoId 0), or a player of a video shared under that id.
     */
    private VideoChannelController openVideoController(int videoId) {
        // A one-element array lets the proxy reach the controller, which can only be made after
        // the proxy it is given exists.
        final VideoChannelController[] controller = new VideoChannelController[1];
        VideoChannelEvent events = (VideoChannelEvent) Proxy.newProxyInstance(VideoChannelEvent.class.getClassLoader(),
                new Class[]{VideoChannelEvent.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : method.invoke(controller[0], args);
                    }
                });
        // The SDK channel is opened with the proxy, so its events reach the controller stored just
        // after.
        controller[0] = new VideoChannelController(this, videoId == 0
                ? client.openVideoAnnouncerChannel(events) : client.openVideoPlayerChannel(videoId, events));
        return controller[0];
    }

    private void tellWidgetNetwork(boolean available) {
        // An explicit broadcast to the widget provider carrying NETWORK true or false.
        sendBroadcast(new Intent(this, ProPTTWidget.class).setAction("action.network").putExtra("NETWORK", available));
    }

    private void sendLocation() {
        // sharing turned off sends nothing more, and the cycle ends
        if (!settings.isSendLocation()) {
            return;
        }
        client.sendLocationToServer();
        PttPreferences.LocationTransferCycle cycle = settings.getLocationTransferCycle();
        // Thirty and Fifteen re-arm this action as a one-shot alarm 30 s or 15 s later; any other
        // cycle sends only once here.
        int delay = cycle == PttPreferences.LocationTransferCycle.Thirty ? 30000
                : cycle == PttPreferences.LocationTransferCycle.Fifteen ? 15000 : 0;
        if (delay > 0) {
            // Request code 9003 keeps this alarm apart from the others, and a new one replaces the
            // one still pending.
            setAlarm("action.location.sending", 9003, System.currentTimeMillis() + delay);
        }
    }

    // ── Emergency detection ────────────────────────────────────────────────

    private final SensorEventListener motionListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnitude of the acceleration vector, about 9.81 (GRAVITY_EARTH) at rest. For
            // example, values 0, 0, 9.8 give 9.8, which is off by less than 1.5 and so is not
            // movement.
            float g = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                    + event.values[2] * event.values[2]);
            long now = SystemClock.elapsedRealtime();
            if (Math.abs(g - SensorManager.GRAVITY_EARTH) > MOVEMENT) {
                lastMovement = now;
            }
            // Movement is tracked whenever the listener runs, but fall detection also needs the
            // man-down setting. A reading under 3 marks free fall, and one over 25 within 1000 ms
            // of it raises the emergency.
            if (settings.isManDown() && !emergencyRaised) {
                if (g < FREE_FALL) {
                    freeFallAt = now;
                } else if (g > IMPACT && now - freeFallAt < 1000) {
                    raiseEmergency();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // Checks once a second for a stillness longer than the configured check time
    private final Runnable stillnessCheck = new Runnable() {
        @Override
        public void run() {
            if (!manDownRunning) return;
            // The direct setting uses its own check time in seconds; any other type waits 60 s.
            int seconds = settings.getManMovementType() == PttPreferences.ManMovementType.DIRECT_SETTING
                    ? settings.getEmergencyCheckTime() : 60;
            // For example, with 30 s set and the last movement 31 000 ms ago, the emergency is
            // raised. The check repeats every second while detection runs.
            if (settings.isManMovement() && !emergencyRaised
                    && SystemClock.elapsedRealtime() - lastMovement > seconds * 1000L) {
                raiseEmergency();
            }
            handler.postDelayed(this, 1000);
        }
    };

    private void startManDown() {
        // Without a sensor manager or an accelerometer nothing starts, and manDownRunning stays
        // false.
        if (manDownRunning || sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) return;
        manDownRunning = true;
        // Starting counts as movement, so the stillness timer begins now.
        lastMovement = SystemClock.elapsedRealtime();
        sensorManager.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(stillnessCheck, 1000);
    }

    private void stopManDown() {
        if (manDownRunning) {
            manDownRunning = false;
            sensorManager.unregisterListener(motionListener);
            handler.removeCallbacks(stillnessCheck);
        }
        // Clears a raised emergency even when detection was not running.
        clearEmergency();
    }

    /**
     * A touch, a key or the popup's close restarts the watch.
     */
    private void resetManDown() {
        lastMovement = SystemClock.elapsedRealtime();
        clearEmergency();
    }

    private void clearEmergency() {
        // The siren and the emergency notification are touched only when an emergency was raised.
        if (emergencyRaised) {
            emergencyRaised = false;
            SoundPlayer.getInstance(this).stopSiren();
            PttNotifier.getInstance(this).cancel(EMERGENCY_NOTIFICATION_ID);
        }
    }

    /**
     * A fall or a long stillness: the SOS goes to the channel in front, the siren loops and the
     * popup asks the user to respond.
     */
    private void raiseEmergency() {
        DLog.log(TAG, "raiseEmergency");
        // Set first so the sensor and stillness checks cannot raise it again while the popup is
        // open.
        emergencyRaised = true;
        ProPttChannel channel = repository.getForegroundChannel();
        if (channel != null) {
            // With no channel in front no SOS is sent, but the notification, siren and popup still
            // go out.
            channel.sendSos();
        }
        PttNotifier.getInstance(this).showEmergencyDetection(channel, true);
        SoundPlayer.getInstance(this).playSirenAlarm();
        startActivity(new Intent(this, EmergencyDetectionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("isOpenEmergencyPopup", true));
    }

    /** The USB PTT device of the chosen type connects when it is attached or its permission is granted. */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The chosen type's ordinal is compared with the SDK's constants, so the enum order
            // must match the SDK's device types.
            int type = settings.getUsbDeviceButtonType().ordinal();
            if (type == PTTConst.USB_DEVICE_TYPE_DISABLE) return;
            // a refused permission leaves the device alone
            if (PushToTalkActivity.USB_PERMISSION_ACTION.equals(intent.getAction())
                    && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) return;
            client.setUSBDeviceType(type);
            // Connecting and disconnecting run on their own threads, not on the thread that
            // delivers the broadcast.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
                new Thread(client::disconnectUSBDevice).start();
            else
                new Thread(() -> client.connectUSBDevice("")).start();
        }
    };

    /** The BLE button talks on the channel in front while it is held, as the headset button does. */
    private final BleListener bleButtonListener = new BleListener() {
        // Down always starts and up always stops talking. The push button type that governs the
        // headset button is not read here.
        public void onButtonDown(int button) {
            RootActivity.startPtt(repository.getMediaProfile(), repository.getForegroundChannel(), 5);
        }

        public void onButtonUp(int button) {
            RootActivity.stopPtt(repository.getForegroundChannel(), 5);
        }

        // The other button events are not used.
        public void onConnect() { }
        public void onIdentified() { }
        public void onDisconnect() { }
        public void onConnectFailure(int reason) { }
        public void onOperationFailure(int reason) { }
        public void onStatusChanged(int state) { }
        public void onTap(int button) { }
        public void onDoubleTap(int button) { }
        public void onLongPress(int button) { }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is sticky, so registering for it delivers the current level
            // at once.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            if (level < 0 || scale <= 0) return;
            // The percent is level * 100 / scale in integer math. For example, level 30 of scale
            // 200 gives 15, which is low unless the phone is plugged in.
            boolean low = !charging && level * 100 / scale <= LOW_BATTERY_PERCENT;
            // One alert each time the level drops to the threshold
            if (low && !batteryLow) {
                ProPttChannel channel = repository.getForegroundChannel();
                if (channel != null) channel.sendSos();
            }
            batteryLow = low;
        }
    };

    private void startBatteryDetection() {
        if (batteryRunning) return;
        batteryRunning = true;
        // Reset so that a battery already low sends an SOS with the first reading.
        batteryLow = false;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void stopBatteryDetection() {
        if (batteryRunning) {
            batteryRunning = false;
            unregisterReceiver(batteryReceiver);
        }
    }

    /**
     * Re-arms the daily alarms of the reserved schedule and starts or stops the detection as the
     * schedule says now.
     */
    private void applyEmergencySchedule() {
        // Each alarm fires once. Every time one of them fires, this method re-arms all four for
        // their next time.
        setDailyAlarm(EmergencyStartSet, 9101, repository.getEmergencyStartTime());
        setDailyAlarm(EmergencyEndSet, 9102, repository.getEmergencyEndTime());
        setDailyAlarm(EmergencyExceptionStartSet, 9103, repository.getEmergencyExceptionStartTime());
        setDailyAlarm(EmergencyExceptionEndSet, 9104, repository.getEmergencyExceptionEndTime());

        Calendar now = Calendar.getInstance();
        // Indexed from Sunday: DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting SUNDAY gives
        // 0 to 6.
        boolean[] days = {settings.isSunday(), settings.isMonday(), settings.isTuesday(), settings.isWednesday(),
                settings.isThursday(), settings.isFriday(), settings.isSaturday()};
        // Active means inside the start-to-end window, on a chosen weekday, and outside the
        // exception window when exceptions are on.
        boolean active = inDailyRange(repository.getEmergencyStartTime(), repository.getEmergencyEndTime(), now)
                && days[now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]
                && !(settings.isEmergencyException() && inDailyRange(repository.getEmergencyExceptionStartTime(),
                repository.getEmergencyExceptionEndTime(), now));
        repository.setEmergencyActive(active);
        DLog.log(TAG, "applyEmergencySchedule active : " + active);

        // The active flag is always stored, but detection starts or stops only when the reserved
        // start is on.
        if (!settings.isEmergencyDetectionReservedStart()) return;
        if (active) {
            // Man-down detection starts if either the fall or the stillness setting is on; each
            // check reads its own setting again.
            if (settings.isManDown() || settings.isManMovement()) startManDown();
            if (settings.isBatteryDetection()) startBatteryDetection();
        } else {
            stopManDown();
            stopBatteryDetection();
        }
    }

    // Compares times of day only; a range whose end is before its start runs past midnight.
    private static boolean inDailyRange(long start, long end, Calendar now) {
        int s = minuteOfDay(start), e = minuteOfDay(end);
        int n = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // For example, 22:00 to 06:00 gives s = 1320 and e = 360, so 23:00 (1380) is inside and
        // 12:00 (720) is outside. The end minute itself is excluded, and equal start and end give
        // an empty range.
        return s <= e ? n >= s && n < e : n >= s || n < e;
    }

    private static int minuteOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        // Read in the default time zone, so the stored time's hour and minute are taken as local
        // time.
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private void setDailyAlarm(String action, int requestCode, long time) {
        // Only the hour and minute of the stored time are used, placed today or tomorrow if that
        // moment has passed. At 10:00, a 09:30 time is set for 09:30 tomorrow.
        Calendar next = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time);
        next.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        setAlarm(action, requestCode, next.getTimeInMillis());
    }

    private void setAlarm(String action, int requestCode, long triggerAt) {
        Intent intent = new Intent(this, PTTService.class).setAction(action);
        // The same action and request code give the same PendingIntent, so re-arming replaces the
        // earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 23 an exact alarm must allow idle to fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    // ── Record pruning ─────────────────────────────────────────────────────

    private String cutoff(int hours) {
        // Dates are compared as text against KEY_DATE, which orders correctly only while both
        // sides use the same fixed-width format from DateFormats.
        return DateFormats.getUtcFullFormat().format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    /**
     * Deletes channel chat older than the chosen number of hours, with its images, and checks
     * again after KEEP_ALIVE_INTERVAL_MS.
     */
    private void deleteOldChat() {
        int hours = settings.getChatAlarmTime();
        // Zero or fewer hours turns pruning off, and the alarm cycle ends here.
        if (hours <= 0) return;
        // Only this account's rows on the current server are affected.
        String[] args = {repository.getSessionRepository().getAccount(), repository.getServerUrl(), cutoff(hours)};
        String where = "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_DATE < ?";
        ChatDatabase2 chatDb = ChatDatabase2.getInstance(this);
        // Image files are deleted before their rows, while their paths can still be read.
        Cursor cursor = chatDb.getReadableDatabase("test123").rawQuery("SELECT KEY_IMAGE FROM chat WHERE " + where, args);
        while (cursor.moveToNext()) {
            String image = cursor.getString(0);
            if (image != null && !image.isEmpty()) new File(image).delete();
        }
        cursor.close();
        int count = chatDb.getWritableDatabase("test123").delete("chat", where, args);
        DLog.log(TAG, "deleteOldChat count : " + count);
        // Re-armed after each run, so pruning repeats every 60 s while the setting stays above
        // zero.
        setAlarm("action.chat.deletion", 9001, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL_MS);
    }

    /**
     * Deletes PTT records older than the chosen number of hours, with their media, and checks again
     * after KEEP_ALIVE_INTERVAL_MS.
     */
    private void deleteOldPtt() {
        int hours = settings.getPttAlarmTime();
        if (hours <= 0) return;
        String limit = cutoff(hours);
        PttDatabase pttDb = PttDatabase.getInstance(this);
        ArrayList<String> media = new ArrayList<>();
        // Collects the media paths of this account's records older than the cutoff; the delete
        // below applies the same limit in SQL.
        Cursor cursor = pttDb.getRecordsForAccount(this);
        while (cursor.moveToNext()) {
            String date = cursor.getString(cursor.getColumnIndex("KEY_DATE"));
            String path = cursor.getString(cursor.getColumnIndex("KEY_MEDIA_PATH"));
            if (date != null && date.compareTo(limit) < 0 && path != null) media.add(path);
        }
        cursor.close();
        pttDb.deleteRecordsAndMedia(media, "KEY_SERVER_ADDRESS = ? AND KEY_ACCOUNT = ? AND KEY_DATE < ?",
                new String[]{repository.getServerUrl(), repository.getSessionRepository().getAccount(), limit}, "", "", "");
        // Re-armed like chat pruning, every KEEP_ALIVE_INTERVAL_MS while hours stay above zero.
        setAlarm("action.ptt.deletion", 9002, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL_MS);
    }

    // ── Wi-Fi AP and beacon search ─────────────────────────────────────────

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The repository's alert list holds the latest scan results and is replaced in place
            // on each scan.
            List aps = repository.getAlertList();
            aps.clear();
            aps.addAll(wifiManager.getScanResults());
        }
    };

    private final Runnable wifiRescan = new Runnable() {
        @Override
        public void run() {
            if (!wifiScanning) return;
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
            // A new scan is asked for every 60 s until stopWifiScan clears the flag.
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
        }
    };

    private void startWifiScan() {
        if (wifiScanning) return;
        wifiScanning = true;
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.post(wifiRescan);
    }

    private void stopWifiScan() {
        if (wifiScanning) {
            wifiScanning = false;
            handler.removeCallbacks(wifiRescan);
            unregisterReceiver(wifiReceiver);
        }
    }

    private final RangeNotifier beaconNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            // The repository's pending list holds the beacons of the latest ranging pass, replaced
            // each time.
            List found = repository.getPendingList();
            found.clear();
            found.addAll(beacons);
        }
    };

    private void startBeaconScan() {
        // A non-null manager marks ranging as running, so a second start does nothing.
        if (beaconManager != null) return;
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.addRangeNotifier(beaconNotifier);
        beaconManager.startRangingBeacons(beaconRegion);
    }

    private void stopBeaconScan() {
        if (beaconManager != null) {
            beaconManager.stopRangingBeacons(beaconRegion);
            beaconManager.removeRangeNotifier(beaconNotifier);
            beaconManager = null;
        }
    }

    // ── Files ──────────────────────────────────────────────────────────────

    /**
     * Shares a file in its channel through an SDK file channel; the chat row keyed by MessageID
     * follows the transfer through the repository's maps.
     */
    private void uploadFile(Intent intent) {
        final ProPttChannel channel = channelById(intent.getIntExtra("ChannelID", -1));
        final String path = intent.getStringExtra("FilePath");
        final long size = intent.getLongExtra("FileSize", 0L);
        // Needs a known channel and a path; a missing size counts as 0.
        if (channel == null || path == null) return;
        File file = new File(path);
        // the sent file's chat row, uploading
        final long messageId = intent.hasExtra("MessageID") ? intent.getLongExtra("MessageID", -1L)
                : (Long) channel.saveFileMessage(15, 1, repository.getSessionRepository().getAccount(), AppSettings.getInstance(this).userName,
                file.getName(), null, 0, file.getName(), file.getParent(), size, 9).first;
        // 9 marks the transfer in progress; endTransfer moves it to 30 or 20 only from 9.
        repository.getTransferStates().put(messageId, 9);

        FileChannel fileChannel = client.openFileSenderChannel(new FileChannelEvent() {
            @Override
            public void onFileChannelCreated(FileChannel fc, int channelId) {
                // Once the SDK gives the file channel id, the file is announced in the chat
                // channel and the stream starts.
                channel.shareFile(channelId, path, size);
                fc.startStream();
            }

            @Override
            public void onFileChannelStreamStarted(FileChannel fc) {
                DLog.log(TAG, "upload started : " + path);
            }

            @Override
            public void onFileChannelStreamStopped(FileChannel fc) {
                // all sent: the server's completion ends it
                DLog.log(TAG, "upload sent : " + path);
            }

            @Override
            public void onFileChannelStreamCompleted(FileChannel fc) {
                endTransfer(fc, channel, messageId, 30);
            }

            @Override
            public void onFileChannelBulkDataCaptured(FileChannel fc, byte[] data, int offset, long length) {
                // Rows with a negative id are not tracked.
                if (messageId < 0) return;
                // Sent bytes add up per chunk. After a resume at 8192, chunks of 4096 bytes give
                // 8192, 12288, 16384.
                Long sent = (Long) repository.getUploadedSizes().get(messageId);
                // A null buffer reports the offset a resumed upload starts from
                repository.getUploadedSizes().put(messageId, data == null ? length : (sent == null ? 0L : sent) + length);
            }

            @Override
            public void onFileChannelBulkDataReceived(FileChannel fc, byte[] data, int offset, long length) {
            }

            @Override
            public void onFileChannelError(FileChannel fc, int code, String message) {
                DLog.log(TAG, "upload error " + code + " : " + message);
                endTransfer(fc, channel, messageId, 20);
            }
        });
        FileTransfer transfer = new FileTransfer(this, fileChannel);
        transfer.setOwner(channel);
        // Only a tracked row keeps its transfer, which endTransfer later removes.
        if (messageId >= 0) {
            repository.getUploadTransfers().put(messageId, transfer);
        }
        // The transfer asks for a channel with the file's name and folder, and
        // onFileChannelCreated carries on from there.
        transfer.requestChannel(channel.getChannelId(), file.getName(), file.getParent());
    }

    /**
     * Fetches a file shared in a channel into FilePath/FileName.
     */
    private void downloadFile(Intent intent) {
        final long messageId = intent.getLongExtra("MessageID", -1L);
        final ProPttChannel channel = channelById(intent.getIntExtra("ChannelID", -1));
        // An untracked download keeps no state, but it still runs.
        if (messageId >= 0) {
            repository.getTransferStates().put(messageId, 9);
        }
        FileChannel fileChannel = client.openFileReceiverChannel(intent.getIntExtra("FileChannelId", 0),
                intent.getStringExtra("FilePath"), intent.getStringExtra("FileName"), intent.getLongExtra("FileSize", 0L),
                new FileChannelEvent() {
                    @Override
                    public void onFileChannelCreated(FileChannel fc, int channelId) {
                        DLog.log(TAG, "download channel : " + channelId);
                    }

                    @Override
                    public void onFileChannelStreamStarted(FileChannel fc) {
                        DLog.log(TAG, "download started : " + fc.getFileName());
                    }

                    @Override
                    public void onFileChannelStreamStopped(FileChannel fc) {
                        DLog.log(TAG, "download stopped : " + fc.getFileName());
                    }

                    @Override
                    public void onFileChannelStreamCompleted(FileChannel fc) {
                        endTransfer(fc, channel, messageId, 30);
                    }

                    @Override
                    public void onFileChannelBulkDataCaptured(FileChannel fc, byte[] data, int offset, long length) {
                    }

                    @Override
                    public void onFileChannelBulkDataReceived(FileChannel fc, byte[] data, int offset, long length) {
                    }

                    @Override
                    public void onFileChannelError(FileChannel fc, int code, String message) {
                        DLog.log(TAG, "download error " + code + " : " + message);
                        endTransfer(fc, channel, messageId, 20);
                    }
                });
        // The chat row cancels a download through this map, under the file channel id
        repository.getDownloadTransfers().put(intent.getIntExtra("FileChannelId", 0), new FileTransfer(this, fileChannel));
        // The receiving stream starts at once, unlike the upload, which waits for its channel.
        fileChannel.startStream();
    }

    /**
     * A transfer's end: its row's state 30 (done) or 20 (failed), once; the closing's own report
     * that follows is not a failure.
     */
    private void endTransfer(FileChannel fileChannel, ProPttChannel channel, long messageId, int state) {
        // Only a transfer still in state 9, or never tracked, is ended. After completion has
        // stored 30, the error report that follows returns here without closing again.
        if (messageId >= 0 && repository.getTransferStates().get(messageId) != null
                && (Integer) repository.getTransferStates().get(messageId) != 9) {
            return;
        }
        if (messageId >= 0) {
            repository.getUploadTransfers().remove(messageId);
            repository.getTransferStates().put(messageId, state);
            if (channel != null) {
                channel.updateChatField(String.valueOf(messageId), "KEY_FILE_STATUS", state);
            }
        }
        // Also reached when messageId is below 0, so untracked transfers still close their
        // channel.
        client.closeFileChannel(fileChannel);
    }

    private void viewFile(String path) {
        if (path == null) return;
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // A content URI from the app's FileProvider, with a read grant, lets the viewing app open
        // the file.
        Uri uri = FileProvider.getUriForFile(this, "com.lorletra.proptt.fileprovider", file);
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(view);
    }

    /**
     * Null or non-numeric text gives 0, which the callers treat as no channel or slot 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
