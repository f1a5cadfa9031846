/*
 * Shows a fixed string array as a plain list with a back button; nothing is selected, stored or
 * sent.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorletra.proptt.R;

/**
 * The open source libraries the app is built with, each with its licence
 * (R.array.open_source_licenses).
 */
public class OpenSourceActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = findViewById(R.id.list_open_source);
        // Each array entry becomes one row of the platform's single-line item layout, and no click
        // listener is set, so tapping a row does nothing.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.open_source_licenses)));
    }
}
