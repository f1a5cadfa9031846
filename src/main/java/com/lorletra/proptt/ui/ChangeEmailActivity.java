/*
 * Lets the user submit a new email address for the current session and handles the server's reply.
 * `initViews` adds two text watchers that record in `fieldValidity` whether each input is
 * non-empty, and they enable or disable the submit button. The submit handler checks the address
 * format and, unless debug mode is on, the password hash. It then sends a JSON body through
 * `networkManager.updateProfile`. The reply comes back in `onProfileUpdated`, which shows a
 * non-cancelable dialog that either closes the screen or starts `EmailVerificationActivity`, and a
 * RESULT_OK from that activity finishes this one. All dialogs share the `dialog6` slot, so showing
 * one dismisses the one before it.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.SessionRepository2;
import app.model2.PTTRepository2;
import com.lorletra.propttsdk.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailActivity extends RootActivity {

    /**
     * Holds the one dialog this screen is showing; each show path dismisses it before replacing
     * it, and `onDestroy` clears it.
     */
    private Dialog dialog6;

    /**
     * Session source for the debug flag, app key, account type and the `getServerUrl` value shown
     * at the top.
     */
    private SessionRepository2 userAccount;

    private View actionBarView;
    private TextView emailView;
    private EditText newEmailInput;
    private EditText confirmPasswordInput;
    private TextView passwordHintView;
    private Button submitButton;

    // [0]: new email entered, [1]: password entered
    private int[] fieldValidity;

    /**
     * Set by the password watcher only while that field has text, so clearing the field leaves the
     * previous value here.
     */
    private String typedPassword;
    /**
     * Read once from `getAppKey` at startup; on submit it is compared with `Util.sha512` of
     * `typedPassword`.
     */
    private String savedPasswordHash;
    /**
     * Passed to `startActivityForResult` for `EmailVerificationActivity`; `onActivityResult`
     * finishes this screen only for this code together with RESULT_OK.
     */
    private final int verificationRequestCode = 4002;

    private boolean isValidEmail(String emailInput) {
        String emailPattern = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(emailInput);
        return matcher.matches();
    }

    private void initViews() {
        userAccount = PTTRepository2.initInstance(this).getSessionRepository();
        // Both slots start at 0; only the watchers below set them to 1.
        fieldValidity = new int[2];
        savedPasswordHash = userAccount.getAppKey();

        emailView = findViewById(R.id.txt_email);
        // `onProfileUpdated` sets this text again from the same getter after a successful update.
        emailView.setText(userAccount.getServerUrl());
        newEmailInput = findViewById(R.id.edit_new_email);
        confirmPasswordInput = findViewById(R.id.edit_confirm_pass_word);
        submitButton = findViewById(R.id.btn_email_change);
        passwordHintView = findViewById(R.id.txt_enter_your_pw);
        actionBarView = findViewById(R.id.change_email_action_bar);

        final TextView actionBarTitleView = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitleView.setText(getResources().getString(R.string.ChangeEmail));
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // In debug mode the password input and its hint are hidden. The email watcher alone then
        // enables submit, and the submit handler skips the hash comparison.
        if (userAccount.getDebugEnabled())
        {
            confirmPasswordInput.setVisibility(View.GONE);
            passwordHintView.setVisibility(View.GONE);
        }

        newEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // In debug mode any non-empty email enables submit; otherwise both slots must be
                // 1. Emptying the field resets slot 0 and disables the button in either mode.
                Boolean emailEntered = charSequence.length() > 0;

                if (emailEntered) {
                    fieldValidity[0] = 1;

                    if (userAccount.getDebugEnabled()) {
                        if (fieldValidity[0] == 1) submitButton.setEnabled(true);
                    } else {
                        if ((fieldValidity[0] == 1) & (fieldValidity[1] == 1))
                            submitButton.setEnabled(true);
                    }
                }
                else {
                    fieldValidity[0] = 0;
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // `emailEntered` here tests the password text. For example, typing "x" while an
                // email is present sets slot 1 to 1 and enables submit.
                Boolean emailEntered = charSequence.length() > 0;

                if (emailEntered) {
                    typedPassword = charSequence.toString();
                    fieldValidity[1] = 1;

                    if ((fieldValidity[0] == 1) & (fieldValidity[1] == 1))
                        submitButton.setEnabled(true);
                }
                else {
                    fieldValidity[1] = 0;
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: format first, then password, then the network call. So a
                // badly formed address shows the email error even when the password is also wrong.
                if (!isValidEmail(newEmailInput.getText().toString())) {
                    showEmailErrorDialog();
                }
                else if (!userAccount.getDebugEnabled() && !Util.sha512(typedPassword.toString()).equals(savedPasswordHash)) {
                    showPasswordErrorDialog();
                }
                else {
                    // The progress dialog is dismissed only in `onProfileUpdated`, and only when
                    // the reply's UserID matches the session.
                    showProgressDialog(); // start progress icon

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Email", newEmailInput.getText().toString());
                        networkManager.updateProfile(jsonObject.toString());
                    } catch (JSONException e) {
                        // On a JSONException the trace is printed and `updateProfile` is not
                        // reached.
                        e.printStackTrace();
                    }
                }
            }
        });

        // The layout's selected state acts as the visibility flag: selected means the password is
        // shown as plain text.
        final View show_password_layout = findViewById(R.id.layout_show_password);
        final Button show_password_button = findViewById(R.id.save_show_password);

        // Debug mode hides this button along with the password field; the layout's own click
        // listener below is still attached.
        if (userAccount.getDebugEnabled()) show_password_button.setVisibility(View.GONE);

        show_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before it is flipped. If it was selected (text visible), the
                // field switches back to a masked password type; otherwise it switches to the
                // visible type.
                boolean selected = show_password_layout.isSelected();
                show_password_layout.setSelected(!selected);

                confirmPasswordInput.setInputType(selected ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // Places the cursor at the end of the text after the input type changes.
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
            }
        });

        // Runs the same toggle as the button, so a tap on either view flips the one shared
        // selected flag.
        show_password_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = show_password_layout.isSelected();
                show_password_layout.setSelected(!selected);

                confirmPasswordInput.setInputType(selected ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
            }
        });
    } // initViews

    /**
     * Shows the bad-format message in `custom_ok_dialog`. Its OK dismisses whatever `dialog6`
     * holds at that moment, which is this dialog.
     */
    private void showEmailErrorDialog() {

        final View view = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);

        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog6 != null) {
                    dialog6.dismiss();
                }
            }
        });

        ((TextView)view.findViewById(R.id.dialog_title)).setText(getString(R.string.Email));
        ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.EmailWrong));
        ((TextView)view.findViewById(R.id.fail_to_check_id2)).setText((String) null);

        // Dismisses the earlier dialog before the reference is overwritten, so the old one is not
        // left on screen without a handle.
        if (dialog6 != null) {
            dialog6.dismiss();
        }

        dialog6 = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(view)
                .show();
    }

    /**
     * Same flow as the email error dialog, but with the wrong-password title and text.
     */
    private void showPasswordErrorDialog() {

        final View view = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);

        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog6 != null) {
                    dialog6.dismiss();
                }
            }
        });

        ((TextView)view.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
        ((TextView)view.findViewById(R.id.fail_to_check_id2)).setText((String) null);
        ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.CurrentPasswordWrong));

        if (dialog6 != null) {
            dialog6.dismiss();
        }

        dialog6 = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(view)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switching on `resultCode` first means a cancelled or other result leaves this screen
        // open.
        switch (resultCode)
        {
            case Activity.RESULT_OK :
                switch (requestCode)
                {
                    case verificationRequestCode :
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before `initViews`, because every `findViewById` there looks in
        // it.
        setContentView(R.layout.activity_change_email);

        initViews();
    } // onCreate

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Dismisses any open dialog so none stays attached after the activity is destroyed, and
        // drops the reference.
        if (dialog6 != null) {
            dialog6.dismiss();
            dialog6 = null;
        }
    } // onDestroy

    @Override
    public void onProfileUpdated(final String postData) {
        super.onProfileUpdated(postData);

        // `runOnUiThread` runs the block on the UI thread, which the view and dialog calls inside
        // it require.
        runOnUiThread(new Runnable() {
            public void run() {
                // Any exception, such as a missing UserID key in `postData`, is caught below and
                // only printed.
                try {
                    JSONObject parsed = new JSONObject(postData);
                    // The reply is acted on only when its UserID equals the session's user id.
                    // `equals` needs both the same type and the same value; on a mismatch nothing
                    // happens and the progress dialog stays up.
                    if (parsed.get("UserID").equals(PTTRepository2.initInstance(ChangeEmailActivity.this).getSessionRepository().getUserId())) {
                        final View view = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);

                        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog6 != null) {
                                    dialog6.dismiss();
                                    dialog6 = null;
                                }
                                // For account types 3 and 4 the screen closes without
                                // starting email verification.
                                if (userAccount.getAccountType() == 3 || userAccount.getAccountType() == 4) finish();
                                else {
                                    // Verification is started for a result, so a RESULT_OK from it
                                    // reaches `onActivityResult` with `verificationRequestCode`
                                    // and closes this screen.
                                    Intent i = new Intent(ChangeEmailActivity.this,
                                            EmailVerificationActivity.class);
                                    startActivityForResult(i, verificationRequestCode);
                                }
                            }
                        });

                        ((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.ChangeEmail));
                        ((TextView) view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.AlertChangedEmail));
                        ((TextView) view.findViewById(R.id.fail_to_check_id2)).setText((String) null);

                        // Any earlier dialog is dismissed before the confirmation replaces it.
                        if (dialog6 != null) {
                            dialog6.dismiss();
                        }

                        // This dialog is built with create() and shown explicitly so it can first be
                        // made non-cancelable. The user has to press OK, which then either closes
                        // the screen or starts verification.
                        dialog6 = new androidx.appcompat.app.AlertDialog.Builder(ChangeEmailActivity.this)
                                .setView(view)
                                .create();

                        // Non-cancelable, so back or an outside tap cannot skip the OK handler.
                        dialog6.setCancelable(false);
                        dialog6.show();

                        // Sets CheckedEmail to false in the shared server config object after the
                        // successful change.
                        PTTRepository2.initInstance(ChangeEmailActivity.this).getServerConfigObject().put("CheckedEmail", false);

                        emailView.setText(userAccount.getServerUrl());
                        // Clears the waiting-for-email-verification flag in `settings`.
                        settings.setWaitingForEmailVerification(false);

                        dismissProgressDialog(); // dismiss progress icon
                    }
                } // try
                catch(Exception ex) {ex.printStackTrace();}
            } // run
        });
    } // OnProfileUpdated

} // ChangeEmailActivity
