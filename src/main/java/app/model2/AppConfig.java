/*
 * Holds the preset values from the configuration file as raw strings in one process-wide instance.
 * The loader writes each value through a setter, and other code reads it through a getter. A null
 * field means no preset for that setting. Getter names do not follow the field names, so each
 * setter's comment names the getter that returns its field. No value is parsed, trimmed or checked
 * here.
 */
package app.model2;

import android.content.Context;

/**
 * The values of /ProPTT2/ProPTT2.ini that RootActivity.loadSettingsFromFile hands over, one
 * string per key as the file has it. A non-null value means the file presets that setting, and
 * the settings screens lock the matching row. Kept in memory only, so each start reads the file
 * again and a removed file leaves nothing behind.
 */
public class AppConfig {
    /**
     * Created on the first getInstance call and never replaced. Values set during one run stay
     * until a setter overwrites them.
     */
    private static AppConfig instance;

    private String audioQuality;
    private String autoLogIn;
    private String autoLoginPossible;
    private String autoReconnect;
    private String autoStart;
    private String companyLogo;
    private String companyName;
    private String currentChannelBroadcast;
    private String currentChannelKeycode;
    private String deviceCode;
    private String disableService;
    private String domain;
    private String earphoneMode;
    private String encryptedUserPassword;
    private String functionBroadcast;
    private String functionKeycode;
    private String hasLeftRightKey;
    private String kioskMode;
    private String locationSendingInterval;
    private String locationSensitivity;
    private String mapKeycode;
    private String moveTo11ScreenWhenReceive11Ptt;
    private String moveToLast11ChannelBroadcast;
    private String moveToLast11ChannelKeycode;
    private String moveToLastChannelBroadcast;
    private String moveToLastChannelKeycode;
    private String nextChannelBroadcast;
    private String nextChannelKeycode;
    private String nonScreenDevice;
    private String onAlerted;
    private String onJoined;
    private String onLatency;
    private String onLeaved;
    private String onLogOut;
    private String onLogin;
    private String onPttLocked;
    private String onPttUnlocked;
    private String onSosFired;
    private String playBroadcast;
    private String playKeycode;
    private String prevChannelBroadcast;
    private String prevChannelKeycode;
    private String pttBroadcastDown;
    private String pttBroadcastUp;
    private String pttHistoryBroadcast;
    private String pttKeycode;
    private String pttMode;
    private String serverAddress;
    private String skipConnectedChannel;
    private String sosBroadcast;
    private String sosKeycode;
    private String startChannel;
    private String touchScreenPtt;
    private String touchableDevice;
    private String useAlertReceiveSound;
    private String useAppForegroundWhenReceive11Ptt;
    private String useAppForegroundWhenReceivePtt;
    private String useAppForegroundWhenSendPtt;
    private String useAutoRotation;
    private String useChannelNameOnMain;
    private String useDeviceLogin;
    private String useDisableAutoLockWhenAppRunning;
    private String useDisconnectSound;
    private String useGoToVibration;
    private String useImei;
    private String useInterception;
    private String useMobileOnly;
    private String useMp3Mode;
    private String useNoiseReductionAtAudioInput;
    private String useNumberKeyPad;
    private String usePhoneNumber;
    private String usePttEndSound;
    private String usePttReceiveSound;
    private String usePttSendSound;
    private String useScreenLock;
    private String useSecureLogin;
    private String useSetupEdit;
    private String useSosReceiveSound;
    private String useSosSendSound;
    private String useSsaid;
    private String useVolumeSync;
    private String userId;
    private String userPassword;
    private String videoShareBroadcast;
    private String videoShareKeycode;

    /**
     * Settings that no key of ProPTT2.ini fills; they stay null, which every caller reads as
     * not preset.
     */
    private String keepSession;
    private String goToLoginOption;
    private String forceValue;
    private String skipUpgrade;
    private String fixedChannelMode;
    private String channelSettingEnabled;

    private AppConfig() {
    }

    /**
     * The context argument is not used. Every call returns the same object, whose fields all start
     * as null.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * DisableService: "auto", "true" or "false".
     */
    public String getLanguage() {
        // No conversion is done. The raw string, or null, is returned as stored.
        return disableService;
    }

    /**
     * ServerAddress.
     */
    public String getServerAddress() {
        // Returned as stored, with no trimming or format check.
        return serverAddress;
    }

    /**
     * Domain, the part after '@' of the preset user ID.
     */
    public String getColorSetting() {
        return domain;
    }

    /**
     * CompanyLogo.
     */
    public String getCompanyLogo() {
        return companyLogo;
    }

