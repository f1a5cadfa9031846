/*
 * Runs a push-to-talk sign-in in stages, each started by the previous one's callback. connect
 * posts PROVISION_REQ; onProvisionResponse keeps the server address and one-time key and opens the
 * main session; onUserConnected sends CONNECT; only a successful CONNECT reply sets connected and
 * opens the audio sessions. All inbound traffic passes through onCommand, which sends a video
 * share session's messages to its VideoStreamChannel and splits the rest into replies (onReply),
 * notices (onNotice) and media (onMediaPacket). Lock state lives in the ChannelInfo objects of the
 * channels map and changes here through setLockStatus; talkingChannel marks the one channel this
 * client is sending on. Most remaining members store a setting and forward it to MediaController,
 * BluetoothController, UsbDeviceController or the platform LocationManager.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Base64;
import android.view.SurfaceView;

import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.bluetooth.BluetoothController;
import app.bluetooth.ProvisionListener;
import app.net.UDPClient;
import app.network.NetworkController;
import app.network.ResolveCallback;

import net.TcpClient;

import usb.UsbDeviceController;
import usb.UsbPeripheral;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core controller, behind PTTClient, PTTChannel, Group and the file and video channels.
 * It provisions the account over HTTP, signs in on the server session that NetworkController
 * holds, sends each request as a JSON command and hands the replies and the server's
 * notifications to PTTClientEvent and the channel events. While this client holds a channel's
 * talk lock it sends the encoded microphone frames on the audio session; frames of other talkers
 * go to MediaController's players. One controller stands for each application context.
 */
public class AppLogger implements NetworkController.NetworkListener, MediaController.EventDelegate {
    private static final String TAG = "AppLogger";

    // Commands of the session protocol (type 17 requests, type 33 replies, type 81 notices)
    public static final byte DISCONNECT = 18;
    /**
     * CONNECT signs the user in on the main session; CONNECT2 binds each later session (audio TCP,
     * UDP, video share) to that sign-in.
     */
    public static final byte CONNECT = 20;
    public static final byte CONNECT2 = 21;
    public static final byte PHOTO_UPLOAD = 35;
    public static final byte GET_CHANNELS = 40;
    public static final byte GET_CHANNEL = 41;
    public static final byte CREATE_CHANNEL = 42;
    public static final byte DELETE_CHANNEL = 43;
    public static final byte UPDATE_CHANNEL = 44;
    public static final byte SUBSCRIBE = 45;
    public static final byte UNSUBSCRIBE = 46;
    public static final byte JOIN = 47;
    public static final byte LEAVE = 48;
    public static final byte LOCK = 49;
    public static final byte UNLOCK = 50;
    public static final byte INVITE = 51;
    public static final byte ACCEPT_INVITE = 52;
    public static final byte DENY_INVITE = 53;
    public static final byte CANCEL_INVITE = 54;
    public static final byte ACCEPT_SUBSCRIBE = 55;
    public static final byte DENY_SUBSCRIBE = 56;
    public static final byte CANCEL_SUBSCRIBE = 57;
    public static final byte GET_MEMBERS = 58;
    public static final byte GET_USERS = 59;
    public static final byte PUBLIC_MESSAGE = 60;
    public static final byte PRIVATE_MESSAGE = 61;
    public static final byte PUBLIC_CUSTOM_MESSAGE = 62;
    public static final byte PRIVATE_CUSTOM_MESSAGE = 63;
    public static final byte PRESENCE = 64;
    public static final byte GET_PROFILE = 65;
    public static final byte UPDATE_PROFILE = 66;
    public static final byte SEARCH_PROFILE = 67;
    public static final byte SEARCH_CHANNEL = 68;
    public static final byte GET_BUDDIES = 69;
    public static final byte ADD_BUDDY = 70;
    public static final byte ACCEPT_BUDDY = 71;
    public static final byte DENY_BUDDY = 72;
    public static final byte DELETE_BUDDY = 73;
    public static final byte GET_GROUPS = 74;
    public static final byte GET_ORGANIZATIONS = 75;
    public static final byte GET_CHILD_ORGANIZATIONS_USERS = 76;
    public static final byte GET_NOTICES = 77;
    public static final byte LOCATION = 78;
    public static final byte GET_LOCATIONS = 79;
    public static final byte AWAKE_USER = 80;
    public static final byte AWAKE_CHANNEL_USER = 81;
    public static final byte SERVER_PLUGIN = 82;
    public static final byte CALL_FUNCTION = 83;
    public static final byte SHARE_FILE = 84;
    public static final byte UNSHARE_FILE = 85;
    public static final byte SHARE_VIDEO = 86;
    public static final byte UNSHARE_VIDEO = 87;
    public static final byte GET_PHOTO = 88;
    /**
     * PING's reply time minus pingSentAt becomes the latency that getLatency returns on its next
     * call.
     */
    public static final byte PING = 89;
    public static final byte SYS_COMMAND = 90;
    public static final byte KICKED = 91;

    // Media packet kinds (the first field of a type 114 packet); 20 goes as a type 116 control packet
    private static final short MEDIA_AUDIO = 1;
    /**
     * Both kinds go into the first two bytes of an outgoing media packet through sendMediaPacket;
     * onMediaPacket drops any incoming packet whose kind is neither.
     */
    private static final short MEDIA_VIDEO = 2;

    /**
     * Keyed by the application context, so every Activity or Service of one app gets the same
     * controller; getInstance, which is synchronized, is the only writer.
     */
    private static final Map<Context, AppLogger> instances = new HashMap<>();
    /**
     * Set by the first getInstance(Context) call and not replaced after that.
     */
    private static AppLogger firstInstance;

    /**
     * The application context when one exists, so holding it does not keep an Activity alive.
     */
    private final Context context;
    /**
     * One NetworkController per controller; its connection callbacks come back to this object as
     * its listener.
     */
    private final NetworkController networkController;
    private MediaController mediaController;
    private PTTClientEvent event;

    /**
     * writeLog drops every message until enableLogging(true) is called.
     */
    private boolean loggingEnabled = false;
    private String appVersion = "";
    private String language = "en";
    /**
     * Fallback session token for connect when no server certificate is passed; the empty string
     * means none is set.
     */
    private String rootCACertificate = "";
    /**
     * Stored by initialize and not read by any code in this class.
     */
    private String licensePath;

    // The signed-in session
    private boolean useSsl;
    /**
     * The account is sent as UserID in PROVISION_REQ; updateProvision sends a different address
     * but reuses this password.
     */
    private String account = "";
    /**
     * Kept after connect so that updateProvision can provision again without asking for it.
     */
    private String password = "";
    private String clientType = "";
    private String serverId = "";
    /**
     * userID, userName and userDBID are filled from the provisioning reply, with the account and
     * then the user ID as fallbacks for the first two.
     */
    private String userID = "";
    private String userName = "";
    private int userDBID;
    /**
     * The OTP from the provisioning reply; it is sent in CONNECT and CONNECT2 and is the key of
     * the audio TCP and UDP sessions.
     */
    private String sessionKey = "";
    private String passwordToken = "";
    /**
     * The main server's address from the provisioning reply, reused for the audio TCP session once
     * CONNECT succeeds.
     */
    private String serverIP;
    private int serverPort;
    /**
     * Taken from UDPPort in the provisioning reply, or serverPort when the reply has no UDPPort.
     */
    private int udpPort;
    /**
     * True only between a successful CONNECT reply and a disconnect; while true, provisioning
     * counts as an update and connectivity loss tears the sessions down.
     */
    private boolean connected = false;
    // a sign-out (disconnect(true)) reports REASON_LOGOUT; a disconnect that keeps the account, REASON_DISCONNECTED_BY_USER
    private boolean signingOut = false;
    /**
     * Sent again in each CONNECT, so a new sign-in restores the last presence that setActive
     * chose.
     */
    private boolean active = true;
    /**
     * pingSentAt is stamped just before a PING goes out, and latency is recomputed when its reply
     * arrives.
     */
    private long pingSentAt;
    private long latency;

    /**
     * A concurrent map, because onMediaPacket iterates it while replies, notices and app calls add
     * and remove channels; channel() creates entries on demand.
     */
    private final Map<Integer, ChannelInfo> channels = new ConcurrentHashMap<>();
    /**
     * Holds the ids that openPTTChannel is waiting on; the GET_CHANNEL reply removes the id, so
     * onChannelOpened fires once and later refreshes only fire onChannel.
     */
    private final Set<Integer> openRequests = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * groups, fileChannels and uploadChannels are plain HashMaps, read and written only by the
     * open, register and close methods below.
     */
    private final Map<Integer, GroupInfo> groups = new HashMap<>();
    private final Map<Integer, FileChannel> fileChannels = new HashMap<>();
    private final Map<Integer, UploadChannel> uploadChannels = new HashMap<>();
    /**
     * Non-null from a granted LOCK reply until stopTalking; onRelayed, onEncoded and onCaptured
     * only feed the talk while it is set.
     */
    private ChannelInfo talkingChannel;
    // The channel whose VOX is on: speaking takes its lock and silence gives it back
    private int voxChannelId = -1;
    /**
     * The channel that accessory buttons lock; -1 until setForeground(id, true) is called, and not
     * cleared when that channel leaves the foreground.
     */
    private int foregroundChannelId = -1;
    /**
     * 0 for a normal lock, 1 for a master lock; handed to the crypt manager and to onTalkFrame for
     * the talk in progress.
     */
    private int talkingLockType;

    // Media and device settings
    private boolean tcpOnly = false;
    private boolean multicastEnabled = false;
    private boolean autoLocationSending = false;
    /**
     * Turns the platform location listener on or off through listenLocation; getLocationEnabled
     * reports the same flag.
     */
    private boolean useLocation = false;
    /**
     * Used as an index into UPDATE_MS and UPDATE_METERS, so it must be 0 to 3 or listenLocation
     * throws ArrayIndexOutOfBoundsException.
     */
    private int locationSensitivity = PTTConst.SENSITIVITY_MEDIUM;
    private int lpfCutoff = 1000;
    private int micAmplification = 0;
    private int playAmplification = 0;
    private int playVolume = 100;
    private int voxSensitivity = 0;
    private boolean testingVox = false;
    private boolean masterProfileFlag = false;
    /**
     * The media profile requested for master locks; normal locks ask for the channel's own lock
     * profile instead.
     */
    private int lockMediaProfile = PTTConst.PROFILE_ID_OPUS8_ONLY;
    private int pushToTalkButtonType = PTTConst.PUSH_TO_TALK_BUTTON_TYPE_PRESS_AND_HOLD;
    private int bluetoothButtonType = PTTConst.BLUETOOTH_BUTTON_TYPE_AUTO_CONNECT;
    private String bluetoothButtonID = "";
    private String bluetoothButtonName = "";
    private int bluetoothMode = PTTConst.BT_MODE_NONE;
    private int usbDeviceType = PTTConst.USB_DEVICE_TYPE_DISABLE;
    private int usbDeviceStatus = PTTConst.USB_STATUS_DISCONNECTED;
    private String usbDevice;
    private int orientation = 0;
    /**
     * When set and canSupportPTT is true, each talk is bracketed by beginPTT and endPTT and every
     * frame is encrypted on the way out and decrypted on the way in.
     */
    private ICryptManager cryptManager;
    private ILocationManager locationManager;
    /**
     * Last known position, updated by the location listener and by getMyLocation; null until a fix
     * is known.
     */
    private Location myLocation;

    /**
     * Private, so controllers are made only through getInstance, one per application context.
     */
    private AppLogger(Context context) {
        this.context = context;
        networkController = new NetworkController(context);
        networkController.setListener(this);
    }

    /**
     * The controller of the given context's application; created on first use.
     */
    public static synchronized AppLogger getInstance(Context context) {
        // Falls back to the given context itself when getApplicationContext returns null, so the
        // lookup still has a key.
        Context key = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppLogger controller = instances.get(key);
        if (controller == null) {
            controller = new AppLogger(key);
            instances.put(key, controller);
            // Only the first controller ever created becomes the context-free instance that
            // getInstance() returns.
            if (firstInstance == null)
                firstInstance = controller;
        }
        return controller;
    }

    /**
     * The first controller made, for the parts that log without a context; null before that.
     */
    public static AppLogger getInstance() {
        // Null until getInstance(Context) has been called once, so callers that log without a
        // context must check for null.
        return firstInstance;
    }

