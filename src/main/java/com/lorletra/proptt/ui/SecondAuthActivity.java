/*
 * Collects a second-factor key and hands it to the shared network manager. It then starts
 * PTTService and waits behind a non-cancelable spinner that gives up after one minute. Connection
 * callbacks drive the rest: onConnected requests the profile for the session's user ID, and
 * onProfile opens MainActivity and finishes with RESULT_OK only when the returned UserID matches
 * that ID. onDisconnected turns the reason code into one of three message dialogs. The message
 * dialogs share currentDialog, so a new one replaces the old, and ending the wait goes through
 * dismissProgressDialog3, which also cancels the pending timeout.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttClient;

import org.json.JSONObject;

public class SecondAuthActivity extends RootActivity {

    private LinearLayout secondAuthLayout;
    private View actionBarView;
    private TextView logoText;
    private EditText pwInput;
    private Button loginButton;
    @Nullable private Intent serviceIntent;
    /**
     * Non-null exactly while the spinner is showing; showProgressDialog uses this to avoid
     * stacking a second spinner and timer.
     */
    @Nullable private Dialog progressDialog;
    /**
     * The one message dialog on screen, if any; each show method dismisses the previous one before
     * storing the new one here.
     */
    @Nullable private Dialog currentDialog;
    /**
     * Created with the activity, so it posts to the main thread; it is only used to schedule and
     * cancel timeoutRunnable.
     */
    private Handler handler6 = new Handler();

    // Gives up on the connection attempt when the progress dialog has been shown too long.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog work is posted to the UI thread, while the two network calls below run
            // directly on whatever thread executes this runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog3();
                }
            });
            // Turns secure mode back on and drops the connection, so the attempt does not continue
            // after the spinner is gone.
            networkManager.setSecure(true);
            networkManager.disconnect(false);
        }
    };


    @Override
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.MyDialog);
            progressDialog.setCancelable(false);
            ProgressBar progressBar = new ProgressBar(this);
            progressDialog.addContentView(progressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            progressDialog.show();
            // Removing before posting keeps at most one timeout pending; 60000 ms means the
            // attempt is abandoned one minute after the spinner appears.
            handler6.removeCallbacks(timeoutRunnable);
            handler6.postDelayed(timeoutRunnable, 60000L);
        }
    }
    /**
     * With no spinner showing it only cancels the timeout, so callbacks and onDestroy can call it
     * without checking state first.
     */
    private void dismissProgressDialog3() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        handler6.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DLog.log(logTag, "onCreate");
        logger.write("APP", "SecondAuthActivity,onCreate,,");
        setContentView(R.layout.activity_second_auth);

        actionBarView =  findViewById(R.id.login_action_bar);
        ((TextView)(actionBarView.findViewById(R.id.action_bar_title))).setText(getText(R.string.Secondauth_logintoken));

        View includedLayout = actionBarView.findViewById(R.id.close_button);
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        includedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(actionBarView.getWindowToken(), 0);
                finish();
            }
        });

        initViews();

    }

    private void initViews() {
        secondAuthLayout = (LinearLayout) findViewById(R.id.secondauth_layout);
        logoText = findViewById(R.id.login_logo_text);
        pwInput = findViewById(R.id.pw_input);
        loginButton = findViewById(R.id.login_button);
        logoText.setText(getText(R.string.Secondauth_description));


        pwInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Enables the button only while the field holds at least one character; deleting
                // the last character disables it again.
                loginButton.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is stored on the network manager before login() starts the service, so
                // it is already set when the connection begins.
                String pw = pwInput.getEditableText().toString();
                networkManager.setSecondAuthKey(pw);
                networkManager.setMuted(false);
                login();

            }
        });

        secondAuthLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(secondAuthLayout.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Without the mobile-only preference the service starts right away. With it, a missing SIM or
     * disabled mobile data shows the network error dialog instead and nothing is started.
     */
    private void login() {
        logger.write("APP", "SecondAuthActivity,login,,");
        if (!prefs.usesOnlyMobileNetwork()) {
            networkManager.setMuted(false);
            startPttService();
        } else if (!isSimReady() || !isMobileDataEnabled()) {
            showNetworkErrorDialog();
        } else {
            networkManager.setMuted(false);
            startPttService();
        }
    }

    /**
     * On Android O and later the service must be started as a foreground service, and prefs
     * records that it was. Either way the spinner and its timeout follow.
     */
    private void startPttService() {
        serviceIntent = new Intent(this, PTTService.class);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            startForegroundService(serviceIntent);
            prefs.setForegroundServiceStarted(true);
        } else {
            startService(serviceIntent);
        }
        showProgressDialog();
    }

    private AlertDialog.Builder dialogBuilder12;
    /**
     * Builds a message dialog from the shared custom layout. Its OK button dismisses it and clears
     * currentDialog, so a later show method will not dismiss it a second time.
     */
    private void showCheckIdDialog() {
        dialogBuilder12 = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_next_version_dialog, null, false);
        TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.CheckIDorPassword));

        layout.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                dialogBuilder12 = null;
            }
        });
        dialogBuilder12.setView(layout);

        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = dialogBuilder12.show();
    }
    /**
     * Same pattern as showCheckIdDialog with the network-connection error message; it is reached
     * from login() and from disconnect reasons 0 and 9.
     */
    private void showNetworkErrorDialog() {
        dialogBuilder12 = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout2 = inflater.inflate(R.layout.custom_next_version_dialog, null, false);

        TextView dialogTitle = (TextView) layout2.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.NetworkConnectError));
        layout2.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                    }
                    currentDialog = null;
                    dialogBuilder12 = null;
            }
        });
        dialogBuilder12.setView(layout2);
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = dialogBuilder12.show();
    }

    /**
     * Same pattern with the input-message text; it is shown when a reason-7 disconnect comes with
     * a session key of "failure" or "required".
     */
    private void showInputMessageDialog() {
        dialogBuilder12 = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout2 = inflater.inflate(R.layout.custom_next_version_dialog, null, false);
        TextView dialogTitle = layout2.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.Secondauth_imputmsg));

        layout2.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                    dialogBuilder12 = null;

            }
        });
        dialogBuilder12.setView(layout2);
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = dialogBuilder12.show();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout left pending would disconnect the network manager after the screen is gone,
        // and dialogs still attached to a destroyed activity leak their window.
        dismissProgressDialog3();
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.log(logTag, "Activity Result : requestCode =>" + requestCode + ", resultCode =>" + resultCode
                + ", data => " + data);
    }

    @Override
    public void onError(int errorCode, String message) {
        super.onError(errorCode, message);
    }


    @Override
    public void onDisconnected(int reason, boolean isOfflineMode){
        super.onDisconnected(reason,isOfflineMode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(logTag, "onDisconnected reason : " + reason);
                switch (reason) {
                    case 0:
                    case 9:
                        showNetworkErrorDialog();
                        break;
                    case 7:
                        // For reason 7, a session key of "failure" or "required" asks for input. A
                        // null key or any other value falls through to the password-token check
                        // instead.
                        String sessionKey = networkManager.getSessionKey();
                        if(sessionKey != null && (sessionKey.equals("failure") || sessionKey.equals("required"))){
                            showInputMessageDialog();
                        }else {
                            String pwToken = ProPttClient.getInstance2(SecondAuthActivity.this).getPasswordToken();
                            // A "1" at position 7 of the token suppresses the ID/password dialog.
                            String pwHead = pwToken.substring(7, 8);
                            if ((pwHead != null) && (pwHead.equals("1"))) {

                            } else {
                              showCheckIdDialog();
                            }
                        }
                        break;
                    case 5:
                    case 4:
                    case 3:
                        showCheckIdDialog();
                        break;
                }

                // This runs after the switch for every reason code, including unmatched ones, so
                // the spinner and timeout are always cleared on disconnect.
                dismissProgressDialog3();
            }
        });
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // The stored profile is cleared before the new one is parsed (PTTService keeps it); the
        // signed-in account's profile ends the screen (onProfile)
        prefs.setProfile(null);
        networkManager.getProfile(prefs.getSessionRepository().getUserId());
    }

    @Override
    public void onProfile(String profile){
        super.onProfile(profile);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog3();

                try {
                    JSONObject userProfile = new JSONObject(profile);
                    logger.write("APP", "SecondAuthActivity,onProfile,userProfile.has(UserID)," + userProfile.has("UserID"));
                    if (userProfile.has("UserID")) {
                        String userID = userProfile.getString("UserID");
                        logger.write("APP", "SecondAuthActivity,onProfile,userID " + userID +
                                ":repository.getMine().getUserID() " + prefs.getSessionRepository().getUserId() + ",");
                        if (userID.equals(prefs.getSessionRepository().getUserId())) {

                            Intent mainIntent = new Intent(SecondAuthActivity.this, MainActivity.class);
                            mainIntent.putExtra("IsReady", true);
                            dismissProgressDialog3();
                            startActivity(mainIntent);
                            Intent intent = new Intent();
                            // RESULT_OK with an empty intent is set before finish() so the
                            // activity that opened this screen learns the second step succeeded.
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    logger.write("APP", "SecondAuthActivity,onProfile,Exception," + e.getMessage());
                }
            }
        });
    }

}
