package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import chartdata.LineData;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;

import datasets.ILineDataSet;

import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model2.UserProfile;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

	private ImageView channelImageView;
	private LineChart latencyChart;
	private ImageView callIcon;
	private ImageButton multiLockButton;
	private ImageView ledA;
	private ImageView ledB;
	private ImageView ledC;
	private ImageView statusImage;
	private ImageButton ctrlButtonA;
	private ImageButton ctrlButtonB;
	private ImageButton ctrlButtonC;
	private ImageView coverA;
	private ImageView coverB;
	private ImageView coverC;
	private VideoView videoView;
	private LineChart audioVolumeChart;
	private TextView channelOneLabel;
	private TextView channelCLabel;
	private TextView cameraLabel;
	private TextView batteryLabel;
	private ImageButton coverLockButton;
	private View videoContainer;
	private TextView coverInfoText3;
	private TextView coverInfoText4;
	private ImageView ledOne;
	private ImageButton slotOneButton;
	private ImageView coverOne;
	
	private ImageButton pttButton;
	
	private ImageView activeIndicator;
	
	private Handler uiHandler2;

	private long lastAudioTime;
	private Dialog confirmDialog;
	private int activeChannelIndex;
	private float dragOffset;
	private int frameCount;
	private float dragAnchorY;

	private void handleRequestResult(VideoChannelController controller) {
		try {
			prefs.getForegroundChannel();
			if (prefs.isVideoMode()) {
				if (controller == null) {
					return;
				}
				// A type "1" channel is always stored in slot 3 and shown in screen mode 3 before
				// the controller is bound to the view.
				if (controller.getVideoListener().getChannelType().equals("1")) {
					prefs.setChannelAtSlot(3, controller.getVideoListener());
					switchScreenMode(3);
				}
				controller.setPlayView(videoView);
				controller.setPaused(true);
				controller.setForeground(true);
				if (!controller.isRecording()) {
					controller.startPlayback();
				} else {
					// While recording, the screen mode changes only if the video container is
					// hidden, so a visible layout is not rebuilt.
					if (videoContainer.getVisibility() != View.VISIBLE) {
						int mode = controller.getVideoListener().getSlotType();
						switchScreenMode(mode);
					}
					channelCLabel.setText(controller.getOwnerName());
				}
				// The dialog reference is cleared after dismissing, so a repeated result does not
				// dismiss it a second time.
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (mediaController != null) {
					mediaController = null;
				}
			} else if (controller != null && controller.getChannelType() == 2) {
				if (!controller.isRecording()) {
					if (controller.getVideoListener().getChannelType().equals("1")) {
						prefs.setChannelAtSlot(3, controller.getVideoListener());
						switchScreenMode(3);
					}
					controller.setPlayView(videoView);
					controller.setPaused(true);
					controller.setForeground(true);
					controller.startPlayback();
				}
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				if (mediaController != null) {
					mediaController = null;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void showRequestingLock(ProPttChannel channel) {
		try {
			boolean muted = false;
			boolean isMuted;
			showLockedChannelSlot(channel);
			if (prefs.getCurrentTalker() != null) {
				String targetUser = prefs.getCurrentTalker().userId;
				if (!targetUser.equals("")) {
					// This assumes every non-empty talker id has an entry in the contact map. A
					// missing one ends the method in the catch before any label is updated.
					UserProfile profile = (UserProfile) prefs.getContactMap().get(targetUser);
					// The contact's unread count is compared with the session's. A lower count
					// sets isMuted, which makes the urgent icons possible on its own. A higher
					// count sets muted, which cancels the invite-based path only. Equal counts set
					// neither.
					if (profile.getUnreadMessages() < prefs.getSessionRepository().getUnreadMessages()) {
						isMuted = true;
					} else if (profile.getUnreadMessages() > prefs.getSessionRepository().getUnreadMessages()) {
						muted = true;
						isMuted = false;
					} else {
						isMuted = false;
					}
				} else {
					isMuted = false;
				}
			} else {
				isMuted = false;
			}
			// The urgent icons need all of these: a busy handler; the session user being the
			// owner, or invited and not muted, or isMuted; a channel type other than "1"; and
			// userInfo allowing it. Otherwise the plain requesting icons are shown, and
			// multiLockButton's enabled state is left untouched.
			if (channel.isHandlerBusy() && (prefs.getSessionRepository().getName().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(prefs.getSessionRepository().getName()) && !muted) || isMuted) && 
			!channel.getChannelType().equals("1") && userInfo.isAllowed()) {
				coverLockButton.setImageResource(R.drawable.cover_lock_urgent);
				multiLockButton.setImageResource(R.drawable.multi_lock_request_urgent);
				multiLockButton.setEnabled(true);
			} else {
				coverLockButton.setImageResource(R.drawable.cover_lock_requesting);
				multiLockButton.setImageResource(R.drawable.multi_lock_request);
			}
			batteryLabel.setText(getString(R.string.RequestingLock));
			channelCLabel.setText(getString(R.string.RequestingLock));
			activeIndicator.setVisibility(View.GONE);
			channelImageView.setImageBitmap(prefs.getCachedImage(prefs.getSessionRepository().getName(), true));
			channelImageView.setVisibility(View.VISIBLE);
			callIcon.setVisibility(View.GONE);
			coverInfoText3.setText("");
			coverInfoText3.setVisibility(View.GONE);
			channelOneLabel.setVisibility(View.GONE);
			coverInfoText4.setText("");
			coverInfoText4.setVisibility(View.GONE);
			channelOneLabel.setText("");
			cameraLabel.setText("");
			cameraLabel.setVisibility(View.GONE);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void updateCoverState(ProPttChannel channel) {
		try {
			boolean isForeground = channel.isForeground();
			boolean isConnected = channel.isConnected();
			int slotType = channel.getSlotType();
			// Slot types 0 to 2 map to covers A to C, and 3 maps to the "one" cover. Any other
			// value changes nothing.
			switch (slotType) {
			case 0:
				coverA.setImageResource(R.drawable.selector_cover_a);
				ledA.setImageResource(R.drawable.selector_cover_led_a);
				ledA.setSelected(isForeground);
				ctrlButtonA.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_connect);
				} else {
					ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_discon);
				}
				break;
			case 1:
				coverB.setImageResource(R.drawable.selector_cover_b);
				ledB.setImageResource(R.drawable.selector_cover_led_b);
				ledB.setSelected(isForeground);
				ctrlButtonB.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_connect);
				} else {
					ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_discon);
				}
				
				break;
			case 2:
				coverC.setImageResource(R.drawable.selector_cover_c);
				ledC.setImageResource(R.drawable.selector_cover_led_c);
				ledC.setSelected(isForeground);
				ctrlButtonC.setSelected(isForeground);
				if (isConnected) {
					ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_connect);
				} else {
					ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_discon);
				}
				break;
			case 3:
				coverOne.setImageResource(R.drawable.selector_cover_one);
				ledOne.setImageResource(R.drawable.selector_cover_led_one);
				ledOne.setSelected(isForeground);
				slotOneButton.setSelected(isForeground);
				if (isConnected) {
					slotOneButton.setImageResource(R.drawable.selector_ctrl_one_connect);
				} else {
					slotOneButton.setImageResource(R.drawable.selector_ctrl_one_discon);
				}
				break;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void logAppStart() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The log line reads "Main,Start,<versionName>:<targetSdk>:<sdk version>,<====...".
			// Looking up our own package name is expected to succeed, so only
			// NameNotFoundException is caught.
			logger.log("APP", "Main,Start," + packageInfo.versionName + ":" + getApplicationInfo().targetSdkVersion + ":" + networkManager.getSDKVersion() + ",<====================");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setupWaveChart() {
		try {
			this.audioVolumeChart.setDescription("");
			this.audioVolumeChart.setNoDataText("");
			this.audioVolumeChart.setNoDataTextDescription("");
			this.audioVolumeChart.setTouchEnabled(false);
			this.audioVolumeChart.setDragEnabled(false);
			this.audioVolumeChart.setScaleEnabled(false);
			this.audioVolumeChart.setDrawGridBackground(false);
			this.audioVolumeChart.setPinchZoom(false);
			this.audioVolumeChart.M(0.0f, 0.0f, 0.0f, 0.0f);
			this.audioVolumeChart.setBackgroundColor(0);
			this.audioVolumeChart.getLegend().setEnabled(false);
			this.audioVolumeChart.getXAxis().setEnabled(false);
			components.YAxis yAxis = this.audioVolumeChart.getAxisLeft();
			yAxis.X(true);
			// The bounds 100 and -100 are symmetric because appendWaveSample draws every sample
			// mirrored below zero.
			yAxis.t(100.0f);
			yAxis.u(-100.0f);
			yAxis.w(false);
			yAxis.W(false);
			yAxis.V(false);
			yAxis.v(false);
			yAxis.x(false);
			yAxis.y(false);
			this.audioVolumeChart.getAxisRight().setEnabled(false);
			LineData lineData = new LineData();
			// The 512 blank x labels give the chart a full empty width before any sample arrives.
			// appendWaveSample scrolls relative to this count.
			for (int i = 0; i < 512; i++) {
				lineData.addXValue("");
			}
			this.audioVolumeChart.setData(lineData);
			this.audioVolumeChart.invalidate();
			this.audioVolumeChart.v();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupCharts() {
		try {
			setupLevelChart();
			setupWaveChart();

		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	private void appendWaveSample(float value, int windowSize) {
		try {
			LineData lineData = (LineData) this.audioVolumeChart.getData();
			if (lineData != null) {
				ILineDataSet dataSet = (ILineDataSet) lineData.getDataSetByIndex(0);
				// The data set is created on the first sample, because setup adds only blank x
				// labels and no data set.
				if (dataSet == null) {
					dataSet = createChartDataSet(windowSize, false);
					lineData.addDataSet(dataSet);
				}
				// each sample is drawn as a mirrored pair of points
				lineData.addXValue("");
				// Each sample becomes two consecutive points, +value then -value, so the trace is
				// mirrored around zero. The x index is the entry count taken just before each add.
				// With 10 entries, the pair lands at x=10 and x=11.
				lineData.addEntry(new Entry(value, dataSet.getEntryCount()), 0);
				lineData.addXValue("");
				// This must come after the first addEntry so that the mirrored point gets the next
				// index rather than the same one.
				lineData.addEntry(new Entry(-value, dataSet.getEntryCount()), 0);
				this.audioVolumeChart.notifyDataSetChanged();
				this.audioVolumeChart.setVisibleXRangeMaximum(windowSize);
				// This keeps the newest points at the right edge. With the 512 blank labels from
				// setup plus one sample (514 labels) and windowSize 100, the view starts at 514 -
				// 100 + 1 = 415.
				this.audioVolumeChart.moveViewToX(lineData.getXValCount() - windowSize + 1);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void setupLevelChart() {
		try {
			this.latencyChart.setDescription("");
			this.latencyChart.setNoDataText("");
			this.latencyChart.setNoDataTextDescription("");
			this.latencyChart.setTouchEnabled(false);
			this.latencyChart.setDragEnabled(false);
			this.latencyChart.setScaleEnabled(false);
			this.latencyChart.setDrawGridBackground(false);
			this.latencyChart.setPinchZoom(false);
			this.latencyChart.M(0.0f, 0.0f, 0.0f, 0.0f);
			this.latencyChart.setBackgroundColor(0);
			this.latencyChart.setMaxVisibleValueCount(100);
			this.latencyChart.getLegend().setEnabled(false);
			this.latencyChart.getXAxis().setEnabled(false);
			components.YAxis yAxis = this.latencyChart.getAxisLeft();
			yAxis.X(true);
			yAxis.t(100.0f);
			// Unlike the wave chart, this axis is bounded at 100 and 0, since no negative values
			// are paired in here.
			yAxis.u(0.0f);
			yAxis.w(false);
			yAxis.W(false);
			yAxis.V(false);
			yAxis.v(false);
			yAxis.x(false);
			yAxis.y(false);
			this.latencyChart.getAxisRight().setEnabled(false);

			LineData lineData = new LineData();
			for (int i = 0; i < 512; i++) {
				lineData.addXValue("");
			}
			this.latencyChart.setData(lineData);
			this.latencyChart.invalidate();
			this.latencyChart.v();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private void advanceScroll(int i) {
		// The index moves 8 units per step. For example, i = -2 moves it by -16, and frameCount
		// counts each call.
		activeChannelIndex += (i * 8);
		frameCount++;
	}

}
