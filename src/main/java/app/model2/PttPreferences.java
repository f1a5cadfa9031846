/*
 * Keeps the app's per-account settings in one SharedPreferences file and mirrors most of them in
 * fields. Each stored key is the current account ID, myID, followed by a fixed key name.
 * loadAllPreferences takes myID from the session repository and refills every field from storage.
 * Each setter updates its field and then commits the new value synchronously. A few getters read
 * storage on every call instead of a field, so they follow myID even before a load. Enums are
 * saved as ordinals and read back through fromOrdinal, and UVC settings use 100/200/300 codes.
 * Slot status and logo data are stored as encoded text, and many methods are aliases that share
 * another method's key.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One shared instance holds the settings of the account named by myID. The fields are a cache that
 * changes only through loadAllPreferences or a setter. A value written to storage any other way
 * shows in a field-backed getter only after the next load.
 */
public class PttPreferences {
    /**
     * Set once by getInstance and never cleared, so the instance and the context it keeps live as
     * long as the process.
     */
    private static PttPreferences instance;
    /**
     * Log tag passed to DLog.log. It plays no part in any storage key.
     */
    private final String prefsTag = "PTTPreferences";
    /**
     * Prefix for every per-user key, so changing it changes which stored values are visible.
     */
    private String myID = ""; // 현재 로그인 된 계정
    /**
     * Name of the single SharedPreferences file that every read and write opens. All accounts
     * share this file and are kept apart only by the myID prefix on each key.
     */
    private final String prefsName = "ProPTTPreferences";
    /**
     * The first caller's context. Every storage access, and the package-name check in
     * loadAllPreferences, goes through it.
     */
    private Context context;
    /**
     * Public so other code can build the same key. The ForUser methods prefix it with an explicit
     * user ID instead of myID.
     */
    public static final String KEY_PROVISION_SERVER_URI = "KEY_PROVISION_SERVER_URI";
    /**
     * Cached URI of the current session. setProvisionServerURIForUser also overwrites it,
     * whichever user it writes for.
     */
    private String provisionServerURI = "";
    /**
     * Each KEY_ constant is the suffix that follows myID in the stored key. The field beside it
     * caches the value, and its initializer is what a getter sees until loadAllPreferences
     * replaces it with the stored value or the load default.
     */
    private final static String KEY_AUTO_LOGIN = "KEY_AUTO_LOGIN";
    /**
     * isAutoLogin reads storage, not this field, so the field only records the last value set or
     * loaded.
     */
    private boolean autoLogin = true;
    private final static String KEY_SAVE_ID = "KEY_SAVE_ID";
    /**
     * Like autoLogin, this field is written, but isSaveId reads storage directly.
     */
    private boolean saveId = true;
    private static final String KEY_GO_TO_LOGIN = "KEY_GO_TO_LOGIN";
    private boolean goToLogin = true;
    private static final String KEY_USE_DISCONNECTION_SOUND = "KEY_USE_DISCONNECTION_SOUND";
    private boolean useDisconnectionSound = true;
    private static final String KEY_SENDS_IVOICE_VIDEO_PTT = "KEY_SENDS_IVOICE_VIDEO_PTT";
    private boolean sendsIvoiceVideoPtt = true;
    private static final String KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT =
            "KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT";
    private boolean sendsIvoiceVideoOneToOnePtt = true;
    private static final String KEY_END_IVOICE_VIDEO_PTT = "KEY_END_IVOICE_VIDEO_PTT";
    private boolean endIvoiceVideoPtt = true;
    private static final String KEY_USE_PTT_RECEIVE_LOCK_SOUND = "KEY_USE_PTT_RECEIVE_LOCK_SOUND";
    private boolean usePttReceiveLockSound = true;
    private static final String KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND =
            "KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND";
    private boolean useOneToOnePttReceiveLockSound = true;
    private static final String KEY_USE_SOS_SOUND_SETTING = "KEY_USE_SOS_SOUND_SETTING";
    private boolean useSosSound = true;
    private static final String KEY_USE_SOS_SEND_SOUND_SETTING = "KEY_USE_SOS_SEND_SOUND_SETTING";
    /**
     * One of the few sound flags that start off. The load uses the same false default.
     */
    private boolean useSosSendSound = false;
    private static final String KEY_USE_ALERT_SOUND_SETTING = "KEY_USE_ALERT_SOUND_SETTING";
    private boolean useAlertSound = true;
    private static final String KEY_SEARCHABLE_MYINFO = "KEY_SEARCHABLE_MYINFO";
    private boolean searchableMyInfo = false;
    private static final String KEY_NOT_RECEIVE_VOICE_VIDEO = "KEY_NOT_RECEIVE_VOICE_VIDEO";
    /**
     * Most notReceive flags default to true, both here and on load. notReceiveJoinChannel and
     * notReceiveOnlyVoice are the two that start false.
     */
    private boolean notReceiveVoiceVideo = true;
    private static final String KEY_NOT_RECEIVE_CHAT = "KEY_NOT_RECEIVE_CHAT";
    private boolean notReceiveChat = true;
    private static final String KEY_NOT_RECEIVE_SHARE_VIDEO = "KEY_NOT_RECEIVE_SHARE_VIDEO";
    private boolean notReceiveShareVideo = true;
    private static final String KEY_NOT_RECEIVE_JOIN_CHANNEL = "KEY_NOT_RECEIVE_JOIN_CHANNEL";
    private boolean notReceiveJoinChannel = false;
    private static final String KEY_USE_VIBRATION_AT_VOICEVIDEOPTT =
            "KEY_USE_VIBRATION_AT_VOICEVIDEOPTT";
    private boolean useVibrationAtVoiceVideoPtt = false;
    private static final String KEY_NOT_RECEIVE_REQUEST_CONNECT = "KEY_NOT_RECEIVE_REQUEST_CONNECT";
    private boolean notReceiveRequestConnect = true;
    /**
     * Key used by getLatestNoticeId and setLatestNoticeId. It has no link to the silenced field
     * declared next.
     */
    private static final String KEY_LATEST_NOTICE_ID = "KEY_LATEST_NOTICE_ID";
    private boolean silenced = true;
    private static final String KEY_NOT_RECEIVE_REQUEST_FRIENDS = "KEY_NOT_RECEIVE_REQUEST_FRIENDS";
    private boolean notReceiveRequestFriends = true;
    private static final String KEY_NOT_RECEIVE_INVITE_ME_TO_CHANNEL =
            "KEY_NOT_RECEIVE_INVITE_ME_TO_CHANNEL";
    private boolean notReceiveInviteToChannel = true;
    private static final String KEY_NOT_RECEIVE_SUBSCRIBE_CHANNEL =
            "KEY_NOT_RECEIVE_SUBSCRIBE_CHANNEL";
    private boolean notReceiveSubscribeChannel = true;
    private static final String KEY_NOT_BLUETOOTH_HEADSET = "KEY_NOT_BLUETOOTH_HEADSET";
    private boolean notBluetoothHeadset = false;
    private static final String KEY_NOT_BLUETOOTH_PTTBUTTON = "KEY_NOT_BLUETOOTH_PTTBUTTON";
    private boolean notBluetoothPttButton = false;
    private static final String KEY_SEND_LOCATION = "KEY_SEND_LOCATION";
    private boolean sendLocation = false;
    private static final String KEY_AUTO_ROTATE_SCREEN = "KEY_AUTO_ROTATE_SCREEN";
    private boolean autoRotateScreen = true;
    private static final String KEY_PTT_OPTION_LOCK = "KEY_PTT_OPTION_LOCK";
    private boolean pttOptionLock = false;
    private static final String KEY_MAN_DOWN = "KEY_MAN_DOWN";
    private boolean manDown = false;
    private static final String KEY_MAN_MOVEMENT = "KEY_MAN_MOVEMENT";
    private boolean manMovement = false;
    private static final String KEY_BATTERY_DETECTION = "KEY_BATTERY_DETECTION";
    private boolean batteryDetection = false;
    private static final String KEY_EMERGENCY_DETECTION_START_NOW =
            "KEY_EMERGENCY_DETECTION_START_NOW";
    private boolean emergencyDetectionStartNow = false;
    private static final String KEY_EMERGENCY_DETECTION_RESERVED_START =
            "KEY_EMERGENCY_DETECTION_RESERVED_START";
    private boolean emergencyDetectionReservedStart = false;
    private static final String KEY_EMERGENCY_DETECTION_NFC = "KEY_EMERGENCY_DETECTION_NFC";
    private boolean emergencyDetectionNfc = false;
    private static final String KEY_EMERGENCY_EXCEPTION = "KEY_EMERGENCY_EXCEPTION";
    private boolean emergencyException = false;
    private static final String KEY_LOCATION_NFC = "KEY_LOCATION_NFC";
    private boolean locationNfc = false;
    private static final String KEY_USE_USERINFO_POPUP = "KEY_USE_USERINFO_POPUP";
    private boolean useUserInfoPopup = true;
    private static final String KEY_ACTIVE_NFC = "KEY_ACTIVE_NFC";
    private boolean activeNfc = false;

    /**
     * Stored per account and loaded with the rest. A true value saved before exit is seen again
     * after a restart until setForceAppExit(false) runs.
     */
    private static final String KEY_FORCE_APP_EXIT = "KEY_FORCE_APP_EXIT";
    /**
     * Not read or written in this class.
     */
    private boolean reservedFlag = false;
    private boolean forceAppExitFlag = false;

    private static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    /**
     * Kept as text under the account prefix. After a login switch and reload, the new account's
     * token is loaded, or "" if that account never saved one.
     */
    private String pushToken = "";
    // 프로 입력 장치 키값 설정
    private static final String KEY_PUSH_BUTTON_TYPE = "KEY_PUSH_BUTTON_TYPE";
    /**
     * Enum fields are stored by ordinal. PRESS_AND_HOLD is ordinal 0, so an account with nothing
     * saved loads 0 and gets PRESS_AND_HOLD.
     */
    private PushButtonType pushButtonType = PushButtonType.PRESS_AND_HOLD;
    private static final String KEY_BLUETOOTH_BUTTON_TYPE = "KEY_BLUETOOTH_BUTTON_TYPE";
    private BluetoothButtonType bluetoothButtonType = BluetoothButtonType.AUTO;
    private static final String KEY_EXTERNAL_BUTTON_TYPE = "KEY_EXTERNAL_BUTTON_TYPE";
    private ExternalButtonType externalButtonType = ExternalButtonType.AUTO;
    private static final String KEY_PREVIOUS_CHANNEL_BUTTON_TYPE =
            "KEY_PREVIOUS_CHANNEL_BUTTON_TYPE";
    private PreviousChannelButtonType previousChannelButtonType =
            PreviousChannelButtonType.AUTO;
    private static final String KEY_NEXT_CHANNEL_BUTTON_TYPE = "KEY_NEXT_CHANNEL_BUTTON_TYPE";
    private NextChannelButtonType nextChannelButtonType = NextChannelButtonType.AUTO;
    private static final String KEY_SOS_EXTERNAL_BUTTON_TYPE = "KEY_SOS_EXTERNAL_BUTTON_TYPE";
    private SosButtonType sosExternalButtonType = SosButtonType.AUTO;
    private static final String KEY_LOCK_PASSWORD_TYPE = "KEY_LOCK_PASSWORD_TYPE";
    /**
     * Default ACCOUNT_PASSWORD, ordinal 0.
     */
    private LockPasswordType lockPasswordType = LockPasswordType.ACCOUNT_PASSWORD;
    private static final String KEY_CHANGE_CHANNEL_BUTTON_TYPE =
            "KEY_CHANGE_CHANNEL_BUTTON_TYPE";
    private ChangeChannelButtonType changeChannelButtonType = ChangeChannelButtonType.NONE;
    private static final String KEY_PLAY_MODE = "KEY_PLAY_MODE";
    private PlayMode playMode = PlayMode.VOIP;
    private static final String KEY_MIC_MODE = "KEY_MIC_MODE";
    private MicMode micMode = MicMode.MP3;
    private static final String CUSTOM_BUTTON_VALUE = "CUSTOM_BUTTON_VALUE";
    /**
     * For each custom key code, -1 is both the initializer and the load default. A value of -1
     * therefore means nothing has been stored for that button.
     */
    private int customButtonValue = -1;

    private static final String CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE =
            "CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE";
    private int customChannelPreviousButtonValue = -1;

    private static final String CUSTOM_CHANNEL_NEXT_BUTTON_VALUE =
            "CUSTOM_CHANNEL_NEXT_BUTTON_VALUE";
    private int customChannelNextButtonValue = -1;

    private static final String CUSTOM_SOS_BUTTON_VALUE = "CUSTOM_SOS_BUTTON_VALUE";
    private int customSosButtonValue = -1;

    private static final String KEY_CUSTOM_KEY_TARGET = "KEY_CUSTOM_KEY_TARGET";
    /**
     * 0 here and on load. getCustomKeyTarget gives what 0 and 1 select.
     */
    private int customKeyTarget = 0;

    // 일반 설정
    private static final String KEY_USE_H265 = "KEY_USE_H265";
    private boolean useH265 = false;
    private static final String KEY_AUDIO_QUALITY = "KEY_AUDIO_QUALITY";
    /**
     * Default QUALITY_MEDIUM, which is ordinal 4 of AudioQuality, the number written to storage.
     */
    private AudioQuality audioQuality = AudioQuality.QUALITY_MEDIUM;
    private static final String KEY_VOX_TYPE = "KEY_VOX_TYPE";
    private VoxType voxType = VoxType.VOX_OFF;
    private static final String KEY_VOX_SENSITIVITY = "KEY_VOX_SENSITIVITY";
    /**
     * The vox sensitivity and the amp values are plain ints with default 0. No range is enforced
     * on set or on load.
     */
    private int voxSensitivity = 0;
    private static final String KEY_MIC_AMP = "KEY_MIC_AMP";
    private int micAmp = 0;
    private static final String KEY_PLAY_AMP = "KEY_PLAY_AMP";
    private int playAmp = 0;
    private int sideAmp = 0;
    public static final String KEY_EMBEDDED_ROTATION_TYPE = "KEY_EMBEDDED_ROTATION_TYPE";
    /**
     * Public key. The default 4 is used both here and in loadAllPreferences.
     */
    private int embeddedRotationType = 4;
    public static final String KEY_ANDROID_ROTATION_TYPE = "KEY_ANDROID_ROTATION_TYPE";
    /**
     * Default 1, here and on load.
     */
    private int androidRotationType = 1;
    private static final String KEY_VOIP_VOLUME = "KEY_VOIP_VOLUME";
    /**
     * Both volumes default to 100, here and on load. The setters store any int as given.
     */
    private int voipVolume = 100;
    private static final String KEY_MP3_VOLUME = "KEY_MP3_VOLUME";
    private int mp3Volume = 100;
    private final static String KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE =
            "KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE";
    private int customPttButtonDetectionType = -1;
    private final static String KEY_LAST_OTA_CUSTOM_ID = "KEY_LAST_OTA_CUSTOM_ID";
    /**
     * The last OTA and device custom fields are written by their setters, but their getters read
     * storage under a longer key, not these fields.
     */
    private int lastOtaCustomId = 0;
    private final static String KEY_LAST_OTA_CUSTOM_CONTENT = "KEY_LAST_OTA_CUSTOM_CONTENT";
    private String lastOtaCustomContent = "";
    private final static String KEY_LAST_DEVICE_CUSTOM_ID = "KEY_LAST_DEVICE_CUSTOM_ID";
    private int lastDeviceCustomId = 0;
    private final static String KEY_LAST_DEVICE_CUSTOM_CONTENT = "KEY_LAST_DEVICE_CUSTOM_CONTENT";
    private String lastDeviceCustomContent = "";
    private static final String KEY_MAIN_FONT_TYPE = "KEY_MAIN_FONT_TYPE";
    /**
     * All four font types default to 1, here and on load.
     */
    private int mainFontType = 1;
    private static final String KEY_LIST_FONT_TYPE = "KEY_LIST_FONT_TYPE";
    private int listFontType = 1;
    private static final String KEY_PTT_FONT_TYPE = "KEY_PTT_FONT_TYPE";
    private int pttFontType = 1;
    private static final String KEY_CHAT_FONT_TYPE = "KEY_CHAT_FONT_TYPE";
    private int chatFontType = 1;

    private static final String KEY_VIDEO_QUALITY = "KEY_VIDEO_QUALITY";
    /**
     * Default QUALITY_LOW, ordinal 2 of VideoQuality.
     */
    private VideoQuality videoQuality = VideoQuality.QUALITY_LOW;
    private static final String KEY_NOT_RECEIVE_ONLY_VOICE = "KEY_NOT_RECEIVE_ONLY_VOICE";
    private boolean notReceiveOnlyVoice = false;
    private static final String KEY_USB_DEVICE_BUTTON_TYPE = "KEY_USB_DEVICE_BUTTON_TYPE";
    /**
     * Default DISABLE, ordinal 0.
     */
    private UsbDeviceButtonType usbDeviceButtonType = UsbDeviceButtonType.DISABLE;

    // videoshare 관련
    private static final String KEY_VIDEO_SHARE_QUALITY = "KEY_VIDEO_SHARE_QUALITY";
    /**
     * Default QUALITY_MEDIUM, ordinal 3 of VideoShareQuality. AudioQuality gives the same name
     * ordinal 4.
     */
    private VideoShareQuality videoShareQuality = VideoShareQuality.QUALITY_MEDIUM;
    public static final String KEY_VIDEO_SHARE_AUTO_RECORDING =
            "KEY_VIDEO_SHARE_AUTO_RECORDING";
    private boolean videoShareAutoRecording = false;

    public static final String KEY_LOCATION_SENSITIVITY = "KEY_LOCATION_SENSITIVITY";
    /**
     * Default LOW, ordinal 2. LocationTransferCycle and ManMovementType below both default to
     * ordinal 0.
     */
    private LocationSensitivity locationSensitivity = LocationSensitivity.LOW;
    public static final String KEY_LOCATION_TRANSFER_CYCLE = "KEY_LOCATION_TRANSFER_CYCLE";
    private LocationTransferCycle locationTransferCycle = LocationTransferCycle.Basics;
    public static final String KEY_MAN_MOVEMENT_TYPE = "KEY_MAN_MOVEMENT_TYPE";
    private ManMovementType manMovementType = ManMovementType.GENERAL_SETTING;
    private static final String KEY_BITERATE = "KEY_BITERATE";
    /**
     * The encoder values are kept as text and nothing here parses them, so a non-numeric string is
     * stored and returned as is.
     */
    private String bitrate = "1024";
    private static final String KEY_FRAME_RATE = "KEY_FRAME_RATE";
    private String frameRate = "15";
    private static final String KEY_KEY_FRAME_RATE = "KEY_KEY_FRAME_RATE";
    private String keyFrameRate = "1";
    private static final String KEY_UVC_IMAGEFORMAT = "KEY_UVC_IMAGEFORMAT";
    /**
     * The UVC format and resolution are stored as 100/200/300 codes, not as ordinals.
     */
    private UvcImageFormat uvcImageFormat = UvcImageFormat.AUTO_DETECT;
    private static final String KEY_UVC_RESOLUTION = "KEY_UVC_RESOLUTION";
    private UvcResolution uvcResolution = UvcResolution.AUTO_DETECT;
    private static final String KEY_UVC_WIDTH = "KEY_UVC_WIDTH";
    /**
     * Both UVC width and height are 0, here and on load.
     */
    private int uvcWidth = 0;
    private static final String KEY_UVC_HEIGHT = "KEY_UVC_HEIGHT";
    private int uvcHeight = 0;
    private static final String KEY_RESOLUTION = "KEY_RESOLUTION";
    /**
     * Null until loadAllPreferences, which gives "1280,720" when nothing is stored.
     */
    private String resolution;
    private static final String KEY_USB_CAMERA_DEVICE = "KEY_USB_CAMERA_DEVICE";
    /**
     * Starts null but becomes "" after a load with nothing stored, so callers can see either
     * value.
     */
    private String usbCameraDevice = null;
    private static final String KEY_BLUETOOTH_BUTTON_NAME = "KEY_BLUETOOTH_BUTTON_NAME";
    private String bluetoothButtonName = "";
    private static final String KEY_BLUETOOTH_BUTTON_ID = "KEY_BLUETOOTH_BUTTON_ID";
    private String bluetoothButtonId = "";
    private static final String KEY_LM_VALUE = "KEY_LM_VALUE";
    private String lmValue = "";
    private static final String KEY_UPGRADE_VERSION = "KEY_UPGRADE_VERSION";
    private String upgradeVersion = "";
    /**
     * Public key with no cached field. Its getter and setter go straight to storage.
     */
    public static final String KEY_WAITING_FOR_EMAIL_VERIFICATION =
            "KEY_WAITING_FOR_EMAIL_VERIFICATION";
    /**
     * These two keys also have no field and are read from storage on every call.
     */
    private static final String KEY_SEND_LOCATION_OFF_EXPERIENCE =
            "KEY_SEND_LOCATION_OFF_EXPERIENCE";
    private static final String KEY_PHOTO_CHANGE_NUMBER = "KEY_PHOTO_CHANGE_NUMBER";

