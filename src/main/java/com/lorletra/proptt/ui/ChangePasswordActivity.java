/*
 * Checks a password change on the device, then sends it to the server and keeps the result. The
 * typed current password is compared by its SHA-512 with the app key held in the session, so a
 * wrong one is refused before any request. The new one must pass the length, letter-and-digit and
 * confirmation checks in that order, and only the first failing check is shown. On a 200 reply the
 * session and the stored preference switch to the new hash.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import app.model.LogSink;
import app.model2.ClientConfig;

/**
 * Changes the account password: the current one, the new one twice. The new password is 8 to 16
 * characters of letters and numbers; the server gets both as SHA-512 (/pv/updatePassword), and on
 * success the stored session and preferences take the new one.
 */
public class ChangePasswordActivity extends RootActivity {

    private EditText currentInput;
    private EditText newInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        currentInput = findViewById(R.id.current_pw_input);
        newInput = findViewById(R.id.new_pw_input);
        confirmInput = findViewById(R.id.confirm_pw_input);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        // The session config is read once and captured by the callback, which later writes the new
        // key into this same object.
        final ClientConfig config = prefs.getSessionRepository();
        String current = currentInput.getEditableText().toString();
        final String newPassword = newInput.getEditableText().toString();

        if (!Util.sha512(current).equals(config.getAppKey())) {
            showOkDialog(getString(R.string.CurrentPasswordWrong), getString(R.string.OK), null);
        } else if (newPassword.length() < 8 || newPassword.length() > 16) {
            showOkDialog(getString(R.string.PasswordWrongLength), getString(R.string.OK), null);
        } else if (!newPassword.matches(".*[A-Za-z].*") || !newPassword.matches(".*[0-9].*")) {
            showOkDialog(getString(R.string.PasswordWrongComibnation), getString(R.string.OK), null);
        } else if (!newPassword.equals(confirmInput.getEditableText().toString())) {
            showOkDialog(getString(R.string.PasswordNotMatched), getString(R.string.OK), null);
        } else {
            // Hashed once, so the value sent to the server is the same one stored on success.
            final String newHash = Util.sha512(newPassword);
            showProgressDialog();
            // Sends the user id, the stored old hash and the new hash, and the reply comes back
            // through write as a status code and a result string.
            audioRouter.updatePassword(config.getUserId(), config.getAppKey(), newHash, new LogSink() {
                @Override
                public void write(final int statusCode, final String result) {
                    DLog.log(logTag, "updatePassword => statusCode : " + statusCode + ", result : " + result);
                    // The dialogs and the session change on the UI thread, because runOnUiThread
                    // runs the block there whichever thread calls write.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // Only status 200 counts as success; any other code is reported as a
                            // wrong current password, and nothing stored changes.
                            if (statusCode == 200) {
                                config.setAppKey(newHash);
                                config.setAppSecret(newPassword);
                                prefs.putStringPref("KEY_USER_PASSWORD", newHash);
                                showOkDialog(getString(R.string.PasswordChanged), getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissAlertDialog();
                                        finish();
                                    }
                                });
                            } else {
                                showOkDialog(getString(R.string.CurrentPasswordWrong), getString(R.string.OK), null);
                            }
                        }
                    });
                }
            });
        }
    }
}
