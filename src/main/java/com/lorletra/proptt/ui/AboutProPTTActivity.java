/*
 * Builds an about screen as one list: the installed and latest app versions with upgrade flags,
 * optional terms and privacy rows, the service site, an open-source licence row, and the device
 * brand, manufacturer and model. setupViews fills the rows, including null entries that take up
 * list positions of their own, and then installs a click handler that maps positions back to
 * actions. Which rows exist depends on the mode setting and the store-version flag, so the builder
 * and the click handler test the same condition to agree on positions.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.SettingsListAdapter;
import app.model2.BillingItem;
import app.model2.PTTRepository2;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutProPTTActivity extends RootActivity{
    private ListView listView;
    private View actionBarView;
    private ArrayList items;
    /**
     * Homepage value from the server configuration after normalising; it stays null when the
     * configuration has no Homepage key, and the click handler then opens the HOMEPAGE resource
     * instead.
     */
    private String homePageUrl;
    private void setupViews(){
        listView = (ListView)findViewById(R.id.about_proptt_list_view);
        actionBarView = findViewById(R.id.about_proptt_action_bar);
        TextView actionBarTitleTextView = (TextView)actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitleTextView.setText(getString(R.string.ProductProPTT));
        View actionBarBackButton = actionBarView.findViewById(R.id.back_button);
        actionBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String modelInfo = Build.MODEL;
        JSONObject serverConfigInfo = PTTRepository2.initInstance(this).getServerConfigObject();
        try {
              /*강제업그레이드 표시 추가*/
            String appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName    + " ("+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode+")";
            // optString does not throw when LastAppVersion is absent, so a missing key only leaves
            // this row's value blank.
            String latestVer = serverConfigInfo.optString("LastAppVersion");
            RootActivity.UpgradeLevel upgradeLevel = checkUpgrade(serverConfigInfo);
            // At most one flag ends up as 1: UPGRADE_SELECT marks an optional upgrade,
            // UPGRADE_MUST a forced one, and any other level leaves both at 0.
            int optionalUpgrade = 0;
            int forcedUpgrade = 0;
            if(upgradeLevel == RootActivity.UpgradeLevel.UPGRADE_SELECT){
                optionalUpgrade = 1;
            }else if(upgradeLevel == RootActivity.UpgradeLevel.UPGRADE_MUST){
                forcedUpgrade = 1;
            }
            // upgrades that are not offered through the store are not flagged
            if(serverConfigInfo.has("UpgradeURL")){
                // The test is on the decoded value and is case-sensitive, so only a value decoding
                // to exactly "store" keeps the flags.
                String uStr = com.lorletra.propttsdk.utils.URLDecoder.decode(serverConfigInfo.getString("UpgradeURL"));
                if(!uStr.equals("store")){
                    optionalUpgrade = 0;
                    forcedUpgrade = 0;
                }
            }
            items = new ArrayList<BillingItem>();
            items.add(new BillingItem(getString(R.string.CurrentVersion), appVer));
            items.add(new BillingItem(getString(R.string.LatestVersion), latestVer, optionalUpgrade, forcedUpgrade));
            // Null entries stay in the list as rows and count toward positions, so the click
            // handler's case numbers depend on every one of them.
            items.add(null);
            // With this condition true the rows are 0 current, 1 latest, 2 null, 3 terms, 4
            // privacy, 5 null, 6 site, 7 licences, 8 null, 9 to 11 device; otherwise terms,
            // privacy and their null are absent and site and licences sit at 3 and 4.
            if((getModeSetting().equals("auto") && prefs.isStoreVersionSet()) ||
                    getModeSetting().equals("false")){
                items.add(new BillingItem(getString(R.string.TermsOfService)));
                items.add(new BillingItem(getString(R.string.PrivacyPolicy)));
                items.add(null);
            }
            JSONObject configObject = PTTRepository2.initInstance(this).getServerConfigObject();
            if(configObject.has("Homepage")){
                homePageUrl = configObject.getString("Homepage").toLowerCase();
                DLog.log(logTag, "mHomePage : "+homePageUrl);
                if(!homePageUrl.startsWith("http")){
                    homePageUrl = "http://"+homePageUrl;
                }
                items.add(new BillingItem(getString(R.string.ServiceSite), homePageUrl));
            }else{
                // Without a Homepage key the row shows the HOMEPAGE resource minus its first seven
                // characters, while a tap opens the full string.
                items.add(new BillingItem(getString(R.string.ServiceSite), getString(R.string.HOMEPAGE).substring(7)));
            }
                items.add(new BillingItem(getString(R.string.OpenSourceLicense)));
                items.add(null);
            items.add(new BillingItem(getString(R.string.BRAND),brand));
            items.add(new BillingItem(getString(R.string.DeviceManufacturer),manufacturer));
            items.add(new BillingItem(getString(R.string.ModelInfo),modelInfo));
        }
        catch (JSONException | PackageManager.NameNotFoundException e) {
            // The failure is only printed; the adapter below is installed anyway with whatever
            // items existed when the exception was thrown.
            e.printStackTrace();
        }

        listView.setAdapter(new SettingsListAdapter(AboutProPTTActivity.this, items,prefs));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;

                // The device language code becomes a path segment, so a device set to English
                // loads the page under "en".
                String lang = Locale.getDefault().getLanguage();
                if((getModeSetting().equals("auto") && prefs.isStoreVersionSet()) ||
                        getModeSetting().equals("false")){
                    // These cases must track the row order built by the matching branch above;
                    // version, separator and device rows have no case and ignore taps.
                    switch (position){
                        case 3:
                            intent = new Intent(AboutProPTTActivity.this, TOUorPrivacyActivity.class);
                            intent.putExtra("url", "http://www.talkservice.example/"+lang+"/mtou.htm");
                            intent.putExtra("title", AboutProPTTActivity.this.getString(R.string.TermsOfService));
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(AboutProPTTActivity.this, TOUorPrivacyActivity.class);
                            intent.putExtra("url", "http://www.talkservice.example/"+lang+"/mprivacy.htm");
                            intent.putExtra("title", AboutProPTTActivity.this.getString(R.string.PrivacyPolicy));
                            startActivity(intent);
                            break;
                        case 6:
                            if(homePageUrl == null){
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.HOMEPAGE)));
                            }else{
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(homePageUrl));
                            }

                            startActivity(intent);
                            break;
                        case 7:
                            intent = new Intent(AboutProPTTActivity.this, OpenSourceActivity.class);
                            startActivity(intent);
                            break;
                    }

                }else{
                    switch (position){
                        case 3:
                            if(homePageUrl == null){
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.HOMEPAGE)));
                            }else{
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(homePageUrl));
                            }
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(AboutProPTTActivity.this, OpenSourceActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_proptt);
        // setupViews needs the content view set first, since each of its lookups goes through
        // findViewById.
        setupViews();
    }
}