    /**
     * "true" when AutoLogIn is on and UserID with a password is preset, else null.
     */
    public String getRestValue() {
        // The value is chosen by whoever calls setAutoLoginPossible. This class computes nothing
        // from autoLogIn or userId.
        return autoLoginPossible;
    }

    /**
     * UserID.
     */
    public String getPresetSaveId() {
        return userId;
    }

    /**
     * AutoLogIn, kept only when it reads true.
     */
    public String getPresetAutoLogin() {
        return autoLogIn;
    }

    /**
     * AutoReconnect, kept only when it reads true.
     */
    public String getFastRetryPolicy() {
        return autoReconnect;
    }

    /**
     * AutoStart, kept only when it reads true.
     */
    public String getRestartAfterRebootPolicy() {
        return autoStart;
    }

    /**
     * UseDisconnectSound, kept only when it reads false.
     */
    public String getDisconnectionSoundConfig() {
        return useDisconnectSound;
    }

    /**
     * UseInterception, kept only when it reads true.
     */
    public String getInterceptionPolicy() {
        return useInterception;
    }

    /**
     * EarphoneMode.
     */
    public String getEarphonePolicy() {
        return earphoneMode;
    }

    /**
     * AudioQuality.
     */
    public String getQualityRestriction() {
        return audioQuality;
    }

    /**
     * LocationSensitivity.
     */
    public String getSessionKey() {
        return locationSensitivity;
    }

    /**
     * LocationSendingInterval, kept only when numeric.
     */
    public String getSessionToken() {
        return locationSendingInterval;
    }

    /**
     * PTTMode.
     */
    public String getPushToTalkButtonPolicy() {
        return pttMode;
    }

    /**
     * SkipConnectedChannel.
     */
    public String getSkipConnectedChannelPolicy() {
        return skipConnectedChannel;
    }

    /**
     * PTTKeycode, kept only when numeric.
     */
    public String getExternalButtonPolicy() {
        return pttKeycode;
    }

    /**
     * SOSKeycode, kept only when numeric.
     */
    public String getSosButtonPolicy() {
        return sosKeycode;
    }

    /**
     * NextChannelKeycode, kept only when numeric.
     */
    public String getNextChannelButtonPolicy() {
        return nextChannelKeycode;
    }

    /**
     * PrevChannelKeycode, kept only when numeric.
     */
    public String getPreviousChannelButtonPolicy() {
        return prevChannelKeycode;
    }

    /**
     * PlayKeycode, kept only when numeric.
     */
    public String getSessionId() {
        return playKeycode;
    }

    /**
     * FunctionKeycode, kept only when numeric.
     */
    public String getFunctionKeycode() {
        return functionKeycode;
    }

    /**
     * MapKeycode, kept only when numeric.
     */
    public String getUserKeycode() {
        return mapKeycode;
    }

    /**
     * CurrentChannelKeycode, kept only when numeric.
     */
    public String getCurrentChannelKeycode() {
        return currentChannelKeycode;
    }

    /**
     * VideoShareKeycode.
     */
    public String getStatus() {
        return videoShareKeycode;
    }

    /**
     * UseSecureLogin.
     */
    public String getLoginValue() {
        return useSecureLogin;
    }

    /**
     * UseSSAID.
     */
    public String getSsaidValue() {
        return useSsaid;
    }

    /**
     * UseIMEI.
     */
    public String getImeiValue() {
        return useImei;
    }

    /**
     * UsePhoneNumber.
     */
    public String getPhoneNumberValue() {
        return usePhoneNumber;
    }

    /**
     * UseDeviceLogin.
     */
    public String getDeviceLoginValue() {
        return useDeviceLogin;
    }

    /**
     * UseMobileOnly.
     */
    public String getMobileOnlyValue() {
        return useMobileOnly;
    }

    /**
     * UsePTTSendSound.
     */
    public String getPttSendLockSoundConfig() {
        return usePttSendSound;
    }

    /**
     * UsePTTReceiveSound.
     */
    public String getPttReceiveLockSoundConfig() {
        return usePttReceiveSound;
    }

    /**
     * UsePTTEndSound.
     */
    public String getPttEndLockSoundConfig() {
        return usePttEndSound;
    }

    /**
     * UseSOSSendSound.
     */
    public String getSosSendSoundConfig() {
        return useSosSendSound;
    }

    /**
     * UseSOSReceiveSound.
     */
    public String getSosSoundConfig() {
        return useSosReceiveSound;
    }

