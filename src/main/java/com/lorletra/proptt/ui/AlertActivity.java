/*
 * Shows a dialog-styled alert for one channel. It reads a channel id and message from the
 * launching intent and looks the channel up in the shared repository to build the title. It offers
 * two choices: close, or open MainActivity with the same id and message tagged as an alert.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import app.model.ProPttChannel;
import android.content.Intent;
import android.os.Bundle;
import app.model.ProPttChannel;
import android.view.View;
import android.widget.TextView;
import app.model.ProPttChannel;

import com.lorletra.proptt.R;
import app.model.ProPttChannel;


import app.model2.PTTRepository2;
import app.model.ProPttChannel;

public class AlertActivity extends Activity {
    private TextView closeButton;
    private TextView lookButton;
    private TextView titleText;
    private TextView contentText;
    ProPttChannel channel;
    private int channelId;
    private String message;
    /**
     * Value sent as the "messageType" extra so MainActivity can tell this launch came from an
     * alert.
     */
    public static String messageTypeAlert = "alert";
    protected static PTTRepository2 channelManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.custom_alert_dialog);

        // The field is static, so each onCreate reassigns the instance shared by every
        // AlertActivity.
        channelManager = PTTRepository2.initInstance(this);

        closeButton = findViewById(R.id.txt_close_button);
        lookButton = findViewById(R.id.txt_look_button);
        titleText = findViewById(R.id.dialog_title);
        contentText = findViewById(R.id.dialog_content);

        // A missing extra gives id 0. If no channel is stored under the id, the title and content
        // keep their layout defaults.
        channelId = getIntent().getIntExtra("channelID", 0);
        message = getIntent().getStringExtra("message");
        channel = channelManager.getSparseB().get(channelId);
        if (channel != null) {
            String dialogTitle = "["+channel.getDisplayName() + "] "+getString(R.string.Notification);
            titleText.setText(dialogTitle);
            contentText.setText(message);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same id and message on, so MainActivity receives what this dialog
                // showed. The finish below removes the alert from the back stack.
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra("channelID", channelId);
                mainIntent.putExtra("message", message);
                mainIntent.putExtra("messageType", messageTypeAlert);
                startActivity(mainIntent);
                finish();
            }
        });
    }
}
