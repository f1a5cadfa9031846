/*
 * Shows a searchable country list parsed from the JSON array string in the "jString" extra and
 * gives the "Code" extra to the adapter along with it. Each edit of the search field passes the
 * full text to the adapter's filter. Tapping a row returns its Name and Code to the caller with
 * RESULT_OK, plus a CloudId that defaults to "1" when absent, and closes the screen.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.CountryListAdapter;

public class SelectCountryActivity extends RootActivity {

    private View actionBarView;
    /**
     * Raw list of JSONObject entries, filled once in initViews before the adapter is created.
     */
    private ArrayList countryList;
    private ListView listView;
    private EditText searchInput;
    private CountryListAdapter adapter;
    private JSONArray countries;

    public SelectCountryActivity() {
        countryList = new ArrayList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selct_country);

        initViews();
    }


    private void initViews() {
        actionBarView = findViewById(R.id.country_action_bar);
        ((TextView) (actionBarView.findViewById(R.id.action_bar_title))).setText(getString(R.string.SelectCountry));
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchInput = (EditText) findViewById(R.id.edit_search_country);

        String jsoncntry = getIntent().getStringExtra("jString");

        // A missing or malformed extra ends up in the catch. If the third element is not an
        // object, for example, only the first two rows are kept, but the screen still opens.
        try {
            countries = new JSONArray(jsoncntry);
            for (int i = 0; i < countries.length(); i++) {
                countryList.add(countries.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String countryCode = getIntent().getStringExtra("Code");
        adapter = new CountryListAdapter(this, countryList, countryCode);
        listView = (ListView) findViewById(R.id.country_list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent intent = new Intent();
                JSONObject jsonObject = adapter.getItem(pos);
                // If "Name" or "Code" is missing, the catch skips the remaining extras but the
                // result is still RESULT_OK; an item without "Code" returns only countryName.
                try {
                    intent.putExtra("countryName", jsonObject.getString("Name"));
                    intent.putExtra("countryCode", jsonObject.getString("Code"));
                    intent.putExtra("CloudId", jsonObject.has("CloudId") ? jsonObject.getString("CloudId") : "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DLog.log(logTag, "jsonObject : " + jsonObject);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The filter receives the whole current text after every change, including an
                // empty string when the field is cleared.
                adapter.filter(editable.toString());
            }
        });
    }
}
