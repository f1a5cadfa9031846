/*
 * Asks the user to re-enter a lock password before the PTT option lock screen opens. initViews
 * reads the session config and its stored app key, labels the field according to the lock type
 * from the inherited userInfo, and wires the buttons. A press on verify hashes the typed text with
 * Util.sha512 and compares it either to the session app key (account password) or to userInfo's
 * setting password. A match finishes this screen and starts PTTOptionLockActivity. A mismatch
 * shows a dialog kept in wrongPasswordDialog, which is dismissed again on destroy.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;

import app.model2.ClientConfig;
import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import com.lorletra.propttsdk.utils.Util;

public class PTTOptionLockConfirmationActivity extends RootActivity {

    private EditText passwordInput;
    private Button verifyButton;
    private View actionBarView;
    private Dialog wrongPasswordDialog;
    /**
     * Session config read once in initViews; its online state is checked again on each verify
     * press.
     */
    private ClientConfig currentUser3;
    private View tryVerificationLayout;
    private TextView lockTypeLabel;
    /**
     * Session app key, compared as-is against the SHA-512 digest of the typed text, so it must
     * hold the digest form.
     */
    private String storedPassword;

    private void initViews() {
        currentUser3 = PTTRepository2.initInstance(this).getSessionRepository();
        storedPassword = currentUser3.getAppKey();
        tryVerificationLayout = findViewById(R.id.layout_try_verification);
        verifyButton = (Button) findViewById(R.id.btn_verification);
        passwordInput = (EditText) findViewById(R.id.confirm_pass_word);
        actionBarView = findViewById(R.id.email_verification_action_bar);
        lockTypeLabel = (TextView) findViewById(R.id.option_lock_password);
        if (userInfo.getLockPasswordType().equals(PttPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {

            // user enter account password
            lockTypeLabel.setText(getString(R.string.AccountPassword));
        } else {
// user enter account setting password
            lockTypeLabel.setText(getString(R.string.UserSettingPassword));
        }
        // Online with an account-password lock, the field is hidden and the button enabled at
        // once. The click handler's comparison only runs while offline, so here a press goes
        // straight to the lock screen.
        if (currentUser3.isOnline() && userInfo.getLockPasswordType().equals(PttPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
            verifyButton.setEnabled(true);
            passwordInput.setVisibility(View.GONE);
        }
        ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.PTTOptionLock));
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the verify button enabled only while the field has text; deleting the last
        // character disables it again.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lock type picks which stored digest the input is checked against.
                if (userInfo.getLockPasswordType().equals(PttPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {

                    // user enter account password
                    // User enter wrong password
                    if (!currentUser3.isOnline() && !(Util.sha512(passwordInput.getText().toString())).equals(storedPassword)) {
                        // Show wrong password Dialog
                        showWrongPasswordDialog();
                    } else {
                        // Finishing before starting the next screen drops this confirmation from
                        // the back stack, so going back from the lock screen does not return here.
                        finish();
                        Intent intent = new Intent(getApplicationContext(),
                                PTTOptionLockActivity.class);
                        startActivity(intent);

                    }

                } else {

// user enter account setting password
                    // User enter wrong password
                    if (!(Util.sha512(passwordInput.getText().toString())).equals(userInfo.getUserSettingPassword())) {
                        // Show wrong password Dialog
                        showWrongPasswordDialog();
                    } else {
                        finish();
                        Intent intent = new Intent(getApplicationContext(),
                                PTTOptionLockActivity.class);
                        startActivity(intent);

                    }

                }
            }
        });
    }

    /**
     * Builds a new dialog from the custom OK layout on each wrong attempt; the OK button dismisses
     * whichever dialog the field holds.
     */
    private void showWrongPasswordDialog() {
        View dialogView = getLayoutInflater().inflate(
                R.layout.custom_ok_dialog, null);
        View okButton = dialogView.findViewById(R.id.txt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wrongPasswordDialog != null)
                    wrongPasswordDialog.dismiss();

            }
        });

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.PasswordWrong));
        TextView dialogContentText2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);
        // The layout's second text line is cleared so only the single wrong-password message
        // shows.
        dialogContentText2.setText(null);
        TextView dialogContentText = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
        dialogContentText.setText(getString(R.string.CurrentPasswordWrong));

        // Dismissing any earlier dialog first keeps repeated wrong attempts from stacking dialogs
        // on screen.
        if (wrongPasswordDialog != null)
            wrongPasswordDialog.dismiss();
        changeFont(getApplicationContext(), dialogView);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(dialogView);
        wrongPasswordDialog = ad.create();
        wrongPasswordDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_lock_confirmation);

        initViews();
        // The result is set to OK at creation, so the caller receives RESULT_OK whenever this
        // screen finishes, whether or not verification passed.
        setResult(Activity.RESULT_OK);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving its activity window; nulling it
        // stops the OK handler from touching a stale dialog.
        if (wrongPasswordDialog != null) {
            wrongPasswordDialog.dismiss();
            wrongPasswordDialog = null;
        }
    }

    @Override
    public void onProfile(String notification123) {
        super.onProfile(notification123);
    }

}
