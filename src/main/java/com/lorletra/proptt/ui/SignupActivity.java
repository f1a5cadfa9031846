/*
 * Runs the sign-up screen: it collects an ID, password, confirmation, name, email and country,
 * registers the profile through audioRouter, then signs the new account in. onCreate starts an
 * asynchronous country lookup and binds every view and listener in initViews. Text watchers keep
 * the five-slot validationFlags array current, and the sign-up button is enabled only while all
 * five slots are 1. A successful createProfile runs startSession, which stores the credentials and
 * starts PTTService. Later, onProfile matches the returned UserID against the session account,
 * saves the login to prefs, opens MainActivity and finishes.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.LogSink;
import app.model2.ClientConfig;
import app.util2.PasswordInputFilters;

/**
 * The audioRouter, prefs, userInfo, networkManager, logTag and progress-dialog helpers used here
 * are not declared in this class, so they come from the superclass chain.
 */
public class SignupActivity extends RootActivity {
    private View actionBar;
    private EditText idInput,passwordInput,confirmPasswordInput,nameInput,emailInput;
    private TextView domainText;
    private Button idCheckButton,signUpButton;
    /**
     * Status code from the last verifyUserId reply; only 200 marks the ID as accepted.
     */
    private int idCheckCode;
    /**
     * Keeps at most one dialog on screen: each show path dismisses the previous dialog before
     * replacing it, and onDestroy dismisses whatever is left.
     */
    private Dialog currentDialog;
    private TextView countryButton;
    /**
     * Set first by the country lookup and then by onActivityResult; sent as the country argument
     * of createProfile.
     */
    private String countryCode;
    /**
     * Raw JSON text of the "Nations" array, passed unchanged to SelectCountryActivity.
     */
    private String nationsJson;
    /**
     * Snapshot of the ID text taken before each edit, so afterTextChanged can roll back a rejected
     * character.
     */
    private String previousText;

    /**
     * Slots: 0 is ID checked, 1 is password non-empty, 2 is confirmation non-empty, 3 is name
     * non-empty, 4 is email non-empty; 1 means satisfied.
     */
    private int[] validationFlags;
    private boolean combinationValid = true;
    private boolean passwordMatched = false;
    private boolean emailValid = false;
    /**
     * These booleans are checked when the sign-up button is clicked, not when it is enabled. So
     * the button can be active while the password is short or the email is malformed.
     */
    private boolean lengthValid = false;

    private boolean isValidEmail(String target) {
        String emailRegex = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
        Pattern emailPattern = Pattern.compile(emailRegex);

        Matcher m = emailPattern.matcher(target);
        return m.matches();
    }

