/*
 * Dialog-style screen that offers to keep or turn off the man-down feature. Keep just closes it.
 * Off sets the man-movement flag false in PttPreferences and true in AppSettings, sends
 * action.stop.man.down to PTTService and closes.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import app.model2.AppSettings;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

public class ManDownPopupActivity extends Activity {

    /**
     * These static handles are reassigned on each onCreate and read by the click listeners; all
     * instances share them.
     */
    protected static PTTRepository2 userSession;
    protected static PttPreferences preferences;
    public static AppSettings manDownHelper;

    private TextView keepButton;
    private TextView offButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_mandown_dialog);
        userSession = PTTRepository2.initInstance(this);
        preferences = PttPreferences.getInstance(this);
        manDownHelper = AppSettings.getInstance(this);
        keepButton = findViewById(R.id.txt_keep_button);
        offButton = findViewById(R.id.txt_off_button);
        keepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setManMovement(false);
                manDownHelper.setManMovement(true);
                Intent serviceFeature = new Intent(getApplicationContext(), PTTService.class);
                serviceFeature.setAction("action.stop.man.down");
                // From API 26 (O) the service is started as a foreground service, and the session
                // records that this was done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceFeature);
                    userSession.setForegroundServiceStarted(true);
                } else
                    startService(serviceFeature);
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
