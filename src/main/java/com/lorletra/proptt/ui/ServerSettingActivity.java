/*
 * The three rows are built from KEY_SERVER_SETTING_AUTO, with type 1 marking the current row; a
 * click keeps exactly one of the first two rows at 1 and writes the choice back to that
 * preference. The adapter shares the items list, so rows change in place and notifyDataSetChanged
 * redraws them.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorletra.proptt.R;

import app.adapter.ServerSettingAdapter;
import app.model2.ServerSettingItem;

import java.util.ArrayList;

/**
 * Where the provisioning server is: row 0 the app's own address (automatic), row 1 an address the
 * user types and tests, row 2 the security options. Choosing a row makes it the current one
 * (KEY_SERVER_SETTING_AUTO); choosing automatic drops a typed address.
 */
public class ServerSettingActivity extends RootActivity {

    /**
     * Raw list shared with the adapter; reading an entry needs a cast to ServerSettingItem.
     */
    private ArrayList items;
    private ServerSettingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_setting);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With nothing saved yet, automatic is the current row.
        boolean auto = prefs.getBooleanPref("KEY_SERVER_SETTING_AUTO", true);
        items = new ArrayList();
        items.add(new ServerSettingItem(getString(R.string.ServerSettingAuto), getString(R.string.ServerSettingAutoDescription), auto ? 1 : 0));
        items.add(new ServerSettingItem(getString(R.string.ServerSettingDirect), getString(R.string.ServerSettingDirectDescription), auto ? 0 : 1));
        items.add(new ServerSettingItem(getString(R.string.ServerSettingSecurity), "", 0));

        adapter = new ServerSettingAdapter(this, items);
        ListView listView = findViewById(R.id.list_server_setting);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The security row (position 2) is ignored here, so it never changes the current
                // row.
                if (position > 1) {
                    return;
                }
                ((ServerSettingItem) items.get(0)).setType(position == 0 ? 1 : 0);
                ((ServerSettingItem) items.get(1)).setType(position == 1 ? 1 : 0);
                prefs.putBooleanPref("KEY_SERVER_SETTING_AUTO", position == 0);
                if (position == 0) {
                    // Choosing automatic saves an empty typed address; choosing the typed-address
                    // row keeps whatever address was saved.
                    prefs.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
                }
                // Needed because the rows were changed in place rather than replaced.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The address the app comes with (the settings file's ServerAddress), offered in the typed
     * address field while none is saved.
     */
    public String getDefaultAddress() {
        return sessionManager.getServerAddress();
    }
}
