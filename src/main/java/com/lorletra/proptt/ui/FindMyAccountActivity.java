/*
 * Account recovery screen with two tabs that swap drawers in one container: one looks up user IDs
 * by name and email, the other requests a password reset for an id@domain account. On creation it
 * asks audioRouter for the nation list and the detected country, then inflates and wires the
 * views. The fieldFilled flags, kept current by text watchers, decide when the two action buttons
 * are enabled. Country choice goes to SelectCountryActivity under request code 2001 and comes back
 * through onActivityResult, which replaces countryCode and cloudId, the cloud id that every later
 * lookup and reset sends.
 */
package com.lorletra.proptt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.LogSink;

public class FindMyAccountActivity extends RootActivity {

    private View tabBar, actionBar;
    private EditText userNameInput, emailInput, idForPwInput, domainForPwInput, userNameForPwInput,
            emailForPwInput;
    private TextView myIdText, informationComment, cautionComment, countryButton, resultComment,
            cautionComment2;
    private Button findIdButton, findPwButton, domainDeleteButton, leftTabButton, rightTabButton;

    private LayoutInflater layoutInflater;
    private LinearLayout drawerContainer, findIdDrawer, findPwDrawer;
    private String countryCode, nationsJson;
    /**
     * One flag per input, 1 while that input is non-empty. Indices 0 and 1 drive the ID button,
     * and indices 2 through 5 drive the password button.
     */
    private int[] fieldFilled = new int[6]; // UserName, Email, InputId, UserName, Email, Domain;
    /**
     * Holds the last "Users" array parsed by either ID lookup callback.
     */
    private JSONArray users;
    /**
     * Sent with every lookup and reset. It starts as "1" and is replaced by the selector's
     * "CloudId" extra.
     */
    private String cloudId = "1";

