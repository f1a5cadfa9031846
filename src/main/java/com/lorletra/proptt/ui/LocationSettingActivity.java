/*
 * Shows the location settings screen as a list of rows built from stored preferences by
 * setupListItems, which runs again on every onStart. A single item-click listener maps each row
 * position to an action. The actions are toggling location sharing behind permission and provider
 * checks, picking sensitivity and transfer-cycle radio rows, toggling NFC and external-device
 * support, and choosing beacon or Wi-Fi AP scanning. Each choice is written to userInfo and passed
 * on to pttManager, networkManager or PTTService. The 30 s and 15 s cycles run on a one-shot
 * AlarmManager alarm, which scheduleLocationAlarm and cancelLocationAlarm match through equal
 * PendingIntents. Turning sharing on passes through a confirmation dialog or the system location
 * settings, whose result comes back to onActivityResult with request code 4000.
 */
package com.lorletra.proptt.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ParseException;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;
import java.util.Comparator;

import androidx.core.app.ActivityCompat;

import app.adapter.LocationSettingAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reads and writes userInfo, prefs, pttManager, networkManager, sessionManager, nfcAdapter,
 * dialogBuilder, dialog2 and logTag, none of which this class declares; the click handlers and
 * dialogs use them directly.
 */
public class LocationSettingActivity extends RootActivity {
    private View actionBarView;
    /**
     * Holds the location-sharing switch view of row 0 (row 19 also assigns it). onActivityResult
     * and the OK button of showLocationOnDialog activate it later, so a row-0 tap must have set it
     * before either runs.
     */
    private View switchButton;
    /**
     * Fetched again from the system in every cancel or schedule call, so it is never read before
     * one of those assigns it.
     */
    private AlarmManager alarmManager;
    private ListView listView;
    private LocationSettingAdapter adapter;
    private Resources resources;
    /**
     * Holds only BillingItem rows. The click listener reaches them by fixed index (3 to 5, 8 to
     * 10, 15 and 16), so the order built in setupListItems must match those positions.
     */
    private ArrayList items;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code for the system location settings screen opened by showLocationRequiredDialog;
     * onActivityResult acts only on this code.
     */
    private final int locationRequestCode = 4000;
    /**
     * Written by the scroll listener and read through isScrolledToBottom; it stays false until the
     * first scroll state change.
     */
    private boolean scrolledToBottom = false;

    /**
     * Broadcasts with action beacon or wifiAP only redraw the existing rows; the row list is not
     * rebuilt. Any other action is logged and ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.log(logTag, "mMessageReceiver action : " + action);
            if(action.equals("beacon") || action.equals("wifiAP")) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_setting);
        // Registered in onCreate and removed in onDestroy, so the receiver stays active for the
        // whole life of the activity, including while it is stopped.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("wifiAP");
        filter.addAction("beacon");
        registerReceiver(messageReceiver, filter);
        // The Wi-Fi service comes from the application context. The Bluetooth adapter is null on
        // devices without Bluetooth, which is why every use below checks it first.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The receiver was registered on this context in onCreate
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStart() {
        // Rows are rebuilt on each start so they reflect the current stored preferences; each call
        // creates a new row list, adapter and set of listeners.
        super.onStart();
        setupListItems();
    }

    /** Rebuilds the rows once location permission is granted (RootActivity calls it). */
    public void refreshLocation() {
        setupListItems();
    }

