/*
 * Lets the user set a new lock password by typing it twice. Two text watchers keep `lengthValid`
 * and `passwordsMatch` up to date and toggle the confirm button, and leaving the first field with
 * an invalid value shows a check dialog. Pressing confirm with both flags true shows a description
 * dialog. Its OK stores `Util.sha512` of the new password through `settings`, sets the lock type
 * to USER_SETTING_PASSWORD and returns RESULT_OK. Otherwise an error dialog names the first rule
 * that failed. Error dialogs share `dialog7`, while the success dialog uses the inherited
 * `showOkDialog` and `alertDialog`.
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
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import com.lorletra.propttsdk.utils.Util;

public class ChangeLockAccountPasswordActivity extends RootActivity {

    private View actionBarView;
    private Button confirmButton;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    /**
     * Single slot for this screen's error and check dialogs; each show dismisses the previous one,
     * and `onDestroy` clears it.
     */
    private Dialog dialog7;

    private String savedPasswordHash;

    /**
     * These are boxed Booleans unboxed in the listeners. `initViews` must assign them before any
     * listener runs, or unboxing null would throw NullPointerException.
     */
    private Boolean lengthValid;
    private Boolean passwordsMatch;
    /**
     * Starts true, and no method in this class assigns it, so checks that read it pass on this
     * flag.
     */
    private Boolean combinationValid = true;

    private ClientConfig userAccount;

    private final int stateOne = 1;
    private final int stateTwo = 2;

    private void initViews() {
        userAccount = PTTRepository2.initInstance(this).getSessionRepository();
        savedPasswordHash = userAccount.getAppKey();
        lengthValid = false;
        passwordsMatch = false;

        confirmButton = (Button) findViewById(R.id.btn_pw_change);
        newPasswordInput = (EditText) findViewById(R.id.new_pw);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_pw);
        actionBarView = findViewById(R.id.change_password_action_bar);

        final TextView actionBarTitleView = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitleView.setText(getResources().getString(R.string.ChangeLockPassword));
        actionBarView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both flags must hold. The confirm watcher can enable the button on length alone,
                // so this check is what stops a mismatch.
                if (lengthValid == true && passwordsMatch == true) {
                    showOkDialog(getString(R.string.ChangeLockPasswordDescription), getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the description dialog before the new password is saved and
                            // the screen finishes.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }

                            // Only the hash is saved. It uses the same Util.sha512 as other
                            // password checks, so stored values stay comparable.
                            settings.setUserSettingPassword(Util.sha512(newPasswordInput.getText().toString()));

                            // The lock type is switched only after the hash is stored, so the type
                            // never points at a missing password.
                            settings.setLockPasswordType(PttPreferences.LockPasswordType.USER_SETTING_PASSWORD);

                            // RESULT_OK lets the calling screen know the lock password was
                            // changed.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
                else {
                    // For example, new "12" and confirm "12" land here with `lengthValid` false.
                    showPasswordErrorDialog();
                }
            }
        });

        newPasswordInput.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Runs only when focus leaves the field with text in it. For example, "abc" fails
                // the length rule and shows the check dialog.
                if (!hasFocus) {
                    if (newPasswordInput.getText().toString().length() > 0) {
                        if (lengthValid == false || combinationValid == false) {
                            showPasswordCheckDialog();
                        }
                    }
                }
            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // `emailEntered` here tests the new password. With new "1234" and confirm "1234",
                // the match and length 4 both pass and the button is enabled, while "123" disables
                // it. Emptying the field clears `lengthValid` but leaves `passwordsMatch` as last
                // computed.
                Boolean emailEntered = charSequence.length() > 0;

                if (emailEntered) {
                    // The minimum length is 4 characters; shorter input disables the button.
                    // Editing this field also re-checks the match with the confirm field.
                    passwordsMatch = charSequence.toString().equals(confirmPasswordInput.getText().toString());
                    if (charSequence.length() >= 4) {
                        lengthValid = true;
                        if (passwordsMatch == true) confirmButton.setEnabled(true);
                    }
                    else {
                        lengthValid = false;
                        confirmButton.setEnabled(false);
                    }
                }
                else {
                    lengthValid = false;
                    confirmButton.setEnabled(false);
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
                // The button is enabled based on length alone; whether the passwords match is only
                // checked when it is pressed. The match is recalculated when either field
                // changes.
                confirmButton.setEnabled(lengthValid ? true : false);
                // Example: new "1234" and confirm "12" enable the button because `lengthValid` is
                // true, but `passwordsMatch` is false, so pressing it shows PasswordNotMatched.
                passwordsMatch = charSequence.toString().equals(newPasswordInput.getText().toString()) ? true : false;
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Picks a message by fixed priority: length, then combination, then match. If none fails, the
     * message view keeps the layout's own text.
     */
    private void showPasswordErrorDialog() {

        final View view = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);

        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog7 != null) {
                    dialog7.dismiss();
                }
            }
        });

        ((TextView)view.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
        ((TextView)view.findViewById(R.id.fail_to_check_id2)).setText((String) null);
        // For example, new "12" with confirm "34" shows the four-length message, not the mismatch,
        // because length is tested first.
        if (lengthValid == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongFourLength));
        else if (combinationValid == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongComibnation));
        else if (passwordsMatch == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordNotMatched));

        if (dialog7 != null) {
            dialog7.dismiss();
        }

        // Applies the inherited `changeFont` to the inflated view before the dialog is built.
        changeFont(getApplicationContext(), view);

        dialog7 = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(view)
                .show();
    }

    /**
     * Same message choice as the error dialog, but triggered when focus leaves the new password
     * field rather than by the confirm button.
     */
    private void showPasswordCheckDialog() {

        final View view = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);

        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog7 != null) {
                    dialog7.dismiss();
                }
            }
        });

        ((TextView)view.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
        ((TextView)view.findViewById(R.id.fail_to_check_id2)).setText((String) null);
        if (lengthValid == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongFourLength));
        else if (combinationValid == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongComibnation));
        else if (passwordsMatch == false) ((TextView)view.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordNotMatched));

        if (dialog7 != null) {
            dialog7.dismiss();
        }

        changeFont(getApplicationContext(), view);

        dialog7 = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(view)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before `initViews` looks up its views.
        setContentView(R.layout.activity_change_lock_password);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any open dialog so none outlives the activity, and drops the reference.
        if (dialog7 != null) {
            dialog7.dismiss();
            dialog7 = null;
        }
    }
}
