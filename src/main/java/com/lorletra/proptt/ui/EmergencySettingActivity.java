/*
 * Builds and drives the emergency-detection settings screen: a list of BillingItem rows whose
 * clicks toggle the three start modes (now, reserved schedule, NFC), the exception window, the
 * man-down, man-movement and battery detectors, and a check time. Each change is written at once
 * through userInfo and prefs, and then an action Intent is sent to PTTService, with
 * startForegroundService on Android O and later and startService before. Time pickers store chosen
 * times in prefs as millisecond timestamps and replace the matching row. updateScheduleState
 * recomputes prefs' emergency-active flag from those times, the enabled weekdays and the exception
 * window whenever reserved start is on and a time or mode changes. The click handler and the time
 * listeners address rows by fixed position, so the order of items built in initViews must stay in
 * step with the switch cases.
 */
package com.lorletra.proptt.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import app.adapter.SettingListAdapter3;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Uses prefs, userInfo, nfcAdapter, pttManager and dialog2, which are inherited members since this
 * class does not declare them.
 */
public class EmergencySettingActivity extends RootActivity {

    private View actionBarView;
    private ListView listView;

    /**
     * Row models in display order, built in initViews and later replaced or mutated by position
     * (5, 6, 8, 9, 14, 15) from the listeners below.
     */
    private ArrayList items;
    private SettingListAdapter3 adapter;

    private Resources resources;
    /**
     * Shared by initViews and the four time listeners so every row shows times with the same
     * pattern and locale.
     */
    private SimpleDateFormat timeFormat;
    private TimePickerDialog timePickerDialog;
    /**
     * Hold the four saved times. The pickers open at their hour and minute, and the listeners
     * overwrite them with the newly chosen time.
     */
    private Calendar startCalendar, endCalendar, exceptionStartCalendar, exceptionEndCalendar;
    private View locationSwitchView;

    /**
     * Scratch values copied from a calendar just before a picker opens. The start pair is reused
     * for the exception start picker and the end pair for the exception end picker.
     */
    private int startHour, startMinute, endHour, endMinute;

    private final int delayMillis = 4000;

    /**
     * Texts for rows 5 and 6. They stay empty if loading in initViews throws before reaching them.
     */
    private String startTimeText = "";
    private String endTimeText = "";

