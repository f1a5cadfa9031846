package com.lorletra.proptt.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.widget.Button;
import android.widget.PopupWindow;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.utils.DLog;

import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.UvcCameraController;
import app.model.VideoChannelController;

import app.model2.AppConfig;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.data.ChatDatabase2;
import java.util.ArrayList;
import java.util.Arrays;

import callback.ActivityCallback;
import app.util2.ActivityTracker;

public abstract class RootActivity extends AppCompatActivity
        implements ActivityCallback, ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {
	public static AppConfig appConfig;
	protected static PTTRepository2 prefs;
	protected static PttPreferences userInfo;

	protected static FileLogger fileLogger;
	public static UvcCameraController uvcCameraController;
	public static int sharedSenderId;


	public PTTRepository2.VideoShareListener callListener;
	protected String colorSetting;
	protected String ownerName;
	protected String pttMode;
	protected String defaultLocale;

	protected String pendingUrl;
	protected String lastUrl;
	protected String currentTag;
	protected ChatDatabase2 dbHelper;
	protected ArrayList nfcUrls;
	public AlertDialog alertDialog;
	protected Button actionButton;
	protected PopupWindow popupWindow;
	public String appVersion;
	public Handler handler;
	private final String appTag;
	public final String logTag;

	private FloatWindow.LocalBinder floatWindow2;
	private boolean flagActive;
	private ConnectivityManager.NetworkCallback networkCallback;
	private class CallStateListener extends PhoneStateListener {

		/**
		 * State 1 is CALL_STATE_RINGING and 2 is CALL_STATE_OFFHOOK; in both the floating PTT
		 * service is unbound and stopped so it does not stay active during a call.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case 1:
					try {
						if (userInfo.isFloatingPtt() && !prefs.isThursday()) {
							unbindPttService();
							stopService(new Intent(getApplicationContext(), FloatWindow.class));
						}

					} catch (Exception e) {
						e.getStackTrace();
					}

					// This return only prevents fall-through; state 0 (idle) reaches no case and
					// does nothing.
					return;
				case 2:
					try {
						if (userInfo.isFloatingPtt() && !prefs.isThursday()) {
							unbindPttService();
							stopService(new Intent(getApplicationContext(), FloatWindow.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}

			}

		}
	}

	public enum UpgradeLevel {
		UPGRADE_NONE, UPGRADE_SELECT, UPGRADE_MUST
	}




	/**
	 * Every launch from a subclass gets the reuse flags, and any launch failure such as a missing
	 * activity is swallowed instead of crashing.
	 */
	public void startActivity(Intent intent) {
		try {
			// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			intent.addFlags(603979776);
			super.startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
			intent.addFlags(603979776);
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	public void onSysCommand(int commandId, String arg1, String arg2) {
		try {
			Activity topActivity = ActivityTracker.getInstance().getCurrentActivity();
			// arg1 must be a decimal channel key; a non-numeric value throws
			// NumberFormatException, which the outer catch swallows, so the command is silently
			// dropped.
			ProPttChannel eventChannel2 = (arg1 == null || arg1.equals("")) ? null : (ProPttChannel)prefs.getChannels().get(Integer.parseInt(arg1));
			// When arg1 is null or empty, eventChannel2 is null and this line throws
			// NullPointerException, so commands without a channel argument never reach any branch
			// below.
			VideoChannelController videoPlayer = (VideoChannelController)prefs.getVideoControllers().get(eventChannel2.getChannelId());
			ProPttChannel foregroundChannel = prefs.getForegroundChannel();
			KeyguardManager keyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
			boolean isLocked;
			// isDeviceLocked only exists from API 22; older devices fall back to the keyguard
			// state alone.
			if (Build.VERSION.SDK_INT >= 22) {
				if (keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked()) {
					isLocked = true;
				} else {
					isLocked = false;
				}
			} else {
				isLocked = keyguardManager.isKeyguardLocked();
			}

			boolean cameraPermission;
			// Runtime permissions start at API 23; below that a granted manifest permission is
			// assumed, so the camera counts as allowed.
			if (Build.VERSION.SDK_INT >= 23) {
				// A result of 0 is PackageManager.PERMISSION_GRANTED; any other value means
				// denied.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0) {
					cameraPermission = false;
				} else {
					cameraPermission = true;
				}
			} else {
				cameraPermission = true;
			}

			// Commands 120, 121 and 122 share one path: refuse when any keep-alive channel, forced
			// config value, open video share, disconnected channel, locked screen or protected
			// recording applies, then record the sender, stop the mic and open VideoShareActivity
			// with request code 1014.
			if (commandId == 120) {
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || appConfig.getForceValue() != null && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || !cameraPermission || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed()) {
					return;
				}

				// sharedSenderId is set before canStartVideoShare is checked, so it keeps the new
				// value even when the share is refused.
				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				// The mic is stopped only after every check has passed, so a refused command
				// leaves an active transmission running.
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsFront", true);
				this.startActivityForResult(videoShareIntent, 1014);
			} else if (commandId == 121) {
				// The grouping differs from 120: a missing camera permission with a null force
				// value still passes the second part, because that part also needs the force value
				// to be null or "true".
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || (!cameraPermission || appConfig.getForceValue() != null) && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed()) {
					return;
				}

				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsFront", false);
				this.startActivityForResult(videoShareIntent, 1014);
			} else if (commandId == 122) {
				// For the external source, a missing camera permission is acceptable only when a
				// USB camera is enabled, at least one device is listed, a device is selected and
				// the USB monitor holds permission for it.
				if (eventChannel2.getKeepAlive() || foregroundChannel != null && foregroundChannel.getKeepAlive() || appConfig.getForceValue() != null && (appConfig.getForceValue() == null || appConfig.getForceValue().equals("true")) || topActivity instanceof VideoShareActivity || !eventChannel2.isConnected() || isLocked || videoPlayer != null && videoPlayer.isRecording() && !prefs.isVideoInterruptAllowed() || !cameraPermission && (!userInfo.isUseUsbCamera() || uvcCameraController.getDeviceList().size() <= 0 || uvcCameraController.getDevice() == null || uvcCameraController.getUsbMonitor() == null || !uvcCameraController.getUsbMonitor().hasPermission(uvcCameraController.getDevice()))) {
					return;
				}

				sharedSenderId = eventChannel2.getSlotType();
				if (!prefs.canStartVideoShare()) {
					return;
				}
				requestStopMic();
				Intent videoShareIntent = new Intent(this, VideoShareActivity.class);
				videoShareIntent.putExtra("InstantSender", true);
				videoShareIntent.putExtra("IsExternal", true);
				this.startActivityForResult(videoShareIntent, 1014);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}


	@Override
	public void onUsers(String users) {

	}

	@Override
	public void onVoxDataCaptured(byte[] data, int length, long timestamp) {

	}


	/**
	 * This location manager reports fixed values: start, stop and the initialization query always
	 * return 0, and the coordinates stay empty strings unless changed elsewhere.
	 */
	public class FixedLocationManager extends ILocationManager {
		private int lmType = 0;
		private String lmValue = "";
		private String latitude = "";
		private String lmLongitude = "";

		public void setLMType(int lmType) {
			this.lmType = lmType;
		}

		public void setLMValue(String value) {
			this.lmValue = value;
		}

		public int startLM() {
			return 0;
		}

		public int stopLM() {
			return 0;
		}

		public int isLMInitialized() {
			return 0;
		}

		public String getLMLatitude() {
			return this.latitude;
		}

		public String getLMLongitude() {
			return this.lmLongitude;
		}

		public int getLMType() {
			return this.lmType;
		}

		public String getLMValue() {
			return this.lmValue;
		}
	}

	@SuppressLint("StaticFieldLeak")
	protected class NdefReaderTask extends AsyncTask<Tag, Void, String> {
		protected String doInBackground(Tag... params) {
			String tagContent = null;

			try {
				Tag tag = params[0];
				Ndef ndef = Ndef.get(tag);
				if (ndef == null) {
					return null;
				}

				// getCachedNdefMessage reads the message cached at discovery without I/O; a tag
				// without one gives null, which the outer catch absorbs.
				NdefMessage ndefMessage = ndef.getCachedNdefMessage();
				NdefRecord[] records = ndefMessage.getRecords();
				NdefRecord[] recordArray = records;
				int j = records.length;

				for (int i = 0; i < j; ++i) {
					NdefRecord ndefRecord = recordArray[i];
					// Only well-known URI records are read, and the first one that parses ends the
					// scan; a failing record is logged and the next is tried.
					if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
						try {
							tagContent = readNdefUri(ndefRecord);
							// The handler receives a lowercased URL, while the original casing is
							// returned for logging.
							handleNdefUrl(tagContent.toLowerCase());
							return tagContent;
						} catch (Exception e) {
							e.getStackTrace();
							DLog.log(logTag,"NdefReaderTask Exception : " + e.getMessage());
						}
					}
				}

			} catch (Exception e) {
				e.getStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				DLog.log(logTag,"onPostExecute result : " + result);
			}

		}
	}
}
