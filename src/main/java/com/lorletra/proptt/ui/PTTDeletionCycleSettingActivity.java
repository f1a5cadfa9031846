/*
 * Lets the user choose a deletion cycle from time-based and count-based options and applies it on
 * save. setupCycleList builds a 17-row list in which rows 1 and 11 are headers, marks the stored
 * choice, and records each tapped row in selectedIndex and selectedTitle. The save button stores
 * the index. It then either schedules an alarm to PTTService for rows that give hours or days, or
 * cancels that alarm for the other rows, and returns the row's label to the caller.
 * cancelDeletionAlarm and scheduleDeletion build matching PendingIntents, so a cancel removes an
 * earlier schedule.
 */
package com.lorletra.proptt.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import app.adapter.PushToTalkSettingAdapter;
import app.model2.BillingItem;

import java.util.ArrayList;

public class PTTDeletionCycleSettingActivity extends RootActivity {
    private Resources res;
    private View actionBar;
    private ListView listView;

    /**
     * The row index is the stored cycle value. Row 0 is automatic deletion, rows 2 to 5 are 1, 2,
     * 6 and 12 hours, rows 6 to 10 are 1, 2, 3, 5 and 7 days, and rows 12 to 16 keep the last 10,
     * 20, 50, 100 or 200 items.
     */
    private ArrayList settingItems;
    private PushToTalkSettingAdapter adapter;
    private boolean initialized = false;
    private TextView saveButton;
    private TextView selectedTitle;
    private ArrayList pendingItems = new ArrayList();

    private String cycleValue;