    /**
     * UseAlertReceiveSound.
     */
    public String getAlertSoundConfig() {
        return useAlertReceiveSound;
    }

    /**
     * NonScreenDevice.
     */
    public String getStoredFlag() {
        return nonScreenDevice;
    }

    /**
     * TouchScreenPTT.
     */
    public String getScreenPttPolicy() {
        return touchScreenPtt;
    }

    /**
     * UseAutoRotation.
     */
    public String getFixVerticalModeConfig() {
        return useAutoRotation;
    }

    /**
     * UseGoToVibration.
     */
    public String getVibrateOnMute() {
        return useGoToVibration;
    }

    /**
     * UseScreenLock.
     */
    public String getScreenLockPolicy() {
        return useScreenLock;
    }

    public String getKeepSession() {
        return keepSession;
    }

    public String getGoToLoginOption() {
        return goToLoginOption;
    }

    public String getForceValue() {
        return forceValue;
    }

    public String getSkipUpgrade() {
        return skipUpgrade;
    }

    public String getFixedChannelMode() {
        return fixedChannelMode;
    }

    public String getChannelSettingEnabled() {
        return channelSettingEnabled;
    }

    /**
     * Read back through getQualityRestriction.
     */
    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    /**
     * Read back through getPresetAutoLogin.
     */
    public void setAutoLogIn(String autoLogIn) {
        this.autoLogIn = autoLogIn;
    }

    /**
     * Read back through getRestValue. Nothing here keeps this value in step with autoLogIn or
     * userId.
     */
    public void setAutoLoginPossible(String autoLoginPossible) {
        this.autoLoginPossible = autoLoginPossible;
    }

