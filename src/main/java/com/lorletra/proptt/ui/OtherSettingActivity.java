/*
 * Builds a ten-row settings screen of headers, descriptions and switch rows, and flips stored
 * preferences when a row is tapped. onCreate sets the layout and then calls setupSettingList,
 * which fills the list, binds it to OtherSettingAdapter and installs one click listener that
 * branches on row position. Each toggle reads the row's switch view, writes the opposite value
 * through the inherited settings object, and flips the view so it matches without rebinding. The
 * auto-start and screen-lock rows ignore taps when appConfig supplies a non-blank preset. The
 * screen-lock row also changes this window's keep-screen-on flag.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.adapter.OtherSettingAdapter;
import app.model2.BillingItem;
import app.util2.MediaUtil;

import java.util.ArrayList;

public class OtherSettingActivity extends RootActivity {
    private Resources res;
    private View actionBar;
    private ListView listView;

    /**
     * The order of items fixes the positions used by the click switch: 0 is the graph header, 1
     * the graph row, 2 the convenient-features header, and 3 to 9 the toggles in the order they
     * are added.
     */
    private ArrayList settingItems;
    private OtherSettingAdapter adapter;

    /**
     * Only ever dismissed and cleared in onDestroy.
     */
    private Dialog dialog;

    private void setupSettingList() {
        res = getResources();
        actionBar = findViewById(R.id.other_setting_action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(res.getString(R.string.OtherSettings));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Inserting or reordering an item shifts every later position, so the case labels in the
        // click listener must move with it.
        settingItems = new ArrayList();
        settingItems.add(new BillingItem(res.getString(R.string.DisplayGraph)));
        settingItems.add(new BillingItem(res.getString(R.string.DisplayGraphDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.ConvenientFeatures)));
        settingItems.add(new BillingItem(res.getString(R.string.AppAutoStartWhenSmartPhoneRestart), res.getString(R.string.AppAutoStartWhenSmartPhoneRestartDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.DisableAutomaticScreenLock), res.getString(R.string.DisableAutomaticScreenLockDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.AppAutoForegroundWhenPushToTalk), res.getString(R.string.AppAutoForegroundWhenPushToTalkDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.ActivateAppOnLockScreen), res.getString(R.string.ActivateAppOnLockScreenDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.ShowChannelJoin), res.getString(R.string.ShowChannelJoinDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.ShowSpeakerPhoneIcon), res.getString(R.string.ShowSpeakerPhoneIconDescription)));
        settingItems.add(new BillingItem(res.getString(R.string.ReadAlertMessage), res.getString(R.string.ReadAlertMessageDescription)));

        adapter = new OtherSettingAdapter(this, settingItems);
        listView = (ListView) findViewById(R.id.other_setting_list_view);
        listView.setAdapter(adapter);
        // Positions 0 and 2 have no case, so taps on those header rows do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                View switchBtn;
                switch (i) {
                    case 1:
                        // Row 1 looks up other_setting_switch_button, while rows 3 to 9 look up
                        // location_switch_button. The row views the adapter supplies must carry
                        // those ids, or isActivated is called on null and throws.
                        switchBtn = view.findViewById(R.id.other_setting_switch_button);
                        if (switchBtn.isActivated()) {
                            settings.setShowChartWhenPushToTalk(false);
                            switchBtn.setActivated(false);
                        } else {
                            switchBtn.setActivated(true);
                            settings.setShowChartWhenPushToTalk(true);
                        }

                        break;
                    case 3:
                        // Not changeable while the ini file presets AutoStart
                        if (appConfig.getRestartAfterRebootPolicy() != null && (appConfig.getRestartAfterRebootPolicy() == null || !appConfig.getRestartAfterRebootPolicy().trim().equals(""))) {
                            return;
                        }
                        // Activated state stands in for on/off, so the stored setting and the
                        // switch view always change together.
                        switchBtn = view.findViewById(R.id.location_switch_button);

                        if (switchBtn.isActivated()) {

                            settings.setAppRestartAfterReboot(false);
                            switchBtn.setActivated(false);
                        } else {
                            settings.setAppRestartAfterReboot(true);
                            switchBtn.setActivated(true);
                        }
                        break;
                    case 4:
                        // Same guard as row 3 but on the UseScreenLock preset: the row is only
                        // changeable when that preset is null or blank.
                        if (appConfig.getScreenLockPolicy() != null && (appConfig.getScreenLockPolicy() == null || !appConfig.getScreenLockPolicy().trim().equals(""))) {
                            return;
                        }

                        switchBtn = view.findViewById(R.id.location_switch_button);

                        if (switchBtn.isActivated()) {
                            settings.setScreenLockWhenPushToTalk(false);
                            switchBtn.setActivated(false);
                            // The choice is applied to this activity's window at once, not only
                            // stored; the flag keeps the screen on only while this window is
                            // showing.
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            settings.setScreenLockWhenPushToTalk(true);
                            switchBtn.setActivated(true);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        break;
                    case 5:
                        switchBtn = view.findViewById(R.id.location_switch_button);
                        if (switchBtn.isActivated()) {
                            settings.setForegroundAppWhenPushToTalk(false);
                            // Turning foreground-on-talk off also clears lock-screen activation,
                            // while turning it on leaves that setting untouched.
                            settings.setActivateScreenOnLockScreen(false);
                            switchBtn.setActivated(false);
                        } else {
                            settings.setForegroundAppWhenPushToTalk(true);
                            switchBtn.setActivated(true);
                        }

                        // The whole list is refreshed so other rows can redraw from the settings
                        // just changed, not only this row.
                        adapter.notifyDataSetChanged();
                        break;
                    case 6:
                        switchBtn = view.findViewById(R.id.location_switch_button);

                        // From API 23 the lock-screen option needs overlay permission. Without it,
                        // the dialog is shown and both the setting and the switch stay as they
                        // were. Below API 23 the row toggles directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if ((!MediaUtil.canDrawOverlays(getApplicationContext()))) {
                                showLockScreenOverlayDialog();
                                return;
                            }
                            if (switchBtn.isActivated()) {
                                settings.setActivateScreenOnLockScreen(false);
                                switchBtn.setActivated(false);
                            } else {
                                settings.setActivateScreenOnLockScreen(true);
                                switchBtn.setActivated(true);
                            }
                        } else {
                            if (switchBtn.isActivated()) {
                                settings.setActivateScreenOnLockScreen(false);
                                switchBtn.setActivated(false);
                            } else {
                                settings.setActivateScreenOnLockScreen(true);
                                switchBtn.setActivated(true);
                            }
                        }
                        break;
                    case 7:
                        switchBtn = view.findViewById(R.id.location_switch_button);

                        if (switchBtn.isActivated()) {
                            settings.setShowChannelJoin(false);
                            switchBtn.setActivated(false);
                        } else {
                            settings.setShowChannelJoin(true);
                            switchBtn.setActivated(true);
                        }
                        break;
                    case 8:
                        switchBtn = view.findViewById(R.id.location_switch_button);

                        if (switchBtn.isActivated()) {
                            settings.setShowSpeakerPhoneIcon(false);
                            switchBtn.setActivated(false);
                        } else {
                            settings.setShowSpeakerPhoneIcon(true);
                            switchBtn.setActivated(true);
                        }
                        break;
                    case 9:
                        switchBtn = view.findViewById(R.id.location_switch_button);

                        if (switchBtn.isActivated()) {
                            settings.setReadAlertMessage(false);
                            switchBtn.setActivated(false);
                        } else {
                            settings.setReadAlertMessage(true);
                            switchBtn.setActivated(true);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupSettingList, because every view it touches is found
        // by id in this layout.
        setContentView(R.layout.activity_other_setting);
        setupSettingList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing before the activity goes away keeps the dialog from outliving its window.
        // Nulling the field makes a repeated call a no-op.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