    /**
     * Sends the device language, network operator name and user country to findNation. The
     * callback parses {"DetectedNation", "Nations"} from the reply and sets countryCode and
     * nationsJson.
     */
    private void detectCountry() {
        showProgressDialog();
        audioRouter.findNation(Locale.getDefault().getLanguage(), Util.getNetworkOperatorName(this), Util.getUserCountry(this)
                , new LogSink() {
                    @Override
                    public void write(int hh, String s) {
                        try {
                            JSONObject result = new JSONObject(s);
                            countryCode = result.getString("DetectedNation");
                            JSONArray jA = result.getJSONArray("Nations");
                            nationsJson = jA.toString();
                            // Looks for the nation whose Code equals the detected one and shows
                            // its Name. If nothing matches, the button text is left alone but
                            // countryCode still holds the detected value.
                            for (int i = 0; i < jA.length(); i++) {
                                if (jA.getJSONObject(i).getString("Code").equals(countryCode)) {
                                    countryButton.setText(jA.getJSONObject(i).getString("Name"));
                                    countryCode = jA.getJSONObject(i).getString("Code");
                                }
                            }

                        } catch (JSONException jsonE) {
                            jsonE.printStackTrace();
                            DLog.log(logTag, "국가데이터 받아오기 실패");
                        }
                        // Placed after the try/catch so the progress dialog closes whether parsing
                        // succeeded or not.
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Filled by startSession and read back in onProfile when the login is saved.
     */
    private String account;
    private String sha512Password;
    private String simple_password;

    private void startSession() {
        // The ID is lowercased before the domain is appended. For example "Alice" becomes "alice@"
        // plus the domain string.
        account = idInput.getEditableText().toString().toLowerCase() + "@" + getString(R.string.domain);
        simple_password = passwordInput.getEditableText().toString();
        sha512Password = Util.sha512(simple_password);

        DLog.log(logTag,"login mAccount : "+account);

        // The session config receives the account as user ID, the SHA-512 hash as app key and the
        // plain password as app secret.
        ClientConfig config = prefs.getSessionRepository();
        config.setUserId(account);
        config.setAppKey(sha512Password);
        config.setAppSecret(simple_password);

        // Points this account's provisioning at the server URI that audioRouter currently uses
        // directly.
        userInfo.setProvisionServerURIForUser(account,audioRouter.getDirectServerUri());

        Intent intent = new Intent(this, PTTService.class);

        // From API 26 a background-started service must go through startForegroundService, and
        // prefs records that this path was taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            prefs.setForegroundServiceStarted(true);
        } else {
            startService(intent);
        }
    }

    private void initViews() {
        validationFlags = new int[5];
        countryButton = findViewById(R.id.country_button);
        actionBar = findViewById(R.id.signup_action_bar);
        idInput = findViewById(R.id.signup_id_input);
        domainText = findViewById(R.id.txt_domain);
        idCheckButton = findViewById(R.id.id_check_button);
        passwordInput = findViewById(R.id.edit_input_pw);
        confirmPasswordInput = findViewById(R.id.edit_confirm_pw);
        nameInput = findViewById(R.id.edit_input_name);
        emailInput = findViewById(R.id.edit_input_email);
        signUpButton = findViewById(R.id.btn_sign_up);

        domainText.setText("@" + getString(R.string.domain));

        idCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check sends the raw typed ID plus "@" and the domain, without lowercasing.
                audioRouter.verifyUserId(idInput.getText().toString() + "@" + getString(R.string.domain), new LogSink() {
                    @Override
                    public void write(int hh, String s) {
                        idCheckCode = hh;
                        // On 200 the button switches to its checked look, slot 0 is set, and
                        // sign-up is enabled only if the other four slots are already 1.
                        if(idCheckCode == 200){
                            idCheckButton.setBackgroundResource(R.drawable.id_checked);
                            idCheckButton.setTextColor(Color.parseColor("#ffffff"));
                            idCheckButton.setText("Checked");

                            validationFlags[0] = 1;
                            if((validationFlags[0]==1)&(validationFlags[1]==1)&(validationFlags[2]==1)&(validationFlags[3]==1)&(validationFlags[4]==1)){
                                signUpButton.setEnabled(true);
                            }
                        }else {
                            // Any status other than 200 shows the shared OK dialog filled with the
                            // ID-check failure texts.
                            View dialogView = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);
                            dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (currentDialog != null) {
                                        currentDialog.dismiss();
                                    }
                                }
                            });

                            TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
                            TextView proBtn = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
                            TextView proBtn2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);
                            dialogTitle.setText(getString(R.string.VerifyID));
                            proBtn.setText(getString(R.string.FailToCheckID));
                            proBtn2.setText(getString(R.string.FailToCheckID2));

                            if(currentDialog != null) currentDialog.dismiss();
                            currentDialog = new AlertDialog.Builder(SignupActivity.this)
                                    .setView(dialogView)
                                    .show();
                        }
                    }
                });
            }
        });

        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit cancels an earlier successful check, so slot 0 is cleared and sign-up
                // is disabled until the ID is checked again.
                validationFlags[0] = 0;
                signUpButton.setEnabled(false);

                ColorStateList colors = null;
                // Rebuilds the check button's text colors from the selector resource, using the
                // theme-aware overload on API 23 and up. If parsing fails, colors stays null.
                XmlResourceParser xrp = getResources().getXml(R.drawable.selector_id_check_text);
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        colors = ColorStateList.createFromXml(getResources(), xrp, getTheme());
                    }else{
                        colors = ColorStateList.createFromXml(getResources(), xrp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                idCheckButton.setTextColor(colors);
                idCheckButton.setBackgroundResource(R.drawable.selector_id_check);
                idCheckButton.setText(getResources().getString(R.string.CheckID));

                // The check button is usable only with 5 or more characters; lengths 0 to 4
                // disable it.
                if(charSequence.length()>=5){
                    idCheckButton.setEnabled(true);
                }else if(charSequence.length()<=4){
                    idCheckButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rejects any character outside letters, digits, dot and hyphen by restoring
                // previousText. For example typing "_" after "ab" puts back "ab". The restored
                // text fires the watcher again, but it now passes the pattern, so it stops there.
                if(editable.toString().length()>0){
                    Pattern pattern = Pattern.compile("^[a-zA-Z0-9.-]+$");
                    Matcher matcher = pattern.matcher(editable);
                    if(!matcher.matches()){
                        idInput.setText(previousText);
                        // Moves the cursor to the end of the restored text.
                        idInput.setSelection(idInput.length());
                    }
                }
            }
        });

        passwordInput.setFilters(PasswordInputFilters.create(this));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Slot 1 only tracks that the field is non-empty; the 8-character minimum is kept
                // apart in lengthValid. For example a 7-character password can enable the button,
                // but the click then shows the length error.
                if(charSequence.length()>0){
                    validationFlags[1] = 1;
                    if((validationFlags[0]==1)&(validationFlags[1]==1)&(validationFlags[2]==1)&(validationFlags[3]==1)&(validationFlags[4]==1)){
                        signUpButton.setEnabled(true);
                    }

                    if(charSequence.length()>=8){
                        lengthValid = true;
                    }else{
                        lengthValid = false;
                    }
                }else{
                    validationFlags[1] = 0;
                    lengthValid = false;
                    signUpButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When focus leaves a non-empty password shorter than 8 characters, the password
                // error dialog opens right away.
                if(b == false){
                    if(passwordInput.getText().toString().length()>0){
                        if(!lengthValid){
                            showPasswordError();
                        }
                    }
                }
            }
        });

        confirmPasswordInput.setFilters(PasswordInputFilters.create(this));
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Compares against the password as it is now, but only when the confirmation
                // changes. That is why the sign-up click computes the match again.
                if(passwordInput.getText().toString().equals(charSequence.toString())){ //일치하는 경우
                    passwordMatched = true;
                }else{ //일치하지 않은경우
                    passwordMatched = false;
                }

                if(charSequence.length()>0){
                    validationFlags[2] = 1;
                    if((validationFlags[0]==1)&(validationFlags[1]==1)&(validationFlags[2]==1)&(validationFlags[3]==1)&(validationFlags[4]==1)){
                        signUpButton.setEnabled(true);
                    }
                }else{
                    validationFlags[2] = 0;
                    signUpButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Slot 3 asks only for a non-empty name; there is no other check on it.
                if(charSequence.length()>0){
                    validationFlags[3] = 1;
                    if((validationFlags[0]==1)&(validationFlags[1]==1)&(validationFlags[2]==1)&(validationFlags[3]==1)&(validationFlags[4]==1)){
                        signUpButton.setEnabled(true);
                    }
                }else{
                    validationFlags[3] = 0;
                    signUpButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Both views toggle the same state, and the selected flag of layoutShowPassword records
        // whether the text is currently visible.
        View layoutShowPassword = findViewById(R.id.layout_show_password);
        Button saveShowPassword = (Button) findViewById(R.id.save_show_password);

        // 129: hidden password text, 145: visible password text
        layoutShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the state before the toggle: selected means it was visible, so the fields
                // go back to hidden, and the reverse.
                boolean showPassword = layoutShowPassword.isSelected();
                layoutShowPassword.setSelected(!showPassword);
                passwordInput.setInputType(showPassword ? 129 : 145);
                confirmPasswordInput.setInputType(showPassword ? 129 : 145);
                try{
                    // Both cursors move to the confirmation's length, which fits inside both texts
                    // because of the length check. For example with a 10-character password and a
                    // 6-character confirmation, both cursors land at 6.
                    if(passwordInput.getText().length() >=confirmPasswordInput.getText().length()){
                        passwordInput.setSelection(confirmPasswordInput.getText().length());
                        confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }
        });

        saveShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showPassword = layoutShowPassword.isSelected();
                layoutShowPassword.setSelected(!showPassword);
                passwordInput.setInputType(showPassword ? 129 : 145);
                confirmPasswordInput.setInputType(showPassword ? 129 : 145);
                try{
                    if(passwordInput.getText().length() >=confirmPasswordInput.getText().length()){
                        passwordInput.setSelection(confirmPasswordInput.getText().length());
                        confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }
        });

        TextView actionBarTitle = actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.SignUpForProPTT));
        actionBar.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // emailValid records the format check for the click handler, while slot 4 below
                // asks only for a non-empty field.
                if(isValidEmail(charSequence.toString())){
                    emailValid = true;
                }else{
                    emailValid = false;
                }

                if(charSequence.length()>0){
                    validationFlags[4] = 1;
                    if((validationFlags[0]==1)&(validationFlags[1]==1)&(validationFlags[2]==1)&(validationFlags[3]==1)&(validationFlags[4]==1)){
                        signUpButton.setEnabled(true);
                    }
                }else{
                    validationFlags[4] = 0;
                    signUpButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the country picker with the nation list and the current code. The choice
                // comes back through onActivityResult under request code 2001.
                Intent intent = new Intent(SignupActivity.this, SelectCountryActivity.class);
                intent.putExtra("jString", nationsJson);
                intent.putExtra("Code", countryCode);
                startActivityForResult(intent, 2001);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Computed again here because passwordMatched is only refreshed on confirmation
                // edits and goes stale if the password is edited afterwards.
                passwordMatched = passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString());
                // Checks run in order: length and match first, then email format. Any password
                // failure falls to showPasswordError, which picks the message.
                if(lengthValid == true && passwordMatched == true){
                    if(emailValid == false){
                        showEmailError();
                    }else{
                        // When a direct server URI is set and does not contain that host string,
                        // automatic server setting is switched on and the stored direct address is
                        // cleared.
                        if((audioRouter.getDirectServerUri().length() > 0) && !(audioRouter.getDirectServerUri().contains("dev-host.example"))){
                            prefs.putBooleanPref("KEY_SERVER_SETTING_AUTO", true);
                            prefs.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", null);
                        }

                        showProgressDialog();
                        // The current network connection is dropped before the profile request is
                        // sent.
                        networkManager.disconnect(true);

                        // Sends the ID with the domain, the fixed type "P", name, plain password,
                        // email, country code and an "Android/" client string built from the OS
                        // release. The other arguments are passed as null.
                        audioRouter.createProfile(idInput.getText().toString() + "@" + getString(R.string.domain)
                                , "P"
                                , nameInput.getText().toString()
                                , passwordInput.getText().toString()
                                , emailInput.getText().toString()
                                , countryCode
                                , null
                                , null
                                , "Android/" + Build.VERSION.RELEASE
                                , null
                                , new LogSink() {
                            @Override
                            public void write(int hh, String s) {
                                // On 200 the connection is dropped again and startSession begins
                                // the login. The progress dialog stays up until onProfile
                                // dismisses it. Any other code only logs and closes the progress
                                // dialog.
                                if (hh == 200) {
                                    networkManager.disconnect(true);
                                    startSession();
                                    DLog.log(logTag, "Sign up Success");
                                } else {
                                    DLog.log(logTag, "Sign up Fail");
                                    dismissProgressDialog();
                                }
                            }
                        });
                    }
                }else{
                    showPasswordError();
                }
            }
        });
    }

    /**
     * Reuses the OK dialog layout with the email texts and clears its second line.
     */
    private void showEmailError() {
        View dialogView = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);
        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView proBtn = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
        TextView proBtn2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);
        dialogTitle.setText(getString(R.string.Email));
        proBtn.setText(getString(R.string.EmailWrong));
        proBtn2.setText(null);

        if(currentDialog != null) currentDialog.dismiss();
        currentDialog = new AlertDialog.Builder(SignupActivity.this)
                .setView(dialogView)
                .show();
    }

    /**
     * Only one reason is shown, picked in priority order: length, then combination, then mismatch.
     * If none fails, the first line keeps the layout's own text.
     */
    private void showPasswordError() {
        View dialogView = getLayoutInflater().inflate(R.layout.custom_ok_dialog, null);
        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
            }
        });

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView proBtn = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
        TextView proBtn2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);
        dialogTitle.setText(getString(R.string.PasswordWrong));
        proBtn2.setText(null);

        if(lengthValid == false){
            proBtn.setText(getString(R.string.PasswordWrongLength));
        }else if(combinationValid == false){
            proBtn.setText(getString(R.string.PasswordWrongComibnation));
        }else if(passwordMatched == false){
            proBtn.setText(getString(R.string.PasswordNotMatched));
        }

        if(currentDialog != null) currentDialog.dismiss();
        currentDialog = new AlertDialog.Builder(SignupActivity.this)
                .setView(dialogView)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the country picker (request 2001) is used. Its countryName
        // and countryCode extras replace the current selection.
        if (resultCode == RESULT_OK && requestCode == 2001) {
            String countryName = data.getStringExtra("countryName");
            countryCode = data.getStringExtra("countryCode");
            countryButton.setText(countryName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // The country lookup starts before initViews, which binds the views and listeners.
        detectCountry();
        initViews();

        if(prefs.getCallState()!=3){
            prefs.getCallState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the activity, and clearing the field drops
        // the reference.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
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
                    if (jsonObject.has("UserID") && jsonObject.getString("UserID").equals(prefs.getSessionRepository().getAccount())) {
                        //first save user_id as empty
                        prefs.putStringPref("KEY_USERID", "");

                        DLog.log(logTag, "saveString mAccount : " + account);
                        Intent intent = new Intent(SignupActivity.this, MainActivity.class);
                        intent.putExtra("IsReady", true);
                        prefs.putStringPref("KEY_USER_PASSWORD", sha512Password);
                        prefs.putStringPref("KEY_USERID", account);
                        dismissProgressDialog();
                        startActivity(intent);

                        Intent result = new Intent();

                        setResult(RESULT_OK,result);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