    /**
     * Writes to the SDK's DLog and mirrors the same tag and message to the app's onLogingMessage
     * when an event listener is set.
     */
    public void writeLog(String tag, String message) {
        if (!loggingEnabled)
            return;
        DLog.log(tag, message);
        if (event != null)
            event.onLogingMessage(tag, message);
    }

    public NetworkController getNetworkController() {
        return networkController;
    }

    /**
     * Creates the media controller lazily and sets this class as its delegate the first time;
     * startTalking and setUseVox set the delegate again before they need callbacks.
     */
    private MediaController media() {
        if (mediaController == null) {
            mediaController = MediaController.getInstance(context);
            mediaController.setDelegate(this);
        }
        return mediaController;
    }

    // ── Life cycle and sign-in ──────────────────────────────────────────────

    public void initialize(String licensePath) {
        // initialize only records the license path and creates the media controller early; the
        // sign-in does not begin until connect.
        this.licensePath = licensePath;
        // Called for its side effect of creating the media controller and registering the
        // delegate.
        media();
    }

    /**
     * Clears the media layer first, then closes every session with REASON_LOGOUT.
     */
    public void uninitialize() {
        if (mediaController != null)
            mediaController.clear();
        // How the listener hears of this closing depends on NetworkController; this method itself
        // calls no event.
        networkController.disconnectAll(PTTConst.REASON_LOGOUT);
    }

    /**
     * Returns the value of the PROVISION_REQ request; every later result arrives asynchronously
     * through the given PTTClientEvent, which replaces any earlier one.
     */
    public int connect(String serverUrl, boolean ssl, String account, String password, String clientType, String serverId,
                       int adminPort, int apiPort, int imagePort, PTTClientEvent event, String serverCert) {
        this.event = event;
        this.useSsl = ssl;
        this.account = account;
        this.password = password;
        this.clientType = clientType;
        this.serverId = serverId;
        networkController.setServerUrl(serverUrl);
        // A certificate passed to connect wins over the stored root CA; when both are empty no
        // session token is set.
        if (serverCert != null && !serverCert.isEmpty())
            networkController.setSessionToken(serverCert);
        else if (!rootCACertificate.isEmpty())
            networkController.setSessionToken(rootCACertificate);
        // The account name doubles as the UserID of the provisioning request.
        return provision(account);
    }

    /**
     * While connected, the reply only refreshes the stored fields and reports onProvisionUpdated;
     * no new session is opened.
     */
    public int updateProvision(String email) {
        return provision(email);
    }

    private int provision(final String email) {
        // Captured when the request is sent, so the reply is treated as an update or a first
        // sign-in according to the state at that moment, even if it has changed since.
        final boolean update = connected;
        JSONObject params = json("UserID", email, "Password", password, "ClientType", clientType, "ServerID", serverId,
                "OS", getOS(), "App", getAppName(), "AppVersion", appVersion, "Language", language);
        // The HTTP request is not run under the session's SSL setting; the reply's UseSSL decides
        // how the main session connects.
        return networkController.requestHttpCommand(false, "PROVISION_REQ", params, new ResolveCallback() {
            @Override
            public void onResponse(boolean failed, int statusCode, String body, String message) {
                onProvisionResponse(update, failed, statusCode, body, message);
            }
        });
    }

    /**
     * With no event listener the reply is ignored entirely, including the profile fields and the
     * opening of the session.
     */
    private void onProvisionResponse(boolean update, boolean failed, int statusCode, String body, String message) {
        writeLog("SYS", "Controller,onProvision," + statusCode);
        if (event == null)
            return;
        // A transport failure reports ServiceUnavailable with the transport's message, then a
        // network-error disconnect.
        if (failed) {
            event.onError(PTTConst.ServiceUnavailable, message);
            event.onDisconnected(PTTConst.REASON_NETWORK_ERROR);
            return;
        }
        // A refused provisioning is reported twice: onError with the body's Message, then
        // onDisconnected with the mapped reason, for example REASON_INVAILD_LICENSE for
        // PaymentRequired.
        if (statusCode != 200) {
            event.onError(statusCode, responseMessage(body));
            event.onDisconnected(disconnectReason(statusCode));
            return;
        }
        try {
            // Every field except ServerIP and ServerPort is optional with a default; if either of
            // those two is missing, the JSONException branch reports InternalServerError and no
            // session is opened.
            JSONObject profile = new JSONObject(body);
            userID = profile.optString("UserID", account);
            userName = profile.optString("UserName", userID);
            userDBID = profile.optInt("UserDBID");
            sessionKey = profile.optString("OTP");
            passwordToken = profile.optString("PasswordToken");
            serverIP = profile.getString("ServerIP");
            serverPort = profile.getInt("ServerPort");
            // The UDP port defaults to the TCP port read just above, so serverPort has to be set
            // first.
            udpPort = profile.optInt("UDPPort", serverPort);
            // On an update the new server address is stored but the open session is left as it is.
            if (update) {
                event.onProvisionUpdated(body);
                return;
            }
            event.onProvisioned(body);
            // Opens the main session; when it connects, onUserConnected sends CONNECT, and the
            // sign-in completes only with that command's reply.
            networkController.connectServerSession(serverIP, serverPort, profile.optBoolean("UseSSL", useSsl));
        } catch (JSONException e) {
            // No onDisconnected follows here, so the app sees only the error.
            event.onError(PTTConst.InternalServerError, e.getMessage());
        }
    }

    // Maps the HTTP-like status of a refused sign-in to the disconnect reason the app is told
    private static int disconnectReason(int status) {
        // Statuses not listed, including 200, map to REASON_NETWORK_ERROR.
        switch (status) {
            case PTTConst.Unauthorized:
            case PTTConst.Forbidden:
            case PTTConst.NotFound:
                return PTTConst.REASON_INVAILD_ACCOUNT;
            case PTTConst.PaymentRequired:
                return PTTConst.REASON_INVAILD_LICENSE;
            case PTTConst.UpgradeRequired:
                return PTTConst.REASON_UPGRADE;
            case PTTConst.PreconditionFailed:
                return PTTConst.REASON_PRECONDITION_FAILED;
            case PTTConst.BadRequest:
                return PTTConst.REASON_BAD_REQUEST;
            case PTTConst.ServiceUnavailable:
                return PTTConst.REASON_SERVICE_UNAVAILABLE;
            // Both a failed CONNECT reply and a failed provisioning end up here for their reason.
            default:
                return PTTConst.REASON_NETWORK_ERROR;
        }
    }

