package com.lorletra.proptt.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;

import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.util2.FlowManager;
import app.util2.LocationCallback;
import compat.PermissionRequester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
	public static String sosType = "sos";
	private RightDrawerView rightDrawer;
	private LeftDrawerView leftDrawer;
	private RelativeLayout rootLayout;
	private FrameLayout containerLayout, centerPanel2, bottomPanel, listContainer;
	private Intent pendingIntent;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean ambientEnabled;
	private boolean drawerOpen;
	private final int animationDurationMs;
	private TextView keyALabel, connectionLabel, timeLabel;
	private Button confirmButton, cancelButton, callButton;
	private ImageButton pttButton, ctrlButtonA, ctrlButtonB, ctrlButtonC, cameraFlipButton, cameraButton, slotOneButton,
			audioButton2;
	private ImageButton muteButton, keyBButton, coverArrowButton, voxButton, favoriteButton;
	private ServiceConnection pttServiceConnection;
	private ImageView statusImage, helpIcon, coverA, coverB, coverC, coverOne, videoRecordIcon, channelWindow;
	private ImageView ledB, ledA, ledC, ledOne;
	private LineChart audioVolumeChart, latencyChart;
	private TextView chatButton;
	private int audioPermissionState, cameraPermission;
	private VideoView videoView;
	private DrawerLayout drawerLayout;
	private View.OnClickListener clickListener;
	private View.OnTouchListener touchListener;
	LatencyMonitor latencyMonitor;

	/**
	 * Switches the slot that matches the channel's slot type (0 to 2 for A to C, 3 for the "one"
	 * slot) to its emergency artwork; selection reflects whether the channel is currently in
	 * emergency. Unknown slot types change nothing.
	 */
	private void updateSlotUrgentUi(ProPttChannel channel) {
		boolean urgent = channel.isEmergency();
		switch (channel.getSlotType()) {
			case 0:
				ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_sos);
				ctrlButtonA.setSelected(urgent);
				coverA.setImageResource(R.drawable.cover_a_urgent);
				ledA.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 1:
				ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_sos);
				ctrlButtonB.setSelected(urgent);
				coverB.setImageResource(R.drawable.cover_b_urgent);
				ledB.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 2:
				ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_sos);
				ctrlButtonC.setSelected(urgent);
				coverC.setImageResource(R.drawable.cover_c_urgent);
				ledC.setImageResource(R.drawable.cover_led_urgent);
				break;
			case 3:
				slotOneButton.setImageResource(R.drawable.selector_ctrl_one_sos);
				slotOneButton.setSelected(urgent);
				coverOne.setImageResource(R.drawable.cover_one_urgent);
				ledOne.setImageResource(R.drawable.cover_led_urgent);
				break;
			default:
				break;
		}
	}
	private Handler uiHandler;
	private boolean channelSelected;
	public boolean inviteLaunched;
	/**
	 * Runs at most once per set of channelSelected: the flag is cleared before the flow starts, so
	 * a repeat call does nothing until it is set again.
	 */
	private void showTutorialOnce() {
		if (channelSelected) {
			checkPlayServices();
			channelSelected = false;
			
			FlowManager.getInstance().start(this, new LocationCallback() {
				
				@Override
				public void onComplete() {
					Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// Set before the tutorial is launched so code reacting to the result can tell
					// it was started from here.
					inviteLaunched = true;
					
					startActivityForResult(intent, 1000);
				}
			});

		}

	}
	
	/**
	 * Does nothing for a null channel or a slot type outside 0 to 3; the window is left in its
	 * current visibility in those cases.
	 */
	private void showChannelWindow(ProPttChannel channel) {
		try {
			if (channel == null) return;
			
			DLog.log(logTag, "showVideoChannelSlot channel.getSlotType() : " + channel.getSlotType());
			
			switch (channel.getSlotType()) {
			case 0:
				channelWindow.setVisibility(View.VISIBLE);
				channelWindow.setImageResource(R.drawable.window_ch_a);

				break;
			
			case 1:
				channelWindow.setVisibility(View.VISIBLE);
				channelWindow.setImageResource(R.drawable.window_ch_b);

				break;
			
			case 2:
				channelWindow.setVisibility(View.VISIBLE);
				channelWindow.setImageResource(R.drawable.window_ch_c);

				break;

			case 3:
				channelWindow.setVisibility(View.VISIBLE);
				channelWindow.setImageResource(R.drawable.window_ch_one);
				break;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private float touchDownX;
	private boolean mStartsChartRunning;
	private double mChartYMax;
	private double mChartXMax;
	private int mGraphThreadCount;
	private Deque mAudioLevelQueue;
	/**
	 * Latency in milliseconds maps to quality bands with exclusive upper bounds: below 100
	 * highest, below 200 high, below 500 medium, below 1000 low, otherwise lowest. For example 150
	 * ms is high and exactly 500 ms is low.
	 */
	private void showNetworkQuality() {
		try {
			long ms1000 = RootActivity.prefs.getNetworkLatency();
			
			// Zero or a negative latency means no measurement yet, so a loading message is shown
			// instead of a quality rating.
			if (ms1000 > 0) {
				int HighestQuality = 100;
				int HighQuality = 200;
				int MediumQuality = 500;
				int LowQuality = 1000;

				String q = null;
				if (ms1000 < HighestQuality)
				{
					q = getResources().getString(R.string.HighestQuality);
				}
				else if (ms1000 < HighQuality)
				{
					q = getResources().getString(R.string.HighQuality);
				}
				else if (ms1000 < MediumQuality)
				{
					q = getResources().getString(R.string.MediumQuality);
				}
				else if (ms1000 < LowQuality)
				{
					q = getResources().getString(R.string.LowQuality);
				}
				else
				{
					q = getResources().getString(R.string.LowestQuality);
				}
				
				showOkDialogWithContent(getResources().getString(R.string.NetworkQuality) + " - " + q, getResources().getString(R.string.NetworkLatency) + " : " + RootActivity.prefs.getNetworkLatency() + "ms\n" + getResources().getString(R.string.NetworkLatencyDescription), getString(R.string.OK), null);
			}
			else {
				showOkDialog(getResources().getString(R.string.LoadingNetworkQuality), getString(R.string.OK), null);
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * From Android O on, a background start needs startForegroundService, and the service must
	 * then call startForeground promptly; the preference records that this path was taken.
	 */
	private void startPttService() {
		pendingIntent = new Intent(this, PTTService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(pendingIntent);
			RootActivity.prefs.setForegroundStarted(true);
		}
		else {
			startService(pendingIntent);
		}
	}
	
	private float dragStartX;
	private void startVideoRecording(VideoChannelController videoChannelController) {
		if (videoChannelController == null) return;
		try {
			String directoryPath;
			// From Android R on, recordings go to the app-specific external directory, earlier
			// versions use the shared external storage root. Both append the app's short name as a
			// subfolder.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
				directoryPath = getExternalFilesDir(null).getAbsolutePath() + "/" + getString(R.string.app_simple_name);
			}
			else {
				directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_simple_name);
			}
			
			File directory = new File(directoryPath);
			if(!directory.exists())
				directory.mkdirs();
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// The file name is the local timestamp followed by the owner id, e.g.
			// "20240101120000-user1.mp4".
			String fileName = simpleDateFormat.format(new Date(System.currentTimeMillis())) + "-" + videoChannelController.getOwnerId() + ".mp4";
			videoChannelController.openFile(directoryPath + "/" + fileName, fileName, videoChannelController.getChannel().isUseH265());
			
			videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	String[] audioPermissions2;
	private void checkUpgradeDialog() {
		try {
			// Upgrade prompts are skipped only when the skip flag is exactly "true"; null or any
			// other value lets the check run.
			if (RootActivity.sessionManager.getSkipUpgrade() == null || RootActivity.sessionManager.getSkipUpgrade() != null && RootActivity.sessionManager.getSkipUpgrade().equals("true") == false) {
				UpgradeStatus us = checkUpgradeType(RootActivity.prefs.getUpgradeInfo());
				// The optional dialog also depends on the user's alert setting, while the
				// mandatory one is shown regardless.
				if (us == UpgradeStatus.UPGRADE_SELECT && RootActivity.userInfo.isUpgradeAlertEnabled()) {
					showConfirmDialog(getString(R.string.Upgrade),getString(R.string.UpgradeMessage) + "\n" + getString(R.string.UpgradeMessage2), getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startUpgrade();
						}
					}, null);
				}
				else if (us == UpgradeStatus.UPGRADE_MUST) {
					showMustUpgradeDialog();
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private float dragOffset;
	/**
	 * Must be paired with releaseProximityLock; the lock is acquired without a timeout, so it
	 * stays held until released.
	 */
	private void acquireProximityLock() {
		android.util.Log.v("ProximityActivity", "OFF!");
		try {
			powerManager = ((PowerManager)getSystemService("power"));
			// Level 32 is PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, which turns the screen off
			// while something is near the proximity sensor.
			wakeLock = powerManager.newWakeLock(32, "tag");
			wakeLock.acquire();
		}
		
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private long mLastSimulationTick;
	private int mGraphLevels;
	private float mAudioLevelSum;
	private float mNeedleProgress;
	/**
	 * Clears both charts and returns all graph counters and the level queue to their starting
	 * state, with both axis limits reset to 512.
	 */
	private void resetChartData() {
		try {
			audioVolumeChart.e();
			audioVolumeChart.invalidate();
			latencyChart.e();
			latencyChart.invalidate();

			resetGraphState();

			mChartXMax = 512 * 1;
			mChartYMax = 512 * 1;

			mLastSimulationTick = 0;
			mStartsChartRunning = false;
			mAudioLevelQueue.clear();
			mAudioLevelSum = 0;
			mGraphThreadCount = 0;
			mNeedleProgress = 0;
			mGraphLevels = 0;
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private void releaseProximityLock() {
		android.util.Log.v("ProximityActivity", "ON!");
		try {
			powerManager = ((PowerManager)getSystemService("power"));
			if (wakeLock != null) {
				wakeLock.release();
			}
			// Cleared even after release so a second call does not release the same lock again.
			wakeLock = null;
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * drawerOpen tracks whether the service is bound here; unbinding happens only when it is set,
	 * which keeps unbindService from being called on a connection that is not bound.
	 */
	private void unbindPttService2() {
		try {
			if (drawerOpen) {
				getApplicationContext().unbindService(pttServiceConnection);
				drawerOpen = false;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Builds a data set of count placeholder entries, each with value -1 at x positions 0 to
	 * count-1, drawn on the left axis in the default color.
	 */
	private e1.g_2 createChartDataSet(int count, boolean enabled) {
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < count; i++) {
			entries.add(new Entry(-1, i));
		}
		
		int colorDefault = 0;
		
		e1.g_2 set = new e1.g_2(entries, "Dynamic Data");
		set.S(d1.f_2.a_2.LEFT);
		
		// Context.getColor exists from API 23; older versions use the Resources overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			colorDefault = getColor(R.color.default_color);
		} else {
			colorDefault = getResources().getColor(R.color.default_color);
		}
		int color = colorDefault;
		set.T(color);
		set.V(0f);
		set.U(false);
		set.g0(0f);
		set.i0(false);
		set.j0(false);
		set.h0(false);
		set.c0(enabled);
		set.d0(255);
		set.e0(color);
		set.Z(false);
		set.a0(false);
		set.b0(false);

		return set;
	}
	
	/**
	 * Each remote config key is acted on only when present. M01 to M03 apply only when the value
	 * is exactly "1". M21 and M22 swap a button for a label and restore the button when the key is
	 * absent; M23 to M26 only apply and never revert.
	 */
	private void applyRemoteConfig() {
		try {
			Map m = RootActivity.prefs.getRemoteConfig();
			if (m != null && m.containsKey("M01") && ((String)m.get("M01")).equals("1")) {
				bottomPanel.setVisibility(View.GONE);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm); 
				int screenWidth = dm.widthPixels;
				// Narrow screens, below 400 pixels wide, get 20 pixels of side padding, wider ones
				// get 40.
				if (screenWidth < 400) {
					containerLayout.setPadding(20, 0, 20, 0);
					centerPanel2.setPadding(20, 0, 20, 0);
					listContainer.setPadding(20, 0, 20, 0);
				}
				else {
					containerLayout.setPadding(40, 0, 40, 0);
					centerPanel2.setPadding(40, 0, 40, 0);
					listContainer.setPadding(40, 0, 40, 0);
				}
			}

			if (m != null && m.containsKey("M02") && ((String)m.get("M02")).equals("1")) {
				audioButton2.setVisibility(View.INVISIBLE);
				cameraButton.setVisibility(View.INVISIBLE);
				cameraFlipButton.setVisibility(View.INVISIBLE);
			}
			if (m != null && m.containsKey("M03") && ((String)m.get("M03")).equals("1")) {
				ambientEnabled = false;
				updateCameraSelection();
			}
			if (m != null && m.containsKey("M21")) {
				pttButton.setVisibility(View.GONE);
				keyALabel.setVisibility(View.VISIBLE);
				
				String s = (String)m.get("M21");
				// Label text is cut to 3 characters, e.g. "ALPHA" becomes "ALP"; the later button
				// labels allow 4.
				if (s.length() > 3) {
					s = s.substring(0, 3);
				}
				keyALabel.setText(s);
			}
			else {
				pttButton.setVisibility(View.VISIBLE);
				keyALabel.setVisibility(View.GONE);
			}
			if (m != null && m.containsKey("M22")) {
				keyBButton.setVisibility(View.GONE);
				connectionLabel.setVisibility(View.VISIBLE);
				
				String s = (String)m.get("M22");
				if (s.length() > 3) {
					s = s.substring(0, 3);
				}
				connectionLabel.setText(s);
			}
			else {
				keyBButton.setVisibility(View.VISIBLE);
				connectionLabel.setVisibility(View.GONE);
			}
			if (m != null && m.containsKey("M23")) {
				muteButton.setVisibility(View.INVISIBLE);
				confirmButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M23");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				confirmButton.setText(s);
			}
			if (m != null && m.containsKey("M24")) {
				voxButton.setVisibility(View.INVISIBLE);
				cancelButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M24");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				cancelButton.setText(s);
			}
			if (m != null && m.containsKey("M25")) {
				String s = (String)m.get("M25");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				timeLabel.setText(s);
			}
			if (m != null && m.containsKey("M26")) {
				favoriteButton.setVisibility(View.INVISIBLE);
				callButton.setVisibility(View.VISIBLE);

				String s = (String)m.get("M26");
				if (s.length() > 4) {
					s = s.substring(0, 4);
				}
				callButton.setText(s);
			}

			if (m != null) {
				leftDrawer.refresh();
				rightDrawer.refresh();
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Binding happens only while drawerOpen is false, so repeated calls do not bind twice. It is
	 * paired with unbindPttService2.
	 */
	private void bindPttService() {
		try {
			if (!drawerOpen) {
				// Bound through the application context, so unbindService must use the same
				// context.
				getApplicationContext().bindService(new Intent(getApplicationContext(), PTTService.class), pttServiceConnection, Context.BIND_AUTO_CREATE);
				drawerOpen = true;
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	private void requestMediaPermissions() {
		try {
			// A permission state of 0 counts as granted; only the missing permissions are
			// requested, and each combination uses its own request code (5001 both, 5002 audio,
			// 5003 camera) so the result can be told apart.
			if (audioPermissionState != 0 || cameraPermission != 0) {
				String[] permissions = null;

				if ( audioPermissionState != 0 && cameraPermission != 0) {
					permissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
					PermissionRequester.requestPermissions(this, permissions, 5001);
				}
				else if (audioPermissionState != 0 && cameraPermission == 0) {
					permissions = new String[] {Manifest.permission.RECORD_AUDIO};
					PermissionRequester.requestPermissions(this, permissions, 5002);
				}
				else if (audioPermissionState == 0 && cameraPermission != 0) {
					permissions = new String[] {Manifest.permission.CAMERA};
					PermissionRequester.requestPermissions(this, permissions, 5003);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	public UpgradeStatus checkUpgradeType(JSONObject upgradeURLMap) {

		try {

			// Any UpgradeURL other than "store" means no upgrade is offered, whatever the versions
			// say; a missing key falls through to the version checks.
			if (upgradeURLMap.has("UpgradeURL") && !URLDecoder.decode(upgradeURLMap.getString("UpgradeURL")).equals("store")) {
				return UpgradeStatus.UPGRADE_NONE;
			}

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String oldVersion = pInfo.versionName;
			String newMinVerName = null;
			if (upgradeURLMap.has("MinAppVersion")) {
				newMinVerName = upgradeURLMap.getString("MinAppVersion");
			}
			// The recommended version defaults to the minimum, so a map with only MinAppVersion
			// still yields a recommended target to compare against.
			String newVerName = newMinVerName;
			if (upgradeURLMap.has("RecommendAppVersion")) {
				newVerName = upgradeURLMap.getString("RecommendAppVersion");
			}
			String lastNotifiedUpgradeVersion = RootActivity.userInfo.getLastNotifiedUpgradeVersion();
			// Only marks a newer version as available when a previous notification exists and the
			// recommended version is strictly newer than it, e.g. "2.1.0" against "2.0.5".
			if (lastNotifiedUpgradeVersion != null && !lastNotifiedUpgradeVersion.equals("") && newVerName != null && Util.compareVersions(newVerName, lastNotifiedUpgradeVersion) > 0) {
				RootActivity.userInfo.setNewVersionAvailable(true);
			}
			// A minimum above the installed version forces the upgrade; this is checked before the
			// recommended version so UPGRADE_MUST wins when both apply.
			if (newMinVerName != null && Util.compareVersions(newMinVerName, oldVersion) > 0) {
				return UpgradeStatus.UPGRADE_MUST;
			}
			if (newVerName != null && Util.compareVersions(oldVersion, newVerName) < 0) {
				return UpgradeStatus.UPGRADE_SELECT;
			}
		}
		catch (Exception e) {
		}

		return UpgradeStatus.UPGRADE_NONE;
	}
 
	/**
	 * 좌측 패널이 열려 있는지 반환
	 */
	public boolean isLeftDrawerOpen() {
		if (drawerLayout != null) {
			return drawerLayout.A(leftDrawer);
		}
		return false;
	}

	/**
	 * 상단 로고 이미지 업데이트
	 */
	@Override
	public void updateTopLogo() {
		try {
			if (statusImage != null) {
				Bitmap bitmap = RootActivity.userInfo.getTopLogoBitmap();
				if (bitmap != null) {
					statusImage.setVisibility(View.GONE);
					helpIcon.setVisibility(View.VISIBLE);
					helpIcon.setImageBitmap(bitmap);
				} else {
					statusImage.setVisibility(View.VISIBLE);
					helpIcon.setVisibility(View.GONE);
					statusImage.setImageResource(R.drawable.top_logo);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * 우측 패널이 열려 있는지 반환
	 */
	public boolean isRightDrawerOpen() {
		if (drawerLayout != null) {
			return drawerLayout.A(rightDrawer);
		}
		return false;
	}

	@Override
	public void onRecordingStopped(VideoChannelController vcc, String path, int audioCodec, int videoCodec) {
		super.onRecordingStopped(vcc, path, audioCodec, videoCodec);
	}

	/**
	 * 채팅 버튼 위 배지 업데이트
	 */
	public void updateChatBadge() {
		try {
			// The badge is left untouched while the chat button is disabled.
			if (chatButton.isEnabled()) {
				int count = ChatDatabase2.getInstance(this).getUnreadCount();
				TextView badge = (TextView)findViewById(R.id.chat_count_badge);
				if (count > 0) {
					badge.setVisibility(View.VISIBLE);
					String countstr = null;
					// Counts above 999 are shown as "999" to fit the badge.
					if (count > 999) {
						countstr = "999";
					} 
					else {
						countstr = Integer.toString(count);
					}
					badge.setText(countstr);
				} 
				else {
					badge.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Ptt 버튼 위 배지 업데이트
	 */
	public void updatePttBadge() {
		try {
			int count = PttDatabase.getInstance(this).getUnreadCount();

			TextView badge = (TextView)findViewById(R.id.ptt_count_badge);
			if (count > 0) {
				badge.setVisibility(View.VISIBLE);
				String countstr = null;
				if (count > 999) {
					countstr = "999";
				} else {
					countstr = Integer.toString(count);
				}
				badge.setText(countstr);
			} else {
				badge.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * 채팅 메시지 수신 이벤트 처리
	 */
	@Override
	public void onMessageReceived(final ProPttChannel channel, final String senderCallNumber, final String senderId, final byte[] mblsContent, final int messageIndex) {
		super.onMessageReceived(channel, senderCallNumber, senderId, mblsContent, messageIndex);
		// The callback can come off the UI thread, and view updates must run on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}
	

}
