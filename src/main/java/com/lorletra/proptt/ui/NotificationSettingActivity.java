/*
 * Shows twelve notification setting rows and keeps a six-character VAS string from userInfo, one
 * '0' or '1' per server-side option. Rows 1 to 5 change only local userInfo options. Rows 7 to 11
 * each flip one VAS character and send the whole string to the server with updateProfile, showing
 * a progress dialog. onProfileUpdated closes that dialog once the reply names the session user.
 * Rows map to characters as 7→0, 8→5, 9→3, 10→1 and 11→2, so character 4 is never changed on this
 * screen.
 */
package com.lorletra.proptt.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.NotificationSettingAdapter;
import app.model2.BillingItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends RootActivity {
    private Resources resources;
    private ListView settingsList;
    private String vas;
    private View actionBar;

    /**
     * Replaced by a six-character array in initViews before it is used.
     */
    private char[] settingFlags = new char[6];

    private NotificationSettingAdapter adapter;

    private ArrayList items;

    private void initViews() {
        resources = getResources();
        settingsList = (ListView) findViewById(R.id.notification_setting_list_View);
        actionBar = findViewById(R.id.notification_setting_action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.NotificationSetting));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // VAS flags: one '0'/'1' character per notification type, all enabled by default
        if (userInfo.getVas().trim().equals("")) {
            settingFlags = "111111".toCharArray();
        } else {
            settingFlags = "111111".toCharArray();
            char[] tmpFlags = userInfo.getVas().toCharArray();
            for (int i = 0; i < tmpFlags.length; i++)
                settingFlags[i] = tmpFlags[i];
        }

        // Item order must match the switch cases below; positions 0 and 6 hold section titles and
        // have no case, so clicking them does nothing.
        items = new ArrayList();
        items.add(new BillingItem(resources.getString(R.string.NotificationSettingTitle1), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouVoiceVideoPTT), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouAChatMessage), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouARealtimeVideo), ""));
        items.add(new BillingItem(resources.getString(R.string.JoinedAChannelYouJoined), ""));
        items.add(new BillingItem(resources.getString(R.string.UseVibrationAtVoiceVideoPTT), ""));
        items.add(new BillingItem(resources.getString(R.string.NotificationSettingTitle2), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouAccessRequest), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouChannelJoinRequest), ""));
        items.add(new BillingItem(resources.getString(R.string.SendsYouFriendRequest), ""));
        items.add(new BillingItem(resources.getString(R.string.InvitesYouToAChannel), ""));
        items.add(new BillingItem(resources.getString(R.string.AsksToSubscribeAChannel), resources.getString(R.string.AsksToSubscribeAChannel2)));

        // The adapter receives the settingFlags array that the click handler writes to.
        adapter = new NotificationSettingAdapter(this, items, settingFlags);

        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The activated state of the row's switch is read as the current setting and then
                // flipped.
                View v = view.findViewById(R.id.notification_switch_button);

                switch (position) {
                    // Each VAS case flips the switch and writes the matching '0' or '1' into its
                    // character.
                    case 7:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            settingFlags[0] = '0';
                        } else {
                            v.setActivated(true);
                            settingFlags[0] = '1';
                        }
                        break;
                    case 8:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            settingFlags[5] = '0';
                        } else {
                            v.setActivated(true);
                            settingFlags[5] = '1';
                        }
                        break;
                    case 9:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            settingFlags[3] = '0';
                        } else {
                            v.setActivated(true);
                            settingFlags[3] = '1';
                        }
                        break;
                    case 10:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            settingFlags[1] = '0';
                        } else {
                            v.setActivated(true);
                            settingFlags[1] = '1';
                        }
                        break;
                    case 11:
                        // This row uses a different switch view and also updates
                        // userInfo.setFlagN.
                        View v1 = view.findViewById(R.id.location_switch_button);

                        if (v1.isActivated()) {
                            v1.setActivated(false);
                            userInfo.setFlagN(false);
                            settingFlags[2] = '0';
                        } else {
                            v1.setActivated(true);
                            userInfo.setFlagN(true);
                            settingFlags[2] = '1';
                        }
                        break;
                    // Cases 1 to 5 change local userInfo settings only and send nothing to the
                    // server.
                    case 1:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            userInfo.setPttNotificationEnabled(false);
                        } else {
                            v.setActivated(true);
                            userInfo.setPttNotificationEnabled(true);
                        }
                        break;
                    case 2:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            userInfo.setChatNotificationEnabled(false);
                        } else {
                            v.setActivated(true);
                            userInfo.setChatNotificationEnabled(true);
                        }
                        break;
                    case 3:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            userInfo.setVideoNotificationEnabled(false);
                        } else {
                            v.setActivated(true);
                            userInfo.setVideoNotificationEnabled(true);
                        }
                        break;
                    case 4:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            userInfo.setChannelJoinNotificationEnabled(false);
                        } else {
                            v.setActivated(true);
                            userInfo.setChannelJoinNotificationEnabled(true);
                        }
                        break;
                    case 5:
                        if (v.isActivated()) {
                            v.setActivated(false);
                            userInfo.setPttVibrationEnabled(false);
                        } else {
                            v.setActivated(true);
                            userInfo.setPttVibrationEnabled(true);
                        }
                        break;
                }

                // Only VAS rows trigger a server update. Turning off row 9 from the defaults sends
                // "111011".
                if (position >= 7 && position <= 11) {
                    showProgressDialog();

                    // Built from the whole array, so all six characters are sent each time.
                    vas = new String(settingFlags, 0, settingFlags.length);
                    DLog.log(logTag, "VAS : " + vas);
                    userInfo.setVas(vas);

                    JSONObject profileJson = new JSONObject();
                    try {
                        profileJson.put("VAS", vas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The reply arrives in onProfileUpdated.
                    networkManager.updateProfile(profileJson.toString());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, which looks up views.
        setContentView(R.layout.activity_notification_setting);

        initViews();
    }

    @Override
    public void onProfileUpdated(String jsonData) {
        super.onProfileUpdated(jsonData);

        // A null reply, a reply without UserID, or a reply for another user leaves the dialog
        // open; parse errors are printed and ignored.
        if (jsonData != null) {
            try {
                JSONObject object = new JSONObject(jsonData);
                if (object.has("UserID")) {
                    if (object.getString("UserID").equals(prefs.getSessionRepository().getUserId())) {
                        dismissProgressDialog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
