/*
 * Keeps the push-to-talk app's shared state in one singleton that is built the first time it is
 * asked for: which channel sits in which slot, lookup maps for users, channels, sessions and
 * transfers, screen and call flags, and the chosen alert and lock sounds. The constructor sets up
 * two bitmap LruCaches and creates the image and picture folders. It also restores sounds, theme,
 * colors and the dark-mode and emergency time windows from the "ProPTTPref" SharedPreferences
 * file, saving computed defaults for any time not yet stored. Most members are plain accessors;
 * sound, widget and time setters update a field and commit the same value to preferences straight
 * away. Bitmap helpers pair an LruCache with JPEG files under the app data folder and fall back to
 * bundled drawables, while setChannelAtSlot moves a channel out of its former slot and reports
 * slot changes through ChannelEventReporter.
 */
package app.model2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;
import android.util.LruCache;
import android.util.SparseArray;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ChannelEventReporter;
import app.model.FileTransfer;
import app.model.OneToOneChat;
import app.model.PTTPlayer;
import app.model.ProPttClient;
import app.model.ProPttChannel;
import app.model.RemotePttSession;
import app.model.PttNotifier;
import app.model.VideoChannelController;
import app.util2.MediaUtil;
import app.ble.BleController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PTTRepository2 {
   /**
    * PEM text of a certificate kept as a public constant; the BEGIN and END markers and each
    * base64 line are joined with "\n", so the string keeps the line breaks that PEM parsers
    * expect.
    */
   public static String rootCertificate = "-----BEGIN CERTIFICATE-----\n" +
         "MIIDhzCCAm8CCQDrL3ZM0widljANBgkqhkiG9w0BAQsFADCBhzELMAkGA1UEBhMC\n" +
         "S1IxDjAMBgNVBAgMBVNlb3VsMQ4wDAYDVQQHDAVTZW91bDESMBAGA1UECgwJSU1Q\n" +
         "VFQgSW5jMQ4wDAYDVQQLDAVTYWxlczEXMBUGA1UEAwwOUHJvUFRUMiBSb290Q0Ex\n" +
         "GzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNvbTAgFw0yMDA4MTMwNDM3MzRaGA8y\n" +
         "MTIwMDcyMDA0MzczNFowgYAxCzAJBgNVBAYTAktSMQ4wDAYDVQQIDAVTZW91bDEO\n" +
         "MAwGA1UEBwwFU2VvdWwxEjAQBgNVBAoMCUlNUFRUIEluYzEOMAwGA1UECwwFU2Fs\n" +
         "ZXMxEDAOBgNVBAMMB1Byb1BUVDIxGzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNv\n" +
         "bTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALK5J6xauxSf1gFw4MmV\n" +
         "eT1Nbt8JphzrC1SR+fLUiqjP4Y73jhwK6w+F3OjzeOPe+ADdcXn9r1Wv4tgpjbQq\n" +
         "wS9RwpaKSmT7TzDfBa8w7p7ST69EQyqTrJwc2Ad/tB9NnNb26GSfD7jCwvR+J9J8\n" +
         "le9q6MhCutY0NQgXzJIgJhuzfJrx5ODzQskxU3IgRAHzKUXm8GJBkmaRteWHsiIt\n" +
         "+Kc8uHwQ3pcdR9q2cbhQUbFmICmXpzQleXKHtdiJ2Gma2b2SyWGm2qYgnhV1XJW1\n" +
         "AIdlnCulna32pzgrb1Yluo8jeXd8ZZVlWIIVOE7aV8DYgM4RSD1G1E+ZenN5dHdl\n" +
         "QDkCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAJRyh1O8IoJ1EV27Lxznp8Gwukkz1\n" +
         "mViZsUn/iArjGHF1ELcIzLYd9UKUMMhPkZ1nAOsAtJh0qVhUxsrhUfuS55/Selsf\n" +
         "lVfneV6JuW09jPyDuMgrET7MHhOiuDnJGRjvV8HWydpll7eeBkPIZsvnh+YLBMjx\n" +
         "l0n12cqLN7n+AxMzoMAutDMqZl/uHW6FDQt0H4NKQxtnV9h2cJgUDu+dvWX8mBrA\n" +
         "MD+Ii11QnppaTWN1KYokrpr9gYQbaVR5TSOnbgqqJUjaaOS6D70V8lsRP1Ki9XiY\n" +
         "iNTCwFHWEh9CpPOxHVw5ycH++IcbORrQypRzZDVHOiWfUNByvJVYqvH01A==\n" +
         "-----END CERTIFICATE-----";
   /**
    * The shared instance; it stays null until initInstance or getInstance(Context) builds it, and
    * after that every call returns this same object for the life of the process.
    */
   private static PTTRepository2 instance;
   private VideoView videoView;
   private MediaBrowserCompat mediaBrowser;
   private Activity activity;
   /**
    * Written by setScreenMode and handed out by getNotificationId, so both names refer to this one
    * int.
    */
   private int screenMode;
   private int audioMode;
   private int displayMode;
   private PttNotifier.NotiCommand listener;
   /**
    * Set only through setSslEnabled; it is separate from the KEY_USE_SSL preference behind usesSsl
    * and setUseSsl, so changing one leaves the other as it was.
    */
   private boolean sslEnabled;
   private PendingIntent pendingIntent;
   private boolean backgroundMode;
   /**
    * The registered root activity, if any; setSlotsReady(false) calls its updateSlotViews only
    * while this is not null.
    */
   private RootActivity mainActivity;
   private ProPttClient repositoryOwner;
   /**
    * Null until setServerConfigObject stores one; getServerCategory returns 2 whenever this object
    * has an "ExpireTime" key.
    */
   private JSONObject serverConfig;
   // the signed-in user's own profile as the server keeps it (its name the profile's UserName), apart from the session
   private ClientConfig profile = new ClientConfig();
   private BleController chatState;
   private int videoBitrate;
   private int videoFrameRate;
   private int videoIFrameInterval;
   private int videoWidth;
   /**
    * The channel in front right now; setForegroundChannel also copies it into one of the two
    * "last" fields below, chosen by its channel type.
    */
   private ProPttChannel foregroundChannel;
   private int videoHeight;
   /**
    * Last foreground channel whose type is not "1"; a null passed to setForegroundChannel lands
    * here as well, because the type test cannot match null.
    */
   private ProPttChannel lastForegroundChannel;
   private int widgetColumns;
   /**
    * Last foreground channel whose type is "1"; it keeps its value when the front moves to a
    * channel of another type or to null.
    */
   private ProPttChannel lastForegroundOneToOneChannel;
   private int callState;
   private ProPttChannel currentChannel;
   private ProPttChannel pendingChannel;
   private int alertMode;
   private ConnectivityManager.NetworkCallback networkCallback;
   private float fontScale;
   private ConnectivityManager.NetworkCallback backupNetworkCallback;
   /**
    * The preference helpers below pass the literal "ProPTTPref" themselves instead of this field,
    * so a change to the file name has to be made at each of those calls.
    */
   private final String logTag = "PTTRepository";
   private final String prefName = "ProPTTPref";
   /**
    * Default server address until setServerUrl replaces it; setServerUrl also saves the new value
    * through PttPreferences, while the constructor leaves this default in place.
    */
   private String serverUrl = "http://pv.talkservice3.example:8088";
   private SessionRepository2 sessionRepository = new SessionRepository2();
   /**
    * Channels keyed by slot index. getFirstFreeSlot and getSlotChannels look only at keys 0 to 2,
    * while getOneToOneChannel, getOneToOneChannelList and getActiveChannelCount treat key 3 as the
    * one-to-one slot.
    */
   private SparseArray channelsBySlot = new SparseArray();
   /**
    * Widget id per slot, mirrored into the "KEY_WIDGET_ID" + slot preference by setWidgetId and
    * removeWidgetId; getWidgetIdForSlot reads the preference, not this map.
    */
   private Map widgetIds = new HashMap();
   /**
    * Widget slot type per slot, mirrored into "KEY_WIDGET_SLOT_TYPE" + slot by setWidgetSlotType
    * and removeWidgetSlot.
    */
   private Map widgetSlotTypes = new HashMap();
   /**
    * Last file node per channel, keyed by the ProPttChannel object itself, so lookups rely on that
    * class's equals and hashCode.
    */
   private Map fileNodes = new HashMap();
   private ArrayList sessionList = new ArrayList();
   /**
    * Channel object per widget slot, filled by setWidgetOneSlotType and emptied by
    * removeWidgetSlotType; the matching preference holds only the channel id.
    */
   private Map widgetOneSlots = new HashMap();
   /**
    * Widget id per channel object; its preference is keyed by the channel id instead, which is
    * what getWidgetIdForChannel reads.
    */
   private Map widgetOneIds = new HashMap();
   private Map<String, UserProfile> contactMap = new HashMap();
   private Map userMap = new HashMap();
   private SparseArray userArray = new SparseArray();
   private Map groupMap = new HashMap();
   private Map memberMap = new HashMap();
   private Map presenceMap = new HashMap();
   /**
    * Walked in key order by getTotalBadgeCount, getPTTBadgeCount and getChannelList; clearAll
    * stops every channel's timers before it empties this array.
    */
   private SparseArray<ProPttChannel> channels = new SparseArray();
   private SparseArray subscribedChannels = new SparseArray();
   private SparseArray favoriteChannels = new SparseArray();
   private SparseArray onlineChannels = new SparseArray();
   private SparseArray scanArray = new SparseArray();
   private Map messageMap = new HashMap();
   /**
    * Remote PTT sessions keyed by string; their unread counts are added into getTotalBadgeCount,
    * and both getRemoteSessions and getMapI return this map.
    */
   private Map<String, RemotePttSession> chatRecords = new HashMap();
   private Map inviteMap = new HashMap();
   private SparseArray callArray = new SparseArray();
   private Map lastChannelMap = new HashMap();
   private Map mediaMap = new HashMap();
   /**
    * Returned by getChannelMap; nothing in this class adds to it or clears it, clearAll included.
    */
   private Map<Integer, ProPttChannel> channelMapRef = new HashMap();
   private Map infoMap = new HashMap();
   private List queuedSounds = new ArrayList();
   private List pendingList = new ArrayList();
   private List recentList = new ArrayList();
   private List alertList = new ArrayList();
   private SparseArray eventArray = new SparseArray();
   /**
    * Returned by getRecentItems, while the recentItems field below is returned by
    * getRecentEntries; the field and getter names cross, so check which list a caller means.
    */
   private ArrayList recentQueue = new ArrayList();
   /**
    * Paths of recently played sounds, newest first; addRecentSound keeps at most four, and
    * playQueuedSound and replayRecentSound read them by index.
    */
   private List recentSoundPaths = new ArrayList();
   /**
    * Sound path per channel object, written by putSoundPath and read by playChannelSound.
    */
   private HashMap soundPaths = new HashMap();
   private final int slotCount = 3;
   private boolean startupPending = true;
   /**
    * Start value of the media profile; it equals the value updateMediaProfile picks for
    * QUALITY_MEDIUM audio and the value clearAll restores.
    */
   private int mediaProfile = 65553;
   private boolean videoMode = false;
   private boolean callActive = false;
   private boolean emergencyActive = false;
   private boolean channelsLoaded = false;
   private boolean sosActive = false;
   /**
    * Level 2 is what updateVideoQuality assigns for QUALITY_MEDIUM, so the start level matches a
    * medium video share setting.
    */
   private int videoQualityLevel = 2;
   private int pageIndex = 0;
   private int lastLockCount = 0;
   /**
    * Replaced in the constructor by the style id saved under KEY_LAST_THEME, with this light style
    * as the fallback.
    */
   private int themeStyleId = R.style.LightTheme;
   private boolean firstConnect = true;
   private boolean soundEnabled = true;
   private boolean appVisible = false;
   private boolean screenLocked = false;
   private boolean loggedIn = false;
   private boolean slotsReady = false;
   private boolean headsetConnected = false;
   private boolean speakerOn = false;
   private boolean vibrationOn = false;
   private boolean pttPressed = false;
   private boolean receiving = false;
   private boolean sending = false;
   private boolean dndMode = false;
   private boolean notificationEnabled = true;
   private boolean debugMode = false;
   private boolean autoLogin = false;
   private boolean keepScreenOn = true;
   private boolean lockScreenMode = false;
   /**
    * -1 means no slot is selected; setSelectedSlot stores any other value as given.
    */
   private int selectedSlot = -1;
   /**
    * -1 until setLastSyncTime stores a time.
    */
   private long lastSyncTime = -1L;
   private boolean serviceRunning = false;
   private int sendCount = 0;
   private boolean autoReconnect = true;
   private boolean networkAvailable = false;
   private boolean reconnectEnabled = true;
   private boolean restoring = false;
   private boolean syncing = false;
   private boolean floatingButtonShown = false;
   private boolean exceptionActive = false;
   private boolean alertEnabled = true;
   private boolean sosEnabled = true;
   private boolean sosSending = false;
   private boolean channelSoundEnabled = true;
   private boolean beepEnabled = true;
   private boolean mapVisible = false;
   private boolean chatVisible = false;
   private boolean settingsVisible = false;
   private boolean historyVisible = false;
   private boolean contactVisible = false;
   private boolean videoVisible = false;
   private boolean firstStart = true;
   private boolean updateChecked = true;
   private boolean storeVersion = false;
   private boolean mainVisible = true;
   private boolean incomingCall = false;
   private boolean outgoingCall = false;
   private boolean pushReceived = false;
   private boolean restarting = false;
   private boolean userSwitching = false;
   private boolean locationSharing = false;
   private boolean locationTracking = false;
   private boolean groupCallActive = false;
   private String phoneNumber = "";
   private String serverVersion = "";
   private String loginId = "";
   private Set selectedIds = new HashSet();
   private OneToOneChat oneToOneChat = null;
   private SparseArray fileTransfers = new SparseArray();
   private FileNode currentFileNode = null;
   /**
    * Each sound kind has a type, a custom path and a display file name; the path and name are read
    * back at startup only when the saved type is that kind's custom constant, and otherwise stay
    * empty strings.
    */
   private LockSound sendSoundType = LockSound.DefaultSend;
   private String sendCustomPath = "";
   private LockSound oneToOneSendSoundType = LockSound.DefaultSend;
   private String oneToOneSendCustomPath = "";
   private LockSound receiveSoundType = LockSound.DefaultReceive;
   private String receiveCustomPath = "";
   private LockSound oneToOneReceiveSoundType = LockSound.DefaultReceive;
   private String oneToOneReceiveCustomPath = "";
   private LockSound endSoundType = LockSound.DefaultEnd;
   private String endCustomPath = "";
   private AlertSound sosSendSoundType = AlertSound.DefaultSOS;
   private String sosSendCustomPath = "";
   private AlertSound sosSoundType = AlertSound.DefaultSOS;
   private String sosCustomPath = "";
   private AlertSound alertSoundType = AlertSound.DefaultAlert;
   private String alertCustomPath = "";
   private String sendCustomFileName = "";
   private String receiveCustomFileName = "";
   private String oneToOneSendFileName = "";
   private String oneToOneReceiveFileName = "";
   private String endCustomFileName = "";
   private String serverAddress = "";
   private String sosSendFileName = "";
   private String sosCustomFileName = "";
   private String alertCustomFileName = "";
   private String serverDomain = "";
   private String sessionKey = "";
   private String licenseCode = "";
   /**
    * theme and themeCache both start from KEY_THEME in the constructor; isDarkModeEnabled reads
    * only theme.
    */
   private Theme theme = Theme.LightTheme;
   private Theme themeCache = Theme.LightTheme;
   private ChannelColor normalChannelColor = ChannelColor.Blue;
   private ChannelColor oneToOneChannelColor = ChannelColor.Orange;
   /**
    * Time window bounds in epoch milliseconds; 0 means nothing was saved, and the constructor then
    * replaces it with a computed default and saves that.
    */
   private long darkModeStartTime = 0L;
   private long darkModeEndTime = 0L;
   private long emergencyStartTime = 0L;
   private long emergencyEndTime = 0L;
   private long emergencyExceptionStartTime = 0L;
   private long emergencyExceptionEndTime = 0L;
   private int autoThemeValue = 1;
   /**
    * Byte cap on each picture folder: 314572800 is 300 x 1024 x 1024, that is 300 MiB. The save
    * helpers lower it to half the free space whenever free space drops below it, and nothing
    * raises it again during the process.
    */
   private long pictureCacheLimit = 314572800L;
   private boolean networkFlag = false;
   private ProPttChannel selectedChannel = null;
   private VideoChannelController videoController = null;
   private Set channelIdSet = new HashSet();
   private ArrayList recentItems = new ArrayList();
   private boolean videoReady = false;
   private boolean audioReady = false;
   private int headsetMode = 0;
   private int layoutMode = 0;
   private String userName = "";
   private String deviceId = "";
   private String lastCode = "";
   private boolean pendingLogout = false;
   /**
    * The context handed to the first initInstance call; every preference, path and resource lookup
    * goes through it, and it is held for the life of the singleton, so an Activity passed here
    * stays reachable.
    */
   private Context appContext;
   private ChannelEventReporter channelStore;
   /**
    * Profile bitmaps keyed by file name, sized in KiB against one eighth of the heap.
    */
   private LruCache imageCache;
   /**
    * Picture bitmaps sized in KiB against one eighth of the memory class.
    */
   private LruCache pictureCache;
   /**
    * Created in the constructor; playChannelSound, playQueuedSound and replayRecentSound build a
    * new one if it has become null, but setPlayerListener uses it directly.
    */
   private PTTPlayer player;
   private PttPreferences settings;
   private FileNode currentSpeaker = null;
   private int badgeCount = 0;
   private int notificationFlags = 0;
   private boolean fullWidget = false;
   private int lockIndex = 0;
   /**
    * 1 after cacheImage stores the signed-in account's own picture, 0 again after
    * removeCachedImage deletes it.
    */
   private int profileImageState = 0;
   private boolean reading = false;
   private boolean autoLockRequested = false;
   private boolean unsubscribeChecked = false;
   private int pendingLockForTalker = 0;
   private boolean awakeUserEnabled = true;
   private boolean chatEnabled = true;
   private boolean highAudioQualityAvailable = true;
   private boolean microAudioQualityAvailable = true;
   private boolean h265Available = true;
   private boolean pttLockAvailable = true;
   private boolean videoReshareEnabled = false;
   private boolean useByteBitrate = false;
   private boolean silentModePlaybackEnabled = false;
   private List beaconList = new ArrayList();
   private Map friendMap = new HashMap();
   private Map<String, ProPttChannel> privateChannels = new HashMap();
   private Map<String, OneToOneChat> oneToOneChats = new HashMap();
   private Map<String, String> featureFlags = new HashMap();
   private Map<String, String> resourceMap = new HashMap();
   private Map uploadTransfers = new HashMap();
   private Map transferStates = new HashMap();
   private Map uploadedSizes = new HashMap();
   private Map downloadedSizes = new HashMap();
   private SparseArray videoControllers = new SparseArray();
   private SparseArray sharedMemberVideoChannels = new SparseArray();
   private boolean memberMode = false;
   private SparseArray organizations = new SparseArray();
   private boolean proximityActive = false;
   private int lockInfoMode = 0;
   private boolean recording = false;
   /**
    * -1 until setRecordResult stores a result, and again after resetVideoState.
    */
   private int recordResult = -1;
   private boolean videoPreparing = false;
   private float actualSampleRate = 0.0F;
   private int mediaState = 0;
   private boolean autoScale = false;
   private boolean exceptMe = false;
   private boolean installerCheckPending = true;
   private boolean fileUploading = false;
   private boolean scrolledToBottom = false;
   private boolean mediaControlRequested = false;
   private int locationSendingInterval = 0;
   private boolean drawerLocked = false;
   private boolean navigationLocked = false;
   private boolean pendingAction = false;
   private boolean replayBlocked = false;
   private boolean videoShareBlocked = false;
   private boolean pttLocked = false;
   private boolean pttDisabled = false;
   private boolean speakerPhoneLocked = false;
   private boolean bluetoothKeyEnabled = true;
   private boolean descriptionRequired = false;
   private boolean fileSendEnabled = true;
   private boolean pictureSendEnabled = true;
   private boolean locationSendEnabled = true;
   private boolean forcedUnsubscribeEnabled = true;
   private boolean multiChannelEnabled = true;
   private boolean offlineMode = false;
   private boolean passwordExpired = false;
   private boolean presenceEnabled = true;
   private boolean presenterMode = false;
   private boolean screenSyncEnabled = true;
   private boolean videoInterruptAllowed = false;
   private boolean videoShareEnabled = true;
   private String mapServerUrl = "";
   private String serverOptions = null;

   /**
    * Private so that only initInstance builds the object; the body creates folders and reads and
    * commits several preferences, so the first caller does that disk work on its own thread.
    */
   private PTTRepository2(Context context) {
      this.appContext = context;
      // Receives the slot added and removed events sent by setChannelAtSlot and
      // removeChannelFromSlot.
      this.channelStore = ChannelEventReporter.getInstance(context);
      // maxMemory is in bytes, so dividing by 1024 gives KiB, the same unit both sizeOf overrides
      // return; a 256 MiB heap gives 262144.
      int memoryClassMb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
      // This is the memory class in MB reported by ActivityManager. The picture cache size below
      // multiplies it by 1024, so that cache limit is in KiB, the unit its sizeOf returns.
      // With a class of 256, the limit is 32768 units.
      int cacheSizeMb = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
      // One eighth of the heap in KiB: 262144 / 8 = 32768, so the image cache keeps about 32 MiB
      // of bitmaps before evicting.
      int _imageCacheSize = memoryClassMb / 8;
      int _pictureCacheSize = cacheSizeMb * 1024 / 8;
      // Entries are keyed by file name, as cacheImage and getCachedImage use them; past the limit,
      // the least recently used bitmaps are dropped first.
      this.imageCache = new LruCache<String, Bitmap>(_imageCacheSize) {
         @Override
         protected int sizeOf(String key, Bitmap bitmap) {
            // Bitmap bytes in KiB, rounded down: a 1080 x 1080 ARGB_8888 bitmap is 4,665,600 bytes
            // and counts as 4556. A bitmap under 1024 bytes counts as 0 and never moves the cache
            // toward its limit.
            return bitmap.getByteCount() / 1024;
         }
      };
      this.pictureCache = new LruCache<String, Bitmap>(_pictureCacheSize) {
         @Override
         protected int sizeOf(String key, Bitmap value) {
            // Same KiB measure and rounding as the image cache, so the limit computed from the
            // memory class is in matching units.
            return value.getByteCount() / 1024;
         }
      };
      File dir;
      // From API level 30 the images folder goes under the app's own external files directory;
      // before that it goes under the shared external storage root, using the same folder name
      // getImageFolderName builds.
      if (Build.VERSION.SDK_INT >= 30) {
         dir = new File(context.getExternalFilesDir(null).getAbsolutePath() + this.getImageFolderName());
      } else {
         dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.getImageFolderName());
      }

      // mkdirs also creates missing parents; its result is not checked here, so a failure shows
      // only when a file is later written into the folder.
      if (!dir.exists()) {
         dir.mkdirs();
      }

      // Internal folder for profile images, the same path saveImageFile, deleteImageFile,
      // hasCachedImage and getCachedImage build.
      dir = new File(context.getApplicationInfo().dataDir + File.separator + "image");
      if (!dir.exists()) {
         dir.mkdirs();
      }

      // The "./" segment resolves to the same folder as a plain "picture"; savePictureCacheFile,
      // savePictureBytes, getPicturePath and deletePictureFile all build this literal, so a change
      // must be made in each of them.
      dir = new File(context.getApplicationInfo().dataDir + File.separator + "./picture");
      if (!dir.exists()) {
         dir.mkdirs();
      }

      this.player = new PTTPlayer(context);
      // The PttPreferences singleton, used later by setServerUrl, setChannelAtSlot,
      // updateMediaProfile, updateVideoQuality and isHardwareDecoderEnabled.
      this.settings = PttPreferences.getInstance(context);
      // Sounds are saved as enum ordinals, so the stored int picks a constant by position;
      // inserting or reordering constants in LockSound or AlertSound changes which sound an
      // already saved value means.
      int sendIndex = this.getIntPref("KEY_SEND_LOCK_SOUND", LockSound.DefaultSend.ordinal());
      this.sendSoundType = LockSound.values()[sendIndex];
      // Only a custom type has a file behind it, so the path and display name are loaded only in
      // that case; any other type leaves them as empty strings.
      if (this.sendSoundType == LockSound.DefaultSendCustom) {
         this.sendCustomPath = this.getStringPref("KEY_SEND_LOCK_SOUND_CUSTOM_PATH", "");
         this.sendCustomFileName = this.getStringPref("KEY_SEND_LOCK_SOUND_CUSTOM_FILE_NAME", "");
      }

      int receiveIndex = this.getIntPref("KEY_RECEIVE_LOCK_SOUND", LockSound.DefaultReceive.ordinal());
      this.receiveSoundType = LockSound.values()[receiveIndex];
      if (this.receiveSoundType == LockSound.DefaultReceiveCustom) {
         this.receiveCustomPath = this.getStringPref("KEY_RECEIVE_LOCK_SOUND_CUSTOM_PATH", "");
         this.receiveCustomFileName = this.getStringPref("KEY_RECEIVE_LOCK_SOUND_CUSTOM_FILE_NAME", "");
      }

      int endIndex = this.getIntPref("KEY_END_LOCK_SOUND", LockSound.DefaultEnd.ordinal());
      this.endSoundType = LockSound.values()[endIndex];
      if (this.endSoundType == LockSound.DefaultEndCustom) {
         this.endCustomPath = this.getStringPref("KEY_END_LOCK_SOUND_CUSTOM_PATH", "");
         this.endCustomFileName = this.getStringPref("KEY_END_LOCK_SOUND_CUSTOM_FILE_NAME", "");
      }

      int sosIndex = this.getIntPref("KEY_SOS_SOUND", AlertSound.DefaultSOS.ordinal());
      this.sosSoundType = AlertSound.values()[sosIndex];
      if (this.sosSoundType == AlertSound.DefaultSOSCustom) {
         this.sosCustomPath = this.getStringPref("KEY_SOS_SOUND_CUSTOM_PATH", "");
         this.sosCustomFileName = this.getStringPref("KEY_SOS_SOUND_CUSTOM_FILE_NAME", "");
      }

      // The SOS send sound shares DefaultSOS as its default with the SOS sound, but its own custom
      // constant is DefaultSOSSendCustom.
      int sosSendIndex = this.getIntPref("KEY_SOS_SEND_SOUND", AlertSound.DefaultSOS.ordinal());
      this.sosSendSoundType = AlertSound.values()[sosSendIndex];
      if (this.sosSendSoundType == AlertSound.DefaultSOSSendCustom) {
         this.sosSendCustomPath = this.getStringPref("KEY_SOS_SEND_SOUND_CUSTOM_PATH", "");
         this.sosSendFileName = this.getStringPref("KEY_SOS_SEND_SOUND_CUSTOM_FILE_NAME", "");
      }

      int alertIndex = this.getIntPref("KEY_ALERT_SOUND", AlertSound.DefaultAlert.ordinal());
      this.alertSoundType = AlertSound.values()[alertIndex];
      if (this.alertSoundType == AlertSound.DefaultAlertCustom) {
         this.alertCustomPath = this.getStringPref("KEY_ALERT_SOUND_CUSTOM_PATH", "");
         this.alertCustomFileName = this.getStringPref("KEY_ALERT_SOUND_CUSTOM_FILE_NAME", "");
      }

      // fromOrdinal returns null for an ordinal with no constant, so a stored value outside the
      // Theme range leaves both theme fields null.
      this.theme = Theme.fromOrdinal(this.getIntPref("KEY_THEME", Theme.LightTheme.ordinal()));
      this.themeCache = Theme.fromOrdinal(this.getIntPref("KEY_THEME", Theme.LightTheme.ordinal()));
      // Saved as a style resource id rather than an ordinal, with the light style's id as default.
      this.themeStyleId = this.getIntPref("KEY_LAST_THEME", R.style.LightTheme);
      // Both channel colors are stored as ordinals; ChannelColor.fromOrdinal returns null for an
      // unknown one.
      this.normalChannelColor = ChannelColor.fromOrdinal(this.getIntPref("KEY_USER_MODE_NORMAL_CHANNEL", ChannelColor.Blue.ordinal()));
      this.oneToOneChannelColor = ChannelColor.fromOrdinal(this.getIntPref("KEY_USER_MODE_ONE_TO_ONE_CHANNEL", ChannelColor.Orange.ordinal()));
      this.autoThemeValue = this.getIntPref("KEY_AUTO_THEME", 1);
      this.darkModeStartTime = this.getLongPref("KEY_SCREEN_DARK_MODE_START_TIME", 0L);
      int dateValue;
      Calendar calendar;
      // Default start is 18:00:00 of the evening that began the current night: before noon (AM_PM
      // 0) the date first steps back a day. At 09:30 on the 10th it becomes 18:00 on the 9th; at
      // 15:00 on the 10th, 18:00 on the 10th. Milliseconds are not reset, so the saved value keeps
      // the current millisecond.
      if (this.darkModeStartTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == 0) {
            calendar.add(Calendar.DATE, -1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 18);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         // The setter also saves the value, so this default is computed only while the key is
         // missing and later starts just read it back.
         this.setDarkModeStartTime(calendar.getTimeInMillis());
      }

      this.darkModeEndTime = this.getLongPref("KEY_SCREEN_DARK_MODE_END_TIME", 0L);
      // Default end is 07:00:00 of the morning that ends the current night: after noon the date
      // first steps forward. At 21:00 on the 10th it becomes 07:00 on the 11th; at 06:00 on the
      // 10th, 07:00 on the 10th.
      if (this.darkModeEndTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == 1) {
            calendar.add(Calendar.DATE, 1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 7);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         this.setDarkModeEndTime(calendar.getTimeInMillis());
      }

      this.emergencyStartTime = this.getLongPref("KEY_EMERGENCY_START_TIME", 0L);
      // Default emergency start is midnight beginning the current day after noon, or the previous
      // day before noon: 09:00 on the 10th gives 00:00 on the 9th, and 15:00 on the 10th gives
      // 00:00 on the 10th.
      if (this.emergencyStartTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == 0) {
            calendar.add(Calendar.DATE, -1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         this.setEmergencyStartTime(calendar.getTimeInMillis());
      }

      this.emergencyEndTime = this.getLongPref("KEY_EMERGENCY_END_TIME", 0L);
      // Default emergency end is midnight beginning the next day after noon, or the current day
      // before noon: 15:00 on the 10th gives 00:00 on the 11th, and 09:00 on the 10th gives 00:00
      // on the 10th. Calendar.PM is 1, the literal the dark-mode end check compares with.
      if (this.emergencyEndTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == Calendar.PM) {
            calendar.add(Calendar.DATE, 1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         this.setEmergencyEndTime(calendar.getTimeInMillis());
      }

      this.emergencyExceptionStartTime = this.getLongPref("KEY_EMERGENCY_EXCEPTION_START_TIME", 0L);
      // The exception window's default start follows the same rule as the emergency start: before
      // noon, midnight of the previous day; after noon, midnight of the current day.
      if (this.emergencyExceptionStartTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == 0) {
            calendar.add(Calendar.DATE, -1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         this.setEmergencyExceptionStartTime(calendar.getTimeInMillis());
      }

      this.emergencyExceptionEndTime = this.getLongPref("KEY_EMERGENCY_EXCEPTION_END_TIME", 0L);
      // The exception window's default end follows the same rule as the emergency end: after noon,
      // midnight of the next day; before noon, midnight of the current day.
      if (this.emergencyExceptionEndTime == 0L) {
         calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         dateValue = calendar.get(Calendar.AM_PM);
         if (dateValue == Calendar.PM) {
            calendar.add(Calendar.DATE, 1);
         }

         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         this.setEmergencyExceptionEndTime(calendar.getTimeInMillis());
      }
   }

   /**
    * Mode 0 is MODE_PRIVATE; the default comes back when the key is missing, and a key saved with
    * another type throws ClassCastException here.
    */
   private long getLongPref(String key, long defaultValue) {
      return this.appContext.getSharedPreferences("ProPTTPref", 0).getLong(key, defaultValue);
   }

   /**
    * Returns null until initInstance or getInstance(Context) has run once; code that may run
    * before that gets null, whereas the Context overload builds the instance.
    */
   public static PTTRepository2 getInstance() {
      return instance;
   }

   /**
    * Builds the object on the first call only; later calls ignore the context they pass and return
    * the first instance.
    */
   public static PTTRepository2 initInstance(Context context) {
      if (instance == null) {
         instance = new PTTRepository2(context);
      }

      return instance;
   }

   /**
    * Writes the bitmap as a quality 100 JPEG into the internal image folder, replacing any file
    * with that name. It returns the file length after closing, cast to int, or 0 for a null bitmap
    * or a file that cannot be opened, since the length is read only when a stream exists.
    */
   private int saveImageFile(String fileName, Bitmap bitmap, boolean replace) {
      if (bitmap != null) {
         File file = new File(this.appContext.getApplicationInfo().dataDir + File.separator + "image" + File.separator + fileName);
         int size = 0;
         FileOutputStream stream = null;

         try {
            // FileOutputStream creates the file or truncates an existing one before compress
            // writes into it.
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } finally {
            if (stream != null) {
               try {
                  // Flushing and closing come before the length read so the returned size counts
                  // every written byte.
                  stream.flush();
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

               try {
                  size = (int) file.length();
               } catch (Exception e) {
               }
            }
         }

         return size;
      }

      return 0;
   }

   /**
    * Works like saveImageFile for chat pictures, saving a quality 50 JPEG into a subfolder of the
    * picture folder after trimming that subfolder when it exceeds pictureCacheLimit. It returns
    * the written length, or 0 for a null bitmap, too little usable space or a file that cannot be
    * opened.
    */
   private int savePictureCacheFile(String fileName, Bitmap bitmap, boolean replace, String folder) {
      if (bitmap == null) {
         return 0;
      } else {
         String folderPath = this.appContext.getApplicationInfo().dataDir + File.separator + "./picture/" + folder;
         File file = new File(folderPath);
         if (!file.exists()) {
            file.mkdirs();
         }

         // Measured before any trimming; this pre-trim size is also the one logged below.
         long dirSize = MediaUtil.getFolderSize(file);
         // Example: with the 300 MiB limit and 200 MiB usable, the limit drops to 100 MiB, and
         // that lower value stays for every later save.
         if (file.getUsableSpace() < this.pictureCacheLimit) {
            this.pictureCacheLimit = (long) ((double) file.getUsableSpace() * 0.5);
         }

         // MediaUtil.trimFilesToSize receives the folder and the bitmap's row byte count.
         if (dirSize > this.pictureCacheLimit) {
            MediaUtil.trimFilesToSize(file, bitmap.getRowBytes());
         }

         // Returns 0 without writing when the volume's usable space is below the bitmap's row byte
         // count.
         if (file.getUsableSpace() < (long) bitmap.getRowBytes()) {
            return 0;
         } else {
            DLog.log("PTTRepository", "dirSize : " + dirSize);
            file = new File(folderPath + File.separator + fileName);
            int size = 0;
            FileOutputStream stream = null;

            try {
               stream = new FileOutputStream(file);
               // Quality 50, compared with the 100 that saveImageFile uses for profile images.
               bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } finally {
               if (stream != null) {
                  try {
                     stream.flush();
                     stream.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  try {
                     size = (int) file.length();
                  } catch (Exception e) {
                  }
               }
            }

            return size;
         }
      }
   }

   /**
    * commit writes synchronously and blocks until the file is written; each put helper opens its
    * own editor, so a setter that saves three keys performs three separate writes.
    */
   private void putLongPref(String key, long value) {
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("ProPTTPref", 0).edit();
      editor.putLong(key, value);
      editor.commit();
   }

   /**
    * Deletes a profile image file when it exists; the boolean result of delete is ignored.
    */
   private void deleteImageFile(String fileName) {
      File file = new File(this.appContext.getApplicationInfo().dataDir + File.separator + "image" + File.separator + fileName);
      if (file.exists()) {
         file.delete();
      }

   }

   public SparseArray<ProPttChannel> getChannels() {
      return this.channels;
   }

   public PendingIntent getPendingIntent() {
      return this.pendingIntent;
   }

   public List getAlertList() {
      return this.alertList;
   }

   /**
    * Read from the preference on each call and written by setUseDeviceLogin; usesImei,
    * usesPhoneNumber, usesSsaid and usesOnlyMobileNetwork follow the same pattern with their own
    * keys and a false default.
    */
   public boolean usesDeviceLogin() {
      return this.getBooleanPref("KEY_USE_DEVICE_LOGIN", false);
   }

   public void setContactVisible(boolean contactVisible) {
      this.contactVisible = contactVisible;
   }

   public void setPendingIntent(PendingIntent pendingIntent) {
      this.pendingIntent = pendingIntent;
   }

   public ProPttClient getRepositoryOwner() {
      return this.repositoryOwner;
   }

   public String getUserName() {
      return this.userName;
   }

   public boolean isLoggedIn() {
      return this.loggedIn;
   }

   public boolean usesImei() {
      return this.getBooleanPref("KEY_USE_IMEI", false);
   }

   public void setSettingsVisible(boolean settingsVisible) {
      this.settingsVisible = settingsVisible;
   }

   public void setSslEnabled(boolean sslEnabled) {
      this.sslEnabled = sslEnabled;
   }

   public Set getSelectedIds() {
      return this.selectedIds;
   }

   public String getLoginId() {
      return this.loginId;
   }

   /**
    * Re-reads the flag from preferences on each call, so a value set through setFirstStart in
    * another process is seen here. isStoreVersionSet works the same way.
    */
   public boolean isFirstStart() {
      this.firstStart = this.getBooleanPref("KEY_APP_FIRST_START", true);
      return this.firstStart;
   }

   public boolean usesOnlyMobileNetwork() {
      return this.getBooleanPref("KEY_USE_ONLY_MOBILE_NETWORK", false);
   }

   public void setChatVisible(boolean chatVisible) {
      this.chatVisible = chatVisible;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public int getLastLockCount() {
      return this.lastLockCount;
   }

   public Map getMemberMap() {
      return this.memberMap;
   }

   public boolean isServiceRunning() {
      return this.serviceRunning;
   }

   public boolean usesPhoneNumber() {
      return this.getBooleanPref("KEY_USE_PHONE_NUMBER", false);
   }

   public void setHistoryVisible(boolean historyVisible) {
      this.historyVisible = historyVisible;
   }

   public void setLoginId(String loginId) {
      this.loginId = loginId;
   }

   public Map getPresenceMap() {
      return this.presenceMap;
   }

   public Map getInviteMap() {
      return this.inviteMap;
   }

   public boolean isGroupCallActive() {
      return this.groupCallActive;
   }

   public boolean isKeepScreenOn() {
      return this.keepScreenOn;
   }

   public void setMapVisible(boolean mapVisible) {
      this.mapVisible = mapVisible;
   }

   public void setPushReceived(boolean pushReceived) {
      this.pushReceived = pushReceived;
   }

   public Map getInfoMap() {
      return this.infoMap;
   }

   public Map getMessageMap() {
      return this.messageMap;
   }

   public boolean isMainVisible() {
      return this.mainVisible;
   }

   public boolean usesSsaid() {
      return this.getBooleanPref("KEY_USE_SSAID", false);
   }

   public void setExceptionActive(boolean exceptionActive) {
      this.exceptionActive = exceptionActive;
   }

   public void setSendCount(int sendCount) {
      this.sendCount = sendCount;
   }

   public long getEmergencyEndTime() {
      return this.emergencyEndTime;
   }

   /**
    * Display name of a lock sound. DefaultSend and DefaultReceive use the one-to-one strings here,
    * unlike getLockSoundLabel; custom constants return the stored file name, an empty string if
    * none was loaded. A null sound throws NullPointerException at the switch.
    */
   public String getLockSoundName(LockSound sound) {
      switch (sound) {
         case DefaultSend:
            return this.appContext.getString(R.string.default_send_one_to_one);
         case DefaultReceive:
            return this.appContext.getString(R.string.default_receive_one_to_one);
         case BreakSuddenly:
            return this.appContext.getString(R.string.break_suddenly);
         case BreakSuddenlyHigh:
            return this.appContext.getString(R.string.break_suddenly_high);
         case BreakSuddenlyLow:
            return this.appContext.getString(R.string.break_suddenly_low);
         case CopyThat:
            return this.appContext.getString(R.string.copy_that);
         case CopyThatHigh:
            return this.appContext.getString(R.string.copy_that_high);
         case CopyThatLow:
            return this.appContext.getString(R.string.copy_that_low);
         case GentleSignal:
            return this.appContext.getString(R.string.gentle_signal);
         case GentleSignalHigh:
            return this.appContext.getString(R.string.gentle_signal_high);
         case GentleSignalLow:
            return this.appContext.getString(R.string.gentle_signal_low);
         case OffRoadRadio:
            return this.appContext.getString(R.string.off_road_radio);
         case OffRoadRadioHigh:
            return this.appContext.getString(R.string.off_road_radio_high);
         case OffRoadRadioLow:
            return this.appContext.getString(R.string.off_road_radio_low);
         case PoliceOnPatrol:
            return this.appContext.getString(R.string.police_on_patrol);
         case PoliceOnPatrolHigh:
            return this.appContext.getString(R.string.police_on_patrol_high);
         case PoliceOnPatrolLow:
            return this.appContext.getString(R.string.police_on_patrol_low);
         case RingCheck:
            return this.appContext.getString(R.string.ring_check);
         case RingCheckHigh:
            return this.appContext.getString(R.string.ring_check_high);
         case RingCheckLow:
            return this.appContext.getString(R.string.ring_check_low);
         case RogerThat:
            return this.appContext.getString(R.string.roger_that);
         case RogerThatHigh:
            return this.appContext.getString(R.string.roger_that_high);
         case RogerThatLow:
            return this.appContext.getString(R.string.roger_that_low);
         case DefaultEnd:
            return this.appContext.getString(R.string.default_end);
         case EndSignal:
            return this.appContext.getString(R.string.end_signal);
         case EndSignalHigh:
            return this.appContext.getString(R.string.end_signal_high);
         case EndSignalLow:
            return this.appContext.getString(R.string.end_signal_low);
         case HighBeep:
            return this.appContext.getString(R.string.high_beep);
         case HighBeepHigh:
            return this.appContext.getString(R.string.high_beep_high);
         case HighBeepLow:
            return this.appContext.getString(R.string.high_beep_low);
         case MidBeep:
            return this.appContext.getString(R.string.mid_beep);
         case MidBeepHigh:
            return this.appContext.getString(R.string.mid_beep_high);
         case MidBeepLow:
            return this.appContext.getString(R.string.mid_beep_low);
         case DefaultSendCustom:
            return this.sendCustomFileName;
         case DefaultReceiveCustom:
            return this.receiveCustomFileName;
         case DefaultEndCustom:
            return this.endCustomFileName;
         default:
            return "";
      }
   }

   /**
    * True while setReceiving last stored true; isBusy reads the same field.
    */
   public boolean isLockedByRemote() {
      return this.receiving;
   }

   /**
    * Unlike the other login preference flags, this one defaults to true when the key is missing.
    */
   public boolean usesSsl() {
      return this.getBooleanPref("KEY_USE_SSL", true);
   }

   public void setBeepEnabled(boolean beepEnabled) {
      this.beepEnabled = beepEnabled;
   }

   public void setServerDomain(String serverDomain) {
      this.serverDomain = serverDomain;
   }

   public long getEmergencyExceptionEndTime() {
      return this.emergencyExceptionEndTime;
   }

   /**
    * Builds an android.resource URI from the package name and the integer id of a raw resource, so
    * CopyThat yields the prefix followed by the id of R.raw.copy_that. DefaultSend and
    * DefaultReceive point to the one-to-one raw files here; custom constants return the stored
    * path unchanged.
    */
   public String getLockSoundUri(LockSound sound) {
      String prefix = "android.resource://" + this.appContext.getPackageName() + "/";
      switch (sound) {
         case DefaultSend:
            return prefix + R.raw.proptt_ptt_one_to_one_send;
         case DefaultReceive:
            return prefix + R.raw.proptt_ptt_one_to_one_receive;
         case BreakSuddenly:
            return prefix + R.raw.break_suddenly;
         case BreakSuddenlyHigh:
            return prefix + R.raw.break_suddenly_high;
         case BreakSuddenlyLow:
            return prefix + R.raw.break_suddenly_low;
         case CopyThat:
            return prefix + R.raw.copy_that;
         case CopyThatHigh:
            return prefix + R.raw.copy_that_high;
         case CopyThatLow:
            return prefix + R.raw.copy_that_low;
         case GentleSignal:
            return prefix + R.raw.gentle_signal;
         case GentleSignalHigh:
            return prefix + R.raw.gentle_signal_high;
         case GentleSignalLow:
            return prefix + R.raw.gentle_signal_low;
         case OffRoadRadio:
            return prefix + R.raw.off_road_radio;
         case OffRoadRadioHigh:
            return prefix + R.raw.off_road_radio_high;
         case OffRoadRadioLow:
            return prefix + R.raw.off_road_radio_low;
         case PoliceOnPatrol:
            return prefix + R.raw.police_on_patrol;
         case PoliceOnPatrolHigh:
            return prefix + R.raw.police_on_patrol_high;
         case PoliceOnPatrolLow:
            return prefix + R.raw.police_on_patrol_low;
         case RingCheck:
            return prefix + R.raw.ring_check;
         case RingCheckHigh:
            return prefix + R.raw.ring_check_high;
         case RingCheckLow:
            return prefix + R.raw.ring_check_low;
         case RogerThat:
            return prefix + R.raw.roger_that;
         case RogerThatHigh:
            return prefix + R.raw.roger_that_high;
         case RogerThatLow:
            return prefix + R.raw.roger_that_low;
         case DefaultEnd:
            return prefix + R.raw.proptt_ptt_end;
         case EndSignal:
            return prefix + R.raw.end_signal;
         case EndSignalHigh:
            return prefix + R.raw.end_signal_high;
         case EndSignalLow:
            return prefix + R.raw.end_signal_low;
         case HighBeep:
            return prefix + R.raw.high_beep;
         case HighBeepHigh:
            return prefix + R.raw.high_beep_high;
         case HighBeepLow:
            return prefix + R.raw.high_beep_low;
         case MidBeep:
            return prefix + R.raw.mid_beep;
         case MidBeepHigh:
            return prefix + R.raw.mid_beep_high;
         case MidBeepLow:
            return prefix + R.raw.mid_beep_low;
         case DefaultSendCustom:
            return this.sendCustomPath;
         case DefaultReceiveCustom:
            return this.receiveCustomPath;
         case DefaultEndCustom:
            return this.endCustomPath;
         default:
            return "";
      }
   }

   /**
    * Asks the SDK client for its status on each call instead of caching it; the second read
    * happens only when the first is not 29.
    */
   public boolean isBluetoothConnected() {
      PTTClient client = ProPttClient.getInstance2(this.appContext);
      return client.getBluetoothStatus() == 29 || client.getBluetoothStatus() == 20;
   }

   public boolean isAutoLogin() {
      return this.autoLogin;
   }

   /**
    * Updates the end sound in memory and saves its ordinal, path and name; the path and name are
    * saved even for a non-custom type, though the constructor reads them back only for
    * DefaultEndCustom.
    */
   public void setEndSound(LockSound sound, String path, String fileName) {
      this.endSoundType = sound;
      this.endCustomPath = path;
      this.endCustomFileName = fileName;
      this.putIntPref("KEY_END_LOCK_SOUND", sound.ordinal());
      this.putStringPref("KEY_END_LOCK_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_END_LOCK_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public void setServerConfigObject(JSONObject serverConfig) {
      this.serverConfig = serverConfig;
   }

   public ClientConfig getProfile() {
      return this.profile;
   }

   public void setProfile(ClientConfig profile) {
      this.profile = profile;
   }

   public long getEmergencyExceptionStartTime() {
      return this.emergencyExceptionStartTime;
   }

   public Map<String, RemotePttSession> getRemoteSessions() {
      return this.chatRecords;
   }

   public boolean isNetworkConnected() {
      return this.networkAvailable;
   }

   public boolean isVideoMode() {
      return this.videoMode;
   }

   public void setIncomingCall(boolean incomingCall) {
      this.incomingCall = incomingCall;
   }

   /**
    * Keeps the field and the PttPreferences copy of the server URL in step.
    */
   public void setServerUrl(String serverUrl) {
      this.serverUrl = serverUrl;
      this.settings.setServerUrl(serverUrl);
   }

   public long getEmergencyStartTime() {
      return this.emergencyStartTime;
   }

   public SparseArray getUserArray() {
      return this.userArray;
   }

   public boolean isFirstConnect() {
      return this.firstConnect;
   }

   public boolean isUserSwitching() {
      return this.userSwitching;
   }

   /**
    * Keyed by the file channel's id, so a second transfer for the same channel replaces the first.
    */
   public void putFileTransfer(FileChannel channel, FileTransfer transfer) {
      this.fileTransfers.put(channel.getID(), transfer);
   }

   public void setAudioReady(boolean audioReady) {
      this.audioReady = audioReady;
   }

   /**
    * Checks slots 0, 1 and 2 in that order and returns the first empty one: with 0 and 2 filled it
    * gives 1, and with all three filled it gives -1. Slot 3 is never offered.
    */
   public int getFirstFreeSlot() {
      if (this.channelsBySlot.get(0) == null) {
         return 0;
      } else if (this.channelsBySlot.get(1) == null) {
         return 1;
      } else {
         return this.channelsBySlot.get(2) == null ? 2 : -1;
      }
   }

   public Map getGroupMap() {
      return this.groupMap;
   }

   public boolean isOutgoingCall() {
      return this.outgoingCall;
   }

   /**
    * Returns the default when the key is missing; the setters for these flags go through
    * putBooleanPref on the same file.
    */
   public boolean getBooleanPref(String key, boolean defaultValue) {
      return this.appContext.getSharedPreferences("ProPTTPref", 0).getBoolean(key, defaultValue);
   }

   public void setTickerEnabled(boolean notificationEnabled) {
      this.notificationEnabled = notificationEnabled;
   }

   /**
    * Saves the receive sound the same way setEndSound saves the end sound, under the
    * KEY_RECEIVE_LOCK_SOUND keys.
    */
   public void setReceiveSound(LockSound sound, String path, String fileName) {
      this.receiveSoundType = sound;
      this.receiveCustomPath = path;
      this.receiveCustomFileName = fileName;
      this.putIntPref("KEY_RECEIVE_LOCK_SOUND", sound.ordinal());
      this.putStringPref("KEY_RECEIVE_LOCK_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_RECEIVE_LOCK_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public LockSound getEndSoundType() {
      return this.endSoundType;
   }

   /**
    * Adds each channel's PTT badge, skipping type "1" channels, then every remote session's unread
    * count. Example: a type "1" channel with 5, another channel with 2 and one session with 3
    * unread give 5.
    */
   public int getTotalBadgeCount() {
      int count = 0;

      for (int i = 0; i < this.channels.size(); ++i) {
         // Type "1" is the type setForegroundChannel files as lastForegroundOneToOneChannel;
         // getPTTBadgeCount, by contrast, counts those channels too.
         if (!this.channels.valueAt(i).getChannelType().equals("1")) {
            count += this.channels.valueAt(i).getPttBadgeCount();
         }
      }

      for (RemotePttSession records : this.chatRecords.values()) {
         count += records.getUnreadCount();
      }

      return count;
   }

   public boolean isCallActive() {
      return this.callActive;
   }

   public int getIntPref(String key, int defaultValue) {
      return this.appContext.getSharedPreferences("ProPTTPref", 0).getInt(key, defaultValue);
   }

   /**
    * Only clearing the flag refreshes the slot views, and only while a root activity is
    * registered; setting it to true just records it.
    */
   public void setSlotsReady(boolean slotsReady) {
      this.slotsReady = slotsReady;
      if (!slotsReady) {
         RootActivity rootActivity = this.mainActivity;
         if (rootActivity != null) {
            rootActivity.updateSlotViews();
         }
      }

   }

   /**
    * Saves the one-to-one receive sound under its own KEY_RECEIVE_ONE_TO_ONE_LOCK_SOUND keys,
    * apart from the receive sound used by setReceiveSound.
    */
   public void setOneToOneReceiveSound(LockSound sound, String path, String fileName) {
      this.oneToOneReceiveSoundType = sound;
      this.oneToOneReceiveCustomPath = path;
      this.oneToOneReceiveFileName = fileName;
      this.putIntPref("KEY_RECEIVE_ONE_TO_ONE_LOCK_SOUND", sound.ordinal());
      this.putStringPref("KEY_RECEIVE_ONE_TO_ONE_LOCK_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_RECEIVE_ONE_TO_ONE_LOCK_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public ArrayList getRecentItems() {
      return this.recentQueue;
   }

   public int getSendCount() {
      return this.sendCount;
   }

   public boolean isDndMode() {
      return this.dndMode;
   }

   /**
    * Records the channel in front and sorts it by type into one of the two "last" fields.
    */
   public void setForegroundChannel(ProPttChannel channel) {
      this.foregroundChannel = channel;
      // Type "1" goes to the one-to-one field; every other type, and null, goes to
      // lastForegroundChannel.
      if (channel != null && channel.getChannelType().equals("1")) {
         this.lastForegroundOneToOneChannel = channel;
         DLog.log("PTTRepository", "setForegroundChannel lastForegroundOneToOneChannel : " + this.lastForegroundOneToOneChannel);
      } else {
         this.lastForegroundChannel = channel;
      }
   }

   public void setSending(boolean sending) {
      this.sending = sending;
   }

   /**
    * Unchecked cast; returns null when no transfer is stored under that file channel id.
    */
   public FileTransfer getFileTransfer(FileChannel channel) {
      return (FileTransfer) this.fileTransfers.get(channel.getID());
   }

   public String getServerDomain() {
      return this.serverDomain;
   }

   public boolean isChannelSoundEnabled() {
      return this.channelSoundEnabled;
   }

   /**
    * Returns the default when the key is missing, including a null default passed as such.
    */
   public String getStringPref(String key, String defaultValue) {
      return this.appContext.getSharedPreferences("ProPTTPref", 0).getString(key, defaultValue);
   }

   public void setAppVisible(boolean appVisible) {
      this.appVisible = appVisible;
   }

   public void setSelectedSlot(int selectedSlot) {
      this.selectedSlot = selectedSlot;
   }

   public Map getMediaMap() {
      return this.mediaMap;
   }

   public JSONObject getServerConfigObject() {
      return this.serverConfig;
   }

   public boolean isSosSending() {
      return this.sosSending;
   }

   public void incrementSendCount() {
      ++this.sendCount;
   }

   /**
    * Read back by isServiceRunning; setForegroundServiceRequested, setForegroundStarted and
    * setFlagG2 write this same field through here.
    */
   public void setForegroundServiceStarted(boolean serviceRunning) {
      this.serviceRunning = serviceRunning;
   }

   public void setRestarting(boolean restarting) {
      this.restarting = restarting;
   }

   public SparseArray getScanArray() {
      return this.scanArray;
   }

   public String getServerUrl() {
      return this.serverUrl;
   }

   public boolean isContactVisible() {
      return this.contactVisible;
   }

   /**
    * Acts as a toggle: while the player is in the started state the call only stops it, otherwise
    * it opens and plays the channel's sound. Synchronized on the repository, so overlapping calls
    * run one at a time.
    */
   public synchronized void playChannelSound(int index, ProPttChannel channel) {
      // The constructor creates the player, so this only matters after it has been set to null.
      if (this.player == null) {
         this.player = new PTTPlayer(this.appContext);
      }

      // The guard compares index with the number of stored paths, but the path itself is looked up
      // by channel and is null for a channel without one.
      if (this.soundPaths.size() > index) {
         String path = (String) this.soundPaths.get(channel);
         if (this.player.getPlayState() == PTTPlayer.PlayState.PTTPlayStateStarted) {
            this.player.stop();
         } else {
            this.player.open(path);
            this.player.play(channel);
         }
      }
   }

   public void setGroupCallActive(boolean groupCallActive) {
      this.groupCallActive = groupCallActive;
   }

   /**
    * Saves the SOS send sound under the KEY_SOS_SEND_SOUND keys, in memory and in preferences.
    */
   public void setSosSendSound(AlertSound sound, String path, String fileName) {
      this.sosSendSoundType = sound;
      this.sosSendCustomPath = path;
      this.sosSendFileName = fileName;
      this.putIntPref("KEY_SOS_SEND_SOUND", sound.ordinal());
      this.putStringPref("KEY_SOS_SEND_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_SOS_SEND_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public ProPttChannel getForegroundChannel() {
      return this.foregroundChannel;
   }

   /**
    * Builds the path inside the app data folder, for example dataDir + "/PTTHistory"; the folder
    * is not created here.
    */
   public String getHistoryPath() {
      return this.appContext.getApplicationInfo().dataDir + File.separator + "PTTHistory";
   }

   public boolean isSettingsVisible() {
      return this.settingsVisible;
   }

   /**
    * Same toggle as playChannelSound, over recentSoundPaths: index 0 is the newest sound, and an
    * index at or past the list size does nothing.
    */
   public void playQueuedSound(int index) {
      if (this.player == null) {
         this.player = new PTTPlayer(this.appContext);
      }

      if (this.recentSoundPaths.size() > index) {
         String path = (String) this.recentSoundPaths.get(index);
         if (this.player.getPlayState() == PTTPlayer.PlayState.PTTPlayStateStarted) {
            this.player.stop();
         } else {
            this.player.open(path);
            this.player.play(null);
         }
      }
   }

   public void setNetworkConnected(boolean networkAvailable) {
      this.networkAvailable = networkAvailable;
   }

   /**
    * Saves the SOS sound under the KEY_SOS_SOUND keys, in memory and in preferences.
    */
   public void setSosSound(AlertSound sound, String path, String fileName) {
      this.sosSoundType = sound;
      this.sosCustomPath = path;
      this.sosCustomFileName = fileName;
      this.putIntPref("KEY_SOS_SOUND", sound.ordinal());
      this.putStringPref("KEY_SOS_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_SOS_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public int getVideoFrameRate() {
      return this.videoFrameRate;
   }

   public LockSound getReceiveSoundType() {
      return this.receiveSoundType;
   }

   public boolean isChatVisible() {
      return this.chatVisible;
   }

   /**
    * Unlike playQueuedSound, this always stops first and then plays, so it restarts playback. It
    * plays only when open succeeds.
    */
   public void replayRecentSound(int index) {
      if (this.player == null) {
         this.player = new PTTPlayer(this.appContext);
      }

      if (this.recentSoundPaths.size() > index) {
         String path = (String) this.recentSoundPaths.get(index);
         this.player.stop();
         if (this.player.open(path)) {
            this.player.play(null);
         }
      }

   }

   public void setSosEnabled(boolean sosEnabled) {
      this.sosEnabled = sosEnabled;
   }

   /**
    * Stores and saves the end of the dark-mode window; the constructor calls it to persist a
    * computed default.
    */
   public void setDarkModeEndTime(long time) {
      this.darkModeEndTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_SCREEN_DARK_MODE_END_TIME", time);
   }

   /**
    * Example: "a.jpg" in folder "chat" gives dataDir + "/./picture/chat/a.jpg", the same path
    * savePictureCacheFile and savePictureBytes write.
    */
   public String getPicturePath(String fileName, String folder) {
      return this.appContext.getApplicationInfo().dataDir + File.separator + "./picture/" + folder + File.separator + fileName;
   }

   public LockSound getOneToOneReceiveSoundType() {
      return this.oneToOneReceiveSoundType;
   }

   public boolean isSosEnabled() {
      return this.sosEnabled;
   }

   /**
    * Deletes the disk copy before evicting the memory copy, so a following getCachedImage cannot
    * reload the old file; for the signed-in account's own name it also resets profileImageState to
    * 0.
    */
   public void removeCachedImage(String fileName) {
      this.deleteImageFile(fileName);
      this.imageCache.remove(fileName);
      if (fileName.equals(this.getSessionRepository().getAccount())) {
         this.profileImageState = 0;
      }
   }

   public void setAlertEnabled(boolean alertEnabled) {
      this.alertEnabled = alertEnabled;
   }

   /**
    * Stores and saves the start of the dark-mode window; the constructor calls it to persist a
    * computed default.
    */
   public void setDarkModeStartTime(long time) {
      this.darkModeStartTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_SCREEN_DARK_MODE_START_TIME", time);
   }

   /**
    * From API level 30 this is "/Images/"; below it, the app's short name is added, as in
    * "/<app_simple_name>/Images/", matching where the constructor creates the folder.
    */
   public String getImageFolderName() {
      return Build.VERSION.SDK_INT >= 30 ? "/Images/" : "/" + this.appContext.getString(R.string.app_simple_name) + "/Images/";
   }

   public int getSelectedSlot() {
      return this.selectedSlot;
   }

   public boolean isHistoryVisible() {
      return this.historyVisible;
   }

   /**
    * deletePictureFile looks for the name directly under the picture folder, with no subfolder,
    * while the memory entry is dropped by the same name.
    */
   public void removeCachedPicture(String fileName) {
      this.deletePictureFile(fileName);
      this.pictureCache.remove(fileName);
   }

   public void setFloatingButtonShown(boolean floatingButtonShown) {
      this.floatingButtonShown = floatingButtonShown;
   }

   /**
    * Saves the send sound under the KEY_SEND_LOCK_SOUND keys, in memory and in preferences.
    */
   public void setSendSound(LockSound sound, String path, String fileName) {
      this.sendSoundType = sound;
      this.sendCustomPath = path;
      this.sendCustomFileName = fileName;
      this.putIntPref("KEY_SEND_LOCK_SOUND", sound.ordinal());
      this.putStringPref("KEY_SEND_LOCK_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_SEND_LOCK_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public int getVideoHeight() {
      return this.videoHeight;
   }

   public boolean isMapVisible() {
      return this.mapVisible;
   }

   /**
    * Empties the slot and sends the removal event with the current foreground channel as its
    * channel argument.
    */
   public void removeChannelFromSlot(int slot) {
      this.channelsBySlot.remove(slot);
      this.channelStore.sendRemovedSlot(slot, this.foregroundChannel);
   }

   public void setLocationTracking(boolean locationTracking) {
      this.locationTracking = locationTracking;
   }

   /**
    * Saves the one-to-one send sound under its own KEY_SEND_ONE_TO_ONE_LOCK_SOUND keys.
    */
   public void setOneToOneSendSound(LockSound sound, String path, String fileName) {
      this.oneToOneSendSoundType = sound;
      this.oneToOneSendCustomPath = path;
      this.oneToOneSendFileName = fileName;
      this.putIntPref("KEY_SEND_ONE_TO_ONE_LOCK_SOUND", sound.ordinal());
      this.putStringPref("KEY_SEND_ONE_TO_ONE_LOCK_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_SEND_ONE_TO_ONE_LOCK_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public int getVideoWidth() {
      return this.videoWidth;
   }

   public boolean isExceptionActive() {
      return this.exceptionActive;
   }

   /**
    * Writes -1 instead of removing the key, because -1 is what getWidgetSlotType reads as unset.
    */
   public void removeWidgetSlot(int slot) {
      this.widgetSlotTypes.remove(Integer.valueOf(slot));
      this.putIntPref("KEY_WIDGET_SLOT_TYPE" + slot, -1);
   }

   public void setBackgroundMode(boolean backgroundMode) {
      this.backgroundMode = backgroundMode;
   }

   public void setServerVersion(String serverVersion) {
      this.serverVersion = serverVersion;
      DLog.log("PTTRepository", "setServerVersion  serverVersion : " + serverVersion + "<<<<<===============================");
   }

   public ArrayList getRecentEntries() {
      return this.recentItems;
   }

   /**
    * Covers both sound families. The three lock-style custom constants return the same path fields
    * the LockSound setters fill, while the SOS send, SOS and alert customs return their own paths;
    * DefaultSend and DefaultReceive map to proptt_ptt_send and proptt_ptt_receive here.
    */
   public String getAlertSoundUri(AlertSound sound) {
      String prefix = "android.resource://" + this.appContext.getPackageName() + "/";
      switch (sound) {
         case DefaultSOS:
            return prefix + R.raw.sos;
         case DefaultAlert:
            return prefix + R.raw.alert;
         case DefaultSend:
            return prefix + R.raw.proptt_ptt_send;
         case DefaultReceive:
            return prefix + R.raw.proptt_ptt_receive;
         case BreakSuddenly:
            return prefix + R.raw.break_suddenly;
         case BreakSuddenlyHigh:
            return prefix + R.raw.break_suddenly_high;
         case BreakSuddenlyLow:
            return prefix + R.raw.break_suddenly_low;
         case CopyThat:
            return prefix + R.raw.copy_that;
         case CopyThatHigh:
            return prefix + R.raw.copy_that_high;
         case CopyThatLow:
            return prefix + R.raw.copy_that_low;
         case GentleSignal:
            return prefix + R.raw.gentle_signal;
         case GentleSignalHigh:
            return prefix + R.raw.gentle_signal_high;
         case GentleSignalLow:
            return prefix + R.raw.gentle_signal_low;
         case OffRoadRadio:
            return prefix + R.raw.off_road_radio;
         case OffRoadRadioHigh:
            return prefix + R.raw.off_road_radio_high;
         case OffRoadRadioLow:
            return prefix + R.raw.off_road_radio_low;
         case PoliceOnPatrol:
            return prefix + R.raw.police_on_patrol;
         case PoliceOnPatrolHigh:
            return prefix + R.raw.police_on_patrol_high;
         case PoliceOnPatrolLow:
            return prefix + R.raw.police_on_patrol_low;
         case RingCheck:
            return prefix + R.raw.ring_check;
         case RingCheckHigh:
            return prefix + R.raw.ring_check_high;
         case RingCheckLow:
            return prefix + R.raw.ring_check_low;
         case RogerThat:
            return prefix + R.raw.roger_that;
         case RogerThatHigh:
            return prefix + R.raw.roger_that_high;
         case RogerThatLow:
            return prefix + R.raw.roger_that_low;
         case DefaultEnd:
            return prefix + R.raw.proptt_ptt_end;
         case EndSignal:
            return prefix + R.raw.end_signal;
         case EndSignalHigh:
            return prefix + R.raw.end_signal_high;
         case EndSignalLow:
            return prefix + R.raw.end_signal_low;
         case HighBeep:
            return prefix + R.raw.high_beep;
         case HighBeepHigh:
            return prefix + R.raw.high_beep_high;
         case HighBeepLow:
            return prefix + R.raw.high_beep_low;
         case MidBeep:
            return prefix + R.raw.mid_beep;
         case MidBeepHigh:
            return prefix + R.raw.mid_beep_high;
         case MidBeepLow:
            return prefix + R.raw.mid_beep_low;
         // These three paths are shared with getLockSoundUri, so changing a lock sound's custom
         // file changes them here too.
         case DefaultSendCustom:
            return this.sendCustomPath;
         case DefaultReceiveCustom:
            return this.receiveCustomPath;
         case DefaultEndCustom:
            return this.endCustomPath;
         case DefaultSOSSendCustom:
            return this.sosSendCustomPath;
         case DefaultSOSCustom:
            return this.sosCustomPath;
         case DefaultAlertCustom:
            return this.alertCustomPath;
         default:
            return "";
      }
   }

   public boolean isAlertEnabled() {
      return this.alertEnabled;
   }

   /**
    * The map is keyed by channel object and the preference by channel id; -1 marks the id unset
    * for getWidgetIdForChannel.
    */
   public void removeWidgetOneId(ProPttChannel channel) {
      this.widgetOneIds.remove(channel);
      this.putIntPref("KEY_WIDGET_ONE_ID" + channel.getChannelId(), -1);
   }

   public void setAutoReconnect(boolean autoReconnect) {
      this.autoReconnect = autoReconnect;
   }

   public void setNetworkFlag(boolean networkFlag) {
      this.networkFlag = networkFlag;
   }

   public SparseArray getCallArray() {
      return this.callArray;
   }

   /**
    * Display name of an alert sound. DefaultSOSSendCustom has no case here and falls to the
    * default, giving an empty string.
    */
   public String getAlertSoundName(AlertSound sound) {
      switch (sound) {
         case DefaultSOS:
            return this.appContext.getString(R.string.default_sos);
         case DefaultAlert:
            return this.appContext.getString(R.string.default_alert);
         case DefaultSend:
            return this.appContext.getString(R.string.default_send);
         case DefaultReceive:
            return this.appContext.getString(R.string.default_receive);
         case BreakSuddenly:
            return this.appContext.getString(R.string.break_suddenly);
         case BreakSuddenlyHigh:
            return this.appContext.getString(R.string.break_suddenly_high);
         case BreakSuddenlyLow:
            return this.appContext.getString(R.string.break_suddenly_low);
         case CopyThat:
            return this.appContext.getString(R.string.copy_that);
         case CopyThatHigh:
            return this.appContext.getString(R.string.copy_that_high);
         case CopyThatLow:
            return this.appContext.getString(R.string.copy_that_low);
         case GentleSignal:
            return this.appContext.getString(R.string.gentle_signal);
         case GentleSignalHigh:
            return this.appContext.getString(R.string.gentle_signal_high);
         case GentleSignalLow:
            return this.appContext.getString(R.string.gentle_signal_low);
         case OffRoadRadio:
            return this.appContext.getString(R.string.off_road_radio);
         case OffRoadRadioHigh:
            return this.appContext.getString(R.string.off_road_radio_high);
         case OffRoadRadioLow:
            return this.appContext.getString(R.string.off_road_radio_low);
         case PoliceOnPatrol:
            return this.appContext.getString(R.string.police_on_patrol);
         case PoliceOnPatrolHigh:
            return this.appContext.getString(R.string.police_on_patrol_high);
         case PoliceOnPatrolLow:
            return this.appContext.getString(R.string.police_on_patrol_low);
         case RingCheck:
            return this.appContext.getString(R.string.ring_check);
         case RingCheckHigh:
            return this.appContext.getString(R.string.ring_check_high);
         case RingCheckLow:
            return this.appContext.getString(R.string.ring_check_low);
         case RogerThat:
            return this.appContext.getString(R.string.roger_that);
         case RogerThatHigh:
            return this.appContext.getString(R.string.roger_that_high);
         case RogerThatLow:
            return this.appContext.getString(R.string.roger_that_low);
         case DefaultEnd:
            return this.appContext.getString(R.string.default_end);
         case EndSignal:
            return this.appContext.getString(R.string.end_signal);
         case EndSignalHigh:
            return this.appContext.getString(R.string.end_signal_high);
         case EndSignalLow:
            return this.appContext.getString(R.string.end_signal_low);
         case HighBeep:
            return this.appContext.getString(R.string.high_beep);
         case HighBeepHigh:
            return this.appContext.getString(R.string.high_beep_high);
         case HighBeepLow:
            return this.appContext.getString(R.string.high_beep_low);
         case MidBeep:
            return this.appContext.getString(R.string.mid_beep);
         case MidBeepHigh:
            return this.appContext.getString(R.string.mid_beep_high);
         case MidBeepLow:
            return this.appContext.getString(R.string.mid_beep_low);
         case DefaultSendCustom:
            return this.sendCustomFileName;
         case DefaultReceiveCustom:
            return this.receiveCustomFileName;
         case DefaultEndCustom:
            return this.endCustomFileName;
         case DefaultSOSCustom:
            return this.sosCustomFileName;
         case DefaultAlertCustom:
            return this.alertCustomFileName;
         default:
            return "";
      }
   }

   public boolean isBeepEnabled() {
      return this.beepEnabled;
   }

   /**
    * Clears the widgetOneSlots entry and writes -1 under "KEY_WIDGET_ONE_SLOT_TYPE" + slot, the
    * unset marker getWidgetOneSlotType checks.
    */
   public void removeWidgetSlotType(int slot) {
      this.widgetOneSlots.remove(Integer.valueOf(slot));
      this.putIntPref("KEY_WIDGET_ONE_SLOT_TYPE" + slot, -1);
   }

   /**
    * Replaces any node already stored for the same channel object.
    */
   public void putFileNode(ProPttChannel channel, FileNode node) {
      this.fileNodes.put(channel, node);
   }

   public void setEmergencyActive(boolean emergencyActive) {
      this.emergencyActive = emergencyActive;
   }

   public int getVideoIFrameInterval() {
      return this.videoIFrameInterval;
   }

   public AlertSound getSosSendSoundType() {
      return this.sosSendSoundType;
   }

   public boolean isFloatingButtonShown() {
      return this.floatingButtonShown;
   }

   /**
    * Writes -1 rather than deleting the key, which getWidgetIdForSlot then reads as no widget.
    */
   public void removeWidgetId(int slot) {
      this.widgetIds.remove(Integer.valueOf(slot));
      this.putIntPref("KEY_WIDGET_ID" + slot, -1);
   }

   public void setLastSyncTime(long lastSyncTime) {
      this.lastSyncTime = lastSyncTime;
   }

   public void setSelectedChannel(ProPttChannel selectedChannel) {
      this.selectedChannel = selectedChannel;
   }

   public FileNode getFileNode(ProPttChannel channel) {
      return (FileNode) this.fileNodes.get(channel);
   }

   public AlertSound getSosSoundType() {
      return this.sosSoundType;
   }

   public boolean isVideoVisible() {
      return this.videoVisible;
   }

   /**
    * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed for
    * putBoolean.
    */
   public void putBooleanPref(String key, Boolean value) {
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("ProPTTPref", 0).edit();
      editor.putBoolean(key, value);
      editor.commit();
   }

   public void setPendingChannel(ProPttChannel pendingChannel) {
      this.pendingChannel = pendingChannel;
   }

   public void setVideoController(VideoChannelController videoController) {
      this.videoController = videoController;
   }

   /**
    * Saves to disk first, then to memory; the bitmap enters the memory cache even when the disk
    * save returned 0 for lack of space.
    */
   public int cachePicture(String fileName, Bitmap bitmap, boolean replace, String folder) {
      int size;
      if (bitmap != null) {
         size = this.savePictureCacheFile(fileName, bitmap, replace, folder);
         this.pictureCache.put(fileName, bitmap);
      } else {
         size = 0;
      }

      return size;
   }

   public long getLastSyncTime() {
      return this.lastSyncTime;
   }

   public List getPendingList() {
      return this.pendingList;
   }

   public boolean isIncomingCall() {
      return this.incomingCall;
   }

   public void setPageIndex(int pageIndex) {
      this.pageIndex = pageIndex;
   }

   public void setSosActive(boolean sosActive) {
      this.sosActive = sosActive;
   }

   /**
    * The size returned by saveImageFile is not used; the bitmap is cached in memory whether or not
    * the file was written.
    */
   public void cacheImage(String fileName, Bitmap bitmap, boolean replace) {
      if (bitmap != null) {
         this.saveImageFile(fileName, bitmap, replace);
         this.imageCache.put(fileName, bitmap);
         // the user's own picture, which the watch is sent with the user's info
         if (fileName.equals(this.getSessionRepository().getAccount())) {
            this.profileImageState = 1;
         }
      }

   }

   public ProPttChannel getPendingChannel() {
      return this.pendingChannel;
   }

   public List getRecentList() {
      return this.recentList;
   }

   /**
    * True only when the bitmap is in memory and its file still exists; a default drawable that
    * getCachedImage cached under the name fails the file check.
    */
   public boolean hasCachedImage(String fileName) {
      return this.imageCache.get(fileName) == null ? false : new File(this.appContext.getApplicationInfo().dataDir + File.separator + "image" + File.separator + fileName).exists();
   }

   public void setCurrentFileNode(FileNode node) {
      this.currentFileNode = node;
   }

   public void setChannelsLoaded(boolean channelsLoaded) {
      this.channelsLoaded = channelsLoaded;
   }

   public void putSoundPath(ProPttChannel channel, String path) {
      this.soundPaths.put(channel, path);
   }

   public int getPageIndex() {
      return this.pageIndex;
   }

   public LockSound getSendSoundType() {
      return this.sendSoundType;
   }

   /**
    * Checks memory only, so a picture saved on disk but evicted from the cache counts as absent.
    */
   public boolean hasCachedPicture(String fileName) {
      return (Bitmap) this.pictureCache.get(fileName) != null;
   }

   /**
    * Applies the same limit, trimming and free-space steps as savePictureCacheFile, but writes the
    * raw bytes unchanged and trims toward data.length. Any exception during the write is caught,
    * and the length of whatever reached the file is returned.
    */
   public int savePictureBytes(String fileName, byte[] data, boolean replace, String folder) {
      if (data == null) {
         return 0;
      } else {
         String folderPath = this.appContext.getApplicationInfo().dataDir + File.separator + "./picture/" + folder;
         String filePath = folderPath + File.separator + fileName;
         File dir = new File(folderPath);
         if (!dir.exists()) {
            dir.mkdirs();
         }

         long dirSize = MediaUtil.getFolderSize(dir);
         if (dir.getUsableSpace() < this.pictureCacheLimit) {
            this.pictureCacheLimit = (long) ((double) dir.getUsableSpace() * 0.5);
         }

         if (dirSize > this.pictureCacheLimit) {
            MediaUtil.trimFilesToSize(dir, data.length);
         }

         if (dir.getUsableSpace() < (long) data.length) {
            return 0;
         } else {
            File file = new File(filePath);
            FileOutputStream stream = null;
            int size = 0;

            try {
               stream = new FileOutputStream(file);
               stream.write(data);
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               if (stream != null) {
                  try {
                     stream.flush();
                     stream.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  try {
                     size = (int) file.length();
                  } catch (Exception e) {
                  }
               }
            }

            return size;
         }
      }
   }

   public void setCurrentChannel(ProPttChannel currentChannel) {
      this.currentChannel = currentChannel;
   }

   /**
    * Keeps the field and the KEY_STORE_VERSION preference in step; isStoreVersionSet reads the
    * preference back.
    */
   public void setStoreVersion(boolean storeVersion) {
      this.storeVersion = storeVersion;
      this.putBooleanPref("KEY_STORE_VERSION", storeVersion);
   }

   /**
    * Trims only when more than three paths are held, then inserts at the front: after the fourth
    * path, each new one drops the oldest, so the list holds at most four, newest first.
    */
   public void addRecentSound(String path) {
      if (this.recentSoundPaths.size() > 3) {
         List list = this.recentSoundPaths;
         list.remove(list.size() - 1);
      }

      this.recentSoundPaths.add(0, path);
   }

   public FileNode getLastPtt() {
      return this.currentFileNode;
   }

   public LockSound getOneToOneSendSoundType() {
      return this.oneToOneSendSoundType;
   }

   public boolean isTicker() {
      return this.notificationEnabled;
   }

   /**
    * Commits at once; the sound, widget and column setters all save their ints through here.
    */
   public void putIntPref(String key, int value) {
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("ProPTTPref", 0).edit();
      editor.putInt(key, value);
      editor.commit();
   }

   /**
    * Uses the player directly, so it needs the player created by the constructor to still be set.
    */
   public void setPlayerListener(PTTPlayer.Listener playListener) {
      this.player.setListener(playListener);
   }

   public void setServerAddress(String serverAddress) {
      this.serverAddress = serverAddress;
   }

   /**
    * Puts the channel in the slot and keeps saved slot settings and slot events in step. A
    * different channel already there is unsubscribed when its type is "S", or left when it is
    * connected and not type "1", then given slot type -1 and reported removed. The channel must
    * not be null.
    */
   public void setChannelAtSlot(int slot, ProPttChannel channel) {
      ProPttChannel previous = (ProPttChannel) this.channelsBySlot.get(slot);
      if (previous != null && channel.getChannelId() != previous.getChannelId()) {
         if (previous.getChannelType().equals("S")) {
            previous.unsubscribeChannel();
         } else if (!previous.getChannelType().equals("1") && previous.isConnected()) {
            previous.leaveChannel();
         }

         previous.setSlotType(-1);
         this.channelStore.sendRemovedSlot(slot, previous);
         this.channelsBySlot.remove(previous.getSlotType());
      }

      // The channel's own slot type is its previous slot, -1 meaning none; a channel moving from
      // slot 2 to slot 0 leaves slot 2 empty in settings, events and the map.
      if (channel.getSlotType() != -1 && channel.getSlotType() != slot) {
         this.settings.setEmptySlotStatus(channel.getSlotType());
         this.channelStore.sendRemovedSlot(channel.getSlotType(), channel);
         this.channelsBySlot.remove(channel.getSlotType());
      }

      AppConfig config = AppConfig.getInstance(this.appContext);
      // Fixed channel mode or disabled channel settings save constant flags instead of the
      // channel's live connection and silent state; both config values are trimmed before
      // comparing.
      if (config.getFixedChannelMode() != null && config.getFixedChannelMode().trim().equals("true") || config.getChannelSettingEnabled() != null && config.getChannelSettingEnabled().trim().equals("false")) {
         this.settings.saveSlotChannel(slot, channel.getChannelId(), true, true, false, true);
      } else {
         this.settings.saveSlotChannel(slot, channel.getChannelId(), channel.isConnected(), false, false, channel.isSilent());
      }

      // Set before the put so getSlotChannels, which keys by slot type, files the channel under
      // the same slot.
      channel.setSlotType(slot);
      this.channelsBySlot.put(slot, channel);
      // Reassigning the channel already in the slot re-saves its settings but sends no second
      // added event.
      if (previous == null || channel.getChannelId() != previous.getChannelId()) {
         this.channelStore.sendAddedSlot(slot, channel);
      }

   }

   public int getCallState() {
      return this.callState;
   }

   public String getServerVersion() {
      return this.serverVersion;
   }

   public boolean isSlotsReady() {
      return this.slotsReady;
   }

   public void setCallState(int callState) {
      this.callState = callState;
   }

   public void setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
   }

   /**
    * The preference key joins name and slot, so slot 2 is stored as "KEY_WIDGET_SLOT_TYPE2".
    */
   public void setWidgetSlotType(int slot, int type) {
      this.widgetSlotTypes.put(slot, type);
      this.putIntPref("KEY_WIDGET_SLOT_TYPE" + slot, type);
   }

   public int getMediaProfile() {
      return this.mediaProfile;
   }

   public SparseArray getSubscribedChannels() {
      return this.subscribedChannels;
   }

   public boolean isAppForeground() {
      return this.appVisible;
   }

   /**
    * A null value removes the key, as SharedPreferences treats putString with null.
    */
   public void putStringPref(String key, String value) {
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("ProPTTPref", 0).edit();
      editor.putString(key, value);
      editor.commit();
   }

   /**
    * Recomputes the media profile from the current quality settings and pushes it into every slot
    * channel.
    */
   public void updateMediaProfile() {
      // In video mode the profile follows the video audio quality, otherwise the audio quality; a
      // quality with no case keeps the previous profile.
      if (this.isVideoMode()) {
         switch (this.settings.getVideoAudioQuality()) {
            case QUALITY_HIGH:
               this.mediaProfile = 288493617;
               break;
            case QUALITY_MEDIUM:
               this.mediaProfile = 287379505;
               break;
            case QUALITY_LOW:
               this.mediaProfile = 286330929;
               break;
            default:
               break;
         }
      } else {
         switch (this.settings.getAudioQuality()) {
            case QUALITY_FULL_HD:
               this.mediaProfile = 458770;
               break;
            case QUALITY_HD:
               this.mediaProfile = 262162;
               break;
            case QUALITY_HIGHEST:
               this.mediaProfile = 131090;
               break;
            case QUALITY_HIGH:
               this.mediaProfile = 131089;
               break;
            case QUALITY_MEDIUM:
               this.mediaProfile = 65553;
               break;
            case QUALITY_LOW:
               this.mediaProfile = 65552;
               break;
            case QUALITY_MICRO_NB:
               this.mediaProfile = 65556;
               break;
            default:
               break;
         }
      }

      DLog.log("PTTRepository", "setLockMediaProfile : " + this.mediaProfile);
      SparseArray slots = this.getChannelsBySlot();

      // Every occupied slot gets the new profile, slot 3 included; null entries are skipped.
      for (int i = 0; i < slots.size(); ++i) {
         ProPttChannel channel = (ProPttChannel) slots.valueAt(i);
         if (channel != null) {
            channel.setLockMediaProfile(this.mediaProfile);
         }
      }

   }

   public void setLockScreenMode(boolean lockScreenMode) {
      this.lockScreenMode = lockScreenMode;
   }

   /**
    * The map is keyed by channel object and the preference by channel id, so getWidgetIdForChannel
    * still finds the id after a restart.
    */
   public void setWidgetOneId(ProPttChannel channel, int widgetId) {
      this.widgetOneIds.put(channel, widgetId);
      this.putIntPref("KEY_WIDGET_ONE_ID" + channel.getChannelId(), widgetId);
   }

   public String getSessionKey() {
      return this.sessionKey;
   }

   public SparseArray getFavoriteChannels() {
      return this.favoriteChannels;
   }

   public boolean isLocationTracking() {
      return this.locationTracking;
   }

   public void setLoggedIn(boolean loggedIn) {
      this.loggedIn = loggedIn;
   }

   public void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }

   public void setUseDeviceLogin(boolean use) {
      this.putBooleanPref("KEY_USE_DEVICE_LOGIN", use);
   }

   /**
    * The map stores the channel object, the preference only its id, which is what
    * getWidgetOneSlotType returns.
    */
   public void setWidgetOneSlotType(int slot, ProPttChannel channel) {
      this.widgetOneSlots.put(slot, channel);
      this.putIntPref("KEY_WIDGET_ONE_SLOT_TYPE" + slot, channel.getChannelId());
   }

   /**
    * Same names as getLockSoundName except DefaultSend and DefaultReceive, which use the plain
    * default strings.
    */
   public String getLockSoundLabel(LockSound sound) {
      switch (sound) {
         case DefaultSend:
            return this.appContext.getString(R.string.default_send);
         case DefaultReceive:
            return this.appContext.getString(R.string.default_receive);
         case BreakSuddenly:
            return this.appContext.getString(R.string.break_suddenly);
         case BreakSuddenlyHigh:
            return this.appContext.getString(R.string.break_suddenly_high);
         case BreakSuddenlyLow:
            return this.appContext.getString(R.string.break_suddenly_low);
         case CopyThat:
            return this.appContext.getString(R.string.copy_that);
         case CopyThatHigh:
            return this.appContext.getString(R.string.copy_that_high);
         case CopyThatLow:
            return this.appContext.getString(R.string.copy_that_low);
         case GentleSignal:
            return this.appContext.getString(R.string.gentle_signal);
         case GentleSignalHigh:
            return this.appContext.getString(R.string.gentle_signal_high);
         case GentleSignalLow:
            return this.appContext.getString(R.string.gentle_signal_low);
         case OffRoadRadio:
            return this.appContext.getString(R.string.off_road_radio);
         case OffRoadRadioHigh:
            return this.appContext.getString(R.string.off_road_radio_high);
         case OffRoadRadioLow:
            return this.appContext.getString(R.string.off_road_radio_low);
         case PoliceOnPatrol:
            return this.appContext.getString(R.string.police_on_patrol);
         case PoliceOnPatrolHigh:
            return this.appContext.getString(R.string.police_on_patrol_high);
         case PoliceOnPatrolLow:
            return this.appContext.getString(R.string.police_on_patrol_low);
         case RingCheck:
            return this.appContext.getString(R.string.ring_check);
         case RingCheckHigh:
            return this.appContext.getString(R.string.ring_check_high);
         case RingCheckLow:
            return this.appContext.getString(R.string.ring_check_low);
         case RogerThat:
            return this.appContext.getString(R.string.roger_that);
         case RogerThatHigh:
            return this.appContext.getString(R.string.roger_that_high);
         case RogerThatLow:
            return this.appContext.getString(R.string.roger_that_low);
         case DefaultEnd:
            return this.appContext.getString(R.string.default_end);
         case EndSignal:
            return this.appContext.getString(R.string.end_signal);
         case EndSignalHigh:
            return this.appContext.getString(R.string.end_signal_high);
         case EndSignalLow:
            return this.appContext.getString(R.string.end_signal_low);
         case HighBeep:
            return this.appContext.getString(R.string.high_beep);
         case HighBeepHigh:
            return this.appContext.getString(R.string.high_beep_high);
         case HighBeepLow:
            return this.appContext.getString(R.string.high_beep_low);
         case MidBeep:
            return this.appContext.getString(R.string.mid_beep);
         case MidBeepHigh:
            return this.appContext.getString(R.string.mid_beep_high);
         case MidBeepLow:
            return this.appContext.getString(R.string.mid_beep_low);
         case DefaultSendCustom:
            return this.sendCustomFileName;
         case DefaultReceiveCustom:
            return this.receiveCustomFileName;
         case DefaultEndCustom:
            return this.endCustomFileName;
         default:
            return "";
      }
   }

   public ProPttChannel getSelectedChannel() {
      return this.selectedChannel;
   }

   public boolean isBackgroundMode() {
      return this.backgroundMode;
   }

   /**
    * Saves the alert sound under the KEY_ALERT_SOUND keys, in memory and in preferences.
    */
   public void setAlertSound(AlertSound sound, String path, String fileName) {
      this.alertSoundType = sound;
      this.alertCustomPath = path;
      this.alertCustomFileName = fileName;
      this.putIntPref("KEY_ALERT_SOUND", sound.ordinal());
      this.putStringPref("KEY_ALERT_SOUND_CUSTOM_PATH", path);
      this.putStringPref("KEY_ALERT_SOUND_CUSTOM_FILE_NAME", fileName);
   }

   public void setHeadsetConnected(boolean headsetConnected) {
      this.headsetConnected = headsetConnected;
   }

   public void setVideoVisible(boolean videoVisible) {
      this.videoVisible = videoVisible;
   }

   /**
    * Stored in the map and under "KEY_WIDGET_ID" + slot; the map is what getWidgetIdCount counts.
    */
   public void setWidgetId(int slot, int widgetId) {
      this.widgetIds.put(slot, widgetId);
      this.putIntPref("KEY_WIDGET_ID" + slot, widgetId);
   }

   /**
    * Same as getLockSoundUri except that DefaultSend and DefaultReceive point to proptt_ptt_send
    * and proptt_ptt_receive.
    */
   public String getLockSoundRawUri(LockSound sound) {
      String prefix = "android.resource://" + this.appContext.getPackageName() + "/";
      switch (sound) {
         case DefaultSend:
            return prefix + R.raw.proptt_ptt_send;
         case DefaultReceive:
            return prefix + R.raw.proptt_ptt_receive;
         case BreakSuddenly:
            return prefix + R.raw.break_suddenly;
         case BreakSuddenlyHigh:
            return prefix + R.raw.break_suddenly_high;
         case BreakSuddenlyLow:
            return prefix + R.raw.break_suddenly_low;
         case CopyThat:
            return prefix + R.raw.copy_that;
         case CopyThatHigh:
            return prefix + R.raw.copy_that_high;
         case CopyThatLow:
            return prefix + R.raw.copy_that_low;
         case GentleSignal:
            return prefix + R.raw.gentle_signal;
         case GentleSignalHigh:
            return prefix + R.raw.gentle_signal_high;
         case GentleSignalLow:
            return prefix + R.raw.gentle_signal_low;
         case OffRoadRadio:
            return prefix + R.raw.off_road_radio;
         case OffRoadRadioHigh:
            return prefix + R.raw.off_road_radio_high;
         case OffRoadRadioLow:
            return prefix + R.raw.off_road_radio_low;
         case PoliceOnPatrol:
            return prefix + R.raw.police_on_patrol;
         case PoliceOnPatrolHigh:
            return prefix + R.raw.police_on_patrol_high;
         case PoliceOnPatrolLow:
            return prefix + R.raw.police_on_patrol_low;
         case RingCheck:
            return prefix + R.raw.ring_check;
         case RingCheckHigh:
            return prefix + R.raw.ring_check_high;
         case RingCheckLow:
            return prefix + R.raw.ring_check_low;
         case RogerThat:
            return prefix + R.raw.roger_that;
         case RogerThatHigh:
            return prefix + R.raw.roger_that_high;
         case RogerThatLow:
            return prefix + R.raw.roger_that_low;
         case DefaultEnd:
            return prefix + R.raw.proptt_ptt_end;
         case EndSignal:
            return prefix + R.raw.end_signal;
         case EndSignalHigh:
            return prefix + R.raw.end_signal_high;
         case EndSignalLow:
            return prefix + R.raw.end_signal_low;
         case HighBeep:
            return prefix + R.raw.high_beep;
         case HighBeepHigh:
            return prefix + R.raw.high_beep_high;
         case HighBeepLow:
            return prefix + R.raw.high_beep_low;
         case MidBeep:
            return prefix + R.raw.mid_beep;
         case MidBeepHigh:
            return prefix + R.raw.mid_beep_high;
         case MidBeepLow:
            return prefix + R.raw.mid_beep_low;
         case DefaultSendCustom:
            return this.sendCustomPath;
         case DefaultReceiveCustom:
            return this.receiveCustomPath;
         case DefaultEndCustom:
            return this.endCustomPath;
         default:
            return "";
      }
   }

   public VideoChannelController getVideoController() {
      return this.videoController;
   }

   public boolean isHeadsetConnected() {
      return this.headsetConnected;
   }

   public void setFirstStart(boolean firstStart) {
      this.firstStart = firstStart;
      this.putBooleanPref("KEY_APP_FIRST_START", firstStart);
   }

   public void setPttPressed(boolean pttPressed) {
      this.pttPressed = pttPressed;
   }

   public void setUseImei(boolean use) {
      this.putBooleanPref("KEY_USE_IMEI", use);
   }

   /**
    * Resets session-bound state: channels, slots, users, messages, calls and presence, plus the
    * related flags. Preferences, widget maps, transfer maps, privateChannels, oneToOneChats and
    * loggedIn are left as they are.
    */
   public void clearAll() {
      // Timers are stopped before channels.clear drops the only references this class holds to
      // those channels.
      for (int i = 0; i < this.channels.size(); ++i) {
         this.channels.valueAt(i).stopAllTimers();
      }

      this.channelsBySlot.clear();
      this.contactMap.clear();
      this.userMap.clear();
      this.userArray.clear();
      this.channels.clear();
      this.eventArray.clear();
      this.inviteMap.clear();
      this.messageMap.clear();
      this.chatRecords.clear();
      this.groupMap.clear();
      this.callArray.clear();
      this.memberMap.clear();
      this.presenceMap.clear();
      // Back to the field start values, including the medium media profile and an empty slot
      // state.
      this.startupPending = true;
      this.mediaProfile = 65553;
      this.videoMode = false;
      this.firstConnect = true;
      this.slotsReady = false;
      this.foregroundChannel = null;
      this.currentFileNode = null;
      this.oneToOneChat = null;
      this.onlineChannels.clear();
      this.subscribedChannels.clear();
      this.favoriteChannels.clear();
      this.videoReady = false;
      this.audioReady = false;
      this.channelsLoaded = false;
   }

   public Set getChannelIdSet() {
      return this.channelIdSet;
   }

   public ProPttChannel getChannelAt(int slot) {
      return (ProPttChannel) this.channelsBySlot.get(slot);
   }

   public boolean isPttActive() {
      return this.pttPressed;
   }

   public void setMainVisible(boolean mainVisible) {
      this.mainVisible = mainVisible;
   }

   public void setSpeakerOn(boolean speakerOn) {
      this.speakerOn = speakerOn;
   }

   public void setUseOnlyMobileNetwork(boolean use) {
      this.putBooleanPref("KEY_USE_ONLY_MOBILE_NETWORK", use);
   }

   /**
    * Empties the whole ProPTTPref file, sounds, theme, widget ids and time windows included; the
    * in-memory fields keep their values, and defaults are rebuilt only when a new process
    * constructs the singleton.
    */
   public void clearPreferences() {
      SharedPreferences.Editor editor = this.appContext.getSharedPreferences("ProPTTPref", 0).edit();
      editor.clear();
      editor.commit();
   }

   public RootActivity getMainActivity() {
      return this.mainActivity;
   }

   /**
    * Looks only at slot 3; any other user id, or an empty slot 3, gives null.
    */
   public ProPttChannel getOneToOneChannel(String userId) {
      ProPttChannel channel = (ProPttChannel) this.channelsBySlot.get(3);
      return channel != null && channel.findOtherUserId().equals(userId) ? channel : null;
   }

   public boolean isSpeakerOn() {
      return this.speakerOn;
   }

   public void setReceiving(boolean receiving) {
      this.receiving = receiving;
   }

   public void setVibrationOn(boolean vibrationOn) {
      this.vibrationOn = vibrationOn;
   }

   public void setUsePhoneNumber(boolean use) {
      this.putBooleanPref("KEY_USE_PHONE_NUMBER", use);
   }

   /**
    * Builds the path from the picture folder and the name alone, so a file inside a subfolder
    * needs the subfolder in the name.
    */
   public void deletePictureFile(String fileName) {
      File file = new File(this.appContext.getApplicationInfo().dataDir + File.separator + "./picture/" + fileName);
      if (file.exists()) {
         file.delete();
      }

   }

   public float getFontScale() {
      return this.fontScale;
   }

   public Map getLastChannelMap() {
      return this.lastChannelMap;
   }

   public boolean isVibrationOn() {
      return this.vibrationOn;
   }

   public void setChatState(BleController chatState) {
      this.chatState = chatState;
   }

   public void setMainActivity(RootActivity mainActivity) {
      this.mainActivity = mainActivity;
   }

   public void setKeepScreenOn(boolean keepScreenOn) {
      this.keepScreenOn = keepScreenOn;
   }

   public MediaBrowserCompat getMediaBrowser() {
      return this.mediaBrowser;
   }

   public String getServerAddress() {
      return this.serverAddress;
   }

   public boolean isVideoReady() {
      return this.videoReady;
   }

   public void setAlertMode(int alertMode) {
      this.alertMode = alertMode;
   }

   public void setFontScale(float fontScale) {
      this.fontScale = fontScale;
   }

   public void setUseSsaid(boolean use) {
      this.putBooleanPref("KEY_USE_SSAID", use);
   }

   public AlertSound getAlertSoundType() {
      return this.alertSoundType;
   }

   public int getLayoutMode() {
      return this.layoutMode;
   }

   public Map<Integer, ProPttChannel> getChannelMap() {
      return this.channelMapRef;
   }

   public boolean isSoundEnabled() {
      return this.soundEnabled;
   }

   public void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   public void setMediaBrowser(MediaBrowserCompat mediaBrowser) {
      this.mediaBrowser = mediaBrowser;
   }

   public void setUseSsl(boolean use) {
      this.putBooleanPref("KEY_USE_SSL", use);
   }

   /**
    * A new list each call, holding the slot 3 channel or nothing.
    */
   public List getOneToOneChannelList() {
      List list = new ArrayList();
      ProPttChannel channel = (ProPttChannel) this.channelsBySlot.get(3);
      if (channel != null) {
         list.add(channel);
      }

      return list;
   }

   public SessionRepository2 getSessionRepository() {
      return this.sessionRepository;
   }

   public Map<String, UserProfile> getContactMap() {
      return this.contactMap;
   }

   public boolean isSslEnabled() {
      return this.sslEnabled;
   }

   public void setOutgoingCall(boolean outgoingCall) {
      this.outgoingCall = outgoingCall;
   }

   public void setVideoReady(boolean videoReady) {
      this.videoReady = videoReady;
   }

   public void setAutoLogin(boolean autoLogin) {
      this.autoLogin = autoLogin;
   }

   public SparseArray getChannelsBySlot() {
      return this.channelsBySlot;
   }

   public ConnectivityManager.NetworkCallback getNetworkCallback() {
      return this.networkCallback;
   }

   /**
    * Sorts the account held by the session repository into a category number by looking at its
    * name. The checks run in a fixed order and the first match wins. A name ending in ".ptt", or whose
    * part after a single "@" contains ".ptt.", gives 3. A name starting with "*" or blank after
    * trimming gives 0. If the server config has "ExpireTime", the result is 2. A name ending in
    * one of the three listed host suffixes gives 1, and anything else gives 4.
    */
   public int getServerCategory() {
      SessionRepository2 account = this.sessionRepository;
      if (account == null) {
         return 0;
      } else {
         String name = account.getAccount();
         // "a@b" splits into two parts, giving domain "b"; a name with no "@", with more than one,
         // or ending in "@" yields a different count, so domain stays null and only the whole-name
         // tests apply.
         String[] parts = name.split("@");

         String domain;
         if (parts.length == 2) {
            domain = parts[1];
         } else {
            domain = null;
         }

         if (name.endsWith(".ptt") || domain != null && domain.contains(".ptt.")) {
            return 3;
         } else if (name.startsWith("*") || name.trim().equals("")) {
            return 0;
         } else {
            JSONObject config = this.serverConfig;
            // The "ExpireTime" test comes before the suffix test, so a config with that key gives
            // 2 even for a name ending in one of the listed suffixes.
            return config != null && config.has("ExpireTime") ? 2 : (!name.endsWith("talkservice.example") && !name.endsWith("facebook.com") && !name.endsWith("talkservice2.example") ? 4 : 1);
         }
      }
   }

   public boolean isPushReceived() {
      return this.pushReceived;
   }

   public void setCallActive(boolean callActive) {
      this.callActive = callActive;
   }

   public void setLayoutMode(int layoutMode) {
      this.layoutMode = layoutMode;
   }

   public void setVideoMode(boolean videoMode) {
      this.videoMode = videoMode;
   }

   /**
    * Counts only entries added by setWidgetId or left after removeWidgetId in this process, not
    * the saved preferences.
    */
   public Integer getWidgetIdCount() {
      return this.widgetIds.size();
   }

   public ConnectivityManager.NetworkCallback getBackupNetworkCallback() {
      return this.backupNetworkCallback;
   }

   public OneToOneChat getOneToOneChat() {
      return this.oneToOneChat;
   }

   public boolean isAudioReady() {
      return this.audioReady;
   }

   public void setLocationSharing(boolean locationSharing) {
      this.locationSharing = locationSharing;
   }

   public void setSoundEnabled(boolean soundEnabled) {
      this.soundEnabled = soundEnabled;
   }

   public void setUserSwitching(boolean userSwitching) {
      this.userSwitching = userSwitching;
   }

   /**
    * Slot 3 is left out: with slots 0, 2 and 3 filled this gives 2.
    */
   public Integer getActiveChannelCount() {
      return this.getChannelsBySlot().get(3) != null ? this.channelsBySlot.size() - 1 : this.channelsBySlot.size();
   }

   public SparseArray getEventArray() {
      return this.eventArray;
   }

   public SparseArray getOnlineChannels() {
      return this.onlineChannels;
   }

   public boolean isSending() {
      return this.sending;
   }

   public void setRepositoryOwner(ProPttClient repositoryOwner) {
      this.repositoryOwner = repositoryOwner;
   }

   public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
      this.networkCallback = networkCallback;
   }

   public void setOneToOneChat(OneToOneChat oneToOneChat) {
      this.oneToOneChat = oneToOneChat;
   }

   public BleController getChatState() {
      return this.chatState;
   }

   /**
    * Copies slots 0 to 2 into a new array keyed by each channel's own slot type; setChannelAtSlot
    * makes that equal to the slot, so the result normally mirrors those slots without slot 3.
    */
   public SparseArray getSlotChannels() {
      SparseArray result = new SparseArray();
      ProPttChannel channel = (ProPttChannel) this.channelsBySlot.get(0);
      if (channel != null) {
         result.put(channel.getSlotType(), channel);
      }

      channel = (ProPttChannel) this.channelsBySlot.get(1);
      if (channel != null) {
         result.put(channel.getSlotType(), channel);
      }

      channel = (ProPttChannel) this.channelsBySlot.get(2);
      if (channel != null) {
         result.put(channel.getSlotType(), channel);
      }

      return result;
   }

   public int getVideoQualityLevel() {
      return this.videoQualityLevel;
   }

   public boolean isRestarting() {
      return this.restarting;
   }

   public void setLastLockCount(int lastLockCount) {
      this.lastLockCount = lastLockCount;
   }

   public void setBackupNetworkCallback(ConnectivityManager.NetworkCallback backupNetworkCallback) {
      this.backupNetworkCallback = backupNetworkCallback;
   }

   /**
    * Maps the video share quality setting to a level from 0 to 5. Only DIRECT_SETTING loads the
    * explicit bitrate, frame rate, I-frame interval and resolution. For the other levels those
    * fields keep whatever they last held.
    */
   public void updateVideoQuality() {
      switch (this.settings.getVideoShareQuality()) {
         case QUALITY_FULL_HD:
            this.videoQualityLevel = 5;
            return;
         case QUALITY_HIGHEST:
            this.videoQualityLevel = 0;
            return;
         case QUALITY_HIGH:
            this.videoQualityLevel = 1;
            return;
         case QUALITY_MEDIUM:
            this.videoQualityLevel = 2;
            return;
         case QUALITY_LOW:
            this.videoQualityLevel = 3;
            return;
         case DIRECT_SETTING:
            this.videoQualityLevel = 4;
            this.videoBitrate = Integer.parseInt(this.settings.getVideoBitrate());
            this.videoFrameRate = Integer.parseInt(this.settings.getVideoFrameRate());
            this.videoIFrameInterval = Integer.parseInt(this.settings.getVideoIFrameInterval());
            // A resolution such as "1280,720" gives width 1280 and height 720; a value without a
            // comma or with a non-numeric part throws, and so does a non-numeric bitrate, frame
            // rate or interval.
            this.videoWidth = Integer.parseInt(this.settings.getVideoResolution().split(",")[0]);
            this.videoHeight = Integer.parseInt(this.settings.getVideoResolution().split(",")[1]);
            return;
         default:
            return;
      }

   }

   public int getAlertMode() {
      return this.alertMode;
   }

   public int getAudioMode() {
      return this.audioMode;
   }

   public VideoView getVideoView() {
      return this.videoView;
   }

   public boolean isAutoReconnect() {
      return this.autoReconnect;
   }

   public void setDndMode(boolean dndMode) {
      this.dndMode = dndMode;
   }

   public void setAudioMode(int audioMode) {
      this.audioMode = audioMode;
   }

   public void setVideoView(VideoView videoView) {
      this.videoView = videoView;
   }

   public List getQueuedSounds() {
      return this.queuedSounds;
   }

   public String getLastCode() {
      return this.lastCode;
   }

   public Activity getActivity() {
      return this.activity;
   }

   public boolean isNetworkFlag() {
      return this.networkFlag;
   }

   public void setEmergencyEndTime(long time) {
      this.emergencyEndTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_EMERGENCY_END_TIME", time);
   }

   public void setLastCode(String lastCode) {
      this.lastCode = lastCode;
   }

   public void setActivity(Activity activity) {
      this.activity = activity;
   }

   public int getVideoBitrate() {
      return this.videoBitrate;
   }

   public PttNotifier.NotiCommand getListener() {
      return this.listener;
   }

   /**
    * Reads "KEY_WIDGET_COLUMNS" + widget id, default 0, and leaves the result in widgetColumns, so
    * that field holds whichever widget was read or written last.
    */
   public int getWidgetColumns(int widgetId) {
      this.widgetColumns = this.getIntPref("KEY_WIDGET_COLUMNS" + Integer.toString(widgetId), 0);
      return this.widgetColumns;
   }

   public boolean isEmergencyActive() {
      return this.emergencyActive;
   }

   public void setEmergencyExceptionEndTime(long time) {
      this.emergencyExceptionEndTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_EMERGENCY_EXCEPTION_END_TIME", time);
   }

   public void setListener(PttNotifier.NotiCommand listener) {
      this.listener = listener;
   }

   public void setWidgetColumns(int widgetId, int columns) {
      this.widgetColumns = columns;
      this.putIntPref("KEY_WIDGET_COLUMNS" + Integer.toString(widgetId), columns);
   }

   /**
    * Looks in memory, then in the internal image file, then falls back to a bundled default
    * drawable, large or small.
    */
   public Bitmap getCachedImage(String fileName, boolean small) {
      Bitmap bitmap = (Bitmap) this.imageCache.get(fileName);
      if (bitmap == null) {
         String path = this.appContext.getApplicationInfo().dataDir + File.separator + "image" + File.separator + fileName;
         if (new File(path).exists()) {
            bitmap = BitmapFactory.decodeFile(path);
         }

         // Reached when no file exists or decodeFile could not decode it.
         if (bitmap == null) {
            Resources resources;
            int resId;
            if (small) {
               resources = this.appContext.getResources();
               resId = R.drawable.profile_default;
            } else {
               resources = this.appContext.getResources();
               resId = R.drawable.profile_default_large;
            }

            bitmap = BitmapFactory.decodeResource(resources, resId);
         }

         // Even the default drawable is cached under the name, so later calls return it without
         // touching disk until cacheImage or removeCachedImage replaces it; the small flag only
         // matters on this first miss.
         this.imageCache.put(fileName, bitmap);
      }

      return bitmap;
   }

   public String getDeviceId() {
      return this.deviceId;
   }

   /**
    * Returns null when no widget slot type is stored, because -1 is the "unset" marker written by
    * removeWidgetSlot. Because of this, -1 cannot be saved as a real value. getWidgetIdForChannel,
    * getWidgetOneSlotType and getWidgetIdForSlot follow the same rule.
    */
   public Integer getWidgetSlotType(int slot) {
      return this.getIntPref("KEY_WIDGET_SLOT_TYPE" + slot, -1) == -1 ? null : this.getIntPref("KEY_WIDGET_SLOT_TYPE" + slot, -1);
   }

   public boolean isSosActive() {
      return this.sosActive;
   }

   public void setEmergencyExceptionStartTime(long time) {
      this.emergencyExceptionStartTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_EMERGENCY_EXCEPTION_START_TIME", time);
   }

   public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
   }

   /**
    * Keyed by path. Unlike getCachedImage, the default image is not cached, so a path that fails
    * to decode is tried again on every call.
    */
   public Bitmap getCachedPicture(String path, boolean small) {
      Bitmap bitmap = (Bitmap) this.pictureCache.get(path);
      if (bitmap == null) {
         try {
            bitmap = MediaUtil.decodeBitmapWithOrientation(path);
         } catch (Exception e) {
            bitmap = null;
         }

         if (bitmap != null) {
            this.pictureCache.put(path, bitmap);
         } else {
            // Decode exceptions were swallowed above, so a missing or broken file ends here.
            bitmap = BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.chat_default_image);
         }
      }

      return bitmap;
   }

   public int getDisplayMode() {
      return this.displayMode;
   }

   public Integer getWidgetIdForChannel(ProPttChannel channel) {
      return this.getIntPref("KEY_WIDGET_ONE_ID" + channel.getChannelId(), -1) == -1 ? null : this.getIntPref("KEY_WIDGET_ONE_ID" + channel.getChannelId(), -1);
   }

   public boolean isChannelsLoaded() {
      return this.channelsLoaded;
   }

   public void setEmergencyStartTime(long time) {
      this.emergencyStartTime = time;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.putLongPref("KEY_EMERGENCY_START_TIME", time);
   }

   public void setDisplayMode(int displayMode) {
      this.displayMode = displayMode;
   }

   public Map getUserMap() {
      return this.userMap;
   }

   /**
    * Returns the value stored by setScreenMode.
    */
   public int getNotificationId() {
      return this.screenMode;
   }

   public Integer getWidgetOneSlotType(int slot) {
      return this.getIntPref("KEY_WIDGET_ONE_SLOT_TYPE" + slot, -1) == -1 ? null : this.getIntPref("KEY_WIDGET_ONE_SLOT_TYPE" + slot, -1);
   }

   public boolean isStoreVersionSet() {
      this.storeVersion = this.getBooleanPref("KEY_STORE_VERSION", false);
      return this.storeVersion;
   }

   public void setChannelSoundEnabled(boolean channelSoundEnabled) {
      this.channelSoundEnabled = channelSoundEnabled;
   }

   public void setScreenMode(int screenMode) {
      this.screenMode = screenMode;
   }

   public String getPhoneNumber() {
      return this.phoneNumber;
   }

   /**
    * Returns the value stored by setHeadsetMode.
    */
   public int getLastPttState() {
      return this.headsetMode;
   }

   public Integer getWidgetIdForSlot(int slot) {
      return this.getIntPref("KEY_WIDGET_ID" + slot, -1) == -1 ? null : this.getIntPref("KEY_WIDGET_ID" + slot, -1);
   }

   public boolean isLockScreenMode() {
      return this.lockScreenMode;
   }

   public void setSosSending(boolean sosSending) {
      this.sosSending = sosSending;
   }

   public void setHeadsetMode(int headsetMode) {
      this.headsetMode = headsetMode;
   }

   /**
    * Same as initInstance: builds the singleton on the first call and ignores the context
    * afterwards.
    */
   public static PTTRepository2 getInstance(Context context) {
      return initInstance(context);
   }

   /**
    * The user who holds the floor right now. getActiveUser and getD1 read the same value.
    */
   public FileNode getCurrentSpeaker() {
      return this.currentSpeaker;
   }

   public FileNode getActiveUser() {
      return this.currentSpeaker;
   }

   public FileNode getD1() {
      return this.currentSpeaker;
   }

   /**
    * Both this and getLastPttUser return currentFileNode, the same node getLastPtt returns.
    */
   public FileNode getLastPttRecord() {
      return this.getLastPtt();
   }

   public FileNode getLastPttUser() {
      return this.getLastPtt();
   }

   /**
    * The last PTT of one channel.
    */
   public FileNode getChannelStateOf(ProPttChannel channel) {
      return this.getFileNode(channel);
   }

   /**
    * The screens' current channel is the one in front, in the selected slot.
    */
   public ProPttChannel getCurrentChannel() {
      return this.foregroundChannel;
   }

   /**
    * Channels keyed by channel id, the same array getChannels returns.
    */
   public SparseArray<ProPttChannel> getChannelsById() {
      return this.getChannels();
   }

   /**
    * Same array as getChannels and getChannelsById.
    */
   public SparseArray<ProPttChannel> getSparseB() {
      return this.getChannels();
   }

   /**
    * Same array as getChannelsBySlot.
    */
   public SparseArray getSlots() {
      return this.getChannelsBySlot();
   }

   /**
    * Delegates, so the type-based copy into the "last" fields happens here too.
    */
   public void setForegroundChannelValue(ProPttChannel channel) {
      this.setForegroundChannel(channel);
   }

   // The ongoing notification's values, remembered so it can be rebuilt.
   public int getBadge() {
      return this.badgeCount;
   }

   public void setBadgeCount(int badgeCount) {
      this.badgeCount = badgeCount;
   }

   public int getNotificationFlag() {
      return this.notificationFlags;
   }

   /**
    * Stores the value read back by getNotificationFlag.
    */
   public void setGridMode(int flags) {
      this.notificationFlags = flags;
   }

   /**
    * Records that the service was started with startForegroundService, so it has to call
    * startForeground. The other three setters record the same thing.
    */
   public void setForegroundServiceRequested(boolean requested) {
      this.setForegroundServiceStarted(requested);
   }

   public void setForegroundStarted(boolean started) {
      this.setForegroundServiceStarted(started);
   }

   public void setFlagG2(boolean started) {
      this.setForegroundServiceStarted(started);
   }

   // Video encoder values of the direct quality setting, loaded by updateVideoQuality.
   public int getPendingCount() {
      // Returns the level 0 to 5 that updateVideoQuality set, 4 for DIRECT_SETTING.
      return this.getVideoQualityLevel();
   }

   public int getCustomWidth() {
      return this.getVideoWidth();
   }

   public int getCustomHeight() {
      return this.getVideoHeight();
   }

   public int getCustomBitRate() {
      return this.getVideoBitrate();
   }

   public int getCustomFrameRate() {
      return this.getVideoFrameRate();
   }

   public int getCustomKeyFrameRate() {
      return this.getVideoIFrameInterval();
   }

   /**
    * Camera mode: the media profile comes from the video quality setting while it is on.
    */
   public boolean isMediaProfileFixed() {
      return this.isVideoMode();
   }

   /**
    * Only switches the flag; the media profile changes when updateMediaProfile runs next.
    */
   public void setMediaProfileFixed(boolean videoMode) {
      this.setVideoMode(videoMode);
   }

   /**
    * isC0Flag, setC0 and setC0Value all read or write the video mode flag.
    */
   public boolean isC0Flag() {
      return this.isVideoMode();
   }

   public void setC0(boolean videoMode) {
      this.setVideoMode(videoMode);
   }

   public void setC0Value(boolean videoMode) {
      this.setVideoMode(videoMode);
   }

   /**
    * Downloads keyed by file channel id.
    */
   public SparseArray getDownloadTransfers() {
      return this.fileTransfers;
   }

   /**
    * Same array as getDownloadTransfers.
    */
   public SparseArray getSparseP() {
      return this.fileTransfers;
   }

   /**
    * Uploads keyed by message time.
    */
   public Map getUploadTransfers() {
      return this.uploadTransfers;
   }

   /**
    * Transfer state of each chat file message, keyed by message time. It outlives the chat rows.
    */
   public Map getTransferStates() {
      return this.transferStates;
   }

   /**
    * This and getDownloadedSizes return live maps, so callers see and make changes in place.
    */
   public Map getUploadedSizes() {
      return this.uploadedSizes;
   }

   public Map getDownloadedSizes() {
      return this.downloadedSizes;
   }

   /**
    * Delegates to getCachedImage, so an unknown user gets the default drawable and that default is
    * cached under the id.
    */
   public Bitmap getProfileBitmap(String userId, boolean small) {
      return this.getCachedImage(userId, small);
   }

   public int getProfileImageState() {
      return this.profileImageState;
   }

   public Map getFriendMap() {
      return this.friendMap;
   }

   /**
    * One-to-one channels keyed by the other user's id. getMapE and getUserChannelMap return the
    * same map.
    */
   public Map<String, ProPttChannel> getPrivateChannelMap() {
      return this.privateChannels;
   }

   public Map<String, ProPttChannel> getMapE() {
      return this.privateChannels;
   }

   public Map<String, ProPttChannel> getUserChannelMap() {
      return this.privateChannels;
   }

   /**
    * One-to-one chats keyed by the other user's id.
    */
   public Map<String, OneToOneChat> getOneToOneChats() {
      return this.oneToOneChats;
   }

   /**
    * Same map as getOneToOneChats.
    */
   public Map<String, OneToOneChat> getMapF0() {
      return this.oneToOneChats;
   }

   /**
    * Same map as getRemoteSessions.
    */
   public Map<String, RemotePttSession> getMapI() {
      return this.getRemoteSessions();
   }

   /**
    * Server feature flags, for example "M01"; a value of "1" means set.
    */
   public Map<String, String> getFeatureFlagMap() {
      return this.featureFlags;
   }

   /**
    * Server-supplied labels, for example "R24" for the GO button.
    */
   public Map<String, String> getResourceMap() {
      return this.resourceMap;
   }

   public List getBeaconList() {
      return this.beaconList;
   }

   public int getLockIndex() {
      return this.lockIndex;
   }

   /**
    * Returns the same enum constant as getSosSoundType.
    */
   public AlertSound getSosSoundTypeCopy() {
      return this.getSosSoundType();
   }

   public boolean isFullWidget() {
      return this.fullWidget;
   }

   public void setFullWidget(boolean fullWidget) {
      this.fullWidget = fullWidget;
   }

   public boolean isAwakeUserEnabled() {
      return this.awakeUserEnabled;
   }

   public boolean isChatEnabled() {
      return this.chatEnabled;
   }

   /**
    * Whether the FullHD, HD and Highest audio qualities are offered.
    */
   public boolean isF1() {
      return this.highAudioQualityAvailable;
   }

   /**
    * Whether the MicroNB audio quality is offered.
    */
   public boolean isG1() {
      return this.microAudioQualityAvailable;
   }

   /**
    * Whether the H.265 setting can be changed.
    */
   public boolean isH1() {
      return this.h265Available;
   }

   public boolean isPttLockAvailable() {
      return this.pttLockAvailable;
   }

   public boolean isVideoReshareEnabled() {
      return this.videoReshareEnabled;
   }

   public boolean isUseByteBitrate() {
      return this.useByteBitrate;
   }

   public boolean isSilentModePlaybackEnabled() {
      return this.silentModePlaybackEnabled;
   }

   /**
    * Reads the PttPreferences setting on each call.
    */
   public boolean isHardwareDecoderEnabled() {
      return this.settings.isHardwareAcceleration();
   }

   /**
    * The inverse of isSoundEnabled.
    */
   public boolean isSoundMuted() {
      return !this.soundEnabled;
   }

   /**
    * A PTT is being sent or received.
    */
   public boolean isBusy() {
      return this.sending || this.receiving;
   }

   /**
    * Reads screenLocked, which starts false.
    */
   public boolean isPttBlocked() {
      return this.screenLocked;
   }

   /**
    * Same flag as isEmergencyActive.
    */
   public boolean isEmergencyPending() {
      return this.isEmergencyActive();
   }

   /**
    * A phone call is in progress; no lock is requested meanwhile.
    */
   public boolean isS0() {
      return this.isCallActive();
   }

   /**
    * With a headset connected the speaker is not switched on for a lock.
    */
   public boolean isFlagR() {
      return this.isHeadsetConnected();
   }

   /**
    * setD0 and setD0Flag both set the speaker flag through setSpeakerOn.
    */
   public void setD0(boolean speakerOn) {
      this.setSpeakerOn(speakerOn);
   }

   public void setD0Flag(boolean speakerOn) {
      this.setSpeakerOn(speakerOn);
   }

   /**
    * Sets the sending flag read by isSending and isBusy.
    */
   public void setA0(boolean sending) {
      this.setSending(sending);
   }

   /**
    * setG0 stores autoLockRequested and setH0 stores unsubscribeChecked.
    */
   public void setG0(boolean auto) {
      this.autoLockRequested = auto;
   }

   public void setH0(boolean checked) {
      this.unsubscribeChecked = checked;
   }

   /**
    * Kept with the pending channel while the microphone is released for its lock.
    */
   public void setQ0(int lockForTalker) {
      this.pendingLockForTalker = lockForTalker;
   }

   /**
    * Stores the reading flag as given.
    */
   public void setReading(boolean reading) {
      this.reading = reading;
   }

   /**
    * True when the device can scan for beacons or Wi-Fi access points.
    */
   public boolean isScanAvailable() {
      PackageManager manager = this.appContext.getPackageManager();
      return manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || manager.hasSystemFeature(PackageManager.FEATURE_WIFI);
   }

   /**
    * Video channel controllers keyed by PTT channel id (device mode).
    */
   public SparseArray getVideoControllers() {
      return this.videoControllers;
   }

   /**
    * Video channel controllers shared by members (member mode), read instead of
    * getVideoControllers while isMemberMode is set.
    */
   public SparseArray getSharedMemberVideoChannels() {
      return this.sharedMemberVideoChannels;
   }

   public boolean isMemberMode() {
      return this.memberMode;
   }

   /**
    * Takes video and audio focus from every controller, so a controller that is given focus next
    * is the only subscribed stream.
    */
   public void cancelVideoSubscription() {
      for (int i = 0; i < this.videoControllers.size(); ++i) {
         VideoChannelController controller = (VideoChannelController) this.videoControllers.valueAt(i);
         if (controller != null) {
            controller.setEnablePlayVideo(false);
            controller.setForeground(false);
         }
      }
   }

   /**
    * Organizations (Group2) keyed by group id. First-level ones have parent id 0.
    */
   public SparseArray getOrganizations() {
      return this.organizations;
   }

   /**
    * A new list of all channels, in channel id order.
    */
   public ArrayList getChannelList() {
      ArrayList list = new ArrayList();

      for (int i = 0; i < this.channels.size(); ++i) {
         list.add(this.channels.valueAt(i));
      }

      return list;
   }

   /**
    * Unread PTT history count over all channels. Unlike getTotalBadgeCount, chat unread counts
    * are left out.
    */
   public int getPTTBadgeCount() {
      int count = 0;

      for (int i = 0; i < this.channels.size(); ++i) {
         count += this.channels.valueAt(i).getPttBadgeCount();
      }

      return count;
   }

   /**
    * Paired Bluetooth devices, or an empty set when the device has no Bluetooth adapter.
    */
   public Set getBluetoothDevices() {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      return adapter != null ? adapter.getBondedDevices() : new HashSet();
   }

   /**
    * Whether the proximity sensor listener is registered.
    */
   public boolean isProximityEnabled() {
      return this.proximityActive;
   }

   /**
    * Backs isProximityEnabled.
    */
   public void setProximityActive(boolean proximityActive) {
      this.proximityActive = proximityActive;
   }

   /**
    * Returns the value stored by setLockInfoMode.
    */
   public int getLockCode() {
      return this.lockInfoMode;
   }

   public void setLockInfoMode(int lockInfoMode) {
      this.lockInfoMode = lockInfoMode;
   }

   public boolean isRecording() {
      return this.recording;
   }

   public void setRecording(boolean recording) {
      this.recording = recording;
   }

   /**
    * A negative result means the last recording could not be saved; -1 also means none.
    */
   public int getRecordResult() {
      return this.recordResult;
   }

   public void setRecordResult(int recordResult) {
      this.recordResult = recordResult;
   }

   /**
    * Clears the recording state a new share starts from, the same reset a stopped stream gets.
    */
   public void resetVideoState() {
      this.recording = false;
      this.recordResult = -1;
   }

   public void setVideoPreparing(boolean videoPreparing) {
      this.videoPreparing = videoPreparing;
   }

   /**
    * A video share can start while no other one is being prepared.
    */
   public boolean canStartVideoShare() {
      return !this.videoPreparing;
   }

   /**
    * The measured audio sample rate, or 0 when there is no measurement yet.
    */
   public float getActualSampleRate() {
      return this.actualSampleRate;
   }

   /**
    * Stores the value read back by getActualSampleRate.
    */
   public void setAudioLevel(float actualSampleRate) {
      this.actualSampleRate = actualSampleRate;
   }

   public int getMediaState() {
      return this.mediaState;
   }

   public void setMediaState(int mediaState) {
      this.mediaState = mediaState;
   }

   public boolean isAutoScale() {
      return this.autoScale;
   }

   public void setAutoScale(boolean autoScale) {
      this.autoScale = autoScale;
   }

   public boolean isExceptMe() {
      return this.exceptMe;
   }

   public void setExceptMe(boolean exceptMe) {
      this.exceptMe = exceptMe;
   }

   /**
    * True once the upgrade check is done, so the upgrade dialog is not shown again.
    */
   public boolean isUpgradeChecked() {
      return this.updateChecked;
   }

   /**
    * Stores the flag read back by isUpgradeChecked.
    */
   public void setFlagE(boolean updateChecked) {
      this.updateChecked = updateChecked;
   }

   /**
    * True until the installer has been checked once in this process.
    */
   public boolean isInstallerCheckPending() {
      return this.installerCheckPending;
   }

   public void setInstallerCheckPending(boolean installerCheckPending) {
      this.installerCheckPending = installerCheckPending;
   }

   public void setFileUploading(boolean fileUploading) {
      this.fileUploading = fileUploading;
   }

   public void setScrolledToBottom(boolean scrolledToBottom) {
      this.scrolledToBottom = scrolledToBottom;
   }

   public void setMediaControlRequested(boolean mediaControlRequested) {
      this.mediaControlRequested = mediaControlRequested;
   }

   public void setLocationSendingInterval(int locationSendingInterval) {
      this.locationSendingInterval = locationSendingInterval;
   }

   public boolean isDrawerLocked() {
      return this.drawerLocked;
   }

   public boolean isNavigationLocked() {
      return this.navigationLocked;
   }

   public boolean isPendingAction() {
      return this.pendingAction;
   }

   public boolean isReplayBlocked() {
      return this.replayBlocked;
   }

   public boolean isVideoShareBlocked() {
      return this.videoShareBlocked;
   }

   public boolean isPttLocked() {
      return this.pttLocked;
   }

   public boolean isPttDisabled() {
      return this.pttDisabled;
   }

   public boolean isSpeakerPhoneLocked() {
      return this.speakerPhoneLocked;
   }

   public boolean isBluetoothKeyEnabled() {
      return this.bluetoothKeyEnabled;
   }

   public boolean isDescriptionRequired() {
      return this.descriptionRequired;
   }

   public boolean isFileSendEnabled() {
      return this.fileSendEnabled;
   }

   public boolean isPictureSendEnabled() {
      return this.pictureSendEnabled;
   }

   public boolean isLocationSendEnabled() {
      return this.locationSendEnabled;
   }

   public boolean isForcedUnsubscribeEnabled() {
      return this.forcedUnsubscribeEnabled;
   }

   /**
    * Multi-channel push (the multi push and toggle buttons) is offered.
    */
   public boolean isMultiChannelEnabled() {
      return this.multiChannelEnabled;
   }

   public boolean isOfflineMode() {
      return this.offlineMode;
   }

   public boolean isPasswordExpired() {
      return this.passwordExpired;
   }

   public boolean isPresenceEnabled() {
      return this.presenceEnabled;
   }

   public boolean isPresenterMode() {
      return this.presenterMode;
   }

   public boolean isScreenSyncEnabled() {
      return this.screenSyncEnabled;
   }

   /**
    * Whether a running recording may be interrupted by a new video share.
    */
   public boolean isVideoInterruptAllowed() {
      return this.videoInterruptAllowed;
   }

   public boolean isVideoShareEnabled() {
      return this.videoShareEnabled;
   }

   /**
    * Empty when no map server is set, and the map screens then use Google Maps.
    */
   public String getMapServerUrl() {
      return this.mapServerUrl;
   }

   /**
    * The server's option numbers, comma-separated; null until the server sends them.
    */
   public String getServerOptions() {
      return this.serverOptions;
   }

   /**
    * Dark mode is the dark theme loaded from KEY_THEME.
    */
   public boolean isDarkModeEnabled() {
      return this.theme == Theme.DarkTheme;
   }

   public interface Listener {
   }

   /**
    * Channel colors are saved by ordinal under the KEY_USER_MODE_NORMAL_CHANNEL and
    * KEY_USER_MODE_ONE_TO_ONE_CHANNEL keys, so the constants must keep their order.
    */
   public static enum ChannelColor {
      Blue,
      Orange,
      Yellow,
      Green,
      Purple,
      Pink,
      Black;

      private int code;

      ChannelColor() {
         code = code;
      }

      /**
       * Linear scan over the constants; an ordinal with no match, such as 7 or -1, returns null.
       */
      public static PTTRepository2.ChannelColor fromOrdinal(int ordinal) {
         for (PTTRepository2.ChannelColor color : values()) {
            if (color.ordinal() == ordinal) {
               return color;
            }
         }

         return null;
      }
   }

   /**
    * Saved by ordinal under the SOS, SOS send and alert sound keys, so order matters. Names
    * overlap LockSound but positions differ: CopyThat is 7 here and 5 there, so stored values
    * cannot be moved between the two enums.
    */
   public static enum AlertSound {
      DefaultSOS,
      DefaultAlert,
      DefaultSend,
      DefaultReceive,
      BreakSuddenly,
      BreakSuddenlyHigh,
      BreakSuddenlyLow,
      CopyThat,
      CopyThatHigh,
      CopyThatLow,
      GentleSignal,
      GentleSignalHigh,
      GentleSignalLow,
      OffRoadRadio,
      OffRoadRadioHigh,
      OffRoadRadioLow,
      PoliceOnPatrol,
      PoliceOnPatrolHigh,
      PoliceOnPatrolLow,
      RingCheck,
      RingCheckHigh,
      RingCheckLow,
      RogerThat,
      RogerThatHigh,
      RogerThatLow,
      DefaultEnd,
      EndSignal,
      EndSignalHigh,
      EndSignalLow,
      HighBeep,
      HighBeepHigh,
      HighBeepLow,
      MidBeep,
      MidBeepHigh,
      MidBeepLow,
      DefaultSendCustom,
      DefaultReceiveCustom,
      DefaultEndCustom,
      DefaultSOSSendCustom,
      DefaultSOSCustom,
      DefaultAlertCustom
   }

   /**
    * Saved by ordinal under the send, receive, end and one-to-one lock sound keys; inserting a
    * constant shifts every saved value after it.
    */
   public static enum LockSound {
      DefaultSend,
      DefaultReceive,
      BreakSuddenly,
      BreakSuddenlyHigh,
      BreakSuddenlyLow,
      CopyThat,
      CopyThatHigh,
      CopyThatLow,
      GentleSignal,
      GentleSignalHigh,
      GentleSignalLow,
      OffRoadRadio,
      OffRoadRadioHigh,
      OffRoadRadioLow,
      PoliceOnPatrol,
      PoliceOnPatrolHigh,
      PoliceOnPatrolLow,
      RingCheck,
      RingCheckHigh,
      RingCheckLow,
      RogerThat,
      RogerThatHigh,
      RogerThatLow,
      DefaultEnd,
      EndSignal,
      EndSignalHigh,
      EndSignalLow,
      HighBeep,
      HighBeepHigh,
      HighBeepLow,
      MidBeep,
      MidBeepHigh,
      MidBeepLow,
      DefaultSendCustom,
      DefaultReceiveCustom,
      DefaultEndCustom
   }

   /**
    * Saved by ordinal under KEY_THEME, so LightTheme is 0 and DarkTheme is 1.
    */
   public static enum Theme {
      LightTheme,
      DarkTheme;

      private int code;

      Theme() {
         code = code;
      }

      /**
       * Same lookup as ChannelColor.fromOrdinal: null for any ordinal other than 0 or 1.
       */
      public static PTTRepository2.Theme fromOrdinal(int ordinal) {
         for (PTTRepository2.Theme theme : values()) {
            if (theme.ordinal() == ordinal) {
               return theme;
            }
         }

         return null;
      }
   }
}
