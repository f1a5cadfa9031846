/*
 * Lets the user choose, separately for the previous-channel and next-channel actions, whether an
 * external key is detected automatically or assigned by pressing it, and whether connected
 * channels are skipped. initSettings builds a fixed twelve-row list whose indexes the click
 * handler and assignButton rely on: rows 2 and 3 are the previous auto/custom options, row 4 the
 * previous detection value, rows 7 and 8 the next auto/custom options, row 9 the next detection
 * value and row 11 the skip switch. Choosing a custom option sets the change-channel type, which
 * makes onKeyDown swallow keys and onKeyUp pass them to assignButton. Choices are written to
 * userInfo at once.
 */
package com.lorletra.proptt.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.adapter.ChannelSettingAdapter;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class ChannelSettingActivity extends RootActivity {
	private Resources resources;
	/**
	 * Rows are addressed by index elsewhere, so inserting or reordering rows in initSettings
	 * shifts every hard-coded position.
	 */
	private ArrayList settingItems;
	private ChannelSettingAdapter settingsAdapter;
	private ListView settingList;
	private View actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_setting);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is built in onStart rather than onCreate, so it is rebuilt from userInfo each
		// time the screen returns to the foreground.
		initSettings();
	}


	//assign function
	private boolean assignButton(int keyCode)
	{
		String msg;
		// getKeyAction reports what the key is already bound to. Value 0 means the key is free and
		// falls through to assignment, values 1 to 6 show which function holds it and stop, and
		// any other value stops silently. Every path returns true.
		int result = getKeyAction(keyCode);
		switch (result) {
			case 0:
				break;
			case 1: // PTTButton
				msg = getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg, getString(R.string.OK), null);
				return true;
			case 2: // LastPTTPlay
				msg = getString(R.string.LastPTTPlayButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg, getString(R.string.OK), null);
				return true;
			case 3: // VideoShare
				msg = getString(R.string.VideoShareButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg, getString(R.string.OK), null);
				return true;
			case 4: // PreviousChannel
				// A key that already serves as the previous-channel button while PREVIOUS is the
				// change-channel type is accepted silently without reassigning; case 5 does the
				// same for NEXT.
				if(userInfo.getChangeChannelButtonType().equals(PttPreferences.ChangeChannelButtonType.PREVIOUS))
				{
					return true;
				}

				msg = getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg, getString(R.string.OK), null);
				return true;
			case 5: // NextChannel
				if(userInfo.getChangeChannelButtonType().equals(PttPreferences.ChangeChannelButtonType.NEXT))
				{
					return true;
				}
				msg = getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg, getString(R.string.OK), null);
				return true;
			case 6: // SOS
				msg = getString(R.string.SOSButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton);
				showOkDialog(msg,getString(R.string.OK), null);
				return true;
			default:
				return true;
		}

		BillingItem item;

		// Only the side named by the change-channel type is updated, and only if that side is in
		// custom mode. The key code goes to userInfo and is shown as the order id of row 4 or row
		// 9; key code 24, for example, shows "24".
		if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS)
		{
			if(userInfo.getPreviousChannelButtonType() == PttPreferences.PreviousChannelButtonType.CUSTOM)
			{
				userInfo.setCustomChannelPreviousButtonValue(keyCode);
				item = (BillingItem) settingItems.get(4);
				item.setOrderId(Integer.toString(keyCode));
			}
		}
		else if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT)
		{
			if(userInfo.getNextChannelButtonType() == PttPreferences.NextChannelButtonType.CUSTOM)
			{
				userInfo.setCustomChannelNextButtonValue(keyCode);
				item = (BillingItem)settingItems.get(9);
				item.setOrderId(Integer.toString(keyCode));
			}
		}
		settingsAdapter.notifyDataSetChanged();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always finishes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}

		// While a custom button is being captured, every other key down is consumed so its default
		// action does not run. Assignment waits for the key up.
		if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS &&
				userInfo.getPreviousChannelButtonType() == PttPreferences.PreviousChannelButtonType.CUSTOM )
		{
			return true;
		}

		if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT &&
				userInfo.getNextChannelButtonType() == PttPreferences.NextChannelButtonType.CUSTOM)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back finishes here too and, unlike in onKeyDown, still falls through to
			// super.onKeyUp.
			finish();
		}
		else if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS &&
				userInfo.getPreviousChannelButtonType() == PttPreferences.PreviousChannelButtonType.CUSTOM)
		{
			// Assignment happens on release. The result of assignButton is ignored because it is
			// always true.
			assignButton(keyCode);
			return true;
		}
		else if(userInfo.getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT &&
				userInfo.getNextChannelButtonType() == PttPreferences.NextChannelButtonType.CUSTOM)
		{
			assignButton(keyCode);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	private void initSettings() {

		resources = getResources();

		actionBar = findViewById(R.id.channel_setting_action_bar);

		((TextView)actionBar.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.ChannelSetup));
		actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		settingItems = new ArrayList();

		settingItems.add(new BillingItem(resources.getString(R.string.UsePreviousChannel)));
		settingItems.add(new BillingItem(resources.getString(R.string.ChangeChannelDescription)));

		// State 1 marks the selected option; previous mode is read from the previous button type
		// compared with the AUTO constant.
		if(userInfo.getPreviousChannelButtonType() == PttPreferences.PreviousChannelButtonType.AUTO) {
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), "", 1));
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
		}
		else {
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), "", 0));
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 1));
		}

		// Row 4 shows userInfo.getButtonDetection(), while row 9 below shows the stored custom
		// next value. assignButton overwrites either text with the captured key code.
		settingItems.add(new BillingItem(resources.getString(R.string.ButtonDetection), resources.getString(R.string.ButtonUserDirectDescription), 0, Integer.toString(userInfo.getButtonDetection())));

		settingItems.add(new BillingItem(resources.getString(R.string.UseNextChannel), ""));
		settingItems.add(new BillingItem(resources.getString(R.string.ChangeChannelDescription)));
		if(userInfo.getNextChannelButtonType() == PttPreferences.NextChannelButtonType.AUTO) {
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), "", 1));
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
		}
		else {
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), "", 0));
			settingItems.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 1));
		}
		settingItems.add(new BillingItem(resources.getString(R.string.ButtonDetection), resources.getString(R.string.ButtonUserDirectDescription), 0, Integer.toString(userInfo.getCustomChannelNextButtonValue())));

		settingItems.add(new BillingItem(resources.getString(R.string.ChannelMoveOption)));
		settingItems.add(new BillingItem(resources.getString(R.string.SkipConnectedChannel)));

		//config list
		settingList = (ListView)findViewById(R.id.channel_setting_list_View);
		settingsAdapter = new ChannelSettingAdapter(ChannelSettingActivity.this,settingItems);
		settingList.setAdapter(settingsAdapter);
		settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each option row acts only when the matching sessionManager policy is null or
				// blank. Otherwise the click changes no setting, but the list is still refreshed.
				if(position == 2)
				{
					if(sessionManager.getPreviousChannelButtonPolicy() == null ||
							(sessionManager.getPreviousChannelButtonPolicy() != null &&
									sessionManager.getPreviousChannelButtonPolicy().trim().equals("")))
					{
						// Switching previous to auto also clears the captured key to -1 and shows
						// -1 in row 4. The change-channel type is left as it was.
						userInfo.setPreviousChannelButtonType(PttPreferences.PreviousChannelButtonType.AUTO);
						userInfo.setCustomChannelPreviousButtonValue(-1);

						BillingItem item = (BillingItem) settingItems.get(4);
						item.setOrderId(Integer.toString(-1));

						((BillingItem) settingItems.get(2)).setState(1);
						((BillingItem)settingItems.get(3)).setState(0);
					}
				}

				else if(position == 3)
				{
					if(sessionManager.getPreviousChannelButtonPolicy() == null ||
							(sessionManager.getPreviousChannelButtonPolicy() != null &&
									sessionManager.getPreviousChannelButtonPolicy().trim().equals("")))
					{
						userInfo.setPreviousChannelButtonType(PttPreferences.PreviousChannelButtonType.CUSTOM);
						// Setting the change-channel type to PREVIOUS starts key capture for this
						// side and stops it for the next side, because only one type is held at a
						// time.
						userInfo.setChangeChannelButtonType(PttPreferences.ChangeChannelButtonType.PREVIOUS);

						((BillingItem) settingItems.get(2)).setState(0);
						((BillingItem)settingItems.get(3)).setState(1);
					}
				}

				else if(position == 7)
				{
					if(sessionManager.getNextChannelButtonPolicy() == null ||
							(sessionManager.getNextChannelButtonPolicy() != null &&
									sessionManager.getNextChannelButtonPolicy().trim().equals("")))
					{
						// Next auto mirrors row 2: the custom next value resets to -1 and row 9
						// shows -1.
						userInfo.setNextChannelButtonType(PttPreferences.NextChannelButtonType.AUTO);
						userInfo.setCustomChannelNextButtonValue(-1);

						BillingItem item = (BillingItem)settingItems.get(9);
						item.setOrderId(Integer.toString(-1));

						((BillingItem)settingItems.get(7)).setState(1);
						((BillingItem)settingItems.get(8)).setState(0);
					}
				}

				else if(position == 8)
				{
					if(sessionManager.getNextChannelButtonPolicy() == null ||
							(sessionManager.getNextChannelButtonPolicy() != null &&
									sessionManager.getNextChannelButtonPolicy().trim().equals("")))
					{
						userInfo.setNextChannelButtonType(PttPreferences.NextChannelButtonType.CUSTOM);
						// Choosing custom next makes NEXT the change-channel type, moving key
						// capture away from the previous side if it was there.
						userInfo.setChangeChannelButtonType(PttPreferences.ChangeChannelButtonType.NEXT);

						((BillingItem)settingItems.get(7)).setState(0);
						((BillingItem)settingItems.get(8)).setState(1);
					}
				}

				else if(position == 11)
				{
					if(sessionManager.getSkipConnectedChannelPolicy() == null ||
							(sessionManager.getSkipConnectedChannelPolicy() != null &&
									sessionManager.getSkipConnectedChannelPolicy().trim().equals("")))
					{
						// The activated flag of the switch in the tapped row is read as the
						// current value and then flipped, and userInfo stores the new value.
						View switchButton = view.findViewById(R.id.auto_login_switch_button);

						if(switchButton.isActivated())
						{
							userInfo.setSkipConnectedChannel(false);
							switchButton.setActivated(false);
						}
						else
						{
							userInfo.setSkipConnectedChannel(true);
							switchButton.setActivated(true);
							settingsAdapter.notifyDataSetChanged();
						}
					}
				}

				// The list is refreshed after every click so the state and order-id changes above
				// are redrawn.
				settingsAdapter.notifyDataSetChanged();
			}
		});
	}

}
