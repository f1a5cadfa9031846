/*
 * Push-to-talk button settings screen: initViews builds the settings rows from saved preferences,
 * and a single click handler keyed on row position writes each choice to PttPreferences and the
 * shared network manager, then flips the matching rows' states and redraws. Row positions are
 * fixed numbers shared by the list builder, the click handler and assignButtonKey, so moving a row
 * means updating all three. Hardware keys are captured through onKeyUp while the external or SOS
 * button type is CUSTOM, and the preference custom-key target picks which of the two receives the
 * key. USB device selection filters attached devices, asks for permission through a broadcast
 * PendingIntent, and connects or disconnects on a background thread.
 */
package com.lorletra.proptt.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.serenegiant.usb.DeviceFilter;

import app.model.FileLogger;

import app.model2.PttPreferences;
import app.model2.BillingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapter.SettingsListAdapter2;

import app.util2.MediaUtil;

/**
 * Reads and writes shared state through RootActivity statics (pttPreferences, networkManager,
 * appConfig, appManager) next to its own settings3 handle, and overrides OnUSBDeviceStatusChanged
 * to receive USB status updates.
 */
public class PushToTalkActivity extends RootActivity {
    /**
     * Action string for the broadcast PendingIntent passed to UsbManager.requestPermission when
     * the SMARTSEE row is chosen; a receiver only gets the grant result if it filters on this same
     * action.
     */
    public static String USB_PERMISSION_ACTION = "com.android.example.USB_PERMISSION";
    private ListView listView;
    private ArrayList<BillingItem> items;
    private SettingsListAdapter2 adapter;
    private Resources resources;
    /**
     * Integer codes handed to networkManager.setPushToTalkButtonType, 0 for press-and-hold and 1
     * for toggle; they are stored separately from the PttPreferences enum saved alongside them.
     */
    private int PRESS_AND_HOLD_TYPE = 0;
    private int TOGGLE_TYPE = 1;
    /**
     * Integer codes passed to networkManager.setBluetoothButtonType, one per Bluetooth row 13 to
     * 20; the numbering does not follow row order, for example row 14 (ProPTT2 BLE) sends 5 while
     * row 15 (SHP612) sends 2.
     */
    private int AUTO_BUTTON_TYPE = 0;
    private int CODA_WHEEL_TYPE = 1;
    private int SHP612_TYPE = 2;
    private int BLU_PTT_TYPE = 3;
    private int BLUE_PARROTT_TYPE = 4;
    /**
     * Public and static, unlike its siblings; onActivityResult also passes it to BleScanActivity
     * as the BluetoothType extra.
     */
    public static int PRO_PTT2_BLE_TYPE = 5;
    private int AINA_BUTTON_TYPE = 6;
    private int DELLKING_R16_TYPE = 7;
    /**
     * Value of the fromSetting intent extra, 0 when absent; 1 selects the back-arrow action bar,
     * any other value the home action bar with home and close buttons.
     */
    private int settingSource;
    private View actionBarView;
    private MainActivity mainActivity;
    /**
     * Handle from PttPreferences.getInstance(this), assigned in initViews; onKeyDown and onKeyUp
     * read it, so they rely on initViews having run in onCreate.
     */
    private PttPreferences settings3;

    /**
     * Rebuilt on every showOverlayPermissionDialog call; the dialog it shows is kept in dialog2.
     */
    private AlertDialog.Builder dialogBuilder11;

    /**
     * True only while the volume-up or volume-down row is being applied; tells assignButtonKey the
     * call comes from a row tap rather than a captured key press, which changes how cases 0, 1 and
     * 6 behave. The click handler sets it back to false after the call.
     */
    private boolean assigningKey = false;

