package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.utils.DLog;
import app.model.FileTransfer;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;
import java.util.ArrayList;

import callback.ActivityCallback;

public abstract class RootActivity extends AppCompatActivity implements ActivityCallback,
		ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {

	public final String logTag;
	private final String appTag;

	protected static PTTRepository2 prefs;
	protected static ProPttClient deviceState;
	protected static PttPreferences userInfo;

	protected String companyName;
	protected String lastNumber;

	protected String currentGroup;

	protected String lastTag;
	protected String lastLocation;

	protected String currentChannelBroadcast;

	protected boolean micEnabled;

	Handler uiHandler;
	protected Handler volumeHandler;
	protected Handler frontInstantHandler;
	protected Handler alarmHandler;

	public String appVersion;

	protected ArrayList nfcUrls;
	protected String recordDirectory;
	public PTTRepository2.ChannelColor channelColor;

	private FloatWindow.LocalBinder floatWindow2;

	private ProPttChannel currentChannel2;

	private int maxVolume;

	public Handler handler;

	protected BroadcastReceiver localeReceiver;

	private int popupYOffset;
	public View popupView;
	protected PopupWindow popupWindow;
	public TextView volumeText;
	public SeekBar volumeSeekBar;

	private boolean restored;
	Handler callStateHandler;
	protected Button actionButton;

	private Runnable hideVolumeRunnable;

	private ServiceConnection floatServiceConnection;

	protected String pendingValue;
	protected String pendingUrl;
	private Runnable hideNoticeRunnable;
	protected String currentUrl;

	/**
	 * Code 290 counts as a function key only on the LM500 models. KEYCODE_FUNCTION counts on every
	 * device.
	 */
	public static boolean isFuncKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_FUNCTION:
				result = true;
				break;
			case 290:
				String model = android.os.Build.MODEL;
				if (model.equals("LM500") || model.equals("LM500C")) {
					result = true;
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}

		DLog.log("RootActivity", "isFuncKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isFuncKey=" + result);
		return result;
	}

	/**
	 * Whether a key code means last-PTT depends on the device model. The same code can mean a
	 * different key on other models: 289 and 284 are also tested in isSosKey, and for the LM500
	 * models 284 is true in both.
	 */
	public static boolean isLastPttKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
		case 289:
			String model = android.os.Build.MODEL;
			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 269:
			model = android.os.Build.MODEL;
			if (model.equals("TELO_TE580")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 284:
			model = android.os.Build.MODEL;
			if (model.equals("TELO_M5")) {
				result = true;
			} else {
				result = false;
			}

			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			}
			break;
		default:
			result = false;
			break;
		}

		DLog.log("RootActivity", "isLastPTTKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isLastPTTKey=" + result);
		return result;
	}

	/**
	 * Map-key codes are recognised only on the models listed for each code; everything else
	 * returns false.
	 */
	public static boolean isMapKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
		case 282:
			String model = android.os.Build.MODEL;
			if (model.equals("TELO_M5")) {
				result = true;
			} else {
				result = false;
			}
			break;
		case 287:
			model = android.os.Build.MODEL;
			if (model.equals("LM500") || model.equals("LM500C")) {
				result = true;
			} else {
				result = false;
			}
			break;
		default:
			result = false;
			break;
		}

		DLog.log("RootActivity", "isMapKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isMapKey=" + result);
		return result;
	}

	/**
	 * F1 is SOS on every device except the listed manufacturers, brands and models. Most other
	 * codes are SOS only on specific models, and some, such as 267, 226, 260, 76, 400, 309, 223,
	 * 233 and 1079, are SOS on every device.
	 */
	public static boolean isSosKey(int keyCode) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_F1:
				String manufacturer = android.os.Build.MANUFACTURER;
				String brand = android.os.Build.BRAND;
				String model = android.os.Build.MODEL;
				if (manufacturer.equals("UniStrong")) {
					result = false;
				} else if (brand.equals("Inrico")) {
					result = false;
				} else if (brand.equals("qcom")) {
					result = false;
				} else if (manufacturer.equals("Cyrus")) {
					result = false;
				} else if (model.equals("CM17XA") || model.equals("CS22XA") || model.equals("CS45XA")) {
					result = false;
				} else {
					result = true;
				}
				break;
			case KeyEvent.KEYCODE_F2:
				brand = android.os.Build.BRAND;
				model = android.os.Build.MODEL;
				if ((brand.equals("Hytera") || brand.equals("qcom"))
						&& !(model.equals("PNC 370") || model.equals("CM17XA") || model.equals("CS22XA")
						|| model.equals("CS45XA"))) {
					result = true;
				} else if (android.os.Build.MODEL.equals("e720")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F10:
				model = android.os.Build.MODEL;
				if (model.equals("LYNKSYS_LH500") || model.equals("TELOX_TE320")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F6:
				manufacturer = android.os.Build.MANUFACTURER;
				if (manufacturer.equals("SPRD")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F7:
				brand = android.os.Build.BRAND;
				if (brand.equals("qcom")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case KeyEvent.KEYCODE_F8:
				model = android.os.Build.MODEL;

				if (model.equals("TID715"))
					result = true;
				else
					result = false;
				break;
			case KeyEvent.KEYCODE_F5:
				model = android.os.Build.MODEL;
				if (model.equals("E7200") || model.equals("TM7"))
					result = true;
				else
					result = false;
				break;
			case 289:
				model = android.os.Build.MODEL;
				if (model.equals("E966P") || model.equals("E966"))
					result = true;
				else
					result = false;
				break;
			case 267:
				result = true;
				break;
			case 269:
				model = android.os.Build.MODEL;
				if (model.equals("LYNKSYS_LH550")) {
					result = true;
				} else {
					result = false;
				}
				break;
			case 254:
				model = android.os.Build.MODEL;
				if (model.equals("E618"))
					result = true;
				else
					result = false;
				break;
			case 284:
			case 286:
				model = android.os.Build.MODEL;
				if (model.equals("TELO_TE580P") || model.equals("LM500") || model.equals("LM500C"))
					result = true;
				else
					result = false;
				break;
			// For code 229 the check is inverted: it is SOS unless the device matches one of the
			// listed brands or models.
			case 229:
				brand = android.os.Build.BRAND;
				model = android.os.Build.MODEL;
				if (brand.equals("Inrico") || model.equals("T199-EM30") || brand.equals("alps")
						|| model.equals("T522A"))
					result = false;
				else
					result = true;
				break;
			case 281:
				model = android.os.Build.MODEL;
				if (model.equals("TELO_M5"))
					result = true;
				else
					result = false;
				break;
			case 226:
			case 260:
			case 76:
			case 400:
				result = true;
				break;
			case 309:
			case 223:
			case 233:
			case 1079:
				result = true;
				break;
			default:
				result = false;
				break;
		}

		DLog.log("RootActivity", "isSOSKey : keyCode=" + keyCode + ",MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", isSOSKey=" + result);
		return result;
	}

	/**
	 * Called while the volume popup is built on the embedded package; subclasses may override.
	 */
	protected void onEmbeddedSetup() {

	}

	/**
	 * A name that is not found, or any other failure, is reported as not installed.
	 */
	private boolean isPackageInstalled(String name) {

		try {
			PackageManager pm = getPackageManager();
			try {
				pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	public static boolean isInstalledByStore(Context appContext) {
		boolean isValid = prefs.isInstalledFromStore();

		// the installer is checked only while the pending flag is set, and the flag is cleared here
		if (prefs.isInstallerCheckPending()) {
			prefs.setInstallerCheckPending(false);
			try {
				PackageManager pm = appContext.getPackageManager();
				String installer = pm.getInstallerPackageName(appContext.getPackageName());

				if (installer.equals("com.google.android.packageinstaller")
						|| installer.equals("com.android.fileexplorer")
						|| installer.equals("com.android.providers.media")) {
					// installed from a file or the system installer: keep the stored value
				} else {
					// Any other non-empty installer counts as a store install.
					isValid = !TextUtils.isEmpty(installer);
				}

			} catch (Throwable e) {
			}
		}

		return isValid;
	}

	private static void performSpinnerClick(Spinner spinner) {
		spinner.performClick();
	}

	private void playMedia() {
		try {
			prefs.setMediaControlRequested(true);
			// The media-control flag is set before the command, so it stays set even if the
			// controller call throws.
			MediaControllerCompat.b(this).e().a();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void pauseMedia() {
		try {
			prefs.setMediaControlRequested(true);
			MediaControllerCompat mediaController = MediaControllerCompat.b(this);
			if (mediaController != null) {
				mediaController.e().b();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private String readNdefUri(NdefRecord ndefRecord2) {
		Uri uri2 = ndefRecord2.toUri();
		String url = uri2.toString();
		return url;
	}

	/**
	 * Asks for the microphone to be stopped.
	 */
	private void requestStopMic() {
		Intent intent = new Intent("android.intent.action.proptt2.stopmic.request");
		sendBroadcast(intent);
	}


	private void handleNdefUrl(String textString) {
		String mylatitude= null;
		String mylongitude= null;
		String emergency = null;
		String location= null;
		try {
			DLog.log(logTag, "NdefReaderTask readString : " + textString);
			int last = textString.lastIndexOf("/");
			String subUrl = textString.substring(last + 1);
			DLog.log(logTag, "NdefReaderTask subUrl : " + subUrl);

			if (subUrl.startsWith("taginfo")) {
				last = subUrl.lastIndexOf("?");
				String subInfo = subUrl.substring(last + 1);
				String[] tempStr = subInfo.split("&");

				if (tempStr.length == 0 && subInfo.length() > 0) {
					if (subInfo.startsWith("lat")) {
						mylatitude = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("lon")) {
						mylongitude = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("emergency")) {
						emergency = subInfo.substring(subInfo.indexOf("=") + 1);
					} else if (subInfo.startsWith("location")) {
						location = subInfo.substring(subInfo.indexOf("=") + 1);
					}
				} else {
					// Keys are matched by prefix, so "latitude=..." also counts as lat. The value
					// is everything after the first '='. If a key repeats, the last one wins.
					for (int i = 0; i < tempStr.length; i++) {

						if (tempStr[i].startsWith("lat")) {
							mylatitude = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("lon")) {
							mylongitude = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("emergency")) {
							emergency = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						} else if (tempStr[i].startsWith("location")) {
							location = tempStr[i].substring(tempStr[i].indexOf("=") + 1);
						}
					}
				}

				DLog.log(logTag, "NdefReaderTask latitude : " + mylatitude + " longitude : " + mylongitude
						+ " emergency : " + emergency);


				Intent ointent = null;
				if (emergency != null && emergency.equals("start") && userInfo.isEmergencyDetectionNfc()) {
					userInfo.setActiveNfc(true);
					if (userInfo.isManMovement()) {
						ointent = new Intent(getApplicationContext(), PTTService.class);
						ointent.setAction("action.start.man.down");
						// From Android O the service has to be started in the foreground. The flag
						// is recorded each time so others can tell it was started that way.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(ointent);
							prefs.setForegroundServiceStarted(true);
						} else {
							startService(ointent);
						}
					}

					if (userInfo.isBatteryDetection()) {
						ointent = new Intent(getApplicationContext(), PTTService.class);
						ointent.setAction("action.start.battery.detection");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(ointent);
						} else {
							startForegroundService(ointent);
							prefs.setForegroundServiceStarted(true);
						}
					}
				} else if (emergency != null
						&& (emergency.equals("end") || emergency.equals("stop")) && userInfo.isEmergencyDetectionNfc()) {
					userInfo.setActiveNfc(false);

					ointent = new Intent(getApplicationContext(), PTTService.class);
					ointent.setAction("action.stop.man.down");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(ointent);
						prefs.setForegroundServiceStarted(true);
					} else {
						startService(ointent);
					}

					ointent = new Intent(getApplicationContext(), PTTService.class);
					ointent.setAction("action.stop.battery.detection");
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						startService(ointent);
					} else {
						startForegroundService(ointent);
						prefs.setForegroundServiceStarted(true);
					}
				}

				if (location != null && location.equals("clear") && userInfo.isLocationNfc()) {
					deviceState.setLocationManager(null);
					userInfo.setLmValue("");
				} else if (mylatitude != null && mylongitude != null && userInfo.isLocationNfc()) {
					FixedLocationManager fixedLocationManager = new FixedLocationManager();
					fixedLocationManager.setLMType(30);
					fixedLocationManager.setLMValue(mylatitude + ":" + mylongitude);
					deviceState.setLocationManager(fixedLocationManager);
					// The location manager gets the combined "latitude:longitude" string, and the
					// same string is saved in the user settings so it can be used again later.
					// Type 30 is passed through as it stands.
					userInfo.setLmValue(mylatitude + ":" + mylongitude);
					DLog.log(logTag, "NdefReaderTask setLocationManager");
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * A null class name returns false. Errors from the system service are also reported as not
	 * running.
	 */
	public static boolean isServiceRunning(final Context ctx, String cName) {
		if (cName == null) {
			return false;
		}
		try {
			ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (cName.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	public static void disableNfcForegroundDispatch(final Activity activity, NfcAdapter nfcAdapter) {
		try {
			nfcAdapter.disableForegroundDispatch(activity);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * A blank typeface name means the default typeface; otherwise the asset is loaded again for
	 * each TextView. An exception stops the walk silently, leaving the remaining views unchanged.
	 */
	public static void applyTypefaceRecursive(Context ctx, View group, String typeface) {

		try {
			if (group == null) {
				return;
			}

			if (group instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) group;
				int childCount = vg.getChildCount();
				for (int i = 0; i < childCount; ++i) {
					View child = vg.getChildAt(i);
					Typeface t;
					if (child instanceof TextView) {
						if (typeface.trim().equals("")) {
							t = Typeface.DEFAULT;
						} else {
							t = Typeface.createFromAsset(ctx.getAssets(), typeface);
						}
						((TextView) child).setTypeface(t);
					}
					applyTypefaceRecursive(ctx, child, typeface);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void connectToMediaSession(MediaSessionCompat.Token token) {
		// A missing playback state counts as 0, which is handled like the paused or stopped
		// branch.
		int pbState = 0;
		try {
			MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
			MediaControllerCompat.f(this, mediaController);
			DLog.log(logTag, "connectToSession isRestoredActivity : " + this.restored );
			// After a restore, the controller is attached but the media state is left as it is.
			// The flag is cleared so that only the first connection is skipped.
			if (this.restored) {
				this.restored = false;
				return;
			}

			PlaybackStateCompat playbackState = MediaControllerCompat.b(this)
					.c();

			if (playbackState != null) {
				pbState = playbackState.h();
			}

			if (pbState == PlaybackStateCompat.STATE_PAUSED
					|| pbState == PlaybackStateCompat.STATE_STOPPED
					|| pbState == PlaybackStateCompat.STATE_NONE) {
				// The stored media state (3 after pause, 2 after play) stops the same command from
				// being sent again on every connection.
				if (prefs.getMediaState() != 3) {
					pauseMedia();
					prefs.setMediaState(3);
				}
			} else if (pbState == PlaybackStateCompat.STATE_PLAYING
					|| pbState == PlaybackStateCompat.STATE_BUFFERING
					|| pbState == PlaybackStateCompat.STATE_CONNECTING) {
				if (prefs.getMediaState() != 2) {
					playMedia();
					prefs.setMediaState(2);
				}
			}

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupVolumePopup() {
		// The inflater comes from the tracked current activity, which may not be this one, so the
		// popup views belong to that activity's context.
		LayoutInflater inflater = ActivityTracker.getInstance().getCurrentActivity()
				.getLayoutInflater();

		View view = inflater.inflate(R.layout.custom_seekbar, null);
		popupView = view;

		if (getPackageName().equals("com.lorletra.proptt.embedded")) {
			onEmbeddedSetup();
		}

		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;

		if (densityDpi <= 120)
			this.popupYOffset = 0;
		else
			this.popupYOffset = -Math.round(densityDpi / 6
					* (getApplicationContext().getResources()
					.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Outside touches are consumed here. On MainActivity the popup is not dismissed directly;
		// the volume handler is messaged after 200 ms instead.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				Activity activity = ActivityTracker.getInstance().getCurrentActivity();
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					if (activity instanceof MainActivity) {
						volumeHandler.sendEmptyMessageDelayed(0, 200);
					} else {
						popupWindow.dismiss();
					}
					return true;
				}

				return false;
			}
		});
		volumeSeekBar = ((SeekBar) popupView.findViewById(R.id.seekBar_vol));
		volumeText = ((TextView) popupView.findViewById(R.id.text_volumn));
		volumeSeekBar.setMax(this.maxVolume);

		this.currentChannel2 = prefs.getForegroundChannel();

		// Schedules message 0 on the volume handler 4000 ms after the popup is built.
		volumeHandler.sendEmptyMessageDelayed(0, 4000);

	}

	@Override
	public void onMessage(int type, int code, String data) {

	}

	@Override
	public void onAudioData(FileTransfer client, byte[] src,
							long payloadSize, long byteSize) {
	}

	/**
	 * Serves a fixed value instead of live positions. Start, stop and the initialised check do
	 * nothing and return 0, and the latitude and longitude getters always return empty strings.
	 */
	public class FixedLocationManager extends ILocationManager {
		private int lmType = 0;
		private String lmValue = "";
		private String latitude = "";
		private String lmLongitude = "";

		public void setLMType(int lmType) {
			this.lmType = lmType;
		}

		public void setLMValue(String lmValue) {
			this.lmValue = lmValue;
		}

		@Override
		public int getLMType() {
			return this.lmType;
		}

		@Override
		public String getLMValue() {
			return this.lmValue;
		}

		@Override
		public String getLMLatitude() {
			return this.latitude;
		}

		@Override
		public String getLMLongitude() {
			return this.lmLongitude;
		}

		@Override
		public int isLMInitialized() {
			return 0;
		}

		@Override
		public int startLM() {
			return 0;
		}

		@Override
		public int stopLM() {
			return 0;
		}
	}
}
