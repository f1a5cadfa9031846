/*
 * Screen that lists languages read from a bundled JSON asset, lets the user pick one and applies
 * it. Tapping a row stores the code in selectedLanguage and selectedLanguages, and the adapter
 * reads the latter to mark the choice. When the server category is 0, Save applies the language
 * locally and closes the screen. Otherwise Save sends the language in a profile update, and
 * onProfileUpdated applies it once the returned UserID matches the session user. Applying stores
 * the code in preferences and the session, switches the default Locale and resources, and
 * broadcasts APP_LOCALE_CHANGED within this package.
 */
package com.lorletra.proptt.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.propttsdk.utils.DLog;

import app.adapter.LanguageAdapter;
import app.model2.DateFormats;
import app.model2.PTTRepository2;
import app.model2.StringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageActivity extends RootActivity
{
    private TextView saveButton;

    private ListView choiceList;
	private LanguageAdapter adapter;
    /**
     * Rows shown by the list, in the map's key order; a tapped row's position indexes straight
     * into this list.
     */
    private ArrayList<StringPair> languageItems;
    private Map<String, Object> languageMap;
    /**
     * Code that both save paths apply; only a row tap sets it, so it stays empty until then.
     */
    private String selectedLanguage = "";
    /**
     * Holds at most one code and is shared with the adapter to mark the selected row; it starts
     * with the caller's Language extra, which is null when the extra is absent.
     */
    private ArrayList<String> selectedLanguages = new ArrayList<>();
    private View actionBarView;

	@Override
    public void onLocaleChanged()
    {
        // Any locale change reported by the base class closes this screen.
        super.onLocaleChanged();
        finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
    { 
         super.onConfigurationChanged(newConfig);
         
         DLog.log(logTag, "onConfigurationChanged");
     }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.lorletra.proptt.R.layout.activity_language);
		
		initViews();
	}

    /**
     * Local save path: persists the code, switches the process default Locale and this activity's
     * resources, returns the code as the result, broadcasts it and closes. The three region codes
     * are mapped by hand because new Locale takes its argument as a bare language, so "pt-BR"
     * would otherwise become a language "pt-br" with no country.
     */
    private void applyLanguageAndFinish() {
        try {
            prefs.putStringPref("KEY_USER_LANUAGE", selectedLanguage);
            Locale locale = new Locale(selectedLanguage);
            if (selectedLanguage.equals("zh-Hans-CN")) {
                locale = Locale.CHINA;
            } else if (selectedLanguage.equals("zh-Hant-TW")) {
                locale = Locale.TAIWAN;
            } else if (selectedLanguage.equals("pt-BR")) {
                locale = new Locale("pt", "BR");
            }

            try {
                Locale.setDefault(locale);
                DLog.log(logTag, "languageChangeByGuest Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Configuration config = new Configuration();
                // On API 24+ the live configuration is edited with setLocale; older releases set
                // the locale field on a fresh Configuration.
                if (Build.VERSION.SDK_INT >= 24) {
                    config = getResources().getConfiguration();
                    config.setLocale(locale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                } else {
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            prefs.getSessionRepository().setLanguage(selectedLanguage);
            // The same intent serves as the activity result for a caller waiting on this screen
            // and as a broadcast that setPackage keeps inside this app.
            Intent localeChanged = new Intent();
            localeChanged.setAction("APP_LOCALE_CHANGED");
            localeChanged.setPackage(getPackageName());
            localeChanged.putExtra("locale", selectedLanguage);
            setResult(RESULT_OK, localeChanged);
            sendBroadcast(localeChanged);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list and wires the controls. The adapter wraps languageItems while it is still
     * empty and the list is filled in place afterwards, so the rows are present when the adapter
     * is attached below.
     */
    private void initViews()
	{
        // Preselects the caller's current language so the adapter can mark it before any tap.
        selectedLanguages.add(getIntent().getStringExtra("Language"));

		actionBarView = findViewById(com.lorletra.proptt.R.id.language_action_bar);
        saveButton = actionBarView.findViewById(com.lorletra.proptt.R.id.save_button);
        
        choiceList = (ListView)this.findViewById(com.lorletra.proptt.R.id.language_choice_list);
		languageItems = new ArrayList<StringPair>();
		
		adapter = new LanguageAdapter(this, languageItems, selectedLanguages);

        try {
            Locale[] mLocales = Locale.getAvailableLocales();
            for (Locale locale : mLocales) {
            }
            languageMap = loadLanguageList(this);

            // Iterating the LinkedHashMap keeps the asset's key order; an exception here leaves
            // the rows added so far rather than crashing the screen.
            Set<Map.Entry<String, Object>> s = languageMap.entrySet();
            for (Map.Entry<String, Object> next : s) {
                languageItems.add(new StringPair(next.getKey(), next.getValue().toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		TextView actionbarTitle = (TextView)actionBarView.findViewById(com.lorletra.proptt.R.id.action_bar_title);
		actionbarTitle.setText(getResources().getString(com.lorletra.proptt.R.string.Language));
		
		View backButton = actionBarView.findViewById(com.lorletra.proptt.R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { finish(); } 
		});
        
        saveButton.setOnClickListener(new View.OnClickListener() 
        { 
            public void onClick(View v) 
            { 
                DLog.log(logTag, "selectedLanguage : " + selectedLanguage);
                // Category 0 applies the change locally with no network call. Any other value
                // sends {"Language": code} to the server and leaves the progress dialog up;
                // onProfileUpdated and onResult are where it is dismissed.
                if( prefs.getServerCategory() == 0 ) {
                    applyLanguageAndFinish();
                    return;
                }
                showProgressDialog();

                JSONObject profileObj = new JSONObject();
                try {
                    profileObj.put("Language", selectedLanguage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                networkManager.updateProfile(profileObj.toString());
            } 
        });
        
        choiceList.setAdapter(adapter);
        
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        { 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            { 
                // A tap enables Save, replaces the single selected code and redraws the list so
                // the adapter reflects the new choice.
                saveButton.setEnabled(true);
                StringPair aItem = languageItems.get(position);
                selectedLanguages.clear();
                selectedLanguages.add(aItem.first);
                selectedLanguage = aItem.first;
                DLog.log(logTag, "selectedLanguage : " + selectedLanguage);
                adapter.notifyDataSetChanged();
            }
        });
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
	public void onProfileUpdated(final String json)
	{   
		// The reply is parsed and applied on the UI thread. It is ignored unless its UserID equals
		// the session user's id, so an update for another user changes nothing.
		super.onProfileUpdated(json);
        
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try {
                    JSONObject user_obj = new JSONObject(json);
                    if (user_obj.get("UserID").equals(PTTRepository2.initInstance(LanguageActivity.this).getSessionRepository().getUserId())) {
                        prefs.putStringPref("KEY_USER_LANUAGE", selectedLanguage);
                        prefs.getSessionRepository().setLanguage(selectedLanguage);

                        // Same hand mapping of region codes as the local path, e.g. "zh-Hant-TW"
                        // becomes Locale.TAIWAN.
                        Locale locale = new Locale(selectedLanguage);
                        if(selectedLanguage.equals("zh-Hans-CN")){
                            locale = Locale.CHINA;
                        }else if(selectedLanguage.equals("zh-Hant-TW")){
                            locale = Locale.TAIWAN;
                        }else if(selectedLanguage.equals("pt-BR")){
                            locale = new Locale("pt", "BR");
                        }

                        try {
                            Locale.setDefault(locale);
                            DLog.log(LanguageActivity.this.logTag, "onProfileUpdated Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Configuration config = new Configuration();
                            if (Build.VERSION.SDK_INT >= 24) {
                                config = LanguageActivity.this.getResources().getConfiguration();
                                config.setLocale(locale);
                                LanguageActivity.this.getResources().updateConfiguration(config, LanguageActivity.this.getResources().getDisplayMetrics());
                            } else {
                                config.locale = locale;
                                LanguageActivity.this.getResources().updateConfiguration(config, LanguageActivity.this.getResources().getDisplayMetrics());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Cached date formats are dropped after the locale switch, which the local
                        // path does not do.
                        DateFormats.clearCache();

                        Intent localeChanged = new Intent();
                        localeChanged.setAction("APP_LOCALE_CHANGED");
                        localeChanged.setPackage(getPackageName());
                        localeChanged.putExtra("locale", selectedLanguage);
                        setResult(RESULT_OK, localeChanged);
                        sendBroadcast(localeChanged);
                        // Unlike the local path, this only dismisses the dialog and leaves the
                        // screen open.
                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}

	@Override
    public void onResult(int intResult, int action, String resultStr)
	{
		// Every result callback closes the progress dialog shown by Save, whatever the action or
		// outcome.
		super.onResult(intResult, action, resultStr);
        dismissProgressDialog();
	}

    // Reads the language code -> display name map from assets/languageList.json
    private Map<String, Object> loadLanguageList(Context context) {
        // A LinkedHashMap keeps entries in the order JSONObject.keys yields them.
        Map<String, Object> map = new LinkedHashMap<>();
        AssetManager assetManager;
        try
        {
            assetManager = context.getResources().getAssets();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Without assets the empty map comes back and the list shows no rows.
            return map;
        }
        BufferedReader reader = null;
        try
        {
            InputStream inputStream = assetManager.open("languageList.json");
            // Lines are joined as UTF-8 text without separators, which the JSON parser does not
            // need.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                stringBuilder.append(line);
            }
            final JSONObject obj = new JSONObject(stringBuilder.toString());
            Iterator<?> it = obj.keys();
            while (it.hasNext()){
                String key = (String)it.next();
                // Both caught failures happen before any put, so a read or parse error returns an
                // empty map.
                map.put(key, obj.getString(key));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // reader is still null if open threw; the NullPointerException from close is
                // caught below.
                reader.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return map;
    }

}