    private static final String KEY_HARDWARE_ACCELERATION = "KEY_HARDWARE_ACCELERATION";
    /**
     * True, here and on load.
     */
    private boolean hardwareAcceleration = true;
    private static final String KEY_USE_USB_CAMERA = "KEY_USE_USB_CAMERA";
    private boolean useUsbCamera = false;

    private static final String KEY_VIDEO_SHARE_BUTTON_VALUE = "KEY_VIDEO_SHARE_BUTTON_VALUE";
    private int videoShareButtonValue = -1;
    private static final String KEY_LAST_PTT_PLAY_BUTTON_VALUE =
            "KEY_LAST_PTT_PLAY_BUTTON_VALUE";
    private int lastPttPlayButtonValue = -1;
    private static final String KEY_LAST_PTT_PLAY_BUTTON_TYPE = "KEY_LAST_PTT_PLAY_BUTTON_TYPE";
    /**
     * Default OFF, ordinal 0.
     */
    private LastPttPlayButtonType lastPttPlayButtonType = LastPttPlayButtonType.OFF;
    private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING =
            "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING";
    private boolean useLastPttPlayWhenMediaPlaying = false;
    private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF =
            "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF";
    private boolean useLastPttPlayWhenScreenOff = false;
    private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON =
            "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON";
    private boolean useLastPttPlayWhenMediaPlayingCustom = false;
    private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON =
            "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON";
    private boolean useLastPttPlayWhenScreenOffCustom = false;
    private static final String KEY_USE_SCREEN_OFF_VIDEOSHARE = "KEY_USE_SCREEN_OFF_VIDEOSHARE";
    private boolean useScreenOffVideoShare = false;
    private static final String KEY_USE_TOUCH_SCREEN = "KEY_USE_TOUCH_SCREEN";
    /**
     * Defaults to true, like notificationPtt below.
     */
    private boolean useTouchScreen = true;
    private static final String KEY_IS_FLOATING_PTT = "KEY_IS_FLOATING_PTT";
    private boolean floatingPtt = false;
    private static final String KEY_IS_MAGNETIC = "KEY_IS_MAGNETIC";
    private boolean magnetic = false;
    private static final String KEY_IS_NOTIFICATION_PTT = "KEY_IS_NOTIFICATION_PTT";
    private boolean notificationPtt = true;
    private final static String KEY_IS_DISABLE_SCREEN_PTT = "KEY_IS_DISABLE_SCREEN_PTT";
    private boolean disableScreenPtt = false;
    private final static String KEY_READ_ALERT_MESSAGE = "KEY_READ_ALERT_MESSAGE";
    private boolean readAlertMessage = false;
    private final static String KEY_IS_USE_INTERCEPTION = "KEY_IS_USE_INTERCEPTION";
    private boolean useInterception = false;
    private final static String KEY_IS_USE_SOS_LONG_KEY = "KEY_IS_USE_SOS_LONG_KEY";
    private boolean sosLongKey = false;

    private static final String KEY_SHOW_CHANNEL_JOIN = "KEY_SHOW_CHANNEL_JOIN";
    private boolean showChannelJoin = false;
    private static final String KEY_SHOW_CHANNEL_NAME_ON_MAIN = "KEY_SHOW_CHANNEL_NAME_ON_MAIN";
    private boolean showChannelNameOnMain = false;
    private static final String KEY_ACTIVATE_SCREEN_ON_LOCK_SCREEN =
            "KEY_ACTIVATE_SCREEN_ON_LOCK_SCREEN";
    private boolean activateScreenOnLockScreen = false;
    private static final String KEY_SHOW_SPEAKER_PHONE_ICON = "KEY_SHOW_SPEAKER_PHONE_ICON";
    private boolean showSpeakerPhoneIcon = false;
    private static final String KEY_IS_BEACON_SUPPORT = "KEY_IS_BEACON_SUPPORT";
    private boolean beaconSupport = false;
    private static final String KEY_IS_WIFI_AP_SUPPORT = "KEY_IS_WIFI_AP_SUPPORT";
    private boolean wifiApSupport = false;
    private static final String KEY_IS_EXTERNAL_DEVICE_SUPPORT = "KEY_IS_EXTERNAL_DEVICE_SUPPORT";
    private boolean externalDeviceSupport = false;
    private static final String KEY_IS_SKIP_CONNECTED_CHANNEL = "KEY_IS_SKIP_CONNECTED_CHANNEL";
    /**
     * The initializer is false. The load default depends on the package name, as
     * loadAllPreferences explains.
     */
    private boolean skipConnectedChannel = false;
    private static final String KEY_IS_FLOATING_X = "KEY_IS_FLOATING_X";
    /**
     * The floating position stays at 0,0 until a setter or load changes it.
     */
    private int floatingX = 0;
    private static final String KEY_IS_FLOATING_Y = "KEY_IS_FLOATING_Y";
    private int floatingY = 0;
    private final static String KEY_USE_EARPHONE_VALUE = "KEY_USE_EARPHONE_VALUE";
    /**
     * Default DEFAULT_EARPHONE_TOGGLE, ordinal 0.
     */
    private EarphoneUseType useEarphoneType = EarphoneUseType.DEFAULT_EARPHONE_TOGGLE;
    private static final String KEY_USE_EARPHONE_WHEN_SCREEN_OFF =
            "KEY_USE_EARPHONE_WHEN_SCREEN_OFF";
    private boolean useEarphoneWhenScreenOff = true;
    private static final String KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON =
            "KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON";
    private boolean forceObtainEarphoneMediaButton = false;
    private static final String KEY_USE_SPECIFY_PREVIOUS_CHANNEL_BUTTON =
            "KEY_USE_SPECIFY_PREVIOUS_CHANNEL_BUTTON";
    private boolean useSpecifyPreviousChannelButton = false;
    private static final String KEY_USE_SPECIFY_NEXT_CHANNEL_BUTTON =
            "KEY_USE_SPECIFY_NEXT_CHANNEL_BUTTON";
    private boolean useSpecifyNextChannelButton = false;

    // 컨피그 추가분 세팅
    private static final String KEY_SAVE_PTT_HISTORY = "KEY_SAVE_PTT_HISTORY";
    /**
     * Keeping PTT history is on by default, and keeping sent PTTs is off.
     */
    private boolean savePttHistory = true;
    private static final String KEY_SAVE_SENDING_PTT_HISTORY = "KEY_SAVE_SENDING_PTT_HISTORY";
    private boolean saveSendingPttHistory = false;
    private static final String KEY_PTT_HISTORY_STORAGE_SIZE = "KEY_PTT_HISTORY_STORAGE_SIZE";
    /**
     * 100, here and on load. The setter stores any int.
     */
    private int pttHistoryStorageSize = 100;
    private static final String KEY_EMERGENCY_CHECK_TIME = "KEY_EMERGENCY_CHECK_TIME";
    /**
     * 60, here and on load.
     */
    private int emergencyCheckTime = 60;
    private static final String KEY_CHAT_SELECT_DELETION = "KEY_CHAT_SELECT_DELETION";
    /**
     * Empty here, but "0" after a load with nothing stored.
     */
    private String chatSelectDeletion = "";
    private static final String KEY_PTT_SELECT_DELETION = "KEY_PTT_SELECT_DELETION";
    private String pttSelectDeletion = "";
    private static final String KEY_CAPACITY_LIMIT_SIZE = "KEY_CAPACITY_LIMIT_SIZE";
    private int capacityLimitSize = 100;
    private static final String KEY_FILE_LIMIT_SIZE = "KEY_FILE_LIMIT_SIZE";
    /**
     * 100 MB here means 10^8 bytes.
     */
    private long fileLimitSize = 100000000L; // 기본 100MB

    private static final String KEY_SHOW_CHART_WHEN_PUSH_TO_TALK = "KEY_SHOW_CHART_WHEN_PUSH_TO_TALK";
    /**
     * On by default. Three alias getters return this same flag.
     */
    private boolean showChartWhenPushToTalk = true;
    private static final String KEY_APP_RESTART_AFTER_REBOOT = "KEY_APP_RESTART_AFTER_REBOOT";
    private boolean appRestartAfterReboot = true;
    private static final String KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK =
            "KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK";
    private boolean screenLockWhenPushToTalk = true;
    private static final String KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK =
            "KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK";
    private boolean foregroundAppWhenPushToTalk = false;

    private static final String KEY_BLUETOOTH_BATTERY_SAVE_MODE = "KEY_BLUETOOTH_BATTERY_SAVE_MODE";
    private boolean bluetoothBatterySaveMode = false;
    private static final String KEY_FAST_RETRY = "KEY_FAST_RETRY";
    /**
     * On by default. setAutoReconnect writes it too.
     */
    private boolean fastRetry = true;
    private static final String KEY_KIOSK_MODE = "KEY_KIOSK_MODE";
    private boolean kioskMode = false;
    private static final String KEY_USE_ONLY_TCP_ON_WIFI = "KEY_USE_ONLY_TCP_ON_WIFI";
    /**
     * Both TCP-only flags default to true.
     */
    private boolean useOnlyTcpOnWifi = true;
    private static final String KEY_USE_ONLY_TCP_ON_MOBILE = "KEY_USE_ONLY_TCP_ON_MOBILE";
    private boolean useOnlyTcpOnMobile = true;

    private static final String KEY_INPUT_DENOISER_ENABLED = "KEY_INPUT_DENOISER_ENABLED";
    private boolean inputDenoiserEnabled = false;
    private static final String KEY_OUTPUT_DENOISER_ENABLED = "KEY_OUTPUT_DENOISER_ENABLED";
    private boolean outputDenoiserEnabled = false;
    private static final String KEY_INPUT_LPF_ENABLED = "KEY_INPUT_LPF_ENABLED";
    private boolean inputLpfEnabled = false;
    private static final String KEY_OUTPUT_LPF_ENABLED = "KEY_OUTPUT_LPF_ENABLED";
    private boolean outputLpfEnabled = false;
    private static final String KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED =
            "KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED";
    /**
     * The only audio-processing flag that defaults to on.
     */
    private boolean outputSpeakerAutoOffEnabled = true;
    private static final String KEY_MIC_TO_SPEAKER_ENABLED = "KEY_MIC_TO_SPEAKER_ENABLED";
    private boolean micToSpeakerEnabled = false;

    private static final String KEY_NETWORK_LOGGING = "KEY_NETWORK_LOGGING";
    private boolean networkLogging = false;
    private final static String KEY_DEVELOPMENT_LOGGING = "KEY_DEVELOPMENT_LOGGING";
    private boolean developmentLogging = false;

    private final static String KEY_USE_MULTICAST = "KEY_USE_MULTICAST";
    private boolean useMulticast = false;

    // Camera 에서의 video ptt 설정 ( Front / Back )
    private static final String KEY_PTT_MODE = "KEY_PTT_MODE";
    /**
     * Default VOICE_PTT, ordinal 0.
     */
    private PttMode pttMode = PttMode.VOICE_PTT;
    private static final String KEY_VIDEO_PTT_CAMERA_TYPE = "KEY_VIDEO_PTT_CAMERA_TYPE";
    /**
     * Both camera fields use CameraType, but their defaults differ: FRONT_CAMERA (0) for video PTT
     * and BACK_CAMERA (1) for video share.
     */
    private CameraType videoPttCameraType = CameraType.FRONT_CAMERA;
    private static final String KEY_VIDEO_SHARE_CAMERA_TYPE = "KEY_VIDEO_SHARE_CAMERA_TYPE";
    private CameraType videoShareCameraType = CameraType.BACK_CAMERA;
    private boolean unusedFlag = false;

    // 메시지 삭제 설정 및 부재중 메세지 설정
    private static final String KEY_CHAT_DELETION_CYCLE = "KEY_CHAT_DELETION_CYCLE";
    /**
     * Deletion cycles and alarm times all default to 0.
     */
    private int chatDeletionCycle = 0;
    private static final String KEY_PTT_DELETION_CYCLE = "KEY_PTT_DELETION_CYCLE";
    private int pttDeletionCycle = 0;

    private static final String KEY_CHAT_ALARM_TIME = "KEY_CHAT_ALARM_TIME";
    private int chatAlarmTime = 0;
    private static final String KEY_PTT_ALARM_TIME = "KEY_PTT_ALARM_TIME";
    private int pttAlarmTime = 0;
    private static final String KEY_SUNDAY = "KEY_SUNDAY";
    /**
     * Every weekday flag defaults to true, here and on load.
     */
    private boolean sunday = true;
    private static final String KEY_MONDAY = "KEY_MONDAY";
    private boolean monday = true;
    private static final String KEY_TUESDAY = "KEY_TUESDAY";
    private boolean tuesday = true;
    private static final String KEY_WEDNESDAY = "KEY_WEDNESDAY";
    private boolean wednesday = true;
    private static final String KEY_THURSDAY = "KEY_THURSDAY";
    private boolean thursday = true;
    private static final String KEY_FRIDAY = "KEY_FRIDAY";
    private boolean friday = true;
    private static final String KEY_SATURDAY = "KEY_SATURDAY";
    private boolean saturday = true;

    private static final String KEY_SHOW_LOCATION_POPUP = "KEY_SHOW_LOCATION_POPUP";
    /**
     * Read and written through isLocationPermissionChecked and setLocationPermissionChecked.
     */
    private boolean showLocationPopup = false;

    private static final String KEY_SHOW_UPGRAGE_POPUP = "KEY_SHOW_UPGRAGE_POPUP";
    /**
     * The key text keeps its spelling. Changing it would hide every value already stored under it.
     */
    private boolean showUpgradePopup = true;

    private static final String KEY_FIX_VERTICAL_MODE = "KEY_FIX_VERTICAL_MODE";
    /**
     * True, here and on load.
     */
    private boolean fixVerticalMode = true;

    /**
     * Holds a string set. The field for it is declared after its accessors.
     */
    private static final String KEY_MY_FRIENDS_IDS = "KEY_MY_FRIENDS_IDS";

    private static final String KEY_AWAKE_CHANNEL_USER_DATA = "KEY_AWAKE_CHANNEL_USER_DATA";
    /**
     * Null until loaded, and "" after a load with nothing stored.
     */
    private String awakeChannelUserData;

    /**
     * Returns the set held in the field, not a copy. Changes made by the caller are not written to
     * storage until setFriendIds is called.
     */
    public Set getFriendIds() {
        return friendIds;
    }

    /**
     * Replaces the cached set and persists it. Keep passing String elements, since putStringSet
     * stores a set of strings.
     */
    public void setFriendIds(Set friendIds) {
        this.friendIds = friendIds;
        putUserStringSet(KEY_MY_FRIENDS_IDS, friendIds);
    }

    /**
     * Null until loadAllPreferences, which always assigns a new HashSet that is empty when nothing
     * is stored.
     */
    private Set friendIds;

    /**
     * The load default is "". The field is null until loadAllPreferences runs.
     */
    public String getAwakeChannelUserData() {
        return awakeChannelUserData;
    }

    public void setAwakeChannelUserData(String awakeChannelUserData) {
        this.awakeChannelUserData = awakeChannelUserData;
        // Writes under the current myID. A null value removes the key, so the next load gives "".
        putUserString(KEY_AWAKE_CHANNEL_USER_DATA, awakeChannelUserData);
    }

    /**
     * Key for the settings-lock password text.
     */
    private static final String KEY_USER_SETTING_PASSWORD = "KEY_USER_SETTING_PASSWORD";

    private String userSettingPassword;

    public String getUserSettingPassword() {
        return userSettingPassword;
    }

    /**
     * Stored as plain text under the per-user key. The load default is "".
     */
    public void setUserSettingPassword(String userSettingPassword) {
        this.userSettingPassword = userSettingPassword;
        putUserString(KEY_USER_SETTING_PASSWORD, userSettingPassword);
    }


    /////////////////////////////////////////////////////////////////

    private static final String KEY_LOGODATA = "KEY_LOGODATA";
    /**
     * The logo is kept as two per-account values: this int ID and the Base64 text stored under
     * KEY_LOGODATA.
     */
    private static final String KEY_LOGOID = "KEY_LOGOID";
    private int logoId = 0;
    /**
     * Cache refreshed by each getLogoBitmap call. It holds null when no logo is stored or the
     * bytes do not decode.
     */
    private Bitmap logoBitmap = null;

    /**
     * Stored as text, not as an int. Reading it with getUserInt would fail.
     */
    private static final String KEY_SELECTED_SLOT_TYPE = "KEY_SELECTED_SLOT_TYPE";
    /**
     * saveSlotStatus and setEmptySlotStatus map slot types 0 to 3 onto A, B, C and ONE_1. In this
     * class, ONE_2 and ONE_3 are only read, by getSavedSlotList.
     */
    private static final String KEY_SLOT_TYPE_A_STATUS_SAVE = "KEY_SLOT_TYPE_A_STATUS_SAVE";
    private static final String KEY_SLOT_TYPE_B_STATUS_SAVE = "KEY_SLOT_TYPE_B_STATUS_SAVE";
    private static final String KEY_SLOT_TYPE_C_STATUS_SAVE = "KEY_SLOT_TYPE_C_STATUS_SAVE";
    private static final String KEY_SLOT_TYPE_ONE_1_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_1_STATUS_SAVE";
    private static final String KEY_SLOT_TYPE_ONE_2_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_2_STATUS_SAVE";
    private static final String KEY_SLOT_TYPE_ONE_3_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_3_STATUS_SAVE";

    /**
     * Both keys get a per-channel suffix appended before the myID prefix is added.
     */
    private static final String KEY_CH_AMP = "KEY_CH_AMP";
    private static final String KEY_FOREGROUND_VOX = "KEY_FOREGROUND_VOX";

    /**
     * Field-backed, set by setLogoId and by loadAllPreferences.
     */
    public int getLogoId() {
        return logoId;
    }

    /**
     * Only getInstance calls this. It loads nothing, so until loadAllPreferences runs, myID is ""
     * and every field holds its initializer.
     */
    private PttPreferences(Context context) {
        this.context = context;
    }

