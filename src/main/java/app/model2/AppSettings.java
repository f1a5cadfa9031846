/*
 * Holds one process-wide set of app settings: device, account and server strings kept only in
 * memory, a group of feature flags persisted in SharedPreferences, and read-only policy strings.
 * getInstance creates the single object on first use. Every flag getter then reads from storage
 * through readBoolean and every flag setter writes through writeBoolean, so for flags the stored
 * value is what counts, not the field. Each flag access also goes through PTTRepository2 and its
 * session repository to build the storage key, so flags depend on that object being available
 * every time.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    /**
     * Context from the first getInstance call; every SharedPreferences access in readBoolean and
     * writeBoolean goes through it.
     */
    private Context context;

    /**
     * Name of the SharedPreferences file that holds the flags, opened in MODE_PRIVATE; each flag
     * key adds a second prefix, from the session repository, on top of the flag name.
     */
    private final String prefix = "ProVisionTokenRepository";
    /**
     * Device, account and server strings live only in these public fields. Nothing here persists
     * them, so in a new process they are null until set again, and clearCachedValues nulls most of
     * them.
     */
    public String mobileNumber, email, nickname, sessionId, deviceName, region, language, serverUrl, userName, password;
    public String avatarUrl, timeZone, appVersion, osVersion, pushToken, brand, modelName, imei, serialNumber, macAddress;
    /**
     * In-memory counters: retryCount starts at 0 and bufferSize at 10, and clearCachedValues
     * resets neither.
     */
    public int retryCount;

    public int bufferSize = 10;

    private static AppSettings instance;

    private boolean useInterception = false;

    /**
     * Last value read or written for each flag. The is* getters overwrite these from storage on
     * every call, so each field only mirrors what is stored.
     */
    private boolean audioQuality = false;
    private boolean videoQuality = false;
    private boolean videoShareQuality = false;
    private boolean savePttHistory = false;
    private boolean saveSendingPttHistory = false;
    private boolean pttDeletionCycle = false;
    private boolean chatDeletionCycle = false;
    private boolean sendLocation = false;
    private boolean locationSensitivity = false;
    private boolean locationTransferCycle = false;
    private boolean manMovement = false;

    /**
     * Per-user policy values the settings screens check. Nothing in the app sets them, so each
     * stays null and the time limit 0.
     */
    private String audioQualityPolicy, videoQualityPolicy, sendLocationPolicy, locationSensitivityPolicy;
    private String locationTransferCyclePolicy, chatDeletionCyclePolicy, chatDeletionCycleOverride;
    private String pttDeletionCyclePolicy, pttDeletionCycleOverride;
    private String savePttHistoryPolicy, saveSendingPttHistoryPolicy;
    private String videoPermission, mapOption, chatPermission, broadcastPermission, videoRecordOption;
    private String setupOption, accountType;
    private int videoTimeLimit;

    private AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Reads a stored flag and returns bDefaultValue when the key is absent. The key is the session
     * repository prefix joined with the flag name. For example, with prefix P the audio flag lives
     * under P + KEY_AUDIO_QUALITY, so a different prefix sees its own values, false until written.
     */
    private boolean readBoolean(String key, boolean bDefaultValue) {
        return context.getSharedPreferences(prefix, Context.MODE_PRIVATE)
                .getBoolean(PTTRepository2.initInstance(context).getSessionRepository().prefix + key, bDefaultValue);
    }

    /**
     * Stores a flag under the same composed key that readBoolean uses. commit writes synchronously
     * on the calling thread before returning, so a read right after sees the value. The Boolean is
     * auto-unboxed, so passing null would throw.
     */
    private void writeBoolean(String key, Boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(PTTRepository2.initInstance(context).getSessionRepository().prefix + key, value);

        editor.commit();
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUseInterception(boolean useInterception) {
        this.useInterception = useInterception;

        writeBoolean("KEY_IS_USE_INTERCEPTION", useInterception);
    }

    /**
     * Like every is* flag getter, this reads storage on each call and refreshes the field. An
     * absent key yields false, so a flag that was never set reads as off.
     */
    public boolean isAudioQuality() {
        audioQuality = readBoolean("KEY_AUDIO_QUALITY", false);

        return audioQuality;
    }

    /**
     * Writes the field and storage together; the next isAudioQuality call returns this value as
     * long as the session prefix has not changed.
     */
    public void setAudioQuality(boolean audioQuality) {
        this.audioQuality = audioQuality;

        writeBoolean("KEY_AUDIO_QUALITY", audioQuality);
    }

    public boolean isVideoQuality() {
        videoQuality = readBoolean("KEY_VIDEO_QUALITY", false);

        return videoQuality;
    }

    public void setVideoQuality(boolean videoQuality) {
        this.videoQuality = videoQuality;

        writeBoolean("KEY_VIDEO_QUALITY", videoQuality);
    }

    public boolean isVideoShareQuality() {
        videoShareQuality = readBoolean("KEY_VIDEO_SHARE_QUALITY", false);

        return videoShareQuality;
    }

    public void setVideoShareQuality(boolean videoShareQuality) {
        this.videoShareQuality = videoShareQuality;

        writeBoolean("KEY_VIDEO_SHARE_QUALITY", videoShareQuality);
    }

    public boolean isSavePttHistory() {
        savePttHistory = readBoolean("KEY_SAVE_PTT_HISTORY", false);

        return savePttHistory;
    }

    public void setSavePttHistory(boolean savePttHistory) {
        this.savePttHistory = savePttHistory;

        writeBoolean("KEY_SAVE_PTT_HISTORY", savePttHistory);
    }

    public boolean isSaveSendingPttHistory() {
        saveSendingPttHistory = readBoolean("KEY_SAVE_SENDING_PTT_HISTORY", false);

        return saveSendingPttHistory;
    }

    public void setSaveSendingPttHistory(boolean saveSendingPttHistory) {
        this.saveSendingPttHistory = saveSendingPttHistory;

        writeBoolean("KEY_SAVE_SENDING_PTT_HISTORY", saveSendingPttHistory);
    }

    public boolean isPttDeletionCycle() {
        pttDeletionCycle = readBoolean("KEY_PTT_DELETION_CYCLE", false);

        return pttDeletionCycle;
    }

    public void setPttDeletionCycle(boolean pttDeletionCycle) {
        this.pttDeletionCycle = pttDeletionCycle;

        writeBoolean("KEY_PTT_DELETION_CYCLE", pttDeletionCycle);
    }

    public boolean isChatDeletionCycle() {
        chatDeletionCycle = readBoolean("KEY_CHAT_DELETION_CYCLE", false);

        return chatDeletionCycle;
    }

    public void setChatDeletionCycle(boolean chatDeletionCycle) {
        this.chatDeletionCycle = chatDeletionCycle;

        writeBoolean("KEY_CHAT_DELETION_CYCLE", chatDeletionCycle);
    }

    public boolean isSendLocation() {
        sendLocation = readBoolean("KEY_SEND_LOCATION", false);

        return sendLocation;
    }

    public void setSendLocation(boolean sendLocation) {
        this.sendLocation = sendLocation;

        writeBoolean("KEY_SEND_LOCATION", sendLocation);
    }

    public boolean isLocationSensitivity() {
        locationSensitivity = readBoolean("KEY_LOCATION_SENSITIVITY", false);

        return locationSensitivity;
    }

    public void setLocationSensitivity(boolean locationSensitivity) {
        this.locationSensitivity = locationSensitivity;

        writeBoolean("KEY_LOCATION_SENSITIVITY", locationSensitivity);
    }

    public boolean isLocationTransferCycle() {
        locationTransferCycle = readBoolean("KEY_LOCATION_TRANSFER_CYCLE", false);

        return locationTransferCycle;
    }

    public void setLocationTransferCycle(boolean locationTransferCycle) {
        this.locationTransferCycle = locationTransferCycle;

        writeBoolean("KEY_LOCATION_TRANSFER_CYCLE", locationTransferCycle);
    }

    public boolean isManMovement() {
        manMovement = readBoolean("KEY_MAN_MOVEMENT", false);

        return manMovement;
    }

    public void setManMovement(boolean manMovement) {
        this.manMovement = manMovement;

        writeBoolean("KEY_MAN_MOVEMENT", manMovement);
    }

    /**
     * Creates the single instance lazily on the first call. The context from that first call is
     * kept, and the arguments of later calls are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    /**
     * Nulls the in-memory strings from mobileNumber through imei. serialNumber, macAddress,
     * countryCode, accountType, the policy strings, retryCount, bufferSize and all persisted flags
     * keep their values.
     */
    public void clearCachedValues() {
        mobileNumber = null;
        email = null;
        nickname = null;
        sessionId = null;
        deviceName = null;
        region = null;
        language = null;
        serverUrl = null;
        userName = null;
        password = null;
        avatarUrl = null;
        timeZone = null;
        appVersion = null;
        osVersion = null;
        pushToken = null;
        brand = null;
        modelName = null;
        imei = null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Declared after its accessors, which Java allows. Like the other strings it is held only in
     * memory, and clearCachedValues leaves it set.
     */
    public String countryCode;

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLanguage() {
        return language;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getBrand() {
        return brand;
    }

    public String getModelName() {
        return modelName;
    }

    public String getImei() {
        return imei;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns audioQualityPolicy. None of the policy getters from here on has a matching setter in
     * this class, except accountType.
     */
    public String getQualityPolicy() {
        return audioQualityPolicy;
    }

    public String getVideoQualityPolicy() {
        return videoQualityPolicy;
    }

    public String getLocationPolicy() {
        return sendLocationPolicy;
    }

    public String getUserLocationPolicy() {
        return locationSensitivityPolicy;
    }

    /**
     * Returns locationTransferCyclePolicy.
     */
    public String getPttToken() {
        return locationTransferCyclePolicy;
    }

    /**
     * Returns the in-memory chat deletion policy string; it has no link to the boolean read by
     * isChatDeletionCycle from preferences.
     */
    public String getChatDeletionCycle() {
        return chatDeletionCyclePolicy;
    }

    public String getChatDeletionCycleOverride() {
        return chatDeletionCycleOverride;
    }

    /**
     * Returns the in-memory PTT deletion policy string; it is separate from the stored boolean
     * behind isPttDeletionCycle.
     */
    public String getPttDeletionCycle() {
        return pttDeletionCyclePolicy;
    }

    public String getPttDeletionCycleOverride() {
        return pttDeletionCycleOverride;
    }

    public String getSavePttHistoryPolicy() {
        return savePttHistoryPolicy;
    }

    public String getSaveSendingPttHistoryPolicy() {
        return saveSendingPttHistoryPolicy;
    }

    public String getVideoPermission() {
        return videoPermission;
    }

    public String getMapOption() {
        return mapOption;
    }

    public String getChatPermission() {
        return chatPermission;
    }

    public String getBroadcastPermission() {
        return broadcastPermission;
    }

    public String getVideoRecordOption() {
        return videoRecordOption;
    }

    public String getSetupOption() {
        return setupOption;
    }

    public String getAccountType() {
        return accountType;
    }

    /**
     * accountType is held only in memory and is not reset by clearCachedValues.
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public int getVideoTimeLimit() {
        return videoTimeLimit;
    }
}