    /**
     * Tries to bind keyCode to a button and returns true only when the binding is accepted, after
     * redrawing the list. The branch comes from getKeyAction, which reports what the key is
     * already bound to; a key owned by another function shows an already-used dialog and returns
     * false. Called from onKeyUp in capture mode and from the volume rows with assigningKey set.
     */
    private boolean assignButtonKey(int keyCode) {
        // The function the key is already bound to (0 = none)
        switch (getKeyAction(keyCode)) {
            // Free key. During a captured press it is stored for whichever button customKeyTarget
            // names, 0 for the external button (detection row 27) and 1 for SOS (row 39), and only
            // if that button's type is CUSTOM. With assigningKey set, nothing is stored here and
            // the call still returns true.
            case 0:
                if (!assigningKey) {
                    if (RootActivity.pttPreferences.getCustomKeyTarget() == 0) {
                        if (RootActivity.pttPreferences.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM) {
                            RootActivity.pttPreferences.setExternalButtonKeyCode(keyCode);
                            // setOrderId carries the key code shown on the ButtonDetection row, so
                            // the row updates without rebuilding the list.
                            items.get(27).setOrderId(Integer.toString(keyCode));
                        }
                    } else if (RootActivity.pttPreferences.getCustomKeyTarget() == 1) {
                        if (RootActivity.pttPreferences.getSosButtonType() == PttPreferences.SosButtonType.CUSTOM) {
                            RootActivity.pttPreferences.setSosButtonKeyCode(keyCode);
                            items.get(39).setOrderId(Integer.toString(keyCode));
                        }
                    }
                }
                break;
            // The case whose dialog reports the push-to-talk button as already used; here the key
            // is the current external push-to-talk key.
            case 1:
                // From a volume row the key code is stored as the external key without further
                // checks.
                if (assigningKey) {
                    RootActivity.pttPreferences.setExternalButtonKeyCode(keyCode);
                } else {
                    // Capturing for SOS (target not 0): the push-to-talk key is refused with a
                    // dialog so one key does not serve both.
                    if (RootActivity.pttPreferences.getCustomKeyTarget() != 0) {
                        showOkDialog(getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                        return false;
                    } else if (settings3.getExternalButtonKeyCode() == -1) {
                        RootActivity.pttPreferences.setExternalButtonKeyCode(keyCode);
                        items.get(27).setOrderId(Integer.toString(keyCode));
                    } else {
                        return false;
                    }
                }
                break;
            // Cases 2 to 5 refuse the key, each dialog naming the function that already owns it.
            case 2:
                showOkDialog(getString(R.string.LastPTTPlayButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                return false;
            case 3:
                showOkDialog(getString(R.string.VideoShareButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                return false;
            case 4:
                showOkDialog(getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                return false;
            case 5:
                showOkDialog(getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                return false;
            case 6:
                // Pressing the current SOS key again while capturing for SOS is refused without a
                // dialog; on any other route the key is reported as used.
                if (RootActivity.pttPreferences.getCustomKeyTarget() == 1 && !assigningKey) {
                    return false;
                }
                showOkDialog(getString(R.string.SOSButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                return false;
            // Any other value from getKeyAction is refused silently.
            default:
                return false;
        }

        // Reached only from cases 0 and 1 without an early return, so the list redraws with the
        // new key code before true is returned.
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Called once from onCreate after setContentView: resolves views, picks the action bar, builds
     * the rows in fixed order and installs the click handler. The other methods read the fields
     * assigned here.
     */
    private void initViews() {
        resources = getResources();

        mainActivity = (MainActivity) RootActivity.appManager.getMainActivity();
        listView = (ListView) findViewById(R.id.push_to_talk_list_View);
        settings3 = PttPreferences.getInstance(this);
        settingSource = getIntent().getIntExtra("fromSetting", 0);

        // Opened from settings: only the back-arrow bar is shown and its button just finishes.
        if (settingSource == 1) {
            actionBarView = findViewById(R.id.push_to_talk_back_action_bar);
            findViewById(R.id.push_to_talk_home_action_bar).setVisibility(View.GONE);
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            actionBarView = findViewById(R.id.push_to_talk_home_action_bar);
            findViewById(R.id.push_to_talk_back_action_bar).setVisibility(View.GONE);
            findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home path: the main activity runs onPauseHook first, then this screen
                    // finishes 400 ms later through the action bar view's message queue rather
                    // than at once.
                    RootActivity.appManager.getMainActivity().onPauseHook();

                    actionBarView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 400L);

                }
            });

            // Close finishes at once, without the onPauseHook call the home button makes.
            findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.PushToTalkButtonDetail));

        // Rows are added in a fixed order and later addressed by index (1, 3 to 5, 7, 8, 10, 13 to
        // 20, 23 to 27, 37 to 40, 42 to 44); inserting or removing a row shifts every index after
        // it.
        items = new ArrayList<BillingItem>();

        items.add(new BillingItem(resources.getString(R.string.ScreenPTT)));
        // In the three-argument rows the third value is the state flag; 1 marks a row as selected
        // in the radio groups below.
        items.add(new BillingItem(resources.getString(R.string.ScreenPTTLock), resources.getString(R.string.ScreenPTTLockDescription), 0));

        items.add(new BillingItem(resources.getString(R.string.PushToTalkButtonType)));
        // Press-and-hold (row 3) and toggle (row 4) form a two-row radio group; toggle starts
        // selected whenever the saved type is not PRESS_AND_HOLD.
        if (settings3.getPushToTalkButtonType() == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
            items.add(new BillingItem(resources.getString(R.string.PressAndHold), "", 1));
            items.add(new BillingItem(resources.getString(R.string.Toggle), "", 0));

        } else {
            items.add(new BillingItem(resources.getString(R.string.PressAndHold), "", 0));
            items.add(new BillingItem(resources.getString(R.string.Toggle), "", 1));
        }

        items.add(new BillingItem(resources.getString(R.string.UseInterception), "", 1));

        items.add(new BillingItem(resources.getString(R.string.FloatingPTT)));
        items.add(new BillingItem(resources.getString(R.string.FloatingPTTButton), resources.getString(R.string.FloatingPTTButtonExplanation), 0));
        items.add(new BillingItem(resources.getString(R.string.AttachToEdge), "", 0));

        items.add(new BillingItem(resources.getString(R.string.NotificationBarPTT)));
        items.add(new BillingItem(resources.getString(R.string.EnableNotificationBarPTT), resources.getString(R.string.EnableNotificationBarPTTDescription), 0));

        items.add(new BillingItem(resources.getString(R.string.BluetoothButton)));
        items.add(new BillingItem(resources.getString(R.string.BluetoothButtonDescription)));
        // One branch per saved Bluetooth type, each adding rows 13 to 20 in the same order with
        // only the saved type's row set to 1.
        if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.AUTO) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 1));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), ""));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));

        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 1));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.SHP612) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 1));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.CODAWheelOrClick) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 1));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.BluPTT) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 1));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.BlueParrott) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 1));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.AINA_SMART_BUTTON) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 1));
            items.add(new BillingItem("Dellking-R16", "", 0));
        } else if (settings3.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.DELLKING_R16) {
            items.add(new BillingItem(resources.getString(R.string.AutoConnect), "", 0));
            items.add(new BillingItem("ProPTT2 Standard BLE", "", 0));
            items.add(new BillingItem(resources.getString(R.string.SHP612), "", 0));
            items.add(new BillingItem(resources.getString(R.string.CODAWheelClick), "", 0));
            items.add(new BillingItem("Blu-PTT", "", 0));
            items.add(new BillingItem("blueparrott", "", 0));
            items.add(new BillingItem("aina smart button", "", 0));
            items.add(new BillingItem("Dellking-R16", "", 1));
        }

        // External button section: header at 21, description at 22, then the four-way radio group
        // at rows 23 to 26.
        items.add(new BillingItem(resources.getString(R.string.ExternalButton), ""));
        items.add(new BillingItem(resources.getString(R.string.ExternalButtonDescription), ""));
        // Any saved type other than AUTO, VOLUME_UP or VOLUME_DOWN selects the user-direct row 26,
        // so CUSTOM lands there.
        if (settings3.getExternalButtonType() == PttPreferences.ExternalButtonType.AUTO) {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 1));
            items.add(new BillingItem(resources.getString(R.string.VolumeUp), "", 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeDown), "", 0));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else if (settings3.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_UP) {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeUp), "", 1));
            items.add(new BillingItem(resources.getString(R.string.VolumeDown), "", 0));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else if (settings3.getExternalButtonType() == PttPreferences.ExternalButtonType.VOLUME_DOWN) {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeUp), "", 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeDown), "", 1));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeUp), "", 0));
            items.add(new BillingItem(resources.getString(R.string.VolumeDown), "", 0));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 1));
        }
        // Row 27 shows the stored external key code through the fourth argument, the same value
        // later updated with setOrderId; -1 means no key is stored.
        items.add(new BillingItem(resources.getString(R.string.ButtonDetection), resources.getString(R.string.ButtonUserDirectDescription), 0, Integer.toString(settings3.getExternalButtonKeyCode())));
        items.add(new BillingItem(resources.getString(R.string.ButtonUseWhenMediaPlaying), "", 0));
        items.add(new BillingItem(resources.getString(R.string.ButtonUseWhenScreenOff), resources.getString(R.string.ButtonUseWhenScreenOffDescription2) + "\n" + resources.getString(R.string.MaybeNotWork) + "\n" + resources.getString(R.string.ButtonUseWhenScreenOffDescription3) + "\n", 0));

        // Earphone section from row 30; rows 31 to 35 take their state straight from
        // pttPreferences, and the click handler has no case for them.
        items.add(new BillingItem(resources.getString(R.string.EarphoneButton), "", 0));
        items.add(new BillingItem(resources.getString(R.string.DefaultEarphone), "", RootActivity.pttPreferences.getEarphoneUseType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_TOGGLE ? 1 : 0));
        items.add(new BillingItem(resources.getString(R.string.DefaultEarphonePushAndHold), resources.getString(R.string.DefaultEarphoneDescription), RootActivity.pttPreferences.getEarphoneUseType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_PUSH_AND_HOLD ? 1 : 0));
        items.add(new BillingItem(resources.getString(R.string.SpecificEarphone), "", RootActivity.pttPreferences.getEarphoneUseType() == PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE ? 1 : 0));
        items.add(new BillingItem(resources.getString(R.string.ButtonUseWhenScreenOff), resources.getString(R.string.ButtonUseWhenScreenOffDescription2), RootActivity.pttPreferences.isUseEarphoneWhenScreenOff() ? 1 : 0));
        items.add(new BillingItem(resources.getString(R.string.ForceObtainEarphoneMediaButton), resources.getString(R.string.ForceObtainEarphoneMediaButtonDescription), RootActivity.pttPreferences.isForceObtainEarphoneMediaButton() ? 1 : 0));
        items.add(new BillingItem(resources.getString(R.string.SOSButtonSetting), ""));
        // SOS radio group at rows 37 and 38; any type other than AUTO selects row 38.
        if (settings3.getSosButtonType() == PttPreferences.SosButtonType.AUTO) {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 1));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else {
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonAuto), resources.getString(R.string.ExternalButtonAutoDescription), 0));
            items.add(new BillingItem(resources.getString(R.string.ExternalButtonUserDirect), "", 1));
        }
        // Row 39 shows the stored SOS key code the same way row 27 does for the external button.
        items.add(new BillingItem(resources.getString(R.string.ButtonDetection), resources.getString(R.string.ButtonUserDirectDescription), 0, Integer.toString(settings3.getSosButtonKeyCode())));
        items.add(new BillingItem(resources.getString(R.string.UseSOSLongKey), "", 0));

        items.add(new BillingItem(resources.getString(R.string.USBDeviceConfiguration), "", 0));
        // Row 42's subtitle reflects the USB status at build time, 0 giving NoConnection and
        // anything else Connected; rows 43 and 44 then form the USB device radio group.
        if (RootActivity.networkManager.getUSBDeviceStatus() == 0) {
            items.add(new BillingItem(resources.getString(R.string.USBDeviceDescription), resources.getString(R.string.NoConnection), 0));
        } else {
            items.add(new BillingItem(resources.getString(R.string.USBDeviceDescription), resources.getString(R.string.Connected), 0));
        }

        if (settings3.getUsbDeviceButtonType() == PttPreferences.UsbDeviceButtonType.DISABLE) {
            items.add(new BillingItem(resources.getString(R.string.Unused), "", 1));
            items.add(new BillingItem("BNP SMARTSEE", "", 0));
        } else {
            items.add(new BillingItem(resources.getString(R.string.Unused), "", 0));
            items.add(new BillingItem("BNP SMARTSEE", "", 1));
        }


        // adapter.getCount() reflects the rows added here, which is how the SOS user-direct tap
        // finds the last index to scroll to.
        adapter = new SettingsListAdapter2(this, items);
        listView.setAdapter(adapter);
        // One listener dispatches on the tapped row's position; every path, early breaks included,
        // ends at notifyDataSetChanged so setState and setTitle changes appear.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View onOffButton;
                switch (position) {
                    // Row 1 flips the screen PTT lock from the switch view's activated state
                    // rather than the saved value, and reports RESULT_OK to the caller.
                    case 1:
                        onOffButton = view.findViewById(R.id.location_switch_button);
                        if (onOffButton.isActivated()) {
                            RootActivity.pttPreferences.setScreenPttLock(false);
                            onOffButton.setActivated(false);
                        } else {
                            RootActivity.pttPreferences.setScreenPttLock(true);
                            onOffButton.setActivated(true);
                        }
                        setResult(RESULT_OK);
                        break;
                    case 3:
                        // Rows 3 and 4 change only when the app config has no push-to-talk button
                        // policy (null or blank); otherwise the tap just redraws. An accepted
                        // change is saved in preferences and networkManager, then
                        // connectionHelper.sendMyInfo is called.
                        if (RootActivity.appConfig.getPushToTalkButtonPolicy() == null || (RootActivity.appConfig.getPushToTalkButtonPolicy() != null && RootActivity.appConfig.getPushToTalkButtonPolicy().trim().equals(""))) {
                            settings3.setPushToTalkButtonType(PttPreferences.PushButtonType.PRESS_AND_HOLD);
                            RootActivity.networkManager.setPushToTalkButtonType(PRESS_AND_HOLD_TYPE);
                            items.get(3).setState(1);
                            items.get(4).setState(0);

                            connectionHelper.sendMyInfo();
                        }
                        break;
                    case 4:
                        if (RootActivity.appConfig.getPushToTalkButtonPolicy() == null || (RootActivity.appConfig.getPushToTalkButtonPolicy() != null && RootActivity.appConfig.getPushToTalkButtonPolicy().trim().equals(""))) {
                            settings3.setPushToTalkButtonType(PttPreferences.PushButtonType.TOGGLE);
                            RootActivity.networkManager.setPushToTalkButtonType(TOGGLE_TYPE);
                            items.get(3).setState(0);
                            items.get(4).setState(1);
                            connectionHelper.sendMyInfo();
                        }
                        break;
                    case 5:
                        // Row 5 follows the same rule with the interception policy;
                        // appSettings.setUseInterception(true) runs on every accepted tap, while
                        // pttPreferences gets the value toggled from the switch view.
                        if (RootActivity.appConfig.getInterceptionPolicy() == null || (RootActivity.appConfig.getInterceptionPolicy() != null && RootActivity.appConfig.getInterceptionPolicy().trim().equals(""))) {
                            onOffButton = view.findViewById(R.id.auto_login_switch_button);
                            RootActivity.appSettings.setUseInterception(true);
                            if (onOffButton.isActivated()) {
                                RootActivity.pttPreferences.setUseInterception(false);
                                onOffButton.setActivated(false);
                            } else {
                                RootActivity.pttPreferences.setUseInterception(true);
                                onOffButton.setActivated(true);
                            }
                        }
                        break;
                    case 7:
                        // From Android M (API 23) drawing over other apps needs a runtime grant;
                        // without it only the permission dialog appears and the floating flag is
                        // left as it was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MediaUtil.canDrawOverlays(getApplicationContext())) {
                            // Without the draw-over permission, ask the user to grant it first.
                            showOverlayPermissionDialog();
                        } else {
                            RootActivity.pttPreferences.setFloatingPttEnabled(!RootActivity.pttPreferences.isFloatingPttEnabled());
                            items.get(7).setState(1);
                            items.get(8).setState(0);
                        }
                        // Runs on both branches: attach-to-edge is set to match the floating flag,
                        // so turning floating PTT on also turns edge attach on.
                        if (RootActivity.pttPreferences.isFloatingPttEnabled()) {
                            RootActivity.pttPreferences.setAttachToEdge(true);
                        } else {
                            RootActivity.pttPreferences.setAttachToEdge(false);
                        }

                        break;
                    case 8:
                        // Edge attach toggles only while floating PTT is on; otherwise the tap
                        // only redraws.
                        if (RootActivity.pttPreferences.isFloatingPttEnabled()) {
                            RootActivity.pttPreferences.setAttachToEdge(!RootActivity.pttPreferences.isAttachToEdge());
                            items.get(7).setState(0);
                            items.get(8).setState(1);
                        }
                        break;
                    case 10:
                        // Row 10 toggles notification-bar PTT from the switch state like row 1,
                        // then calls applySettings, which no other row does.
                        onOffButton = view.findViewById(R.id.location_switch_button);
                        if (onOffButton.isActivated()) {
                            RootActivity.pttPreferences.setNotificationBarPttEnabled(false);
                            onOffButton.setActivated(false);
                        } else {
                            RootActivity.pttPreferences.setNotificationBarPttEnabled(true);
                            onOffButton.setActivated(true);
                        }
                        applySettings();
                        break;
                    // Rows 13 to 20 each pick one Bluetooth button type: save it, pass its integer
                    // code to networkManager, clear the stored button ID, address and name, call
                    // disableBluetooth(23), and leave only the tapped row at 1 among the eight.
                    case 13:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.AUTO);
                        RootActivity.networkManager.setBluetoothButtonType(AUTO_BUTTON_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(1);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 14:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE);
                        RootActivity.networkManager.setBluetoothButtonType(PRO_PTT2_BLE_TYPE);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(1);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 15:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.SHP612);
                        RootActivity.networkManager.setBluetoothButtonType(SHP612_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(1);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 16:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.CODAWheelOrClick);
                        RootActivity.networkManager.setBluetoothButtonType(CODA_WHEEL_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(1);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 17:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.BluPTT);
                        RootActivity.networkManager.setBluetoothButtonType(BLU_PTT_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(1);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 18:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.BlueParrott);
                        RootActivity.networkManager.setBluetoothButtonType(BLUE_PARROTT_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(1);
                        items.get(19).setState(0);
                        items.get(20).setState(0);
                        break;
                    case 19:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.AINA_SMART_BUTTON);
                        RootActivity.networkManager.setBluetoothButtonType(AINA_BUTTON_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(1);
                        items.get(20).setState(0);
                        break;
                    case 20:
                        settings3.setBluetoothButtonType(PttPreferences.BluetoothButtonType.DELLKING_R16);
                        RootActivity.networkManager.setBluetoothButtonType(DELLKING_R16_TYPE);
                        RootActivity.networkManager.setBluetoothButtonID(null);
                        RootActivity.networkManager.disableBluetooth(23);
                        RootActivity.pttPreferences.setBluetoothButtonAddress(null);
                        RootActivity.pttPreferences.setBluetoothButtonName(null);

                        items.get(13).setState(0);
                        items.get(14).setState(0);
                        items.get(15).setState(0);
                        items.get(16).setState(0);
                        items.get(17).setState(0);
                        items.get(18).setState(0);
                        items.get(19).setState(0);
                        items.get(20).setState(1);
                        break;
                    // Rows 23 to 26 honour the external button policy as rows 3 and 4 do; Auto
                    // clears the stored key code to -1, which row 27 then shows.
                    case 23:
                        if ((RootActivity.appConfig.getExternalButtonPolicy() == null) || (RootActivity.appConfig.getExternalButtonPolicy() != null && RootActivity.appConfig.getExternalButtonPolicy().trim().equals(""))) {

                            settings3.setExternalButtonType(PttPreferences.ExternalButtonType.AUTO);
                            settings3.setExternalButtonKeyCode(-1);

                            items.get(27).setOrderId(Integer.toString(-1));

                            items.get(23).setState(1);
                            items.get(24).setState(0);
                            items.get(25).setState(0);
                            items.get(26).setState(0);

                        }
                        break;
                    case 24:
                        if ((RootActivity.appConfig.getExternalButtonPolicy() == null) || (RootActivity.appConfig.getExternalButtonPolicy() != null && RootActivity.appConfig.getExternalButtonPolicy().trim().equals(""))) {

                            // 24 here is Android's KEYCODE_VOLUME_UP, not the row index. With the
                            // flag set, assignButtonKey accepts the key when it is free (case 0,
                            // nothing stored) or already the push-to-talk key (case 1, stored),
                            // and refuses it with a dialog when another function owns it.
                            assigningKey = true;

                            // The key code is cleared before the check, so on acceptance row 27
                            // shows -1 below; on refusal the code stays -1 and the radio rows keep
                            // their old states.
                            settings3.setExternalButtonKeyCode(-1);

                            if (assignButtonKey(24)) {
                                settings3.setExternalButtonType(PttPreferences.ExternalButtonType.VOLUME_UP);

                                items.get(27).setOrderId(Integer.toString(-1));

                                items.get(23).setState(0);
                                items.get(24).setState(1);
                                items.get(25).setState(0);
                                items.get(26).setState(0);
                            }

                            // Reset whatever the call returned, so later key-up captures take the
                            // non-assigning paths.
                            assigningKey = false;
                        }
                        break;
                    case 25:

                        if ((RootActivity.appConfig.getExternalButtonPolicy() == null) || (RootActivity.appConfig.getExternalButtonPolicy() != null && RootActivity.appConfig.getExternalButtonPolicy().trim().equals(""))) {

                            // Same sequence for volume down, with key code 25
                            // (KEYCODE_VOLUME_DOWN).
                            assigningKey = true;

                            settings3.setExternalButtonKeyCode(-1);

                            if (assignButtonKey(25)) {
                                settings3.setExternalButtonType(PttPreferences.ExternalButtonType.VOLUME_DOWN);

                                items.get(27).setOrderId(Integer.toString(-1));

                                items.get(23).setState(0);
                                items.get(24).setState(0);
                                items.get(25).setState(1);
                                items.get(26).setState(0);
                            }

                            assigningKey = false;
                        }
                        break;

                    case 26:
                        if ((RootActivity.appConfig.getExternalButtonPolicy() == null) || (RootActivity.appConfig.getExternalButtonPolicy() != null && RootActivity.appConfig.getExternalButtonPolicy().trim().equals(""))) {

                            // User-direct sets the external type to CUSTOM and the custom-key
                            // target to 0, which puts onKeyDown and onKeyUp into capture mode for
                            // the external button; the next accepted key-up is stored and shown on
                            // row 27.
                            settings3.setExternalButtonType(PttPreferences.ExternalButtonType.CUSTOM);
                            RootActivity.pttPreferences.setCustomKeyTarget(0);

                            settings3.setExternalButtonKeyCode(-1);

                            items.get(27).setOrderId(Integer.toString(-1));

                            items.get(23).setState(0);
                            items.get(24).setState(0);
                            items.get(25).setState(0);
                            items.get(26).setState(1);
                        }
                        break;
                    case 37:
                        // SOS auto follows the SOS button policy and clears the SOS key code to
                        // -1, which row 39 then shows.
                        if ((RootActivity.appConfig.getSosButtonPolicy() == null) || (RootActivity.appConfig.getSosButtonPolicy() != null && RootActivity.appConfig.getSosButtonPolicy().trim().equals(""))) {

                            settings3.setSosButtonType(PttPreferences.SosButtonType.AUTO);


                            settings3.setSosButtonKeyCode(-1);

                            items.get(39).setOrderId(Integer.toString(-1));

                            items.get(37).setState(1);
                            items.get(38).setState(0);

                        }
                        break;
                    case 38:

                        if ((RootActivity.appConfig.getSosButtonPolicy() == null) || (RootActivity.appConfig.getSosButtonPolicy() != null && RootActivity.appConfig.getSosButtonPolicy().trim().equals(""))) {

                            settings3.setSosButtonType(PttPreferences.SosButtonType.CUSTOM);
                            // Target 1 moves key capture to the SOS button; external capture stops
                            // even if the external type is still CUSTOM, because onKeyUp also
                            // checks the target.
                            RootActivity.pttPreferences.setCustomKeyTarget(1);
                            settings3.setSosButtonKeyCode(-1);
                            items.get(39).setOrderId(Integer.toString(-1));
                            items.get(37).setState(0);
                            items.get(38).setState(1);
                            // Scrolls to adapter.getCount() - 1, the final USB row, bringing the
                            // SOS detection row into view.
                            listView.smoothScrollToPosition(adapter.getCount() - 1);

                        }
                        break;
                    case 40:
                        // Row 40 toggles the SOS long-key setting from the switch's current
                        // activated state.
                        onOffButton = view.findViewById(R.id.auto_login_switch_button);
                        if (!onOffButton.isActivated()) {
                            RootActivity.pttPreferences.setUseSosLongKey(true);
                            onOffButton.setActivated(true);
                        } else {
                            RootActivity.pttPreferences.setUseSosLongKey(false);
                            onOffButton.setActivated(false);
                        }

                        break;
                    case 43:

                        // Tapping Unused when already unused changes nothing; the switch exit
                        // still reaches the final redraw.
                        if (settings3.getUsbDeviceButtonType() == PttPreferences.UsbDeviceButtonType.DISABLE) {
                            break;
                        }

                        items.get(43).setState(1);
                        items.get(44).setState(0);
                        // Row 42's title switches to NoConnection at once, before the disconnect
                        // has run.
                        items.get(42).setTitle(getResources().getString(R.string.NoConnection));
                        settings3.setUsbDeviceButtonType(PttPreferences.UsbDeviceButtonType.DISABLE);

                        RootActivity.networkManager.setUSBDeviceType(0);
                        // The disconnect runs on a new plain thread so the UI thread does not
                        // wait; the thread is not joined or kept.
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                RootActivity.networkManager.disconnectUSBDevice();
                            }

                        });

                        thread.start();

                        break;
                    case 44:
                        // Same guard for SMARTSEE. The row states, preference and device type 1
                        // are committed before any device check below, so they stay set even if no
                        // device is found or permission is missing.
                        if (settings3.getUsbDeviceButtonType() == PttPreferences.UsbDeviceButtonType.SMARTSEE) {
                            break;
                        }
                        items.get(43).setState(0);
                        items.get(44).setState(1);
                        items.get(42).setTitle(getResources().getString(R.string.Connecting2));
                        settings3.setUsbDeviceButtonType(PttPreferences.UsbDeviceButtonType.SMARTSEE);

                        RootActivity.networkManager.setUSBDeviceType(1);

                        // Android 12 and later require a mutability flag on PendingIntents; the
                        // grant result comes back as a broadcast carrying USB_PERMISSION_ACTION.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(USB_PERMISSION_ACTION), PendingIntent.FLAG_IMMUTABLE);

                        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);


                        // Attached devices that pass the usb_device_filter resource; only the
                        // first one is used.
                        List<UsbDevice> deviceList = getUsbDeviceList();

                        if (deviceList == null) {
                            break;
                        }

                        // No matching device: the tap ends here with row 42 left on Connecting2.
                        if (deviceList != null && deviceList.size() > 0) {
                            UsbDevice usbDevice = (UsbDevice) getUsbDeviceList().get(0);
                            // Without permission the request is sent and the tap ends without
                            // connecting; connectUSBDevice below runs only when permission is
                            // already held.
                            if (usbDevice == null) {
                                break;
                            } else if (!usbManager.hasPermission(usbDevice)) {
                                // ask permission
                                usbManager.requestPermission((UsbDevice) getUsbDeviceList().get(0), permissionIntent);
                                break;
                            }
                        } else {
                            break;
                        }

                        // connectUSBDevice is called with an empty string on a background thread,
                        // like the disconnect in row 43.
                        thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                RootActivity.networkManager.connectUSBDevice("");
                            }

                        });

                        thread.start();
                }
                // Runs after every tap, including the early breaks out of the switch.
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Shows a two-button dialog asking for the overlay permission; OK opens the system overlay
     * settings for this package and cancel just dismisses.
     */
    public void showOverlayPermissionDialog() {
        dialogBuilder11 = new AlertDialog.Builder(this);

        // Inflated with a null parent because the AlertDialog attaches the view itself.
        View dialogView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);
        TextView txt_title = dialogView.findViewById(R.id.dialog_title);
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setText(getString(R.string.FloatingRequriedMessage));

        TextView txt_cancel_button = dialogView.findViewById(R.id.txt_cancel_button);
        txt_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        // The layout's delete button is relabelled OK and reused as the confirm action.
        TextView txt_delete_button = dialogView.findViewById(R.id.txt_delete_button);
        txt_delete_button.setText(getString(R.string.OK));
        txt_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A package: URI opens the overlay page for this app directly; the result is not
                // awaited, so after granting, the floating row has to be tapped again to turn the
                // feature on.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });
        dialogBuilder11.setView(dialogView);

        // Only one dialog is kept in dialog2; an older one is dismissed before the new one takes
        // its place.
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        dialog2 = dialogBuilder11.show();
    }


    /**
     * Loads the DeviceFilter list from the usb_device_filter XML resource and returns the attached
     * devices that pass it, as a raw List of UsbDevice; each call re-reads both the filters and
     * the attached devices.
     */
    public List getUsbDeviceList() {
        List devices = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.usb_device_filter);
        return filterUsbDevices(devices);
    }


    /**
     * Returns the attached devices allowed by the given DeviceFilter list and never null. A null
     * or empty filter list lets every attached device through; otherwise a device is kept only if
     * the first filter it matches is not an exclude filter, and a device matching no filter is
     * dropped.
     */
    public List filterUsbDevices(List devices) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        List<UsbDevice> resultList = new ArrayList<UsbDevice>();
        if (deviceList != null) {
            // Example: with filters [F1 exclude, F2 include] and a device matching both, F1
            // matches first, so the device is skipped and F2 is never tried.
            if (devices == null || devices.isEmpty()) {
                resultList.addAll(deviceList.values());
            } else {
                for (UsbDevice device : deviceList.values()) {
                    for (Object obj : devices) {
                        // Null entries in the filter list are passed over.
                        if (obj == null) {
                            continue;
                        }

                        DeviceFilter filter = (DeviceFilter) obj;
                        if (filter != null) {
                            try {
                                if (filter.matches(device)) {
                                    if (!filter.isExclude) {
                                        resultList.add(device);
                                    }

                                    // Stops at the first match, include or exclude, so filter
                                    // order decides the outcome.
                                    break;
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * Logs the new USB status, then posts to the UI thread, since the list may only be touched
     * there, where the status is handed to the adapter through setSelectedPosition and the list
     * redraws. The null check covers a callback before initViews has created the adapter.
     */
    @Override
    public void OnUSBDeviceStatusChanged(int status) {
        FileLogger.getInstance(this).writeLog("APP", "PushToTalkActivity,OnUSBDeviceStatusChanged,usbDeviceStatus : " + status);
        final int usbDeviceStatus = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adapter != null) {
                    adapter.setSelectedPosition(usbDeviceStatus);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }


    /**
     * Request 9000 is the BLE scan started below, and on return the list redraws. Request 9001
     * sets the Bluetooth type to the ProPTT2 BLE code (5) and starts BleScanActivity with that
     * type in the BluetoothType extra, under request 9000 so its return refreshes the list. Result
     * codes are not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9000: {
                adapter.notifyDataSetChanged();
            }
            break;
            case 9001: {
                Intent intent = new Intent(getApplicationContext(), BleScanActivity.class);
                RootActivity.networkManager.setBluetoothButtonType(PRO_PTT2_BLE_TYPE);
                intent.putExtra("BluetoothType", PRO_PTT2_BLE_TYPE);
                startActivityForResult(intent, 9000);
            }
        }

    }


    /**
     * initViews must follow setContentView, since it looks its views up in activity_push_to_talk.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_to_talk);
        initViews();
    }


    /**
     * Back finishes and is consumed. While capture mode is on (external type CUSTOM with target 0,
     * or SOS type CUSTOM with target 1), every other key-down is consumed so super's default
     * handling, such as a volume change, does not run; the key itself is handled on key-up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else if ((settings3.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM && RootActivity.pttPreferences.getCustomKeyTarget() == 0)) {
            return true;
        } else if ((settings3.getSosButtonType() == PttPreferences.SosButtonType.CUSTOM && RootActivity.pttPreferences.getCustomKeyTarget() == 1)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Mirrors onKeyDown: in capture mode the released key goes to assignButtonKey and the event is
     * consumed whether or not the key was accepted. Back finishes but, unlike in onKeyDown, still
     * falls through to super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if ((settings3.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM && RootActivity.pttPreferences.getCustomKeyTarget() == 0)) {
            assignButtonKey(keyCode);
            return true;
        } else if ((settings3.getSosButtonType() == PttPreferences.SosButtonType.CUSTOM && RootActivity.pttPreferences.getCustomKeyTarget() == 1)) {
            assignButtonKey(keyCode);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

}