    //get Nation JSON String
    private void loadCountryData() {
        // Sends the device language, the network operator name and the user country. The progress
        // dialog is dismissed in the callback whether parsing succeeds or fails.
        showProgressDialog();

        audioRouter.findNation(Locale.getDefault().getLanguage() ,Util.getNetworkOperatorName(FindMyAccountActivity.this),
                Util.getUserCountry(FindMyAccountActivity.this), new LogSink() {
            @Override
            public void write(int errorCode, String msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // countryCode starts as the server's DetectedNation. The loop below shows the
                    // Name of the Nations entry whose Code matches it. If no entry matches, the
                    // button label stays unchanged and countryCode keeps the detected value.
                    countryCode = jsonObject.getString("DetectedNation");

                    JSONArray jsonArray = jsonObject.getJSONArray("Nations");
                    // Kept as a string so it can be handed to SelectCountryActivity as the
                    // "jString" extra.
                    nationsJson = jsonArray.toString();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("Code").equals(countryCode)) {
                            countryButton.setText(jsonArray.getJSONObject(i).getString("Name"));
                            countryCode = jsonArray.getJSONObject(i).getString("Code");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DLog.log(logTag, "국가데이터 받아오기 실패");
                }
                dismissProgressDialog();
            }
        });
    }

    private void setUpViews() {

        // The domain flag starts set, so the password button can enable once id, name and email
        // are typed, even if the domain field is never edited.
        fieldFilled[5] = 1;

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        drawerContainer = (LinearLayout) findViewById(R.id.left_drawer_adder);

        // Both drawers are inflated once and reused, so text typed in one survives switching tabs.
        // The null root leaves them detached until they are added to drawerContainer.
        findIdDrawer = (LinearLayout) layoutInflater.inflate(R.layout.find_my_id_drawer, null);
        findPwDrawer = (LinearLayout) layoutInflater.inflate(R.layout.find_my_pwd_drawer, null);

        countryButton = (TextView) findIdDrawer.findViewById(R.id.country_button);

        actionBar = findViewById(R.id.find_my_account_action_bar);

        userNameInput = (EditText) findIdDrawer.findViewById(R.id.edit_user_name_input);
        emailInput = (EditText) findIdDrawer.findViewById(R.id.edit_email_input);
        findIdButton = (Button) findIdDrawer.findViewById(R.id.btn_find_id);

        myIdText = (TextView) findIdDrawer.findViewById(R.id.txt_my_id);
        informationComment = (TextView) findIdDrawer.findViewById(R.id.txt_information_comment);
        cautionComment = (TextView) findIdDrawer.findViewById(R.id.txt_caution_comment);

        findPwButton = (Button) findPwDrawer.findViewById(R.id.btn_find_pw);
        idForPwInput = (EditText) findPwDrawer.findViewById(R.id.edit_id_for_pw);
        domainForPwInput = (EditText) findPwDrawer.findViewById(R.id.edit_domain_for_pw);
        userNameForPwInput = (EditText) findPwDrawer.findViewById(R.id.edit_user_name_for_pw);
        emailForPwInput = (EditText) findPwDrawer.findViewById(R.id.edit_email_for_pw);

        resultComment = (TextView) findPwDrawer.findViewById(R.id.txt_result_comment);
        cautionComment2 = (TextView) findPwDrawer.findViewById(R.id.txt_caution_comment2);

        domainDeleteButton = (Button) findPwDrawer.findViewById(R.id.domain_delete_button);
        tabBar = findViewById(R.id.friend_share_btn);
        leftTabButton = (Button) tabBar.findViewById(R.id.left_btn);
        rightTabButton = (Button) tabBar.findViewById(R.id.right_btn);

        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText
                (getResources().getString(R.string.FindAccount));
        // The close button in the action bar simply finishes the activity.
        actionBar.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        leftTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                leftTabButton.setSelected(true);
                rightTabButton.setSelected(false);
                // Clearing first keeps exactly one drawer in the container. Adding a view that
                // still has a parent would throw.
                drawerContainer.removeAllViews();
                drawerContainer.addView(findIdDrawer);
            }
        });

        rightTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                leftTabButton.setSelected(false);
                rightTabButton.setSelected(true);
                drawerContainer.removeAllViews();
                drawerContainer.addView(findPwDrawer);
            }
        });

        // This initial state is the same as a left-tab click: the ID drawer is shown and the left
        // tab is selected.
        leftTabButton.setSelected(true);
        leftTabButton.setText(R.string.ID);
        rightTabButton.setText(R.string.Password);
        drawerContainer.addView(findIdDrawer);

        countryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectCountryActivity = new Intent(FindMyAccountActivity.this, SelectCountryActivity.class);
                // The selector receives the full nations list and the current code. Its answer
                // arrives in onActivityResult under the same 2001 request code.
                selectCountryActivity.putExtra("jString", nationsJson);
                selectCountryActivity.putExtra("Code", countryCode);
                startActivityForResult(selectCountryActivity, 2001);
            }
        });

        domainDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the domain fires its text watcher, which resets the domain flag,
                // disables the password button and hides this delete button.
                domainForPwInput.setText(null);
            }
        });

        /**
         * EditText 리스너.
         */
        emailInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The lookup is sent on any editor action, whatever the button state. The reply is
                // applied only if its code is 200 and findIdButton is enabled when it arrives, so
                // incomplete input produces no visible result.
                audioRouter.findMyId(userNameInput.getText().toString(),
                        emailInput.getText().toString(), cloudId, new LogSink() {
                    @Override
                    public void write(int errorCode, String msg) {
                        if (errorCode == 200) {
                            if (findIdButton.isEnabled()) {
                                InputMethodManager imm = (InputMethodManager) getSystemService
                                        (INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

                                try {
                                    JSONObject jsonObject = new JSONObject(msg);
                                    // The reply is expected to be an object with a "Users" array,
                                    // and each entry's "UserID" becomes one line in myIdText. A
                                    // reply that fails to parse is printed, and the labels keep
                                    // their previous text.
                                    users = jsonObject.getJSONArray("Users");

                                    if (users.length() != 0) {
                                        myIdText.setText(null);
                                        for (int i = 0; i < users.length(); i++) {
                                            myIdText.append(users.getJSONObject(i).getString("UserID") + '\n');
                                        }
                                        // The match count is prepended to the SearchID text, so
                                        // two matches show "2" followed by that string.
                                        informationComment.setText(users.length() + getString(R.string.SearchID));
                                        cautionComment.setText(null);

                                    } else {
                                        myIdText.setText(null);
                                        informationComment.setText(null);
                                        cautionComment.setText(getString(R.string.CannotFindID));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                // Returning true marks the editor action as consumed.
                return true;
            }
        });

        findIdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService
                        (INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the request is sent. A reply with a code other
                // than 200 leaves all result labels unchanged.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


                audioRouter.findMyId(userNameInput.getText().toString(),
                        emailInput.getText().toString(), cloudId, new LogSink() {
                    @Override
                    public void write(int errorCode, String msg) {
                        // Parsing is the same as on the editor-action path, with two differences:
                        // no enabled check is made, and the found list is logged.
                        if (errorCode == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(msg);
                                users = jsonObject.getJSONArray("Users");

                                if (users.length() != 0) {
                                    DLog.log(logTag, "mJsonArray.getJSONObject : " + users.toString());

                                    myIdText.setText(null);
                                    for (int i = 0; i < users.length(); i++) {
                                        myIdText.append(users.getJSONObject(i).getString("UserID") + '\n');
                                    }
                                    informationComment.setText(users.length() + getString(R.string.SearchID));
                                    cautionComment.setText(null);

                                } else {
                                    myIdText.setText(null);
                                    informationComment.setText(null);
                                    cautionComment.setText(getString(R.string.CannotFindID));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        });

        findPwButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService
                        (INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The account is rebuilt as id, "@", domain, so id "abc" with domain "dom" is sent
                // as "abc@dom". Code 200 shows the sent-email message. Any other code clears the
                // result and shows the failure caution.
                audioRouter.resetMyPassword(idForPwInput.getText().toString() + "@" + domainForPwInput.getText().toString(),
                        userNameForPwInput.getText().toString(), emailForPwInput.getText().toString(),
                        cloudId, new LogSink() {
                            @Override
                            public void write(int errorCode, String msg) {
                                if (errorCode == 200) {
                                    resultComment.setText(getString(R.string.SentEmail));
                                    cautionComment2.setText(null);
                                } else {
                                    resultComment.setText(null);
                                    cautionComment2.setText(R.string.CannotFindPassword);
                                }
                            }
                        });
            }
        });

        /**
         * EditText 리스너.
         */
        emailForPwInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                audioRouter.resetMyPassword(idForPwInput.getText().toString() + "@" + domainForPwInput.getText().toString(),
                        userNameForPwInput.getText().toString(), emailForPwInput.getText().toString(),
                        cloudId, new LogSink() {
                            @Override
                            public void write(int errorCode, String msg) {
                                // Unlike the button path, both hiding the keyboard and showing the
                                // result depend on findPwButton being enabled when the reply
                                // arrives. The request itself is sent regardless.
                                if (findPwButton.isEnabled()) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService
                                            (INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(emailForPwInput.getWindowToken(), 0);

                                    if (errorCode == 200) {
                                        resultComment.setText(getString(R.string.SentEmail));
                                        cautionComment2.setText(null);
                                    } else {
                                        resultComment.setText(null);
                                        cautionComment2.setText(R.string.CannotFindPassword);
                                    }
                                }
                            }
                        });

                return true;
            }
        });

        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Becoming non-empty enables the button only when the email flag is also set, and
                // becoming empty always disables it. Typing a name while the email is empty sets
                // flag 0 and leaves the button as it was.
                if (s.length() > 0) {
                    fieldFilled[0] = 1;
                    if (fieldFilled[1] == 1)
                        findIdButton.setEnabled(true);
                } else {
                    fieldFilled[0] = 0;
                    findIdButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fieldFilled[1] = 1;
                    if (fieldFilled[0] == 1)
                        findIdButton.setEnabled(true);
                } else {
                    fieldFilled[1] = 0;
                    findIdButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        idForPwInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fieldFilled[2] = 1;
                    // The password button needs flags 2 through 5 all set. Using & on these
                    // booleans evaluates all three tests and gives the same result as &&.
                    if ((fieldFilled[3] == 1) & (fieldFilled[4] == 1) & (fieldFilled[5] == 1))
                        findPwButton.setEnabled(true);
                } else {
                    fieldFilled[2] = 0;
                    findPwButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        domainForPwInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fieldFilled[5] = 1;
                    if ((fieldFilled[2] == 1) & (fieldFilled[3] == 1) & (fieldFilled[4] == 1))
                        findPwButton.setEnabled(true);
                    // The delete button is visible only while the domain field has text.
                    domainDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    fieldFilled[5] = 0;
                    findPwButton.setEnabled(false);
                    domainDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        userNameForPwInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fieldFilled[3] = 1;
                    if ((fieldFilled[2] == 1) & (fieldFilled[4] == 1) & (fieldFilled[5] == 1))
                        findPwButton.setEnabled(true);
                } else {
                    fieldFilled[3] = 0;
                    findPwButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailForPwInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fieldFilled[4] = 1;
                    if ((fieldFilled[2] == 1) & (fieldFilled[3] == 1) & (fieldFilled[5] == 1))
                        findPwButton.setEnabled(true);
                } else {
                    fieldFilled[4] = 0;
                    findPwButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 2001 is handled. The country name, code and cloud
        // id all come from the returned extras, and the new cloudId applies to later lookups and
        // resets.
        if (resultCode == RESULT_OK && requestCode == 2001){
            String text = data.getStringExtra("countryName");
            countryCode = data.getStringExtra("countryCode");
            cloudId = data.getStringExtra("CloudId");

            countryButton.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_my_account);

        // Country data is requested before the views are looked up and wired. Its callback fills
        // in the country label and the nations list used by the selector.
        loadCountryData();
        setUpViews();
    }
}
