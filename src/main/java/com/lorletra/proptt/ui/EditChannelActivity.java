/*
 * Shows an edit form for one channel, fills it from the stored channel or from a JSON string in
 * the launching intent, and sends the edited name, description and TOT back as an update request.
 * initEditChannelViews, called from onCreate after the layout is set, loads the data into fields,
 * binds the views and wires every click handler. Save either opens the payment dialog or builds
 * the request, updates the channel object and returns the new values to the caller in the result
 * intent. onChannelError reacts later to a failed update by showing an alert.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.ProPttChannel;

import com.lorletra.proptt.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditChannelActivity extends RootActivity {

	// for widget
	private TextView channelHostView;
	private EditText channelNameInput;
	private EditText descriptionInput;
	private Button saveButton;
	private Button cancelButton;

	// TOT
	private View totHeader;
	private View totContent;
	private EditText totInput;
	private ImageView channelArrow;

	private View actionBarView;
	
	/**
	 * Starts as the "ChannelID" extra, with -1 meaning the id must instead be read from the JSON
	 * in the "data" extra.
	 */
	private int channelId;
	private ProPttChannel channel;
	/**
	 * JSON text from the "data" extra, parsed only when no "ChannelID" extra was passed.
	 */
	private String channelData;
	private String ownerDisplayName, ownerName3, channelName3, description;
	/**
	 * TOT in minutes; the save handler clamps it to the range 30 to 120.
	 */
	private int totMinutes;
	private JSONObject channelJson;
	/**
	 * The payment dialog now on screen, kept so that the next one, or a tap inside it, can dismiss
	 * it.
	 */
	private Dialog paymentDialog;
	private AlertDialog.Builder dialogBuilder5;

	private void initEditChannelViews() {		
		channelId = getIntent().getIntExtra("ChannelID", -1);
		channel = prefs.getChannels().get(channelId);
		channelData = getIntent().getStringExtra("data");

		// get channel info

		if (channelId != -1) {
			channelName3 = channel.getDisplayName();
			ownerDisplayName = channel.getOwnerId();
			ownerName3 = channel.getOwnerName();
			description = channel.getChannelDescription();
			totMinutes = channel.getTot();
		} else {
			// If parsing fails here, the fields not yet set keep their defaults, so totMinutes
			// stays 0 and the strings stay null.
			try {
				channelJson = new JSONObject(channelData);
				channelId = channelJson.getInt("ChannelID");
				// The lookup is repeated because channel was first fetched with the -1 id.
				channel = prefs.getChannels().get(channelId);
				channelName3 = channel.getDisplayName();
				ownerName3 = channelJson.getString("OwnerName");
				description = channelJson.getString("Description");
				totMinutes = channelJson.getInt("TOT");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		actionBarView = findViewById(R.id.edit_channel_action_bar);
		((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(getString(R.string.EditChannel));

		totHeader = findViewById(R.id.tot_head);
		totContent = findViewById(R.id.tot_content);
		totInput = (EditText) findViewById(R.id.tot_edit);
		// Done before any click, so the TOT box shows the loaded value, which save reads back.
		totInput.setText(Integer.toString(totMinutes));
		channelArrow = (ImageView) findViewById(R.id.channel_arrow);		
		channelArrow.setImageResource(R.drawable.icon_arrow_down);
		
		actionBarView.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		channelHostView = (TextView) findViewById(R.id.text_channel_host);
		channelNameInput = (EditText) findViewById(R.id.edit_channel_name);
		descriptionInput = (EditText) findViewById(R.id.edit_channel_description);

		saveButton = (Button) findViewById(R.id.button_save);
		cancelButton = (Button) findViewById(R.id.button_cancel);

		channelHostView.setText(ownerName3 + "(" + ownerDisplayName + ")");
		channelNameInput.setText(channelName3);
		descriptionInput.setText(description);

		// TOT

		totHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state of totContent serves as the open flag; INVISIBLE hides the
				// section but keeps its space in the layout.
				if (totContent.isSelected()) {
					totContent.setSelected(false);
					totContent.setVisibility(View.INVISIBLE);
					channelArrow.setImageResource(R.drawable.icon_arrow_down);
				} else {
					totContent.setSelected(true);
					totContent.setVisibility(View.VISIBLE);
					channelArrow.setImageResource(R.drawable.icon_arrow_up);
				}
			}

		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				/*
				 * If the owner is a paid (P) user and the logged-in user is not,
				 * show the payment dialog instead of saving.
				 */
				if (channel.getChannelType().equals("P") && prefs.getSessionRepository().getAccountType() != 2) {
					showPaymentDialog();
					return;
				}

				// build the channel update request
				JSONObject channelWrapper = new JSONObject();

				channelName3 = channelNameInput.getText().toString();
				description = descriptionInput.getText().toString();

				try {
					channelWrapper.put("ChannelID", channelId);
					channelWrapper.put("ChannelName", channelName3);
					channelWrapper.put("Description", description);
					
					try {
						// On non-numeric text totMinutes keeps the loaded value, which is still
						// clamped below; a loaded 0 is saved as 30.
						totMinutes = Integer.parseInt(totInput.getText().toString());
					} catch (NumberFormatException e) {
						// keep the current value
					}
					// Clamps the value to 30..120: 150 is sent as 120, 10 as 30 and 45 unchanged,
					// and totMinutes is updated to match so the result intent reports the value
					// sent.
					if(totMinutes >120) {
						channelWrapper.put("TOT", 120);
						totMinutes = 120;
					}else if(totMinutes<30) {
						channelWrapper.put("TOT", 30);
						totMinutes = 30;
					}else {
						channelWrapper.put("TOT", totMinutes);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Receives the clamped value exactly as it is in totMinutes.
				channel.setTotSeconds(totMinutes);
				channel.updateChannel(channelWrapper.toString());

				Intent resultIntent = new Intent();
				// The caller reads this list by position: name first, then description, then TOT
				// as a string.
				ArrayList<String> newChannelInfo = new ArrayList<String>();
				newChannelInfo.add(channelName3);
				newChannelInfo.add(description);
				newChannelInfo.add(Integer.toString(totMinutes));

				resultIntent.putStringArrayListExtra("Modification",newChannelInfo);

				setResult(RESULT_OK, resultIntent);
				
				finish();
			}

		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}

	/**
	 * Builds the payment alert from a custom layout: "buy" opens ProPTTPassActivity and then
	 * closes the dialog, and "cancel" only closes it.
	 */
	private void showPaymentDialog() {
		dialogBuilder5 = new AlertDialog.Builder(this);
				View dialogLayout = getLayoutInflater().inflate(R.layout.custom_request_payment_dialog, null, false);
				((TextView) dialogLayout.findViewById(R.id.dialog_title)).setText(R.string.AlertNotPaidUserForEdit);
				View buyView = dialogLayout.findViewById(R.id.txt_buy);
				buyView.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EditChannelActivity.this, ProPTTPassActivity.class);
						startActivity(intent);
						if(paymentDialog != null) {
							paymentDialog.dismiss();
						}
					}
				});
				View cancelView = dialogLayout.findViewById(R.id.txt_cancel);
				cancelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(paymentDialog != null) {
							paymentDialog.dismiss();
						}
					}
				});
				dialogBuilder5.setView(dialogLayout);
				
				// Dismisses any earlier payment dialog first, so repeated taps on save never stack
				// dialogs.
				if(paymentDialog != null) {
					paymentDialog.dismiss();
				}
				
				paymentDialog = dialogBuilder5.show();
	}

	@Override
	public void onChannelError(ProPttChannel channel, int code, String desc) {
		super.onChannelError(channel, code, desc);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reacts only to one error, whose low 16 bits are 402 and next 16 bits 0x42, so
				// the combined code is 0x00420192; any other code gets no dialog here.
				if ((code & 0xFFFF) == 402 && ((code>>16)&0xFFFF) == 0x42) {
					showOkDialog(getString(R.string.AlertNotPaidUserForEdit), getString(R.string.OK), null);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before initEditChannelViews, because every findViewById call
		// there depends on it.
		setContentView(R.layout.activity_edit_channel);

		initEditChannelViews();
	}
}
