/*
 * Shows the settings screen as a list of rows and opens a matching sub-screen when a row is
 * tapped. setupSettingList runs from both onCreate and onResume: it reads the session and server
 * config, rebuilds the row list and adapter, and sets the click handlers, so every visit shows
 * fresh session state. Taps are routed by list position, so the order rows are added in must stay
 * in step with the position switch and with the fixed indices (0 and 2) that onActivityResult
 * rewrites. The exit and login prompts share one tracked dialog, and exiting either disconnects
 * the network or ends the process directly.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;

import app.adapter.SettingListAdapter4;
import app.model2.BillingItem;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.util2.ActivityTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends RootActivity {

    /**
     * Session repository, fetched again on every setupSettingList call and used for the server
     * category checks in the click handler.
     */
    private PTTRepository2 appSession;
    /**
     * Session config held by this screen; the language result writes its new tag here. The
     * option-lock checks in the click handler read RootActivity.userInfo instead.
     */
    private ClientConfig userInfo;
    /**
     * Raw list of BillingItem rows; onActivityResult relies on the language or profile row being
     * at index 0 and the MyPass row at index 2.
     */
    private ArrayList settingItems;
    /**
     * Maps a locale tag to the display text shown in row 0; loaded only when the server category
     * is 0.
     */
    private Map languageList;
    private Intent pendingIntent;
    private SettingListAdapter4 settingAdapter;
    private ListView listView;
    /**
     * The single dialog this screen tracks; showing a new prompt dismisses the old one first, and
     * onDestroy dismisses whatever is left.
     */
    private Dialog activeDialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Label for the MyPass row: FreeService for type 1, PaidService for type 2, empty for anything
     * else.
     */
    private String serviceType;
    private View actionBarView;
    private Button terminationButton;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must be
     * unique within this activity.
     */
    private final int languageRequestCode = 3007;
    private final int noticesRequestCode = 3008;
    private final int voicePttRequestCode = 3009;

    private final int reservedRequestCode = 4000;
    private final int otherSettingsRequestCode = 4001;
    private final int myPassRequestCode = 4002;
    /**
     * videoShareRequestCode has no case in onActivityResult, so its result reaches default and
     * returns without setResult.
     */
    private final int videoShareRequestCode = 4003;
    private final int advancedRequestCode = 4004;
    private final int pttRecordRequestCode = 4005;
    private final int generalSettingsRequestCode = 4006;
    private final int myProfileRequestCode = 4007;
    private final int pushToTalkRequestCode = 4008;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupSettingList runs here and again in onResume, so on first start the list is built
        // twice.
        super.onCreate(savedInstanceState);
        DLog.log(logTag, "onCreate");
        setContentView(R.layout.activity_setting);

        setupSettingList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so this rebuild runs after a
        // sub-screen's result and reads values, such as a new language tag, back from the session.
        setupSettingList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a shown dialog from outliving its window once the activity is
        // destroyed.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case languageRequestCode:
                // A null data (for example, back pressed) returns early, so neither the row nor
                // the stored tag changes.
                if (data != null) {
                    String language = languageList.get(data.getStringExtra("locale")).toString();
                    ((BillingItem) settingItems.get(0)).setTitle(language);
                    // Storing the tag in the session is what keeps the choice when onResume
                    // rebuilds the list right after this.
                    userInfo.setLanguageTag((data.getStringExtra("locale")));
                } else {
                    return;
                }
                settingAdapter.notifyDataSetChanged();
                return;

            case noticesRequestCode:
                settingAdapter.notifyDataSetChanged();
                break;

            case voicePttRequestCode:
                break;

            // Returns instead of breaking so the final plain setResult(RESULT_OK) cannot replace
            // the result carrying the AllPTTDeleted extra.
            case otherSettingsRequestCode:
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent();
                    i.putExtra("AllPTTDeleted", true);
                    setResult(RESULT_OK, i);
                }
                return;

            case advancedRequestCode:
            case pttRecordRequestCode:
            case myProfileRequestCode:
            case pushToTalkRequestCode:
                break;

            // Only refreshes the list; it returns, so this activity's result is not set.
            case generalSettingsRequestCode:
                if (resultCode == RESULT_OK) {
                    settingAdapter.notifyDataSetChanged();
                }
                return;

            case myPassRequestCode:
                if (resultCode == RESULT_OK) {
                    // Only a switch to service type 2 changes the label; index 2 is the MyPass row
                    // in both row layouts.
                    if (prefs.getSessionRepository().getServiceType() == 2) {
                        serviceType = getString(R.string.PaidService);
                        settingItems.set(2, new BillingItem(getString(R.string.MyPass), serviceType));
                        settingAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Any code not listed, including videoShareRequestCode, ends here without touching the
            // result.
            default:
                return;
        }

        setResult(RESULT_OK);
    }

    /**
     * Reads the service type and upgrade settings, builds the rows, creates a new adapter for
     * them, and sets the list and action-bar click listeners.
     */
    private void setupSettingList() {
        appSession = PTTRepository2.initInstance(SettingActivity.this);
        userInfo = appSession.getSessionRepository();

        // Becomes the third argument of the last row: it stays 1 only when checkUpgrade returns
        // UPGRADE_SELECT and any UpgradeURL decodes to exactly "store". Example: UPGRADE_SELECT
        // with no UpgradeURL keeps 1; UPGRADE_SELECT with a URL that decodes to anything else
        // gives 0.
        int upgradeLevel = 1;

        if (userInfo.getServiceType() == 1) {
            serviceType = getString(R.string.FreeService);
        } else if (userInfo.getServiceType() == 2) {
            serviceType = getString(R.string.PaidService);
        } else {
            serviceType = "";
        }

        JSONObject serverConfig = PTTRepository2.initInstance(SettingActivity.this).getServerConfigObject();

        if (checkUpgrade(serverConfig) != RootActivity.UpgradeLevel.UPGRADE_SELECT) {
            upgradeLevel = 0;
        }
        // A JSONException while reading the URL is only printed, and upgradeLevel keeps whatever
        // the checkUpgrade step left.
        if (serverConfig.has("UpgradeURL")) {
            {
                try {
                    if (!URLDecoder.decode(serverConfig.getString("UpgradeURL")).equals("store")) {
                        upgradeLevel = 0;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Row order with positions: 0 language or profile, 1 Account, 2 MyPass, 3 Preferences,
        // 4–15 the preference rows, 16 Information, 17 News, 18 FAQ, 19 ProductProPTT.
        settingItems = new ArrayList<>();

        // Category 0 shows a language row at position 0; any other category shows My Profile
        // there, and the click handler branches on the same test.
        if (appSession.getServerCategory() == 0) {
            try {

                // 1. Language
                languageList = loadLanguageList(SettingActivity.this);

                DLog.log(logTag, "mLanguageList : " + languageList);

                String language = userInfo.getLanguageTag();

                DLog.log(logTag, "language : " + language);

                // loadLanguageList never returns null, so the row is added whenever the lookup and
                // toString() succeed, with the display text in place of the raw tag.
                if (languageList != null) {
                    language = languageList.get(language).toString();
                    settingItems.add(new BillingItem(getString(R.string.Language), language));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 1. My Profile
            settingItems.add(new BillingItem(getString(R.string.MyProfile), ""));
        }

        settingItems.add(new BillingItem(getString(R.string.Account), ""));
        settingItems.add(new BillingItem(getString(R.string.MyPass), serviceType));

        // 2. Preferences
        settingItems.add(new BillingItem(getString(R.string.Preferences), ""));
        settingItems.add(new BillingItem(getString(R.string.GeneralSettings), getString(R.string.GeneralSettingsDescription)));
        settingItems.add(new BillingItem(getString(R.string.ChannelSetup)));
        settingItems.add(new BillingItem(getString(R.string.LocationSetting)));
        settingItems.add(new BillingItem(getString(R.string.EmergencyConfiguration)));
        settingItems.add(new BillingItem(getString(R.string.PushToTalkSetting), ""));
        settingItems.add(new BillingItem(getString(R.string.PushToTalkButton), ""));
        settingItems.add(new BillingItem(getString(R.string.VoicePTT), ""));
        settingItems.add(new BillingItem(getString(R.string.VideoPTT), ""));
        settingItems.add(new BillingItem(getString(R.string.PushToTalkRecordSettings), ""));

        settingItems.add(new BillingItem(getString(R.string.VideoShareSettings), ""));
        settingItems.add(new BillingItem(getString(R.string.AdvancedConfiguration)));
        settingItems.add(new BillingItem(getString(R.string.OtherSettings)));

        // 3. Information
        settingItems.add(new BillingItem(getString(R.string.Information), ""));
        settingItems.add(new BillingItem(getString(R.string.News), ""));
        settingItems.add(new BillingItem(getString(R.string.FAQ), ""));
        // Only this row gets the upgradeLevel and 0 arguments; every other row is built with the
        // title-only or title-and-value constructor.
        settingItems.add(new BillingItem(getString(R.string.ProductProPTT), "", upgradeLevel, 0));

        actionBarView = findViewById(R.id.setting_action_bar);
        terminationButton = findViewById(R.id.app_termination_button);

        listView = (ListView) findViewById(R.id.setting_list_view);

        // A new adapter is made on each rebuild, so a notifyDataSetChanged in onActivityResult
        // acts on the adapter from the most recent setup.
        settingAdapter = new SettingListAdapter4(SettingActivity.this, settingItems);
        listView.setAdapter(settingAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Positions 3, 8 and 16 have no case, so tapping those rows does nothing;
                // inserting a row before any position means renumbering every case after it.
                switch (position) {
                    case 0: {
                        if (appSession.getServerCategory() == 0)
                        {
                            pendingIntent = new Intent(SettingActivity.this, LanguageActivity.class);
                            pendingIntent.putExtra("Language", userInfo.getLanguageTag());
                            startActivityForResult(pendingIntent, languageRequestCode);
                            break;
                        } else {
                            pendingIntent = new Intent(SettingActivity.this, MyProfileActivity.class);
                            pendingIntent.putExtra("fromSetting", 1);
                            startActivityForResult(pendingIntent, myProfileRequestCode);
                            break;
                        }
                    }
                    case 1: {
                        // With server category 0, Account, MyPass and General Settings show the
                        // login prompt instead of opening their screens.
                        if (appSession.getServerCategory() == 0) {
                            showLoginDialog();
                            return;
                        }

                        pendingIntent = new Intent(SettingActivity.this, AccountActivity.class);
                        startActivity(pendingIntent);
                        break;
                    }
                    case 2:
                        if (appSession.getServerCategory() == 0) {
                            showLoginDialog();
                            return;
                        }

                        pendingIntent = new Intent(SettingActivity.this, MyPassActivity.class);
                        startActivityForResult(pendingIntent, myPassRequestCode);
                        break;
                    case 4:
                        if (appSession.getServerCategory() == 0) {
                            showLoginDialog();
                            return;
                        }

                        pendingIntent = new Intent(SettingActivity.this, GeneralSettingActivity.class);
                        startActivityForResult(pendingIntent, generalSettingsRequestCode);
                        break;
                    case 5:
                        // When the option lock is on, the channel, location, emergency, voice,
                        // video, record, video-share and advanced rows ignore taps.
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, ChannelSettingActivity.class);
                        startActivity(pendingIntent);
                        break;
                    case 6:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, LocationSettingActivity.class);
                        startActivity(pendingIntent);
                        break;
                    case 7:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, EmergencySettingActivity.class);
                        startActivity(pendingIntent);
                        break;
                    // Position 9 is the PushToTalkButton row; it is not gated by the option lock
                    // and passes the fromSetting flag, as the profile screen does.
                    case 9:
                        pendingIntent = new Intent(SettingActivity.this, PushToTalkActivity.class);
                        pendingIntent.putExtra("fromSetting", 1);
                        startActivityForResult(pendingIntent, pushToTalkRequestCode);
                        break;
                    case 10:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, VoicePTTActivity.class);
                        startActivityForResult(pendingIntent, voicePttRequestCode);
                        break;
                    case 11:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, VideoPTTActivity.class);
                        startActivity(pendingIntent);
                        break;
                    case 12:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, PushToTalkRecordSettingActivity.class);
                        startActivityForResult(pendingIntent, pttRecordRequestCode);
                        break;
                    case 13:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, VideoShareSettingActivity.class);
                        startActivityForResult(pendingIntent, videoShareRequestCode);
                        break;
                    case 14:
                        if (RootActivity.userInfo.isPttOptionLock()) {
                            return;
                        }
                        pendingIntent = new Intent(SettingActivity.this, AdvancedSettingActivity.class);
                        startActivityForResult(pendingIntent, advancedRequestCode);
                        break;
                    // Other Settings is never gated; its result may carry the AllPTTDeleted flag
                    // back to the caller.
                    case 15:
                        pendingIntent = new Intent(SettingActivity.this, OtherSettingActivity.class);
                        startActivityForResult(pendingIntent, otherSettingsRequestCode);
                        break;
                    // Position 17 is the News row and opens the notices screen with its own
                    // request code.
                    case 17:
                        pendingIntent = new Intent(SettingActivity.this, NoticesActivity.class);
                        startActivityForResult(pendingIntent, noticesRequestCode);
                        break;
                    case 18:
                        pendingIntent = new Intent(SettingActivity.this, FAQActivity.class);
                        startActivity(pendingIntent);
                        break;
                    case 19:
                        pendingIntent = new Intent(SettingActivity.this, AboutProPTTActivity.class);
                        startActivity(pendingIntent);
                        break;
                }
            }
        });

        ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(getString(R.string.Setup));
        // Calls the main activity's onPauseHook first, then finishes this screen after a 400 ms
        // delay on the action bar view.
        actionBarView.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) prefs.getMainActivity()).onPauseHook();
                actionBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 400);
            }
        });
        // Finishes at once, without the pause hook or delay the home button uses.
        actionBarView.findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        terminationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    /**
     * Builds the exit confirmation from the shared ok/cancel layout, using the delete button as
     * the confirm action.
     */
    private void showExitDialog() {

        dialogBuilder = new AlertDialog.Builder(SettingActivity.this);

        View customView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);

        ((TextView) customView.findViewById(R.id.dialog_title)).setText(R.string.ConfirmExitApp);
        ((TextView) customView.findViewById(R.id.txt_delete_button)).setText(R.string.Confirm);

        // Stops the PTT service, reports that the app is not running, and sends the exit action to
        // the widget before ending the session.
        customView.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPttService();
                connectionHelper.sendAppIsRunning(false);
                Intent broadcastIntent = new Intent(getApplicationContext(), ProPTTWidget.class);
                broadcastIntent.setAction("action.exit");
                sendBroadcast(broadcastIntent);

                // When logged in, the process does not end here; onDisconnected calls exitApp only
                // for reason 6. When not logged in, it exits at once.
                if (prefs.isLoggedIn()) {
                    networkManager.disconnect(false);
                } else {
                    exitApp();
                }
            }
        });

        customView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
            }
        });

        dialogBuilder.setView(customView);

        // 기존에 있는 다이얼로그 닫기
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        // show() returns the displayed dialog, which is kept so the cancel button and later
        // prompts can dismiss it.
        activeDialog = dialogBuilder.show();
    }

    /**
     * Prompts the user to log in; confirming opens LoginActivity and then dismisses the prompt.
     */
    private void showLoginDialog() {

        dialogBuilder = new AlertDialog.Builder(SettingActivity.this);

        View customView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);

        ((TextView) customView.findViewById(R.id.dialog_title)).setText(R.string.AlertLogin);
        ((TextView) customView.findViewById(R.id.txt_delete_button)).setText(R.string.Login);

        customView.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.log("USR", "SettingActivity,showAlertLoginDialog,,startActivity LoginActivity");

                Intent loginIntent = new Intent(SettingActivity.this, LoginActivity.class);
                startActivity(loginIntent);

                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
            }
        });

        customView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
            }
        });

        dialogBuilder.setView(customView);

        // 기존에 있는 다이얼로그 닫기
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        activeDialog = dialogBuilder.show();
    }

    @Override
    public void onDisconnected(int reason, boolean fromRemote) {
        DLog.log(logTag, "onDisconnected reason : " + reason + " client.isExitingApp() : " + networkManager.isClosing());

        if (reason == 6) {
            exitApp();
        } else {
            super.onDisconnected(reason, fromRemote);
        }

    }

    private void exitApp() {
        // Iterates a copy so the loop is not affected if finishing an activity changes the
        // tracker's list. Instances of SettingActivity are skipped because finish() below closes
        // this one.
        ArrayList<Activity> list = new ArrayList<>(ActivityTracker.getInstance().getActivities());
        for (Activity item : list) {
            if (!(item instanceof SettingActivity)) {
                item.finish();
            }
        }
        finish();
        // Ends the process, so nothing after exitApp in a caller runs.
        System.exit(0);
    }

    /**
     * Reads the languageList.json asset and copies each top-level key with its string value into a
     * new map.
     */
    private Map loadLanguageList(Context context) {
        Map languageList = new HashMap();
        try {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = assetManager.open("languageList.json");
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder buffer = new StringBuilder();
                String line;

                // Lines are joined without separators, which still parses because JSON does not
                // need the newlines.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // A JSONException here is not an IOException, so the finally block closes the
                // reader and the outer catch handles it.
                JSONObject json = new JSONObject(buffer.toString());
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    languageList.put(key, json.getString(key));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns a non-null map; after a failure it holds only the entries read so far,
        // possibly none.
        return languageList;
    }
}
