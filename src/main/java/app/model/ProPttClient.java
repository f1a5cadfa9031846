/*
 * Connects this device to a push-to-talk server through one shared client and keeps the connection
 * arguments for reconnecting with the same values. connectToServer saves its arguments and may
 * install an external crypto manager. It then joins the device identifiers the repository enables
 * (IMEI, phone numbers, Android ID) into a comma-separated second authentication key and connects,
 * using TLS only on port 8080. Overrides add local bookkeeping: pending command records by command
 * id, speaker state, and cleanup of a repository map.
 */
package app.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import app.device.ExternalCryptManager;
import app.listener.ChannelCreatedListener;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.utils.DLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProPttClient extends PTTClient {

    private boolean muted = false;
    private boolean speakerPhoneEnabled = true;
    private boolean ready = true;
    private boolean closing = false;
    private boolean secure = false;
    /**
     * Pending command records keyed by command id, shared by subscribePTTChannel and updatePhoto.
     */
    private SparseArray subscriptions = new SparseArray();
    private BuddyGroup group;
    private ChannelCreatedListener listener;
    private PTTClientEvent eventListener;

    /**
     * Leads the identifier list on every connect until disconnect(true) or setSecondAuthKey
     * empties it.
     */
    private String sessionKeyBySystem;
    /**
     * One-shot key: the next connectToServer uses it ahead of sessionKeyBySystem and then empties
     * it.
     */
    private String secondAuthKey;

    // parameter save
    private String server;
    private int port;
    private String userName;
    private String password;
    private String userIdentity;
    private int channelLimit;
    private int channelTimeout;
    private int mode;
    private String appToken;

    private Context context;
    private TelephonyManager telephonyManager;

    // ============================================= singleton instance =============================================
    private static ProPttClient instance = null;

    /**
     * Private, so getInstance2 is the only way to get a client; the SDK is initialized with a key
     * chosen by comparing the package name with a fixed one.
     */
    private ProPttClient(Context context){
        super(context);

        this.context = context;

        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String packageName = context.getPackageName();
        iniailize(packageName.equals("com.lorletra.proptt.embedded") ? "YOUR_EMBEDDED_SDK_KEY" : "YOUR_SDK_KEY");
    }

    /**
     * Lazily creates the single client; the context from the first call is kept for the object's
     * lifetime and later contexts are ignored.
     */
    public static ProPttClient getInstance2(Context context){
        if( instance == null ) instance = new ProPttClient(context);
        return instance;
    }

    public int connectToServer ( String server, int port, String userName, String password,String userIdentity, int channelLimit,  int channelTimeout, int mode, String appToken, PTTClientEvent eventListener) {
        // Reports the app's version name to the SDK; a missing package is only printed.
        try{
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            this.setAppVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // save parameters
        this.server = server;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.userIdentity = userIdentity;
        this.channelLimit = channelLimit;
        this.channelTimeout = channelTimeout;
        this.mode = mode;
        this.appToken = appToken;
        this.eventListener = eventListener;

        ExternalCryptManager.getInstance().isAvailable();
        // The crypto manager is attached only when it reports initialization as 1; otherwise none
        // is set here.
        if(ExternalCryptManager.getInstance().isCMInitialized() == 1) {
            super.setCryptManager(ExternalCryptManager.getInstance());
        }

        // TLS is chosen by port alone, and userIdentity is sent only with TLS, an empty string
        // otherwise.
        boolean useTLS = port == 8080;

        TelephonyManager telmgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        // IMEI is read only when the repository enables it and READ_PHONE_STATE is granted; any
        // exception leaves it empty.
        if(PTTRepository2.initInstance(this.context).usesImei()) {
            try {
                int hasPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE);
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    deviceId = telmgr.getDeviceId();
                }
            } catch (Exception e) {
                deviceId ="";
            }
        }

        String phoneNumber = "";
        if(PTTRepository2.initInstance(this.context).usesPhoneNumber()) {
            try {
                boolean isPermissionHAS = false;
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        isPermissionHAS= true;
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED  ) {
                        isPermissionHAS= true;
                    }
                }

                if (isPermissionHAS) {
                    // On API 33 and up each active subscription's number is parsed for the default
                    // locale's country and formatted in national form, then joined with commas; a
                    // number that fails to parse is dropped. Below 33 the single line-1 number is
                    // used, and the raw text is kept if parsing fails.
                    if (Build.VERSION.SDK_INT >= 33) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                        List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
                        for (SubscriptionInfo subscInfo: list){
                            String number = subscriptionManager.getPhoneNumber(subscInfo.getSubscriptionId());
                            if (number != null) {

                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                String FormattedNumber = "";
                                try {
                                    PhoneNumber number_phone
                                            = phoneUtil.parse(number, Locale.getDefault().getCountry());
                                    FormattedNumber = phoneUtil.format(
                                            number_phone,
                                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                    if (!FormattedNumber.isEmpty()) {
                                        if (!phoneNumber.isEmpty()) phoneNumber = phoneNumber + ",";
                                        phoneNumber = phoneNumber + FormattedNumber;
                                    }
                                } catch (NumberParseException e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    } else {
                        phoneNumber = telmgr.getLine1Number();
                        if (phoneNumber == null) phoneNumber = "";
                        else {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            try {
                                PhoneNumber number
                                        = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
                                phoneNumber = phoneUtil.format(
                                        number,
                                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                            } catch (NumberParseException e) {
                                e.getStackTrace();
                            }
                        }
                    }
                    // Dashes are stripped; other characters from formatting are left as they are.
                    if (phoneNumber.contains("-")) {
                        phoneNumber = phoneNumber.replace("-", "");
                    }
                } else phoneNumber = "";
            } catch (Exception e) {
                DLog.log("ProPTTClient", "AA################### phoneNumber e.getMessage() : " + e.getMessage());
                phoneNumber = "";
            }
        }

        String ssaid = "";
        if(PTTRepository2.initInstance(this.context).usesSsaid()) {
            ssaid = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String secondAuthKey = "";

        // Order in the final key: one-shot key or else session key, then IMEI, phone numbers and
        // Android ID, with a comma added only when something precedes. Session key K, IMEI D, no
        // number and Android ID S give "K,D,S".
        if (this.secondAuthKey != null && !this.secondAuthKey.isEmpty()) {
            secondAuthKey = this.secondAuthKey;
            // Emptied so a later reconnect falls back to sessionKeyBySystem.
            this.secondAuthKey = "";
        } else {
            if (this.sessionKeyBySystem != null && !this.sessionKeyBySystem.isEmpty()) {
                secondAuthKey = this.sessionKeyBySystem;
            }
        }

        if (deviceId != null && !deviceId.trim().equals("")) {
            if (!secondAuthKey.trim().equals("")) secondAuthKey += ",";
            secondAuthKey += deviceId;
        }
        if (!phoneNumber.trim().equals("")) {
            if (!secondAuthKey.trim().equals("")) secondAuthKey += ",";
            secondAuthKey += phoneNumber;
        }
        if (!ssaid.trim().equals("")) {
            if (!secondAuthKey.trim().equals("")) secondAuthKey += ",";
            secondAuthKey += ssaid;
        }
        DLog.log("ProPTTClient", "secondAuthKey present : " + !secondAuthKey.isEmpty());
        // The repository's root certificate is set before every connect.
        super.setRootCACertificate(PTTRepository2.rootCertificate);
        return super.connect(server, port, useTLS, userName, password,
                (useTLS ? userIdentity : ""), secondAuthKey, channelLimit, channelTimeout, mode, appToken, eventListener);


    }

    /**
     * Only one listener is held; each call replaces the listener from any earlier call.
     */
    public int openPttChannel(String channelID, ChannelCreatedListener listener) {
        int id = super.createPTTChannel(channelID);
        this.listener = listener;
        return id;

    }

    /**
     * Marks closing and sets the force-exit preference, disconnects without clearing the session
     * key, then uninitializes the SDK.
     */
    public void shutdown() {
        this.closing = true;
        PttPreferences.getInstance(this.context).setForceAppExit(true);
        this.disconnect(false);
        this.uninitialize();
    }
    @Override
    public int closePTTChannel (PTTChannel ch) {
        // For type "1" channels, removes the repository map entry keyed by the linked secondary
        // channel id before the SDK closes the channel; the channel must be present in the
        // repository's sparse array.
        if (ch.getType().equals("1")) {
            PTTRepository2 repository = PTTRepository2.initInstance(context);
            ProPttChannel channel = repository.getSparseB().get(ch.getChannelID());
            Map eMap = repository.getMapE();
            eMap.remove(channel.getSecondaryChannelId());
        }
        return super.closePTTChannel(ch);
    }

    @Override
    public int closeVideoChannel (VideoChannel ch) {
        // Only type 2 video channels reach the SDK; any other type returns 0 without closing.
        if (ch.getChannelType() == 2) {
            return super.closeVideoChannel(ch);
        }
        return 0;
    }

    /**
     * Same steps as shutdown except that the SDK stays initialized.
     */
    public void disconnectSession() {
        this.closing = true;
        PttPreferences.getInstance(this.context).setForceAppExit(true);
        this.disconnect(false);
    }

    @Override
    public int disconnect(boolean clearKey) {
        // Clearing empties sessionKeyBySystem, so later connects send no session key until one is
        // set again.
        if (clearKey) {
            sessionKeyBySystem = "";
            DLog.log("ProPTTClient", "disconnect  sessionKeyBySystem : " + sessionKeyBySystem);
        }
        return super.disconnect(clearKey);
    }


    public BuddyGroup getGroup() {
        return this.group;
    }

    public ChannelCreatedListener getListener() {
        return this.listener;
    }

    @Override
    public Location getMyLocation() {
        return super.getMyLocation();
    }

    public SparseArray getSubscriptions() {
        return this.subscriptions;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public boolean isClosing() {
        return this.closing;
    }

    public boolean isSpeakerPhoneEnabled() {
        return this.speakerPhoneEnabled;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public int connectWithStoredParams() {
        return this.connectToServer(this.server, this.port, this.userName, this.password,this.userIdentity, this.channelLimit, this.channelTimeout, this.mode, this.appToken, this.eventListener);
    }

    public void reset() {
        // Copies the speaker-phone flag into ready.
        this.ready = this.speakerPhoneEnabled;
    }

    public void setMuted(boolean status) {
        this.muted = status;
    }

    public void setClosing(boolean status) {
        this.closing = status;
    }

    public void setGroup(BuddyGroup group) {
        this.group = group;
    }


    public void setSecure(boolean s) {
        this.secure = s;
    }

    @Override
    public int setSpeakerPhone(boolean enabled) {
        // Returns -1 without changing anything while Bluetooth is connected, when READ_PHONE_STATE
        // is missing on API 23 and up, or when the phone is not idle; otherwise it records the
        // requested state and returns the SDK's result.
        if(PTTRepository2.initInstance(this.context).isBluetoothConnected())
            return -1;

        int hasEnabled = -1;

        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        DLog.log("ProPTTClient", "setSpeakerPhone telephonyManager.getCallState() : " + this.telephonyManager.getCallState());

        boolean isPermissionHAS = true;
        if (Build.VERSION.SDK_INT >= 31
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            isPermissionHAS = false;
        }
        if (isPermissionHAS && this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            this.speakerPhoneEnabled = enabled;
            int id = super.setSpeakerPhone(enabled);
            hasEnabled = id;
        }
        return hasEnabled;
    }

    @Override
    public int subscribePTTChannel(int channelID) {
        // Records the command name and channel id under the returned command id; an id the SDK
        // repeats overwrites the earlier record.
        int commandId = super.subscribePTTChannel(channelID);
        Map params = new HashMap();
        params.put("commandString", "SubscribeChannel");
        params.put("ChannelID", channelID);
        subscriptions.put(commandId, params);
        return commandId;
    }

    public void setListener(ChannelCreatedListener listener) {
        this.listener = listener;
    }

    public void setSessionKeyBySystem(String key) {
        sessionKeyBySystem = key;
    }


    @Override
    public int updatePhoto(String userID, int width, int height, byte[] byteArray) {

        // Stores only the command name, in the same array as channel subscriptions.
        int commandId = super.updatePhoto(userID, width, height, byteArray);
        Map params = new HashMap();
        params.put("commandString", "UpdatePhoto");
        subscriptions.put(commandId, params);
        return commandId;
    }

    public void setSecondAuthKey(String authKey) {
        // Setting a one-shot key discards the session key, so after one connect uses this key,
        // later connects send no leading key until a new one is set.
        secondAuthKey = authKey;
        sessionKeyBySystem = "";
    }
}
