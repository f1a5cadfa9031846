package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTClient;

import e1.d_2;
import e1.f_2;

import i1.b_2;
import i1.c_2;

import app.model.ProPttChannel;

import settings.UserInfo;

public class MainActivity extends RootActivity implements ProPttChannel.Listener
{
	private TextView axisLabelA;
	private TextView axisLabelB;
	private ImageButton backButton;
	private ImageButton coverSpeakerButton;
	private ImageButton multiPushButton;
	private ImageButton multiToggleButton;
	private ImageButton contactsButton;
	private ImageView ledA;
	private ImageView ledB;
	private RelativeLayout activeLayout;
	private ImageView ledC;
	private RelativeLayout defaultChartLayout;
	private ImageView ledOne;
	private ImageView coverA;
	private ImageView coverB;
	private ImageView coverC;
	private ImageView coverOne;
	private LineChart latencyChart;
	private View chartContainer;
	private PTTService pttService;
	private ImageView statusImage;
	public View mainView;
	private View subView;
	private ImageView dottedLineImage;
	private LinearLayout controlsLayout;
	private ImageButton optionButton;
	private float scaleValue;
	private Dialog confirmDialog;
	private ImageButton ctrlButtonA;
	private ImageButton ctrlButtonB;
	private ImageButton ctrlButtonC;
	private ImageButton slotOneButton;
	private TextView frequencyLabel;
	private ImageButton bluetoothButtonB;
	private TextView highResLabel;
	private ImageButton bluetoothButtonButton;
	private TextView rateLabel2;
	private TextView distanceLabel;
	private TextView headingLabel;
	Runnable refreshTask;
	int stateValue;
	private Handler uiHandler2;

