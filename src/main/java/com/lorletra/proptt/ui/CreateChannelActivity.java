/*
 * Builds a new channel request from the form and sends it through networkManager.createPTTChannel,
 * then closes without waiting for a reply. initViews shows the session user's name and id on the
 * host line, enables the create button once the name has two or more characters, and lets a header
 * open and close the talk-time section. On create, the handler puts the name, URL-encoded
 * description, fixed type and recordable flag into a JSON object. It clamps the talk time to
 * 30–120 before sending.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.ClientConfig;
import app.model2.PTTRepository2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateChannelActivity extends RootActivity {
    private View            actionBar;
    private View            totHead, totContent;
    private EditText        channelNameEdit, descriptionEdit, totEdit;
    private ImageView       channelArrow;
    private TextView        hostText;
    private Button          createButton;
    /**
     * Talk time parsed from totEdit when create is pressed; it is used only between parsing and
     * the clamp below.
     */
    private int             totValue;

    /**
     * Session repository from PTTRepository2, read only for the host line.
     */
    private ClientConfig    userInfo;


    private void initViews() {
        userInfo        = PTTRepository2.initInstance(CreateChannelActivity.this).getSessionRepository();

        actionBar       = findViewById(R.id.create_channel_action_bar);
        hostText        = (TextView) findViewById(R.id.txt_host);
        channelNameEdit = (EditText) findViewById(R.id.edit_ch_name);
        descriptionEdit = (EditText) findViewById(R.id.edit_ch_description);
        createButton    = (Button) findViewById(R.id.btn_create_channel);
        totHead         = findViewById(R.id.tot_head);
        totContent      = findViewById(R.id.tot_content);
        totEdit         = (EditText) findViewById(R.id.tot_edit);
        channelArrow    = (ImageView) findViewById(R.id.channel_arrow);

        channelArrow.setImageResource(R.drawable.icon_arrow_down);

        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(
                getResources().getString(R.string.CreateChannel));

        findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main activity's onPauseHook runs first, and finish waits 400 ms, posted on
                // the action bar view so it runs on the UI thread.
                prefs.getMainActivity().onPauseHook();
                actionBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 400);
            }
        });

        findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        totHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section's selected flag serves as its open state: selected means visible
                // with the up arrow, and the down arrow set above matches the unselected state.
                if (totContent.isSelected()) {
                    totContent.setSelected(false);
                    totContent.setVisibility(View.INVISIBLE);

                    channelArrow.setImageResource(R.drawable.icon_arrow_down);
                } else {
                    totContent.setSelected(true);
                    totContent.setVisibility(View.VISIBLE);

                    channelArrow.setImageResource(R.drawable.icon_arrow_up);
                }
            }
        });


        hostText.setText(userInfo.getName() + " (" + userInfo.getUserId() + ")");

        channelNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two characters is the minimum name length, so deleting back to one character
                // disables create again.
                if (s.length() >= 2) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("ChannelName", channelNameEdit.getText().toString());
                    try {
                        // Only the description is URL-encoded as UTF-8; the name goes in as typed.
                        jsonObject.put("Description", URLEncoder.encode(descriptionEdit.getText().toString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    jsonObject.put("ChannelType", "P");
                    jsonObject.put("IsRecordable", true);

                    // the talk time the layout leaves hidden and empty is the channel's usual 60 s
                    String tot = totEdit.getText().toString().trim();
                    try {
                        // Empty input falls back to 60, and digits parse directly, including a
                        // leading minus sign, so "-5" gives -5.
                        totValue = tot.isEmpty() ? 60 : Integer.parseInt(tot);
                    } catch (NumberFormatException e) {
                        // A parse failure on pure digits means the number overflowed int, so it
                        // becomes Integer.MAX_VALUE and clamps to 120 below; anything else, such
                        // as "1a", falls back to 60.
                        totValue = tot.matches("[0-9]+") ? Integer.MAX_VALUE : 60;
                    }

                    // Clamps to 30–120: "500" sends 120, "10" or "-5" sends 30, and "45" sends 45.
                    if (totValue > 120) {
                        jsonObject.put("TOT", 120);
                    } else if (totValue < 30) {
                        jsonObject.put("TOT", 30);
                    } else {
                        jsonObject.put("TOT", totValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Runs after the try block whatever its outcome, sending the fields added so far;
                // finish follows at once.
                networkManager.createPTTChannel(jsonObject.toString());

                finish();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);


        initViews();
    }
}