    /**
     * Builds the rows in a fixed order, starts the side effects the stored preferences ask for,
     * and attaches the list's click and scroll listeners. Row positions: 0 share location; 1 and 2
     * sensitivity heading and text; 3 to 5 high, medium, low; 6 and 7 cycle heading and text; 8 to
     * 10 basics, 30 s, 15 s; 11 NFC heading; 12 NFC toggle; 13 external heading; 14 external
     * toggle; 15 beacon; 16 Wi-Fi AP; 17 device list; 18 channel map; 19 user info popup.
     */
    private void setupListItems() {
        resources = getResources();

        actionBarView = findViewById(R.id.location_setting_action_bar);

        TextView barTitle = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        barTitle.setText(resources.getString(R.string.LocationSetting));
        // The back button only finishes the activity; no save step is needed, because every choice
        // below is stored when its row is tapped.
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Constructor forms as used here: one string makes a heading or text row, a second string
        // adds a description, and a third int gives the radio state, 1 for the chosen option and 0
        // for the others.
        items = new ArrayList();
        items.add(new BillingItem(getString(R.string.ShareMyLocation),getString(R.string.ShareMyLocationDescription)));
        items.add(new BillingItem(getString(R.string.LocationSensitivity)));
        items.add(new BillingItem(getString(R.string.LocationSensitivityDescription)));

        // Exactly one branch adds the three sensitivity rows. If the stored value matches none of
        // the three compared, no rows are added and every later position moves up by three, so the
        // listener's fixed indices hold only for HIGH, MEDIUM and LOW.
        if(userInfo.getLocationSensitivity() == PttPreferences.LocationSensitivity.HIGH) {
            items.add(new BillingItem(getString(R.string.HighQuality)+" - "+getString(R.string.LocationSensitivityHigh),"",1));
            items.add(new BillingItem(getString(R.string.MediumQuality)+" - "+getString(R.string.LocationSensitivityNormal),"",0));
            items.add(new BillingItem(getString(R.string.LowQuality)+" - "+getString(R.string.LocationSensitivityLow),"",0));
        } else if(userInfo.getLocationSensitivity() == PttPreferences.LocationSensitivity.MEDIUM) {
            items.add(new BillingItem(getString(R.string.HighQuality)+" - "+getString(R.string.LocationSensitivityHigh),"",0));
            items.add(new BillingItem(getString(R.string.MediumQuality)+" - "+getString(R.string.LocationSensitivityNormal),"",1));
            items.add(new BillingItem(getString(R.string.LowQuality)+" - "+getString(R.string.LocationSensitivityLow),"",0));
        } else if(userInfo.getLocationSensitivity() == PttPreferences.LocationSensitivity.LOW) {
            items.add(new BillingItem(getString(R.string.HighQuality)+" - "+getString(R.string.LocationSensitivityHigh),"",0));
            items.add(new BillingItem(getString(R.string.MediumQuality)+" - "+getString(R.string.LocationSensitivityNormal),"",0));
            items.add(new BillingItem(getString(R.string.LowQuality)+" - "+getString(R.string.LocationSensitivityLow),"",1));
        }

        items.add(new BillingItem(getString(R.string.LocationTransferCycle)));
        items.add(new BillingItem(getString(R.string.LocationTransferCycleDescription)));

        // Same pattern for the transfer cycle: a stored Thirty, for example, gives states 0, 1 and
        // 0 for rows 8, 9 and 10.
        if(userInfo.getLocationTransferCycle() == PttPreferences.LocationTransferCycle.Basics) {
            items.add(new BillingItem(getString(R.string.SystemBasics),"",1));
            items.add(new BillingItem(getString(R.string.ThirtySeconds),"",0));
            items.add(new BillingItem(getString(R.string.FifteenSeconds),"",0));
        } else if(userInfo.getLocationTransferCycle() == PttPreferences.LocationTransferCycle.Thirty) {
            items.add(new BillingItem(getString(R.string.SystemBasics),"",0));
            items.add(new BillingItem(getString(R.string.ThirtySeconds),"",1));
            items.add(new BillingItem(getString(R.string.FifteenSeconds),"",0));
        } else if(userInfo.getLocationTransferCycle() == PttPreferences.LocationTransferCycle.Fifteen) {
            items.add(new BillingItem(getString(R.string.SystemBasics),"",0));
            items.add(new BillingItem(getString(R.string.ThirtySeconds),"",0));
            items.add(new BillingItem(getString(R.string.FifteenSeconds),"",1));
        }

        items.add(new BillingItem(getString(R.string.NFCInterlocking)));
        items.add(new BillingItem(getString(R.string.NFCLocationSupport),getString(R.string.ButtonUseWhenScreenOffDescription2)));

        items.add(new BillingItem(getString(R.string.ExternalDeviceInterlocking)));
        items.add(new BillingItem(getString(R.string.LocationSupportExternalDevices) + " - Beta",getString(R.string.ExternalDeviceDescription)));

        // The radio states here depend only on isWifiApSupport: false marks beacon row 15, and
        // true marks Wi-Fi AP row 16.
        if(!userInfo.isWifiApSupport()) {
            items.add(new BillingItem(getString(R.string.BeaconSupport),"",1));
            items.add(new BillingItem(getString(R.string.WifiAPSupport),"",0));
            items.add(new BillingItem(getString(R.string.ListOfExternalDevices)));
        } else {
            items.add(new BillingItem(getString(R.string.BeaconSupport),"",0));
            items.add(new BillingItem(getString(R.string.WifiAPSupport),"",1));
            items.add(new BillingItem(getString(R.string.ListOfExternalDevices)));
        }

        items.add(new BillingItem(getString(R.string.ChannelMapConfiguration)));
        items.add(new BillingItem(getString(R.string.UserInfoPopupSupport),getString(R.string.UserInfoPopupSupportDescription)));

        // Resumes the Wi-Fi AP search each time the screen is built with Wi-Fi AP mode on and
        // scanning available. On Android O and later the service is started as a foreground
        // service, and prefs records that it was.
        if (prefs.isScanAvailable() && userInfo.isWifiApSupport()) {
            Intent service = new Intent(this, PTTService.class);
            service.setAction("action.search.wifi.ap");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
                prefs.setForegroundServiceStarted(true);
            } else {
                startService(service);
            }
        }

