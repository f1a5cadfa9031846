/*
 * Lets the user edit their display name, which arrives in the "UserName" intent extra. A live
 * counter reads against 40, and a delete button is shown while any text is present. Save is
 * enabled only while the field is non-empty. Saving trims the name, URL-encodes it as UTF-8, sends
 * it as "Name" in a JSON object through the inherited networkManager.updateProfile and shows a
 * progress dialog. The onProfileUpdated callback returns the trimmed plain name to the caller and
 * closes, but only when the reply's UserID matches the session user.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.R;
import app.model2.PTTRepository2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserNameActivity extends RootActivity {

    private View actionBar;
    private TextView saveButton;
    private EditText nameInput;
    private TextView lengthCounter;
    private Button deleteButton;
    /**
     * Keeps a reference to the watcher that is added to the input at the end of initViews.
     */
    private TextWatcher textWatcher;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        actionBar = findViewById(R.id.user_name_action_bar);
        nameInput = findViewById(R.id.user_name_input_edit);
        deleteButton = findViewById(R.id.user_name_delete_button);
        saveButton = actionBar.findViewById(R.id.save_button);

        Intent intent = getIntent();
        name = intent.getStringExtra("UserName");
        lengthCounter = findViewById(R.id.user_name_length);
        // The counter is set from the extra before the input is filled, e.g. "Kim" gives "3/40";
        // the 40 is display text only.
        lengthCounter.setText(name.length() + "/40");

        nameInput.append(name);

        if (name.length() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        }

        // 액션바 제목
        TextView actionBarTitle = actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.UserName));

        // 백버튼
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 저장
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String userName = nameInput.getText().toString().trim();
                    // Encoding runs before JSON wrapping, so spaces and non-ASCII characters are
                    // sent percent- or plus-encoded. The result returned to the caller is read
                    // again from the input.
                    userName = URLEncoder.encode(userName, "UTF-8");

                    try {
                        // Stays visible until a reply with a matching UserID dismisses it.
                        showProgressDialog();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Name", userName);
                        networkManager.updateProfile(jsonObject.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // 삭제
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires onTextChanged, which hides this button, resets the counter and
                // disables save.
                nameInput.setText(null);
            }
        });

        textWatcher = (new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // nothing
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                lengthCounter.setText(String.valueOf(length) + "/40");

                // Save depends on the raw length, so a name of only spaces keeps save enabled even
                // though it trims to empty.
                if (s.length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    saveButton.setEnabled(true);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                    saveButton.setEnabled(false);
                }
            }
        });

        // The listener is attached after the field has been prefilled, so the initial append does
        // not run it.
        nameInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void onProfileUpdated(final String json) {
        super.onProfileUpdated(json);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // UserID is kept as an Object and compared with its own equals method, so it
                    // must match the session's id in both type and value.
                    Object userId = jsonObject.get("UserID");
                    PTTRepository2 ptt = PTTRepository2.initInstance(UserNameActivity.this);

                    // Replies for other users are ignored, leaving the activity and dialog in
                    // place.
                    if (userId.equals(ptt.getSessionRepository().getUserId())) {
                        Intent intent = new Intent();
                        // The caller gets the trimmed, unencoded name now in the field.
                        intent.putExtra("UserName", nameInput.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        finish();

                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    // Parse errors and a missing UserID are only printed, and the screen stays
                    // open.
                    e.printStackTrace();
                }
            }
        });
    }
}