    /**
     * Read back through getFastRetryPolicy.
     */
    public void setAutoReconnect(String autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * Read back through getRestartAfterRebootPolicy.
     */
    public void setAutoStart(String autoStart) {
        this.autoStart = autoStart;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCurrentChannelBroadcast(String currentChannelBroadcast) {
        this.currentChannelBroadcast = currentChannelBroadcast;
    }

    /**
     * Read back through getCurrentChannelKeycode. It is kept as text, so a caller that needs the
     * key code parses it.
     */
    public void setCurrentChannelKeycode(String currentChannelKeycode) {
        this.currentChannelKeycode = currentChannelKeycode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    /**
     * Read back through getLanguage, the only getter for this field.
     */
    public void setDisableService(String disableService) {
        this.disableService = disableService;
    }

    /**
     * Read back through getColorSetting.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Read back through getEarphonePolicy.
     */
    public void setEarphoneMode(String earphoneMode) {
        this.earphoneMode = earphoneMode;
    }

    public void setEncryptedUserPassword(String encryptedUserPassword) {
        this.encryptedUserPassword = encryptedUserPassword;
    }

    public void setFunctionBroadcast(String functionBroadcast) {
        this.functionBroadcast = functionBroadcast;
    }

    /**
     * Read back through getFunctionKeycode as text.
     */
    public void setFunctionKeycode(String functionKeycode) {
        this.functionKeycode = functionKeycode;
    }

    public void setHasLeftRightKey(String hasLeftRightKey) {
        this.hasLeftRightKey = hasLeftRightKey;
    }

    public void setKioskMode(String kioskMode) {
        this.kioskMode = kioskMode;
    }

    /**
     * Read back through getSessionToken. It is stored as text even though it holds a number.
     */
    public void setLocationSendingInterval(String locationSendingInterval) {
        this.locationSendingInterval = locationSendingInterval;
    }

    /**
     * Read back through getSessionKey.
     */
    public void setLocationSensitivity(String locationSensitivity) {
        this.locationSensitivity = locationSensitivity;
    }

    /**
     * Read back through getUserKeycode.
     */
    public void setMapKeycode(String mapKeycode) {
        this.mapKeycode = mapKeycode;
    }

    public void setMoveTo11ScreenWhenReceive11Ptt(String moveTo11ScreenWhenReceive11Ptt) {
        this.moveTo11ScreenWhenReceive11Ptt = moveTo11ScreenWhenReceive11Ptt;
    }

    public void setMoveToLast11ChannelBroadcast(String moveToLast11ChannelBroadcast) {
        this.moveToLast11ChannelBroadcast = moveToLast11ChannelBroadcast;
    }

    public void setMoveToLast11ChannelKeycode(String moveToLast11ChannelKeycode) {
        this.moveToLast11ChannelKeycode = moveToLast11ChannelKeycode;
    }

    public void setMoveToLastChannelBroadcast(String moveToLastChannelBroadcast) {
        this.moveToLastChannelBroadcast = moveToLastChannelBroadcast;
    }

    public void setMoveToLastChannelKeycode(String moveToLastChannelKeycode) {
        this.moveToLastChannelKeycode = moveToLastChannelKeycode;
    }

    public void setNextChannelBroadcast(String nextChannelBroadcast) {
        this.nextChannelBroadcast = nextChannelBroadcast;
    }

    /**
     * Read back through getNextChannelButtonPolicy.
     */
    public void setNextChannelKeycode(String nextChannelKeycode) {
        this.nextChannelKeycode = nextChannelKeycode;
    }

    /**
     * Read back through getStoredFlag.
     */
    public void setNonScreenDevice(String nonScreenDevice) {
        this.nonScreenDevice = nonScreenDevice;
    }

    public void setOnAlerted(String onAlerted) {
        this.onAlerted = onAlerted;
    }

    public void setOnJoined(String onJoined) {
        this.onJoined = onJoined;
    }

    public void setOnLatency(String onLatency) {
        this.onLatency = onLatency;
    }

    public void setOnLeaved(String onLeaved) {
        this.onLeaved = onLeaved;
    }

    public void setOnLogOut(String onLogOut) {
        this.onLogOut = onLogOut;
    }

    public void setOnLogin(String onLogin) {
        this.onLogin = onLogin;
    }

    public void setOnPttLocked(String onPttLocked) {
        this.onPttLocked = onPttLocked;
    }

    public void setOnPttUnlocked(String onPttUnlocked) {
        this.onPttUnlocked = onPttUnlocked;
    }

    public void setOnSosFired(String onSosFired) {
        this.onSosFired = onSosFired;
    }

    public void setPlayBroadcast(String playBroadcast) {
        this.playBroadcast = playBroadcast;
    }

    /**
     * Read back through getSessionId.
     */
    public void setPlayKeycode(String playKeycode) {
        this.playKeycode = playKeycode;
    }

    public void setPrevChannelBroadcast(String prevChannelBroadcast) {
        this.prevChannelBroadcast = prevChannelBroadcast;
    }

    /**
     * Read back through getPreviousChannelButtonPolicy.
     */
    public void setPrevChannelKeycode(String prevChannelKeycode) {
        this.prevChannelKeycode = prevChannelKeycode;
    }

    public void setPttBroadcastDown(String pttBroadcastDown) {
        this.pttBroadcastDown = pttBroadcastDown;
    }

    public void setPttBroadcastUp(String pttBroadcastUp) {
        this.pttBroadcastUp = pttBroadcastUp;
    }

    public void setPttHistoryBroadcast(String pttHistoryBroadcast) {
        this.pttHistoryBroadcast = pttHistoryBroadcast;
    }

    /**
     * Read back through getExternalButtonPolicy. The text must be parsed before it is used as a
     * key code.
     */
    public void setPttKeycode(String pttKeycode) {
        this.pttKeycode = pttKeycode;
    }

    /**
     * Read back through getPushToTalkButtonPolicy.
     */
    public void setPttMode(String pttMode) {
        this.pttMode = pttMode;
    }

    /**
     * Read back through getServerAddress, unchanged.
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Read back through getSkipConnectedChannelPolicy.
     */
    public void setSkipConnectedChannel(String skipConnectedChannel) {
        this.skipConnectedChannel = skipConnectedChannel;
    }

    public void setSosBroadcast(String sosBroadcast) {
        this.sosBroadcast = sosBroadcast;
    }

    /**
     * Read back through getSosButtonPolicy.
     */
    public void setSosKeycode(String sosKeycode) {
        this.sosKeycode = sosKeycode;
    }

    public void setStartChannel(String startChannel) {
        this.startChannel = startChannel;
    }

    /**
     * Read back through getScreenPttPolicy.
     */
    public void setTouchScreenPtt(String touchScreenPtt) {
        this.touchScreenPtt = touchScreenPtt;
    }

    public void setTouchableDevice(String touchableDevice) {
        this.touchableDevice = touchableDevice;
    }

    /**
     * Read back through getAlertSoundConfig.
     */
    public void setUseAlertReceiveSound(String useAlertReceiveSound) {
        this.useAlertReceiveSound = useAlertReceiveSound;
    }

    public void setUseAppForegroundWhenReceive11Ptt(String useAppForegroundWhenReceive11Ptt) {
        this.useAppForegroundWhenReceive11Ptt = useAppForegroundWhenReceive11Ptt;
    }

    public void setUseAppForegroundWhenReceivePtt(String useAppForegroundWhenReceivePtt) {
        this.useAppForegroundWhenReceivePtt = useAppForegroundWhenReceivePtt;
    }

    public void setUseAppForegroundWhenSendPtt(String useAppForegroundWhenSendPtt) {
        this.useAppForegroundWhenSendPtt = useAppForegroundWhenSendPtt;
    }

    /**
     * Read back through getFixVerticalModeConfig.
     */
    public void setUseAutoRotation(String useAutoRotation) {
        this.useAutoRotation = useAutoRotation;
    }

    public void setUseChannelNameOnMain(String useChannelNameOnMain) {
        this.useChannelNameOnMain = useChannelNameOnMain;
    }

    /**
     * Read back through getDeviceLoginValue.
     */
    public void setUseDeviceLogin(String useDeviceLogin) {
        this.useDeviceLogin = useDeviceLogin;
    }

    public void setUseDisableAutoLockWhenAppRunning(String useDisableAutoLockWhenAppRunning) {
        this.useDisableAutoLockWhenAppRunning = useDisableAutoLockWhenAppRunning;
    }

    /**
     * Read back through getDisconnectionSoundConfig.
     */
    public void setUseDisconnectSound(String useDisconnectSound) {
        this.useDisconnectSound = useDisconnectSound;
    }

    /**
     * Read back through getVibrateOnMute.
     */
    public void setUseGoToVibration(String useGoToVibration) {
        this.useGoToVibration = useGoToVibration;
    }

    /**
     * Read back through getImeiValue.
     */
    public void setUseImei(String useImei) {
        this.useImei = useImei;
    }

    /**
     * Read back through getInterceptionPolicy.
     */
    public void setUseInterception(String useInterception) {
        this.useInterception = useInterception;
    }

    /**
     * Read back through getMobileOnlyValue.
     */
    public void setUseMobileOnly(String useMobileOnly) {
        this.useMobileOnly = useMobileOnly;
    }

    public void setUseMp3Mode(String useMp3Mode) {
        this.useMp3Mode = useMp3Mode;
    }

    public void setUseNoiseReductionAtAudioInput(String useNoiseReductionAtAudioInput) {
        this.useNoiseReductionAtAudioInput = useNoiseReductionAtAudioInput;
    }

    public void setUseNumberKeyPad(String useNumberKeyPad) {
        this.useNumberKeyPad = useNumberKeyPad;
    }

    /**
     * Read back through getPhoneNumberValue.
     */
    public void setUsePhoneNumber(String usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    /**
     * Read back through getPttEndLockSoundConfig.
     */
    public void setUsePttEndSound(String usePttEndSound) {
        this.usePttEndSound = usePttEndSound;
    }

    /**
     * Read back through getPttReceiveLockSoundConfig.
     */
    public void setUsePttReceiveSound(String usePttReceiveSound) {
        this.usePttReceiveSound = usePttReceiveSound;
    }

    /**
     * Read back through getPttSendLockSoundConfig.
     */
    public void setUsePttSendSound(String usePttSendSound) {
        this.usePttSendSound = usePttSendSound;
    }

    /**
     * Read back through getScreenLockPolicy.
     */
    public void setUseScreenLock(String useScreenLock) {
        this.useScreenLock = useScreenLock;
    }

    /**
     * Read back through getLoginValue.
     */
    public void setUseSecureLogin(String useSecureLogin) {
        this.useSecureLogin = useSecureLogin;
    }

    public void setUseSetupEdit(String useSetupEdit) {
        this.useSetupEdit = useSetupEdit;
    }

    /**
     * Read back through getSosSoundConfig.
     */
    public void setUseSosReceiveSound(String useSosReceiveSound) {
        this.useSosReceiveSound = useSosReceiveSound;
    }

    /**
     * Read back through getSosSendSoundConfig.
     */
    public void setUseSosSendSound(String useSosSendSound) {
        this.useSosSendSound = useSosSendSound;
    }

    /**
     * Read back through getSsaidValue.
     */
    public void setUseSsaid(String useSsaid) {
        this.useSsaid = useSsaid;
    }

    public void setUseVolumeSync(String useVolumeSync) {
        this.useVolumeSync = useVolumeSync;
    }

    /**
     * Read back through getPresetSaveId. Passing null removes the preset user ID.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setVideoShareBroadcast(String videoShareBroadcast) {
        this.videoShareBroadcast = videoShareBroadcast;
    }

    /**
     * Read back through getStatus.
     */
    public void setVideoShareKeycode(String videoShareKeycode) {
        this.videoShareKeycode = videoShareKeycode;
    }
}