    private void setupCycleList() {
        res = getResources();
        actionBar = findViewById(R.id.other_setting_action_bar);
        TextView title = (TextView) actionBar.findViewById(R.id.action_bar_title);
        title.setText(res.getString(R.string.DeletionCycle));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // This is the label the caller sent; the highlighted row is restored from settings below,
        // not from this string.
        cycleValue = intent.getStringExtra("PTTDeletionCycle");

        settingItems = new ArrayList();
        settingItems.add(new BillingItem(res.getString(R.string.AutomaticDeletion), "", 0));
        settingItems.add(new BillingItem(res.getString(R.string.Hours), "", 0));
        settingItems.add(new BillingItem("1 " + res.getString(R.string.Hours), "", 0));
        settingItems.add(new BillingItem("2 " + res.getString(R.string.Hours), "", 0));
        settingItems.add(new BillingItem("6 " + res.getString(R.string.Hours), "", 0));
        settingItems.add(new BillingItem("12 " + res.getString(R.string.Hours), "", 0));
        settingItems.add(new BillingItem("1 " + res.getString(R.string.Day), "", 0));
        settingItems.add(new BillingItem("2 " + res.getString(R.string.Day), "", 0));
        settingItems.add(new BillingItem("3 " + res.getString(R.string.Day), "", 0));
        settingItems.add(new BillingItem("5 " + res.getString(R.string.Day), "", 0));
        settingItems.add(new BillingItem("7 " + res.getString(R.string.Day), "", 0));
        settingItems.add(new BillingItem(res.getString(R.string.LastCount), "", 0));
        settingItems.add(new BillingItem("10 " + res.getString(R.string.Datas), "", 0));
        settingItems.add(new BillingItem("20 " + res.getString(R.string.Datas), "", 0));
        settingItems.add(new BillingItem("50 " + res.getString(R.string.Datas), "", 0));
        settingItems.add(new BillingItem("100 " + res.getString(R.string.Datas), "", 0));
        settingItems.add(new BillingItem("200 " + res.getString(R.string.Datas), "", 0));

        adapter = new PushToTalkSettingAdapter(this, settingItems);
        listView = (ListView) findViewById(R.id.other_setting_list_view);
        listView.setAdapter(adapter);

        // The stored cycle is used directly as a list position. It must be in 0 to 16 or get
        // throws, and a stored 1 or 11 would mark a header row.
        BillingItem selectedItem = (BillingItem) settingItems.get(settings.getPttDeletionCycle());
        selectedItem.setState(1);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                // Rows 1 and 11 are section headers
                if (i == 1 || i == 11) {
                    return;
                }
                selectedTitle = (TextView) view.findViewById(R.id.ptt_setting_title);
                selectedIndex = i;

                // Save is enabled only when the tap differs from the stored choice; for example, a
                // stored 6 and a tap on row 6 disables it.
                if (settings.getPttDeletionCycle() == i) {
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                }

                // The bound of 17 equals the list size. Header rows are skipped so their state
                // never changes, leaving exactly one selectable row with state 1.
                for (int x = 0; x < 17; x++) {
                    if (x == 1 || x == 11) {
                        continue;
                    }
                    BillingItem selectedItem = (BillingItem) settingItems.get(x);
                    if (x != i) {
                        selectedItem.setState(0);
                    } else {
                        selectedItem.setState(1);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The save button is looked up after the item listener is installed. This works because
        // that listener only runs on a later tap.
        saveButton = (TextView) findViewById(R.id.save_button);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is stored before any alarm work, so it is saved even if scheduling
                // fails.
                settings.setPttDeletionCycle(selectedIndex);
                Intent intent = new Intent();


                // Rows that give a time become hours, for example row 8 ("3 days") becomes 72 = 3
                // × 24 and row 10 becomes 168. Row 0 and the count rows 12 to 16 cancel the alarm
                // and reset the stored alarm time to 0. Header rows 1 and 11 fall to default, but
                // taps on them return early.
                switch (selectedIndex) {
                    case 0:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        cancelDeletionAlarm();
                        settings.setPttAlarmTime(0);
                        break;
                    case 2:
                        scheduleDeletion(1);
                        break;
                    case 3:
                        scheduleDeletion(2);
                        break;
                    case 4:
                        scheduleDeletion(6);
                        break;
                    case 5:
                        scheduleDeletion(12);
                        break;
                    case 6:
                        scheduleDeletion(24);
                        break;
                    case 7:
                        scheduleDeletion(48);
                        break;
                    case 8:
                        scheduleDeletion(72);
                        break;
                    case 9:
                        scheduleDeletion(120);
                        break;
                    case 10:
                        scheduleDeletion(168);
                        break;
                    default:
                        break;
                }

                // The same index is also stored as a string, and appSettings records that a cycle
                // has been set.
                settings.setPttSelectDeletion(Integer.toString(selectedIndex));
                appSettings.setPttDeletionCycle(true);

                // The result carries the tapped row's visible text, for example "6 " followed by
                // the Hours string, under the same extra key the caller sent.
                intent.putExtra("PTTDeletionCycle", selectedTitle.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    /**
     * Uses the same service, action and request code 9002 as scheduleDeletion, because
     * AlarmManager.cancel matches PendingIntents on those. Failures are printed, not thrown.
     */
    public void cancelDeletionAlarm() {
        try {
            Intent deleteIntent = new Intent(this, PTTService.class);
            deleteIntent.setAction("action.ptt.deletion");

            PendingIntent pi = PendingIntent.getService(this, 9002, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 0, the automatic-deletion row, until a row is tapped.
     */
    private int selectedIndex;

    /**
     * Stores the hour count, clears any pending alarm, then registers one alarm. The trigger time
     * is always now plus PTTService.KEEP_ALIVE_INTERVAL_MS; the hour count is passed only to
     * settings.setPttAlarmTime.
     */
    public void scheduleDeletion(int alarmTime) {
        settings.setPttAlarmTime(alarmTime);
        cancelDeletionAlarm();

        Intent deleteIntent = new Intent(this, PTTService.class);
        deleteIntent.setAction("action.ptt.deletion");

        PendingIntent pi = PendingIntent.getService(this, 9002, deleteIntent, PendingIntent.FLAG_IMMUTABLE);


        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // On API 23 and above, setExactAndAllowWhileIdle fires even in Doze. setExact is used
            // on 19 to 22 because set became inexact from API 19, and plain set is used below
            // that. RTC uses wall-clock time and does not wake a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + PTTService.KEEP_ALIVE_INTERVAL_MS, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC, System.currentTimeMillis() + PTTService.KEEP_ALIVE_INTERVAL_MS, pi);
            } else {
                am.set(AlarmManager.RTC, System.currentTimeMillis() + PTTService.KEEP_ALIVE_INTERVAL_MS, pi);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because setupCycleList finds all its views by id.
        setContentView(R.layout.activity_deletion_cycle_setting);
        setupCycleList();
    }
}
