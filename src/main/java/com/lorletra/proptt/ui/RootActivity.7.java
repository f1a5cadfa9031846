package com.lorletra.proptt.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import app.model.ProPttChannel;
import app.model.ProvisionClient;
import app.model.PttNotifier;

import app.model2.AppConfig;
import app.model2.PttPreferences;
import app.model2.PTTRepository2;

import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.util2.PasswordHasher;

import compat.PermissionRequester;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;

import app.ble.ActivityCallback;

public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.LockListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener
{
	protected static PTTRepository2 appManager;
	public static AppConfig sessionManager;
	protected static ProvisionClient audioRouter;
	protected static PttPreferences userInfo;

	protected String currentChannelBroadcast;
	protected String useSecureLogin;
	protected String useSsaid;
	protected String useImei;
	private ConnectivityManager.NetworkCallback cellularNetworkCallback;
	protected String useDeviceLogin;
	private ConnectivityManager.NetworkCallback wifiNetworkCallback;
	protected String usePhoneNumber;
	private ConnectivityManager connectivityManager;
	protected String useMobileOnly;
	protected String onLogin;
	private String hostName;
	protected String onLogOut;
	private String cachedLocation;
	protected String lastNumber;
	private String cachedDomain;
	protected String onPttUnlocked;
	private String cachedCompany;
	protected String onSosFired;
	protected PttNotifier connectionHelper2;
	protected String onAlerted;
	protected NfcAdapter nfcAdapter;
	protected String onJoined;
	protected String lastTag;
	protected String onLatency;
	public KeyguardManager keyguardManager;
	protected String startChannel;
	protected String usePttSendSound;
	protected String usePttReceiveSound;
	protected String usePttEndSound;
	protected String useSosSendSound;
	protected String deviceCode;
	protected String defaultLocale;
	protected String channelName;
	protected String useAlertReceiveSound;
	protected String userPassword;
	protected String touchableDevice;
	protected String autoLogIn;
	protected String nonScreenDevice;
	protected String autoReconnect;
	protected String hasLeftRightKey;
	protected String autoStart;
	protected String kioskMode;
	protected String portNumber;
	protected String deviceId;
	protected String pttMode;
	protected String companyName;
	protected String lastVersion;
	protected String useSetupEdit;
	protected String earphoneMode;
	protected String lastGroup;
	protected String audioQuality;
	protected String currentTag;
	protected String locationSensitivity;
	protected String currentGroup;
	protected String callStatus;
	protected String callTarget;
	protected String pttKeycode;
	protected String lastPayload;
	protected String pttBroadcastDown;
	protected String useDisableAutoLockWhenAppRunning;
	protected String pttBroadcastUp;
	protected String pendingUrl;
	protected String sosKeycode;
	protected String lastLocation;
	protected String sosBroadcast;
	protected String moveToLastChannelKeycode;
	protected String nextChannelKeycode;
	protected String moveToLastChannelBroadcast;
	protected String currentRecord;
	protected String lastUrl;
	public SeekBar volumeSeekBar;
	protected String currentChannel;
	protected String moveToLast11ChannelBroadcast;
	protected String currentUser;
	protected String currentUrl;
	protected String currentLocation;
	protected String recordDirectory;
	protected String currentMediaPath;
	protected String selectedDate;
	protected String currentChannelName;
	protected String lastSavedDate;
	protected String currentAccount;
	protected String buttonLabel;
	protected PopupWindow popupWindow;
	protected String functionKeycode;
	protected String lastMessage;
	protected String currentSessionKey;
	protected String currentStatus;
	protected String mapKeycode;
	protected String selectedChannel;
	protected String mapBroadcast;
	protected int locationInterval;
	protected String currentChannelKeycode;
	protected int locationInterval2;
	private Handler handler;
	protected Timer reconnectTimer;
	protected Handler mainHandler;
	protected String disableService;
	protected String serverAddress;
	protected String companyLogo;
	protected String Domain;
	protected boolean micEnabled;
	protected PttDatabase channelController;
	protected ChatDatabase2 dbHelper;
	public boolean connected;
	private ArrayList deniedPermissions;
	public boolean isForeground;
	protected boolean startupDone;
	public String[] languageCodes;
	public String[] channelKeyNames;
	public String[] languageNames;
	public String[] countryNames;
	public String appVersionString;
	Handler uiHandler;
	protected BroadcastReceiver localeReceiver;
	protected Handler frontInstantHandler;
	protected Handler messageHandler;
	protected Handler taskHandler;


	protected void loadSettingsFromFile() {
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/ProPTT2/ProPTT2.ini";
		File propertyFile = new File(filePath);

		if (propertyFile.exists()) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!hasPermissions(this, languageCodes)) {
					PermissionRequester.requestPermissions(this, languageCodes, 5006);
				}
				Properties userProperty = new Properties();
				userProperty.load(new FileInputStream(propertyFile));

				if (getPackageName().equals("com.lorletra.proptt")) {
					this.companyLogo = "";
					this.disableService = userProperty.getProperty("DisableService");
					if(this.disableService==null)this.disableService = "auto";

					this.companyLogo = userProperty.getProperty("CompanyLogo");
					this.Domain = userProperty.getProperty("Domain");
					this.sessionManager.setCompanyLogo(this.companyLogo);
					this.sessionManager.setDomain(this.Domain);
					if(this.disableService==null || this.disableService.trim().equals("")){
						this.sessionManager.setDisableService("auto");
					}
					if(this.disableService!=null){
						if(this.disableService.toLowerCase().contains("true") || this.disableService.toLowerCase().contains("false")){
							this.sessionManager.setDisableService(this.disableService);
						}else{
							this.sessionManager.setDisableService("auto");
						}
					}
				}


				this.serverAddress = userProperty.getProperty("ServerAddress");
				this.sessionManager.setServerAddress(this.serverAddress);

				this.deviceCode = userProperty.getProperty("DeviceCode");
				this.sessionManager.setDeviceCode(this.deviceCode);

				this.channelName = userProperty.getProperty("UserID");
				this.sessionManager.setUserId(this.channelName);

				this.userPassword = userProperty.getProperty("UserPassword");
				this.sessionManager.setUserPassword(this.userPassword);

				this.deviceId = userProperty.getProperty("EncryptedUserPassword");
				this.sessionManager.setEncryptedUserPassword(this.deviceId);

				this.autoLogIn = userProperty.getProperty("AutoLogIn");
				if(getPackageName().equals("com.lorletra.proptt")) {
					if (this.channelName != null && !this.channelName.trim().equals("")) if (this.Domain != null && !this.Domain.trim().equals("")) {
						String userId = this.channelName+"@"+this.Domain;
						appManager.putStringPref("KEY_USERID", userId);
						appManager.getUserAccount().setUserId(userId);
					}
				}else{
					if (this.channelName != null && !this.channelName.trim().equals("")) {
						appManager.putStringPref("KEY_USERID", this.channelName);
						appManager.getUserAccount().setUserId(this.channelName);
					}
				}
				if (this.autoLogIn != null && this.autoLogIn.equals("true")) {
					if(this.channelName==null || this.channelName.trim().equals("")){
						this.sessionManager.setAutoLoginPossible(null);
					}else if((this.userPassword!=null && !this.userPassword.trim().equals("")) || (this.deviceId!=null && !this.deviceId.trim().equals(""))){
						this.sessionManager.setAutoLoginPossible("true");
						if(this.deviceId!=null && !this.deviceId.trim().equals("")) {
							appManager.putStringPref("KEY_USER_PASSWORD", this.deviceId);
							appManager.getUserAccount().setPassword(this.deviceId);
							if(this.userPassword!=null){
								appManager.putStringPref("KEY_USER_PLAIN_PASSWORD", this.userPassword);
								appManager.getUserAccount().setPlainPassword(this.userPassword);
							}else{
								appManager.putStringPref("KEY_USER_PLAIN_PASSWORD", "");
								appManager.getUserAccount().setPlainPassword("");
							}
						}else{
							if(this.userPassword!=null && !this.userPassword.trim().equals("")){
								appManager.putStringPref("KEY_USER_PASSWORD",PasswordHasher.hash(this.userPassword));
								appManager.getUserAccount().setPassword(PasswordHasher.hash(this.userPassword));
								appManager.putStringPref("KEY_USER_PLAIN_PASSWORD", this.userPassword);
								appManager.getUserAccount().setPlainPassword(this.userPassword);
							}
						}
					}else{
						this.sessionManager.setAutoLoginPossible(null);
					}
				}else{
					this.sessionManager.setAutoLoginPossible(null);
				}

				this.autoReconnect = userProperty.getProperty("AutoReconnect");
				this.autoStart = userProperty.getProperty("AutoStart");
				this.portNumber = userProperty.getProperty("UseDisconnectSound");
				this.lastVersion = userProperty.getProperty("UseInterception");
				this.pttMode = userProperty.getProperty("PTTMode");
				this.sessionManager.setPttMode(this.pttMode);
				this.earphoneMode = userProperty.getProperty("EarphoneMode");
				this.sessionManager.setEarphoneMode(this.earphoneMode);
				this.audioQuality = userProperty.getProperty("AudioQuality");
				this.sessionManager.setAudioQuality(this.audioQuality);
				this.locationSensitivity = userProperty.getProperty("LocationSensitivity");
				this.sessionManager.setLocationSensitivity(this.locationSensitivity);

				this.callStatus = userProperty.getProperty("LocationSendingInterval");
				this.pttKeycode = userProperty.getProperty("PTTKeycode");
				this.pttBroadcastDown = userProperty.getProperty("PTTBroadcastDown");
				this.pttBroadcastUp = userProperty.getProperty("PTTBroadcastUp");
				this.sosKeycode = userProperty.getProperty("SOSKeycode");
				this.sosBroadcast = userProperty.getProperty("SOSBroadcast");
				this.nextChannelKeycode = userProperty.getProperty("NextChannelKeycode");
				this.currentRecord = userProperty.getProperty("NextChannelBroadcast");
				this.currentChannel = userProperty.getProperty("PrevChannelKeycode");
				this.currentUser = userProperty.getProperty("PrevChannelBroadcast");
				this.currentMediaPath = userProperty.getProperty("PlayKeycode");
				this.currentChannelName = userProperty.getProperty("PlayBroadcast");
				this.currentAccount = userProperty.getProperty("PTTHistoryBroadcast");
				this.functionKeycode = userProperty.getProperty("FunctionKeycode");
				this.currentSessionKey = userProperty.getProperty("FunctionBroadcast");
				this.mapKeycode = userProperty.getProperty("MapKeycode");
				this.mapBroadcast = userProperty.getProperty("MapBroadcast");
				this.currentChannelKeycode = userProperty.getProperty("CurrentChannelKeycode");
				this.currentChannelBroadcast = userProperty.getProperty("CurrentChannelBroadcast");

				this.currentLocation = userProperty.getProperty("SkipConnectedChannel");
				this.sessionManager.setSkipConnectedChannel(this.currentLocation);
				this.useSecureLogin = userProperty.getProperty("UseSecureLogin");
				this.useSsaid = userProperty.getProperty("UseSSAID");
				this.useImei = userProperty.getProperty("UseIMEI");
				this.useDeviceLogin = userProperty.getProperty("UseDeviceLogin");
				this.usePhoneNumber = userProperty.getProperty("UsePhoneNumber");
				this.useMobileOnly = userProperty.getProperty("UseMobileOnly");
				this.usePttSendSound = userProperty.getProperty("UsePTTSendSound");
				this.usePttReceiveSound = userProperty.getProperty("UsePTTReceiveSound");
				this.usePttEndSound = userProperty.getProperty("UsePTTEndSound");
				this.useSosSendSound = userProperty.getProperty("UseSOSSendSound");
				this.defaultLocale = userProperty.getProperty("UseSOSReceiveSound");
				this.useAlertReceiveSound = userProperty.getProperty("UseAlertReceiveSound");
				this.touchableDevice = userProperty.getProperty("TouchableDevice");
				this.nonScreenDevice = userProperty.getProperty("NonScreenDevice");
				this.hasLeftRightKey = userProperty.getProperty("HasLeftRightKey");
				this.kioskMode = userProperty.getProperty("KioskMode");
				this.companyName = userProperty.getProperty("CompanyName");
				this.onLogin = userProperty.getProperty("OnLogin");
				this.onLogOut = userProperty.getProperty("OnLogOut");
				this.lastNumber = userProperty.getProperty("OnPTTLocked");
				this.onPttUnlocked = userProperty.getProperty("OnPTTUnlocked");
				this.onSosFired = userProperty.getProperty("OnSOSFired");
				this.onAlerted = userProperty.getProperty("OnAlerted");
				this.onJoined = userProperty.getProperty("OnJoined");
				this.lastTag = userProperty.getProperty("OnLeaved");
				this.onLatency = userProperty.getProperty("OnLatency");
				this.startChannel = userProperty.getProperty("StartChannel");
				this.useSetupEdit = userProperty.getProperty("UseSetupEdit");
				this.lastGroup = userProperty.getProperty("UseAppForegroundWhenSendPTT");
				this.currentTag = userProperty.getProperty("UseAppForegroundWhenReceivePTT");
				this.currentGroup = userProperty.getProperty("UseAppForegroundWhenReceive11PTT");
				this.callTarget = userProperty.getProperty("UseVolumeSync");
				this.lastPayload = userProperty.getProperty("TouchScreenPTT");
				this.useDisableAutoLockWhenAppRunning = userProperty.getProperty("UseDisableAutoLockWhenAppRunning");
				this.pendingUrl = userProperty.getProperty("UseAutoRotation");
				this.lastSavedDate = userProperty.getProperty("UseMP3mode");
				this.lastMessage = userProperty.getProperty("UseGoToVibration");
				this.currentStatus = userProperty.getProperty("UseNumberKeyPad");
				this.selectedChannel = userProperty.getProperty("UseNoiseReductionAtAudioInput");
				this.buttonLabel = userProperty.getProperty("UseChannelNameOnMain");
				this.lastLocation = userProperty.getProperty("MoveTo11ScreenWhenReceive11PTT");
				this.moveToLastChannelKeycode = userProperty.getProperty("MoveToLastChannelKeycode");
				this.moveToLastChannelBroadcast = userProperty.getProperty("MoveToLastChannelBroadcast");
				this.lastUrl = userProperty.getProperty("MoveToLast11ChannelKeycode");
				this.moveToLast11ChannelBroadcast = userProperty.getProperty("MoveToLast11ChannelBroadcast");
				this.currentUrl = userProperty.getProperty("VideoShareKeycode");
				this.recordDirectory = userProperty.getProperty("VideoShareBroadcast");
				this.selectedDate = userProperty.getProperty("UseScreenLock");

				if (this.serverAddress != null && !this.serverAddress.trim().equals("")) {
					appManager.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", this.serverAddress);
					appManager.putBooleanPref("KEY_SERVER_SETTING_AUTO", Boolean.FALSE);
					audioRouter.setServerAddress(this.serverAddress);
				}

				if (this.autoLogIn != null && this.autoLogIn.toLowerCase().contains("true")) {
					sessionManager.setAutoLogIn(this.autoLogIn);
					userInfo.setAutoLogin(true);
				}

				if (this.autoReconnect != null && this.autoReconnect.toLowerCase().contains("true")) {
					sessionManager.setAutoReconnect(this.autoReconnect);
					userInfo.setAutoReconnect(true);
				}

				if (this.autoStart != null && this.autoStart.toLowerCase().contains("true")) {
					sessionManager.setAutoStart(this.autoStart);
					userInfo.setAutoStart(true);
				}

				if (this.portNumber != null && this.portNumber.toLowerCase().contains("false")) {
					sessionManager.setUseDisconnectSound(this.portNumber);
					userInfo.setUseDisconnectSound(false);
				}

				if (this.pttMode != null) {
					if (this.pttMode.toLowerCase().contains("hold")) {
						userInfo.setPushButtonType(PttPreferences.PushButtonType.PRESS_AND_HOLD);
					} else if (this.pttMode.toLowerCase().contains("toggle")) {
						userInfo.setPushButtonType(PttPreferences.PushButtonType.TOGGLE);
					}
				}

				if (this.lastVersion != null && this.lastVersion.toLowerCase().contains("true")) {
					sessionManager.setUseInterception(this.lastVersion);
					userInfo.setUseInterception(true);
				}

				if (this.earphoneMode != null) {
					if (this.earphoneMode.toLowerCase().contains("hold")) {
						userInfo.setEarphoneUseType(PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE);
					} else if (this.earphoneMode.toLowerCase().contains("toggle")) {
						userInfo.setEarphoneUseType(PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_TOGGLE);
					}
				}

				if (this.audioQuality != null) {
					if (this.audioQuality.toLowerCase().contains("high")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_HIGH);
					} else if (this.audioQuality.toLowerCase().contains("medium")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_MEDIUM);
					} else if (this.audioQuality.toLowerCase().contains("low")) {
						userInfo.setAudioQuality(PttPreferences.AudioQuality.QUALITY_LOW);
					}
				}

				if (this.locationSensitivity != null) {
					if (this.locationSensitivity.toLowerCase().contains("high")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.HIGH);
					} else if (this.locationSensitivity.toLowerCase().contains("medium")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.MEDIUM);
					} else if (this.locationSensitivity.toLowerCase().contains("low")) {
						userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.LOW);
					}
				}

				if (this.callStatus != null && !this.callStatus.trim().equals("")) {
					try {
						this.locationInterval = Integer.parseInt(this.callStatus);
						this.sessionManager.setLocationSendingInterval(this.callStatus);
						// intervals outside 10..50 fall back to 0
						if (this.locationInterval < 10 || this.locationInterval > 50) {
							this.locationInterval = 0;
						}
						appManager.setLocationSendingInterval(this.locationInterval);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentLocation != null) {
					if (this.currentLocation.toLowerCase().contains("true")) {
						userInfo.setSkipConnectedChannel(true);
					} else if (this.currentLocation.toLowerCase().contains("false")) {
						userInfo.setSkipConnectedChannel(false);
					}
				}

				if (this.pttKeycode != null && !this.pttKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.pttKeycode);
						this.sessionManager.setPttKeycode(this.pttKeycode);
						userInfo.setPttButtonType(PttPreferences.ExternalButtonType.CUSTOM);
						userInfo.setPttKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.sosKeycode != null && !this.sosKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.sosKeycode);
						this.sessionManager.setSosKeycode(this.sosKeycode);
						userInfo.setSosButtonType(PttPreferences.SosButtonType.CUSTOM);
						userInfo.setSosKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.nextChannelKeycode != null && !this.nextChannelKeycode.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.nextChannelKeycode);
						this.sessionManager.setNextChannelKeycode(this.nextChannelKeycode);
						userInfo.setNextChannelButtonType(PttPreferences.NextChannelButtonType.CUSTOM);
						userInfo.setNextChannelKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentChannel != null && !this.currentChannel.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.currentChannel);
						this.sessionManager.setPrevChannelKeycode(this.currentChannel);
						userInfo.setPreviousChannelButtonType(PttPreferences.PreviousChannelButtonType.CUSTOM);
						userInfo.setPreviousChannelKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentMediaPath != null && !this.currentMediaPath.trim().equals("")) {
					try {
						int keycode = Integer.parseInt(this.currentMediaPath);
						this.sessionManager.setPlayKeycode(this.currentMediaPath);
						userInfo.setLastPttPlayButtonType(PttPreferences.LastPttPlayButtonType.CUSTOM);
						userInfo.setLastPttPlayKeycode(keycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				// the following keycodes are stored only when they are numeric
				if (this.functionKeycode != null && !this.functionKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.functionKeycode);
						this.sessionManager.setFunctionKeycode(this.functionKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.mapKeycode != null && !this.mapKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.mapKeycode);
						this.sessionManager.setMapKeycode(this.mapKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentChannelKeycode != null && !this.currentChannelKeycode.trim().equals("")) {
					try {
						Integer.parseInt(this.currentChannelKeycode);
						this.sessionManager.setCurrentChannelKeycode(this.currentChannelKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.moveToLastChannelKeycode != null && !this.moveToLastChannelKeycode.trim().equals("")) {
					try {
						this.sessionManager.setMoveToLastChannelKeycode(this.moveToLastChannelKeycode);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.lastUrl != null && !this.lastUrl.trim().equals("")) {
					try {
						this.sessionManager.setMoveToLast11ChannelKeycode(this.lastUrl);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.currentUrl != null && !this.currentUrl.trim().equals("")) {
					try {
						this.sessionManager.setVideoShareKeycode(this.currentUrl);
						userInfo.setVideoShareKeycode(Integer.parseInt(this.currentUrl));
					} catch (Exception e) {
						e.getStackTrace();
					}
				}

				if (this.pttBroadcastDown != null && !this.pttBroadcastDown.trim().equals("")) {
					this.sessionManager.setPttBroadcastDown(this.pttBroadcastDown.trim());
				}

				if (this.pttBroadcastUp != null && !this.pttBroadcastUp.trim().equals("")) {
					this.sessionManager.setPttBroadcastUp(this.pttBroadcastUp.trim());
				}

				if (this.sosBroadcast != null && !this.sosBroadcast.trim().equals("")) {
					this.sessionManager.setSosBroadcast(this.sosBroadcast.trim());
				}

				if (this.currentRecord != null && !this.currentRecord.trim().equals("")) {
					this.sessionManager.setNextChannelBroadcast(this.currentRecord.trim());
				}

				if (this.currentUser != null && !this.currentUser.trim().equals("")) {
					this.sessionManager.setPrevChannelBroadcast(this.currentUser.trim());
				}

				if (this.currentChannelName != null && !this.currentChannelName.trim().equals("")) {
					this.sessionManager.setPlayBroadcast(this.currentChannelName.trim());
				}

				if (this.currentAccount != null && !this.currentAccount.trim().equals("")) {
					this.sessionManager.setPttHistoryBroadcast(this.currentAccount.trim());
				}

				if (this.currentSessionKey != null && !this.currentSessionKey.trim().equals("")) {
					this.sessionManager.setFunctionBroadcast(this.currentSessionKey.trim());
				}

				if (this.currentChannelBroadcast != null && !this.currentChannelBroadcast.trim().equals("")) {
					this.sessionManager.setCurrentChannelBroadcast(this.currentChannelBroadcast.trim());
				}

				if (this.moveToLastChannelBroadcast != null && !this.moveToLastChannelBroadcast.trim().equals("")) {
					this.sessionManager.setMoveToLastChannelBroadcast(this.moveToLastChannelBroadcast.trim());
				}

				if (this.moveToLast11ChannelBroadcast != null && !this.moveToLast11ChannelBroadcast.trim().equals("")) {
					this.sessionManager.setMoveToLast11ChannelBroadcast(this.moveToLast11ChannelBroadcast.trim());
				}

				if (this.recordDirectory != null && !this.recordDirectory.trim().equals("")) {
					this.sessionManager.setVideoShareBroadcast(this.recordDirectory.trim());
				}

				if (this.useSecureLogin != null) {
					if (this.useSecureLogin.toLowerCase().contains("true")) {
						appManager.setUseSecureLogin(true);
						this.sessionManager.setUseSecureLogin(this.useSecureLogin);
					} else if (this.useSecureLogin.toLowerCase().contains("false")) {
						appManager.setUseSecureLogin(false);
						this.sessionManager.setUseSecureLogin(this.useSecureLogin);
					}
				}

				if (this.useSsaid != null) {
					if (this.useSsaid.toLowerCase().contains("true")) {
						appManager.setUseSsaid(true);
						this.sessionManager.setUseSsaid(this.useSsaid);
					} else if (this.useSsaid.toLowerCase().contains("false")) {
						appManager.setUseSsaid(false);
						this.sessionManager.setUseSsaid(this.useSsaid);
					}
				}

				if (this.useImei != null) {
					if (this.useImei.toLowerCase().contains("true")) {
						appManager.setUseImei(true);
						this.sessionManager.setUseImei(this.useImei);
					} else if (this.useImei.toLowerCase().contains("false")) {
						appManager.setUseImei(false);
						this.sessionManager.setUseImei(this.useImei);
					}
				}

				if (this.usePhoneNumber != null) {
					if (this.usePhoneNumber.toLowerCase().contains("true")) {
						appManager.setUsePhoneNumber(true);
						this.sessionManager.setUsePhoneNumber(this.usePhoneNumber);
					} else if (this.usePhoneNumber.toLowerCase().contains("false")) {
						appManager.setUsePhoneNumber(false);
						this.sessionManager.setUsePhoneNumber(this.usePhoneNumber);
					}
				}

				if (this.useDeviceLogin != null) {
					if (this.useDeviceLogin.toLowerCase().contains("true") && (appManager.usesImei() || appManager.usesSsaid() || appManager.usesPhoneNumber())) {
						appManager.setUseDeviceLogin(true);
						this.sessionManager.setUseDeviceLogin(this.useDeviceLogin);
					} else if (this.useDeviceLogin.toLowerCase().contains("false")) {
						appManager.setUseDeviceLogin(false);
						this.sessionManager.setUseDeviceLogin(this.useDeviceLogin);
					}
				}

				if (this.useMobileOnly != null) {
					if (this.useMobileOnly.toLowerCase().contains("true")) {
						appManager.setUseMobileOnly(true);
						this.sessionManager.setUseMobileOnly(this.useMobileOnly);
					} else if (this.useMobileOnly.toLowerCase().contains("false")) {
						appManager.setUseMobileOnly(false);
						this.sessionManager.setUseMobileOnly(this.useMobileOnly);
					}
				}

				if (this.usePttSendSound != null) {
					if (this.usePttSendSound.toLowerCase().contains("true")) {
						userInfo.setUsePttSendSound(true);
						this.sessionManager.setUsePttSendSound(this.usePttSendSound);
					} else if (this.usePttSendSound.toLowerCase().contains("false")) {
						userInfo.setUsePttSendSound(false);
						this.sessionManager.setUsePttSendSound(this.usePttSendSound);
					}
				}

				if (this.usePttReceiveSound != null) {
					if (this.usePttReceiveSound.toLowerCase().contains("true")) {
						userInfo.setUsePttReceiveSound(true);
						this.sessionManager.setUsePttReceiveSound(this.usePttReceiveSound);
					} else if (this.usePttReceiveSound.toLowerCase().contains("false")) {
						userInfo.setUsePttReceiveSound(false);
						this.sessionManager.setUsePttReceiveSound(this.usePttReceiveSound);
					}
				}

				if (this.usePttEndSound != null) {
					if (this.usePttEndSound.toLowerCase().contains("true")) {
						userInfo.setUsePttEndSound(true);
						this.sessionManager.setUsePttEndSound(this.usePttEndSound);
					} else if (this.usePttEndSound.toLowerCase().contains("false")) {
						userInfo.setUsePttEndSound(false);
						this.sessionManager.setUsePttEndSound(this.usePttEndSound);
					}
				}

				if (this.useSosSendSound != null) {
					if (this.useSosSendSound.toLowerCase().contains("true")) {
						userInfo.setUseSosSendSound(true);
						this.sessionManager.setUseSosSendSound(this.useSosSendSound);
					} else if (this.useSosSendSound.toLowerCase().contains("false")) {
						userInfo.setUseSosSendSound(false);
						this.sessionManager.setUseSosSendSound(this.useSosSendSound);
					}
				}

				if (this.defaultLocale != null) {
					if (this.defaultLocale.toLowerCase().contains("true")) {
						userInfo.setUseSosReceiveSound(true);
						this.sessionManager.setUseSosReceiveSound(this.defaultLocale);
					} else if (this.defaultLocale.toLowerCase().contains("false")) {
						userInfo.setUseSosReceiveSound(false);
						this.sessionManager.setUseSosReceiveSound(this.defaultLocale);
					}
				}

				if (this.useAlertReceiveSound != null) {
					if (this.useAlertReceiveSound.toLowerCase().contains("true")) {
						userInfo.setUseAlertReceiveSound(true);
						this.sessionManager.setUseAlertReceiveSound(this.useAlertReceiveSound);
					} else if (this.useAlertReceiveSound.toLowerCase().contains("false")) {
						userInfo.setUseAlertReceiveSound(false);
						this.sessionManager.setUseAlertReceiveSound(this.useAlertReceiveSound);
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.touchableDevice != null) {
						if (this.touchableDevice.toLowerCase().contains("true")) {
							this.sessionManager.setTouchableDevice(this.touchableDevice);
						} else if (this.touchableDevice.toLowerCase().contains("false")) {
							this.sessionManager.setTouchableDevice(this.touchableDevice);
						}
					}
				}

				if (this.nonScreenDevice != null) {
					if (this.nonScreenDevice.toLowerCase().contains("true")) {
						this.sessionManager.setNonScreenDevice(this.nonScreenDevice);
						this.sessionManager.setTouchableDevice("false");
					} else if (this.nonScreenDevice.toLowerCase().contains("false")) {
						this.sessionManager.setNonScreenDevice(this.nonScreenDevice);
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.hasLeftRightKey != null) {
						if (this.hasLeftRightKey.toLowerCase().contains("true")) {
							this.sessionManager.setHasLeftRightKey(this.hasLeftRightKey);
						} else if (this.hasLeftRightKey.toLowerCase().contains("false")) {
							this.sessionManager.setHasLeftRightKey(this.hasLeftRightKey);
						}
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.kioskMode != null) {
						if (this.kioskMode.toLowerCase().contains("true")) {
							this.sessionManager.setKioskMode(this.kioskMode);
							userInfo.setKioskMode(true);
						} else if (this.kioskMode.toLowerCase().contains("false")) {
							this.sessionManager.setKioskMode(this.kioskMode);
							userInfo.setKioskMode(false);
						}
					}
				}

				if (getPackageName().equals("com.lorletra.proptt.embedded")) {
					if (this.companyName != null && !this.companyName.trim().equals("")) {
						this.sessionManager.setCompanyName(this.companyName);
					}
				}

				if (this.useSetupEdit != null && !this.useSetupEdit.trim().equals("")) {
					this.sessionManager.setUseSetupEdit(this.useSetupEdit);
				}

				if (this.lastGroup != null && !this.lastGroup.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenSendPtt(this.lastGroup);
				}

				if (this.currentTag != null && !this.currentTag.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenReceivePtt(this.currentTag);
				}

				if (this.currentGroup != null && !this.currentGroup.trim().equals("")) {
					this.sessionManager.setUseAppForegroundWhenReceive11Ptt(this.currentGroup);
				}

				if (this.callTarget != null && !this.callTarget.trim().equals("")) {
					this.sessionManager.setUseVolumeSync(this.callTarget);
				}

				if (this.lastPayload != null && !this.lastPayload.trim().equals("")) {
					this.sessionManager.setTouchScreenPtt(this.lastPayload);
				}

				if (this.useDisableAutoLockWhenAppRunning != null) {
					if (this.useDisableAutoLockWhenAppRunning.toLowerCase().contains("true")) {
						userInfo.setDisableAutoLockWhenAppRunning(true);
						this.sessionManager.setUseDisableAutoLockWhenAppRunning(this.useDisableAutoLockWhenAppRunning);
					} else if (this.useDisableAutoLockWhenAppRunning.toLowerCase().contains("false")) {
						userInfo.setDisableAutoLockWhenAppRunning(false);
						this.sessionManager.setUseDisableAutoLockWhenAppRunning(this.useDisableAutoLockWhenAppRunning);
					}
				}

				if (this.pendingUrl != null) {
					if (this.pendingUrl.toLowerCase().contains("true")) {
						if (getPackageName().equals("com.lorletra.proptt"))
							userInfo.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						else userInfo.setEmbeddedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						userInfo.setOrientationLocked(false);
						this.sessionManager.setUseAutoRotation(this.pendingUrl);
					} else if (this.pendingUrl.toLowerCase().contains("false")) {
						if (getPackageName().equals("com.lorletra.proptt"))
							userInfo.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						else {
							int currentOrientation = getResources().getConfiguration().orientation;
							if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
								userInfo.setEmbeddedScreenOrientation(0);
							} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
								userInfo.setEmbeddedScreenOrientation(1);
							}
						}
						userInfo.setOrientationLocked(true);
						this.sessionManager.setUseAutoRotation(this.pendingUrl);
					}
				}


				if (this.lastSavedDate != null) {
					if (this.lastSavedDate.toLowerCase().contains("true")) {
						userInfo.setPlayMode(PttPreferences.PlayMode.MP3);
						this.sessionManager.setUseMp3Mode(this.lastSavedDate);
					} else if (this.lastSavedDate.toLowerCase().contains("false")) {
						userInfo.setPlayMode(PttPreferences.PlayMode.VOIP);
						this.sessionManager.setUseMp3Mode(this.lastSavedDate);
					}
				}

				if (this.lastMessage != null) {
					if (this.lastMessage.toLowerCase().contains("true")) {
						this.sessionManager.setUseGoToVibration(this.lastMessage);
					} else if (this.lastMessage.toLowerCase().contains("false")) {
						this.sessionManager.setUseGoToVibration(this.lastMessage);
					}
				}

				if (this.currentStatus != null) {
					if (this.currentStatus.toLowerCase().contains("true")) {
						this.sessionManager.setUseNumberKeyPad(this.currentStatus);
					} else if (this.currentStatus.toLowerCase().contains("false")) {
						this.sessionManager.setUseNumberKeyPad(this.currentStatus);
					}
				}

				if (this.selectedChannel != null) {
					if (this.selectedChannel.toLowerCase().contains("true")) {
						this.sessionManager.setUseNoiseReductionAtAudioInput(this.selectedChannel);
					} else if (this.selectedChannel.toLowerCase().contains("false")) {
						this.sessionManager.setUseNoiseReductionAtAudioInput(this.selectedChannel);
					}
				}

				if (this.buttonLabel != null) {
					if (this.buttonLabel.toLowerCase().contains("true")) {
						userInfo.setShowChannelNameOnMain(true);
						this.sessionManager.setUseChannelNameOnMain(this.buttonLabel);
					} else if (this.buttonLabel.toLowerCase().contains("false")) {
						userInfo.setShowChannelNameOnMain(false);
						this.sessionManager.setUseChannelNameOnMain(this.buttonLabel);
					}
				}

				if (this.lastLocation != null && this.lastLocation.toLowerCase().contains("permanent")) {
					this.sessionManager.setMoveTo11ScreenWhenReceive11Ptt("permanent");

				}

				if (this.selectedDate != null && !this.selectedDate.trim().equals("")) {
					this.sessionManager.setUseScreenLock(this.selectedDate);
				}

				if (this.onLogin != null && !this.onLogin.trim().equals("")) {
					this.sessionManager.setOnLogin(this.onLogin.trim());
				}
				if (this.onLogOut != null && !this.onLogOut.trim().equals("")) {
					this.sessionManager.setOnLogOut(this.onLogOut.trim());
				}
				if (this.lastNumber != null && !this.lastNumber.trim().equals("")) {
					this.sessionManager.setOnPttLocked(this.lastNumber.trim());
				}
				if (this.onPttUnlocked != null && !this.onPttUnlocked.trim().equals("")) {
					this.sessionManager.setOnPttUnlocked(this.onPttUnlocked.trim());
				}
				if (this.onSosFired != null && !this.onSosFired.trim().equals("")) {
					this.sessionManager.setOnSosFired(this.onSosFired.trim());
				}
				if (this.onAlerted != null && !this.onAlerted.trim().equals("")) {
					this.sessionManager.setOnAlerted(this.onAlerted.trim());
				}
				if (this.onJoined != null && !this.onJoined.trim().equals("")) {
					this.sessionManager.setOnJoined(this.onJoined.trim());
				}
				if (this.lastTag != null && !this.lastTag.trim().equals("")) {
					this.sessionManager.setOnLeaved(this.lastTag.trim());
				}
				if (this.onLatency != null && !this.onLatency.trim().equals("")) {
					this.sessionManager.setOnLatency(this.onLatency.trim());
				}

				if (this.startChannel != null && !this.startChannel.trim().equals("")) {
					try {
						int channelId = Integer.parseInt(this.startChannel);
						if (channelId >= 0) {
							this.sessionManager.setStartChannel(this.startChannel);
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			micEnabled = false;
			disableService = "auto";
			companyLogo = null;
			serverAddress = null;
			Domain = null;
		}
	}

}
