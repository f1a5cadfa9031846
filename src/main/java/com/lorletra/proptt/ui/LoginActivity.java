/*
 * Turns the typed id and password into a session, and finishes once the server confirms it.
 * login() fills the session config and starts PTTService, and the overridden connection callbacks
 * drive the rest. onConnected asks for the account's profile, onProfile checks that it names the
 * same account before storing the id and hash and leaving, and onDisconnected clears the progress
 * dialog and explains the failure. The account and password fields carry state from login() into
 * those callbacks, and the progress dialog shown there stays up until one of them ends it.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import app.model2.ClientConfig;

import org.json.JSONObject;

/**
 * Sign-in with user id and password. The account and the password's SHA-512 go into the session,
 * PTTService connects with them, and the profile that comes back for the account ends the screen:
 * with RESULT_OK to a caller that asked for a result (request 1002), otherwise by opening
 * MainActivity. Sign-up, account recovery and server settings open from here; a server that asks
 * for a login token sends the user to SecondAuthActivity.
 */
public class LoginActivity extends RootActivity {

    /**
     * Request codes that let onActivityResult tell a finished sign-up from a finished login-token
     * step.
     */
    private static final int REQUEST_SIGNUP = 2101;
    private static final int REQUEST_SECOND_AUTH = 2102;

    private EditText idInput;
    private EditText pwInput;
    private Button loginButton;

    /**
     * Set by login() and read by the connection callbacks; account stays null until the first
     * sign-in attempt, so onConnected asks for no profile before then.
     */
    private String account;
    private String sha512Password;
    private String plainPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.log(logTag, "onCreate");
        logger.writeLog("APP", "LoginActivity,onCreate,,");
        setContentView(R.layout.activity_login);

        idInput = findViewById(R.id.id_input);
        pwInput = findViewById(R.id.pw_input);
        loginButton = findViewById(R.id.login_button);

        if (userInfo.isSaveId()) {
            idInput.setText(prefs.getStringPref("KEY_USERID", ""));
        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves both fields, so the button is enabled exactly when neither
                // field is empty.
                loginButton.setEnabled(idInput.length() > 0 && pwInput.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
        idInput.addTextChangedListener(watcher);
        pwInput.addTextChangedListener(watcher);
        // Runs once at start, because the saved id may already have been set above, before the
        // watcher was attached.
        loginButton.setEnabled(idInput.length() > 0 && pwInput.length() > 0);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, SignupActivity.class), REQUEST_SIGNUP);
            }
        });
        findViewById(R.id.find_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, FindMyAccountActivity.class));
            }
        });
        findViewById(R.id.server_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ServerSettingActivity.class));
            }
        });

        // The reason this screen was opened after a lost session
        Intent intent = getIntent();
        // The flags are checked in this order, and only the first one that is set is shown.
        if (intent.getBooleanExtra("DuplicateLogin", false)) {
            showOkDialog(getString(R.string.DuplicateLogin), getString(R.string.OK), null);
        } else if (intent.getBooleanExtra("isMustUpgrade", false)) {
            showOkDialog(getString(R.string.UpgradeMessage3), getString(R.string.OK), null);
        } else if (intent.getBooleanExtra("LicenseFail", false)) {
            showOkDialog(getString(R.string.LicenseFail), getString(R.string.OK), null);
        } else if (intent.getBooleanExtra("LoginFail", false)) {
            showOkDialog(getString(R.string.CheckIDorPassword), getString(R.string.OK), null);
        }
    }

    private void login() {
        // Ids are trimmed and lower-cased, and a bare name gets the app's domain: " Alice "
        // becomes "alice@" followed by the domain string, while an id already containing @ is only
        // trimmed and lower-cased.
        String id = idInput.getEditableText().toString().trim().toLowerCase();
        account = id.contains("@") ? id : id + "@" + getString(R.string.domain);
        plainPassword = pwInput.getEditableText().toString();
        // Both forms are kept: the hash goes into the app key and the stored preference, the plain
        // text into the app secret.
        sha512Password = Util.sha512(plainPassword);
        logger.writeLog("USR", "LoginActivity,login," + account + ",");

        ClientConfig config = prefs.getSessionRepository();
        config.setUserId(account);
        // from here the settings read and written are this account's
        userInfo.loadAllPreferences();
        config.setAppKey(sha512Password);
        config.setAppSecret(plainPassword);
        userInfo.setProvisionServerURIForUser(account, audioRouter.getDirectServerUri());

        networkManager.setMuted(false);
        Intent serviceIntent = new Intent(this, PTTService.class);
        // From Android O on, the service is started with startForegroundService, and the
        // preference records that it was started that way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
            prefs.setForegroundServiceStarted(true);
        } else {
            startService(serviceIntent);
        }
        // The dialog stays up until onProfile accepts the account or onDisconnected reports the
        // end of the connection.
        showProgressDialog();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // the signed-in account's profile ends the screen (onProfile)
        if (account != null) {
            networkManager.getProfile(account);
        }
    }

    @Override
    public void onProfile(final String profile) {
        super.onProfile(profile);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(profile);
                    // Profiles for another account, or any that arrive before a sign-in, are
                    // ignored, so the screen keeps waiting for the one it asked for.
                    if (account == null || !jsonObject.has("UserID") || !jsonObject.getString("UserID").equals(account)) {
                        return;
                    }
                    // The id and hash are saved to preferences only here, after the server has
                    // returned the account's profile, so a failed attempt leaves the stored login
                    // untouched.
                    prefs.putStringPref("KEY_USERID", account);
                    prefs.putStringPref("KEY_USER_PASSWORD", sha512Password);
                    dismissProgressDialog();
                    // A caller waiting for a result gets RESULT_OK and returns to its own screen;
                    // with no caller, MainActivity is opened first and told it is ready.
                    if (getCallingActivity() == null) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("IsReady", true);
                        startActivity(intent);
                    }
                    setResult(RESULT_OK, new Intent());
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDisconnected(final int reason, boolean isMustUpgrade) {
        super.onDisconnected(reason, isMustUpgrade);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(logTag, "onDisconnected reason : " + reason);
                // Any disconnect ends the wait; a reason outside the listed cases closes the
                // dialog without a message.
                dismissProgressDialog();
                // 0 and 9 are network errors, 3 to 5 a wrong id or password; 7 asks for the login
                // token when the server requires one.
                switch (reason) {
                    case 0:
                    case 9:
                        showOkDialog(getString(R.string.NetworkConnectError), getString(R.string.OK), null);
                        break;
                    case 7:
                        // The login-token screen opens only when the session key is the text
                        // "required"; any other reason 7 is read as a wrong id or password.
                        if ("required".equals(networkManager.getSessionKey())) {
                            startActivityForResult(new Intent(LoginActivity.this, SecondAuthActivity.class), REQUEST_SECOND_AUTH);
                        } else {
                            showOkDialog(getString(R.string.CheckIDorPassword), getString(R.string.OK), null);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        showOkDialog(getString(R.string.CheckIDorPassword), getString(R.string.OK), null);
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-up and the login token sign in on their own and open MainActivity themselves.
        if ((requestCode == REQUEST_SIGNUP || requestCode == REQUEST_SECOND_AUTH) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