    /**
     * Lazily created singleton. The first caller's context is kept for the life of the process,
     * and later context arguments are ignored.
     */
    public static PttPreferences getInstance(Context context) {
        if (instance == null)
            instance = new PttPreferences(context);
        return instance;
    }

    /**
     * Re-reads every persisted setting for the account held by the session repository. Call it
     * again after a login switch so the fields match the new myID prefix.
     */
    public void loadAllPreferences() {
        // The account ID is read from the session repository at this moment. If it is null,
        // concatenation builds keys that start with "null". If it is empty, the bare key names are
        // used.
        SessionRepository2 sessionRepo = PTTRepository2.initInstance(context).getSessionRepository();
        // myID must be set before any getUser* call below, because each key is built from it.
        this.myID = sessionRepo.userId;
        DLog.log(this.prefsTag, "PTTPreferences loadAllPreferences myID : " + myID);
        // Every getUser* default below matches its field initializer unless a comment says
        // otherwise.
        this.provisionServerURI = getUserString(KEY_PROVISION_SERVER_URI, "");

        // autoLogin and saveId are cached here, but isAutoLogin and isSaveId read storage again on
        // each call.
        this.autoLogin = getUserBoolean(KEY_AUTO_LOGIN, true);
        this.saveId = getUserBoolean(KEY_SAVE_ID, true);
        // Unlike autoLogin and saveId, goToLogin is returned from the field by isGoToLogin, so its
        // value follows this load.
        this.goToLogin = getUserBoolean(KEY_GO_TO_LOGIN, true);
        this.useDisconnectionSound = getUserBoolean(KEY_USE_DISCONNECTION_SOUND, true);
        this.sendsIvoiceVideoPtt = getUserBoolean(KEY_SENDS_IVOICE_VIDEO_PTT, true);
        this.sendsIvoiceVideoOneToOnePtt =
                getUserBoolean(KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT, true);
        this.endIvoiceVideoPtt = getUserBoolean(KEY_END_IVOICE_VIDEO_PTT, true);
        this.usePttReceiveLockSound = getUserBoolean(KEY_USE_PTT_RECEIVE_LOCK_SOUND, true);
        this.useOneToOnePttReceiveLockSound =
                getUserBoolean(KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND, true);
        this.useSosSound = getUserBoolean(KEY_USE_SOS_SOUND_SETTING, true);
        this.useSosSendSound = getUserBoolean(KEY_USE_SOS_SEND_SOUND_SETTING, false);
        this.useAlertSound = getUserBoolean(KEY_USE_ALERT_SOUND_SETTING, true);
        this.searchableMyInfo = getUserBoolean(KEY_SEARCHABLE_MYINFO, false);
        this.notReceiveVoiceVideo = getUserBoolean(KEY_NOT_RECEIVE_VOICE_VIDEO, true);
        this.notReceiveChat = getUserBoolean(KEY_NOT_RECEIVE_CHAT, true);
        this.notReceiveShareVideo = getUserBoolean(KEY_NOT_RECEIVE_SHARE_VIDEO, true);
        this.notReceiveJoinChannel = getUserBoolean(KEY_NOT_RECEIVE_JOIN_CHANNEL, false);
        this.useVibrationAtVoiceVideoPtt =
                getUserBoolean(KEY_USE_VIBRATION_AT_VOICEVIDEOPTT, false);
        this.notReceiveRequestConnect = getUserBoolean(KEY_NOT_RECEIVE_REQUEST_CONNECT, true);
        this.notReceiveRequestFriends = getUserBoolean(KEY_NOT_RECEIVE_REQUEST_FRIENDS, true);
        this.notReceiveInviteToChannel = getUserBoolean(KEY_NOT_RECEIVE_INVITE_ME_TO_CHANNEL, true);
        this.notReceiveSubscribeChannel = getUserBoolean(KEY_NOT_RECEIVE_SUBSCRIBE_CHANNEL, true);
        // sendLocation is read through isSendLocation and three aliases, and all of them see this
        // loaded value.
        this.sendLocation = getUserBoolean(KEY_SEND_LOCATION, false);
        this.autoRotateScreen = getUserBoolean(KEY_AUTO_ROTATE_SCREEN, true);
        this.pttOptionLock = getUserBoolean(KEY_PTT_OPTION_LOCK, false);
        this.manDown = getUserBoolean(KEY_MAN_DOWN, false);
        this.manMovement = getUserBoolean(KEY_MAN_MOVEMENT, false);
        this.batteryDetection = getUserBoolean(KEY_BATTERY_DETECTION, false);
        this.emergencyDetectionStartNow = getUserBoolean(KEY_EMERGENCY_DETECTION_START_NOW, false);
        this.emergencyDetectionReservedStart =
                getUserBoolean(KEY_EMERGENCY_DETECTION_RESERVED_START, false);
        this.emergencyDetectionNfc = getUserBoolean(KEY_EMERGENCY_DETECTION_NFC, false);
        this.emergencyException = getUserBoolean(KEY_EMERGENCY_EXCEPTION, false);
        this.locationNfc = getUserBoolean(KEY_LOCATION_NFC, false);
        this.useUserInfoPopup = getUserBoolean(KEY_USE_USERINFO_POPUP, true);
        this.activeNfc = getUserBoolean(KEY_ACTIVE_NFC, false);

        // Enum settings are stored as ordinals. Reordering or inserting constants in any of these
        // enums silently remaps saved values. A stored ordinal outside the enum's range makes
        // fromOrdinal return null, so the field becomes null.
        this.pushButtonType =
                PushButtonType
                        .fromOrdinal(getUserInt(KEY_PUSH_BUTTON_TYPE, PushButtonType.PRESS_AND_HOLD.ordinal()));
        this.bluetoothButtonType =
                BluetoothButtonType.fromOrdinal(getUserInt(KEY_BLUETOOTH_BUTTON_TYPE, BluetoothButtonType.AUTO
                        .ordinal()));
        this.externalButtonType =
                ExternalButtonType.fromOrdinal(getUserInt(KEY_EXTERNAL_BUTTON_TYPE,
                        ExternalButtonType.AUTO.ordinal()));
        this.previousChannelButtonType =
                PreviousChannelButtonType.fromOrdinal(getUserInt(KEY_PREVIOUS_CHANNEL_BUTTON_TYPE,
                        PreviousChannelButtonType.AUTO.ordinal()));
        this.nextChannelButtonType =
                NextChannelButtonType.fromOrdinal(getUserInt(KEY_NEXT_CHANNEL_BUTTON_TYPE,
                        NextChannelButtonType.AUTO.ordinal()));
        this.sosExternalButtonType =
                SosButtonType
                        .fromOrdinal(getUserInt(KEY_SOS_EXTERNAL_BUTTON_TYPE, SosButtonType.AUTO.ordinal()));
        this.lockPasswordType =
                LockPasswordType.fromOrdinal(getUserInt(KEY_LOCK_PASSWORD_TYPE,
                        LockPasswordType.ACCOUNT_PASSWORD.ordinal()));

        this.changeChannelButtonType =
                ChangeChannelButtonType.fromOrdinal(getUserInt(KEY_CHANGE_CHANNEL_BUTTON_TYPE,
                        ChangeChannelButtonType.NONE.ordinal()));
        // VOIP is ordinal 1, so an account with nothing saved loads 1 and gets PlayMode.VOIP.
        // MicMode on the next line defaults to ordinal 0, MP3.
        this.playMode = PlayMode.fromOrdinal(getUserInt(KEY_PLAY_MODE, PlayMode.VOIP.ordinal()));
        this.micMode = MicMode.fromOrdinal(getUserInt(KEY_MIC_MODE, MicMode.MP3.ordinal()));
        // The four custom key codes load as -1 when nothing is stored.
        this.customButtonValue = getUserInt(CUSTOM_BUTTON_VALUE, -1);
        this.customChannelPreviousButtonValue =
                getUserInt(CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE, -1);
        this.customChannelNextButtonValue = getUserInt(CUSTOM_CHANNEL_NEXT_BUTTON_VALUE, -1);
        this.customSosButtonValue = getUserInt(CUSTOM_SOS_BUTTON_VALUE, -1);
        // 0 selects the external PTT button slot, as getCustomKeyTarget describes.
        this.customKeyTarget = getUserInt(KEY_CUSTOM_KEY_TARGET, 0);

        this.useH265 = getUserBoolean(KEY_USE_H265, false);

        // Example: a stored 4 gives QUALITY_MEDIUM. A stored 7, past QUALITY_MICRO_NB at 6, gives
        // null.
        this.audioQuality =
                AudioQuality
                        .fromOrdinal(getUserInt(KEY_AUDIO_QUALITY, AudioQuality.QUALITY_MEDIUM.ordinal()));
        // A stored 0 gives VideoQuality.QUALITY_HIGH here, but the next assignment maps 0 to
        // VideoShareQuality.QUALITY_FULL_HD.
        this.videoQuality =
                VideoQuality.fromOrdinal(getUserInt(KEY_VIDEO_QUALITY, VideoQuality.QUALITY_LOW.ordinal()));
        this.videoShareQuality =
                VideoShareQuality.fromOrdinal(getUserInt(KEY_VIDEO_SHARE_QUALITY,
                        VideoShareQuality.QUALITY_MEDIUM.ordinal()));
        this.locationSensitivity =
                LocationSensitivity.fromOrdinal(getUserInt(KEY_LOCATION_SENSITIVITY,
                        LocationSensitivity.LOW.ordinal()));
        // Basics, Thirty and Fifteen are ordinals 0, 1 and 2.
        this.locationTransferCycle =
                LocationTransferCycle.fromOrdinal(getUserInt(KEY_LOCATION_TRANSFER_CYCLE,
                        LocationTransferCycle.Basics.ordinal()));
        this.manMovementType =
                ManMovementType.fromOrdinal(getUserInt(KEY_MAN_MOVEMENT_TYPE,
                        ManMovementType.GENERAL_SETTING.ordinal()));
        // VoxType: 0 is VOX_OFF, 1 VOX_AUTO, 2 VOX_CUSTOM. The default is 0.
        this.voxType = VoxType.fromOrdinal(getUserInt(KEY_VOX_TYPE, VoxType.VOX_OFF.ordinal()));
        // These ints are used as stored. No clamp is applied to the sensitivity or the amps.
        this.voxSensitivity = getUserInt(KEY_VOX_SENSITIVITY, 0);
        this.playAmp = getUserInt(KEY_PLAY_AMP, 0);
        this.micAmp = getUserInt(KEY_MIC_AMP, 0);
        this.mp3Volume = getUserInt(KEY_MP3_VOLUME, 100);
        this.voipVolume = getUserInt(KEY_VOIP_VOLUME, 100);
        this.embeddedRotationType = getUserInt(KEY_EMBEDDED_ROTATION_TYPE, 4);
        this.androidRotationType = getUserInt(KEY_ANDROID_ROTATION_TYPE, 1);

        this.customPttButtonDetectionType =
                getUserInt(KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE, -1);
        // These custom fields are loaded from their bare key names. The getters that take a URI
        // read longer keys, so these fields are not what those getters return.
        this.lastOtaCustomId = getUserInt(KEY_LAST_OTA_CUSTOM_ID, 0);
        this.lastOtaCustomContent = getUserString(KEY_LAST_OTA_CUSTOM_CONTENT, "");
        this.lastDeviceCustomId = getUserInt(KEY_LAST_DEVICE_CUSTOM_ID, 0);
        this.lastDeviceCustomContent = getUserString(KEY_LAST_DEVICE_CUSTOM_CONTENT, "");

        this.usbDeviceButtonType =
                UsbDeviceButtonType.fromOrdinal(getUserInt(KEY_USB_DEVICE_BUTTON_TYPE,
                        UsbDeviceButtonType.DISABLE.ordinal()));

        this.mainFontType = getUserInt(KEY_MAIN_FONT_TYPE, 1);
        this.listFontType = getUserInt(KEY_LIST_FONT_TYPE, 1);
        this.pttFontType = getUserInt(KEY_PTT_FONT_TYPE, 1);
        this.chatFontType = getUserInt(KEY_CHAT_FONT_TYPE, 1);

        // These load defaults ("512", "10", "3") differ from the field initializers ("1024", "15",
        // "1"). Once this method runs, an unset key yields the values given here.
        this.bitrate = getUserString(KEY_BITERATE, "512");
        this.frameRate = getUserString(KEY_FRAME_RATE, "10");
        this.keyFrameRate = getUserString(KEY_KEY_FRAME_RATE, "3");
        // Default resolution text is width and height joined by a comma, e.g. "1280,720".
        this.resolution = getUserString(KEY_RESOLUTION, "1280,720");
        // Loads "" when unset, replacing the initial null.
        this.usbCameraDevice = getUserString(KEY_USB_CAMERA_DEVICE, "");
        this.bluetoothButtonName = getUserString(KEY_BLUETOOTH_BUTTON_NAME, "");
        this.bluetoothButtonId = getUserString(KEY_BLUETOOTH_BUTTON_ID, "");
        this.lmValue = getUserString(KEY_LM_VALUE, "");
        this.upgradeVersion = getUserString(KEY_UPGRADE_VERSION, "");

        // The UVC format is stored as 100/200/300, not as an ordinal: 100 AUTO_DETECT, 200 MJPEG,
        // 300 YUYV. Any other stored number leaves the field at its previous value.
        int uvcImageFormatValue = getUserInt(KEY_UVC_IMAGEFORMAT, 100);
        if (uvcImageFormatValue == 100)
            this.uvcImageFormat = UvcImageFormat.AUTO_DETECT;
        else if (uvcImageFormatValue == 200)
            this.uvcImageFormat = UvcImageFormat.MJPEG;
        else if (uvcImageFormatValue == 300)
            this.uvcImageFormat = UvcImageFormat.YUYV;

        // The UVC resolution uses the same coding: 100 AUTO_DETECT, 200 MANUAL. Other values leave
        // the field unchanged.
        int uvcResolutionValue = getUserInt(KEY_UVC_RESOLUTION, 100);
        if (uvcResolutionValue == 100)
            this.uvcResolution = UvcResolution.AUTO_DETECT;
        else if (uvcResolutionValue == 200)
            this.uvcResolution = UvcResolution.MANUAL;

        this.uvcWidth = getUserInt(KEY_UVC_WIDTH, 0);
        this.uvcHeight = getUserInt(KEY_UVC_HEIGHT, 0);

        this.videoShareAutoRecording = getUserBoolean(KEY_VIDEO_SHARE_AUTO_RECORDING, false);
        this.hardwareAcceleration = getUserBoolean(KEY_HARDWARE_ACCELERATION, true);
        this.useUsbCamera = getUserBoolean(KEY_USE_USB_CAMERA, false);
        // A true value saved before the app ended is loaded back here.
        this.forceAppExitFlag = getUserBoolean(KEY_FORCE_APP_EXIT, false);

        this.notReceiveOnlyVoice = getUserBoolean(KEY_NOT_RECEIVE_ONLY_VOICE, false);

        this.savePttHistory = getUserBoolean(KEY_SAVE_PTT_HISTORY, true);
        this.saveSendingPttHistory = getUserBoolean(KEY_SAVE_SENDING_PTT_HISTORY, false);
        // The PTT history size loads 100 when unset.
        this.pttHistoryStorageSize = getUserInt(KEY_PTT_HISTORY_STORAGE_SIZE, 100);

        // The emergency check time loads 60 when unset.
        this.emergencyCheckTime = getUserInt(KEY_EMERGENCY_CHECK_TIME, 60);
        // The deletion selections are strings. The default is the text "0", not the number 0.
        this.chatSelectDeletion = getUserString(KEY_CHAT_SELECT_DELETION, Integer.toString(0));
        this.pttSelectDeletion = getUserString(KEY_PTT_SELECT_DELETION, Integer.toString(0));
        // The capacity limit loads 100 when unset.
        this.capacityLimitSize = getUserInt(KEY_CAPACITY_LIMIT_SIZE, 100);

        // Long형 정보 가져오기
        this.fileLimitSize = getUserLong(KEY_FILE_LIMIT_SIZE, 100000000);

        this.showChartWhenPushToTalk = getUserBoolean(KEY_SHOW_CHART_WHEN_PUSH_TO_TALK, true);
        this.appRestartAfterReboot = getUserBoolean(KEY_APP_RESTART_AFTER_REBOOT, true);

        this.screenLockWhenPushToTalk = getUserBoolean(KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK, true);
        this.foregroundAppWhenPushToTalk =
                getUserBoolean(KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK, false);
        this.fastRetry = getUserBoolean(KEY_FAST_RETRY, true);
        // kioskMode loads false when unset.
        this.kioskMode = getUserBoolean(KEY_KIOSK_MODE, false);
        this.useOnlyTcpOnWifi = getUserBoolean(KEY_USE_ONLY_TCP_ON_WIFI, true);
        this.useOnlyTcpOnMobile = getUserBoolean(KEY_USE_ONLY_TCP_ON_MOBILE, true);

        this.inputDenoiserEnabled = getUserBoolean(KEY_INPUT_DENOISER_ENABLED, false);
        this.outputDenoiserEnabled = getUserBoolean(KEY_OUTPUT_DENOISER_ENABLED, false);
        this.inputLpfEnabled = getUserBoolean(KEY_INPUT_LPF_ENABLED, false);
        this.outputLpfEnabled = getUserBoolean(KEY_OUTPUT_LPF_ENABLED, false);
        this.outputSpeakerAutoOffEnabled =
                getUserBoolean(KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED, true);
        this.micToSpeakerEnabled = getUserBoolean(KEY_MIC_TO_SPEAKER_ENABLED, false);

        // Both logging flags load false when unset.
        this.networkLogging = getUserBoolean(KEY_NETWORK_LOGGING, false);
        this.developmentLogging = getUserBoolean(KEY_DEVELOPMENT_LOGGING, false);
        this.useMulticast = getUserBoolean(KEY_USE_MULTICAST, false);

        // The push token is stored per account, so switching myID and reloading can give a
        // different token or "".
        this.pushToken = getUserString(KEY_PUSH_TOKEN, "");

        // Deletion cycles and alarm times load 0 when unset.
        this.chatDeletionCycle = getUserInt(KEY_CHAT_DELETION_CYCLE, 0);
        this.pttDeletionCycle = getUserInt(KEY_PTT_DELETION_CYCLE, 0);
        this.chatAlarmTime = getUserInt(KEY_CHAT_ALARM_TIME, 0);
        this.pttAlarmTime = getUserInt(KEY_PTT_ALARM_TIME, 0);
        // All seven weekday flags load true when unset.
        this.sunday = getUserBoolean(KEY_SUNDAY, true);
        this.monday = getUserBoolean(KEY_MONDAY, true);
        this.tuesday = getUserBoolean(KEY_TUESDAY, true);
        this.wednesday = getUserBoolean(KEY_WEDNESDAY, true);
        this.thursday = getUserBoolean(KEY_THURSDAY, true);
        this.friday = getUserBoolean(KEY_FRIDAY, true);
        this.saturday = getUserBoolean(KEY_SATURDAY, true);

        this.showLocationPopup = getUserBoolean(KEY_SHOW_LOCATION_POPUP, false);
        this.showUpgradePopup = getUserBoolean(KEY_SHOW_UPGRAGE_POPUP, true);
        this.fixVerticalMode = getUserBoolean(KEY_FIX_VERTICAL_MODE, true);

        // getUserStringSet returns a new HashSet even when nothing is stored, so friendIds is
        // never null after this line.
        this.friendIds = getUserStringSet(KEY_MY_FRIENDS_IDS, new HashSet<>());
        this.awakeChannelUserData = getUserString(KEY_AWAKE_CHANNEL_USER_DATA, "");
        this.userSettingPassword = getUserString(KEY_USER_SETTING_PASSWORD, "");

        this.bluetoothBatterySaveMode = getUserBoolean(KEY_BLUETOOTH_BATTERY_SAVE_MODE, false);

        this.videoShareButtonValue = getUserInt(KEY_VIDEO_SHARE_BUTTON_VALUE, -1);
        this.lastPttPlayButtonValue = getUserInt(KEY_LAST_PTT_PLAY_BUTTON_VALUE, -1);
        // LastPttPlayButtonType ordinals run from OFF (0) to CUSTOM (4), and OFF is the default.
        this.lastPttPlayButtonType =
                LastPttPlayButtonType.fromOrdinal(getUserInt(KEY_LAST_PTT_PLAY_BUTTON_TYPE,
                        LastPttPlayButtonType.OFF.ordinal()));
        this.useLastPttPlayWhenMediaPlaying =
                getUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING, false);
        this.useLastPttPlayWhenScreenOff =
                getUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF, false);
        this.useLastPttPlayWhenMediaPlayingCustom =
                getUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON, false);
        this.useLastPttPlayWhenScreenOffCustom =
                getUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON, false);
        this.useScreenOffVideoShare = getUserBoolean(KEY_USE_SCREEN_OFF_VIDEOSHARE, false);
        this.useTouchScreen = getUserBoolean(KEY_USE_TOUCH_SCREEN, true);
        this.floatingPtt = getUserBoolean(KEY_IS_FLOATING_PTT, false);
        this.magnetic = getUserBoolean(KEY_IS_MAGNETIC, false);
        this.notificationPtt = getUserBoolean(KEY_IS_NOTIFICATION_PTT, true);
        this.disableScreenPtt = getUserBoolean(KEY_IS_DISABLE_SCREEN_PTT, false);
        this.readAlertMessage = getUserBoolean(KEY_READ_ALERT_MESSAGE, false);
        this.useInterception = getUserBoolean(KEY_IS_USE_INTERCEPTION, false);
        this.sosLongKey = getUserBoolean(KEY_IS_USE_SOS_LONG_KEY, false);

        this.showChannelJoin = getUserBoolean(KEY_SHOW_CHANNEL_JOIN, false);
        this.showChannelNameOnMain = getUserBoolean(KEY_SHOW_CHANNEL_NAME_ON_MAIN, false);
        this.activateScreenOnLockScreen = getUserBoolean(KEY_ACTIVATE_SCREEN_ON_LOCK_SCREEN, false);
        this.showSpeakerPhoneIcon = getUserBoolean(KEY_SHOW_SPEAKER_PHONE_ICON, false);
        this.beaconSupport = getUserBoolean(KEY_IS_BEACON_SUPPORT, false);
        this.wifiApSupport = getUserBoolean(KEY_IS_WIFI_AP_SUPPORT, false);
        this.externalDeviceSupport = getUserBoolean(KEY_IS_EXTERNAL_DEVICE_SUPPORT, false);
        // The default for this key depends on the package name. It is true only for
        // "com.lorletra.proptt" and false for every other build. A stored value overrides either
        // default.
        this.skipConnectedChannel =
                context.getPackageName().equals("com.lorletra.proptt") ? getUserBoolean(
                        KEY_IS_SKIP_CONNECTED_CHANNEL, true) : getUserBoolean(
                        KEY_IS_SKIP_CONNECTED_CHANNEL, false);
        // The floating position loads 0,0 when unset.
        this.floatingX = getUserInt(KEY_IS_FLOATING_X, 0);
        this.floatingY = getUserInt(KEY_IS_FLOATING_Y, 0);

        // The load default here is false, while the field initializer is true.
        this.useEarphoneWhenScreenOff = getUserBoolean(KEY_USE_EARPHONE_WHEN_SCREEN_OFF, false);
        this.useEarphoneType =
                EarphoneUseType.fromOrdinal(getUserInt(KEY_USE_EARPHONE_VALUE,
                        EarphoneUseType.DEFAULT_EARPHONE_TOGGLE.ordinal()));

        this.notBluetoothHeadset = getUserBoolean(KEY_NOT_BLUETOOTH_HEADSET, false);
        this.notBluetoothPttButton = getUserBoolean(KEY_NOT_BLUETOOTH_PTTBUTTON, false);

        // VOICE_PTT is ordinal 0. VIDEO_PTT, ordinal 1, is the only other value.
        this.pttMode = PttMode.fromOrdinal(getUserInt(KEY_PTT_MODE, PttMode.VOICE_PTT.ordinal()));
        // The two CameraType loads use different defaults: 0 for video PTT and 1 for video share.
        this.videoPttCameraType =
                CameraType
                        .fromOrdinal(getUserInt(KEY_VIDEO_PTT_CAMERA_TYPE, CameraType.FRONT_CAMERA.ordinal()));
        this.videoShareCameraType =
                CameraType
                        .fromOrdinal(getUserInt(KEY_VIDEO_SHARE_CAMERA_TYPE, CameraType.BACK_CAMERA.ordinal()));

        this.forceObtainEarphoneMediaButton =
                getUserBoolean(KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON, false);
        this.useSpecifyPreviousChannelButton =
                getUserBoolean(KEY_USE_SPECIFY_PREVIOUS_CHANNEL_BUTTON, false);
        this.useSpecifyNextChannelButton =
                getUserBoolean(KEY_USE_SPECIFY_NEXT_CHANNEL_BUTTON, false);

        // The bitmap is decoded here, so logoBitmap reflects the logo stored for this account.
        this.logoId = getUserInt(KEY_LOGOID, 0);
        // getLogoBitmap already stores its result in logoBitmap, so this assignment sets the same
        // object again.
        this.logoBitmap = getLogoBitmap();
    }

    /**
     * Runs the full load without resetting fields first. A stored UVC code outside 100/200/300
     * therefore keeps the UVC value of the account loaded before.
     */
    public void initialize() {
        loadAllPreferences();
    }


    /**
     * PRESS_AND_HOLD is 0 and TOGGLE is 1. The ordinal is the stored value.
     */
    public enum PushButtonType {
        PRESS_AND_HOLD, TOGGLE;

        private int code;

        PushButtonType() {
        }

        /**
         * Linear search over values(). It returns null, not an exception, for an id with no
         * matching ordinal. Every fromOrdinal below behaves the same way.
         */
        public static PushButtonType fromOrdinal(int id) {
            for (PushButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * Eight values, stored as ordinals 0 (AUTO) to 7 (DELLKING_R16). A stored 5 loads
     * ProPTT2_Standard_BLE. Add new values only at the end to keep saved numbers valid.
     */
    public enum BluetoothButtonType {
        AUTO, CODAWheelOrClick, SHP612, BluPTT, BlueParrott, ProPTT2_Standard_BLE, AINA_SMART_BUTTON, DELLKING_R16;

        private int code;

        BluetoothButtonType() {
        }

        public static BluetoothButtonType fromOrdinal(int id) {
            for (BluetoothButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * AUTO 0, VOLUME_UP 1, VOLUME_DOWN 2, CUSTOM 3.
     */
    public enum ExternalButtonType {
        AUTO, VOLUME_UP, VOLUME_DOWN, CUSTOM;

        private int code;

        ExternalButtonType() {
        }

        public static ExternalButtonType fromOrdinal(int id) {
            for (ExternalButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * AUTO 0, CUSTOM 1. The next-channel and SOS enums below have the same two values and
     * ordinals.
     */
    public enum PreviousChannelButtonType {
        AUTO, CUSTOM;

        private int code;

        PreviousChannelButtonType() {
        }

        public static PreviousChannelButtonType fromOrdinal(int id) {
            for (PreviousChannelButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    public enum NextChannelButtonType {
        AUTO, CUSTOM;

        private int code;

        NextChannelButtonType() {
        }

        public static NextChannelButtonType fromOrdinal(int id) {
            for (NextChannelButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    public enum SosButtonType {
        AUTO, CUSTOM;
        private int code;

        SosButtonType() {
        }

        public static SosButtonType fromOrdinal(int id) {
            for (SosButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * ACCOUNT_PASSWORD 0, USER_SETTING_PASSWORD 1.
     */
    public enum LockPasswordType {
        ACCOUNT_PASSWORD, USER_SETTING_PASSWORD;
        private int code;

        LockPasswordType() {
        }

        public static LockPasswordType fromOrdinal(int id) {
            for (LockPasswordType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * NONE 0, PREVIOUS 1, NEXT 2. NONE is the default.
     */
    public enum ChangeChannelButtonType {
        NONE, PREVIOUS, NEXT;

        private int code;

        ChangeChannelButtonType() {
        }

        public static ChangeChannelButtonType fromOrdinal(int id) {
            for (ChangeChannelButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * MP3 0, VOIP 1. MicMode below has the same constants but a different default.
     */
    public enum PlayMode {
        MP3, VOIP;

        private int code;

        PlayMode() {
        }

        public static PlayMode fromOrdinal(int id) {
            for (PlayMode e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    public enum MicMode {
        MP3, VOIP;

        private int code;

        MicMode() {
        }

        public static MicMode fromOrdinal(int id) {
            for (MicMode e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * Seven levels, from QUALITY_FULL_HD at 0 down to QUALITY_MICRO_NB at 6. Inserting a level
     * before QUALITY_MEDIUM would move it off ordinal 4 and change the meaning of every saved
     * value.
     */
    public enum AudioQuality {
        QUALITY_FULL_HD, QUALITY_HD, QUALITY_HIGHEST, QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW, QUALITY_MICRO_NB;

        private int code;

        AudioQuality() {
        }

        public static AudioQuality fromOrdinal(int id) {
            for (AudioQuality e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    public enum VoxType {
        VOX_OFF, VOX_AUTO, VOX_CUSTOM;
        private int code;

        VoxType() {
        }

        public static VoxType fromOrdinal(int id) {
            for (VoxType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * QUALITY_HIGH 0, QUALITY_MEDIUM 1, QUALITY_LOW 2.
     */
    public enum VideoQuality {
        QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW;

        private int code;

        VideoQuality() {
        }

        public static VideoQuality fromOrdinal(int id) {
            for (VideoQuality e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * DISABLE 0, SMARTSEE 1.
     */
    public enum UsbDeviceButtonType {
        DISABLE, SMARTSEE;

        private int code;

        UsbDeviceButtonType() {
        }

        public static UsbDeviceButtonType fromOrdinal(int id) {
            for (UsbDeviceButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * Six values: QUALITY_MEDIUM is 3, and DIRECT_SETTING, the last, is 5. The order differs from
     * AudioQuality, so the same number means a different level in each enum.
     */
    public enum VideoShareQuality {
        QUALITY_FULL_HD, QUALITY_HIGHEST, QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW, DIRECT_SETTING;

        private int code;

        VideoShareQuality() {
        }

        public static VideoShareQuality fromOrdinal(int id) {
            for (VideoShareQuality e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * HIGH 0, MEDIUM 1, LOW 2. The default, LOW, is the last ordinal.
     */
    public enum LocationSensitivity {
        HIGH, MEDIUM, LOW;

        private int code;

        LocationSensitivity() {
        }

        public static LocationSensitivity fromOrdinal(int id) {
            for (LocationSensitivity e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * Basics 0, Thirty 1, Fifteen 2.
     */
    public enum LocationTransferCycle {
        Basics, Thirty, Fifteen;

        private int code;

        LocationTransferCycle() {
        }

        public static LocationTransferCycle fromOrdinal(int id) {
            for (LocationTransferCycle e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * GENERAL_SETTING 0, DIRECT_SETTING 1.
     */
    public enum ManMovementType {
        GENERAL_SETTING, DIRECT_SETTING;

        private int code;

        ManMovementType() {
        }

        public static ManMovementType fromOrdinal(int id) {
            for (ManMovementType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * This enum has no fromOrdinal. Its persisted form is the 100/200/300 code used in
     * loadAllPreferences and setUvcImageFormat.
     */
    public enum UvcImageFormat {
        /**
         * setUvcImageFormat and the load map these constants by name to 100/200/300, so reordering
         * them does not change stored data.
         */
        AUTO_DETECT, MJPEG, YUYV
    }

    /**
     * Persisted as 100 (AUTO_DETECT) or 200 (MANUAL), not as an ordinal.
     */
    public enum UvcResolution {
        /**
         * AUTO_DETECT is written as 100 and MANUAL as 200, whatever their order here.
         */
        AUTO_DETECT, MANUAL
    }

    /**
     * OFF 0, NONE 1, VOLUME_UP 2, VOLUME_DOWN 3, CUSTOM 4.
     */
    public enum LastPttPlayButtonType {
        OFF, NONE, VOLUME_UP, VOLUME_DOWN, CUSTOM;

        private int code;

        LastPttPlayButtonType() {
        }

        public static LastPttPlayButtonType fromOrdinal(int id) {
            for (LastPttPlayButtonType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * DEFAULT_EARPHONE_TOGGLE 0, DEFAULT_EARPHONE_PUSH_AND_HOLD 1, SPECIFIC_EARPHONE 2.
     */
    public enum EarphoneUseType {
        DEFAULT_EARPHONE_TOGGLE, DEFAULT_EARPHONE_PUSH_AND_HOLD, SPECIFIC_EARPHONE;

        private int code;

        EarphoneUseType() {
        }

        public static EarphoneUseType fromOrdinal(int id) {
            for (EarphoneUseType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    public enum PttMode {
        VOICE_PTT, VIDEO_PTT;

        private int code;

        PttMode() {
        }

        public static PttMode fromOrdinal(int id) {
            for (PttMode e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * FRONT_CAMERA 0, BACK_CAMERA 1. Both the video PTT and the video share camera settings use
     * this enum.
     */
    public enum CameraType {
        FRONT_CAMERA, BACK_CAMERA;

        private int code;

        CameraType() {
        }

        public static CameraType fromOrdinal(int id) {
            for (CameraType e : values()) {
                if (e.ordinal() == id)
                    return e;
            }
            return null;
        }

    }

    /**
     * Every per-user write goes through this same pattern. The stored key is myID followed by the
     * key name, so values are kept apart per account. commit() writes synchronously, so the value
     * is on disk before the call returns.
     */
    private void putUserString(String key, String value) {
        // The file is looked up on every write. Only the key prefix differs between accounts.
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        // If myID is "", the key is just the bare name, and the value is shared by every session
        // that has no ID.
        editor.putString(myID + key, value);
        // If commit fails, nothing reports it to the caller. The setter's field already holds the
        // new value, and only storage keeps the old one.
        editor.commit();
    }

    /**
     * Stores the set as given under the myID-prefixed key. The field assigned in setFriendIds
     * holds the same caller's set.
     */
    private void putUserStringSet(String key, Set set) {
        // Used only by setFriendIds.
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putStringSet(myID + key, set);
        editor.commit();
    }

    private void putUserInt(String key, int value) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt(myID + key, value);
        editor.commit();
    }

    /**
     * Used only by setFileLimitSize. The value is read back with getUserLong.
     */
    private void putUserLong(String key, long value) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putLong(myID + key, value);
        editor.commit();
    }


    /**
     * Takes a boxed Boolean. Every caller in this class passes a primitive, so the value is never
     * null here.
     */
    private void putUserBoolean(String key, Boolean value) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(myID + key, value);
        editor.commit();
    }

    /**
     * Removes only the myID-prefixed entry. The same key stored for other accounts stays.
     */
    public void removeUserValue(String key) {
        // Public, unlike the put helpers. Pass the bare key name, such as one of the public KEY_
        // constants, without the myID prefix.
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.remove(myID + key);
        editor.commit();
    }

    /**
     * Returns defValue when the prefixed key is absent. A null defValue lets getSavedSlotList test
     * whether a key exists.
     */
    private String getUserString(String key, String defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sf.getString(myID + key, defValue);
    }

    /**
     * Always returns a new HashSet, never null. Callers may change it without touching the set
     * SharedPreferences handed back.
     */
    private Set getUserStringSet(String key, Set defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // If the key is missing, defValue is returned and then copied as well.
        Set target = sf.getStringSet(myID + key, defValue);
        Set returnValue = null;

        // target is null only when defValue was null and the key is absent. Both branches still
        // return a new set.
        if (target != null) {
            returnValue = new HashSet();
            returnValue.addAll(target);
        } else {
            returnValue = new HashSet();
        }

        return returnValue;
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds another type. Keep each key to
     * one type; for example, KEY_SELECTED_SLOT_TYPE is always text.
     */
    private int getUserInt(String key, int defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sf.getInt(myID + key, defValue);
    }

    private long getUserLong(String key, long defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sf.getLong(myID + key, defValue);
    }

    private boolean getUserBoolean(String key, boolean defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sf.getBoolean(myID + key, defValue);
    }

    /**
     * This changes the prefix of every later read and write. Set it before touching per-user
     * values, or they land under the previous account's keys.
     */
    public void setMyID(String id) {
        this.myID = id;
    }

    /**
     * The account of the current session, the same myID that prefixes every per-user key.
     */
    public String getUserName() {
        return myID;
    }

    /**
     * The logged-in state is kept by the repository; this hands it on.
     */
    public void setLoggedIn(boolean loggedIn) {
        // Nothing is stored in this class's file. The flag lives in the repository.
        PTTRepository2.initInstance(context).setLoggedIn(loggedIn);
    }

    /**
     * The saved user ID is the repository's "KEY_USERID" preference.
     */
    public void setSavedUserId(String userId) {
        // Written through the repository, not under this class's myID prefix.
        PTTRepository2.initInstance(context).putStringPref("KEY_USERID", userId);
    }

    public String getProvisionServerURI() {
        return this.provisionServerURI;
    }

    public void setProvisionServerURI(String provisionServerURI) {
        DLog.log(prefsTag, "setProvisionServerURI => provisionServerURI : " + provisionServerURI
                + " myID : " + myID);
        // The field changes first, then the value is stored under the current myID.
        this.provisionServerURI = provisionServerURI;
        putUserString(KEY_PROVISION_SERVER_URI, provisionServerURI);
    }

    /**
     * Alias of setProvisionServerURI, with the same key and the same field.
     */
    public void setProvisionServerUri(String provisionServerURI) {
        setProvisionServerURI(provisionServerURI);
    }

    /**
     * Another alias that writes KEY_PROVISION_SERVER_URI through setProvisionServerURI.
     */
    public void setServerUrl(String serverUrl) {
        setProvisionServerURI(serverUrl);
    }

    /**
     * Persists under userID's prefix but also replaces the in-memory URI for the current session,
     * even when userID differs from myID.
     */
    public void setProvisionServerURIForUser(String userID, String provisionServerURI) {
        DLog.log(prefsTag, "setProvisionServerURI => provisionServerURI : " + provisionServerURI
                + " userID : " + userID);
        this.provisionServerURI = provisionServerURI;
        putPrefixedString(userID, KEY_PROVISION_SERVER_URI, provisionServerURI);
    }

    /**
     * Writes under an explicit user prefix instead of myID. This lets one account's value be set
     * while another account is logged in.
     */
    private void putPrefixedString(String userID, String key, String value) {
        // Works like putUserString, with the given ID in place of myID. A userID of "" writes the
        // bare key name.
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString(userID + key, value);
        editor.commit();
    }

    /**
     * Reads storage, not the field, and returns "" when that user has no value.
     */
    public String getProvisionServerURIForUser(String userID) {
        return getPrefixedString(userID, KEY_PROVISION_SERVER_URI, "");
    }

    private String getPrefixedString(String userID, String key, String defValue) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sf.getString(userID + key, defValue);
    }

    /**
     * Reads SharedPreferences on every call instead of the field, so the result follows the
     * current myID even before loadAllPreferences runs.
     */
    public boolean isAutoLogin() {
        DLog.log(prefsTag, "isAutoLogin=> myID : " + myID);
        return getUserBoolean(KEY_AUTO_LOGIN, true);
    }

    /**
     * Updates both the field and storage. isAutoLogin reads only the storage side.
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        putUserBoolean(KEY_AUTO_LOGIN, autoLogin);
    }

    /**
     * Same result as isAutoLogin, read fresh from storage.
     */
    public boolean isLoginConfirmed() {
        return isAutoLogin();
    }

    /**
     * Like isAutoLogin, this reads storage directly under the current myID prefix.
     */
    public boolean isSaveId() {
        DLog.log(prefsTag, "isSaveID=> myID : " + myID);
        return getUserBoolean(KEY_SAVE_ID, true);
    }

    /**
     * Writes KEY_SAVE_ID, which isSaveId reads back from storage.
     */
    public void setSaveId(boolean saveId) {
        this.saveId = saveId;
        putUserBoolean(KEY_SAVE_ID, saveId);
    }

    /**
     * Returns the cached field, so it shows the loaded account's value until a reload after
     * setMyID.
     */
    public boolean isGoToLogin() {
        return this.goToLogin;
    }

    public void setGoToLogin(boolean goToLogin) {
        this.goToLogin = goToLogin;
        putUserBoolean(KEY_GO_TO_LOGIN, goToLogin);
    }

    public boolean isUseDisconnectionSound() {
        return this.useDisconnectionSound;
    }

    public void setUseDisconnectionSound(boolean useDisconnectionSound) {
        this.useDisconnectionSound = useDisconnectionSound;
        putUserBoolean(KEY_USE_DISCONNECTION_SOUND, useDisconnectionSound);
    }

    /**
     * Alias: writes KEY_USE_DISCONNECTION_SOUND through setUseDisconnectionSound.
     */
    public void setUseDisconnectSound(boolean useDisconnectSound) {
        setUseDisconnectionSound(useDisconnectSound);
    }

    public boolean isSendsIvoiceVideoPtt() {
        return sendsIvoiceVideoPtt;
    }

    public void setSendsIvoiceVideoPtt(boolean sendsIvoiceVideoPtt) {
        this.sendsIvoiceVideoPtt = sendsIvoiceVideoPtt;
        putUserBoolean(KEY_SENDS_IVOICE_VIDEO_PTT, sendsIvoiceVideoPtt);
    }

    /**
     * Alias: stores into sendsIvoiceVideoPtt and KEY_SENDS_IVOICE_VIDEO_PTT.
     */
    public void setUsePttSendSound(boolean usePttSendSound) {
        setSendsIvoiceVideoPtt(usePttSendSound);
    }

    public boolean isSendsIvoiceVideoOneToOnePtt() {
        return sendsIvoiceVideoOneToOnePtt;
    }

    public void setSendsIvoiceVideoOneToOnePtt(boolean sendsIvoiceVideoOneToOnePtt) {
        this.sendsIvoiceVideoOneToOnePtt = sendsIvoiceVideoOneToOnePtt;
        putUserBoolean(KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT, sendsIvoiceVideoOneToOnePtt);
    }

    public boolean isEndIvoiceVideoPtt() {
        return endIvoiceVideoPtt;
    }

    public void setEndIvoiceVideoPtt(boolean endIvoiceVideoPtt) {
        this.endIvoiceVideoPtt = endIvoiceVideoPtt;
        putUserBoolean(KEY_END_IVOICE_VIDEO_PTT, endIvoiceVideoPtt);
    }

    /**
     * Alias of setEndIvoiceVideoPtt, with the same field and key.
     */
    public void setUsePttEndSound(boolean usePttEndSound) {
        setEndIvoiceVideoPtt(usePttEndSound);
    }

    public boolean isUsePttReceiveLockSound() {
        return usePttReceiveLockSound;
    }

    public void setUsePttReceiveLockSound(boolean usePttReceiveLockSound) {
        this.usePttReceiveLockSound = usePttReceiveLockSound;
        putUserBoolean(KEY_USE_PTT_RECEIVE_LOCK_SOUND, usePttReceiveLockSound);
    }

    /**
     * Alias of setUsePttReceiveLockSound. The one-to-one receive lock sound has its own key and
     * does not change.
     */
    public void setUsePttReceiveSound(boolean usePttReceiveSound) {
        setUsePttReceiveLockSound(usePttReceiveSound);
    }

    public boolean isUseOneToOnePttReceiveLockSound() {
        return useOneToOnePttReceiveLockSound;
    }

    public void setUseOneToOnePttReceiveLockSound(boolean useOneToOnePttReceiveLockSound) {
        this.useOneToOnePttReceiveLockSound = useOneToOnePttReceiveLockSound;
        putUserBoolean(KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND, useOneToOnePttReceiveLockSound);
    }

    public boolean isUseSosSound() {
        return useSosSound;
    }

    public void setUseSosSound(boolean useSosSound) {
        this.useSosSound = useSosSound;
        putUserBoolean(KEY_USE_SOS_SOUND_SETTING, useSosSound);
    }

    /**
     * Alias of setUseSosSound. The SOS send sound has its own key.
     */
    public void setUseSosReceiveSound(boolean useSosReceiveSound) {
        setUseSosSound(useSosReceiveSound);
    }

    public boolean isUseSosSendSound() {
        return useSosSendSound;
    }

    public void setUseSosSendSound(boolean useSosSendSound) {
        this.useSosSendSound = useSosSendSound;
        putUserBoolean(KEY_USE_SOS_SEND_SOUND_SETTING, useSosSendSound);
    }

    public boolean isUseAlertSound() {
        return useAlertSound;
    }

    public void setUseAlertSound(boolean useAlertSound) {
        this.useAlertSound = useAlertSound;
        putUserBoolean(KEY_USE_ALERT_SOUND_SETTING, useAlertSound);
    }

    /**
     * Alias of setUseAlertSound.
     */
    public void setUseAlertReceiveSound(boolean useAlertReceiveSound) {
        setUseAlertSound(useAlertReceiveSound);
    }

    public boolean isSearchableMyInfo() {
        return searchableMyInfo;
    }

    public void setSearchableMyInfo(boolean searchableMyInfo) {
        this.searchableMyInfo = searchableMyInfo;
        putUserBoolean(KEY_SEARCHABLE_MYINFO, searchableMyInfo);
    }

    public boolean isNotReceiveVoiceVideo() {
        return notReceiveVoiceVideo;
    }

    public void setNotReceiveVoiceVideo(boolean notReceiveVoiceVideo) {
        this.notReceiveVoiceVideo = notReceiveVoiceVideo;
        putUserBoolean(KEY_NOT_RECEIVE_VOICE_VIDEO, notReceiveVoiceVideo);
    }

    /**
     * Stores enabled unchanged into notReceiveVoiceVideo, so passing true makes
     * isNotReceiveVoiceVideo return true.
     */
    public void setPttNotificationEnabled(boolean enabled) {
        setNotReceiveVoiceVideo(enabled);
    }

    public boolean isNotReceiveChat() {
        return notReceiveChat;
    }

    public void setNotReceiveChat(boolean notReceiveChat) {
        this.notReceiveChat = notReceiveChat;
        putUserBoolean(KEY_NOT_RECEIVE_CHAT, notReceiveChat);
    }

    /**
     * Passes enabled into notReceiveChat unchanged: true stays true.
     */
    public void setChatNotificationEnabled(boolean enabled) {
        setNotReceiveChat(enabled);
    }

    public boolean isNotReceiveShareVideo() {
        return notReceiveShareVideo;
    }

    public void setNotReceiveShareVideo(boolean notReceiveShareVideo) {
        this.notReceiveShareVideo = notReceiveShareVideo;
        putUserBoolean(KEY_NOT_RECEIVE_SHARE_VIDEO, notReceiveShareVideo);
    }

    /**
     * Passes enabled straight to notReceiveShareVideo.
     */
    public void setVideoNotificationEnabled(boolean enabled) {
        setNotReceiveShareVideo(enabled);
    }

    public boolean isNotReceiveJoinChannel() {
        return notReceiveJoinChannel;
    }

    public void setNotReceiveJoinChannel(boolean notReceiveJoinChannel) {
        this.notReceiveJoinChannel = notReceiveJoinChannel;
        putUserBoolean(KEY_NOT_RECEIVE_JOIN_CHANNEL, notReceiveJoinChannel);
    }

    /**
     * Passes enabled straight to notReceiveJoinChannel.
     */
    public void setChannelJoinNotificationEnabled(boolean enabled) {
        setNotReceiveJoinChannel(enabled);
    }

    public boolean isUseVibrationAtVoiceVideoPtt() {
        return useVibrationAtVoiceVideoPtt;
    }

    public void setUseVibrationAtVoiceVideoPtt(boolean useVibrationAtVoiceVideoPtt) {
        this.useVibrationAtVoiceVideoPtt = useVibrationAtVoiceVideoPtt;
        putUserBoolean(KEY_USE_VIBRATION_AT_VOICEVIDEOPTT, useVibrationAtVoiceVideoPtt);
    }

    /**
     * Alias of setUseVibrationAtVoiceVideoPtt.
     */
    public void setPttVibrationEnabled(boolean enabled) {
        setUseVibrationAtVoiceVideoPtt(enabled);
    }

    public boolean isNotReceiveRequestConnect() {
        return notReceiveRequestConnect;
    }

    public void setNotReceiveRequestConnect(boolean notReceiveRequestConnect) {
        this.notReceiveRequestConnect = notReceiveRequestConnect;
        putUserBoolean(KEY_NOT_RECEIVE_REQUEST_CONNECT, notReceiveRequestConnect);
    }

    /**
     * Held in memory only. It is never persisted and resets to true with each new instance.
     */
    public boolean isSilenced() {
        return silenced;
    }

    /**
     * Nothing is written to storage, so the value lasts only for this process.
     */
    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    public boolean isNotReceiveRequestFriends() {
        return notReceiveRequestFriends;
    }

    public void setNotReceiveRequestFriends(boolean notReceiveRequestFriends) {
        this.notReceiveRequestFriends = notReceiveRequestFriends;
        putUserBoolean(KEY_NOT_RECEIVE_REQUEST_FRIENDS, notReceiveRequestFriends);
    }

    public boolean isNotReceiveInviteToChannel() {
        return notReceiveInviteToChannel;
    }

    public void setNotReceiveInviteToChannel(boolean notReceiveInviteToChannel) {
        this.notReceiveInviteToChannel = notReceiveInviteToChannel;
        putUserBoolean(KEY_NOT_RECEIVE_INVITE_ME_TO_CHANNEL, notReceiveInviteToChannel);
    }

    public boolean isNotReceiveSubscribeChannel() {
        return notReceiveSubscribeChannel;
    }

    public void setNotReceiveSubscribeChannel(boolean notReceiveSubscribeChannel) {
        this.notReceiveSubscribeChannel = notReceiveSubscribeChannel;
        putUserBoolean(KEY_NOT_RECEIVE_SUBSCRIBE_CHANNEL, notReceiveSubscribeChannel);
    }

    /**
     * Alias: writes notReceiveSubscribeChannel with the value unchanged.
     */
    public void setFlagN(boolean enabled) {
        setNotReceiveSubscribeChannel(enabled);
    }

    public boolean isSendLocation() {
        return sendLocation;
    }

    public void setSendLocation(boolean sendLocation) {
        this.sendLocation = sendLocation;
        putUserBoolean(KEY_SEND_LOCATION, sendLocation);
    }

    /**
     * This getter and the next two all return sendLocation.
     */
    public boolean isLocationShareEnabled() {
        return isSendLocation();
    }

    public boolean isLocationUseEnabled() {
        return isSendLocation();
    }

    public boolean isUseLocation() {
        return isSendLocation();
    }

    /**
     * Alias of setSendLocation.
     */
    public void setUseLocation(boolean useLocation) {
        setSendLocation(useLocation);
    }

    /**
     * No cached field. Each call reads storage under the current myID.
     */
    public boolean isSendLocationOffExperience() {
        return getUserBoolean(KEY_SEND_LOCATION_OFF_EXPERIENCE, false);
    }

    public void setSendLocationOffExperience(boolean experienced) {
        // There is no field to update. The next isSendLocationOffExperience call reads this value.
        putUserBoolean(KEY_SEND_LOCATION_OFF_EXPERIENCE, experienced);
    }

    /**
     * Returns the same stored flag as isSendLocationOffExperience.
     */
    public boolean isLocationRequestDeclined() {
        return isSendLocationOffExperience();
    }

    /**
     * Read directly from storage, so the flag follows whichever account prefix is current.
     */
    public boolean isWaitingForEmailVerification() {
        return getUserBoolean(KEY_WAITING_FOR_EMAIL_VERIFICATION, false);
    }

    public void setWaitingForEmailVerification(boolean waiting) {
        // Writes under the current myID only. Other accounts keep their own flag.
        putUserBoolean(KEY_WAITING_FOR_EMAIL_VERIFICATION, waiting);
    }

    /**
     * This getter and the two setters after it are aliases of the email-verification flag and go
     * straight to storage.
     */
    public boolean isEmailVerificationRequested() {
        return isWaitingForEmailVerification();
    }

    public void setEmailVerificationRequested(boolean requested) {
        setWaitingForEmailVerification(requested);
    }

    public void setEmailPending(boolean pending) {
        setWaitingForEmailVerification(pending);
    }

    /**
     * Read directly from storage, with a default of 0.
     */
    public int getPhotoChangeNumber() {
        return getUserInt(KEY_PHOTO_CHANGE_NUMBER, 0);
    }

    public void setPhotoChangeNumber(int number) {
        putUserInt(KEY_PHOTO_CHANGE_NUMBER, number);
    }

    public boolean isPttOptionLock() {
        return this.pttOptionLock;
    }

    public void setPttOptionLock(boolean pttOptionLock) {
        this.pttOptionLock = pttOptionLock;
        putUserBoolean(KEY_PTT_OPTION_LOCK, pttOptionLock);
    }

    public boolean isNotReceiveOnlyVoice() {
        return notReceiveOnlyVoice;
    }

    public void setNotReceiveOnlyVoice(boolean notReceiveOnlyVoice) {
        this.notReceiveOnlyVoice = notReceiveOnlyVoice;
        putUserBoolean(KEY_NOT_RECEIVE_ONLY_VOICE, notReceiveOnlyVoice);
    }

    /**
     * This getter and the next two return notReceiveOnlyVoice unchanged.
     */
    public boolean isReceiveOnlyVoiceWhenPushToTalk() {
        return isNotReceiveOnlyVoice();
    }

    public boolean isPreviewHidden() {
        return isNotReceiveOnlyVoice();
    }

    public boolean isBackgroundChannelAudioOn() {
        return isNotReceiveOnlyVoice();
    }

    public String getUpgradeVersion() {
        return this.upgradeVersion;
    }

    public void setUpgradeVersion(String upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
        putUserString(KEY_UPGRADE_VERSION, upgradeVersion);
    }

    /**
     * Returns the cached upgradeVersion, which is "" after a load with nothing stored.
     */
    public String getLastNotifiedUpgradeVersion() {
        return getUpgradeVersion();
    }

    public boolean isManDown() {
        return manDown;
    }

    public void setManDown(boolean manDown) {
        this.manDown = manDown;
        putUserBoolean(KEY_MAN_DOWN, manDown);
    }

    public boolean isManMovement() {
        return manMovement;
    }

    public void setManMovement(boolean manMovement) {
        this.manMovement = manMovement;
        putUserBoolean(KEY_MAN_MOVEMENT, manMovement);
    }

    public boolean isBatteryDetection() {
        return batteryDetection;
    }

    public void setBatteryDetection(boolean batteryDetection) {
        this.batteryDetection = batteryDetection;
        putUserBoolean(KEY_BATTERY_DETECTION, batteryDetection);
    }

    public boolean isEmergencyDetectionStartNow() {
        return emergencyDetectionStartNow;
    }

    public void setEmergencyDetectionStartNow(boolean emergencyDetectionStartNow) {
        this.emergencyDetectionStartNow = emergencyDetectionStartNow;
        putUserBoolean(KEY_EMERGENCY_DETECTION_START_NOW, emergencyDetectionStartNow);
    }

    public boolean isEmergencyDetectionReservedStart() {
        return emergencyDetectionReservedStart;
    }

    public void setEmergencyDetectionReservedStart(boolean emergencyDetectionReservedStart) {
        this.emergencyDetectionReservedStart = emergencyDetectionReservedStart;
        putUserBoolean(KEY_EMERGENCY_DETECTION_RESERVED_START, emergencyDetectionReservedStart);
    }

    public boolean isEmergencyDetectionNfc() {
        return emergencyDetectionNfc;
    }

    public void setEmergencyDetectionNfc(boolean emergencyDetectionNfc) {
        this.emergencyDetectionNfc = emergencyDetectionNfc;
        putUserBoolean(KEY_EMERGENCY_DETECTION_NFC, emergencyDetectionNfc);
    }

    /**
     * Both this and isNewIntentHandled return emergencyDetectionNfc.
     */
    public boolean usesNfcLogin() {
        return isEmergencyDetectionNfc();
    }

    public boolean isNewIntentHandled() {
        return isEmergencyDetectionNfc();
    }

    public boolean isEmergencyException() {
        return emergencyException;
    }

    public void setEmergencyException(boolean emergencyException) {
        this.emergencyException = emergencyException;
        putUserBoolean(KEY_EMERGENCY_EXCEPTION, emergencyException);
    }

    public boolean isLocationNfc() {
        return locationNfc;
    }

    public void setLocationNfc(boolean locationNfc) {
        this.locationNfc = locationNfc;
        putUserBoolean(KEY_LOCATION_NFC, locationNfc);
    }

    /**
     * This getter and the next three all return locationNfc.
     */
    public boolean isNfcLocationSendEnabled() {
        return isLocationNfc();
    }

    public boolean isLocationReportEnabled() {
        return isLocationNfc();
    }

    public boolean usesNfcTag() {
        return isLocationNfc();
    }

    public boolean isNewIntentAlwaysHandled() {
        return isLocationNfc();
    }

    public boolean isUseUserInfoPopup() {
        return useUserInfoPopup;
    }

    public void setUseUserInfoPopup(boolean useUserInfoPopup) {
        this.useUserInfoPopup = useUserInfoPopup;
        putUserBoolean(KEY_USE_USERINFO_POPUP, useUserInfoPopup);
    }

    /**
     * Returns useUserInfoPopup.
     */
    public boolean isSensorLinkEnabled() {
        return isUseUserInfoPopup();
    }

    public boolean isActiveNfc() {
        return activeNfc;
    }

    public void setActiveNfc(boolean activeNfc) {
        this.activeNfc = activeNfc;
        putUserBoolean(KEY_ACTIVE_NFC, activeNfc);
    }

    public boolean isForceAppExit() {
        return forceAppExitFlag;
    }

    public void setForceAppExit(boolean forceAppExitFlag) {
        DLog.log(prefsTag, "setForceAppExit on: " + forceAppExitFlag);
        this.forceAppExitFlag = forceAppExitFlag;
        putUserBoolean(KEY_FORCE_APP_EXIT, forceAppExitFlag);
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        putUserString(KEY_PUSH_TOKEN, pushToken);
    }

    public PushButtonType getPushButtonType() {
        return pushButtonType;
    }

    public void setPushButtonType(PushButtonType pushButtonType) {
        this.pushButtonType = pushButtonType;
        // Persists the ordinal. A null argument throws NullPointerException before anything is
        // stored, but only after the field has been set. The other enum setters follow this order
        // too.
        putUserInt(KEY_PUSH_BUTTON_TYPE, pushButtonType.ordinal());
    }

    /**
     * This getter and the setter after it are aliases for pushButtonType and use the same key.
     */
    public PushButtonType getPushToTalkButtonType() {
        return getPushButtonType();
    }

    public void setPushToTalkButtonType(PushButtonType pushButtonType) {
        setPushButtonType(pushButtonType);
    }

    public BluetoothButtonType getBluetoothButtonType() {
        return bluetoothButtonType;
    }

    public void setBluetoothButtonType(BluetoothButtonType bluetoothButtonType) {
        this.bluetoothButtonType = bluetoothButtonType;
        // Persists the ordinal; for example, SHP612 writes 2.
        putUserInt(KEY_BLUETOOTH_BUTTON_TYPE, bluetoothButtonType.ordinal());
    }

    public ExternalButtonType getExternalButtonType() {
        return externalButtonType;
    }

    public void setExternalButtonType(ExternalButtonType externalButtonType) {
        this.externalButtonType = externalButtonType;
        putUserInt(KEY_EXTERNAL_BUTTON_TYPE, externalButtonType.ordinal());
    }

    /**
     * Alias of setExternalButtonType.
     */
    public void setPttButtonType(ExternalButtonType externalButtonType) {
        setExternalButtonType(externalButtonType);
    }

    public PreviousChannelButtonType getPreviousChannelButtonType() {
        return previousChannelButtonType;
    }

    public void setPreviousChannelButtonType(
            PreviousChannelButtonType previousChannelButtonType) {
        this.previousChannelButtonType = previousChannelButtonType;
        putUserInt(KEY_PREVIOUS_CHANNEL_BUTTON_TYPE, previousChannelButtonType.ordinal());
    }

    public NextChannelButtonType getNextChannelButtonType() {
        return nextChannelButtonType;
    }

    public void setNextChannelButtonType(NextChannelButtonType nextChannelButtonType) {
        this.nextChannelButtonType = nextChannelButtonType;
        putUserInt(KEY_NEXT_CHANNEL_BUTTON_TYPE, nextChannelButtonType.ordinal());
    }

    public SosButtonType getSosExternalButtonType() {
        return sosExternalButtonType;
    }

    public void setSosExternalButtonType(SosButtonType sosExternalButtonType) {
        this.sosExternalButtonType = sosExternalButtonType;
        putUserInt(KEY_SOS_EXTERNAL_BUTTON_TYPE, sosExternalButtonType.ordinal());
    }

    /**
     * Aliases for sosExternalButtonType. setSosButtonType persists the ordinal as well.
     */
    public SosButtonType getSosButtonType() {
        return getSosExternalButtonType();
    }

    public void setSosButtonType(SosButtonType sosButtonType) {
        setSosExternalButtonType(sosButtonType);
    }

    public LockPasswordType getLockPasswordType() {
        return lockPasswordType;
    }

    public void setLockPasswordType(LockPasswordType lockPasswordType) {
        this.lockPasswordType = lockPasswordType;
        putUserInt(KEY_LOCK_PASSWORD_TYPE, lockPasswordType.ordinal());
    }

    public ChangeChannelButtonType getChangeChannelButtonType() {
        return changeChannelButtonType;
    }

    public void setChangeChannelButtonType(ChangeChannelButtonType changeChannelButtonType) {
        this.changeChannelButtonType = changeChannelButtonType;
        // Stores the ordinal: NONE 0, PREVIOUS 1, NEXT 2.
        putUserInt(KEY_CHANGE_CHANNEL_BUTTON_TYPE, changeChannelButtonType.ordinal());
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
        // VOIP writes 1 and MP3 writes 0.
        putUserInt(KEY_PLAY_MODE, playMode.ordinal());
    }

    public MicMode getMicMode() {
        return micMode;
    }

    public void setMicMode(MicMode micMode) {
        this.micMode = micMode;
        putUserInt(KEY_MIC_MODE, micMode.ordinal());
    }

    public int getCustomButtonValue() {
        return customButtonValue;
    }

    public void setCustomButtonValue(int customButtonValue) {
        this.customButtonValue = customButtonValue;
        putUserInt(CUSTOM_BUTTON_VALUE, customButtonValue);
    }

    /**
     * This method and the next four all read or write customButtonValue under CUSTOM_BUTTON_VALUE.
     */
    public int getCustomButtonKeycode() {
        return getCustomButtonValue();
    }

    public int getExternalButtonKeyCode() {
        return getCustomButtonValue();
    }

    public int getPttKeyCode() {
        return getCustomButtonValue();
    }

    public void setExternalButtonKeyCode(int keyCode) {
        setCustomButtonValue(keyCode);
    }

    public void setPttKeycode(int keyCode) {
        setCustomButtonValue(keyCode);
    }

    public int getCustomChannelPreviousButtonValue() {
        return customChannelPreviousButtonValue;
    }

    public void setCustomChannelPreviousButtonValue(int customChannelPreviousButtonValue) {
        this.customChannelPreviousButtonValue = customChannelPreviousButtonValue;
        putUserInt(CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE, customChannelPreviousButtonValue);
    }

    /**
     * This getter and the next four all return customChannelPreviousButtonValue, which is -1 when
     * unset.
     */
    public int getCustomChannelPrevButtonValue() {
        return getCustomChannelPreviousButtonValue();
    }

    public int getPreviousChannelButtonValue() {
        return getCustomChannelPreviousButtonValue();
    }

    public int getPrevChannelKeycode() {
        return getCustomChannelPreviousButtonValue();
    }

    public int getExtraButtonValue() {
        return getCustomChannelPreviousButtonValue();
    }

    public int getButtonDetection() {
        return getCustomChannelPreviousButtonValue();
    }

    /**
     * Alias of setCustomChannelPreviousButtonValue.
     */
    public void setPreviousChannelKeycode(int keyCode) {
        setCustomChannelPreviousButtonValue(keyCode);
    }

    public int getCustomChannelNextButtonValue() {
        return customChannelNextButtonValue;
    }

    public void setCustomChannelNextButtonValue(int customChannelNextButtonValue) {
        this.customChannelNextButtonValue = customChannelNextButtonValue;
        putUserInt(CUSTOM_CHANNEL_NEXT_BUTTON_VALUE, customChannelNextButtonValue);
    }

    /**
     * Both next-channel aliases use CUSTOM_CHANNEL_NEXT_BUTTON_VALUE.
     */
    public int getNextChannelKeycode() {
        return getCustomChannelNextButtonValue();
    }

    public void setNextChannelKeycode(int keyCode) {
        setCustomChannelNextButtonValue(keyCode);
    }

    public int getCustomSosButtonValue() {
        return customSosButtonValue;
    }

    public void setCustomSosButtonValue(int customSosButtonValue) {
        this.customSosButtonValue = customSosButtonValue;
        putUserInt(CUSTOM_SOS_BUTTON_VALUE, customSosButtonValue);
    }

    /**
     * This method and the next three read or write customSosButtonValue.
     */
    public int getSosKeycode() {
        return getCustomSosButtonValue();
    }

    public int getSosButtonKeyCode() {
        return getCustomSosButtonValue();
    }

    public void setSosKeycode(int keyCode) {
        setCustomSosButtonValue(keyCode);
    }

    public void setSosButtonKeyCode(int keyCode) {
        setCustomSosButtonValue(keyCode);
    }

    /**
     * Which custom key slot PushToTalkActivity is capturing: 0 the external PTT button, 1 the SOS
     * button.
     */
    public int getCustomKeyTarget() {
        return customKeyTarget;
    }

    public void setCustomKeyTarget(int customKeyTarget) {
        // Any int is stored. Values other than 0 and 1 are not rejected.
        this.customKeyTarget = customKeyTarget;
        putUserInt(KEY_CUSTOM_KEY_TARGET, customKeyTarget);
    }

    public boolean isUseH265() {
        return useH265;
    }

    public void setUseH265(boolean useH265) {
        this.useH265 = useH265;
        putUserBoolean(KEY_USE_H265, useH265);
    }

    public AudioQuality getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(AudioQuality audioQuality) {
        this.audioQuality = audioQuality;
        // Stores the ordinal, for example 4 for QUALITY_MEDIUM.
        putUserInt(KEY_AUDIO_QUALITY, audioQuality.ordinal());
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
        putUserInt(KEY_VIDEO_QUALITY, videoQuality.ordinal());
    }

    /**
     * Returns videoQuality, the same value as getVideoQuality.
     */
    public VideoQuality getVideoAudioQuality() {
        return getVideoQuality();
    }

    public VideoShareQuality getVideoShareQuality() {
        return videoShareQuality;
    }

    public void setVideoShareQuality(VideoShareQuality videoShareQuality) {
        this.videoShareQuality = videoShareQuality;
        // Stores the ordinal, for example 3 for QUALITY_MEDIUM.
        putUserInt(KEY_VIDEO_SHARE_QUALITY, videoShareQuality.ordinal());
    }

    public VoxType getVoxType() {
        return voxType;
    }

    public void setVoxType(VoxType voxType) {
        this.voxType = voxType;
        putUserInt(KEY_VOX_TYPE, voxType.ordinal());
    }

    /**
     * Alias of getVoxType.
     */
    public VoxType getVoxMode() {
        return getVoxType();
    }

    public int getVoxSensitivity() {
        return voxSensitivity;
    }

    public void setVoxSensitivity(int voxSensitivity) {
        this.voxSensitivity = voxSensitivity;
        putUserInt(KEY_VOX_SENSITIVITY, voxSensitivity);
    }

    public int getPlayAmp() {
        return playAmp;
    }

    public void setPlayAmp(int playAmp) {
        this.playAmp = playAmp;
        putUserInt(KEY_PLAY_AMP, playAmp);
    }

    public int getMicAmp() {
        return micAmp;
    }

    public void setMicAmp(int micAmp) {
        this.micAmp = micAmp;
        putUserInt(KEY_MIC_AMP, micAmp);
    }

    public int getMp3Volume() {
        return mp3Volume;
    }

    public void setMp3Volume(int mp3Volume) {
        this.mp3Volume = mp3Volume;
        putUserInt(KEY_MP3_VOLUME, mp3Volume);
    }

    /**
     * Alias of getMp3Volume.
     */
    public int getMediaVolume() {
        return getMp3Volume();
    }

    public int getVoipVolume() {
        return voipVolume;
    }

    public void setVoipVolume(int voipVolume) {
        this.voipVolume = voipVolume;
        putUserInt(KEY_VOIP_VOLUME, voipVolume);
    }

    public int getEmbeddedRotationType() {
        return embeddedRotationType;
    }

    public void setEmbeddedRotationType(int embeddedRotationType) {
        this.embeddedRotationType = embeddedRotationType;
        putUserInt(KEY_EMBEDDED_ROTATION_TYPE, embeddedRotationType);
    }

    /**
     * Alias of setEmbeddedRotationType. Any int is stored.
     */
    public void setEmbeddedScreenOrientation(int orientation) {
        setEmbeddedRotationType(orientation);
    }

    public int getAndroidRotationType() {
        return androidRotationType;
    }

    public void setAndroidRotationType(int androidRotationType) {
        this.androidRotationType = androidRotationType;
        putUserInt(KEY_ANDROID_ROTATION_TYPE, androidRotationType);
    }

    /**
     * getOrientation and setScreenOrientation are aliases for the Android rotation type.
     */
    public int getOrientation() {
        return getAndroidRotationType();
    }

    public void setScreenOrientation(int orientation) {
        setAndroidRotationType(orientation);
    }

    public int getCustomPttButtonDetectionType() {
        return customPttButtonDetectionType;
    }

    public void setCustomPttButtonDetectionType(
            int customPttButtonDetectionType) {
        this.customPttButtonDetectionType = customPttButtonDetectionType;
        putUserInt(KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE, customPttButtonDetectionType);
    }

    /**
     * The key is built from the part of myID after '@', then the URI, then the key name, all under
     * the myID prefix. For example, myID "a@b" and URI "u" give "a@b" + "b" + "u" +
     * KEY_LAST_OTA_CUSTOM_ID. Without '@', indexOf gives -1, so idx is 0 and the whole ID is used.
     */
    public int getLastOtaCustomId(String provisionServerURI) {
        DLog.log(prefsTag, "getLastOTACustomID provisionServerURI : " + provisionServerURI);
        // 계정 ID 의 '@' 뒤 부분을 키 접두어로 사용
        String type = null;
        // If myID is null or blank, type stays null, and string concatenation inserts the text
        // "null" into the key.
        if (myID != null && !myID.trim().equals("")) {
            // indexOf finds the first '@', so "a@b@c" gives the type "b@c".
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // Returns 0 when no ID was stored for this type and URI.
        return getUserInt(type + provisionServerURI + KEY_LAST_OTA_CUSTOM_ID, 0);
    }

    /**
     * The key must be built exactly as in getLastOtaCustomId, or the stored ID will not be found.
     */
    public void setLastOtaCustomId(int lastOtaCustomId, String provisionServerURI) {
        DLog.log(prefsTag, "setLastOTACustomID provisionServerURI : " + provisionServerURI);
        // The field is updated, but getLastOtaCustomId reads storage, not this field.
        this.lastOtaCustomId = lastOtaCustomId;
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        putUserInt(type + provisionServerURI + KEY_LAST_OTA_CUSTOM_ID, lastOtaCustomId);
    }

    /**
     * This key uses myID and type but not provisionServerURI. The content is therefore shared
     * across URIs. myID appears twice in the final key, once here and once from
     * putUserString/getUserString.
     */
    public String getLastOtaCustomContent(String provisionServerURI) {
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // For myID "a@b" the stored key is "a@b" + "a@b" + "b" + KEY_LAST_OTA_CUSTOM_CONTENT.
        return getUserString(myID + type + KEY_LAST_OTA_CUSTOM_CONTENT, "");
    }

    public void setLastOtaCustomContent(String lastOtaCustomContent,
            String provisionServerURI) {
        // The provisionServerURI argument plays no part in this key.
        this.lastOtaCustomContent = lastOtaCustomContent;
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // Must match the key built in getLastOtaCustomContent.
        putUserString(myID + type + KEY_LAST_OTA_CUSTOM_CONTENT,
                lastOtaCustomContent);
    }

    /**
     * Same key scheme as getLastOtaCustomId: type, then URI, then key name under the myID prefix.
     */
    public int getLastDeviceCustomId(String provisionServerURI) {
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // Returns 0 when nothing was stored for this type and URI.
        return getUserInt(
                type + provisionServerURI + KEY_LAST_DEVICE_CUSTOM_ID, 0);
    }

    public void setLastDeviceCustomId(int lastDeviceCustomId,
            String provisionServerURI) {
        // The field is updated, but getLastDeviceCustomId does not read it.
        this.lastDeviceCustomId = lastDeviceCustomId;
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // This key must stay identical to the one getLastDeviceCustomId builds.
        putUserInt(type + provisionServerURI + KEY_LAST_DEVICE_CUSTOM_ID,
                lastDeviceCustomId);
    }

    /**
     * Like the OTA content key, this ignores provisionServerURI and repeats myID.
     */
    public String getLastDeviceCustomContent(String provisionServerURI) {
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        return getUserString(myID + type + KEY_LAST_DEVICE_CUSTOM_CONTENT,
                "");
    }

    public void setLastDeviceCustomContent(String lastDeviceCustomContent,
            String provisionServerURI) {
        // The URI argument is not part of this key either.
        this.lastDeviceCustomContent = lastDeviceCustomContent;
        String type = null;
        if (myID != null && !myID.trim().equals("")) {
            int idx = myID.indexOf("@") + 1;
            type = myID.substring(idx);
        }

        // This key matches getLastDeviceCustomContent's, including the repeated myID.
        putUserString(myID + type + KEY_LAST_DEVICE_CUSTOM_CONTENT,
                lastDeviceCustomContent);
    }

    public int getMainFontType() {
        return this.mainFontType;
    }

    public void setMainFontType(int mainFontType) {
        this.mainFontType = mainFontType;
        putUserInt(KEY_MAIN_FONT_TYPE, mainFontType);
    }

    public int getListFontType() {
        return this.listFontType;
    }

    public void setListFontType(int listFontType) {
        this.listFontType = listFontType;
        putUserInt(KEY_LIST_FONT_TYPE, listFontType);
    }

    public int getPttFontType() {
        return pttFontType;
    }

    public void setPttFontType(int pttFontType) {
        this.pttFontType = pttFontType;
        putUserInt(KEY_PTT_FONT_TYPE, pttFontType);
    }

    public int getChatFontType() {
        return chatFontType;
    }

    public void setChatFontType(int chatFontType) {
        this.chatFontType = chatFontType;
        putUserInt(KEY_CHAT_FONT_TYPE, chatFontType);
    }

    public UsbDeviceButtonType getUsbDeviceButtonType() {
        return usbDeviceButtonType;
    }

    public void setUsbDeviceButtonType(UsbDeviceButtonType usbDeviceButtonType) {
        this.usbDeviceButtonType = usbDeviceButtonType;
        putUserInt(KEY_USB_DEVICE_BUTTON_TYPE, usbDeviceButtonType.ordinal());
    }

    public LocationSensitivity getLocationSensitivity() {
        return locationSensitivity;
    }

    public void setLocationSensitivity(LocationSensitivity locationSensitivity) {
        this.locationSensitivity = locationSensitivity;
        // Stores the ordinal, for example 2 for LOW.
        putUserInt(KEY_LOCATION_SENSITIVITY, locationSensitivity.ordinal());
    }

    public LocationTransferCycle getLocationTransferCycle() {
        return locationTransferCycle;
    }

    public void setLocationTransferCycle(
            LocationTransferCycle locationTransferCycle) {
        this.locationTransferCycle = locationTransferCycle;
        putUserInt(KEY_LOCATION_TRANSFER_CYCLE, locationTransferCycle.ordinal());
    }

    public ManMovementType getManMovementType() {
        return this.manMovementType;
    }

    public void setManMovementType(ManMovementType manMovementType) {
        this.manMovementType = manMovementType;
        putUserInt(KEY_MAN_MOVEMENT_TYPE, manMovementType.ordinal());
    }

    public String getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
        putUserString(KEY_BITERATE, bitrate);
    }

    /**
     * Returns the text as stored. Parse it before using it as a number.
     */
    public String getVideoBitrate() {
        return getBitrate();
    }

    public String getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
        putUserString(KEY_FRAME_RATE, frameRate);
    }

    /**
     * Alias of getFrameRate, returning the stored text.
     */
    public String getVideoFrameRate() {
        return getFrameRate();
    }

    public String getKeyFrameRate() {
        return this.keyFrameRate;
    }

    public void setKeyFrameRate(String keyFrameRate) {
        this.keyFrameRate = keyFrameRate;
        putUserString(KEY_KEY_FRAME_RATE, keyFrameRate);
    }

    /**
     * Alias of getKeyFrameRate.
     */
    public String getVideoIFrameInterval() {
        return getKeyFrameRate();
    }

    public UvcImageFormat getUvcImageFormat() {
        return this.uvcImageFormat;
    }

    public void setUvcImageFormat(UvcImageFormat uvcImageFormat) {
        // A null argument is kept in the field and written as 300, which the next load turns into
        // YUYV.
        this.uvcImageFormat = uvcImageFormat;
        // Must stay the inverse of the decoding in loadAllPreferences. Any value that is neither
        // AUTO_DETECT nor MJPEG is written as 300.
        putUserInt(
                KEY_UVC_IMAGEFORMAT,
                uvcImageFormat == UvcImageFormat.AUTO_DETECT ? 100
                        : uvcImageFormat == UvcImageFormat.MJPEG ? 200 : 300);
    }

    public UvcResolution getUvcResolution() {
        return this.uvcResolution;
    }

    public void setUvcResolution(UvcResolution uvcResolution) {
        // A null argument is written as 200, which the next load turns into MANUAL.
        this.uvcResolution = uvcResolution;
        // Anything other than AUTO_DETECT is written as 200.
        putUserInt(KEY_UVC_RESOLUTION,
                uvcResolution == UvcResolution.AUTO_DETECT ? 100 : 200);
    }

    public int getUvcWidth() {
        return this.uvcWidth;
    }

    public void setUvcWidth(int uvcWidth) {
        this.uvcWidth = uvcWidth;
        putUserInt(KEY_UVC_WIDTH, uvcWidth);
    }

    public int getUvcHeight() {
        return this.uvcHeight;
    }

    public void setUvcHeight(int uvcHeight) {
        this.uvcHeight = uvcHeight;
        putUserInt(KEY_UVC_HEIGHT, uvcHeight);
    }

    public String getResolution() {
        return this.resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
        putUserString(KEY_RESOLUTION, resolution);
    }

    /**
     * Returns the comma-joined text as stored, for example "1280,720".
     */
    public String getVideoResolution() {
        return getResolution();
    }

    public boolean isVideoShareAutoRecording() {
        return videoShareAutoRecording;
    }

    public void setVideoShareAutoRecording(boolean videoShareAutoRecording) {
        this.videoShareAutoRecording = videoShareAutoRecording;
        putUserBoolean(KEY_VIDEO_SHARE_AUTO_RECORDING, videoShareAutoRecording);
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
        putUserBoolean(KEY_HARDWARE_ACCELERATION, hardwareAcceleration);
    }

    public boolean isUseUsbCamera() {
        return useUsbCamera;
    }

    public void setUseUsbCamera(boolean useUsbCamera) {
        this.useUsbCamera = useUsbCamera;
        putUserBoolean(KEY_USE_USB_CAMERA, useUsbCamera);
    }

    /**
     * Alias of isUseUsbCamera.
     */
    public boolean isUsbCameraEnabled() {
        return isUseUsbCamera();
    }

    public String getBluetoothButtonName() {
        return bluetoothButtonName;
    }

    public void setBluetoothButtonName(String bluetoothButtonName) {
        this.bluetoothButtonName = bluetoothButtonName;
        putUserString(KEY_BLUETOOTH_BUTTON_NAME, bluetoothButtonName);
    }

    /**
     * Alias of setBluetoothButtonName.
     */
    public void setBleDeviceName(String bleDeviceName) {
        setBluetoothButtonName(bleDeviceName);
    }

    public String getBluetoothButtonId() {
        return bluetoothButtonId;
    }

    public void setBluetoothButtonId(String bluetoothButtonId) {
        this.bluetoothButtonId = bluetoothButtonId;
        putUserString(KEY_BLUETOOTH_BUTTON_ID, bluetoothButtonId);
    }

    /**
     * Both setBleDeviceAddress and setBluetoothButtonAddress write KEY_BLUETOOTH_BUTTON_ID through
     * setBluetoothButtonId.
     */
    public void setBleDeviceAddress(String bleDeviceAddress) {
        setBluetoothButtonId(bleDeviceAddress);
    }

    public void setBluetoothButtonAddress(String bluetoothButtonAddress) {
        setBluetoothButtonId(bluetoothButtonAddress);
    }

    public String getLmValue() {
        return lmValue;
    }

    public void setLmValue(String lmValue) {
        this.lmValue = lmValue;
        putUserString(KEY_LM_VALUE, lmValue);
    }

    /**
     * Returns lmValue.
     */
    public String getNfcStateText() {
        return getLmValue();
    }

    /**
     * Read from storage on each call. There is no cached field.
     */
    public int getLatestNoticeId() {
        int id = getUserInt(KEY_LATEST_NOTICE_ID, 0);
        DLog.log(prefsTag, "getLatestNoticeID ; " + id);
        return id;
    }

    public void setLatestNoticeId(int id) {
        putUserInt(KEY_LATEST_NOTICE_ID, id);
    }

    /**
     * This getter and the setter after it are aliases of the latest notice ID, and both go to
     * storage.
     */
    public int getMaxNoticeId() {
        return getLatestNoticeId();
    }

    public void setMaxNoticeId(int id) {
        setLatestNoticeId(id);
    }

    public int getVideoShareButtonValue() {
        return videoShareButtonValue;
    }

    public void setVideoShareButtonValue(int videoShareButtonValue) {
        this.videoShareButtonValue = videoShareButtonValue;
        putUserInt(KEY_VIDEO_SHARE_BUTTON_VALUE, videoShareButtonValue);
    }

    /**
     * The next three methods are video-share key code aliases that all use videoShareButtonValue.
     */
    public int getVideoShareKeyCode() {
        return getVideoShareButtonValue();
    }

    public int getVideoShareKeycode() {
        return getVideoShareButtonValue();
    }

    public void setVideoShareKeycode(int keyCode) {
        setVideoShareButtonValue(keyCode);
    }

    public int getLastPttPlayButtonValue() {
        return lastPttPlayButtonValue;
    }

    public void setLastPttPlayButtonValue(int lastPttPlayButtonValue) {
        this.lastPttPlayButtonValue = lastPttPlayButtonValue;
        putUserInt(KEY_LAST_PTT_PLAY_BUTTON_VALUE, lastPttPlayButtonValue);
    }

    /**
     * Alias of setLastPttPlayButtonValue.
     */
    public void setLastPttPlayKeycode(int keyCode) {
        setLastPttPlayButtonValue(keyCode);
    }

    public LastPttPlayButtonType getLastPttPlayButtonType() {
        return lastPttPlayButtonType;
    }

    public void setLastPttPlayButtonType(
            LastPttPlayButtonType lastPttPlayButtonType) {
        this.lastPttPlayButtonType = lastPttPlayButtonType;
        // Stores the ordinal, from 0 for OFF to 4 for CUSTOM.
        putUserInt(KEY_LAST_PTT_PLAY_BUTTON_TYPE, lastPttPlayButtonType.ordinal());
    }

    public boolean isUseLastPttPlayWhenMediaPlaying() {
        return useLastPttPlayWhenMediaPlaying;
    }

    public void setUseLastPttPlayWhenMediaPlaying(
            boolean useLastPttPlayWhenMediaPlaying) {
        this.useLastPttPlayWhenMediaPlaying = useLastPttPlayWhenMediaPlaying;
        putUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING, useLastPttPlayWhenMediaPlaying);
    }

    public boolean isUseLastPttPlayWhenScreenOff() {
        return useLastPttPlayWhenScreenOff;
    }

    public void setUseLastPttPlayWhenScreenOff(
            boolean useLastPttPlayWhenScreenOff) {
        this.useLastPttPlayWhenScreenOff = useLastPttPlayWhenScreenOff;
        putUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF, useLastPttPlayWhenScreenOff);
    }

    public boolean isUseLastPttPlayWhenMediaPlayingCustom() {
        return useLastPttPlayWhenMediaPlayingCustom;
    }

    public void setUseLastPttPlayWhenMediaPlayingCustom(
            boolean useLastPttPlayWhenMediaPlayingCustom) {
        this.useLastPttPlayWhenMediaPlayingCustom = useLastPttPlayWhenMediaPlayingCustom;
        putUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON,
                useLastPttPlayWhenMediaPlayingCustom);
    }

    public boolean isUseLastPttPlayWhenScreenOffCustom() {
        return useLastPttPlayWhenScreenOffCustom;
    }

    public void setUseLastPttPlayWhenScreenOffCustom(boolean useLastPttPlayWhenScreenOffCustom) {
        this.useLastPttPlayWhenScreenOffCustom = useLastPttPlayWhenScreenOffCustom;
        putUserBoolean(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON,
                useLastPttPlayWhenScreenOffCustom);
    }

    public boolean isUseScreenOffVideoShare() {
        return useScreenOffVideoShare;
    }

    public void setUseScreenOffVideoShare(boolean useScreenOffVideoShare) {
        this.useScreenOffVideoShare = useScreenOffVideoShare;
        putUserBoolean(KEY_USE_SCREEN_OFF_VIDEOSHARE, useScreenOffVideoShare);
    }

    /**
     * Alias of isUseScreenOffVideoShare.
     */
    public boolean isUseScreenOffForVideoShare() {
        return isUseScreenOffVideoShare();
    }

    public boolean isFloatingPtt() {
        return this.floatingPtt;
    }

    public void setFloatingPtt(boolean floatingPtt) {
        this.floatingPtt = floatingPtt;
        putUserBoolean(KEY_IS_FLOATING_PTT, floatingPtt);
    }

    /**
     * isFloatingPttEnabled, setFloatingPttEnabled and isPauseMessageEnabled all use floatingPtt.
     */
    public boolean isFloatingPttEnabled() {
        return isFloatingPtt();
    }

    public void setFloatingPttEnabled(boolean floatingPtt) {
        setFloatingPtt(floatingPtt);
    }

    public boolean isPauseMessageEnabled() {
        return isFloatingPtt();
    }

    public boolean isMagnetic() {
        return this.magnetic;
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
        putUserBoolean(KEY_IS_MAGNETIC, magnetic);
    }

    /**
     * This getter and the setter after it are aliases of the magnetic flag.
     */
    public boolean isAttachToEdge() {
        return isMagnetic();
    }

    public void setAttachToEdge(boolean magnetic) {
        setMagnetic(magnetic);
    }

    public boolean isNotificationPtt() {
        return this.notificationPtt;
    }

    public void setNotificationPtt(boolean notificationPtt) {
        this.notificationPtt = notificationPtt;
        putUserBoolean(KEY_IS_NOTIFICATION_PTT, notificationPtt);
    }

    /**
     * setNotificationBarPttEnabled and isVideoLockEnabled both use notificationPtt.
     */
    public void setNotificationBarPttEnabled(boolean notificationPtt) {
        setNotificationPtt(notificationPtt);
    }

    public boolean isVideoLockEnabled() {
        return isNotificationPtt();
    }

    public boolean isDisableScreenPtt() {
        return this.disableScreenPtt;
    }

    public void setDisableScreenPtt(boolean disableScreenPtt) {
        this.disableScreenPtt = disableScreenPtt;
        putUserBoolean(KEY_IS_DISABLE_SCREEN_PTT, disableScreenPtt);
    }

    /**
     * setScreenPttLock, isCoverLocked and isCoverLockDisabled all use disableScreenPtt, so the
     * last two always return the same value.
     */
    public void setScreenPttLock(boolean disableScreenPtt) {
        setDisableScreenPtt(disableScreenPtt);
    }

    public boolean isCoverLocked() {
        return isDisableScreenPtt();
    }

    public boolean isCoverLockDisabled() {
        return isDisableScreenPtt();
    }

    public boolean isReadAlertMessage() {
        return this.readAlertMessage;
    }

    public void setReadAlertMessage(boolean readAlertMessage) {
        this.readAlertMessage = readAlertMessage;
        putUserBoolean(KEY_READ_ALERT_MESSAGE, readAlertMessage);
    }

    public boolean isUseInterception() {
        return this.useInterception;
    }

    public void setUseInterception(boolean useInterception) {
        this.useInterception = useInterception;
        putUserBoolean(KEY_IS_USE_INTERCEPTION, useInterception);
    }

    /**
     * Both isUrgentLockEnabled and isAllowed return useInterception.
     */
    public boolean isUrgentLockEnabled() {
        return isUseInterception();
    }

    public boolean isAllowed() {
        return isUseInterception();
    }

    public boolean isSosLongKey() {
        return sosLongKey;
    }

    public void setSosLongKey(boolean sosLongKey) {
        this.sosLongKey = sosLongKey;
        putUserBoolean(KEY_IS_USE_SOS_LONG_KEY, sosLongKey);
    }

    /**
     * isSosKeyDisabled returns sosLongKey, and setUseSosLongKey writes it.
     */
    public boolean isSosKeyDisabled() {
        return isSosLongKey();
    }

    public void setUseSosLongKey(boolean sosLongKey) {
        setSosLongKey(sosLongKey);
    }

    public boolean isShowChannelJoin() {
        return showChannelJoin;
    }

    public void setShowChannelJoin(boolean showChannelJoin) {
        this.showChannelJoin = showChannelJoin;

        putUserBoolean(KEY_SHOW_CHANNEL_JOIN, showChannelJoin);
    }

    public void setShowChannelNameOnMain(boolean showChannelNameOnMain) {
        this.showChannelNameOnMain = showChannelNameOnMain;
        putUserBoolean(KEY_SHOW_CHANNEL_NAME_ON_MAIN, showChannelNameOnMain);
    }

    public boolean isActivateScreenOnLockScreen() {
        return activateScreenOnLockScreen;
    }

    public void setActivateScreenOnLockScreen(boolean activateScreenOnLockScreen) {
        this.activateScreenOnLockScreen = activateScreenOnLockScreen;
        putUserBoolean(KEY_ACTIVATE_SCREEN_ON_LOCK_SCREEN, activateScreenOnLockScreen);
    }

    public boolean isShowSpeakerPhoneIcon() {
        return showSpeakerPhoneIcon;
    }

    public void setShowSpeakerPhoneIcon(boolean showSpeakerPhoneIcon) {
        this.showSpeakerPhoneIcon = showSpeakerPhoneIcon;
        putUserBoolean(KEY_SHOW_SPEAKER_PHONE_ICON, showSpeakerPhoneIcon);
    }

    /**
     * Returns showSpeakerPhoneIcon.
     */
    public boolean isCoverMode() {
        return isShowSpeakerPhoneIcon();
    }

    public boolean isBeaconSupport() {
        return beaconSupport;
    }

    public void setBeaconSupport(boolean beaconSupport) {
        this.beaconSupport = beaconSupport;
        putUserBoolean(KEY_IS_BEACON_SUPPORT, beaconSupport);
    }

    /**
     * isBeaconSearchEnabled and setBeaconMode both use beaconSupport.
     */
    public boolean isBeaconSearchEnabled() {
        return isBeaconSupport();
    }

    public void setBeaconMode(boolean beaconMode) {
        setBeaconSupport(beaconMode);
    }

    public boolean isWifiApSupport() {
        return wifiApSupport;
    }

    public void setWifiApSupport(boolean wifiApSupport) {
        this.wifiApSupport = wifiApSupport;
        putUserBoolean(KEY_IS_WIFI_AP_SUPPORT, wifiApSupport);
    }

    /**
     * isWifiScanEnabled and setBeaconService both use wifiApSupport, not beaconSupport.
     */
    public boolean isWifiScanEnabled() {
        return isWifiApSupport();
    }

    public void setBeaconService(boolean beaconService) {
        setWifiApSupport(beaconService);
    }

    public boolean isExternalDeviceSupport() {
        return externalDeviceSupport;
    }

    public void setExternalDeviceSupport(boolean externalDeviceSupport) {
        this.externalDeviceSupport = externalDeviceSupport;
        putUserBoolean(KEY_IS_EXTERNAL_DEVICE_SUPPORT, externalDeviceSupport);
    }

    /**
     * Alias of isExternalDeviceSupport.
     */
    public boolean isExternalDeviceEnabled() {
        return isExternalDeviceSupport();
    }

    public boolean isSkipConnectedChannel() {
        return skipConnectedChannel;
    }

    public void setSkipConnectedChannel(boolean skipConnectedChannel) {
        // Storing any value replaces the package-dependent load default for this account.
        this.skipConnectedChannel = skipConnectedChannel;
        putUserBoolean(KEY_IS_SKIP_CONNECTED_CHANNEL, skipConnectedChannel);
    }

    /**
     * Alias of isSkipConnectedChannel.
     */
    public boolean isChannelSkipEnabled() {
        return isSkipConnectedChannel();
    }

    public int getFloatingX() {
        return floatingX;
    }

    public void setFloatingX(int floatingX) {
        this.floatingX = floatingX;
        putUserInt(KEY_IS_FLOATING_X, floatingX);
    }

    public int getFloatingY() {
        return floatingY;
    }

    public void setFloatingY(int floatingY) {
        this.floatingY = floatingY;
        putUserInt(KEY_IS_FLOATING_Y, floatingY);
    }

    public EarphoneUseType getUseEarphoneType() {
        return this.useEarphoneType;
    }

    public void setUseEarphoneType(EarphoneUseType useEarphoneType) {
        this.useEarphoneType = useEarphoneType;
        // Stores the ordinal, from 0 to 2.
        putUserInt(KEY_USE_EARPHONE_VALUE, useEarphoneType.ordinal());
    }

    /**
     * This getter and the setter after it are aliases of the earphone use type.
     */
    public EarphoneUseType getEarphoneUseType() {
        return getUseEarphoneType();
    }

    public void setEarphoneUseType(EarphoneUseType earphoneUseType) {
        setUseEarphoneType(earphoneUseType);
    }

    public boolean isUseEarphoneWhenScreenOff() {
        return this.useEarphoneWhenScreenOff;
    }

    public void setUseEarphoneWhenScreenOff(boolean useEarphoneWhenScreenOff) {
        this.useEarphoneWhenScreenOff = useEarphoneWhenScreenOff;
        putUserBoolean(KEY_USE_EARPHONE_WHEN_SCREEN_OFF, useEarphoneWhenScreenOff);
    }

    public boolean isForceObtainEarphoneMediaButton() {
        return forceObtainEarphoneMediaButton;
    }

    public void setForceObtainEarphoneMediaButton(
            boolean forceObtainEarphoneMediaButton) {
        this.forceObtainEarphoneMediaButton = forceObtainEarphoneMediaButton;
        putUserBoolean(KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON, forceObtainEarphoneMediaButton);
    }

    public boolean isSavePttHistory() {
        return savePttHistory;
    }

    public void setSavePttHistory(boolean savePttHistory) {
        this.savePttHistory = savePttHistory;
        putUserBoolean(KEY_SAVE_PTT_HISTORY, savePttHistory);
    }

    public boolean isSaveSendingPttHistory() {
        return saveSendingPttHistory;
    }

    /**
     * The parameter name does not match the setting. The value is stored under
     * KEY_SAVE_SENDING_PTT_HISTORY.
     */
    public void setSaveSendingPttHistory(boolean sendsIvoiceVideoPtt) {
        this.saveSendingPttHistory = sendsIvoiceVideoPtt;
        putUserBoolean(KEY_SAVE_SENDING_PTT_HISTORY, sendsIvoiceVideoPtt);
    }

    public int getPttHistoryStorageSize() {
        return pttHistoryStorageSize;
    }

    public void setPttHistoryStorageSize(int pttHistoryStorageSize) {
        this.pttHistoryStorageSize = pttHistoryStorageSize;
        putUserInt(KEY_PTT_HISTORY_STORAGE_SIZE, pttHistoryStorageSize);
    }

    public int getEmergencyCheckTime() {
        return emergencyCheckTime;
    }

    public void setEmergencyCheckTime(int emergencyCheckTime) {
        this.emergencyCheckTime = emergencyCheckTime;
        putUserInt(KEY_EMERGENCY_CHECK_TIME, emergencyCheckTime);
    }

    public String getChatSelectDeletion() {
        return chatSelectDeletion;
    }

    public void setChatSelectDeletion(String chatSelectDeletion) {
        this.chatSelectDeletion = chatSelectDeletion;
        putUserString(KEY_CHAT_SELECT_DELETION, chatSelectDeletion);
    }

    public String getPttSelectDeletion() {
        return pttSelectDeletion;
    }

    public void setPttSelectDeletion(String pttSelectDeletion) {
        this.pttSelectDeletion = pttSelectDeletion;
        putUserString(KEY_PTT_SELECT_DELETION, pttSelectDeletion);
    }

    /**
     * Returns the pttSelectDeletion text, which is "0" after a load with nothing stored.
     */
    public String getPttFileDeletionCycle() {
        return getPttSelectDeletion();
    }

    public int getCapacityLimitSize() {
        return capacityLimitSize;
    }

    public void setCapacityLimitSize(int capacityLimitSize) {
        this.capacityLimitSize = capacityLimitSize;
        putUserInt(KEY_CAPACITY_LIMIT_SIZE, capacityLimitSize);
    }

    public long getFileLimitSize() {
        return fileLimitSize;
    }

    public void setFileLimitSize(long fileLimitSize) {
        // Written as a long. Reading this key as an int would throw.
        this.fileLimitSize = fileLimitSize;
        putUserLong(KEY_FILE_LIMIT_SIZE, fileLimitSize);
    }

    public boolean isShowChartWhenPushToTalk() {
        return showChartWhenPushToTalk;
    }

    public void setShowChartWhenPushToTalk(boolean showChartWhenPushToTalk) {
        this.showChartWhenPushToTalk = showChartWhenPushToTalk;
        putUserBoolean(KEY_SHOW_CHART_WHEN_PUSH_TO_TALK, showChartWhenPushToTalk);
    }

    /**
     * These three getters all return showChartWhenPushToTalk.
     */
    public boolean isAudioGraphEnabled() {
        return isShowChartWhenPushToTalk();
    }

    public boolean isVoiceLevelEnabled() {
        return isShowChartWhenPushToTalk();
    }

    public boolean isCurrentChannelAudioOn() {
        return isShowChartWhenPushToTalk();
    }

    public boolean isAppRestartAfterReboot() {
        return appRestartAfterReboot;
    }

    public void setScreenLockWhenPushToTalk(boolean screenLockWhenPushToTalk) {
        this.screenLockWhenPushToTalk = screenLockWhenPushToTalk;
        putUserBoolean(KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK, screenLockWhenPushToTalk);
    }

    /**
     * Passes the value unchanged to screenLockWhenPushToTalk.
     */
    public void setDisableAutoLockWhenAppRunning(boolean disableAutoLock) {
        setScreenLockWhenPushToTalk(disableAutoLock);
    }

    public boolean isForegroundAppWhenPushToTalk() {
        return foregroundAppWhenPushToTalk;
    }

    public boolean isBluetoothBatterySaveMode() {
        return this.bluetoothBatterySaveMode;
    }

    public boolean isFastRetry() {
        return this.fastRetry;
    }

    public void setFastRetry(boolean fastRetry) {
        this.fastRetry = fastRetry;
        putUserBoolean(KEY_FAST_RETRY, fastRetry);
    }

    /**
     * Alias of setFastRetry.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        setFastRetry(autoReconnect);
    }

    public boolean isKioskMode() {
        return this.kioskMode;
    }

    public boolean isUseOnlyTcpOnWifi() {
        return this.useOnlyTcpOnWifi;
    }

    public void setUseOnlyTcpOnWifi(boolean useOnlyTcpOnWifi) {
        this.useOnlyTcpOnWifi = useOnlyTcpOnWifi;
        putUserBoolean(KEY_USE_ONLY_TCP_ON_WIFI, useOnlyTcpOnWifi);
    }

    public boolean isUseOnlyTcpOnMobile() {
        return this.useOnlyTcpOnMobile;
    }

    public boolean isInputDenoiserEnabled() {
        return this.inputDenoiserEnabled;
    }

    public void setInputDenoiserEnabled(boolean inputDenoiserEnabled) {
        this.inputDenoiserEnabled = inputDenoiserEnabled;
        putUserBoolean(KEY_INPUT_DENOISER_ENABLED, inputDenoiserEnabled);
    }

    public boolean isOutputDenoiserEnabled() {
        return this.outputDenoiserEnabled;
    }

    public boolean isInputLpfEnabled() {
        return this.inputLpfEnabled;
    }

    public boolean isOutputLpfEnabled() {
        return this.outputLpfEnabled;
    }

    public boolean isOutputSpeakerAutoOffEnabled() {
        return outputSpeakerAutoOffEnabled;
    }

    public void setOutputSpeakerAutoOffEnabled(
            boolean outputSpeakerAutoOffEnabled) {
        this.outputSpeakerAutoOffEnabled = outputSpeakerAutoOffEnabled;
        putUserBoolean(KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED, outputSpeakerAutoOffEnabled);
    }

    /**
     * Alias of isOutputSpeakerAutoOffEnabled.
     */
    public boolean getOutputSpeakerAutoOffEnabled() {
        return isOutputSpeakerAutoOffEnabled();
    }

    public boolean isMicToSpeakerEnabled() {
        return micToSpeakerEnabled;
    }

    public void setMicToSpeakerEnabled(boolean micToSpeakerEnabled) {
        this.micToSpeakerEnabled = micToSpeakerEnabled;
        putUserBoolean(KEY_MIC_TO_SPEAKER_ENABLED, micToSpeakerEnabled);
    }


    public boolean isNetworkLogging() {
        return this.networkLogging;
    }

    public void setNetworkLogging(boolean networkLogging) {
        this.networkLogging = networkLogging;
        putUserBoolean(KEY_NETWORK_LOGGING, networkLogging);

    }

    public boolean isDevelopmentLogging() {
        return this.developmentLogging;
    }

    public void setDevelopmentLogging(boolean developmentLogging) {
        this.developmentLogging = developmentLogging;
        putUserBoolean(KEY_DEVELOPMENT_LOGGING, developmentLogging);
    }

    public boolean isUseMulticast() {
        return useMulticast;
    }

    public void setUseMulticast(boolean useMulticast) {
        this.useMulticast = useMulticast;
        putUserBoolean(KEY_USE_MULTICAST, useMulticast);
    }

    public PttMode getPttMode() {
        return this.pttMode;
    }

    /**
     * Persists before updating the field. A null pttMode throws here and leaves the field
     * unchanged.
     */
    public void setPttMode(PttMode pttMode) {
        putUserInt(KEY_PTT_MODE, pttMode.ordinal());
        this.pttMode = pttMode;
    }

    public CameraType getVideoPttCameraType() {
        return this.videoPttCameraType;
    }

    public void setVideoPttCameraType(CameraType videoPttCameraType) {
        this.videoPttCameraType = videoPttCameraType;
        // Stores the ordinal: 0 for FRONT_CAMERA, 1 for BACK_CAMERA.
        putUserInt(KEY_VIDEO_PTT_CAMERA_TYPE, videoPttCameraType.ordinal());
    }

    /**
     * Returns the field loaded from KEY_VIDEO_SHARE_CAMERA_TYPE, which is BACK_CAMERA when unset.
     */
    public CameraType getVideoShareCameraType() {
        return this.videoShareCameraType;
    }

    /**
     * Stored under the literal per-user key "KEY_VAS", with a default of "111111" when nothing is
     * saved.
     */
    public String getVas() {
        return getUserString("KEY_VAS", "111111");
    }

    public void setVas(String vas) {
        // Passing null removes the key, so getVas then returns "111111" again.
        putUserString("KEY_VAS", vas);
    }

    public String getDeviceId() {
        // Returns the same per-account KEY_VAS text.
        return getVas();
    }

    public int getChatDeletionCycle() {
        return chatDeletionCycle;
    }

    public void setChatDeletionCycle(int chatDeletionCycle) {
        this.chatDeletionCycle = chatDeletionCycle;
        putUserInt(KEY_CHAT_DELETION_CYCLE, chatDeletionCycle);
    }

    public int getPttDeletionCycle() {
        return pttDeletionCycle;
    }

    public void setPttDeletionCycle(int pttDeletionCycle) {
        this.pttDeletionCycle = pttDeletionCycle;
        putUserInt(KEY_PTT_DELETION_CYCLE, pttDeletionCycle);
    }

    public int getChatAlarmTime() {
        return chatAlarmTime;
    }

    public void setChatAlarmTime(int chatAlarmTime) {
        this.chatAlarmTime = chatAlarmTime;
        putUserInt(KEY_CHAT_ALARM_TIME, chatAlarmTime);
    }

    public int getPttAlarmTime() {
        return pttAlarmTime;
    }

    public void setPttAlarmTime(int pttAlarmTime) {
        this.pttAlarmTime = pttAlarmTime;
        putUserInt(KEY_PTT_ALARM_TIME, pttAlarmTime);
    }

    /**
     * Returns pttAlarmTime.
     */
    public int getHistoryRetention() {
        return getPttAlarmTime();
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
        putUserBoolean(KEY_SUNDAY, sunday);
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
        putUserBoolean(KEY_MONDAY, monday);
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
        putUserBoolean(KEY_TUESDAY, tuesday);
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
        putUserBoolean(KEY_WEDNESDAY, wednesday);
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
        putUserBoolean(KEY_THURSDAY, thursday);
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
        putUserBoolean(KEY_FRIDAY, friday);
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
        putUserBoolean(KEY_SATURDAY, saturday);
    }

    public boolean isScreenLockWhenPushToTalk() {
        return screenLockWhenPushToTalk;
    }

    public void setAppRestartAfterReboot(boolean appRestartAfterReboot) {
        this.appRestartAfterReboot = appRestartAfterReboot;
        putUserBoolean(KEY_APP_RESTART_AFTER_REBOOT, appRestartAfterReboot);
    }

    /**
     * Alias of setAppRestartAfterReboot.
     */
    public void setAutoStart(boolean autoStart) {
        setAppRestartAfterReboot(autoStart);
    }

    public void setForegroundAppWhenPushToTalk(boolean foregroundAppWhenPushToTalk) {
        this.foregroundAppWhenPushToTalk = foregroundAppWhenPushToTalk;
        putUserBoolean(KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK, foregroundAppWhenPushToTalk);
    }

    public void setBluetoothBatterySaveMode(boolean bluetoothBatterySaveMode) {
        this.bluetoothBatterySaveMode = bluetoothBatterySaveMode;
        putUserBoolean(KEY_BLUETOOTH_BATTERY_SAVE_MODE, bluetoothBatterySaveMode);
    }

    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
        putUserBoolean(KEY_KIOSK_MODE, kioskMode);
    }

    public void setUseOnlyTcpOnMobile(boolean useOnlyTcpOnMobile) {
        this.useOnlyTcpOnMobile = useOnlyTcpOnMobile;
        putUserBoolean(KEY_USE_ONLY_TCP_ON_MOBILE, useOnlyTcpOnMobile);
    }

    /**
     * Writes the output denoiser setting, the same key that isOutputDenoiserEnabled reads.
     */
    public void setUseDenoiser(boolean useDenoiser) {
        // Uses the output denoiser's field and key. The input denoiser does not change.
        this.outputDenoiserEnabled = useDenoiser;
        putUserBoolean(KEY_OUTPUT_DENOISER_ENABLED, useDenoiser);
    }

    public void setOutputDenoiserEnabled(boolean outputDenoiserEnabled) {
        // Alias that goes through setUseDenoiser.
        setUseDenoiser(outputDenoiserEnabled);
    }

    public void setInputLpfEnabled(boolean inputLpfEnabled) {
        this.inputLpfEnabled = inputLpfEnabled;
        putUserBoolean(KEY_INPUT_LPF_ENABLED, inputLpfEnabled);
    }

    public void setOutputLpfEnabled(boolean outputLpfEnabled) {
        this.outputLpfEnabled = outputLpfEnabled;
        putUserBoolean(KEY_OUTPUT_LPF_ENABLED, outputLpfEnabled);
    }

    public boolean isLocationPermissionChecked() {
        // Returns showLocationPopup, which loads false by default.
        return showLocationPopup;
    }

    public void setLocationPermissionChecked(boolean locationPermissionChecked) {
        this.showLocationPopup = locationPermissionChecked;
        putUserBoolean(KEY_SHOW_LOCATION_POPUP, locationPermissionChecked);
    }

    public boolean isShowUpgragePopup() {
        return showUpgradePopup;
    }

    public void setShowUpgragePopup(boolean showUpgragePopup) {
        this.showUpgradePopup = showUpgragePopup;
        putUserBoolean(KEY_SHOW_UPGRAGE_POPUP, showUpgragePopup);
    }

    /**
     * isUpgradeAlertEnabled and setNewVersionAvailable both use showUpgradePopup.
     */
    public boolean isUpgradeAlertEnabled() {
        return isShowUpgragePopup();
    }

    public void setNewVersionAvailable(boolean available) {
        setShowUpgragePopup(available);
    }

    public boolean isFixVerticalMode() {
        return fixVerticalMode;
    }

    public void setFixVerticalMode(boolean fixVerticalMode) {
        this.fixVerticalMode = fixVerticalMode;
        putUserBoolean(KEY_FIX_VERTICAL_MODE, fixVerticalMode);
    }

    /**
     * Alias of setFixVerticalMode.
     */
    public void setOrientationLocked(boolean locked) {
        setFixVerticalMode(locked);
    }

    public void setLogoId(int logoid) {
        // Only the ID is stored here. The image data goes through setLogoData.
        this.logoId = logoid;
        putUserInt(KEY_LOGOID, logoid);
    }

    /**
     * A null array stores null. SharedPreferences treats that as removing the key, so
     * getLogoBitmap then sees "".
     */
    public void setLogoData(byte[] data) {

        String strBase64 = null;
        if (data != null)
            strBase64 = Base64.encodeToString(data, Base64.DEFAULT);

        // Written under the account prefix, so each account keeps its own logo.
        putUserString(KEY_LOGODATA, strBase64);
    }

    /**
     * Also caches the result in logoBitmap. With no stored logo, "" decodes to an empty array and
     * BitmapFactory returns null.
     */
    public Bitmap getLogoBitmap() {
        String dta = getUserString(KEY_LOGODATA, "");
        // Reached only if a null value is read back. The default "" is not null.
        if (dta == null)
            return null;

        // Flag 0 is Base64.DEFAULT, the flag setLogoData encodes with. Text that is not valid
        // Base64 makes decode throw IllegalArgumentException.
        byte[] decodedByte = Base64.decode(dta, 0);
        // decodeByteArray returns null for bytes that are not an image, and that null is cached in
        // logoBitmap.
        this.logoBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
        return logoBitmap;
    }

    public Bitmap getTopLogoBitmap() {
        // Alias of getLogoBitmap, which also refreshes the cached bitmap.
        return getLogoBitmap();
    }

    /**
     * The slot type is stored as text. getSelectedSlotType returns it as a string, with a default
     * of "0".
     */
    public void setSelectedSlotType(int slotType) {
        putUserString(KEY_SELECTED_SLOT_TYPE, Integer.toString(slotType));
    }

    public String getSelectedSlotType() {
        // Returns text such as "2". Parse it before comparing it with slot type numbers.
        return getUserString(KEY_SELECTED_SLOT_TYPE, Integer.toString(0));
    }

    /**
     * Status is a comma-separated record: type, value, then the four options. For example, (1, 5,
     * true, false, false, true) gives "1,5,true,false,false,true".
     */
    public void saveSlotStatus(int slotType, int slotValue, boolean firstOption,
            boolean secondOption, boolean thirdOption, boolean fourthOption) {
        // String.valueOf turns each boolean into "true" or "false".
        String status = Integer.toString(slotType) + "," + Integer.toString(slotValue) + ","
                + String.valueOf(firstOption) + "," + String.valueOf(secondOption) + ","
                + String.valueOf(thirdOption) + "," + String.valueOf(fourthOption);

        String key = "";
        // Only slot types 0 to 3 map to a key. Any other type returns without storing anything.
        switch (slotType) {
            case 0:
                key = KEY_SLOT_TYPE_A_STATUS_SAVE;
                break;
            case 1:
                key = KEY_SLOT_TYPE_B_STATUS_SAVE;
                break;
            case 2:
                key = KEY_SLOT_TYPE_C_STATUS_SAVE;
                break;
            case 3:
                key = KEY_SLOT_TYPE_ONE_1_STATUS_SAVE;
                break;
            default:
                return;
        }

        // The key is one of four fixed names, so a new save for the same slot type replaces the
        // previous record.
        putUserString(key, status);
    }

    /**
     * Stores channelId in the value position of the record.
     */
    public void saveSlotChannel(int slotType, int channelId, boolean firstOption,
            boolean secondOption, boolean thirdOption, boolean fourthOption) {
        saveSlotStatus(slotType, channelId, firstOption, secondOption, thirdOption, fourthOption);
    }

    /**
     * Uses the same 0 to 3 mapping as saveSlotStatus. Other types are ignored.
     */
    public void setEmptySlotStatus(int slotType) {

        DLog.log(prefsTag, "setEmptySlotStatus <===================== slotType : " + slotType);

        String key = "";
        switch (slotType) {
            case 0:
                key = KEY_SLOT_TYPE_A_STATUS_SAVE;
                break;
            case 1:
                key = KEY_SLOT_TYPE_B_STATUS_SAVE;
                break;
            case 2:
                key = KEY_SLOT_TYPE_C_STATUS_SAVE;
                break;
            case 3:
                key = KEY_SLOT_TYPE_ONE_1_STATUS_SAVE;
                break;
            default:
                return;
        }

        // Storing null removes the entry, so getSavedSlotList skips this slot.
        putUserString(key, null);
    }

    /**
     * Alias of setEmptySlotStatus.
     */
    public void clearSlot(int slotType) {
        setEmptySlotStatus(slotType);
    }

    /**
     * Returns saved status strings in fixed order A, B, C, ONE_1, ONE_2, ONE_3. Missing slots are
     * left out rather than added as placeholders, so list position does not identify the slot. Use
     * the leading type field of each string instead.
     */
    public ArrayList getSavedSlotList() {
        // Example: if only slots A and C are saved, the list has two entries, such as
        // "0,5,true,false,false,true" and "2,8,false,false,false,false", and index 1 holds slot C.
        ArrayList slotList = new ArrayList();

        // The null default tests for presence. The second read then fetches the stored text.
        if (getUserString(KEY_SLOT_TYPE_A_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_A_STATUS_SAVE, ""));
        if (getUserString(KEY_SLOT_TYPE_B_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_B_STATUS_SAVE, ""));
        if (getUserString(KEY_SLOT_TYPE_C_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_C_STATUS_SAVE, ""));
        if (getUserString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, ""));
        if (getUserString(KEY_SLOT_TYPE_ONE_2_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_ONE_2_STATUS_SAVE, ""));
        if (getUserString(KEY_SLOT_TYPE_ONE_3_STATUS_SAVE, null) != null)
            slotList.add(getUserString(KEY_SLOT_TYPE_ONE_3_STATUS_SAVE, ""));

        return slotList;
    }

    /**
     * Alias of getSavedSlotList.
     */
    public ArrayList getSlotStatusList() {
        return getSavedSlotList();
    }

    /**
     * The key is the name with the index appended. For example, channel 3 reads "KEY_CH_AMP3"
     * under the myID prefix.
     */
    public int getChannelAmp(int channelIndex) {
        return getUserInt(KEY_CH_AMP + channelIndex, 0);
    }

    /**
     * Keyed per channel ID, with a default of false. model must not be null.
     */
    public boolean isForegroundVox(ProPttChannel model) {

        return getUserBoolean(KEY_FOREGROUND_VOX + model.getChannelId(), false);
    }

    /**
     * Must build the same key as isForegroundVox.
     */
    public void setForegroundVox(ProPttChannel model, boolean on) {

        // The channel's ID is appended to the name, then myID is prefixed. A null model throws
        // here as well.
        putUserBoolean(KEY_FOREGROUND_VOX + model.getChannelId(), on);
    }

    public void saveVoxEnabled(ProPttChannel model, boolean on) {
        // Alias of setForegroundVox, using the same per-channel key.
        setForegroundVox(model, on);
    }
}