    /**
     * Returns the body's Message field, or the raw body when the body is not JSON or has no
     * Message.
     */
    private static String responseMessage(String body) {
        try {
            return new JSONObject(body).optString("Message", body);
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * VOX is turned off and the talk stopped before anything else, so neither speech nor a held
     * lock can start a new send while signing out.
     */
    public int disconnect(boolean remove) {
        // signed out, VOX no longer listens
        if (voxChannelId != -1)
            setUseVox(voxChannelId, false);
        // Stopping the talk here stops capture right away instead of waiting for the server's
        // reply.
        stopTalking();
        // Without a main session there is nothing to tell the server, so the state is reset
        // locally and the app is told at once; the method then returns 0.
        if (!networkController.isMainConnected()) {
            networkController.disconnectAll(PTTConst.REASON_DISCONNECTED_BY_USER);
            connected = false;
            if (event != null)
                event.onDisconnected(PTTConst.REASON_DISCONNECTED_BY_USER);
            return 0;
        }
        // Stored before the request goes out, so that the DISCONNECT reply can pick REASON_LOGOUT
        // or REASON_DISCONNECTED_BY_USER.
        signingOut = remove;
        // The sessions are closed only when the DISCONNECT reply arrives in onReply.
        return networkController.requestCommandByTcp(DISCONNECT, json("Remove", remove));
    }

    /**
     * The flag is also kept for the CONNECT of the next sign-in, so it survives a reconnect.
     */
    public int setActive(boolean active) {
        // Stored before the request, so the value holds even when no session is open to carry the
        // PRESENCE.
        this.active = active;
        return request(PRESENCE, json("Active", active));
    }

    public int updatePresence(String presence) {
        return request(PRESENCE, json("Presence", presence));
    }

    public String getAccountName() {
        return account;
    }

    public String getUserID() {
        return userID;
    }

    public int getUserDBID() {
        return userDBID;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getAppName() {
        return context.getPackageName();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns the latency measured by the last PING reply; the PING sent here is answered later
     * through onLatency, so the first call returns 0.
     */
    public long getLatency() {
        // The reply subtracts this time, so only the newest PING's reply gives a correct value if
        // several are outstanding.
        pingSentAt = System.currentTimeMillis();
        request(PING, null);
        // The value here dates from before the request just sent.
        return latency;
    }

    public void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public String getRootCACertificate() {
        return rootCACertificate;
    }

    public void setRootCACertificate(String cert) {
        // Null is stored as the empty string, which connect treats as no certificate.
        rootCACertificate = cert == null ? "" : cert;
    }

    // ── Requests ────────────────────────────────────────────────────────────

    private static JSONObject json(Object... keysAndValues) {
        // Pairs alternate key, value; with an odd count the trailing key is ignored, so
        // json("ChannelID", 5, "Message") gives {"ChannelID":5}.
        JSONObject jo = new JSONObject();
        try {
            // Keys must be Strings or the cast throws ClassCastException; on Android a null value
            // removes the key, so a null message leaves out the Message field.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2)
                jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            // A failing put (a NaN or infinite number, for example) is only printed, and the pairs
            // added before it are still sent.
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Every request goes on the main TCP session; the return value is NetworkController's, and the
     * outcome arrives later in onReply.
     */
    private int request(byte command, JSONObject params) {
        return networkController.requestCommandByTcp(command, params);
    }

    /**
     * Each wrapper only builds the JSON body; the reply comes back as a dedicated PTTClientEvent
     * or channel callback, or else as onResult with the response code and message.
     */
    public int getChannels() { return request(GET_CHANNELS, null); }
    public int getChannelInfo(int channelId) { return request(GET_CHANNEL, json("ChannelID", channelId)); }
    /**
     * Text that is not a JSON object is still sent, wrapped as {"Value": text} by parse.
     */
    public int createPTTChannel(String channel) { return request(CREATE_CHANNEL, parse(channel)); }
    public int updateChannel(String channel) { return request(UPDATE_CHANNEL, parse(channel)); }
    public int deleteChannel(int channelId) { return request(DELETE_CHANNEL, json("ChannelID", channelId)); }
    public int subscribePTTChannel(int channelId) { return request(SUBSCRIBE, json("ChannelID", channelId)); }
    public int subscribePTTChannel(int channelId, String message) { return request(SUBSCRIBE, json("ChannelID", channelId, "Message", message)); }
    public int unsubscribe(int channelId) { return request(UNSUBSCRIBE, json("ChannelID", channelId)); }
    public int unsubscribeUser(int channelId, String user) { return request(UNSUBSCRIBE, json("ChannelID", channelId, "UserID", user)); }
    public int invite(int channelId, String channelName, String user) { return request(INVITE, json("ChannelID", channelId, "ChannelName", channelName, "UserID", user)); }
    public int acceptInvite(int channelId, String user) { return request(ACCEPT_INVITE, json("ChannelID", channelId, "UserID", user)); }
    public int denyInvite(int channelId, String user) { return request(DENY_INVITE, json("ChannelID", channelId, "UserID", user)); }
    public int cancelInvite(int channelId, String user) { return request(CANCEL_INVITE, json("ChannelID", channelId, "UserID", user)); }
    public int acceptSubscribe(int channelId, String user, String inviteId) { return request(ACCEPT_SUBSCRIBE, json("ChannelID", channelId, "UserID", user, "InviteID", inviteId)); }
    public int denySubscribe(int channelId, String user, String inviteId) { return request(DENY_SUBSCRIBE, json("ChannelID", channelId, "UserID", user, "InviteID", inviteId)); }
    public int cancelSubscribe(int channelId) { return request(CANCEL_SUBSCRIBE, json("ChannelID", channelId)); }
    public int getMembers() { return request(GET_MEMBERS, null); }
    public int getMembers(int groupId) { return request(GET_MEMBERS, json("GroupID", groupId)); }
    public int getUsers() { return request(GET_USERS, null); }
    public int getUsers(int channelId) { return request(GET_USERS, json("ChannelID", channelId)); }
    public int getProfile(String profileId) { return request(GET_PROFILE, json("UserID", profileId)); }
    public int updateProfile(String profile) { return request(UPDATE_PROFILE, parse(profile)); }
    public int searchProfile(String query) { return request(SEARCH_PROFILE, json("Query", query)); }
    public int searchChannel(String query, String option) { return request(SEARCH_CHANNEL, json("Query", query, "Option", option)); }
    public int getBuddies() { return request(GET_BUDDIES, null); }
    public int getBuddies(int serverId) { return request(GET_BUDDIES, json("ServerID", serverId)); }
    public int getBuddyPhoto(String user) { return request(GET_PHOTO, json("UserID", user)); }
    public int addBuddy(int groupId, String buddy) { return request(ADD_BUDDY, json("GroupID", groupId, "UserID", buddy)); }
    /**
     * One method for both answers: accept picks ACCEPT_BUDDY, otherwise DENY_BUDDY, with the same
     * body.
     */
    public int acceptBuddy(int groupId, String buddy, boolean accept) { return request(accept ? ACCEPT_BUDDY : DENY_BUDDY, json("GroupID", groupId, "UserID", buddy)); }
    public int denyBuddy(int groupId, String buddy) { return request(DENY_BUDDY, json("GroupID", groupId, "UserID", buddy)); }
    public int deleteBuddy(int groupId, String buddy) { return request(DELETE_BUDDY, json("GroupID", groupId, "UserID", buddy)); }
    public int getGroups() { return request(GET_GROUPS, null); }
    public int getOrganizations() { return request(GET_ORGANIZATIONS, null); }
    public int getChildOrganizationsUsers(int orgId) { return request(GET_CHILD_ORGANIZATIONS_USERS, json("OrganizationID", orgId)); }
    public int getNotices(int category, int page) { return request(GET_NOTICES, json("Category", category, "Page", page)); }
    public int awakeUser(String user) { return request(AWAKE_USER, json("UserID", user)); }
    public int awakeChannelUser(int channelId, String user) { return request(AWAKE_CHANNEL_USER, json("ChannelID", channelId, "UserID", user)); }
    public int sendMessageToServerPlugin(String message) { return request(SERVER_PLUGIN, json("Message", message)); }
    public int callFunction(int channelId, String name, String parameter) { return request(CALL_FUNCTION, json("ChannelID", channelId, "Name", name, "Parameter", parameter)); }
    public int shareFile(int channelId, int fileId, String path, long size) { return request(SHARE_FILE, json("ChannelID", channelId, "FileID", fileId, "FilePath", path, "FileSize", size)); }
    public int unshareFile(int channelId, int fileId) { return request(UNSHARE_FILE, json("ChannelID", channelId, "FileID", fileId)); }
    public int shareVideo(int channelId, int videoId) { return request(SHARE_VIDEO, json("ChannelID", channelId, "VideoID", videoId)); }
    public int unshareVideo(int channelId, int videoId) { return request(UNSHARE_VIDEO, json("ChannelID", channelId, "VideoID", videoId)); }
    /**
     * The reply reaches a channel's onLocations only if that channel is open in this controller
     * and has an event set.
     */
    public void requestLocations(int channelId, String user) { request(GET_LOCATIONS, json("ChannelID", channelId, "UserID", user)); }

    public int sendPublicMessage(int channelId, String message) {
        return request(PUBLIC_MESSAGE, json("ChannelID", channelId, "Message", message));
    }

    public int sendPrivateMessage(String user, String message) {
        return request(PRIVATE_MESSAGE, json("To", user, "Message", message));
    }

    public int sendPrivateMessage(int channelId, String user, String message) {
        return request(PRIVATE_MESSAGE, json("ChannelID", channelId, "To", user, "Message", message));
    }

    /**
     * The first length bytes are Base64 encoded without line breaks; onNotice decodes them with
     * the same flag for the receivers.
     */
    public int sendPublicCustomMessage(int channelId, byte[] data, int length) {
        return request(PUBLIC_CUSTOM_MESSAGE, json("ChannelID", channelId, "Data", Base64.encodeToString(data, 0, length, Base64.NO_WRAP)));
    }

    public int sendPrivateCustomMessage(String user, byte[] data, int length) {
        return request(PRIVATE_CUSTOM_MESSAGE, json("To", user, "Data", Base64.encodeToString(data, 0, length, Base64.NO_WRAP)));
    }

    public int sendPrivateCustomMessage(int channelId, String user, byte[] data, int length) {
        return request(PRIVATE_CUSTOM_MESSAGE, json("ChannelID", channelId, "To", user, "Data", Base64.encodeToString(data, 0, length, Base64.NO_WRAP)));
    }

    public int updatePhoto(String user, int width, int height, byte[] photo) {
        return networkController.sendStream(photo);
    }

    /**
     * An initialized external location manager (isLMInitialized not 0) wins; otherwise the
     * platform's last known fix is used.
     */
    public void sendLocationToServer() {
        String latitude;
        String longitude;
        // Both branches send latitude and longitude as strings: the external manager's text as is,
        // the platform fix through String.valueOf.
        if (locationManager != null && locationManager.isLMInitialized() != 0) {
            latitude = locationManager.getLMLatitude();
            longitude = locationManager.getLMLongitude();
        } else {
            Location location = getMyLocation();
            // Without any known position the method sends nothing and does not report the fact.
            if (location == null)
                return;
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        request(LOCATION, json("Latitude", latitude, "Longitude", longitude));
    }

    /**
     * Used for app-supplied JSON text; text that fails to parse is sent as {"Value": text} rather
     * than dropped.
     */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Catches any exception, so a null text also ends up here as json("Value", null),
            // which on Android gives an empty object.
            return json("Value", text);
        }
    }

    // ── Channels ────────────────────────────────────────────────────────────

    /**
     * Asks the server for the channel; onChannelOpened reports it with its event set.
     */
    public int openPTTChannel(int channelId, PTTChannelEvent channelEvent) {
        // The channel object is created, with only its id, before the request, so its event is in
        // place when the GET_CHANNEL reply fills it in.
        ChannelInfo channel = channel(channelId);
        channel.setChannelEvent(channelEvent);
        // Marks the id so that the reply fires onChannelOpened in addition to onChannel.
        openRequests.add(channelId);
        return getChannelInfo(channelId);
    }

    /**
     * Stops the talk if this channel is the one sending, so capture does not outlive the channel
     * object.
     */
    public int closePTTChannel(PTTChannel channel) {
        if (channel == talkingChannel)
            stopTalking();
        // Only the local copy is forgotten; no LEAVE is sent, and later media for this channel
        // finds no channel and is dropped.
        channels.remove(channel.getChannelID());
        return 0;
    }

    /**
     * Synchronized so that two threads asking for a new id at once cannot create two ChannelInfo
     * objects and lose one's event.
     */
    private synchronized ChannelInfo channel(int channelId) {
        ChannelInfo channel = channels.get(channelId);
        if (channel == null) {
            channel = new ChannelInfo(context);
            try {
                // A stub built from {"ChannelID": id}, so getChannelID works before the full
                // channel info has arrived.
                channel.parseChannelJson(new JSONObject().put("ChannelID", channelId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            channels.put(channelId, channel);
        }
        return channel;
    }

    public int join(int channelId) {
        return request(JOIN, json("ChannelID", channelId));
    }

    /**
     * The talk stops locally before the LEAVE is sent, so no frames go to a channel being left.
     */
    public int leave(int channelId) {
        ChannelInfo channel = channels.get(channelId);
        // Only a channel this controller holds can be the talking one, hence the lookup before
        // comparing.
        if (channel != null && channel == talkingChannel)
            stopTalking();
        return request(LEAVE, json("ChannelID", channelId));
    }

    /**
     * Lock type 0 is the normal lock and 1 the master lock throughout this class.
     */
    public int lockNormal(ChannelInfo channel) {
        return requestLock(channel, 0, false);
    }

    /**
     * With isKeyRelease the lock is held until the external key releases it; the request tells
     * the server so.
     */
    public int lockNormalFlagged(ChannelInfo channel, boolean isKeyRelease) {
        return requestLock(channel, 0, isKeyRelease);
    }

    public int lockMaster(ChannelInfo channel) {
        return requestLock(channel, 1, false);
    }

    /**
     * The talk itself starts only on the LOCK reply; a refusal goes through onRequestFailed.
     */
    private int requestLock(ChannelInfo channel, int lockType, boolean keyRelease) {
        // Setting REQUEST_LOCK first keeps lockIfFree from sending a second LOCK while the first
        // is pending, because it only locks an UNLOCKED channel.
        setLockStatus(channel, lockType, PTTConst.LOCK_STATE_REQUEST_LOCK);
        // KeyRelease tells the server the lock follows an external key; a normal lock asks for the
        // channel's media profile, a master lock for lockMediaProfile.
        return request(LOCK, json("ChannelID", channel.getChannelID(), "LockType", lockType, "KeyRelease", keyRelease,
                "MediaProfile", lockType == 0 ? channel.getLockMediaProfile() : lockMediaProfile));
    }

    public int unlockNormal(ChannelInfo channel) {
        return requestUnlock(channel, 0);
    }

    public int unlockMaster(ChannelInfo channel) {
        return requestUnlock(channel, 1);
    }

    /**
     * Capture stops before the server confirms, so the talk ends the moment the app lets go.
     */
    private int requestUnlock(ChannelInfo channel, int lockType) {
        // Unlocking a channel that is not the talking one still sends UNLOCK but leaves the
        // current talk alone.
        if (channel == talkingChannel)
            stopTalking();
        setLockStatus(channel, lockType, PTTConst.LOCK_STATE_REQUEST_UNLOCK);
        return request(UNLOCK, json("ChannelID", channel.getChannelID(), "LockType", lockType));
    }

    public void setMasterProfileFlag(boolean flag) {
        masterProfileFlag = flag;
    }

    public void applyLockMediaProfile(int profile) {
        lockMediaProfile = profile;
    }

    /**
     * The profile of the talk in progress; onEncoded checks its video bits to drop camera frames,
     * and sampleRate reads its rate bits.
     */
    private int talkingProfile;

    // A media profile's sample rate (its rate bits), as the audio players take it
    private static int sampleRate(int profile) {
        // Only bits 16 to 19 count: 0x40003 masks to 0x40000 and gives 24000, and any unlisted
        // value, 0 included, gives 8000.
        switch (profile & 0xf0000) {
            case 0x20000: return 16000;
            case 0x40000: return 24000;
            case 0x70000: return 48000;
            default: return 8000;
        }
    }

    /**
     * talkingChannel is set before capture starts, so the first captured and encoded frames
     * already find a channel to go to.
     */
    private void startTalking(ChannelInfo channel, int lockType, int profile) {
        talkingChannel = channel;
        talkingLockType = lockType;
        talkingProfile = profile;
        // beginPTT runs before the capturer starts, so even the first frame is encrypted for this
        // channel and lock type.
        if (cryptManager != null && cryptManager.canSupportPTT())
            cryptManager.beginPTT(channel.getChannelID(), lockType);
        MediaController mc = media();
        // The capturer reports to whichever delegate is set, so the talking controller takes it
        mc.setDelegate(this);
        // The talk is captured on the voice-call stream, over Bluetooth SCO when that link is on
        // at this moment.
        mc.startAudioCapturer(profile, false, isScoOn(), AudioManager.STREAM_VOICE_CALL);
        // a video talk (the profile's video bits): the camera's frames go with the voice
        if ((profile & 0xf000) != 0 && channel.isSendVideoEnabled())
            mc.startVideoCapturer(profile, 1, mc.getCurrentPTTCameraName(), "CAMERA_FACING_FRONT".equals(mc.getCurrentPTTCameraName()));
        // VOX passes the voice it hears on while the lock is held
        mc.setLockState(channel.getChannelID(), PTTConst.LOCK_STATE_LOCKED_BY_ME);
    }

    /**
     * Safe to call with no talk running: it returns at once, which lets disconnect, leave and
     * close call it unconditionally.
     */
    private void stopTalking() {
        ChannelInfo channel = talkingChannel;
        if (channel == null)
            return;
        // Cleared first, so frames still arriving from the encoder find no channel in onEncoded
        // and are dropped.
        talkingChannel = null;
        if (mediaController != null) {
            mediaController.stopAudioCapturer();
            mediaController.stopVideoCapturer(false);
            mediaController.setLockState(channel.getChannelID(), PTTConst.LOCK_STATE_UNLOCKED);
            // VOX listens again once the talk is over
            if (mediaController.getVoxEnabled())
                mediaController.setVoxEnabled(true, isScoOn());
        }
        // endPTT gets the same channel and the saved lock type that beginPTT was given.
        if (cryptManager != null && cryptManager.canSupportPTT())
            cryptManager.endPTT(channel.getChannelID(), talkingLockType);
    }

    public void setPlayAmplification(int channelId, int amplification) {
        media().setPlayChannelAmplification(channelId, amplification);
    }

    public void setEnablePlayAudio(int channelId, boolean enabled) {
        media().setEnablePlayAudio(channelId, enabled);
    }

    public void setSendAudio(boolean enabled) {
        media().setEnableSendAudio(enabled);
    }

    /**
     * Only true replaces the foreground channel; false is passed to the media layer, but accessory
     * buttons keep targeting the old id.
     */
    public void setForeground(int channelId, boolean foreground) {
        // The last channel put in the foreground is the one accessory buttons lock and unlock.
        if (foreground)
            foregroundChannelId = channelId;
        media().setForegroundChannel(channelId, foreground);
    }

    /**
     * Only one VOX channel is remembered: turning VOX on for another channel moves it there.
     */
    public void setUseVox(int channelId, boolean useVox) {
        if (useVox)
            voxChannelId = channelId;
        else if (voxChannelId == channelId)
            voxChannelId = -1;
        // The delegate is set again so that onVoxLock and onVoxUnLock reach this controller even
        // if another one took the media controller.
        media().setDelegate(this);
        media().setVoxEnabled(useVox, isScoOn());
    }

    public void setUseBluetooth(int channelId, boolean useBluetooth) {
        // the Bluetooth status is the controller's (enableBluetooth opens the headset)
    }

    /**
     * An open video share player with this id gets the view through its own call and result;
     * otherwise the PTT player gets it and 0 is returned.
     */
    public int setPlayView(int channelId, VideoView view) {
        // a video share's player shows in the share player's view
        if (videoPlayers.containsKey(channelId))
            return media().setVideoSharePlayView(channelId, view);
        media().setPlayView(channelId, view);
        return 0;
    }

    public void setCameraPreview(int channelId, SurfaceView preview) {
        media().setPreview(preview);
    }

    public void setDualCameraPreview(int channelId, SurfaceView first, SurfaceView second) {
        media().setPreview(first, second);
    }

    /**
     * Returns the preset last chosen by setVideoQuality, whatever channel id is passed.
     */
    public int getVideoShareDescriptionPreset(int channelId) {
        return videoQuality;
    }

    public void setAudioManager(IAudioManager audioManager) {
        media().setAudioManager(audioManager);
    }

    // ── Groups ──────────────────────────────────────────────────────────────

    public int openGroup(int groupId, GroupEvent groupEvent) {
        // Reuses an open group and only replaces its event; nothing is sent to the server.
        GroupInfo group = groups.get(groupId);
        if (group == null) {
            group = new GroupInfo(context);
            group.setGroupID(groupId);
            groups.put(groupId, group);
        }
        group.setEvent(groupEvent);
        // onGroupOpened is called before this method returns, on the caller's thread.
        if (event != null)
            event.onGroupOpened(group);
        return 0;
    }

    public int closeGroup(Group group) {
        groups.remove(group.getGroupID());
        return 0;
    }

    // ── File, upload and video channels ─────────────────────────────────────

    public FileChannel openFileSenderChannel(FileChannelEvent fileEvent) {
        // A sender channel is not registered here; registerFileChannel adds it under an id of the
        // caller's choice.
        FileStreamChannel channel = new FileStreamChannel(context);
        channel.setChannelType(PTTConst.FILE_CHANNEL_SENDER);
        channel.setEvent(fileEvent);
        channel.setOwnerID(userID);
        channel.setOwnerName(userName);
        return channel;
    }

    public FileChannel openFileReceiverChannel(int fromUserId, String filePath, String fileName, long fileSize, FileChannelEvent fileEvent) {
        FileStreamChannel channel = new FileStreamChannel(context);
        channel.setChannelType(PTTConst.FILE_CHANNEL_RECEIVER);
        // For a receiver the channel id holds the sending user's id.
        channel.setChannelID(fromUserId);
        channel.setFilePath(filePath);
        channel.setFileName(fileName);
        channel.setFileSize(fileSize);
        channel.setEvent(fileEvent);
        // Registered at once under its own id, so closeFileChannel can find it.
        fileChannels.put(channel.getID(), channel);
        return channel;
    }

    public int closeFileChannel(FileStreamChannel channel) {
        channel.stopStream();
        fileChannels.remove(channel.getID());
        return 0;
    }

    public void registerFileChannel(int id, FileStreamChannel channel) {
        fileChannels.put(id, channel);
    }

    /**
     * Asks the provisioning server for a video server and opens the channel's session there.
     */
    public int createFileChannel(final FileStreamChannel channel, String fileInfo) {
        // Asks for a media server; the reply's address, port, SSL flag and keys are copied onto
        // the channel before its session is opened.
        return networkController.requestHttpCommand(false, "ALLOC_VIDEO_REQ", parse(fileInfo), new ResolveCallback() {
            @Override
            public void onResponse(boolean failed, int statusCode, String body, String message) {
                JSONObject server = serverOf(failed, statusCode, body);
                // A failed, refused or unreadable reply becomes one FAIL_TO_CONNECT error on the
                // channel, with the transport's message.
                if (server == null) {
                    if (channel.getEvent() != null)
                        channel.getEvent().onFileChannelError(channel, PTTConst.ERROR_FILE_CHANNEL_FAIL_TO_CONNECT, message);
                    return;
                }
                channel.setHost(server.optString("IP"));
                channel.setPort(server.optInt("Port"));
                channel.setUseSSL(server.optBoolean("UseSSL"));
                channel.setOtp(server.optString("OTP"));
                channel.setFileOtp(server.optString("F-OTP"));
                // Opens an "FS" session with 10 as its read timeout and the channel as the
                // session's handler.
                networkController.createSession("FS", channel.getHost(), channel.getPort(), server.optBoolean("UseSSL"),
                        server.optString("OTP"), 10, channel);
            }
        });
    }

    public UploadChannel openUploadChannel(UploadChannelEvent uploadEvent) {
        FileUploadChannel channel = new FileUploadChannel(context);
        channel.setUploadEvent(uploadEvent);
        channel.setOwnerId(userID);
        channel.setOwnerName(userName);
        return channel;
    }

    public int closeUploadChannel(FileUploadChannel channel) {
        channel.stopStream();
        uploadChannels.remove(channel.getID());
        return 0;
    }

    /**
     * Registered before the request, so closeUploadChannel can remove it while the server
     * allocation is still pending.
     */
    public int registerUploadChannel(final FileUploadChannel channel, String uploadInfo) {
        // The same ALLOC_VIDEO_REQ as file channels, but the session is opened as "US".
        uploadChannels.put(channel.getID(), channel);
        return networkController.requestHttpCommand(false, "ALLOC_VIDEO_REQ", parse(uploadInfo), new ResolveCallback() {
            @Override
            public void onResponse(boolean failed, int statusCode, String body, String message) {
                JSONObject server = serverOf(failed, statusCode, body);
                if (server == null) {
                    if (channel.getEvent() != null)
                        channel.getEvent().onUploadChannelError(channel, PTTConst.ERROR_FILE_CHANNEL_FAIL_TO_CONNECT, message);
                    return;
                }
                channel.setIp(server.optString("IP"));
                channel.setPort(server.optInt("Port"));
                channel.setUseSsl(server.optBoolean("UseSSL"));
                channel.setOtp(server.optString("OTP"));
                channel.setUserOtp(server.optString("F-OTP"));
                networkController.createSession("US", server.optString("IP"), server.optInt("Port"), server.optBoolean("UseSSL"),
                        server.optString("OTP"), 10, channel);
            }
        });
    }

    /**
     * Returns null for a transport failure, any status but 200, or a body that is not a JSON
     * object.
     */
    private static JSONObject serverOf(boolean failed, int statusCode, String body) {
        if (failed || statusCode != 200)
            return null;
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    // ── Video share channels ────────────────────────────────────────────────

    // this client's announcer channel, the players by the id of the video they play, and the
    // channels by their video session
    private VideoStreamChannel announcer;
    /**
     * Players by the video id from the SHARE_VIDEO notice; startStream and stopStream look them up
     * by that id.
     */
    private final Map<Integer, VideoStreamChannel> videoPlayers = new ConcurrentHashMap<>();
    /**
     * Lets onCommand hand a video session's traffic to its channel, and onSessionDisconnected
     * close that channel.
     */
    private final Map<TcpClient, VideoStreamChannel> videoSessions = new ConcurrentHashMap<>();
    // the sharer (id, name) of each video shared in a channel, by its id
    private final Map<Integer, String[]> videoOwners = new ConcurrentHashMap<>();

    public VideoChannel openVideoAnnouncerChannel(VideoChannelEvent videoEvent) {
        // Opening another announcer replaces the reference, so createChannel, startPreview and
        // startStream use the newest one.
        announcer = new VideoStreamChannel(context, VideoStreamChannel.ANNOUNCER, 0, videoEvent);
        return announcer;
    }

    /**
     * A player of the video shared under that id (PTTChannelEvent.onVideoShared's videoID).
     */
    public VideoChannel openVideoPlayerChannel(int fromUserId, VideoChannelEvent videoEvent) {
        // The id given here is the shared video's id, also the key for its owner and its player.
        VideoStreamChannel player = new VideoStreamChannel(context, VideoStreamChannel.PLAYER, fromUserId, videoEvent);
        // The owner is known only if the SHARE_VIDEO notice arrived before the player was opened.
        String[] owner = videoOwners.get(fromUserId);
        if (owner != null)
            player.setOwner(owner[0], owner[1]);
        // A second player for the same video replaces the first in the map.
        videoPlayers.put(fromUserId, player);
        return player;
    }

    public int closeVideoChannel(VideoChannel channel) {
        // The announcer is identified by reference; any other channel is removed from the player
        // map by its id before it is closed.
        if (channel == announcer)
            announcer = null;
        else
            videoPlayers.remove(channel.getChannelID());
        ((VideoStreamChannel) channel).close();
        return 0;
    }

    /**
     * Package-private, for VideoStreamChannel; the session gets no handler of its own, and its
     * messages reach the channel through videoSessions.
     */
    TcpClient openVideoSession(VideoStreamChannel channel, String host, int port, boolean ssl, String otp) {
        // no read timeout (as the audio session): an announcer's session is only read when a viewer comes or goes
        TcpClient session = networkController.createSession("VS", host, port, ssl, otp, 0, null);
        // Registered right after the session is created; onSessionConnected then sends its
        // CONNECT2 with the session's identifier as key.
        videoSessions.put(session, channel);
        return session;
    }

    void playVideoFrame(int channelId, QueueElement frame) {
        media().playVideoSharePacket(channelId, frame);
    }

    /**
     * Returns -1 when no announcer has been opened.
     */
    public int createChannel(String channelName) { return announcer != null ? announcer.open(channelName) : -1; }
    /**
     * The camera's preview, its frames encoded for the announcer's stream at the chosen quality.
     */
    public int startPreview(int channelId, int quality) {
        // a preset's rates are the announcer channel's (VideoChannel.setVideoQuality); the custom
        // quality (4) keeps the custom values
        if (quality != 4 && announcer != null) {
            // Copies the announcer's bitrate, frame rate and key frame rate into the shared
            // config, overwriting any earlier custom values.
            videoConfig.setBps(announcer.getVideoBitrate());
            videoConfig.setFps(announcer.getVideoFPS());
            videoConfig.setKeyFrameRate(announcer.getVideoKeyFramerate());
        }
        // The encoder uses the announcer's media profile, or 0 with no announcer, and the frame
        // size set by setVideoQuality or setCustomVideoQuality.
        media().addVideoEncoderToCapturer(announcer != null ? announcer.getMediaProfileID() : 0, videoConfig);
        return media().startVideoSharePreview(videoConfig);
    }
    public int stopPreview() { return media().stopVideoSharePreview(); }

    /**
     * The announcer's stream goes out; a player joins the video and plays it (one playing is told so again).
     */
    public int startStream(int channelId) {
        // The announcer matches only on a non-zero id equal to its own; streaming only flips its
        // flag, and onEncoded then sends its frames.
        if (announcer != null && channelId != 0 && announcer.getChannelID() == channelId) {
            announcer.setStreaming(true);
            return 0;
        }
        VideoStreamChannel player = videoPlayers.get(channelId);
        if (player == null)
            return -1;
        // A player already streaming is only flagged again; the media player and session are not
        // opened twice.
        if (player.isStreaming()) {
            player.setStreaming(true);
            return 0;
        }
        // The media player is started before the session opens, so the first frames have somewhere
        // to play.
        media().startVideoSharePlayer(channelId, player.getMediaProfileID(), true);
        return player.open("");
    }

    /**
     * The announcer is closed outright; for a player, both its channel and its media player are
     * stopped.
     */
    public int stopStream(int channelId) {
        if (announcer != null && announcer.getChannelID() == channelId) {
            announcer.close();
            return 0;
        }
        VideoStreamChannel player = videoPlayers.get(channelId);
        if (player != null)
            player.close();
        // Returns 0 when the media layer stops a player and -1 otherwise, including when no player
        // was found.
        return media().stopVideoSharePlayer(channelId) ? 0 : -1;
    }
    // the video share's capture: size, bitrate, frame rate and key frame interval
    private final VideoConfig videoConfig = new VideoConfig();
    // the quality preset chosen (PTTConst.VS_QUALITY_*)
    private int videoQuality = PTTConst.VS_QUALITY_MEDIUM;

    /**
     * The channel id is ignored; the values take effect at the next startPreview called with the
     * custom quality, and videoQuality is not changed.
     */
    public int setCustomVideoQuality(int channelId, int width, int height, int bitrate, int fps, int keyFrameRate) {
        videoConfig.setWidth(width);
        videoConfig.setHeight(height);
        videoConfig.setBps(bitrate);
        videoConfig.setFps(fps);
        videoConfig.setKeyFrameRate(keyFrameRate);
        return 0;
    }
    public int setCustomVideoQualityWithOption(int channelId, int width, int height, int bitrate, int fps, int keyFrameRate, int option) { return setCustomVideoQuality(channelId, width, height, bitrate, fps, keyFrameRate); }
    /**
     * Example: VS_QUALITY_FULL_HD sets 1920x1080, any other preset 1280x720; startPreview then
     * takes the announcer's rates.
     */
    public void setVideoQuality(int channelId, int quality) {
        // a preset's frame size is the USB camera's for it (UvcCameraController): 1920x1080 for full
        // HD, 1280x720 for the others (its rates are the announcer channel's, startPreview); the
        // custom quality comes with its own
        videoQuality = quality;
        // The custom quality keeps whatever frame size setCustomVideoQuality last stored.
        if (quality != PTTConst.VS_QUALITY_CUSTOM) {
            videoConfig.setWidth(quality == PTTConst.VS_QUALITY_FULL_HD ? 1920 : 1280);
            videoConfig.setHeight(quality == PTTConst.VS_QUALITY_FULL_HD ? 1080 : 720);
        }
    }
    public void setEnablePlayVideo(int channelId, boolean enabled) { media().setEnablePlayVideoShare(channelId, enabled); }
    public void setUseByteBitrate(boolean enabled) { media().setUseByteBitrateForVideoShare(enabled); }
    public void setVideoShareManager(IVideoShareManager manager) { media().setVideoShareManager(manager); }
    public void setOrientation(int orientation) { this.orientation = orientation; }
    public int getOrientation() { return orientation; }
    public int setCameraZoom(int level) { return media().setZoom(level); }
    public int setCameraFlash(boolean on) { return media().setCameraFlash(on); }
    public int setCameraPreview(SurfaceView view) { return media().setVideoSharePreview(view); }

    public int setCamera(String camera) {
        return media().setPTTCamera(camera);
    }

    public String getCameraList() {
        return media().getCameraList();
    }

    // ── Settings handed to the media layer ──────────────────────────────────

    public boolean getHDAudioEnabled() { return media().getHDAudioEnabled(); }
    /**
     * These settings are not cached here: each getter asks the media controller, creating it if
     * needed.
     */
    public void setHDAudioEnabled(boolean enabled) { media().setHDAudioEnabled(enabled); }
    public boolean getInputDenoiserEnabled() { return media().getInputDenoiserEnabled(); }
    public void setInputDenoiserEnabled(boolean enabled) { media().setInputDenoiserEnabled(enabled); }
    public boolean getOutputDenoiserEnabled() { return media().getOutputDenoiserEnabled(); }
    public void setOutputDenoiserEnabled(boolean enabled) { media().setOutputDenoiserEnabled(enabled); }
    public boolean getInputLPFEnabled() { return media().getInputLPFEnabled(); }
    public void setInputLPFEnabled(boolean enabled) { media().setInputLPFEnabled(enabled); }
    public boolean getOutputLPFEnabled() { return media().getOutputLPFEnabled(); }
    public void setOutputLPFEnabled(boolean enabled) { media().setOutputLPFEnabled(enabled); }
    /**
     * Returns the cached cutoff (1000 until set), not a value read back from the media layer.
     */
    public int getLPFCutoff() { return lpfCutoff; }

    /**
     * One cutoff applies to both the input and the output low-pass filters.
     */
    public void setLPFCutoff(int cutoff) {
        lpfCutoff = cutoff;
        media().setInputLPFCutoff(cutoff);
        media().setOutputLPFCutoff(cutoff);
    }

    /**
     * The amplification and volume values are cached here for the getters and also pushed to the
     * media layer.
     */
    public int getMicAmplification() { return micAmplification; }

    public void setMicAmplification(int gain) {
        micAmplification = gain;
        media().setMicAmplifier(gain);
    }

    public int getPlayAmplification() { return playAmplification; }

    public void setPlayAmplification(int gain) {
        playAmplification = gain;
        media().setPlayAmplification(gain);
    }

    /**
     * Starts at 100 and only changes through setPlayVolume.
     */
    public int getPlayVolume() { return playVolume; }

    public void setPlayVolume(int volume) {
        playVolume = volume;
        media().setPlayVolume(volume);
    }

    public boolean getMicToSpeakerEnabled() { return media().getMicToSpeakerEnabled(); }
    public void setMicToSpeakerEnabled(boolean enabled) { media().setMicToSpeakerEnabled(enabled); }
    public int getMicType() { return media().getMicType(); }
    public void setMicType(int type) { media().setMicType(type); }
    public int getPlayMode() { return media().getPlayMode(); }
    public void setPlayMode(int mode) { media().setPlayMode(mode); }
    public boolean getSpeakerStatus() { return media().isSetSpeakerOn(); }

    public int setSpeakerPhone(boolean on) {
        media().setSpeakerPhone(on);
        return 0;
    }

    /**
     * Turns VOX on or off in the media layer without changing voxChannelId, so VOX triggers still
     * lock that channel if one is set.
     */
    public boolean getVoxEnabled() { return media().getVoxEnabled(); }
    /**
     * The SCO state is read at call time; it is not re-applied later if the link changes.
     */
    public void setVoxEnabled(boolean enabled) { media().setVoxEnabled(enabled, isScoOn()); }
    public int getVoxSensitivity() { return voxSensitivity; }

    public void setVoxSensitivity(int sensitivity) {
        voxSensitivity = sensitivity;
        media().setVoxSensitivity(sensitivity);
    }

    /**
     * Runs the VOX capture without a channel; the captured audio goes to onVoxDataCaptured.
     */
    public int startTestVox() {
        // With no VOX channel set, voxChannelId is -1, onVoxLock finds no channel to lock, and the
        // captured audio only reaches onVoxDataCaptured.
        testingVox = true;
        media().setVoxEnabled(true, isScoOn());
        return 0;
    }

    /**
     * Turns VOX off in the media layer even if a channel had it on.
     */
    public int stopTestVox() {
        testingVox = false;
        media().setVoxEnabled(false, isScoOn());
        return 0;
    }

    /**
     * Read only when a CONNECT reply arrives, so a change applies from the next sign-in.
     */
    public boolean getTCPOnlyEnabled() { return tcpOnly; }
    public void setTCPOnlyEnabled(boolean enabled) { tcpOnly = enabled; }
    public boolean getMulticastEnabled() { return multicastEnabled; }
    public void setMulticastEnabled(boolean enabled) { multicastEnabled = enabled; }
    /**
     * May be set or replaced at any time; it is read on each frame and at the start and end of
     * each talk.
     */
    public void setCryptManager(ICryptManager manager) { cryptManager = manager; }
    public void setLocationManager(ILocationManager manager) { locationManager = manager; }
    public boolean getAutoLocationSendingEnabled() { return autoLocationSending; }
    public void setAutoLocationSendingEnabled(boolean enabled) { autoLocationSending = enabled; }
    public boolean getUseLocation() { return useLocation; }
    /**
     * Takes effect immediately: listenLocation drops the current registration and registers again
     * only if enabled.
     */
    public void setUseLocation(boolean enabled) {
        useLocation = enabled;
        listenLocation();
    }

    // The device's position while the location is used: told to the app, and sent as it changes
    // when sending follows the position (the "Basics" cycle)
    private final android.location.LocationListener positions = new android.location.LocationListener() {
        // Runs on the main looper, where listenLocation registers it.
        @Override
        public void onLocationChanged(Location location) {
            // Cached so that getMyLocation has a fallback when the platform returns no last known
            // fix.
            myLocation = location;
            if (event != null)
                event.onMyLocationChanged(location);
            // Auto-sending needs an active sign-in; positions that arrive while disconnected are
            // only cached and reported.
            if (autoLocationSending && connected)
                sendLocationToServer();
        }

        @Override
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // how often and how far apart the positions come, by sensitivity: high, medium, low, highest
    private static final long[] UPDATE_MS = {5000, 15000, 60000, 1000};
    /**
     * Indexed by locationSensitivity: index 1 asks for updates every 15000 ms or 20 m, index 3
     * every 1000 ms with no distance limit.
     */
    private static final float[] UPDATE_METERS = {5, 20, 100, 0};

    /**
     * Called whenever the flag or the sensitivity changes.
     */
    private void listenLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removing first keeps a change of sensitivity from leaving the old registration running
        // next to the new one.
        manager.removeUpdates(positions);
        // Turning location off ends after the removal, with nothing registered.
        if (!useLocation)
            return;
        try {
            // Each enabled provider is registered separately, so with both on the listener gets
            // fixes from GPS and from the network.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (manager.isProviderEnabled(provider))
                    manager.requestLocationUpdates(provider, UPDATE_MS[locationSensitivity], UPDATE_METERS[locationSensitivity],
                            positions, android.os.Looper.getMainLooper());
        } catch (SecurityException e) {
            // A missing location permission is only logged; useLocation stays true with no updates
            // coming.
            writeLog("SYS", "Controller,listenLocation," + e.getMessage());
        }
    }
    public boolean getLocationEnabled() { return useLocation; }
    public int getLocationSensitivity() { return locationSensitivity; }
    /**
     * Re-registers at once with the new interval and distance.
     */
    public void setLocationSensitivity(int sensitivity) {
        locationSensitivity = sensitivity;
        listenLocation();
    }

    /**
     * The last position the location manager knows, from GPS or else the network.
     */
    public Location getMyLocation() {
        // Refreshes the cache from the platform's last known fixes and returns the cache, which
        // may be null.
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS wins when both providers have a fix.
            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                myLocation = location;
        } catch (SecurityException e) {
            writeLog("SYS", "Controller,getMyLocation," + e.getMessage());
        }
        // With no fresh fix, or without permission, the last cached position is returned.
        return myLocation;
    }

    public int getPushToTalkButtonType() { return pushToTalkButtonType; }
    public void setPushToTalkButtonType(int type) { pushToTalkButtonType = type; }
    public int getBluetoothButtonType() { return bluetoothButtonType; }
    /**
     * The Bluetooth settings are stored here for the getters and passed on to BluetoothController,
     * which is created if needed.
     */
    public void setBluetoothButtonType(int type) {
        bluetoothButtonType = type;
        bluetooth().setBluetoothButtonType(type);
    }
    public String getBluetoothButtonID() { return bluetoothButtonID; }
    public void setBluetoothButtonID(String id) {
        bluetoothButtonID = id;
        bluetooth().setTargetAddress(id);
    }
    public String getBluetoothButtonName() { return bluetoothButtonName; }
    public void setBluetoothButtonName(String name) { bluetoothButtonName = name; }
    public int getBluetoothMode() { return bluetoothMode; }

    /**
     * Returns BluetoothController's result; the mode is stored whether or not that call succeeds.
     */
    public int setBluetoothMode(int mode) {
        bluetoothMode = mode;
        return bluetooth().setBluetoothMode(mode);
    }

    /** The adapter's, the headset's and the accessories' state now (0, 10, 20, 23, 29). */
    public int getBluetoothStatus() { return bluetooth().getBluetoothStatus(); }

    /** type: the headset (20), the accessories (23) or both (29) */
    public int enableBluetooth(int type) {
        // The app is told the resulting status right away, after the controller has handled the
        // type.
        int status = bluetooth().setBluetoothType(type);
        tellBluetoothStatus();
        return status;
    }

    /**
     * Mirrors enableBluetooth: releases the type and then reports the new status.
     */
    public int disableBluetooth(int type) {
        int status = bluetooth().releaseBluetoothType(type);
        tellBluetoothStatus();
        return status;
    }

    /**
     * Reads the status afresh for each report, so repeated calls may report the same value twice.
     */
    private void tellBluetoothStatus() {
        if (event != null)
            event.onBluetoothStatusChanged(getBluetoothStatus());
    }

    /**
     * Created only on first use; setLockStatus checks it for null so that a lock change never
     * creates it.
     */
    private BluetoothController bluetooth;

    /**
     * The listener is set once, when the controller is first created.
     */
    private BluetoothController bluetooth() {
        if (bluetooth == null) {
            bluetooth = BluetoothController.getInstance(context);
            // Its callbacks are what let accessory buttons take and give back the foreground
            // channel's lock.
            bluetooth.setListener(accessories);
        }
        return bluetooth;
    }

    /**
     * The headset and the accessories: their state is the Bluetooth status, told as it changes; an
     * accessory's button takes the foreground channel's lock and frees it, as VOX does for its channel.
     */
    private final BluetoothController.Listener accessories = new BluetoothController.Listener() {
        // Connection changes are reported as a fresh Bluetooth status.
        public void onHeadsetReady() { tellBluetoothStatus(); }
        public void onAccessoryConnected(ProvisionListener accessory) { tellBluetoothStatus(); }
        public void onAccessoryDisconnected(ProvisionListener accessory) { tellBluetoothStatus(); }
        // State, activation and deactivation changes are not reported to the app.
        public void onAccessoryStateChanged(ProvisionListener accessory) { }
        public void onAccessoryActivated(ProvisionListener accessory) { }
        public void onAccessoryDeactivated(ProvisionListener accessory) { }

        // Uses the same guard as VOX: the lock is asked for only on a joined channel whose normal
        // lock is free, and released only by the channel now talking.
        public void onAccessoryLocked(ProvisionListener accessory) { lockIfFree(foregroundChannelId); }
        public void onAccessoryUnlocked(ProvisionListener accessory) { unlockIfTalking(foregroundChannelId); }
    };

    /**
     * Read on each call and handed to the media layer to route capture and VOX over the Bluetooth
     * SCO link.
     */
    public boolean isScoOn() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public int getUSBDeviceType() { return usbDeviceType; }
    public void setUSBDeviceType(int type) { usbDeviceType = type; }
    public int getUSBDeviceStatus() { return usbDeviceStatus; }

    /**
     * Listener and device type are set before connecting, so the first callbacks already use them.
     */
    public void connectUSBDevice(String device) {
        usbDevice = device;
        UsbDeviceController usb = UsbDeviceController.getInstance(context);
        // UsbDeviceController is shared per context, so this replaces any listener set on it
        // before.
        usb.setListener(usbListener);
        usb.setDeviceType(usbDeviceType);
        usb.connectDevice(device);
    }

    /**
     * The disconnect is reported at once, without waiting for the device's own callback.
     */
    public void disconnectUSBDevice() {
        usbDevice = null;
        UsbDeviceController.getInstance(context).disconnect();
        // A later onDisconnected callback finds the status already set and reports nothing more.
        setUSBDeviceStatus(PTTConst.USB_STATUS_DISCONNECTED);
    }

    /**
     * Reports only changes: two DISCONNECTED updates in a row produce one
     * OnUSBDeviceStatusChanged.
     */
    private void setUSBDeviceStatus(int status) {
        // The status is stored even when no event listener is set, so getUSBDeviceStatus stays
        // current.
        if (usbDeviceStatus != status) {
            usbDeviceStatus = status;
            if (event != null)
                event.OnUSBDeviceStatusChanged(usbDeviceStatus);
        }
    }

    /** The USB device's state is the USB status; its SOS button is the app's SOS. */
    private final UsbDeviceController.ControllerListener usbListener = new UsbDeviceController.ControllerListener() {
        public void onConnected(UsbPeripheral peripheral) { setUSBDeviceStatus(PTTConst.USB_STATUS_CONNECTED); }
        public void onDisconnected(UsbPeripheral peripheral) { setUSBDeviceStatus(PTTConst.USB_STATUS_DISCONNECTED); }

        // The SOS button is reported only when an event listener is set; nothing is sent to the
        // server here.
        public void onSos(UsbPeripheral peripheral) {
            if (event != null)
                event.onSOS();
        }
    };

    /**
     * Connectivity lost: the sessions are closed so that the app is told and can sign in again.
     */
    public void handleConnectivityChange(Intent intent) {
        // The intent is not examined: any call while connected closes every session with a
        // network-error reason.
        if (connected)
            networkController.disconnectAll(PTTConst.REASON_NETWORK_ERROR);
    }

    /**
     * Bluetooth, headset and SCO broadcasts only trigger a fresh status report; the ringer change
     * is passed on; other actions are ignored.
     */
    public void handleBroadcast(Intent intent) {
        // Actions are matched by exact constant, or by the android.bluetooth. prefix for adapter
        // and headset broadcasts.
        String action = intent.getAction();
        // the headset's, the adapter's and the SCO link's state: the Bluetooth status follows them
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action) || action.startsWith("android.bluetooth.")) {
            tellBluetoothStatus();
        } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action) && event != null) {
            event.onRingerModeChanged();
        }
    }

    // ── NetworkController.NetworkListener ───────────────────────────────────

    @Override
    public void onUserConnected(TcpClient session) {
        // The main session is up: CONNECT carries the one-time key from provisioning and the
        // current presence.
        networkController.requestCommandByTcp(CONNECT, json("UserID", userID, "OTP", sessionKey, "OS", getOS(),
                "App", getAppName(), "AppVersion", appVersion, "Active", active));
    }

    /**
     * Runs when the main session drops, asked for or not; every other session is closed with it.
     */
    @Override
    public void onTcpDisconnected(TcpClient session, boolean byRequest) {
        // Kept before the reset below, so a drop during sign-in can still be told apart from one
        // after it.
        boolean wasConnected = connected;
        // read once: the session's threads, failing on the closed socket, may set it to 0 meanwhile
        int reason = session.getLastError();
        // Cleared before the teardown, so no code run meanwhile treats the client as connected.
        connected = false;
        stopTalking();
        // Closes the audio, UDP and other sessions with the main session's error.
        networkController.disconnectAll(reason);
        // Every channel is marked not joined, so lockIfFree will not lock until the channel is
        // joined again.
        for (ChannelInfo channel : channels.values())
            channel.setJoined(false);
        // Example: error -1 with no finished sign-in reports nothing; any other case reports
        // max(error, REASON_NETWORK_ERROR), so small error values become REASON_NETWORK_ERROR.
        if (event != null && (wasConnected || reason >= 0))
            event.onDisconnected(Math.max(reason, PTTConst.REASON_NETWORK_ERROR));
    }

    /**
     * Sessions of other kinds ("FS", "US") send nothing here.
     */
    @Override
    public void onSessionConnected(String kind, TcpClient session) {
        // The audio session uses the sign-in key; a video share session sends its own identifier
        // as OTP, on that session itself.
        if ("A".equals(kind))
            networkController.requestCommandByAudio(CONNECT2, json("UserID", userID, "OTP", sessionKey, "Kind", kind));
        else if ("VS".equals(kind))
            networkController.requestCommandOnSession(session, CONNECT2, json("UserID", userID, "OTP", session.getIdentifier(), "Kind", kind));
    }

    /**
     * Only video share sessions are cleaned up here; the map lookup finds nothing for other kinds.
     */
    @Override
    public void onSessionDisconnected(String kind, TcpClient session) {
        writeLog("NET", "Controller,onSessionDisconnected," + kind);
        // Removed from the map first, so a second call for the same session closes nothing.
        VideoStreamChannel video = videoSessions.remove(session);
        if (video != null)
            video.close();
    }

    /**
     * The label is ignored; the UDP link always identifies itself as kind "U".
     */
    @Override
    public void onUdpConnected(String label, UDPClient client) {
        // Uses the same sign-in key as the audio TCP session.
        networkController.requestCommandByUdp(CONNECT2, json("UserID", userID, "OTP", sessionKey, "Kind", "U"));
    }

    /**
     * Types in use: 17 request, 33 reply, 81 notice, 114 media; any message that throws while
     * decoded is logged and dropped alone.
     */
    @Override
    public void onCommand(int type, int command, boolean success, byte[] payload, boolean complete, int sequence,
                          TcpClient session, boolean fromDatagram) {
        try {
            // Video share sessions are checked first, so their replies, notices and frames never
            // reach the PTT handlers.
            VideoStreamChannel video = videoSessions.get(session);
            if (video != null) {
                // A video frame needs at least the 16-byte header: sequence at 8, timestamp at 4,
                // byte 14, then the payload.
                if (type == 33)
                    video.onReply(command, success, payload == null ? new JSONObject() : new JSONObject(new String(payload, "UTF-8")));
                else if (type == 81)
                    video.onNotice(command, payload == null ? new JSONObject() : new JSONObject(new String(payload, "UTF-8")));
                else if (type == 114 && payload != null && payload.length >= 16)
                    video.onFrame((int) field32(payload, 8), field32(payload, 4), payload[14], java.util.Arrays.copyOfRange(payload, 16, payload.length));
                // A video session's message of any other type is dropped here.
                return;
            }
            // Replies pass the raw text on; onReply decides whether it is JSON.
            if (type == 33)
                onReply((byte) command, success, payload == null ? "" : new String(payload, "UTF-8"), sequence);
            else if (type == 81)
                onNotice((byte) command, payload == null ? new JSONObject() : new JSONObject(new String(payload, "UTF-8")));
            else if (type == 114 && payload != null)
                onMediaPacket(payload);
            else if (type == 17 && command == GET_PHOTO)
                onPhotoBlock(payload, complete);
        } catch (Exception e) {
            // Type and command are logged with the exception text so the dropped message can be
            // identified.
            writeLog("PRT", "Controller,onCommand," + type + "," + command + "," + e.getMessage());
        }
    }

    /**
     * Collects the blocks of one photo; it is reset after each complete photo.
     */
    private final java.io.ByteArrayOutputStream photoBuffer = new java.io.ByteArrayOutputStream();
    /**
     * Set by the GET_PHOTO reply and used for the photo assembled after it.
     */
    private String photoOwner = "";

    // A buddy photo arrives as a large frame: its blocks, then an empty one
    private void onPhotoBlock(byte[] block, boolean complete) {
        // A null block still lets an empty final block complete the photo.
        if (block != null)
            photoBuffer.write(block, 0, block.length);
        // The photo is reported with 0 as width and height, since the blocks carry neither.
        if (complete) {
            byte[] photo = photoBuffer.toByteArray();
            // Reset before reporting, so the next photo starts empty.
            photoBuffer.reset();
            if (event != null)
                event.onBuddyPhotoReceived(photoOwner, 0, 0, photo);
        }
    }

    /**
     * Handles replies to this client's own requests; the server's notices about others go to
     * onNotice.
     */
    private void onReply(byte command, boolean success, String body, int sequence) throws JSONException {
        // A body that does not start with "{" (empty, or plain text) is treated as an empty
        // object, so defaults apply.
        JSONObject jo = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        // Without a ResponseCode field the code is 200 on success and BadRequest on failure.
        int code = jo.optInt("ResponseCode", success ? 200 : PTTConst.BadRequest);
        if (event == null)
            return;
        // Session commands are handled whether they succeeded or not; everything else continues
        // below only on success.
        switch (command) {
            case CONNECT:
                // The UDP session is asked for before the audio TCP session, unless TCP-only is
                // set.
                if (success) {
                    connected = true;
                    userName = jo.optString("UserName", userName);
                    event.onConnected();
                    // tcpOnly is read here, so it decides the transport for the whole sign-in.
                    if (!tcpOnly)
                        networkController.createUdpSession("A", serverIP, udpPort, sessionKey);
                    // The audio TCP session uses the main server's address and key, with 0 as its
                    // read timeout.
                    networkController.createSession("A", serverIP, serverPort, useSsl, sessionKey, 0, null);
                } else {
                    // The server's message goes to the app, then all sessions close with the
                    // reason the code maps to.
                    event.onError(code, jo.optString("Message"));
                    networkController.disconnectAll(disconnectReason(code));
                }
                return;
            case DISCONNECT:
                // Chooses the reason from the flag that disconnect stored before sending.
                networkController.disconnectAll(signingOut ? PTTConst.REASON_LOGOUT : PTTConst.REASON_DISCONNECTED_BY_USER);
                return;
            case CONNECT2:
                writeLog("NET", "Controller,onConnect2," + success);
                return;
            case PING:
                // Measured from the latest PING sent, see getLatency.
                latency = System.currentTimeMillis() - pingSentAt;
                event.onLatency(latency);
                return;
            default:
                break;
        }
        // Failures go to onRequestFailed, which also restores the lock state.
        if (!success) {
            onRequestFailed(command, jo, code, sequence);
            return;
        }
        // Most successes are forwarded as the matching event with the field or the whole body;
        // commands not listed fall to onResult.
        switch (command) {
            case GET_CHANNELS: event.onChannels(jo.optString("Channels", "[]")); break;
            case GET_CHANNEL: {
                // Creates the channel if it is not held yet, so every GET_CHANNEL reply is stored,
                // opened or not.
                ChannelInfo channel = channel(jo.getInt("ChannelID"));
                channel.parseChannelJson(jo);
                event.onChannel(body);
                // Fires onChannelOpened only for an id that openPTTChannel marked, and only once
                // per mark.
                if (openRequests.remove(channel.getChannelID()))
                    event.onChannelOpened(channel);
                break;
            }
            case CREATE_CHANNEL: event.onChannelCreated(jo.optInt("ChannelID")); break;
            // The local copy goes before the app hears of the deletion, so a handler cannot find
            // the channel any more.
            case DELETE_CHANNEL: channels.remove(jo.optInt("ChannelID")); event.onChannelDeleted(jo.optInt("ChannelID")); break;
            case UPDATE_CHANNEL: updateChannel(jo); event.onChannelUpdated(body); break;
            // A reply without UserID refers to this client's own subscription.
            case UNSUBSCRIBE: event.onUnSubscribed(jo.optInt("ChannelID"), jo.optString("UserID", userID), ""); break;
            case JOIN: {
                // The joined flag set here is what lockIfFree checks before any hands-free lock.
                ChannelInfo channel = channel(jo.getInt("ChannelID"));
                channel.setJoined(true);
                channel.setSessionCount(jo.optInt("UserCount"));
                PTTChannelEvent channelEvent = channel.getEvent();
                if (channelEvent != null)
                    channelEvent.onJoined(channel, userID, userName, jo.optInt("UserCount"));
                break;
            }
            case LEAVE: {
                ChannelInfo channel = channel(jo.getInt("ChannelID"));
                channel.setJoined(false);
                PTTChannelEvent channelEvent = channel.getEvent();
                if (channelEvent != null)
                    channelEvent.onLeaved(channel, userID, userName, jo.optInt("UserCount"));
                break;
            }
            case LOCK: {
                // Creates the channel if needed, so a LOCK reply always has a channel to start
                // talking on.
                ChannelInfo channel = channel(jo.getInt("ChannelID"));
                int lockType = jo.optInt("LockType");
                setLockStatus(channel, lockType, PTTConst.LOCK_STATE_LOCKED_BY_ME);
                // The server's MediaProfile wins over the channel's; capture is already running
                // when onLocked reaches the app.
                startTalking(channel, lockType, jo.optInt("MediaProfile", channel.getLockMediaProfile()));
                // The lock state is set before the app's callback, so the channel reads
                // LOCKED_BY_ME inside onLocked.
                PTTChannelEvent channelEvent = channel.getEvent();
                if (channelEvent != null)
                    channelEvent.onLocked(channel, lockType, userID, userName);
                break;
            }
            case UNLOCK: {
                // Capture has already stopped in requestUnlock; this only records the unlocked
                // state and tells the app.
                ChannelInfo channel = channel(jo.getInt("ChannelID"));
                int lockType = jo.optInt("LockType");
                setLockStatus(channel, lockType, PTTConst.LOCK_STATE_UNLOCKED);
                PTTChannelEvent channelEvent = channel.getEvent();
                if (channelEvent != null)
                    channelEvent.onUnLocked(channel, lockType, userID, userName);
                break;
            }
            case GET_MEMBERS: event.onMembers(jo.optString("Members", "[]")); break;
            case GET_USERS: event.onUsers(jo.optString("Users", "[]")); break;
            case GET_PROFILE: event.onProfile(body); break;
            case UPDATE_PROFILE: event.onProfileUpdated(body); break;
            case SEARCH_PROFILE: event.onProfileSearched(body); break;
            case SEARCH_CHANNEL: event.onChannelSearched(body); break;
            case GET_BUDDIES: event.onBuddies(jo.optString("Buddies", "[]")); break;
            case GET_GROUPS: event.onGroups(jo.optString("Groups", "[]")); break;
            case GET_ORGANIZATIONS: event.onOrganizations(jo.optString("Organizations", "[]")); break;
            case GET_CHILD_ORGANIZATIONS_USERS: event.onChildOrganizationsUsers(jo.optString("Users", "[]")); break;
            case GET_NOTICES: event.onNotices(body); break;
            case PHOTO_UPLOAD: event.onPhotoUpdated(code); break;
            // Only channels held here receive locations; replies for others are dropped.
            case GET_LOCATIONS: {
                ChannelInfo located = channels.get(jo.optInt("ChannelID"));
                if (located != null && located.getEvent() != null)
                    located.getEvent().onLocations(located, body);
                break;
            }
            // Only the owner is stored; the photo's blocks follow as type 17 messages and
            // onPhotoBlock reports them under this id.
            case GET_PHOTO: photoOwner = jo.optString("UserID"); break;
            // Any other success, including subscribe, invite, buddy and message requests, is
            // reported as a generic result.
            default: event.onResult(sequence, code, jo.optString("Message")); break;
        }
    }

    // A channel's new settings reach the channel this client holds
    private void updateChannel(JSONObject jo) {
        // Only a channel already held is updated; unlike channel(), an unknown id does not create
        // one.
        ChannelInfo channel = channels.get(jo.optInt("ChannelID"));
        if (channel != null)
            channel.parseChannelJson(jo);
    }

    /**
     * A refused LOCK or UNLOCK puts the channel back into the state the server reports; other
     * failures only reach onResult.
     */
    private void onRequestFailed(byte command, JSONObject jo, int code, int sequence) {
        // A failed unlock has already stopped capture in requestUnlock, and nothing restarts it
        // here.
        if (command == LOCK || command == UNLOCK) {
            ChannelInfo channel = channels.get(jo.optInt("ChannelID"));
            if (channel != null) {
                // The lock stays with its holder; a refused request leaves the channel as the server has it
                int holderState = jo.optString("UserID", "").isEmpty() ? PTTConst.LOCK_STATE_UNLOCKED : PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE;
                // Example: a LOCK refused with UserID set leaves the channel LOCKED_BY_SOMEONE;
                // with no UserID it becomes UNLOCKED.
                setLockStatus(channel, jo.optInt("LockType"), holderState);
            }
        }
        // Every failure, lock or not, reaches the app as onResult with the code and the server's
        // message.
        event.onResult(sequence, code, jo.optString("Message"));
    }

    /**
     * The single place here that changes a channel's lock state, so the Bluetooth accessories stay
     * in step with it.
     */
    private void setLockStatus(ChannelInfo channel, int lockType, int status) {
        // Type 0 is the normal lock; any other value, not only 1, sets the master lock state.
        if (lockType == 0)
            channel.setNormalLockStatus(status);
        else
            channel.setMasterLockStatus(status);
        // the Bluetooth accessories follow the lock (the battery-save mode opens the headset on it)
        if (bluetooth != null && (status == PTTConst.LOCK_STATE_LOCKED_BY_ME || status == PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE))
            bluetooth.lockChannel(status);
        else if (bluetooth != null && status == PTTConst.LOCK_STATE_UNLOCKED)
            bluetooth.unlockChannel();
    }

    /**
     * Notices are ignored until connect has set an event listener.
     */
    private void onNotice(byte command, JSONObject jo) throws JSONException {
        // Without a listener even state-changing notices such as LOCK are skipped, so no player
        // starts.
        if (event == null)
            return;
        String user = jo.optString("UserID");
        String name = jo.optString("UserName", user);
        // The channel is looked up among the held ones only; channel notices for other channels
        // have no channelEvent and are not reported.
        ChannelInfo channel = jo.has("ChannelID") ? channels.get(jo.getInt("ChannelID")) : null;
        PTTChannelEvent channelEvent = channel != null ? channel.getEvent() : null;
        switch (command) {
            case JOIN:
                if (channelEvent != null)
                    channelEvent.onJoined(channel, user, name, jo.optInt("UserCount"));
                break;
            case LEAVE:
                if (channelEvent != null)
                    channelEvent.onLeaved(channel, user, name, jo.optInt("UserCount"));
                break;
            case LOCK:
                // The peer's profile is stored by lock type; onMediaPacket later reads it to
                // decode that talker's frames.
                if (channel != null) {
                    int lockType = jo.optInt("LockType");
                    // A notice without MediaProfile is played as the OPUS8-only profile.
                    int profile = jo.optInt("MediaProfile", PTTConst.PROFILE_ID_OPUS8_ONLY);
                    setLockStatus(channel, lockType, PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE);
                    // The lock state is set before the player starts, because onMediaPacket only
                    // accepts frames for a channel LOCKED_BY_SOMEONE.
                    if (lockType == 0)
                        channel.setPeerLockMediaProfileForNormal(profile);
                    else
                        channel.setPeerLockMediaProfileForMaster(profile);
                    // The player starts before onLocked, so it is ready for the talker's first
                    // frames.
                    media().startAudioPlayer(channel.getChannelID(), 0, profile);
                    if (channelEvent != null)
                        channelEvent.onLocked(channel, lockType, user, name);
                    if (channelEvent != null && jo.has("Location"))
                        channelEvent.onTalkLocation(channel, lockType, user, name, jo.getString("Location"));
                }
                break;
            case UNLOCK:
                if (channel != null) {
                    int lockType = jo.optInt("LockType");
                    // Unlocked first, so onMediaPacket drops any frames that still arrive for this
                    // channel.
                    setLockStatus(channel, lockType, PTTConst.LOCK_STATE_UNLOCKED);
                    // Both audio and video players stop, since the talk may have carried video.
                    media().stopAudioPlayer(channel.getChannelID(), 0);
                    media().stopVideoPlayer(channel.getChannelID(), 0);
                    if (channelEvent != null)
                        channelEvent.onUnLocked(channel, lockType, user, name);
                }
                break;
            case PUBLIC_MESSAGE:
                if (channelEvent != null)
                    channelEvent.onPublicMessageReceived(channel, user, name, jo.optString("Message"));
                break;
            case CALL_FUNCTION:
                if (channelEvent != null)
                    channelEvent.onFunctionCalled(channel, user, name, jo.optString("Name"), jo.optString("Parameter"), jo.optString("Location"));
                break;
            case PUBLIC_CUSTOM_MESSAGE:
                if (channelEvent != null) {
                    // Decoded with the same NO_WRAP flag the senders use; a missing Data field
                    // decodes to an empty array.
                    byte[] data = Base64.decode(jo.optString("Data"), Base64.NO_WRAP);
                    channelEvent.onPublicCustomMessageReceived(channel, user, data, data.length);
                }
                break;
            case PRIVATE_MESSAGE:
                // Private messages need no held channel and go to the client listener.
                event.onPrivateMessageReceived(jo.optString("From"), jo.optString("To"), jo.optString("Message"));
                break;
            case PRIVATE_CUSTOM_MESSAGE: {
                byte[] data = Base64.decode(jo.optString("Data"), Base64.NO_WRAP);
                event.onPrivateCustomMessageReceived(jo.optString("From"), jo.optString("To"), data, data.length);
                break;
            }
            case PRESENCE: event.onPresenceUpdated(user, jo.toString()); break;
            // One member's location is wrapped as {"ChannelID": id, "Member": [notice]}, so the
            // app parses it like a GET_LOCATIONS reply.
            case LOCATION:
                if (channelEvent != null)
                    channelEvent.onLocations(channel, new JSONObject().put("ChannelID", channel.getChannelID())
                            .put("Member", new JSONArray().put(jo)).toString());
                break;
            case SHARE_VIDEO:
                // The sharer is recorded even for channels not held, so a player opened later can
                // show who shares the video.
                videoOwners.put(jo.optInt("VideoID"), new String[]{user, name});
                if (channelEvent != null)
                    channelEvent.onVideoShared(channel, user, name, jo.optInt("VideoID"));
                break;
            case UNSHARE_VIDEO:
                if (channelEvent != null)
                    channelEvent.onVideoUnshared(channel, user, name, jo.optInt("VideoID"));
                break;
            case SHARE_FILE:
                if (channelEvent != null)
                    channelEvent.onFileShared(channel, user, name, jo.optInt("FileID"), jo.optString("FileName"), jo.optLong("FileSize"));
                break;
            case INVITE:
                // The channel id goes to the app as a string.
                event.onInviteRequested(jo.optInt("InviteID"), name, jo.optString("UserInfo"), jo.optString("ChannelName"),
                        String.valueOf(jo.optInt("ChannelID")), jo.optString("ChannelInfo"));
                break;
            case ACCEPT_INVITE:
                event.onInviteAccepted(jo.optInt("InviteID"), jo.optString("ChannelName"), String.valueOf(jo.optInt("ChannelID")), jo.optString("ChannelInfo"));
                break;
            case DENY_INVITE:
                event.onInviteDenied(jo.optInt("InviteID"), jo.optString("ChannelName"), String.valueOf(jo.optInt("ChannelID")), jo.optString("ChannelInfo"));
                break;
            // The notice's ResponseCode and Message are passed as they are.
            case CANCEL_INVITE: event.onInviteCanceled(jo.optInt("ResponseCode"), jo.optString("Message")); break;
            case SUBSCRIBE: event.onSubscribeRequested(jo.optInt("ChannelID"), user, jo.optString("UserInfo")); break;
            case ACCEPT_SUBSCRIBE: event.onSubscribeAccepted(jo.optInt("ChannelID"), user, jo.optString("UserInfo")); break;
            case DENY_SUBSCRIBE: event.onSubscribeDenied(jo.optInt("ChannelID"), user); break;
            case CANCEL_SUBSCRIBE: event.onSubscribeCanceled(jo.optInt("ChannelID"), user); break;
            case UNSUBSCRIBE: event.onUnSubscribed(jo.optInt("ChannelID"), user, jo.optString("UserInfo")); break;
            case ADD_BUDDY: event.onBuddyRequested(jo.optInt("GroupID"), user, jo.optString("UserInfo")); break;
            case ACCEPT_BUDDY: event.onBuddyAccepted(jo.optInt("GroupID"), user, jo.optString("UserInfo")); break;
            case DENY_BUDDY: event.onBuddyDenied(jo.optInt("GroupID"), jo.optString("UserInfo")); break;
            case CREATE_CHANNEL: event.onChannelCreated(jo.optInt("ChannelID")); break;
            // The held channel copy is refreshed before the app is told.
            case UPDATE_CHANNEL: updateChannel(jo); event.onChannelUpdated(jo.toString()); break;
            // The local copy is dropped before the app hears of the deletion.
            case DELETE_CHANNEL: channels.remove(jo.optInt("ChannelID")); event.onChannelDeleted(jo.optInt("ChannelID")); break;
            case AWAKE_USER: event.onAwakeUser(user); break;
            case AWAKE_CHANNEL_USER: event.onAwakeChannelUser(jo.optInt("ChannelID"), user); break;
            // The Public flag decides between the public and private plugin callbacks; without it
            // the message counts as private.
            case SERVER_PLUGIN:
                if (jo.optBoolean("Public"))
                    event.onPublicMessageReceivedFromServerPlugin(jo.optString("Message"));
                else
                    event.onPrivateMessageReceivedFromServerPlugin(jo.optString("Message"));
                break;
            // The channel id is passed as a string and is empty when the notice has none.
            case SYS_COMMAND: event.onSysCommand(jo.optInt("Command"), jo.optString("ChannelID"), jo.optString("Message")); break;
            case KICKED:
                // The server's reason is used, or REASON_DUPLICATE_LOGIN when it gives none.
                networkController.disconnectAll(jo.optInt("Reason", PTTConst.REASON_DUPLICATE_LOGIN));
                break;
            default:
                // Unknown notices are logged by command number only and otherwise ignored.
                writeLog("PRT", "Controller,onNotice,unknown," + command);
                break;
        }
    }

    // ── Media ───────────────────────────────────────────────────────────────

    // A big-endian 32-bit field of a type 114 body (its timestamp at 4, its sequence at 8)
    private static long field32(byte[] body, int at) {
        // Example: bytes 00 00 01 02 give 258; the long shift keeps FF 00 00 00 positive at
        // 4278190080 instead of negative.
        return (body[at] & 255L) << 24 | (body[at + 1] & 255) << 16 | (body[at + 2] & 255) << 8 | body[at + 3] & 255;
    }

    // A type 114 body: kind(2) 0 channel(1) timestamp(4) sequence(4) flags codec payloadType marker, then the frame
    private void onMediaPacket(byte[] body) {
        // Anything shorter than the 16-byte header is dropped before any field is read.
        if (body.length < 16)
            return;
        // kind is the first two bytes, big-endian: 00 01 is audio and 00 02 video.
        int kind = (body[0] & 255) << 8 | body[1] & 255;
        // Only 8 bits of the channel id travel in the packet.
        int channelByte = body[3] & 255;
        long timestamp = field32(body, 4);
        int sequence = (int) field32(body, 8);
        ChannelInfo channel = null;
        // Example: byte 1 matches channel 1 or 257, but only while that channel is locked by
        // another user; the first match in map order wins.
        for (ChannelInfo candidate : channels.values()) {
            if ((candidate.getChannelID() & 255) == channelByte && (candidate.getNormalLockStatus() == PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE
                    || candidate.getMasterLockStatus() == PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE)) {
                channel = candidate;
                break;
            }
        }
        // Frames for a channel not locked by someone else, or of an unknown kind, are dropped.
        if (channel == null || (kind != MEDIA_AUDIO && kind != MEDIA_VIDEO))
            return;
        // The frame is copied out of the body so the crypt manager and the player can keep it.
        byte[] frame = new byte[body.length - 16];
        System.arraycopy(body, 16, frame, 0, frame.length);
        // Decrypted before it reaches the app or the player, so both see plain frames.
        if (cryptManager != null && cryptManager.canSupportPTT())
            frame = cryptManager.decryptPTT(channel.getChannelID(), 0, frame, 0, frame.length);
        // the talk's frames, as the player's codec takes them, for the app to keep
        int lockType = channel.getNormalLockStatus() == PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE ? 0 : 1;
        // A normal lock held by someone else wins; otherwise the frame is taken as the master
        // talker's, with that lock's profile.
        int profile = lockType == 0 ? channel.getPeerLockMediaProfileForNormal() : channel.getPeerLockMediaProfileForMaster();
        // a video talk's frame, shown where receiving video is on
        if (kind == MEDIA_VIDEO) {
            // With receiving video off, video frames are dropped without starting a player.
            if (channel.isPlayVideoEnabled()) {
                media().startVideoPlayer(channel.getChannelID(), 0, profile, null, true);
                media().playPTT(channel.getChannelID(), 0, new QueueElement(frame, frame.length, MEDIA_VIDEO, timestamp, null, sequence));
            }
            return;
        }
        if (channel.getEvent() != null)
            channel.getEvent().onTalkFrame(channel, lockType, false, (profile & 0xf) == 4 ? 20 : 17, sampleRate(profile), frame, frame.length);
        // Audio goes to the app's onTalkFrame first and then to the player.
        media().playPTT(channel.getChannelID(), 0, new QueueElement(frame, frame.length, 0, timestamp, null, sequence));
    }

    /**
     * Captured audio from the media layer; with VOX testing on it is also reported raw to the app.
     */
    @Override
    public void onRelayed(QueueElement de) {
        // Test audio is reported whether or not a talk is running.
        if (testingVox && event != null)
            event.onVoxDataCaptured(de.buffer, de.sequence, de.timeStamp);
        // Encoding needs both a talk in progress and sending enabled, so setSendAudio(false) mutes
        // a held lock.
        if (talkingChannel != null && media().isEnableSendAudio())
            media().encodeAudioPTT(de);
    }

    /**
     * Both the audio and the video encoder report here; profile ids above 255 are treated as video
     * frames.
     */
    @Override
    public void onEncoded(int mediaProfileID, QueueElement de) {
        // a video frame, while the announcer's stream goes out
        if (mediaProfileID > 255 && announcer != null && announcer.isStreaming())
            announcer.sendFrame(mediaProfileID, de);
        // Read once, so stopTalking clearing it on another thread cannot change the channel in the
        // middle of a frame.
        ChannelInfo channel = talkingChannel;
        // Video frames also go to the PTT channel only when the talk's profile has video bits;
        // without a talk only the announcer gets them.
        if (channel == null || (mediaProfileID > 255 && (talkingProfile & 0xf000) == 0))
            return;
        // The same test decides the packet kind below: MEDIA_VIDEO above 255, MEDIA_AUDIO
        // otherwise.
        boolean video = mediaProfileID > 255;
        byte[] frame = de.buffer;
        int length = de.bufferLen;
        // The app sees the plain audio frame, before encryption; empty frames are not reported.
        if (channel.getEvent() != null && length > 0 && !video)
            channel.getEvent().onTalkFrame(channel, talkingLockType, true, mediaProfileID, sampleRate(talkingProfile), frame, length);
        // The length is updated, since the encrypted frame may differ in size.
        if (cryptManager != null && cryptManager.canSupportPTT()) {
            frame = cryptManager.encryptPTT(channel.getChannelID(), talkingLockType, frame, 0, length);
            length = frame.length;
        }
        // The timestamp is cut to 32 bits for the packet; the whole channel id is passed, though
        // receivers match its low 8 bits.
        networkController.sendMediaPacket(video ? MEDIA_VIDEO : MEDIA_AUDIO, (int) de.timeStamp, mediaProfileID, de.sequence,
                (short) PTTConst.VS_TRACK_FRAME_TYPE_MEDIA, frame, length, channel.getChannelID());
    }

    /**
     * Played frames need no handling here.
     */
    @Override
    public void onPlayed(int channelID, int syncId, QueueElement de) {
    }

    /**
     * Camera frames are encoded while either a video talk or the announcer's stream needs them.
     */
    @Override
    public void onCaptured(QueueElement de) {
        // onEncoded then decides for each encoded frame whether it goes to the talk, to the
        // announcer, or to both.
        if (talkingChannel != null || (announcer != null && announcer.isStreaming()))
            media().encodeVideoPTT(de);
    }

    /**
     * Media errors reach the app through the same onError as session errors.
     */
    @Override
    public void onError(int errCode, String errMessage) {
        if (event != null)
            event.onError(errCode, errMessage);
    }

    /**
     * Speech detected: locks the VOX channel if it can be locked.
     */
    @Override
    public void onVoxLock() {
        // With no VOX channel set (-1) the lookup fails and nothing happens.
        lockIfFree(voxChannelId);
    }

    /**
     * Silence detected: releases the VOX channel's lock only if that channel is the one talking.
     */
    @Override
    public void onVoxUnLock() {
        unlockIfTalking(voxChannelId);
    }

    // A hands-free talk (VOX, a device's button) on that channel: its lock taken when joined and
    // free, and given back when this client talks there
    private void lockIfFree(int channelId) {
        // Example: a joined channel whose normal lock is REQUEST_LOCK or LOCKED_BY_ME is skipped,
        // so repeated triggers send a single LOCK.
        ChannelInfo channel = channels.get(channelId);
        // Only the normal lock is taken, with the channel's lock media profile.
        if (channel != null && channel.isJoined() && channel.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED)
            lockNormal(channel);
    }

    /**
     * Shared by VOX and accessory buttons to end a hands-free talk.
     */
    private void unlockIfTalking(int channelId) {
        ChannelInfo channel = channels.get(channelId);
        // A lock this client only requested, with the talk not yet started, is not released here.
        if (channel != null && channel == talkingChannel)
            unlockNormal(channel);
    }
}
