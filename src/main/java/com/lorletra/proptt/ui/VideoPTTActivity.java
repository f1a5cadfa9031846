/*
 * Shows the video push-to-talk settings as a list: a quality header, three radio rows for high,
 * medium and low quality, a blank spacer row and a receive-video switch. setupViews builds the
 * rows from userInfo and hands them, with the VAS flag characters, to VideoPttSettingAdapter. The
 * item click listener writes the user's choices back to userInfo, pttManager and prefs, and sends
 * switch changes to the server through networkManager.updateProfile. A switch click shows a
 * progress dialog, and onProfileUpdated dismisses it once a profile update for the signed-in user
 * comes back. The positions in the click listener must match the order in which setupViews adds
 * rows.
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

import app.adapter.VideoPttSettingAdapter;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPTTActivity extends RootActivity {
    private View actionBar;
    private Resources resources;
    /**
     * Rows shown by the adapter: index 0 is the quality header, 1 to 3 are the quality options, 4
     * is a spacer and 5 is the switch. If the stored quality matches none of the three levels, no
     * option rows are added and the switch row moves to index 2.
     */
    private ArrayList items;
    private ListView listView;
    private VideoPttSettingAdapter adapter;
    /**
     * One character per VAS flag, '1' or '0'; the receive-video switch writes index 4. setupViews
     * replaces the array with the user's VAS string, so its length follows that string rather than
     * this initial 6.
     */
    private char vasFlags[] = new char[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_ptt);
        setupViews();
    }

    private void setupViews() {
        resources = this.getResources();
        actionBar = findViewById(R.id.video_ptt_action_bar);

        TextView actionBarTitle = (TextView) actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(resources.getString(R.string.VideoPTT));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A blank VAS, empty or only whitespace, is treated as every flag set: "111111".
        if (userInfo.getVas().trim().equals("")) {
            vasFlags = "111111".toCharArray();
        } else {
            vasFlags = userInfo.getVas().toCharArray();
        }

        items = new ArrayList<>();
        // A single-argument BillingItem is a header row; the three-argument rows carry a state in
        // which 1 marks the selected quality.
        items.add(new BillingItem(getString(R.string.VideoQuality)));

        // Only the row that matches the stored quality gets state 1; the Kbps figures are just
        // part of the label text.
        if(RootActivity.userInfo.getVideoQuality() == PttPreferences.VideoQuality.QUALITY_LOW){
            items.add(new BillingItem(getString(R.string.HighQuality) + "(272Kbps)", "", 0));
            items.add(new BillingItem(getString(R.string.MediumQuality) + "(136Kbps)", "", 0));
            items.add(new BillingItem(getString(R.string.LowQuality) + "(72Kbps)", "", 1));
        } else if(RootActivity.userInfo.getVideoQuality() == PttPreferences.VideoQuality.QUALITY_MEDIUM) {
            items.add(new BillingItem(getString(R.string.HighQuality) + "(272Kbps)", "", 0));
            items.add(new BillingItem(getString(R.string.MediumQuality) + "(136Kbps)", "", 1));
            items.add(new BillingItem(getString(R.string.LowQuality) + "(72Kbps)", "", 0));
        } else if(RootActivity.userInfo.getVideoQuality() == PttPreferences.VideoQuality.QUALITY_HIGH) {
            items.add(new BillingItem(getString(R.string.HighQuality) + "(272Kbps)", "", 1));
            items.add(new BillingItem(getString(R.string.MediumQuality) + "(136Kbps)", "", 0));
            items.add(new BillingItem(getString(R.string.LowQuality) + "(72Kbps)", "", 0));
        }

        // The blank header works as a spacer so that the receive-video switch lands at position 5.
        items.add(new BillingItem(""));
        items.add(new BillingItem(resources.getString(R.string.ReceiveVideoPTT), resources.getString(R.string.ReceiveVideoPTTDescription)));

        listView = (ListView) findViewById(R.id.video_ptt_list_view);
        // Passes the same array reference that the click listener later changes in place.
        adapter = new VideoPttSettingAdapter(this, items, vasFlags);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View radio;
                View ptt_setting_textview;


                // Positions 0 and 4, the header rows, and any unlisted position change nothing
                // apart from the redraw at the end.
                switch (position) {
                    // Quality can only be changed while no video quality policy is set (null or
                    // blank); otherwise the click does nothing.
                    case 1: // highQuality
                        if(pttManager.getVideoQualityPolicy() == null ||
                                (pttManager.getVideoQualityPolicy() != null && pttManager.getVideoQualityPolicy().trim().equals(""))){
                            ((BillingItem) items.get(1)).setState(1);
                            ((BillingItem) items.get(2)).setState(0);
                            ((BillingItem) items.get(3)).setState(0);
                            // The stored level is set first, then pttManager and the media profile
                            // in prefs, so updateMediaProfile runs after userInfo already holds
                            // the new level.
                            userInfo.setVideoQuality(PttPreferences.VideoQuality.QUALITY_HIGH);
                            pttManager.setVideoQuality(true);
                            prefs.updateMediaProfile();

                            // Flips the tapped row's radio and makes its title's activated state
                            // match; the other rows change only through the states set in items
                            // above.
                            radio = view.findViewById(R.id.ptt_setting_radio);
                            if(radio.isActivated()) radio.setActivated(false);
                            else radio.setActivated(true);
                            ptt_setting_textview = view.findViewById(R.id.ptt_setting_title);
                            if(!radio.isActivated()) ptt_setting_textview.setActivated(false);
                            else ptt_setting_textview.setActivated(true);
                        }
                        break;
                    case 2: // mediumQuality
                        // Same steps as the high-quality case, with the medium row marked and
                        // QUALITY_MEDIUM stored.
                        if(pttManager.getVideoQualityPolicy() == null ||
                                (pttManager.getVideoQualityPolicy() != null && pttManager.getVideoQualityPolicy().trim().equals(""))){
                            ((BillingItem) items.get(1)).setState(0);
                            ((BillingItem) items.get(2)).setState(1);
                            ((BillingItem) items.get(3)).setState(0);
                            userInfo.setVideoQuality(PttPreferences.VideoQuality.QUALITY_MEDIUM);
                            pttManager.setVideoQuality(true);
                            prefs.updateMediaProfile();

                            radio = view.findViewById(R.id.ptt_setting_radio);
                            if(radio.isActivated()) radio.setActivated(false);
                            else radio.setActivated(true);
                            ptt_setting_textview = view.findViewById(R.id.ptt_setting_title);
                            if(!radio.isActivated()) ptt_setting_textview.setActivated(false);
                            else ptt_setting_textview.setActivated(true);
                        }
                        break;
                    case 3: // lowQuality
                        // Same steps as the high-quality case, with the low row marked and
                        // QUALITY_LOW stored.
                        if(pttManager.getVideoQualityPolicy() == null ||
                                (pttManager.getVideoQualityPolicy() != null && pttManager.getVideoQualityPolicy().trim().equals(""))){
                            ((BillingItem) items.get(1)).setState(0);
                            ((BillingItem) items.get(2)).setState(0);
                            ((BillingItem) items.get(3)).setState(1);
                            userInfo.setVideoQuality(PttPreferences.VideoQuality.QUALITY_LOW);
                            pttManager.setVideoQuality(true);
                            prefs.updateMediaProfile();

                            radio = view.findViewById(R.id.ptt_setting_radio);
                            if(radio.isActivated()) radio.setActivated(false);
                            else radio.setActivated(true);
                            ptt_setting_textview = view.findViewById(R.id.ptt_setting_title);
                            if(!radio.isActivated()) ptt_setting_textview.setActivated(false);
                            else ptt_setting_textview.setActivated(true);
                        }
                        break;
                    case 5: // Receive video
                        // The dialog stays up until onProfileUpdated receives this user's profile
                        // back.
                        showProgressDialog();
                        View receiveButton = view.findViewById(R.id.location_switch_button);

                        // An activated switch stores '1' and is deactivated; an inactive switch
                        // stores '0' and is activated. Example: VAS "111111" with the switch
                        // inactive becomes "111101", and the switch turns on.
                        if (receiveButton.isActivated()) {
                            vasFlags[4] = '1';
                            receiveButton.setActivated(false);
                        } else {
                            vasFlags[4] = '0';
                            receiveButton.setActivated(true);
                        }

                        // Builds the string from every flag, so the other characters are sent back
                        // unchanged.
                        String vasString = new String (vasFlags, 0, vasFlags.length);
                        DLog.log("VideoPTTActivity", "VAS : " + vasString);

                        RootActivity.userInfo.setVas(vasString);
                        JSONObject jsonObject = new JSONObject();
                        // The catch only logs, and the profile update below is sent either way.
                        try {
                            jsonObject.put("VAS", vasString);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sends only the VAS field, as a body such as {"VAS":"111101"}.
                        RootActivity.networkManager.updateProfile(jsonObject.toString());

                        // Uses the activated state toggled above.
                        RootActivity.userInfo.setNotReceiveOnlyVoice(receiveButton.isActivated());
                        break;
                }

                // Runs on every click, including clicks on positions that changed nothing.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onProfileUpdated(final String json) {
        // super handles the update first; the dialog work is posted to the UI thread, where view
        // changes belong.
        super.onProfileUpdated(json);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(json);
                    // Only an update whose UserID equals the signed-in session user closes the
                    // dialog. A missing UserID key makes get throw JSONException, which the catch
                    // logs, and the dialog stays open.
                    if (object.get("UserID").equals(PTTRepository2.getInstance(VideoPTTActivity.this).getSessionRepository()
                            .getUserId())) {
                        VideoPTTActivity.this.dismissProgressDialog();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
