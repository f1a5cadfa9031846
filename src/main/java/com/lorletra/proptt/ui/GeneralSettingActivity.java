/*
 * Shows the general settings screen as a list of 22 rows and applies each tap to local settings,
 * the server profile or another screen. setupItems rebuilds every row from the current settings
 * and preference values, then attaches a new adapter and click handler. It runs from both onStart
 * and onResume, so values changed in a child screen appear on return. A tap is dispatched by row
 * position, so the add order in setupItems and the case numbers in the click switch must stay in
 * step. The searchable toggle shows a progress dialog and sends a profile update; onProfileUpdated
 * closes it when the reply carries the current user's id.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.GeneralSettingAdapter;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import com.lorletra.proptt.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettingActivity extends RootActivity {

    private ListView settingsList;
    /**
     * Row models in display order; each BillingItem's index is the position the click switch
     * tests, so inserting or removing a row shifts the meaning of every later case.
     */
    private ArrayList settingItems;
    private Resources resources;
    /**
     * Inflated header view holding the title text and back button; looked up again on each
     * setupItems call.
     */
    private View actionBar;
    private GeneralSettingAdapter adapter;
    /**
     * Description shown on row 3, either the LOCKON or LOCKOFF string, chosen from
     * settings.isPttOptionLock each time the rows are rebuilt.
     */
    private String lockStatus;
    /**
     * Body of the latest visibility update, replaced on every tap of row 0 before it is serialized
     * and sent.
     */
    private JSONObject profileUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; views are bound later in setupItems, which onStart and then
        // onResume both call.
        setContentView(R.layout.activity_general_setting);
    }

    /**
     * Builds the 22 rows, binds the header and list, and installs the tap handler; calling it
     * again discards the previous adapter and listener and reads all values afresh.
     */
    private void setupItems() {
        // Set on every rebuild, so the calling screen receives RESULT_OK however this screen is
        // closed.
        setResult(Activity.RESULT_OK);
        resources = getResources();
        actionBar = findViewById(R.id.general_setting_action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.GeneralSettings));
        // The back button only finishes the activity; settings are written as each row is tapped,
        // so nothing is saved on exit.
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralSettingActivity.this.finish();
            }
        });
        lockStatus  = getString(settings.isPttOptionLock()? R.string.LOCKON : R.string.LOCKOFF);
        settingItems = new ArrayList();
        // Row 0, the searchable switch, is the only row whose description is fixed explanatory
        // text.
        settingItems.add(new BillingItem(resources.getString(R.string.MakeMySelfSearchable), resources.getString(R.string.makeMySelfSearchableDescription)));
        // Rows 1, 2 and 4 to 13 carry an empty description; the toggle rows keep their on or off
        // state in the row's switch view instead.
        settingItems.add(new BillingItem(resources.getString(R.string.NotificationSetting),       "" ));
        settingItems.add(new BillingItem(resources.getString(R.string.FixVerticalMode),           "" ));
        settingItems.add(new BillingItem(resources.getString(R.string.PTTOptionLock),             lockStatus ));
        settingItems.add(new BillingItem(resources.getString(R.string.SoundSetting),             "" ));
        settingItems.add(new BillingItem(getString(R.string.UseDisconnectionSound ),              ""));
        settingItems.add(new BillingItem(getString(R.string.UsePTTSendLockSound ),                ""));
        settingItems.add(new BillingItem(getString(R.string.UsePTTReceiveLockSound),              ""));
        settingItems.add(new BillingItem(getString(R.string.UseOneToOnePTTSendLockSound ),        ""));
        settingItems.add(new BillingItem(getString(R.string.UseOneToOnePTTReceiveLockSound ),     ""));
        settingItems.add(new BillingItem(getString(R.string.UsePTTEndLockSound ),                 ""));
        settingItems.add(new BillingItem(getString(R.string.UseSOSSendSoundSetting ),             ""));
        settingItems.add(new BillingItem(getString(R.string.UseSOSSoundSetting ),                 ""));
        settingItems.add(new BillingItem(getString(R.string.UseAlertSoundSetting ),               ""));
        // Rows 14 to 21 show the currently chosen sound as their description: rows 14, 15 and 18
        // through getLockSoundLabel, rows 16 and 17 through getLockSoundName, rows 19 to 21
        // through getAlertSoundName.
        settingItems.add(new BillingItem(resources.getString(R.string.PTTSendLockSound),         prefs.getLockSoundLabel(prefs.getSendSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.PTTReceiveLockSound),      prefs.getLockSoundLabel(prefs.getReceiveSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.OneToOnePTTSendLockSound), prefs.getLockSoundName(prefs.getOneToOneSendSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.OneToOnePTTReceiveLockSound), prefs.getLockSoundName(prefs.getOneToOneReceiveSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.PTTEndLockSound),           prefs.getLockSoundLabel(prefs.getEndSoundType()) ));
        // The send and receive SOS rows read different preference fields, getSosSendSoundType and
        // getSosSoundType, each shown through the alert sound names.
        settingItems.add(new BillingItem(getString(R.string.SOSSendSoundSetting),        prefs.getAlertSoundName(prefs.getSosSendSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.SOSSoundSetting),  prefs.getAlertSoundName(prefs.getSosSoundType()) ));
        settingItems.add(new BillingItem(resources.getString(R.string.AlertSoundSetting), prefs.getAlertSoundName(prefs.getAlertSoundType()) ));

        settingsList = (ListView) findViewById(R.id.general_setting_list_View);
        // A new adapter over the freshly built list, so labels reflect values saved by the child
        // sound or lock screens.
        adapter = new GeneralSettingAdapter(this, settingItems);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentSetting;
                // Positions match the add order above; for example a tap on the sixth row arrives
                // as position 5, the disconnection sound switch.
                switch(position) {
                    // The dialog stays up until onProfileUpdated sees a reply for the current
                    // user.
                    case 0: showProgressDialog();
                        View searchView = view.findViewById(R.id.location_switch_button);
                        profileUpdate = new JSONObject();
                        // The switch's activated flag is taken as the current value; it is
                        // flipped, stored locally and sent to the server in one step.
                        if(searchView.isActivated()) {
                            searchView.setActivated(false);
                            PttPreferences.getInstance(GeneralSettingActivity.this).setSearchableMyInfo(false);
                            try {
                                // The key is sent spelled exactly as "Visable"; 0 goes with
                                // setSearchableMyInfo(false) and 1 with true.
                                profileUpdate.put("Visable", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            searchView.setActivated(true);
                            PttPreferences.getInstance(GeneralSettingActivity.this).setSearchableMyInfo(true);
                            try {
                                profileUpdate.put("Visable", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sends the one-field JSON object as a string, for example {"Visable":1}
                        // when turning searchable on.
                        networkManager.updateProfile(profileUpdate.toString());
                        break;
                    case 1:
                        // Rows 1 and 3 open other screens instead of toggling in place.
                        intentSetting = new Intent(GeneralSettingActivity.this, NotificationSettingActivity.class);
                        startActivity(intentSetting);
                        break;
                    case 2:
                        // a configured value fixes the option, so the switch is not toggled
                        if(appConfig.getFixVerticalModeConfig() != null && appConfig.getFixVerticalModeConfig() != null && !appConfig.getFixVerticalModeConfig().trim().equals(""))
                            return;
                        // Each toggle row's switch is found by the id auto_login_switch_button
                        // inside the tapped row view.
                        View fixVerticalView = view.findViewById(R.id.auto_login_switch_button);
                        // Turning the option off lets the sensor choose the orientation; turning
                        // it on stores and requests portrait, so the screen rotates at once.
                        if(fixVerticalView.isActivated()) {
                            settings.setFixVerticalMode(false);
                            getResources().getConfiguration();
                            // The rotation type is stored before it is applied, so other screens
                            // reading settings use the same value.
                            settings.setAndroidRotationType(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            fixVerticalView.setActivated(false);
                        } else {
                            settings.setFixVerticalMode(true);
                            settings.setAndroidRotationType(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            fixVerticalView.setActivated(true);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 3:
                        // When the lock is on, the confirmation screen opens first; otherwise the
                        // screen for setting the lock opens directly.
                        if (settings.isPttOptionLock()) {
                            intentSetting = new Intent(GeneralSettingActivity.this, PTTOptionLockConfirmationActivity.class);
                        } else {
                            intentSetting = new Intent(GeneralSettingActivity.this, PTTOptionLockActivity.class);
                        }
                        startActivity(intentSetting);
                        break;
                    // Position 4, the sound section row, has no case, so a tap on it does nothing.
                    case 5:
                        // Unlike the other checks, the value is not trimmed here, so a value of
                        // only spaces also locks this switch.
                        if(appConfig.getDisconnectionSoundConfig() != null && appConfig.getDisconnectionSoundConfig() != null && !appConfig.getDisconnectionSoundConfig().equals(""))

                            return;
                        View disconnectionView = view.findViewById(R.id.auto_login_switch_button);
                        if(disconnectionView.isActivated()) {
                            settings.setUseDisconnectionSound(false);
                            disconnectionView.setActivated(false);
                        } else {
                            settings.setUseDisconnectionSound(true);
                            disconnectionView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 6:
                        // Rows 6, 7 and 10 to 13 follow the same pattern: a non-blank value from
                        // appConfig fixes the option and the tap returns before touching the
                        // switch.
                        if(appConfig.getPttSendLockSoundConfig() != null && appConfig.getPttSendLockSoundConfig() != null && !appConfig.getPttSendLockSoundConfig().trim().equals(""))
                            return;
                        View pttSndLockView = view.findViewById(R.id.auto_login_switch_button);
                        if(pttSndLockView.isActivated()) {
                            // Row 6, labelled UsePTTSendLockSound, is stored through
                            // setSendsIvoiceVideoPtt.
                            settings.setSendsIvoiceVideoPtt(false);
                            pttSndLockView.setActivated(false);
                        } else {
                            settings.setSendsIvoiceVideoPtt(true);
                            pttSndLockView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 7:
                        if(appConfig.getPttReceiveLockSoundConfig() != null && appConfig.getPttReceiveLockSoundConfig() != null && !appConfig.getPttReceiveLockSoundConfig().trim().equals(""))
                            return;
                        View pttRcvLockView = view.findViewById(R.id.auto_login_switch_button);
                        if(pttRcvLockView.isActivated()) {
                            settings.setUsePttReceiveLockSound(false);
                            pttRcvLockView.setActivated(false);
                        } else {
                            settings.setUsePttReceiveLockSound(true);
                            pttRcvLockView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Rows 8 and 9 have no config check, so they can always be toggled.
                    case 8:
                        View oneToOneSndView = view.findViewById(R.id.auto_login_switch_button);
                        if(oneToOneSndView.isActivated()) {
                            // Row 8, the one-to-one send sound switch, is stored through
                            // setSendsIvoiceVideoOneToOnePtt.
                            settings.setSendsIvoiceVideoOneToOnePtt(false);
                            oneToOneSndView.setActivated(false);
                        } else {
                            settings.setSendsIvoiceVideoOneToOnePtt(true);
                            oneToOneSndView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 9:
                        View r1to1View = view.findViewById(R.id.auto_login_switch_button);
                        if(r1to1View.isActivated()) {
                            settings.setUseOneToOnePttReceiveLockSound(false);
                            r1to1View.setActivated(false);
                        } else {
                            settings.setUseOneToOnePttReceiveLockSound(true);
                            r1to1View.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 10:
                        if(appConfig.getPttEndLockSoundConfig() != null && appConfig.getPttEndLockSoundConfig() != null && !appConfig.getPttEndLockSoundConfig().trim().equals(""))
                            return;
                        View pttEndView = view.findViewById(R.id.auto_login_switch_button);
                        if(pttEndView.isActivated()) {
                            // Row 10, the PTT end sound switch, is stored through
                            // setEndIvoiceVideoPtt.
                            settings.setEndIvoiceVideoPtt(false);
                            pttEndView.setActivated(false);
                        } else {
                            settings.setEndIvoiceVideoPtt(true);
                            pttEndView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 11:
                        if(appConfig.getSosSendSoundConfig() != null && appConfig.getSosSendSoundConfig() != null && !appConfig.getSosSendSoundConfig().trim().equals(""))
                            return;
                        View sosSendView = view.findViewById(R.id.auto_login_switch_button);
                        if(sosSendView.isActivated()) {
                            settings.setUseSosSendSound(false);
                            sosSendView.setActivated(false);
                        } else {
                            settings.setUseSosSendSound(true);
                            sosSendView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 12:
                        if(appConfig.getSosSoundConfig() != null && appConfig.getSosSoundConfig() != null && !appConfig.getSosSoundConfig().trim().equals(""))
                            return;
                        View sosView = view.findViewById(R.id.auto_login_switch_button);
                        if(sosView.isActivated()) {
                            settings.setUseSosSound(false);
                            sosView.setActivated(false);
                        } else {
                            settings.setUseSosSound(true);
                            sosView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 13:
                        if(appConfig.getAlertSoundConfig() != null && appConfig.getAlertSoundConfig() != null && !appConfig.getAlertSoundConfig().trim().equals(""))
                            return;
                        View alertView = view.findViewById(R.id.auto_login_switch_button);
                        if(alertView.isActivated()) {
                            settings.setUseAlertSound(false);
                            alertView.setActivated(false);
                        } else {
                            settings.setUseAlertSound(true);
                            alertView.setActivated(true);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Rows 14 to 21 open the same sound picker with "type" equal to position minus
                    // 14; for example position 17, the one-to-one receive sound row, sends type 3.
                    case 14:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type", 0);
                        startActivity(intentSetting);
                        break;
                    case 15:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type", 1);
                        startActivity(intentSetting);
                        break;
                    case 16:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type", 2);
                        startActivity(intentSetting);
                        break;
                    case 17:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type", 3);
                        startActivity(intentSetting);
                        break;
                    case 18:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type", 4);
                        startActivity(intentSetting);
                        break;
                    case 19:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        // Types 5, 6 and 7 belong to the SOS send, SOS and alert sound rows, which
                        // display their value through getAlertSoundName.
                        intentSetting.putExtra("type",  5);
                        startActivity(intentSetting);
                        break;
                    case 20:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type",  6);
                        startActivity(intentSetting);
                        break;
                    case 21:
                        intentSetting = new Intent(GeneralSettingActivity.this, PTTSoundSettingActivity.class);
                        intentSetting.putExtra("type",  7);
                        startActivity(intentSetting);
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up values changed in a child screen such as the sound picker or
        // the lock screens.
        setupItems();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also rebuilds on start, so on a fresh launch the rows are built twice, once here and
        // once in onResume.
        setupItems();
    }

    /**
     * Reply to networkManager.updateProfile; the parent handling runs first, then the dialog check
     * is posted.
     */
    @Override
    public void onProfileUpdated(final String jsonObject) {
        super.onProfileUpdated(jsonObject);
        // Posted to the UI thread so the dialog is dismissed there whatever thread the callback
        // arrives on.
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(jsonObject);
                    // The dialog closes only when the reply's UserID equals the session user id by
                    // equals; for example a reply for another user leaves the dialog showing.
                    if(obj.get("UserID").equals(PTTRepository2.initInstance(GeneralSettingActivity.this).getSessionRepository().getUserId()))
                        GeneralSettingActivity.this.dismissProgressDialog();
                } catch (Exception e) {
                    // A parse error or a missing UserID key lands here and is only printed, so the
                    // progress dialog is not dismissed.
                    e.printStackTrace();
                }
            }
        });
    }
}
