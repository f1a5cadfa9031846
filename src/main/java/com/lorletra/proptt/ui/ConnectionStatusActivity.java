/*
 * Lets the user pick an online or busy presence, sends it to the server and returns the choice to
 * the caller once the matching reply arrives. initViews reads the starting status from the
 * "ConnectionStatus" extra and lights the matching button. The two buttons only change
 * presenceStatus. The save button sends that status through networkManager.updatePresence, keeps
 * the returned request id and records the presence in the session repository. onResult, which
 * RootActivity calls for network replies, finishes with that status as the result, but only for
 * the kept id.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionStatusActivity extends RootActivity {
    private View                    actionBar;
    private View                    onlineButton;
    private View                    busyButton;
    private TextView                saveButton;
    /**
     * Session repository from PTTRepository2; the save button records the chosen presence here
     * right after sending it to the server.
     */
    private ClientConfig     presenceController = PTTRepository2.initInstance(
                                    ConnectionStatusActivity.this).getSessionRepository();

    /**
     * Id of the pending presence request. It stays 0 until save is pressed, and onResult ignores
     * replies whose id differs.
     */
    private int                     presenceRequestId   = 0;
    /**
     * 1 means online and 2 busy, as the buttons set it; any other starting value lights neither
     * button.
     */
    private int                     presenceStatus;


    private void initViews() {
        actionBar       = findViewById(R.id.connection_status_action_bar);
        saveButton      = (TextView) actionBar.findViewById(R.id.save_button);
        onlineButton    = findViewById(R.id.online_button);
        busyButton      = findViewById(R.id.busy_button);

        presenceStatus  = getIntent().getIntExtra("ConnectionStatus", 0);

        if (presenceStatus == 1) {
            onlineButton.setActivated(true);
        } else if (presenceStatus == 2) {
            busyButton.setActivated(true);
        }

        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(
                getResources().getString(R.string.Presence));

        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showProgressDialog();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Status", presenceStatus);

                    presenceRequestId = networkManager.updatePresence(jsonObject.toString());

                    // Any status other than 1 is stored locally as busy, while the server receives
                    // the raw number.
                    presenceController.setPresence(1 == presenceStatus
                            ? UserProfile.Presence.PRESENCE_ONLINE
                            : UserProfile.Presence.PRESENCE_BUSY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activating this button and clearing the other keeps exactly one lit, and save is
                // enabled once a choice is made.
                onlineButton.setActivated(true);
                busyButton.setActivated(false);
                saveButton.setEnabled(true);

                presenceStatus = 1;
            }
        });

        busyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineButton.setActivated(false);
                busyButton.setActivated(true);
                saveButton.setEnabled(true);

                presenceStatus = 2;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_status);


        initViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    public void onResult(final int requestId, int code, String data) {
        super.onResult(requestId, code, data);

        // on the UI thread, where the save button kept the request's id: the reply may come first
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestId == presenceRequestId) {
                    Intent intent = new Intent();
                    // The result uses the same "ConnectionStatus" key the activity reads on start,
                    // so the caller gets back the number that was saved.
                    intent.putExtra("ConnectionStatus", presenceStatus);

                    setResult(RESULT_OK, intent);
                    finish();

                    dismissProgressDialog();
                }
            }
        });
    }
}
