/*
 * Asks the user to re-enter a password before the lock password type is switched to the account
 * password. onCreate sets the layout and then calls initViews, which needs that layout to find its
 * views. Typing enables the verify button. Its click compares the SHA-512 hash of the entry with
 * RootActivity.userInfo.getUserSettingPassword(). A match shows a confirmation dialog whose OK
 * button stores ACCOUNT_PASSWORD, returns RESULT_OK and finishes. A mismatch shows an error dialog
 * held in okDialog.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.ClientConfig;
import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import com.lorletra.propttsdk.utils.Util;

public class ChangeLockUserPasswordActivity extends RootActivity {

    private Button verifyButton;
    private EditText confirmPassword;
    private View tryVerificationLayout, actionBar;
    private ClientConfig userInfo;
    private TextView optionTitle;
    private String savedPassword;
    /**
     * Holds the current wrong-password dialog so that only one is shown at a time and it can be
     * dismissed when the activity is destroyed.
     */
    private Dialog okDialog;

    private void initViews() {
        // The instance field is set here, but the password check below reads the static
        // RootActivity.userInfo instead.
        userInfo = PTTRepository2.initInstance(ChangeLockUserPasswordActivity.this).getSessionRepository();
        savedPassword = userInfo.getAppKey();
        tryVerificationLayout = findViewById(R.id.layout_try_verification);
        verifyButton = (Button) findViewById(R.id.btn_verification);
        confirmPassword = (EditText) findViewById(R.id.confirm_pass_word);
        actionBar = findViewById(R.id.email_verification_action_bar);
        optionTitle = (TextView) findViewById(R.id.option_lock_password);

        optionTitle.setText(getString(R.string.UserSettingPassword));

        // In debug mode the entry field is hidden and the button is enabled up front, since the
        // text watcher can no longer enable it.
        if (userInfo.getDebugEnabled()) {
            verifyButton.setEnabled(true);
            confirmPassword.setVisibility(View.GONE);

        }

        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.ChangeLockPassword));
        final View passButton = actionBar.findViewById(R.id.back_button);

        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                // The button tracks whether the field has any text, so clearing the field disables
                // it again.
                if (arg0.length() > 0) {
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The entered password is hashed and compared with the stored one
                if (Util.sha512(confirmPassword.getText().toString()).equals(RootActivity.userInfo.getUserSettingPassword())) {

                    // The lock type changes only after the user confirms this dialog; dismissing
                    // it any other way leaves the setting untouched.
                    showOkDialog(getString(R.string.ChangeLockPasswordDescription2), getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // alertDialog is inherited state; it is cleared after dismissal so a
                            // later check does not dismiss a stale dialog.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }
                            // setResult must come before finish so that the calling screen
                            // receives RESULT_OK.
                            RootActivity.userInfo.setLockPasswordType(PttPreferences.LockPasswordType.ACCOUNT_PASSWORD);
                            setResult(RESULT_OK);
                            finish();
                        }
                    });

                } else {
                    showPasswordWrongDialog();
                }

            }
        });
    }


    /**
     * Builds a fresh dialog from the shared OK layout each time, blanking its second message line
     * and filling the title and main message.
     */
    private void showPasswordWrongDialog() {
        View content = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);
        content.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (okDialog != null) {
                    okDialog.dismiss();
                }

            }
        });
        ((TextView) content.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
        ((TextView) content.findViewById(R.id.fail_to_check_id2)).setText(null);
        ((TextView) content.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.CurrentPasswordWrong));

        // Any earlier error dialog is dismissed first so that repeated wrong attempts do not stack
        // dialogs.
        if (okDialog != null) {
            okDialog.dismiss();
        }
        changeFont(getApplicationContext(), content);
        okDialog = new androidx.appcompat.app.AlertDialog.Builder(ChangeLockUserPasswordActivity.this).setView(content).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_lock_confirmation);

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving its activity window, which Android reports
        // as a leaked window.
        if (okDialog != null) {
            okDialog.dismiss();
            okDialog = null;
        }
    }

    /**
     * Adds nothing to the inherited profile handling.
     */
    @Override
    public void onProfile(String profile) {
        super.onProfile(profile);

    }
}
