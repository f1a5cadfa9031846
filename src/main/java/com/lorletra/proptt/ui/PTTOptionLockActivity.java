/*
 * Shows the PTT option lock switch and lets the user choose between the account password and a
 * user setting password as the lock password. The list has five rows: the switch, a header, the
 * two password-type rows marked by state, and a description. Tapping row 0 asks for confirmation
 * through the inherited showOkDialog and flips the lock setting only when OK is pressed. While the
 * lock is on, tapping the password row that does not match the current type starts a password
 * activity for result. onActivityResult moves the mark when that activity returns RESULT_OK. The
 * back key finishes the screen on both key down and key up.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.SettingListAdapter;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class PTTOptionLockActivity extends RootActivity {
    private ArrayList lockItems;
    private Resources res;
    private SettingListAdapter adapter;
    private ListView listView;
    private View actionBar;
    /**
     * Read only once, to place the initial mark; click handling uses the inherited settings object
     * instead.
     */
    private PttPreferences lockSettings;
    /**
     * Both request codes are final with constant values, so they can serve as case labels in
     * onActivityResult.
     */
    private final int accountPasswordRequest = 1000;
    private final int userPasswordRequest = 1001;
    private int firstIndex = 0;
    private int secondIndex = 1;

    private void setupLockList() {
        res = getResources();
        listView = (ListView) findViewById(R.id.push_to_talk_option_lock_list_View);
        lockSettings = PttPreferences.getInstance(PTTOptionLockActivity.this);
        actionBar = findViewById(R.id.push_to_talk_back_action_bar);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = (TextView) actionBar.findViewById(R.id.action_bar_title);
        title.setText(res.getString(R.string.PTTOptionLock));


        lockItems = new ArrayList();
        lockItems.add(new BillingItem(res.getString(R.string.PTTOptionLock), res.getString(R.string.PTTOptionLockDescription)));
        lockItems.add(new BillingItem(res.getString(R.string.LockPassword)));

        // A third argument of 1 marks the row that matches the stored password type, and 0 leaves
        // the other row unmarked.
        if (lockSettings.getLockPasswordType() == PttPreferences.LockPasswordType.ACCOUNT_PASSWORD) {
            lockItems.add(new BillingItem(res.getString(R.string.AccountPassword), "", 1));
            lockItems.add(new BillingItem(res.getString(R.string.UserSettingPassword), "", 0));
        } else {
            lockItems.add(new BillingItem(res.getString(R.string.AccountPassword), "", 0));
            lockItems.add(new BillingItem(res.getString(R.string.UserSettingPassword), "", 1));
        }

        // The null title makes this a description-only row.
        lockItems.add(new BillingItem(null, res.getString(R.string.LockPasswordDescription)));

        adapter = new SettingListAdapter(this, lockItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        switch (position) {
                            case 2:
                                // Row 2 (account password) opens the user-password activity only
                                // when the lock is on and the current type is the user setting
                                // password, that is, only when row 2 is the unmarked row. When the
                                // lock is off, taps on rows 2 and 3 do nothing.
                                if (settings.isPttOptionLock() && settings.getLockPasswordType().equals(PttPreferences.LockPasswordType.USER_SETTING_PASSWORD)) {
                                    Intent intent = new Intent(getApplicationContext(), ChangeLockUserPasswordActivity.class);
                                    startActivityForResult(intent, userPasswordRequest);
                                }

                                break;
                            case 3:
                                if (settings.isPttOptionLock() && settings.getLockPasswordType().equals(PttPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
                                    Intent intent = new Intent(getApplicationContext(), ChangeLockAccountPasswordActivity.class);
                                    startActivityForResult(intent, accountPasswordRequest);
                                }
                                break;
                        }
                    } else {
                        if (!settings.isPttOptionLock()) {
                            // The lock turns on only in the OK handler, after the dialog has been
                            // dismissed and the field cleared; leaving the dialog any other way
                            // keeps the lock off.
                            showOkDialog(getString(R.string.PTTOptionLockOn), getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                    }
                                    settings.setPttOptionLock(true);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            showOkDialog(getString(R.string.PTTOptionLockOFF), getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                    }
                                    settings.setPttOptionLock(false);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // Refreshes after every tap, including header row 1 and description row 4,
                    // which have no action.
                    adapter.notifyDataSetChanged();
                }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.log(logTag, "onActivityResult requestCode : " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave both marks as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // This result comes from a tap on row 3. For example, with the account type
                // active, tapping the user-password row and getting OK marks row 3 and clears row
                // 2.
                case accountPasswordRequest:
                    BillingItem item2 = (BillingItem) lockItems.get(2);
                    item2.setState(0);
                    BillingItem item3 = (BillingItem) lockItems.get(3);
                    item3.setState(1);
                    break;
                case userPasswordRequest:
                    BillingItem item4 = (BillingItem) lockItems.get(2);
                    item4.setState(1);
                    BillingItem item5 = (BillingItem) lockItems.get(3);
                    item5.setState(0);
                    break;
                // Unknown request codes return before the list refresh.
                default:
                    return;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_to_talk_option_lock);
        setupLockList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for every key reports each key down as handled; a back press finishes the
        // screen here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is also handled on key up, so finish can be called again before the default key-up
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
