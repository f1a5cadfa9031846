/*
 * Builds the advanced-settings screen as one ListView of BillingItem rows (section headers, on/off
 * switches and two-row radio pairs) and turns each tap into a preference change. Taps are
 * dispatched by list position, so the switch cases are tied to the exact order in which initViews
 * appends rows; inserting or moving a row shifts every later case. A typical handler inverts the
 * tapped row's switch view, writes the new value to userInfo or prefs, mirrors it into
 * networkManager when the running audio/network layer must react at once, and then refreshes the
 * adapter. The logging rows and the debug-log row first check a storage or media permission and,
 * when it is granted, send an action Intent to PTTService. userInfo, prefs, sessionManager and
 * networkManager are not declared in this class, so they come from RootActivity or its ancestors.
 */
package com.lorletra.proptt.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import app.adapter.AdvancedSettingAdapter;
import app.model.PlayMode;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class AdvancedSettingActivity extends RootActivity {

    /**
     * Custom action-bar view; initViews looks up its title text and back button inside it.
     */
    private View						actionBarView;
    /**
     * Raw list whose index equals the ListView position; the click handler casts entries back to
     * BillingItem before calling setState.
     */
    private ArrayList					settingItems;

    /**
     * Built over the same settingItems list object, so setState on an item followed by
     * notifyDataSetChanged redraws that row.
     */
    private AdvancedSettingAdapter		settingAdapter;
    private ListView					settingListView;

    /**
     * Only touched in onDestroy, where it is dismissed and cleared if non-null.
     */
    private Dialog	dialog4;

    /**
     * Cached in initViews and used for every row label and description.
     */
    private Resources	resources;

    /**
     * Must run after setContentView, because every findViewById here assumes
     * activity_advanced_setting is inflated. It builds 25 rows (positions 0 to 24) and installs
     * the position-based click handler.
     */
    private void initViews() {
        resources = getResources();

        actionBarView = findViewById(R.id.other_setting_action_bar);
        ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.AdvancedConfiguration));
        // Back only finishes the activity; nothing is returned to the caller.
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Resulting positions: 0 reset, 1 header, 2 go-to-login, 3 header, 4 retry, 5 mobile-only,
        // 6 TCP on Wi-Fi, 7 TCP on mobile, 8 multicast, 9 header, 10/11 play-mode pair, 12 speaker
        // auto-off, 13/14 output filters, 15 header, 16/17 mic pair, 18 to 20 input options, 21
        // header, 22 debug log, 23/24 logging switches.
        settingItems = new ArrayList();
        settingItems.add(new BillingItem(resources.getString(R.string.SetDefaultValues)));
        settingItems.add(new BillingItem(resources.getString(R.string.Login)));
        settingItems.add(new BillingItem(resources.getString(R.string.GoToLoginOption), resources.getString(R.string.GoToLoginOptionDescription)));
        settingItems.add(new BillingItem(resources.getString(R.string.NetWork)));
        settingItems.add(new BillingItem(resources.getString(R.string.RetrySetting), resources.getString(R.string.RetrySettingDescription)));

        // The mobile-only description joins two strings with a newline; rows 6 to 8 reuse the
        // re-login text as their description, matching that case 6 and case 7 only store the flag
        // rather than pushing it to networkManager.
        settingItems.add(new BillingItem(resources.getString(R.string.UseMobile), resources.getString(R.string.UseMobileDescription)+"\n"+resources.getString(R.string.ReLogin)));
        settingItems.add(new BillingItem(resources.getString(R.string.UseOnlyTCPOnWiFi), resources.getString(R.string.ReLogin)));
        settingItems.add(new BillingItem(resources.getString(R.string.UseOnlyTCPOnMobile), resources.getString(R.string.ReLogin)));

        settingItems.add(new BillingItem(resources.getString(R.string.UseMulticast), resources.getString(R.string.ReLogin)));

        settingItems.add(new BillingItem(resources.getString(R.string.AudioOutput)));

        // The third constructor argument marks the selected side of a radio pair: a stored MP3
        // play mode gives row 11 state 1, and any other value gives row 10 state 1, so exactly one
        // is selected.
        if(userInfo.getPlayMode() == PttPreferences.PlayMode.MP3) {
            settingItems.add(new BillingItem(resources.getString(R.string.UsingVOIPMode), resources.getString(R.string.AudioVOIPDescription), 0));
            settingItems.add(new BillingItem(resources.getString(R.string.UsingMP3Mode), resources.getString(R.string.AudioMP3Description), 1));
        } else {
            settingItems.add(new BillingItem(resources.getString(R.string.UsingVOIPMode), resources.getString(R.string.AudioVOIPDescription), 1));
            settingItems.add(new BillingItem(resources.getString(R.string.UsingMP3Mode), resources.getString(R.string.AudioMP3Description), 0));
        }

        // Row 12 gets a fixed initial state of 1 when auto-off is enabled and 0 otherwise; later
        // taps flip the switch view directly rather than this state.
        if(userInfo.isOutputSpeakerAutoOffEnabled()) {
            settingItems.add(new BillingItem(resources.getString(R.string.OutputSpeakerAutoOff), resources.getString(R.string.OutputSpeakerAutoOffDescription), 1));
        } else {
            settingItems.add(new BillingItem(resources.getString(R.string.OutputSpeakerAutoOff), resources.getString(R.string.OutputSpeakerAutoOffDescription), 0));
        }

        // Output noise reduction (13) and output low-pass (14) carry no state argument; their taps
        // read the switch view's activated flag, so the adapter has to set that flag when binding
        // for the first tap to invert the right value.
        settingItems.add(new BillingItem(resources.getString(R.string.UseNoiseReduction)));
        settingItems.add(new BillingItem(resources.getString(R.string.UseLowPathFilter)));

        settingItems.add(new BillingItem(resources.getString(R.string.AudioInput)));

        // Mic pair: MicMode.MP3 selects the default-mic row (16) and any other mode selects the
        // VOIP-mic row (17), matching what case 16 and case 17 write.
        if(userInfo.getMicMode() == PttPreferences.MicMode.MP3) {
            settingItems.add(new BillingItem(resources.getString(R.string.UseDefaultMIC), "", 1));
            settingItems.add(new BillingItem(resources.getString(R.string.UseVOIPMIC), resources.getString(R.string.UseVOIPDescription), 0));
        } else {
            settingItems.add(new BillingItem(resources.getString(R.string.UseDefaultMIC), "", 0));
            settingItems.add(new BillingItem(resources.getString(R.string.UseVOIPMIC), resources.getString(R.string.UseVOIPDescription), 1));
        }

        // Reuses the noise-reduction label with an "(AI)" suffix; this is row 18, the input
        // denoiser, whereas row 13 without the suffix is the output denoiser.
        settingItems.add(new BillingItem(resources.getString(R.string.UseNoiseReduction)+"(AI)", resources.getString(R.string.UseAINoiseReductionDescription)));
        settingItems.add(new BillingItem(resources.getString(R.string.UseLowPathFilter)));
        settingItems.add(new BillingItem(resources.getString(R.string.MicToSpeaker), resources.getString(R.string.MicToSpeakerDescription)));

        settingItems.add(new BillingItem(resources.getString(R.string.Debugging)));

        // The label prefix follows the same API thresholds as the folder chosen in case 22: 30 and
        // up uses the app's external files directory, 19 to 29 the public Documents folder, and
        // older releases the external storage root.
        if(Build.VERSION.SDK_INT >= 30) {
            settingItems.add(new BillingItem("Internal storage, "+resources.getString(R.string.DebuggingDescription)));
        } else if(Build.VERSION.SDK_INT >= 19) {
            settingItems.add(new BillingItem("In documents, "+resources.getString(R.string.DebuggingDescription)));
        } else {
            settingItems.add(new BillingItem(resources.getString(R.string.DebuggingDescription)));
        }
        settingItems.add(new BillingItem(resources.getString(R.string.NetworkLogging)));
        settingItems.add(new BillingItem(resources.getString(R.string.DevelopmentLogging)));

        // The adapter receives the list after all 25 rows are added; nothing here adds or removes
        // rows later, so positions stay fixed for the life of the screen.
        settingAdapter = new AdvancedSettingAdapter(this, settingItems);

        settingListView = (ListView) findViewById(R.id.other_setting_list_view);
        settingListView.setAdapter(settingAdapter);
        settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, final int position, long l) {
                // Declared once and reused by every case; intent is assigned only in the logging
                // cases 23 and 24.
                View	switchButton;
                Intent		intent;
                boolean		toggleValue;

                // positions follow the order in which settingItems was filled
                switch(position) {
                    // Resets every option to its default in one pass. Preferences that the
                    // audio/network layer reads live are also pushed into networkManager, while
                    // go-to-login, fast retry, the TCP flags, auto-off and multicast are only
                    // stored. restoreNetwork runs after the mobile-only flag is cleared, in the
                    // same order as turning case 5 off.
                    case 0:
                        userInfo.setGoToLogin(true);
                        userInfo.setFastRetry(true);
                        prefs.setUseOnlyMobileNetwork(false);

                        restoreNetwork();

                        userInfo.setUseOnlyTcpOnWifi(true);
                        userInfo.setUseOnlyTcpOnMobile(true);

                        // VOIP play mode pairs with PlayMode.minLength; rows 10 and 11 are given
                        // states 1 and 0, so the redraw at the end shows VOIP selected.
                        networkManager.setPlayMode(PlayMode.minLength);
                        userInfo.setPlayMode(PttPreferences.PlayMode.VOIP);
                        ((BillingItem) settingItems.get(10)).setState(1);
                        ((BillingItem) settingItems.get(11)).setState(0);

                        userInfo.setOutputDenoiserEnabled(false);
                        networkManager.setOutputDenoiserEnabled(false);
                        userInfo.setOutputLpfEnabled(false);
                        networkManager.setOutputLPFEnabled(false);

                        userInfo.setInputLpfEnabled(false);
                        networkManager.setInputLPFEnabled(false);
                        userInfo.setMicToSpeakerEnabled(false);
                        networkManager.setMicToSpeakerEnabled(false);

                        // Mic reset uses MicMode.MP3 with PlayMode.minCount, the same pair as
                        // tapping row 16, and selects row 16 over row 17.
                        userInfo.setMicMode(PttPreferences.MicMode.MP3);
                        networkManager.setMicType(PlayMode.minCount);
                        ((BillingItem) settingItems.get(16)).setState(1);
                        ((BillingItem) settingItems.get(17)).setState(0);

                        userInfo.setInputDenoiserEnabled(false);
                        networkManager.setInputDenoiserEnabled(false);

                        // Both logging flags are cleared before the shared logger is switched off,
                        // so neither logging switch stays on while logging is disabled.
                        userInfo.setNetworkLogging(false);
                        userInfo.setDevelopmentLogging(false);
                        networkManager.enableLogging(false);

                        userInfo.setOutputSpeakerAutoOffEnabled(true);
                        userInfo.setUseMulticast(false);
                        break;

                    // Locks the row while the session supplies a go-to-login option. In effect
                    // only the exact string "true" locks it: null or "false" let the toggle
                    // proceed, while "true" breaks without changing anything.
                    case 2:
                        if(sessionManager.getGoToLoginOption() != null
                                && (sessionManager.getGoToLoginOption() == null || sessionManager.getGoToLoginOption().equals("true"))) {
                            break;
                        }

                        // Inverts the switch's current activated state and stores the result, so
                        // the stored value and the view agree after the tap.
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setGoToLogin(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setGoToLogin(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Locked whenever the session's fast-retry policy is non-null and not blank
                    // after trimming. For example " 3 " locks the row, while null or "   " allow
                    // the toggle.
                    case 4:
                        if(sessionManager.getFastRetryPolicy() != null
                                && (sessionManager.getFastRetryPolicy() == null || !sessionManager.getFastRetryPolicy().trim().equals(""))) {
                            break;
                        }

                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        userInfo.setFastRetry(toggleValue);
                        switchButton.setActivated(toggleValue);
                        break;

                    // Same lock rule as the retry row, applied to the session's mobile-only value.
                    // The flag is written first, then restoreNetwork runs when turning off and
                    // updateNetworkBinding when turning on.
                    case 5:
                        if(sessionManager.getMobileOnlyValue() != null
                                && (sessionManager.getMobileOnlyValue() == null || !sessionManager.getMobileOnlyValue().trim().equals(""))) {
                            break;
                        }

                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            prefs.setUseOnlyMobileNetwork(false);
                            switchButton.setActivated(false);

                            restoreNetwork();
                        } else {
                            prefs.setUseOnlyMobileNetwork(true);
                            switchButton.setActivated(true);

                            updateNetworkBinding();
                        }
                        break;

                    // Stored only in userInfo, with no networkManager call; the same applies to
                    // row 7 below.
                    case 6:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setUseOnlyTcpOnWifi(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setUseOnlyTcpOnWifi(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    case 7:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setUseOnlyTcpOnMobile(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setUseOnlyTcpOnMobile(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Multicast is written to userInfo and also pushed into networkManager at
                    // once, in both directions.
                    case 8:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setUseMulticast(false);
                            networkManager.setMulticastEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setUseMulticast(true);
                            networkManager.setMulticastEnabled(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Rows 10 and 11 act as a radio pair: VOIP maps to PlayMode.minLength and MP3
                    // to PlayMode.maxLength. Each tap sets both states so exactly one is 1, and
                    // tapping the already selected row simply reapplies the same values.
                    case 10:
                        userInfo.setPlayMode(PttPreferences.PlayMode.VOIP);
                        networkManager.setPlayMode(PlayMode.minLength);
                        ((BillingItem) settingItems.get(10)).setState(1);
                        ((BillingItem) settingItems.get(11)).setState(0);
                        break;
                    case 11:
                        userInfo.setPlayMode(PttPreferences.PlayMode.MP3);
                        networkManager.setPlayMode(PlayMode.maxLength);
                        ((BillingItem) settingItems.get(10)).setState(0);
                        ((BillingItem) settingItems.get(11)).setState(1);
                        break;

                    // Only the preference and the switch view change here; row 12's BillingItem
                    // state keeps its value from initViews.
                    case 12:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setOutputSpeakerAutoOffEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setOutputSpeakerAutoOffEnabled(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Rows 13, 14, 19, 23 and 24 look up auto_login_switch_button, while the other
                    // switch rows use location_switch_button. The id must exist in the layout the
                    // adapter inflates for that row, otherwise findViewById returns null and
                    // isActivated throws.
                    case 13:
                        switchButton = view.findViewById(R.id.auto_login_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setOutputDenoiserEnabled(false);
                            networkManager.setOutputDenoiserEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setOutputDenoiserEnabled(true);
                            networkManager.setOutputDenoiserEnabled(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // When enabling, the cutoff is set to 200 right after the filter is turned on;
                    // turning the filter off leaves the cutoff unchanged.
                    case 14:
                        switchButton = view.findViewById(R.id.auto_login_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setOutputLpfEnabled(false);
                            networkManager.setOutputLPFEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setOutputLpfEnabled(true);
                            networkManager.setOutputLPFEnabled(true);
                            networkManager.setOutputLPFCutoff(200);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Mic pair: MicMode.MP3 maps to PlayMode.minCount and MicMode.VOIP to
                    // PlayMode.maxCount. Both row states are rewritten so only the tapped row
                    // shows as selected.
                    case 16:
                        userInfo.setMicMode(PttPreferences.MicMode.MP3);
                        networkManager.setMicType(PlayMode.minCount);
                        ((BillingItem) settingItems.get(16)).setState(1);
                        ((BillingItem) settingItems.get(17)).setState(0);
                        break;

                    case 17:
                        userInfo.setMicMode(PttPreferences.MicMode.VOIP);
                        networkManager.setMicType(PlayMode.maxCount);
                        ((BillingItem) settingItems.get(16)).setState(0);
                        ((BillingItem) settingItems.get(17)).setState(1);
                        break;

                    // Input (microphone-side) denoiser, row 18, kept separate from the output
                    // denoiser toggled in row 13.
                    case 18:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setInputDenoiserEnabled(false);
                            networkManager.setInputDenoiserEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setInputDenoiserEnabled(true);
                            networkManager.setInputDenoiserEnabled(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Input low-pass filter, which gets the same 200 cutoff on enable as the
                    // output filter in row 14.
                    case 19:
                        switchButton = view.findViewById(R.id.auto_login_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setInputLpfEnabled(false);
                            networkManager.setInputLPFEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setInputLpfEnabled(true);
                            networkManager.setInputLPFEnabled(true);
                            networkManager.setInputLPFCutoff(200);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Both the preference and networkManager are updated, so the change takes
                    // effect without re-login.
                    case 20:
                        switchButton = view.findViewById(R.id.location_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setMicToSpeakerEnabled(false);
                            networkManager.setMicToSpeakerEnabled(false);
                            switchButton.setActivated(false);
                        } else {
                            userInfo.setMicToSpeakerEnabled(true);
                            networkManager.setMicToSpeakerEnabled(true);
                            switchButton.setActivated(true);
                        }
                        break;

                    // Builds the debug-log path under a ProPTT2 folder in the directory for this
                    // API level. For example, on API 29 the path becomes the public Documents path
                    // followed by "/ProPTT2/debug_log.txt".
                    case 22:
                        String path = "";

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                            path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                        } else{
                            path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }

                        path += "/ProPTT2/debug_log.txt";

                        // canProceed becomes true only when the permission is already granted or
                        // the device is below API 23. When a request is shown instead, this tap
                        // ends without opening the log; every permission request on this screen
                        // uses request code 5006.
                        boolean canProceed = false;

                        // API 33 and up checks READ_MEDIA_IMAGES, API 23 to 32 checks
                        // WRITE_EXTERNAL_STORAGE, and anything older has no runtime permissions,
                        // so it proceeds directly.
                        if(Build.VERSION.SDK_INT >= 33) {
                            int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES);
                            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 5006);
                            } else {
                                canProceed = true;
                            }
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
                            } else {
                                canProceed = true;
                            }
                        } else {
                            canProceed = true;
                        }

                        // The path is handed to PTTService with the "action.file.view" action and
                        // a "FilePath" extra. On API 26 and up it starts as a foreground service
                        // and the fact is recorded in prefs; that flag is not written on the older
                        // path.
                        if(canProceed){
                            Intent fileViewIntent = new Intent(getApplicationContext(), PTTService.class);
                            fileViewIntent.setAction("action.file.view");
                            fileViewIntent.putExtra("FilePath", path);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(fileViewIntent);
                                prefs.setForegroundServiceStarted(true);
                            } else{
                                startService(fileViewIntent);
                            }
                        }
                        break;

                    // Network and development logging share one networkManager logger. Turning
                    // this row off clears only its own flag and disables the logger only when
                    // development logging is also off, so the other switch keeps logging alive.
                    case 23:
                        switchButton = view.findViewById(R.id.auto_login_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setNetworkLogging(false);

                            if(userInfo.isDevelopmentLogging() == false) {
                                networkManager.enableLogging(false);
                            }
                            switchButton.setActivated(false);
                        } else{
                            // Turning on is permission-gated as in case 22. If permission is only
                            // requested, nothing is stored and the switch stays off until another
                            // tap after the grant.
                            if(Build.VERSION.SDK_INT >= 33) {
                                int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, android.Manifest.permission.READ_MEDIA_IMAGES);
                                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 5006);
                                } else {
                                    userInfo.setNetworkLogging(true);
                                    networkManager.enableLogging(true);
                                    switchButton.setActivated(true);
                                    // "action.create.file" is sent only when development logging
                                    // is not already on, so the log file is created when the first
                                    // of the two logging switches turns on. For example, with
                                    // development logging on, enabling network logging sends no
                                    // intent.
                                    if(userInfo.isDevelopmentLogging() == false) {
                                        intent = new Intent(AdvancedSettingActivity.this.getApplicationContext(), PTTService.class);
                                        intent.setAction("action.create.file");
                                        if(Build.VERSION.SDK_INT >= 26){
                                            startForegroundService(intent);
                                            prefs.setForegroundServiceStarted(true);
                                        } else{
                                            startService(intent);
                                        }
                                    }
                                }
                            } else {
                                // Same gating for API 23 to 32, using WRITE_EXTERNAL_STORAGE
                                // instead of READ_MEDIA_IMAGES.
                                if(Build.VERSION.SDK_INT >= 23) {
                                    int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
                                    } else {
                                        userInfo.setNetworkLogging(true);
                                        networkManager.enableLogging(true);
                                        switchButton.setActivated(true);
                                        if(userInfo.isDevelopmentLogging() == false) {
                                            intent = new Intent(AdvancedSettingActivity.this.getApplicationContext(), PTTService.class);
                                            intent.setAction("action.create.file");
                                            if(Build.VERSION.SDK_INT >= 26){
                                                startForegroundService(intent);
                                                prefs.setForegroundServiceStarted(true);
                                            } else{
                                                startService(intent);
                                            }
                                        }
                                    }
                                } else {
                                    // Below API 23 logging is enabled with no permission check,
                                    // and no create-file intent is sent on this branch.
                                    userInfo.setNetworkLogging(true);
                                    networkManager.enableLogging(true);
                                    switchButton.setActivated(true);
                                }
                            }
                        }
                        break;

                    // Mirror of case 23 with the roles swapped: the logger is disabled only when
                    // network logging is also off, and the file-creation intent is sent only when
                    // network logging was off.
                    case 24:
                        switchButton = view.findViewById(R.id.auto_login_switch_button);
                        toggleValue = !switchButton.isActivated();
                        if(!toggleValue) {
                            userInfo.setDevelopmentLogging(false);

                            if(userInfo.isNetworkLogging() == false) {
                                networkManager.enableLogging(false);
                            }
                            switchButton.setActivated(false);
                        } else{
                            // API 33 and up needs READ_MEDIA_IMAGES before development logging can
                            // be turned on; a request leaves the flag and the switch unchanged.
                            if(Build.VERSION.SDK_INT >= 33) {
                                int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, Manifest.permission.READ_MEDIA_IMAGES);
                                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 5006);
                                } else {
                                    userInfo.setDevelopmentLogging(true);
                                    networkManager.enableLogging(true);
                                    switchButton.setActivated(true);
                                    if(userInfo.isNetworkLogging() == false) {
                                        intent = new Intent(AdvancedSettingActivity.this.getApplicationContext(), PTTService.class);
                                        intent.setAction("action.create.file");
                                        if(Build.VERSION.SDK_INT >= 26){
                                            startForegroundService(intent);
                                            prefs.setForegroundServiceStarted(true);
                                        } else{
                                            startService(intent);
                                        }
                                    }
                                }
                            } else {
                                // API 23 to 32 needs WRITE_EXTERNAL_STORAGE; once it is granted,
                                // the same enable and create-file steps run as on the branch
                                // above.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    int permissionState = ContextCompat.checkSelfPermission(AdvancedSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
                                    } else {
                                        userInfo.setDevelopmentLogging(true);
                                        networkManager.enableLogging(true);
                                        switchButton.setActivated(true);
                                        if (userInfo.isNetworkLogging() == false) {
                                            intent = new Intent(AdvancedSettingActivity.this.getApplicationContext(), PTTService.class);
                                            intent.setAction("action.create.file");
                                            if(Build.VERSION.SDK_INT >= 26){
                                                startForegroundService(intent);
                                                prefs.setForegroundServiceStarted(true);
                                            } else{
                                                startService(intent);
                                            }
                                        }
                                    }
                                } else {
                                    // Below API 23 logging is turned on directly, without starting
                                    // PTTService.
                                    userInfo.setDevelopmentLogging(true);
                                    networkManager.enableLogging(true);
                                    switchButton.setActivated(true);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Runs after every tap, including headers and the default case, so the setState
                // changes on the radio pairs become visible.
                settingAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, since initViews immediately looks up the
        // action bar and the list view.
        setContentView(R.layout.activity_advanced_setting);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses dialog4 if one was set so it does not outlive the activity's window, then
        // drops the reference.
        if(dialog4 != null) {
            dialog4.dismiss();
            dialog4 = null;
        }
    }
}