    /**
     * Texts for rows 8 and 9, with the same empty default.
     */
    private String exceptionStartTimeText = "";
    private String exceptionEndTimeText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_setting);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initViews runs on every onStart, so the list, the adapter and all listeners are rebuilt
        // from stored values each time the screen becomes visible again.
        initViews();
    }

    /**
     * Loads the saved times, builds the rows, attaches the adapter and installs the click handler
     * that maps each row position to its action.
     */
    private void initViews() {

        resources = getResources();
        View backBtn;

        actionBarView = findViewById(R.id.emergency_setting_action_bar);
        TextView title = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        title.setText(resources.getString(R.string.EmergencyConfiguration));
        backBtn = actionBarView.findViewById(R.id.back_button);
        // Back only finishes the activity. Nothing needs saving here because every row writes its
        // change immediately.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            String mLanguage;
            Locale localeId = Locale.getDefault();

            // Both zh_CN and plain zh map to the simplified tag and zh_TW to the traditional one.
            // Any other locale, such as zh_HK, falls through to its bare language code, here "zh".
            if (localeId.equals(Locale.CHINA) || localeId.equals(Locale.CHINESE)) {
                mLanguage = "zh-Hans-CN";
            }
            else if (localeId.equals(Locale.TAIWAN)) {
                mLanguage = "zh-Hant-TW";
            }
            else {
                mLanguage = localeId.getLanguage();
            }

            String language = prefs.getStringPref("KEY_USER_LANUAGE", mLanguage); // prefer user choose language if exists
            // The single-argument Locale constructor treats a whole tag like "zh-Hans-CN" as a
            // language name, so the three tags this code knows are mapped to real locales below.
            // Any other value, e.g. "fr", is used as is.
            Locale locale = new Locale(language);
            if(language.equals("zh-Hans-CN")) {
                locale = Locale.CHINA;
            }
            else if(language.equals("zh-Hant-TW")) {
                locale = Locale.TAIWAN;
            }
            else if(language.equals("pt-BR")) {
                locale = new Locale("pt", "BR");
            }

            // "a hh:mm" puts the AM/PM marker first and uses 12-hour hours; for example, 14:05
            // formats as "PM 02:05" in an English locale.
            timeFormat = new SimpleDateFormat("a hh:mm", locale);

            startCalendar = Calendar.getInstance();
            // Each stored time is a full timestamp, but only its hour and minute appear in the
            // formatted text.
            startCalendar.setTimeInMillis(prefs.getEmergencyStartTime());
            startTimeText = timeFormat.format(startCalendar.getTime());

            endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(prefs.getEmergencyEndTime());
            endTimeText = timeFormat.format(endCalendar.getTime());

            exceptionStartCalendar = Calendar.getInstance();
            exceptionStartCalendar.setTimeInMillis(prefs.getEmergencyExceptionStartTime());
            exceptionStartTimeText = timeFormat.format(exceptionStartCalendar.getTime());

            exceptionEndCalendar = Calendar.getInstance();
            exceptionEndCalendar.setTimeInMillis(prefs.getEmergencyExceptionEndTime());
            exceptionEndTimeText = timeFormat.format(exceptionEndCalendar.getTime());
        }
        catch (Exception e) {
            // A failure is only logged. The texts not reached keep their empty defaults and the
            // rows are still built.
            e.printStackTrace();
        }

        // The click handler acts on positions 2, 3, 5 to 10 and 12 to 16. The other rows have no
        // case and only cause the final list refresh.
        items = new ArrayList<>();
        items.add(new BillingItem(getString(R.string.EmergencyDetection), ""));
        items.add(new BillingItem(getString(R.string.ButtonUseWhenScreenOffDescription2), ""));
        items.add(new BillingItem(getString(R.string.StartNow), ""));
        items.add(new BillingItem(getString(R.string.ReservedStart), ""));
        items.add(new BillingItem("", ""));
        items.add(new BillingItem(resources.getString(R.string.StartTime), startTimeText));
        items.add(new BillingItem(resources.getString(R.string.EndTime), endTimeText));
        items.add(new BillingItem(getString(R.string.ExceptionTime), ""));
        items.add(new BillingItem(resources.getString(R.string.ExceptionStartTime), exceptionStartTimeText));
        items.add(new BillingItem(resources.getString(R.string.ExceptionEndTime), exceptionEndTimeText));
        items.add(new BillingItem(getString(R.string.StartByNFC), ""));
        items.add(new BillingItem(getString(R.string.EmergencySupportServices), ""));
        items.add(new BillingItem(getString(R.string.ManDown), getString(R.string.ManDownDescription)));
        items.add(new BillingItem(getString(R.string.ManMovement), getString(R.string.ManMovementDescription)));

        // The third argument is the selected state of the two man-movement choices: the current
        // type gets 1 and the other gets 0. Cases 14 and 15 swap these states when the choice
        // changes.
        if (userInfo.getManMovementType() == PttPreferences.ManMovementType.GENERAL_SETTING) {
            items.add(new BillingItem(getString(R.string.EmergencyGeneralSettings), "", 1));
            items.add(new BillingItem(getString(R.string.DirectSetting), getString(R.string.ManDownManualSetting), 0));
        }
        else if (userInfo.getManMovementType() == PttPreferences.ManMovementType.DIRECT_SETTING) {
            items.add(new BillingItem(getString(R.string.EmergencyGeneralSettings), "", 0));
            items.add(new BillingItem(getString(R.string.DirectSetting), getString(R.string.ManDownManualSetting), 1));
        }

        // The battery row is at position 16 only when one of the two man-movement rows pair above
        // was added.
        items.add(new BillingItem(getString(R.string.BatteryDetection), getString(R.string.BatteryDetectionDescription)));

        listView = (ListView) findViewById(R.id.emergency_setting_list_View);
        adapter = new SettingListAdapter3(this, items);

        listView.setAdapter(adapter);

        // Brings the emergency-active flag up to date before the first interaction when the
        // reserved schedule is on.
        if (userInfo.isEmergencyDetectionReservedStart())
            updateScheduleState();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                View tmpView;
                View titleView;
                Intent startPTTService;

                switch (position) {

                    // Start now. Turning it off stops both kinds of detection whichever detectors
                    // are enabled. Turning it on needs at least one detector enabled.
                    case 2:
                        tmpView = view.findViewById(R.id.auto_login_switch_button);
                        if (tmpView.isActivated()) {

                            // Clearing both the start-now flag and the emergency-active flag
                            // leaves no start mode running from this row.
                            userInfo.setEmergencyDetectionStartNow(false);
                            tmpView.setActivated(false);
                            prefs.setEmergencyActive(false);

                            // stop man down detection
                            Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                            intent2.setAction("action.stop.man.down");
                            // On O and later the service is started as a foreground service, and
                            // prefs records that this path was taken. Every service start in this
                            // file follows the same split.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent2);
                                prefs.setForegroundServiceStarted(true);

                            } else {
                                startService(intent2);
                            }

                            //stop battery detection
                            Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                            intent3.setAction("action.stop.battery.detection");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent3);
                                prefs.setForegroundServiceStarted(true);

                            } else {
                                startService(intent3);
                            }

                        } else {

                            // check if at least one option is activated before activate Emergency Detection - START NOW
                            if (userInfo.isManDown() || userInfo.isManMovement() || userInfo.isBatteryDetection()) {

                                // The three start modes are exclusive: after this, start now is
                                // the only one of them that is true.
                                userInfo.setEmergencyDetectionStartNow(true);
                                userInfo.setEmergencyDetectionReservedStart(false);
                                userInfo.setEmergencyDetectionNfc(false);

                                tmpView.setActivated(true);

                                // Clears the active-NFC flag, which the stop checks in cases 3 and
                                // 10 and the start branches of the detector cases read.
                                userInfo.setActiveNfc(false);

                                // disable nfc foreground dispatch
                                if (!userInfo.isLocationNfc() && nfcAdapter != null)
                                    RootActivity.disableNfcForegroundDispatch(EmergencySettingActivity.this, nfcAdapter);

                                // Only enabled detectors are started. Man down and man movement
                                // share the start.man.down action, so one Intent covers either or
                                // both.
                                if (userInfo.isManDown() || userInfo.isManMovement()) {
                                    Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                    intent2.setAction("action.start.man.down");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent2);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        startService(intent2);
                                    }
                                }

                                if (userInfo.isBatteryDetection()) {
                                    Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                                    intent3.setAction("action.start.battery.detection");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent3);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        startService(intent3);
                                    }

                                }
                            } else {
                                // No detector is enabled, so the switch stays off and no flag
                                // changes.
                                Toast.makeText(EmergencySettingActivity.this, getResources().getString(R.string.NFCEmergencyDescription2), Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;

                    // Reserved start. Turning it off stops detection only when no NFC run is
                    // active and start now is off, so a mode that is still running keeps its
                    // detection.
                    case 3:
                        tmpView = view.findViewById(R.id.auto_login_switch_button);
                        if (tmpView.isActivated()) {

                            // The emergency-active flag is cleared together with the mode, so
                            // updateScheduleState below is skipped and the flag stays false.
                            userInfo.setEmergencyDetectionReservedStart(false);
                            prefs.setEmergencyActive(false);
                            tmpView.setActivated(false);

                            if (!userInfo.isActiveNfc() && !userInfo.isEmergencyDetectionStartNow()) {
                                // stop man down detection
                                Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                intent2.setAction("action.stop.man.down");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(intent2);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    startService(intent2);
                                }

                                //stop battery detection
                                Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                                intent3.setAction("action.stop.battery.detection");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(intent3);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    startService(intent3);
                                }

                            }

                        } else {

                            // check if at least one option is activated before activate Emergency Detection - START LATER
                            if (userInfo.isManDown() || userInfo.isManMovement() || userInfo.isBatteryDetection()) {

                                // Same exclusivity as start now: reserved becomes the only start
                                // mode, and the NFC run flag is cleared as well.
                                userInfo.setEmergencyDetectionReservedStart(true);
                                userInfo.setEmergencyDetectionStartNow(false);
                                userInfo.setEmergencyDetectionNfc(false);
                                userInfo.setActiveNfc(false);

                                // Reset here; updateScheduleState after this branch sets it again
                                // if the current time falls inside the schedule.
                                prefs.setEmergencyActive(false);

                                // stop running man down detection until the reserved start
                                if (userInfo.isManDown() || userInfo.isManMovement()) {
                                    Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                    intent2.setAction("action.stop.man.down");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent2);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        startService(intent2);
                                    }
                                }

                                //stop battery detection until the reserved start
                                if (userInfo.isBatteryDetection()) {
                                    Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                                    intent3.setAction("action.stop.battery.detection");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent3);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        startService(intent3);
                                    }
                                }

                                // The system ACTION_TIME_CHANGED constant is sent to PTTService as
                                // the action string once the switch is on.
                                tmpView.setActivated(true);
                                sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            } else {
                                Toast.makeText(EmergencySettingActivity.this, getResources().getString(R.string.NFCEmergencyDescription2), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs after both branches. After turning on, the flag is recomputed right
                        // away; after turning off, this is skipped and the flag stays false as set
                        // above.
                        if (userInfo.isEmergencyDetectionReservedStart())
                            updateScheduleState();

                        break;

                    // Opens in 12-hour mode (the last argument is false) at the saved hour and
                    // minute; the result goes to startTimeListener.
                    case 5: // Start Time, shows TimePicker

                        startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                        startMinute = startCalendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(EmergencySettingActivity.this, startTimeListener, startHour, startMinute, false);
                        timePickerDialog.show();
                        break;

                    // Same as the start picker, with the end calendar and endTimeListener.
                    case 6: // End Time, shows TimePicker

                        endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                        endMinute = endCalendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(EmergencySettingActivity.this, endTimeListener, endHour, endMinute, false);
                        timePickerDialog.show();
                        break;

                    // Exception switch. Turning it off sends the same action the exception end
                    // listener sends. Turning it on sends ACTION_TIME_CHANGED. In both cases the
                    // schedule flag is then recomputed if reserved start is on.
                    case 7: // ExceptionTime

                        tmpView = view.findViewById(R.id.auto_login_switch_button);
                        if (tmpView.isActivated()) {
                            userInfo.setEmergencyException(false);
                            tmpView.setActivated(false);
                            sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyExceptionEndSet");
                        } else {
                            userInfo.setEmergencyException(true);
                            tmpView.setActivated(true);
                            sendServiceAction(Intent.ACTION_TIME_CHANGED);
                        }

                        if (userInfo.isEmergencyDetectionReservedStart())
                            updateScheduleState();

                        break;

                    // Reuses the start scratch fields; exceptionStartTimeListener receives the
                    // result.
                    case 8: // ExceptionStartTime

                        startHour = exceptionStartCalendar.get(Calendar.HOUR_OF_DAY);
                        startMinute = exceptionStartCalendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(EmergencySettingActivity.this, exceptionStartTimeListener, startHour, startMinute, false);
                        timePickerDialog.show();
                        break;

                    // Reuses the end scratch fields; exceptionEndTimeListener receives the result.
                    case 9: // ExceptionEndTime

                        endHour = exceptionEndCalendar.get(Calendar.HOUR_OF_DAY);
                        endMinute = exceptionEndCalendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(EmergencySettingActivity.this, exceptionEndTimeListener, endHour, endMinute, false);
                        timePickerDialog.show();
                        break;

                    // NFC start. Turning it off stops detection only when an NFC run is active,
                    // start now is off and the emergency-active flag is false. Example: active NFC
                    // run, start now off, flag false, so both stop actions are sent.
                    case 10: // NFC Start Detection

                        tmpView = view.findViewById(R.id.auto_login_switch_button);

                        if (tmpView.isActivated()) {

                            userInfo.setEmergencyDetectionNfc(false);
                            tmpView.setActivated(false);

                            if (userInfo.isActiveNfc() && !userInfo.isEmergencyDetectionStartNow() && !prefs.isEmergencyActive()) {

                                // stop man down detection
                                Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                intent2.setAction("action.stop.man.down");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(intent2);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    startService(intent2);
                                }

                                //stop battery detection
                                Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                                intent3.setAction("action.stop.battery.detection");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(intent3);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    startService(intent3);
                                }
                            }

                            // The NFC run flag is cleared after the stop check above, because that
                            // check reads it.
                            userInfo.setActiveNfc(false);

                            // disable nfc foreground dispatch
                            if (!userInfo.isLocationNfc() && nfcAdapter != null)
                                RootActivity.disableNfcForegroundDispatch(EmergencySettingActivity.this, nfcAdapter);

                        } else {

                            // Returning here leaves onItemClick before notifyDataSetChanged, so
                            // this path alone skips the final list refresh.
                            if (nfcAdapter == null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.NFCNotSupport), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // With NFC switched off in the system, only the settings screen opens.
                            // The switch and all flags stay unchanged, so the user has to tap the
                            // row again after enabling NFC.
                            if (!nfcAdapter.isEnabled()) {
                                Intent intent2 = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(intent2);
                            } else {
                                if (userInfo.isManDown() || userInfo.isManMovement() || userInfo.isBatteryDetection()) {

                                    // NFC becomes the only start mode. This case clears start now,
                                    // reserved and the active flag but does not set the active-NFC
                                    // flag.
                                    userInfo.setEmergencyDetectionNfc(true);
                                    tmpView.setActivated(true);

                                    userInfo.setEmergencyDetectionReservedStart(false);
                                    userInfo.setEmergencyDetectionStartNow(false);
                                    prefs.setEmergencyActive(false);

                                    // detection stays stopped until started by NFC
                                    if (userInfo.isManDown() || userInfo.isManMovement()) {
                                        Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                        intent2.setAction("action.stop.man.down");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(intent2);
                                            prefs.setForegroundServiceStarted(true);

                                        } else {
                                            startService(intent2);
                                        }
                                    }

                                    if (userInfo.isBatteryDetection()) {
                                        Intent intent3 = new Intent(getApplicationContext(), PTTService.class);
                                        intent3.setAction("action.stop.battery.detection");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(intent3);
                                            prefs.setForegroundServiceStarted(true);

                                        } else {
                                            startService(intent3);
                                        }
                                    }

                                } else {
                                    Toast.makeText(EmergencySettingActivity.this, getResources().getString(R.string.NFCEmergencyDescription2), Toast.LENGTH_SHORT).show();
                                    // Leaves the switch before foreground dispatch is enabled, so
                                    // the row stays off.
                                    break;
                                }

                                // enable nfc foreground dispatch
                                if (!userInfo.isLocationNfc() && nfcAdapter != null)
                                    enableNfcForeground(EmergencySettingActivity.this, nfcAdapter);

                            }
                        }

                        break;
                    // Man down. Turning it off is refused while a start mode is set and detection
                    // is live, i.e. start now is on, the emergency-active flag is set or an NFC
                    // run is active.
                    case 12: // Man Down

                        locationSwitchView = view.findViewById(R.id.location_switch_button);
                        if (locationSwitchView.isActivated()) {

                            boolean anyEmergencyOptionActive = false;

                            // Example: reserved on, outside the schedule so the flag is false, no
                            // NFC run: the first clause is true but the third is false, so the
                            // detector may be turned off. With start now on, all clauses hold as
                            // long as man down or man movement is on.
                            if ((userInfo.isEmergencyDetectionStartNow() || userInfo.isEmergencyDetectionReservedStart() || userInfo.isEmergencyDetectionNfc()) && (!userInfo.isEmergencyDetectionStartNow() || userInfo.isManDown() || userInfo.isManMovement()) && (userInfo.isEmergencyDetectionStartNow() || prefs.isEmergencyActive() || userInfo.isActiveNfc()) && (userInfo.isManDown() || userInfo.isManMovement()))
                                anyEmergencyOptionActive = true;

                            if (anyEmergencyOptionActive) {
                                Toast.makeText(getApplicationContext(), getString(R.string.NFCEmergencyDescription), Toast.LENGTH_SHORT).show();
                                break;
                            }

                            // Clears the stored flag and the switch before telling the service to
                            // stop.
                            userInfo.setManDown(false);
                            locationSwitchView.setActivated(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                startPTTService.setAction("action.stop.man.down");
                                startForegroundService(startPTTService);
                                prefs.setForegroundServiceStarted(true);

                            } else {
                                Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                intent2.setAction("action.stop.man.down");
                                startService(intent2);
                            }

                        } else {

                            // The flag is saved first. A start is sent only in start-now mode or
                            // during an NFC run; in reserved mode the service is sent
                            // EmergencyStartSet instead. With no start mode set, only the flag is
                            // stored.
                            userInfo.setManDown(true);

                            // manDown Start NOW
                            if (userInfo.isEmergencyDetectionStartNow()) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                    startPTTService.setAction("action.start.man.down");
                                    startForegroundService(startPTTService);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                    intent2.setAction("action.start.man.down");
                                    startService(intent2);
                                }

                            } else if (userInfo.isEmergencyDetectionReservedStart()) {
                                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyStartSet");

                            } else if (userInfo.isActiveNfc()) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                    startPTTService.setAction("action.start.man.down");
                                    startForegroundService(startPTTService);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                    intent2.setAction("action.start.man.down");
                                    startService(intent2);
                                }
                            }
                        }

                        break;

                    // Man movement. It uses the same refusal test as man down, and its flag is
                    // also mirrored to pttManager in both directions.
                    case 13: // Man Movement

                        locationSwitchView = view.findViewById(R.id.location_switch_button);
                        if (locationSwitchView.isActivated()) {

                            boolean anyEmergencyOptionActive = false;

                            if ((userInfo.isEmergencyDetectionStartNow() || userInfo.isEmergencyDetectionReservedStart() || userInfo.isEmergencyDetectionNfc()) && (!userInfo.isEmergencyDetectionStartNow() || userInfo.isManDown() || userInfo.isManMovement()) && (userInfo.isEmergencyDetectionStartNow() || prefs.isEmergencyActive() || userInfo.isActiveNfc()) && (userInfo.isManDown() || userInfo.isManMovement()))
                                anyEmergencyOptionActive = true;

                            if (anyEmergencyOptionActive) {
                                Toast.makeText(getApplicationContext(), getString(R.string.NFCEmergencyDescription), Toast.LENGTH_SHORT).show();
                                break;
                            }

                            // Cleared in both userInfo and pttManager so the two stay in step.
                            userInfo.setManMovement(false);
                            pttManager.setManMovement(false);
                            locationSwitchView.setActivated(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                startPTTService.setAction("action.stop.man.down");
                                startForegroundService(startPTTService);
                                prefs.setForegroundServiceStarted(true);

                            } else {
                                Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                intent2.setAction("action.stop.man.down");
                                startService(intent2);
                            }

                        } else {
                            // man movement is not available in vibrate or silent ringer mode
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                Toast.makeText(getApplicationContext(), getString(R.string.NoManDownAvailable), Toast.LENGTH_SHORT).show();
                                // Leaves the case with the switch off and both flags unchanged.
                                break;
                            } else {
                                // Turned on in both stores before the start-mode branches below,
                                // which mirror the man-down case.
                                userInfo.setManMovement(true);
                                pttManager.setManMovement(true);

                                // manMovement Start now
                                if (userInfo.isEmergencyDetectionStartNow()) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                        startPTTService.setAction("action.start.man.down");
                                        startForegroundService(startPTTService);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                        intent2.setAction("action.start.man.down");
                                        startService(intent2);
                                    }

                                } else if (userInfo.isEmergencyDetectionReservedStart()) {
                                    sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyStartSet");

                                } else if (userInfo.isActiveNfc()) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                        startPTTService.setAction("action.start.man.down");
                                        startForegroundService(startPTTService);
                                        prefs.setForegroundServiceStarted(true);

                                    } else {
                                        Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                        intent2.setAction("action.start.man.down");
                                        startService(intent2);
                                    }
                                }
                            }
                        }

                        break;

                    // General setting. The state fields of rows 14 and 15 are swapped so row 14 is
                    // the chosen one, and the type is stored immediately with no dialog.
                    case 14: // General setting

                        ((BillingItem) items.get(14)).setState(1);
                        ((BillingItem) items.get(15)).setState(0);
                        userInfo.setManMovementType(PttPreferences.ManMovementType.GENERAL_SETTING);

                        // The radio view is flipped, not set, and the title then copies the
                        // radio's new activated state.
                        tmpView = view.findViewById(R.id.ptt_setting_radio);
                        if (tmpView.isActivated()) {
                            tmpView.setActivated(false);
                        } else {
                            tmpView.setActivated(true);
                        }

                        titleView = view.findViewById(R.id.ptt_setting_title);
                        if (tmpView.isActivated()) {
                            titleView.setActivated(true);
                        } else {
                            titleView.setActivated(false);
                        }

                        break;

                    // Direct setting. Opens a dialog for the check time in seconds. The type
                    // changes to DIRECT_SETTING only through Save. Cancel leaves both the type and
                    // the time as they were.
                    case 15: // Direct setting, check time dialog

                        tmpView = view.findViewById(R.id.ptt_setting_radio2);

                        AlertDialog.Builder builder = new AlertDialog.Builder(EmergencySettingActivity.this);
                        final View dialogView = getLayoutInflater().inflate(R.layout.custom_storage_capacity_dialog, null, false);

                        TextView settingStorageTxtV = (TextView) dialogView.findViewById(R.id.setting_storage);
                        TextView commentTxtV = (TextView) dialogView.findViewById(R.id.txt_comment);
                        TextView unitTxtV = (TextView) dialogView.findViewById(R.id.unit);

                        final EditText storageCapacityInput = (EditText) dialogView.findViewById(R.id.storage_capacity_input);
                        final TextView storageSaveTxtV = (TextView) dialogView.findViewById(R.id.storage_capacity_save);
                        View storageCancelTxtV = dialogView.findViewById(R.id.storage_capacity_cancel);

                        settingStorageTxtV.setText(getString(R.string.ConfigurationCheckTime));
                        commentTxtV.setText(getString(R.string.ConfigurationCheckTimeDescription));
                        unitTxtV.setText(getString(R.string.seconds));

                        // Only a stored value of 30 or more is prefilled; a smaller stored value
                        // leaves the field empty.
                        if (userInfo.getEmergencyCheckTime() >= 30) {
                            // show the previously saved check time
                            storageCapacityInput.append(Integer.toString(userInfo.getEmergencyCheckTime()));
                        }

                        // The starting enabled state of Save matches the prefill; the text watcher
                        // keeps it current while typing.
                        if (userInfo.getEmergencyCheckTime() >= 30) {
                            storageSaveTxtV.setEnabled(true);
                        } else {
                            storageSaveTxtV.setEnabled(false);
                        }

                        // The keyboard action stores a valid time but, unlike Save, does not
                        // switch the type to direct setting or refresh the list.
                        storageCapacityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Toggles the soft keyboard, closing the one forced open when the
                                // dialog was shown.
                                input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                // An empty field is read as 0, so pressing the keyboard action
                                // without text saves nothing but still closes the dialog.
                                // Text too long for an int saves nothing either.
                                int timecheck = 0;
                                try {
                                    if (!storageCapacityInput.getText().toString().isEmpty())
                                        timecheck = Integer.parseInt(storageCapacityInput.getText().toString());
                                } catch (NumberFormatException e) {
                                    timecheck = 0;
                                }

                                // Example: "45" stores 45 and "29" stores nothing. The dialog is
                                // dismissed either way.
                                if (timecheck >= 30) {

                                    userInfo.setEmergencyCheckTime(Integer.parseInt(storageCapacityInput.getText().toString()));
                                }

                                if (EmergencySettingActivity.this.dialog2 != null)
                                    EmergencySettingActivity.this.dialog2.dismiss();

                                return true;
                            }
                        });

                        storageCapacityInput.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Save is enabled only for values of 30 or more. Text too long for
                                // an int leaves it disabled.
                                boolean enable = false;
                                try {
                                    enable = s.length() != 0 && Integer.parseInt(s.toString()) >= 30;
                                } catch (NumberFormatException e) {
                                    enable = false;
                                }
                                if (enable) {
                                    storageSaveTxtV.setEnabled(true);
                                } else {
                                    storageSaveTxtV.setEnabled(false);
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                // Before each edit, Save reflects the stored time; for example, a
                                // stored 60 enables it. onTextChanged then sets it again from the
                                // new text.
                                if (Integer.parseInt(Integer.toString(userInfo.getEmergencyCheckTime())) >= 30) {
                                    storageSaveTxtV.setEnabled(true);
                                } else {
                                    storageSaveTxtV.setEnabled(false);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        // A disabled view does not deliver clicks, and Save is enabled only when
                        // the text parses to 30 or more, or when the stored value is at least 30
                        // and the field is untouched. Either way parseInt gets a number.
                        storageSaveTxtV.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                userInfo.setEmergencyCheckTime(Integer.parseInt(storageCapacityInput.getText().toString()));

                                v.setActivated(true);

                                ((BillingItem) items.get(14)).setState(0);
                                ((BillingItem) items.get(15)).setState(1);
                                userInfo.setManMovementType(PttPreferences.ManMovementType.DIRECT_SETTING);

                                if (EmergencySettingActivity.this.dialog2 != null)
                                    EmergencySettingActivity.this.dialog2.dismiss();

                                // Needed because this runs later than onItemClick's own refresh at
                                // the end of the handler.
                                adapter.notifyDataSetChanged();
                            }
                        });

                        storageCancelTxtV.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                if (EmergencySettingActivity.this.dialog2 != null)
                                    EmergencySettingActivity.this.dialog2.dismiss();
                            }
                        });

                        builder.setView(dialogView);

                        // Any dialog still held in dialog2 is closed first so only one is open.
                        // The new dialog is stored in dialog2, which is what the listeners above
                        // dismiss.
                        if (EmergencySettingActivity.this.dialog2 != null)
                            EmergencySettingActivity.this.dialog2.dismiss();
                        EmergencySettingActivity.this.dialog2 = builder.show();

                        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open for the number field as the dialog
                        // appears.
                        input.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                        // The title copies the radio's activated state, which this case does not
                        // change.
                        titleView = view.findViewById(R.id.ptt_setting_title2);
                        if (tmpView.isActivated()) {
                            titleView.setActivated(true);
                        } else {
                            titleView.setActivated(false);
                        }

                        break;

                    // Battery detection. It uses the same refusal test as man down, but checks
                    // only the battery flag, so the man detectors do not block it.
                    case 16: // Battery Detection Check

                        locationSwitchView = view.findViewById(R.id.location_switch_button);
                        if (locationSwitchView.isActivated()) {

                            boolean anyEmergencyOptionActive = false;

                            if ((userInfo.isEmergencyDetectionStartNow() || userInfo.isEmergencyDetectionReservedStart() || userInfo.isEmergencyDetectionNfc()) && (!userInfo.isEmergencyDetectionStartNow() || userInfo.isBatteryDetection()) && (userInfo.isEmergencyDetectionStartNow() || prefs.isEmergencyActive() || userInfo.isActiveNfc()) && (userInfo.isBatteryDetection()))
                                anyEmergencyOptionActive = true;

                            if (anyEmergencyOptionActive) {
                                Toast.makeText(getApplicationContext(), getString(R.string.NFCEmergencyDescription), Toast.LENGTH_SHORT).show();
                                break;
                            }

                            // Clears the flag and switch, then sends the battery stop action.
                            userInfo.setBatteryDetection(false);
                            locationSwitchView.setActivated(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                startPTTService.setAction("action.stop.battery.detection");
                                startForegroundService(startPTTService);
                                prefs.setForegroundServiceStarted(true);

                            } else {
                                startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                startPTTService.setAction("action.stop.battery.detection");
                                startService(startPTTService);
                            }

                        } else {
                            // As with man down, with no start mode set only the flag is stored.
                            userInfo.setBatteryDetection(true);
                            if (userInfo.isEmergencyDetectionStartNow()) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                    startPTTService.setAction("action.start.battery.detection");
                                    startForegroundService(startPTTService);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    Intent intent2 = new Intent(getApplicationContext(), PTTService.class);
                                    intent2.setAction("action.start.battery.detection");
                                    startService(intent2);
                                }

                            } else if (userInfo.isEmergencyDetectionReservedStart()) {
                                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyStartSet");
                            } else if (userInfo.isActiveNfc()) {  // start battery detection for NFC mode

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                    startPTTService.setAction("action.start.battery.detection");
                                    startForegroundService(startPTTService);
                                    prefs.setForegroundServiceStarted(true);

                                } else {
                                    startPTTService = new Intent(getApplicationContext(), PTTService.class);
                                    startPTTService.setAction("action.start.battery.detection");
                                    startService(startPTTService);
                                }
                            }
                        }

                        break;

                }

                // Redraws the rows after every case, including those that refuse a change with
                // break. Only the early return in the NFC case skips this.
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Builds the start timestamp from the current date with the picked hour and minute, seconds
     * set to zero; milliseconds keep the current clock's value.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            try {
                startCalendar.setTime(new Date());

                // Example: picking 22:30 while it is 09:00 moves the date back one day, so
                // yesterday 22:30 is stored. Picking 22:30 at 15:00 stores today 22:30.
                if (hour >= 12) { // we have selected PM

                    int amCheck = startCalendar.get(Calendar.AM_PM);
                    if (amCheck == Calendar.AM) {  // we have AM selected on clock
                        startCalendar.add(Calendar.DATE, -1);
                    }
                }

                startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                startCalendar.set(Calendar.MINUTE, min);
                startCalendar.set(Calendar.SECOND, 0);

                // Only the hour and minute of this timestamp are used by updateScheduleState,
                // which rebuilds them on the current date.
                prefs.setEmergencyStartTime(startCalendar.getTimeInMillis());

                String timeText = timeFormat.format(startCalendar.getTime());
                // A new BillingItem replaces row 5 so the list shows the new time. startTimeText
                // is not updated.
                items.set(5, new BillingItem(resources.getString(R.string.StartTime), timeText));

                // The active flag is recomputed with the new time before the adapter refresh and
                // before EmergencyStartSet reaches the service.
                if (userInfo.isEmergencyDetectionReservedStart())
                    updateScheduleState();

                adapter.notifyDataSetChanged();
                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyStartSet");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the end timestamp like the start listener, but can move forward a day instead of
     * back.
     */
    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            try {
                endCalendar.setTime(new Date());

                // Example: picking 06:00 while it is 20:00 stores tomorrow 06:00. Picking 06:00 at
                // 04:00, or 23:00 at any time, keeps today's date.
                if (hour < 12) { // we have selected AM

                    int amCheck = endCalendar.get(Calendar.AM_PM);
                    if (amCheck == Calendar.PM) {  // we have PM selected on clock for end of service
                        endCalendar.add(Calendar.DATE, 1);
                    }
                }

                endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                endCalendar.set(Calendar.MINUTE, min);
                endCalendar.set(Calendar.SECOND, 0);

                prefs.setEmergencyEndTime(endCalendar.getTimeInMillis());

                String timeText = timeFormat.format(endCalendar.getTime());
                // Replaces row 6 with the new text; endTimeText is not updated.
                items.set(6, new BillingItem(resources.getString(R.string.EndTime), timeText));

                if (userInfo.isEmergencyDetectionReservedStart())
                    updateScheduleState();

                adapter.notifyDataSetChanged();
                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyEndSet");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same day-shift rule as the start listener, applied to the exception start; the result
     * replaces row 8.
     */
    private TimePickerDialog.OnTimeSetListener exceptionStartTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            try {
                exceptionStartCalendar.setTime(new Date());

                // Example: picking 13:00 while it is 08:00 stores yesterday 13:00.
                if (hour >= 12) { // we have selected PM

                    int amCheck = exceptionStartCalendar.get(Calendar.AM_PM);
                    if (amCheck == Calendar.AM) {  // we have AM selected on clock
                        exceptionStartCalendar.add(Calendar.DATE, -1);
                    }
                }

                exceptionStartCalendar.set(Calendar.HOUR_OF_DAY, hour);
                exceptionStartCalendar.set(Calendar.MINUTE, min);
                exceptionStartCalendar.set(Calendar.SECOND, 0);

                prefs.setEmergencyExceptionStartTime(exceptionStartCalendar.getTimeInMillis());

                String timeText = timeFormat.format(exceptionStartCalendar.getTime());
                items.set(8, new BillingItem(resources.getString(R.string.ExceptionStartTime), timeText));

                if (userInfo.isEmergencyDetectionReservedStart())
                    updateScheduleState();

                adapter.notifyDataSetChanged();
                // Sends the exception start action after the list refresh, as the other listeners
                // do.
                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyExceptionStartSet");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Same day-shift rule as the end listener, applied to the exception end; the result replaces
     * row 9.
     */
    private TimePickerDialog.OnTimeSetListener exceptionEndTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int min) {
            try {
                exceptionEndCalendar.setTime(new Date());

                // Example: picking 07:00 while it is 18:00 stores tomorrow 07:00.
                if (hour < 12) { // we have selected AM

                    int amCheck = exceptionEndCalendar.get(Calendar.AM_PM);
                    if (amCheck == Calendar.PM) {  // we have PM selected on clock for end of service
                        exceptionEndCalendar.add(Calendar.DATE, 1);
                    }
                }

                exceptionEndCalendar.set(Calendar.HOUR_OF_DAY, hour);
                exceptionEndCalendar.set(Calendar.MINUTE, min);
                exceptionEndCalendar.set(Calendar.SECOND, 0);

                prefs.setEmergencyExceptionEndTime(exceptionEndCalendar.getTimeInMillis());

                String timeText = timeFormat.format(exceptionEndCalendar.getTime());
                items.set(9, new BillingItem(resources.getString(R.string.ExceptionEndTime), timeText));

                if (userInfo.isEmergencyDetectionReservedStart())
                    updateScheduleState();

                adapter.notifyDataSetChanged();
                sendServiceAction("com.lorletra.proptt.service.PTTService.EmergencyExceptionEndSet");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Delivers an action string to PTTService with the same version split as the inline starts. It
     * carries both the service's own action names and the system ACTION_TIME_CHANGED constant.
     */
    public void sendServiceAction(String action) {

        Intent startPTTService = new Intent(this, PTTService.class);
        startPTTService.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startPTTService);
            prefs.setForegroundServiceStarted(true);

        } else {
            startService(startPTTService);
        }
    }

    /**
     * Sets prefs' emergency-active flag: true only when now is inside the start–end range, today's
     * weekday is enabled and, if the exception is on, now is outside the exception range;
     * otherwise false.
     */
    public void updateScheduleState() {
        try {
            // mark whether the reserved emergency schedule is active right now:
            // inside the start-end range, on an enabled day and outside the exception range

            long justNow = System.currentTimeMillis();
            // These hold the saved timestamps so their hour and minute can be read in the default
            // time zone and copied onto today's date.
            Calendar tmpCal0 = Calendar.getInstance(), tmpCal1 = Calendar.getInstance(), tmpCal2 = Calendar.getInstance(), tmpCal3 = Calendar.getInstance();

            Calendar strtDate = Calendar.getInstance(), endDate = Calendar.getInstance();
            Calendar startToday = Calendar.getInstance();
            Calendar exceptEnd = Calendar.getInstance(), exceptStrt = Calendar.getInstance();

            // must start with today's date but different times for start-end-exception times
            strtDate.setTimeInMillis(justNow);
            startToday.setTimeInMillis(justNow);
            endDate.setTimeInMillis(justNow);
            exceptStrt.setTimeInMillis(justNow);
            exceptEnd.setTimeInMillis(justNow);

            // RETRIEVE the user selected start-end and exception start-end times
            tmpCal0.setTimeInMillis(prefs.getEmergencyStartTime());
            tmpCal1.setTimeInMillis(prefs.getEmergencyEndTime());
            tmpCal2.setTimeInMillis(prefs.getEmergencyExceptionStartTime());
            tmpCal3.setTimeInMillis(prefs.getEmergencyExceptionEndTime());

            // today's date with the selected hour and minute, 0 seconds
            strtDate.set(Calendar.HOUR_OF_DAY, tmpCal0.get(Calendar.HOUR_OF_DAY));
            strtDate.set(Calendar.MINUTE, tmpCal0.get(Calendar.MINUTE));
            strtDate.set(Calendar.SECOND, 0);

            startToday.set(Calendar.HOUR_OF_DAY, tmpCal0.get(Calendar.HOUR_OF_DAY));
            startToday.set(Calendar.MINUTE, tmpCal0.get(Calendar.MINUTE));
            startToday.set(Calendar.SECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, tmpCal1.get(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, tmpCal1.get(Calendar.MINUTE));
            endDate.set(Calendar.SECOND, 0);

            exceptStrt.set(Calendar.HOUR_OF_DAY, tmpCal2.get(Calendar.HOUR_OF_DAY));
            exceptStrt.set(Calendar.MINUTE, tmpCal2.get(Calendar.MINUTE));
            exceptStrt.set(Calendar.SECOND, 0);

            exceptEnd.set(Calendar.HOUR_OF_DAY, tmpCal3.get(Calendar.HOUR_OF_DAY));
            exceptEnd.set(Calendar.MINUTE, tmpCal3.get(Calendar.MINUTE));
            exceptEnd.set(Calendar.SECOND, 0);

            // start cycle is 'tomorrow' if start time is less than today right now
            if (strtDate.getTimeInMillis() <= justNow) {
                strtDate.add(Calendar.DATE, 1);  // add one day to current start time
            }
            // current time inside the start / end time range (the range may wrap past midnight)
            if (( justNow < endDate.getTimeInMillis() && justNow >= startToday.getTimeInMillis() ) || ( justNow < endDate.getTimeInMillis() && (justNow < startToday.getTimeInMillis() && startToday.getTimeInMillis() > endDate.getTimeInMillis()) ) || (justNow > endDate.getTimeInMillis() && (justNow >= startToday.getTimeInMillis() && startToday.getTimeInMillis() > endDate.getTimeInMillis()) )
                ) {
                // still have to check the day of week and the exception time range
                boolean yDay = false;
                // The weekday is the current day. At 03:00 inside a 22:00–06:00 range, the new
                // day's setting decides, not the day the range began.
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        if (userInfo.isSunday()) yDay = true;
                        break;
                    case Calendar.MONDAY:
                        if (userInfo.isMonday()) yDay = true;
                        break;
                    case Calendar.TUESDAY:
                        if (userInfo.isTuesday()) yDay = true;
                        break;
                    case Calendar.WEDNESDAY:
                        if (userInfo.isWednesday()) yDay = true;
                        break;
                    case Calendar.THURSDAY:
                        if (userInfo.isThursday()) yDay = true;
                        break;
                    case Calendar.FRIDAY:
                        if (userInfo.isFriday()) yDay = true;
                        break;
                    case Calendar.SATURDAY:
                        if (userInfo.isSaturday()) yDay = true;
                        break;
                }

                // Inside the exception window the flag is false whatever the weekday. The window
                // uses the same three clauses, so it can also wrap past midnight.
                if (userInfo.isEmergencyException()) {
                    // exception daily start and end times set, need to evaluate
                    if (( justNow < exceptEnd.getTimeInMillis() && justNow >= exceptStrt.getTimeInMillis() ) || ( justNow < exceptEnd.getTimeInMillis() && (justNow < exceptStrt.getTimeInMillis() && exceptStrt.getTimeInMillis() > exceptEnd.getTimeInMillis()) ) || (justNow > exceptEnd.getTimeInMillis() && (justNow >= exceptStrt.getTimeInMillis() && exceptStrt.getTimeInMillis() > exceptEnd.getTimeInMillis()) )) {
                        prefs.setEmergencyActive(false);
                    } else {
                        if (yDay) prefs.setEmergencyActive(true);
                        else prefs.setEmergencyActive(false);
                    }
                } else {
                    if (yDay) prefs.setEmergencyActive(true);
                    else prefs.setEmergencyActive(false);
                }

            } else {  // outside the start / end time range
                // Outside the range the weekday and exception settings are not consulted.
                prefs.setEmergencyActive(false);
            }
        } catch (Exception e) {
            // Errors are only logged; the flag then keeps whatever value it had.
            e.printStackTrace();
        }

    }

}