	private void showLevel(int level)
	{
		try {
			frequencyLabel.setText(Integer.toString(level));
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Computes the RMS of a PCM16 buffer and stores it, clamped, in gainLevel.
	 */
	private void updateAudioLevel(byte[] data, int size)
	{
		// RMS (root-mean-square) 値を計算
		int rms = size >> 1;
		double sum = 0;

		for (int i = 0; i < size; i += 2) {
			// Each sample is a little-endian signed 16-bit value built from two bytes; the low
			// byte is masked to stay unsigned, the high byte keeps its sign. Dividing by 32767
			// maps it to about -1..1, e.g. bytes 0xFF,0x7F give 32767 and level 1.0.
			float level = (short)((data[i] & 0xFF) | (data[i + 1] << 8)) / 32767.0f;

			sum += level * level;
		}

		// NaN fails "val < 0", so with dragStartX above 0 it reaches gainLevel unclamped.
		final float val = (float)Math.sqrt(sum / rms);

		// gainLevel is held in 0..1; it is forced to 0 whenever dragStartX is not positive.
		if (dragStartX <= 0 || val < 0) {
			gainLevel = 0;
		}
		else {
			gainLevel = val;
			if (gainLevel > 1) {
				gainLevel = 1;
			}
		}
	}

	/**
	 * Appends the value to data set 0 of the chart and scrolls so that only the last windowSize
	 * points stay in view.
	 */
	private void appendLevelPoint(float value, int windowSize)
	{
		try {
			d_2 data = (f_2)latencyChart.getData();
			if (data != null) {
				b_2 set = (c_2)data.e(0);
				if (set == null) {
					set = createChartDataSet(windowSize, true);
					data.a(set);
				}

				// Zero or negative levels are drawn as 0.01 rather than 0.
				value = (value <= 0.0f) ? 0.01f : value;

				// The label and entry are added twice, so every call adds two points to set 0.
				data.c(Float.toString(value));
				data.b(new Entry(value, set.F()), 0);

				data.c(Float.toString(value));
				data.b(new Entry(value, set.F()), 0);

				latencyChart.p();
				latencyChart.setVisibleXRangeMaximum(windowSize);

				// Moves the view to the first of the last windowSize x values, e.g. 100 values
				// with a window of 30 start at 70.
				latencyChart.J(data.k() - windowSize + 1);
			}
		}
		catch (Exception ex) {
			ex.getStackTrace();
		}
	}

	private int bufferOffset;
	private final int bufferSize;
	private float dragStartX;

	/**
	 * Sets the frequency labels, layout visibility and the left-axis scale from the measured
	 * sample rate. The axis maximum is rescaled by the ratio of the new rate to the rate currently
	 * shown in highResLabel, so the label must be updated only after the rescale.
	 */
	private void updateSampleRateUi(ProPttChannel ProPttChannel)
	{
		try {
			if (ProPttChannel.isForeground())	{
				float actualSampleRate = RootActivity.prefs.getActualSampleRate();

				// With no measured rate, only the channel's nominal rate of 16000 or 8000 decides
				// the labels.
				if(actualSampleRate == 0f){
					if(ProPttChannel.getSampleRate() == 16000){
						highResLabel.setText("16k");
						distanceLabel.setText("8k");
						levelScale = 16000f * 2f;
					}
					else{
						highResLabel.setText("8k");
						distanceLabel.setText("4k");
						levelScale = 16000f;
					}

					axisScale = 100f;
				}
				else{
					// The measured rate in kHz, rounded by roundToStep with a step of 8.
					int round = roundToStep(0.001f * actualSampleRate, 8d);

					// Rates up to 18000 use the 8k or 16k layout, and 10000 is the split between
					// the two.
					if (actualSampleRate <= 18000) {
						controlsLayout.setVisibility(View.GONE);
						activeLayout.setVisibility(View.GONE);
						defaultChartLayout.setVisibility(View.VISIBLE);

						if (actualSampleRate <= 10000) {
							if (highResLabel.getText().toString().equals("16k")) {
								// Going from 16k down to 8k halves the axis maximum; 24k and 32k
								// scale by 1/3 and 1/4 the same way.
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.5f);
							}
							else if (highResLabel.getText().toString().equals("24k")) {
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.33333333f);
							}
							else if (highResLabel.getText().toString().equals("32k")) {
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.25f);
							}
							else if (!highResLabel.getText().toString().equals("8k")) {
								latencyChart.getAxisLeft().t(100f);
							}

							axisScale = 100f;

							dottedLineImage.setVisibility(View.VISIBLE);
							chartContainer.setVisibility(View.GONE);

							highResLabel.setText("8k");
							distanceLabel.setText("4k");
							levelScale = 16000f;

						}
						else {
							if (highResLabel.getText().toString().equals("8k")) {
								// Going from 8k up to 16k doubles the axis maximum.
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 2f);
								axisScale = 200f;
							}
							else if (highResLabel.getText().toString().equals("24k")) {
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.66666667f);
								axisScale = 100f;
							}
							else if (highResLabel.getText().toString().equals("32k")) {
								latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.5f);
								axisScale = 100f;
							}
							else if (!highResLabel.getText().toString().equals("16k")) {
								latencyChart.getAxisLeft().t(200f);
								axisScale = 200f;
							}
							else{
								axisScale = 200f;
							}

							dottedLineImage.setVisibility(View.GONE);
							chartContainer.setVisibility(View.VISIBLE);

							highResLabel.setText("16k");
							distanceLabel.setText("8k");
							levelScale = 16000f * 2f;
						}
					}
					else if (actualSampleRate <= 28000) {
						controlsLayout.setVisibility(View.GONE);
						activeLayout.setVisibility(View.VISIBLE);
						defaultChartLayout.setVisibility(View.GONE);

						if (highResLabel.getText().toString().equals("8k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 3f);
							axisScale = 300f;
						}
						else if (highResLabel.getText().toString().equals("16k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 1.5f);
							axisScale = 150f;
						}
						else if (highResLabel.getText().toString().equals("32k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * 0.75f);
							axisScale = 75f;
						}
						else if (!highResLabel.getText().toString().equals("24k")) {
							latencyChart.getAxisLeft().t(300f);
							axisScale = 300f;
						}
						else{
							axisScale = 300f;
						}

						highResLabel.setText("24k");
						axisLabelA.setText("16k");
						axisLabelB.setText("8k");
						levelScale = 48000f;
					}
					else {
						controlsLayout.setVisibility(View.VISIBLE);
						activeLayout.setVisibility(View.GONE);
						defaultChartLayout.setVisibility(View.VISIBLE);

						dottedLineImage.setVisibility(View.GONE);
						chartContainer.setVisibility(View.VISIBLE);

						if (highResLabel.getText().toString().equals("8k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * (round / 8));
							axisScale = round / 8 * 100;
						}
						else if (highResLabel.getText().toString().equals("16k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * (round / 8) / 2f);
							axisScale = round / 8 * 100 / 2;
						}
						else if (highResLabel.getText().toString().equals("24k")) {
							latencyChart.getAxisLeft().t(latencyChart.getAxisLeft().j() * (round / 8) / 3f);
							axisScale = round / 8 * 100 / 3;
						}
						else{
							axisScale = round / 8 * 100;

							if(bufferOffset > 0){
								if(bufferOffset != round){
									latencyChart.getAxisLeft().t(round / 8 * 100);
								}
							}
						}

						highResLabel.setText(round + "k");
						// The three lower labels are 3/4, 1/2 and 1/4 of the top rate, e.g. 48k
						// gives 36k, 24k and 12k.
						rateLabel2.setText((int)(0.75f * round) + "k");
						distanceLabel.setText((int)(0.5f * round) + "k");
						headingLabel.setText((int)(round * 0.25f) + "k");
						levelScale = round / 8 * 16000f;

						// Stores the last high-rate value used by the check above.
						bufferOffset = round;
					}
				}
			}
		}
		catch (Exception ex) {
			ex.getStackTrace();
		}
	}

	private float levelScale;
	private float axisScale;

	/**
	 * Asks the user to join the channel at slotIndex in the channel list. A one-to-one channel,
	 * type "1", is shown as [1:1] instead of by name.
	 */
	private void showJoinDialog(String des, final String channelName, final int slotIndex)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(des);

			TextView dialog_content = (TextView)dialogView.findViewById(R.id.dialog_content);
			final ProPttChannel channel = (ProPttChannel)prefs.getChannelList().get(slotIndex);

			if(channel.getChannelType().equals("1")){
				dialog_content.setText("[1:1] " + getString(R.string.AlertChannelJoin2) + '\n' + getString(R.string.AlertChannelJoin));
			}
			else{
				dialog_content.setText("[" + channelName + "] " + getString(R.string.AlertChannelJoin2) + '\n' + getString(R.string.AlertChannelJoin));
			}

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.JOIN));

			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Clicks are ignored while prefs reports busy, and the dialog then stays open.
					if (prefs.isBusy()) {
						return;
					}

					if (channel != null) {
						if (channel.isConnected()) {
							switchScreenMode(channel.getSlotType());
							closeRightDrawer();
						}
						else {
							// A slot type of -1 means the channel has no screen slot yet; it is
							// placed in the first free one of slots 1, 2 and 3, or in slot 0 if
							// slot 0 is empty or every slot is taken.
							if (channel.getSlotType() != -1) {
								prepareChannelSwitch();
								channel.setLocked(true);
								channel.joinChannel();
								switchScreenMode(channel.getSlotType());
							}
							else {
								prepareChannelSwitch();

								channel.setForeground(true);
								prefs.setForegroundChannelValue(channel);
								if (prefs.getChannelAt(0) != null) {
									if (prefs.getChannelAt(1) == null) {
										prefs.setChannelAtSlot(1, channel);
										switchScreenMode(1);
									}
									else if (prefs.getChannelAt(2) == null) {
										prefs.setChannelAtSlot(2, channel);
										switchScreenMode(2);
									}
									else if (prefs.getChannelsBySlot().get(3) == null) {
										prefs.setChannelAtSlot(3, channel);
										switchScreenMode(3);
									}
									else {
										prefs.setChannelAtSlot(0, channel);
										switchScreenMode(0);
									}
								}
								else {
									prefs.setChannelAtSlot(0, channel);
									switchScreenMode(0);
								}

								channel.setLocked(true);

								// Channels of type "S" are subscribed through PTTClient instead of
								// joined.
								if (channel.getChannelType().equals("S")) {
									PTTClient.getInstance(MainActivity.this).subscribePTTChannel(channel.getChannelId());
								}
								else {
									channel.joinChannel();
								}
							}
						}
					}

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			builder.i(dialogView);
			// Only one confirm dialog is kept; any earlier one is dismissed before the new one is
			// stored.
			if (confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			confirmDialog = builder.j();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	private int lastSampleRate;

	/**
	 * Switches the buttons, cover and LED of the channel's slot to their alert images. Slot types
	 * outside 0 to 3, including -1, change nothing.
	 */
	private void updateCtrlButtons(ProPttChannel ProPttChannel)
	{
		boolean isComposed = ProPttChannel.isForeground();
		int channelSlotType = ProPttChannel.getSlotType();

		switch (channelSlotType) {

			case 0:
				ctrlButtonA.setImageResource(R.drawable.selector_ctrl_a_alert);
				ctrlButtonA.setSelected(isComposed);
				coverA.setImageResource(R.drawable.cover_a_alert);
				ledA.setImageResource(R.drawable.cover_led_alert);
				break;
			case 1:
				ctrlButtonB.setImageResource(R.drawable.selector_ctrl_b_alert);
				ctrlButtonB.setSelected(isComposed);
				coverB.setImageResource(R.drawable.cover_b_alert);
				ledB.setImageResource(R.drawable.cover_led_alert);
				break;
			case 2:
				ctrlButtonC.setImageResource(R.drawable.selector_ctrl_c_alert);
				ctrlButtonC.setSelected(isComposed);
				coverC.setImageResource(R.drawable.cover_c_alert);
				ledC.setImageResource(R.drawable.cover_led_alert);
				break;
			case 3:
				slotOneButton.setImageResource(R.drawable.selector_ctrl_one_alert);
				slotOneButton.setSelected(isComposed);
				coverOne.setImageResource(R.drawable.cover_one_alert);
				ledOne.setImageResource(R.drawable.cover_led_alert);
				break;

		}
	}

	private float gainLevel;

	private double chartMaxX;
	private double chartMaxY;

	/**
	 * Confirming sets the play mode to VOIP and shows both multi buttons as off. Each tag holds
	 * the drawable id so the current image can be read back.
	 */
	private void showMasterLockDialog()
	{
		try {
			setDefaultLocale();

			dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(getString(R.string.EnableMasterLockDescription) + '\n' + getString(R.string.EnableMasterLockDescription2));

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.OK));
			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					userInfo.setPlayMode(UserInfo.PlayMode.VOIP);

					multiPushButton.setImageResource(R.drawable.multi_push_un);
					multiToggleButton.setImageResource(R.drawable.multi_toggle_un);

					multiPushButton.setTag(R.drawable.multi_push_un);
					multiToggleButton.setTag(R.drawable.multi_toggle_un);

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			dialogBuilder.i(dialogView);
			if (confirmDialog != null) confirmDialog.dismiss();
			confirmDialog = dialogBuilder.j();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Confirming enables the speaker cover button and hides the contacts button.
	 */
	private void showSpeakerDialog()
	{
		try {
			setDefaultLocale();

			dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			LayoutInflater inflater = getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);

			TextView txtTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
			txtTitle.setText(getString(R.string.EnableSpeakerDescription) + '\n' + getString(R.string.EnableSpeakerDescription2));

			View btnCancel = dialogView.findViewById(R.id.txt_cancel_button);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			TextView btnDown = (TextView)dialogView.findViewById(R.id.txt_delete_button);
			btnDown.setText(getString(R.string.OK));
			btnDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					userInfo.setShowSpeakerPhoneIcon(true);
					coverSpeakerButton.setEnabled(true);

					contactsButton.setVisibility(View.GONE);

					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				}
			});

			dialogBuilder.i(dialogView);
			if (confirmDialog != null) confirmDialog.dismiss();
			confirmDialog = dialogBuilder.j();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Maps a Bluetooth state code to button images; codes other than 0, 10, 20, 23 and 29 leave
	 * the buttons as they are.
	 */
	final void updateBluetoothButtons(int state)
	{
		switch(state) {

			case 0:
				try {
					bluetoothButtonButton.setSelected(false);
					bluetoothButtonButton.setEnabled(false);
					bluetoothButtonB.setSelected(false);
					bluetoothButtonB.setEnabled(false);
					backButton.setEnabled(false);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 10:
				try {
					bluetoothButtonButton.setSelected(false);
					bluetoothButtonB.setSelected(false);
					bluetoothButtonButton.setEnabled(true);
					bluetoothButtonB.setEnabled(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					backButton.setSelected(false);
					backButton.setEnabled(true);

					// In state 10 the PB look is shown only for button type 4 with a focus holder,
					// API 21 or newer, and the Bluetooth key enabled; otherwise the plain enabled
					// look set above stays.
					if (RootActivity.networkManager.getBluetoothButtonType() != 4) {
						return;
					}

					if (pttService == null || pttService.getFocusHolder() == null ||
							Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
							!RootActivity.prefs.isBluetoothKeyEnabled()) {
						return;
					}

					bluetoothButtonButton.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_pb);
					backButton.setSelected(true);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 20:
				try {
					bluetoothButtonB.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_hs);
					backButton.setSelected(true);
					coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);

					if (pttService != null && pttService.getFocusHolder() != null &&
							!RootActivity.prefs.isBluetoothKeyEnabled()) {
						bluetoothButtonButton.setSelected(false);
						return;
					}

					// pttService is not null-checked here, but a null reference only throws into
					// the catch below.
					if (RootActivity.networkManager.getBluetoothButtonType() == 4 && pttService.getFocusHolder() != null &&
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
							RootActivity.prefs.isBluetoothKeyEnabled()) {
						backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					}
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 23:
				try {
					bluetoothButtonButton.setSelected(true);
					bluetoothButtonB.setSelected(false);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_pb);
					backButton.setSelected(true);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
			case 29:
				try {
					bluetoothButtonButton.setSelected(true);
					bluetoothButtonB.setSelected(true);
					backButton.setImageResource(R.drawable.selector_cover_bluetooth_all);
					backButton.setSelected(true);
					coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
				}
				catch (Exception ex) {
					ex.getStackTrace();
				}

				break;
		}
	}

	String[] channelNames;
	String[] cachedMemberIds;
}