        // When external devices and beacon mode are both on and the Bluetooth radio is off, the
        // system enable prompt appears each time the list is built. A null adapter skips the
        // prompt.
        if (userInfo.isExternalDeviceSupport()) {
            if(userInfo.isBeaconSupport()) {
                if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                }
            }
        }

        listView = (ListView) findViewById(R.id.location_setting_list_View);
        adapter = new LocationSettingAdapter(this, items);
        listView.setAdapter(adapter);
        // Each branch handles one row. Toggle branches update the tapped view directly and return
        // early. Radio branches fall through to notifyDataSetChanged, so every row redraws from
        // its BillingItem state. Heading and text rows (1, 2, 6, 7, 11, 13, 17, 18) reach the
        // final else and do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    // A non-blank location policy from pttManager locks the sharing switch, so
                    // taps are ignored; a null or whitespace-only policy leaves it editable.
                    if (RootActivity.pttManager.getLocationPolicy() != null ) {
                        if(!RootActivity.pttManager.getLocationPolicy().trim().equals("")) {
                            return;
                        }
                    }

                    // For row 0 the activated state of the switch view decides on or off; no
                    // BillingItem state is consulted.
                    switchButton = view.findViewById(R.id.location_switch_button);

                    // Turning off needs no permission check and takes effect at once; it also
                    // records through setSendLocationOffExperience that sharing was switched off.
                    if (switchButton.isActivated()) {
                        userInfo.setSendLocation(false);
                        RootActivity.pttManager.setSendLocation(true);
                        userInfo.setSendLocationOffExperience(true);
                        switchButton.setActivated(false);
                        networkManager.setUseLocation(false);
                    } else {

                        // On Android 11 and later, fine, coarse and background location must all
                        // be granted. A result of 0 equals PackageManager.PERMISSION_GRANTED, so
                        // any nonzero value sends one request with code 7001 and leaves the switch
                        // off for this tap.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            int checkSelfPermission = ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                            int checkSelfPermission2 = ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                            int checkSelfPermission3 = ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            if (checkSelfPermission != 0 || checkSelfPermission2 != 0 || checkSelfPermission3 != 0) {
                                String[] permission = {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                };
                                ActivityCompat.requestPermissions(LocationSettingActivity.this, permission, 7001);
                                return;
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                String[] permission = {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                };
                                ActivityCompat.requestPermissions(LocationSettingActivity.this, permission, 7001);
                                return;
                            }
                        }
                        // Permissions are in place, but the switch is not activated here. That
                        // happens only after the user confirms in a dialog or enables a provider
                        // in the system settings.
                        ensureLocationEnabled();
                    }
                    // Returning skips notifyDataSetChanged because this branch changes no
                    // BillingItem state.
                    return;
                } else if(position == 3) {
                    // Sensitivity can change only when the session key and the user location
                    // policy are both null or blank; otherwise the tap is ignored and nothing
                    // redraws. Each null test comes before its trim(), so trim() is never called
                    // on null.
                    if ((sessionManager.getSessionKey() == null || sessionManager.getSessionKey()!=null&&sessionManager.getSessionKey().trim().equals(""))  && (pttManager.getUserLocationPolicy() == null || pttManager.getUserLocationPolicy()!=null&&pttManager.getUserLocationPolicy().trim().equals(""))) {
                        ((BillingItem) items.get(3)).setState(1);
                        ((BillingItem) items.get(4)).setState(0);
                        ((BillingItem) items.get(5)).setState(0);
                        // The stored value and the value sent to networkManager pair as HIGH 0,
                        // MEDIUM 1, LOW 2.
                        userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.HIGH);
                        RootActivity.pttManager.setLocationSensitivity(true);
                        networkManager.setLocationSensitivity(0);
                        // Flips the tapped row's radio and title for immediate feedback;
                        // notifyDataSetChanged at the end then redraws all rows from the states
                        // set above.
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if(position == 4) {
                    // Same guard and steps as row 3, choosing MEDIUM with network value 1.
                    if ((sessionManager.getSessionKey() == null || sessionManager.getSessionKey()!=null&&sessionManager.getSessionKey().trim().equals("")) && (pttManager.getUserLocationPolicy() == null || pttManager.getUserLocationPolicy()!=null&&pttManager.getUserLocationPolicy().trim().equals(""))) {
                        ((BillingItem) items.get(3)).setState(0);
                        ((BillingItem) items.get(4)).setState(1);
                        ((BillingItem) items.get(5)).setState(0);
                        userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.MEDIUM);
                        RootActivity.pttManager.setLocationSensitivity(true);
                        networkManager.setLocationSensitivity(1);
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if(position == 5) {
                    // Same guard and steps as row 3, choosing LOW with network value 2.
                    if ((sessionManager.getSessionKey() == null || sessionManager.getSessionKey()!=null&&sessionManager.getSessionKey().trim().equals("")) && (pttManager.getUserLocationPolicy() == null || pttManager.getUserLocationPolicy()!=null&&pttManager.getUserLocationPolicy().trim().equals(""))) {
                        ((BillingItem) items.get(3)).setState(0);
                        ((BillingItem) items.get(4)).setState(0);
                        ((BillingItem) items.get(5)).setState(1);
                        userInfo.setLocationSensitivity(PttPreferences.LocationSensitivity.LOW);
                        RootActivity.pttManager.setLocationSensitivity(true);
                        networkManager.setLocationSensitivity(2);
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if(position == 8) {
                    // The cycle rows use a different guard: the session token and the PTT token
                    // must both be null or blank, or the tap is ignored.
                    if ((sessionManager.getSessionToken() == null || sessionManager.getSessionToken()!=null&&sessionManager.getSessionToken().trim().equals(""))  && (pttManager.getPttToken() == null || pttManager.getPttToken()!=null&&pttManager.getPttToken().trim().equals(""))) {
                        ((BillingItem) items.get(8)).setState(1);
                        ((BillingItem) items.get(9)).setState(0);
                        ((BillingItem) items.get(10)).setState(0);
                        // Basics hands sending to networkManager's automatic mode, so any pending
                        // 30 s or 15 s alarm is cancelled just below.
                        userInfo.setLocationTransferCycle(PttPreferences.LocationTransferCycle.Basics);
                        RootActivity.pttManager.setLocationTransferCycle(true);
                        networkManager.setAutoLocationSendingEnabled(true);
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        cancelLocationAlarm();
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if(position == 9) {
                    if ((sessionManager.getSessionToken() == null || sessionManager.getSessionToken()!=null&&sessionManager.getSessionToken().trim().equals(""))  && (pttManager.getPttToken() == null || pttManager.getPttToken()!=null&&pttManager.getPttToken().trim().equals(""))) {
                        ((BillingItem) items.get(8)).setState(0);
                        ((BillingItem) items.get(9)).setState(1);
                        ((BillingItem) items.get(10)).setState(0);
                        userInfo.setLocationTransferCycle(PttPreferences.LocationTransferCycle.Thirty);
                        RootActivity.pttManager.setLocationTransferCycle(true);
                        // A fixed cycle turns automatic sending off and arms the alarm.
                        // scheduleLocationAlarm(30000) fires PTTService's location-sending action
                        // about 30000 ms after the tap.
                        networkManager.setAutoLocationSendingEnabled(false);
                        scheduleLocationAlarm(30000);
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if(position == 10) {
                    if ((sessionManager.getSessionToken() == null || sessionManager.getSessionToken()!=null&&sessionManager.getSessionToken().trim().equals(""))  && (pttManager.getPttToken() == null || pttManager.getPttToken()!=null&&pttManager.getPttToken().trim().equals(""))) {
                        ((BillingItem) items.get(8)).setState(0);
                        ((BillingItem) items.get(9)).setState(0);
                        ((BillingItem) items.get(10)).setState(1);
                        userInfo.setLocationTransferCycle(PttPreferences.LocationTransferCycle.Fifteen);
                        RootActivity.pttManager.setLocationTransferCycle(true);
                        // Same as row 9, with a 15000 ms delay.
                        networkManager.setAutoLocationSendingEnabled(false);
                        scheduleLocationAlarm(15000);
                        View button = view.findViewById(R.id.ptt_setting_radio);
                        if(button.isActivated()) {
                            button.setActivated(false);
                        } else {
                            button.setActivated(true);
                        }

                        View textView = view.findViewById(R.id.ptt_setting_title);
                        if(button.isActivated()) {
                            textView.setActivated(true);
                        } else {
                            textView.setActivated(false);
                        }
                    } else {
                        return;
                    }
                } else if (position == 12) {
                    // The NFC location toggle keeps its state in the switch view and userInfo, not
                    // in a BillingItem.
                    View button = view.findViewById(R.id.location_switch_button);

                    if (button.isActivated()) {
                        userInfo.setLocationNfc(false);
                        button.setActivated(false);
                        // Turning off clears the network location manager and the stored LM value.
                        // Foreground dispatch is turned off only when emergency NFC detection is
                        // off and an adapter exists.
                        networkManager.setLocationManager(null);
                        userInfo.setLmValue("");
                        if (!userInfo.isEmergencyDetectionNfc()) {
                            if (nfcAdapter != null)
                                RootActivity.disableNfcForegroundDispatch(LocationSettingActivity.this, nfcAdapter);
                        }
                    } else {
                        // Without an NFC adapter the tap shows a toast and leaves the switch off.
                        // If NFC is disabled, the system NFC settings open and the switch also
                        // stays off, so a later tap is needed once NFC is on.
                        if (nfcAdapter == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.NFCNotSupport), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!nfcAdapter.isEnabled()) {
                            startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                        } else {
                            userInfo.setLocationNfc(true);
                            button.setActivated(true);
                            // Foreground dispatch is enabled here only when emergency NFC
                            // detection is off.
                            if (!userInfo.isEmergencyDetectionNfc()) {
                                enableNfcForeground(LocationSettingActivity.this, nfcAdapter);
                            }
                        }
                    }
                } else if (position == 14) {


                    // External-device support can change only when prefs reports scanning
                    // available; otherwise the tap is ignored.
                    if(prefs.isScanAvailable()) {
                        View button = view.findViewById(R.id.location_switch_button);

                        if (button.isActivated()) {
                            // Turning off clears external, beacon and Wi-Fi AP support together.
                            // It then sends the stop action to PTTService, as a foreground service
                            // on Android O and later.
                            userInfo.setExternalDeviceSupport(false);
                            button.setActivated(false);
                            userInfo.setBeaconSupport(false);
                            userInfo.setWifiApSupport(false);
                            Intent service = new Intent(getApplicationContext(), PTTService.class);
                            service.setAction("action.stop.beacon");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(service);
                                prefs.setForegroundServiceStarted(true);
                            } else {
                                startService(service);
                            }
                        } else {

                            // Turning on first empties the pending and recent lists held by prefs,
                            // when they exist, even if the permission request below then leaves
                            // the switch off.
                            if(prefs.getPendingList() != null) {
                                prefs.getPendingList().clear();
                            }

                            if(prefs.getRecentList() != null) {
                                prefs.getRecentList().clear();
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                    String[] permission = {
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    };
                                    // This request uses code 0, and the switch is not turned on
                                    // during this tap.
                                    ActivityCompat.requestPermissions(LocationSettingActivity.this, permission, 0);

                                } else {
                                    userInfo.setExternalDeviceSupport(true);
                                    button.setActivated(true);
                                    // Once on, message 0 is posted to the adapter's scrollHandler
                                    // after 100 ms. A Bluetooth enable prompt follows only in
                                    // beacon mode (Wi-Fi AP support off), when an adapter exists
                                    // and is off.
                                    adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                                    if(!userInfo.isWifiApSupport()) {
                                        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivity(enableBtIntent);
                                        }
                                    }
                                }
                            } else {
                                // Before Android 6, permissions are granted at install time, so
                                // the switch turns on directly with the same steps as the granted
                                // branch.
                                userInfo.setExternalDeviceSupport(true);
                                button.setActivated(true);
                                adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                                if(!userInfo.isWifiApSupport()) {
                                    if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivity(enableBtIntent);
                                    }
                                }
                            }
                        }
                    } else {
                        return;
                    }
                } else if(position == 15) {
                    ((BillingItem) items.get(15)).setState(1);
                    ((BillingItem) items.get(16)).setState(0);
                    // Row 15 is marked and beacon support set before the branch; tapping an
                    // already active radio undoes both.
                    userInfo.setBeaconSupport(true);
                    View button = view.findViewById(R.id.ptt_setting_radio);
                    if(button.isActivated()) {
                        button.setActivated(false);
                        userInfo.setBeaconSupport(false);
                        // the row draws (and stores) its state: off stays off
                        ((BillingItem) items.get(15)).setState(0);
                    } else {

                        if(prefs.getPendingList() != null) {
                            prefs.getPendingList().clear();
                        }

                        // With Bluetooth present but off, only the enable prompt is shown and the
                        // radio view is not activated on this tap.
                        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableBtIntent);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                    String[] permission = {
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    };
                                    ActivityCompat.requestPermissions(LocationSettingActivity.this, permission, 0);

                                } else {
                                    // Turning beacon on turns Wi-Fi AP off, which keeps the two
                                    // modes exclusive in userInfo.
                                    button.setActivated(true);
                                    userInfo.setBeaconSupport(true);
                                    userInfo.setWifiApSupport(false);
                                    adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                                }
                            } else {
                                button.setActivated(true);
                                userInfo.setBeaconSupport(true);
                                userInfo.setWifiApSupport(false);
                                adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                            }
                        }
                    }

                    // The row's label follows the radio's final activated state, whichever branch
                    // ran.
                    View textView = view.findViewById(R.id.auto_login_txt);
                    if(button.isActivated()) {
                        textView.setActivated(true);
                    } else {
                        textView.setActivated(false);
                    }
                } else if(position == 16) {
                    ((BillingItem) items.get(15)).setState(0);
                    ((BillingItem) items.get(16)).setState(1);
                    // Works like row 15 for Wi-Fi AP: it marks row 16 and sets support first, and
                    // tapping an active radio turns it off again.
                    userInfo.setWifiApSupport(true);
                    View button = view.findViewById(R.id.ptt_setting_radio);
                    if(button.isActivated()) {
                        button.setActivated(false);
                        userInfo.setWifiApSupport(false);
                        ((BillingItem) items.get(16)).setState(0);
                    } else {

                        // Only the recent list is cleared here; the beacon row clears the pending
                        // list instead.
                        if(prefs.getRecentList() != null) {
                            prefs.getRecentList().clear();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(LocationSettingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                String[] permission = {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                };
                                ActivityCompat.requestPermissions(LocationSettingActivity.this, permission, 0);

                            } else {
                                // Turning Wi-Fi AP on turns beacon support off.
                                button.setActivated(true);
                                userInfo.setWifiApSupport(true);
                                userInfo.setBeaconSupport(false);
                                adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                            }
                        } else {
                            button.setActivated(true);
                            userInfo.setWifiApSupport(true);
                            userInfo.setBeaconSupport(false);
                            adapter.scrollHandler.sendEmptyMessageDelayed(0, 100);
                        }

                        // userInfo was set true at the top of this branch, so the AP search also
                        // starts on a tap that only requested permission, provided scanning is
                        // available.
                        if (prefs.isScanAvailable() && userInfo.isWifiApSupport()) {
                            Intent service = new Intent(getApplicationContext(), PTTService.class);
                            service.setAction("action.search.wifi.ap");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(service);
                                prefs.setForegroundServiceStarted(true);
                            } else {
                                startService(service);
                            }
                        }
                    }

                    View textView = view.findViewById(R.id.auto_login_txt);
                    if(button.isActivated()) {
                        textView.setActivated(true);
                    } else {
                        textView.setActivated(false);
                    }

                } else if(position == 19) {
                    // Row 19 toggles the user info popup flag; like row 0 it stores its view in
                    // switchButton, and row 0 reassigns that field before using it.
                    switchButton = view.findViewById(R.id.location_switch_button);
                    if (switchButton.isActivated()) {
                        userInfo.setUseUserInfoPopup(false);
                        switchButton.setActivated(false);
                    } else {
                        userInfo.setUseUserInfoPopup(true);
                        switchButton.setActivated(true);
                    }
                    return;
                } else {
                    return;
                }

                // Reached by rows 3 to 5 and 8 to 10 when their guards pass, and by rows 12, 14,
                // 15 and 16 unless they returned early. It redraws every visible row from the
                // adapter's data.
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // canScrollVertically(1) tests downward movement, so the flag is true once the
                // list can go no further down. It is refreshed only on scroll state changes, not
                // on every scroll step.
                scrolledToBottom = !listView.canScrollVertically(1);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the location settings screen opened with code 4000 is handled; other results go
        // only to the superclass.
        if (requestCode == locationRequestCode) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // If the user comes back with both GPS and network providers still off, nothing
            // changes and sharing stays off. Otherwise sharing turns on with the same steps as the
            // confirmation dialog's OK button, including a restarted fixed cycle.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            } else {
                userInfo.setSendLocation(true);
                RootActivity.pttManager.setSendLocation(true);
                switchButton.setActivated(true);
                networkManager.setUseLocation(true);
                restartLocationCycle();
            }
        }
    }

    /**
     * One enabled provider is enough. With both off, the user is asked to open the location
     * settings; otherwise the user is asked to confirm turning sharing on.
     */
    public void ensureLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationRequiredDialog();
        } else {
            showLocationOnDialog();
        }
    }

    /**
     * Orders ScanResult objects by signal level, strongest first: levels -40 and -70 compare as
     * -1, so -40 sorts first. Any other element type makes the cast throw ClassCastException.
     */
    Comparator signalComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareLevels((ScanResult) o1, (ScanResult) o2);
        }

        public int compareLevels(ScanResult a1, ScanResult a2) {
            // descending
            return (a1.level > a2.level ? -1 : (a1.level == a2.level ? 0 : 1));
        }

    };

    /**
     * 위치가 켜져 있는 것을 알리는 다이얼로그 표시
     */
    private void showLocationOnDialog() {

        setDefaultLocale();
        // dialogBuilder and dialog2 are shared with showLocationRequiredDialog. Only one of the
        // two dialogs is open at a time, because the previous dialog2 is dismissed before the new
        // one is stored.
        dialogBuilder = new AlertDialog.Builder(this);

        // No title
        View dialogView = null;
        dialogView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView txt_title = (TextView)dialogView.findViewById(R.id.dialog_title);
        txt_title.setText(getString(R.string.LocationOnMessage));

        dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        // The layout's delete button serves as OK here, relabelled with the OK string.
        TextView txt_ok = (TextView)dialogView.findViewById(R.id.txt_delete_button);
        txt_ok.setText(getString(R.string.OK));
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming is the step that actually turns sharing on: userInfo, pttManager, the
                // row-0 switch and networkManager, then the alarm is armed again if a 30 s or 15 s
                // cycle is chosen.
                userInfo.setSendLocation(true);
                RootActivity.pttManager.setSendLocation(true);
                switchButton.setActivated(true);
                networkManager.setUseLocation(true);
                restartLocationCycle();
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogView);
        // Dismisses any dialog still open from an earlier tap before the new one replaces the
        // reference.
        if (this.dialog2 != null)
            this.dialog2.dismiss();

        dialog2 = dialogBuilder.show();
    }

    /**
     * 위치가 켜져 있는지 확인하는 다이얼로그 표시
     */
    private void showLocationRequiredDialog() {

        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);

        // No title
        View dialogView = null;
        dialogView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView txt_title = (TextView)dialogView.findViewById(R.id.dialog_title);
        // Unlike the confirmation dialog, this title is centred.
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setText(getString(R.string.LocationRequriedMessage));

        dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        TextView txt_ok = (TextView)dialogView.findViewById(R.id.txt_delete_button);
        txt_ok.setText(getString(R.string.OK));
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location settings for a result. The dialog closes at once, and
                // onActivityResult with code 4000 later checks the providers again and turns
                // sharing on if one is enabled.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationRequestCode);
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogView);
        if (this.dialog2 != null)
            this.dialog2.dismiss();

        dialog2 = dialogBuilder.show();
    }

    /**
     * Builds a PendingIntent equal to the one from scheduleLocationAlarm (same service, action and
     * request code 9003), so AlarmManager.cancel removes that alarm. If no alarm is set, the call
     * has no effect. Any exception is printed and then dropped.
     */
    public void cancelLocationAlarm() {
        try {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, PTTService.class);
            intent.setAction("action.location.sending");
            PendingIntent sender = PendingIntent.getService(this, 9003, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(sender);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the list set up by setupListItems; it is null until the first onStart.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * Gives the value from the last scroll state change, not the live position.
     */
    public boolean isScrolledToBottom() {
        return scrolledToBottom;
    }

    /** Sharing turned on again: a 30 s or 15 s cycle starts again, as picking its row starts it. */
    private void restartLocationCycle() {
        // Basics schedules nothing, Thirty arms a 30000 ms alarm, and any other value arms a 15000
        // ms alarm.
        PttPreferences.LocationTransferCycle cycle = userInfo.getLocationTransferCycle();
        if (cycle != PttPreferences.LocationTransferCycle.Basics)
            scheduleLocationAlarm(cycle == PttPreferences.LocationTransferCycle.Thirty ? 30000 : 15000);
    }

    public void scheduleLocationAlarm(int delayMillis) {
        // Cancelling first leaves at most one pending alarm from this class. The alarm fires once,
        // at the current wall-clock time plus delayMillis; 15000, for example, gives a time 15 s
        // from now.
        cancelLocationAlarm();
        Intent intent = new Intent(this, PTTService.class);
        intent.setAction("action.location.sending");
        PendingIntent sender = PendingIntent.getService(this, 9003, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device. On Android 6 and later,
            // setExactAndAllowWhileIdle also fires during Doze; Android 4.4 to 5.1 use setExact;
            // older versions use set, which is exact there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, sender);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, sender);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

}
