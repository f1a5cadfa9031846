/*
 * Lets the user edit a status message that arrives in the "StatusMessage" intent extra. A live
 * length counter reads against 60, and a delete button is shown while any text is present. Saving
 * trims the text, URL-encodes it as UTF-8, puts it in a JSON object under "StatusText", shows a
 * progress dialog and passes the JSON string to the inherited networkManager.updateProfile. The
 * reply comes back through onProfileUpdated. When the reply's UserID matches the session user, it
 * returns the trimmed plain text as the activity result and closes the screen.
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

public class StatusMessageActivity extends RootActivity {

    private View actionBar;
    private TextView saveButton;
    private EditText messageInput;
    private TextView lengthCounter;
    private Button deleteButton;
    /**
     * Starting text taken from the intent; it is only used to set the initial input, counter and
     * delete-button state.
     */
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_message);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        actionBar = findViewById(R.id.status_message_action_bar);
        saveButton = actionBar.findViewById(R.id.save_button);
        messageInput = findViewById(R.id.status_message_input_edit);
        lengthCounter = findViewById(R.id.status_message_length);
        deleteButton = findViewById(R.id.status_message_delete_button);

        Intent intent = getIntent();
        message = intent.getStringExtra("StatusMessage");
        messageInput.append(message);

        // Only the prefilled case is handled here; after this, the text watcher keeps the delete
        // button in sync with every edit.
        if (message.length() > 0){
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Counts the raw extra, e.g. "hello" gives "5/60"; the 60 is display text only.
        lengthCounter.setText(message.length() + "/60");

        // 액션바 제목
        TextView actionBarTitle = actionBar.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.StatusMessage));

        // 백버튼
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 저장
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    String statusText = messageInput.getText().toString().trim();
                    // Encoding happens before JSON wrapping, so "hi there" is sent as "hi+there".
                    // The result returned later is read again from the input, not from this
                    // encoded value.
                    statusText = URLEncoder.encode(statusText, "UTF-8");

                    try {
                        // The dialog stays up until onProfileUpdated sees a matching UserID and
                        // dismisses it.
                        showProgressDialog();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("StatusText", statusText);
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
                // Clearing fires onTextChanged, which resets the counter to "0/60" and hides this
                // button.
                messageInput.setText(null);
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // nothing
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                lengthCounter.setText(String.valueOf(length) + "/60");

                if (s.length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                // Save is enabled after any change, including one that leaves the field empty, so
                // an empty status can be submitted.
                saveButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onProfileUpdated(final String json) {
        super.onProfileUpdated(json);

        // The reply is parsed and views are touched inside a Runnable posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // The cast throws ClassCastException if UserID is not a string; the catch
                    // below handles it the same way as a JSON error.
                    String userId = (String) jsonObject.get("UserID");
                    PTTRepository2 ptt = PTTRepository2.initInstance(StatusMessageActivity.this);

                    // Replies for any other user are ignored, leaving the activity open and the
                    // dialog showing.
                    if (userId.equals(ptt.getSessionRepository().getUserId())) {
                        Intent intent = new Intent();
                        // The caller receives the trimmed, unencoded text currently in the field.
                        intent.putExtra("StatusMessage", messageInput.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        finish();

                        dismissProgressDialog();
                    }
                } catch (Exception e) {
                    // Failures are only printed, so the activity stays open.
                    e.printStackTrace();
                }
            }
        });
    }
}
