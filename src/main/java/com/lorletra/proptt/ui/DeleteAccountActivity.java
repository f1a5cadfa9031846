/*
 * Deletes the signed-in account after the user confirms in a dialog, checking the typed password
 * first unless debug mode is on. initViews wires the password field, which enables the delete
 * button once it is non-empty, and two controls that toggle the password's visibility. The delete
 * button opens a confirm dialog. Its delete action compares the SHA-512 of the typed password with
 * the stored app key and calls audioRouter.deleteProfile, whose callback clears stored
 * preferences, disconnects and opens IntroActivity on a 200 result. dialog10 keeps only one dialog
 * open at a time, and onDestroy also dismisses it.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model.LogSink;
import app.model2.SessionRepository2;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;
import com.lorletra.propttsdk.utils.Util;

public class DeleteAccountActivity extends RootActivity {
    private View            actionBar;
    private EditText        passwordEdit;
    private Button          deleteButton;
    /**
     * Last non-empty text typed in passwordEdit. Clearing the field leaves the previous value here
     * but disables the button.
     */
    private String          password;
    /**
     * The one dialog currently shown, either wrong-password or confirm; each show method dismisses
     * it before storing the new one.
     */
    private Dialog          dialog10;
    /**
     * Empty until onCreate reads the session user id after initViews. The delete action reads it
     * only on click, which comes later.
     */
    private String          userId = "";

    /**
     * Recreated by each dialog method.
     */
    private AlertDialog.Builder    dialogBuilder4;
    private SessionRepository2     accountInfo;


    private void initViews() {
        accountInfo = PTTRepository2.initInstance(DeleteAccountActivity.this).getSessionRepository();

        actionBar       = findViewById(R.id.delete_account_action_bar);
        passwordEdit    = (EditText) findViewById(R.id.edit_pw_input);
        deleteButton    = (Button) findViewById(R.id.account_delete_button);

        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(
                getResources().getString(R.string.DeleteAccount));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With debug enabled, the password field is hidden and delete is enabled straight away,
        // matching the confirm action that skips the hash check in that mode.
        if (accountInfo.getDebugEnabled()) {
            deleteButton.setEnabled(true);
            passwordEdit.setVisibility(View.GONE);
        }

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables delete, and the text is kept in password for the hash
                // comparison on confirm.
                if (s.length() > 0) {
                    deleteButton.setEnabled(true);
                    password = s.toString();
                } else {
                    deleteButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });


        final View layoutShowPassword = findViewById(R.id.layout_show_password);
        final Button savePasswordShow = (Button) findViewById(R.id.save_show_password);

        // The visibility toggle is hidden along with the password field in debug mode.
        if (accountInfo.getDebugEnabled()) {
            layoutShowPassword.setVisibility(View.GONE);
        }

        savePasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both controls run the same toggle: the layout's selected flag tracks which of
                // the two input types, 129 or 145, is set, and the cursor is then put back at the
                // end of the text.
                if (layoutShowPassword.isSelected()) {
                    layoutShowPassword.setSelected(false);
                    passwordEdit.setInputType(129);
                } else {
                    layoutShowPassword.setSelected(true);
                    passwordEdit.setInputType(145);
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        layoutShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutShowPassword.isSelected()) {
                    layoutShowPassword.setSelected(false);
                    passwordEdit.setInputType(129);
                } else {
                    layoutShowPassword.setSelected(true);
                    passwordEdit.setInputType(145);
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    private void showWrongPasswordDialog() {
        dialogBuilder4 = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(
                R.layout.custom_next_version_dialog, null, false);

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(
                R.string.PasswordWrong);
        ((TextView) dialogView.findViewById(R.id.txt_ok)).setText(
                R.string.Confirm);
        dialogView.findViewById(R.id.txt_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != dialog10) {
                            dialog10.dismiss();
                        }
                    }
                });

        dialogBuilder4.setView(dialogView);

        // Dismisses any dialog still shown, so this one replaces the confirm dialog rather than
        // stacking on it.
        if (null != dialog10) {
            dialog10.dismiss();
        }
        dialog10 = dialogBuilder4.show();
    }

    private void showDeleteConfirmDialog() {
        dialogBuilder4 = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);

        dialogView.findViewById(R.id.txt_cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != dialog10) {
                            dialog10.dismiss();
                            // Setting it to null lets the later checks in onDestroy and the show
                            // methods skip a dialog that is already gone.
                            dialog10 = null;
                        }
                    }
                });
        dialogView.findViewById(R.id.txt_delete_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In debug mode the hash check is skipped. Otherwise the SHA-512 of the
                        // typed password must equal the stored app key, or the wrong-password
                        // dialog replaces this one.
                        if (accountInfo.getDebugEnabled()
                                || Util.sha512(DeleteAccountActivity.this.password).equals(accountInfo.getAppKey())) {
                            audioRouter.deleteProfile(userId, accountInfo.getAppKey(), new LogSink() {
                                @Override
                                public void write(int index, String message) {
                                    // 200 marks success. On it the stored preferences are cleared,
                                    // the network is disconnected, the saved user id is blanked,
                                    // auto-login and saved-id are turned off, tracked activities
                                    // are cleared and IntroActivity is started. Any other value
                                    // only logs the failure.
                                    if (index == 200) {
                                        DLog.log(logTag, "Deleting account : Success");

                                        prefs.clearAll();

                                        networkManager.disconnect(true);

                                        prefs.putStringPref("KEY_USERID", "");
                                        prefs.clearPreferences();

                                        PttPreferences.getInstance(DeleteAccountActivity.this).setAutoLogin(false);
                                        PttPreferences.getInstance(DeleteAccountActivity.this).setSaveId(false);

                                        ActivityTracker.getInstance().clear();

                                        Intent intent = new Intent(DeleteAccountActivity.this, IntroActivity.class);
                                        startActivity(intent);
                                    } else {
                                        DLog.log(logTag, "Deleting account : Fail");
                                    }
                                }
                            });
                            // Set as soon as the delete request is issued, before the callback
                            // reports its result.
                            accountInfo.setLoggedIn(Boolean.FALSE);
                        } else {
                            showWrongPasswordDialog();
                        }
                    }
                });

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(getString(R.string.DeleteAccountQuestion));

        dialogBuilder4.setView(dialogView);

        if (null != dialog10) {
            dialog10.dismiss();
        }
        dialog10 = dialogBuilder4.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);


        initViews();

        userId = prefs.getSessionRepository().getUserId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here covers a dialog still open when the activity is destroyed.
        if (null != dialog10) {
            dialog10.dismiss();
            dialog10 = null;
        }
    }
}
