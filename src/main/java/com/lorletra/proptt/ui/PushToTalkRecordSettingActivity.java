/*
 * Shows the push-to-talk record settings through SettingListAdapter2, backed by PttPreferences.
 * Tapping row 1 or row 6 opens the chat or PTT deletion cycle screen for a result, passing the
 * row's current capacity text. The returned cycle is written back into that remembered text view.
 * When the play button type is CUSTOM and no session id is set, hardware key releases are checked
 * with getKeyAction. A free key is stored as the PTT play button; a key already used for another
 * function is rejected with a dialog.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.adapter.SettingListAdapter2;
import app.model2.PttPreferences;

public class PushToTalkRecordSettingActivity extends RootActivity {

    private SettingListAdapter2 recordAdapter;
    /**
     * Capacity text view of the most recently tapped row, kept so onActivityResult can write the
     * returned cycle into it; it is replaced on each tap.
     */
    private TextView capacityText;
    /**
     * Request codes that tell the two cycle screens' results apart in onActivityResult.
     */
    private final int chatDeletionRequestCode = 501, pttDeletionRequestCode = 502;

    private void setupViews() {
        ListView listView = (ListView) findViewById(R.id.list_push_to_talk_record);
        recordAdapter = new SettingListAdapter2(this,
                PttPreferences.getInstance(this));
        listView.setAdapter(recordAdapter);
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.PushToTalkDetailRecordSettings));
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                capacityText = (TextView) view
                        .findViewById(R.id.storage_capacity_mb);

                // row 1 opens the chat deletion cycle, row 6 the PTT deletion cycle
                if (which == 1 || which == 6) {
                    Intent intent;
                    if (which == 1) {
                        // The chat cycle screen opens only when both the cycle and its override
                        // are null, or both are non-null and blank after trimming. For example,
                        // cycle "7" with a null override returns here without opening anything.
                        if (pttManager.getChatDeletionCycle() != null || pttManager.getChatDeletionCycleOverride() != null) {
                            if (pttManager.getChatDeletionCycle() == null || (!pttManager.getChatDeletionCycle().trim().equals("")) ||
                                    pttManager.getChatDeletionCycleOverride() == null || (!pttManager.getChatDeletionCycleOverride().trim().equals(""))
                                    ) {
                                return;
                            }
                        }
                        intent = new Intent(getApplicationContext(),
                                ChatDeletionCycleSettingActivity.class);
                        // The row's displayed text is passed as a CharSequence extra under the
                        // same key the result is read from.
                        intent.putExtra("ChatDeletionCycle",
                                capacityText.getText());
                        startActivityForResult(intent, chatDeletionRequestCode);
                    } else {
                        // The same null-or-blank rule as the chat row, applied to the PTT cycle
                        // and its override.
                        if (pttManager.getPttDeletionCycle() != null || pttManager.getPttDeletionCycleOverride() != null) {
                            if (pttManager.getPttDeletionCycle() == null || (!pttManager.getPttDeletionCycle().trim().equals("")) ||
                                    pttManager.getPttDeletionCycleOverride() == null || (!pttManager.getPttDeletionCycleOverride().trim().equals(""))
                                    ) {
                                return;
                            }
                        }
                        intent = new Intent(getApplicationContext(),
                                PTTDeletionCycleSettingActivity.class);
                        intent.putExtra("PTTDeletionCycle", capacityText.getText());
                        startActivityForResult(intent, pttDeletionRequestCode);
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the row untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String cycle;
        // Unknown request codes, or a result missing its cycle extra, return without changing the
        // row.
        switch (requestCode) {
            case chatDeletionRequestCode:
                if ((cycle = data.getStringExtra("ChatDeletionCycle")) == null) {
                    return;
                }
                break;
            case pttDeletionRequestCode:
                if ((cycle = data.getStringExtra("PTTDeletionCycle")) == null) {
                    return;
                }
                break;
            default:
                return;
        }

        // Null when no row has been tapped yet, so only the adapter refresh below runs.
        if (capacityText != null) {
            capacityText.setText(cycle);
        }
        recordAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_to_talk_record_setting);

        setupViews();
        // The result is set to OK up front, so the caller always receives RESULT_OK when this
        // screen closes.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes and consumes the press. In CUSTOM mode every other key press is consumed
        // too, so the system default never acts on it and the key is handled on release instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
            // check PTT record button is custom
        } else if (userInfo.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.CUSTOM) {
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back also finishes on release, then falls through to the superclass call at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();

        } else if (userInfo.getLastPttPlayButtonType() == PttPreferences.LastPttPlayButtonType.CUSTOM
                && (sessionManager.getSessionId() == null
                || (sessionManager.getSessionId() != null && sessionManager.getSessionId().trim()
                .equals("")))) {

            // Keys are only captured in CUSTOM mode with a null or blank session id. Codes 1 and 3
            // to 6 mean the key is already bound to PTT, video share, previous channel, next
            // channel or SOS. Any other code is ignored, but the release is still consumed.
            switch (getKeyAction((keyCode))) {
                // key is free to be used as the PTT play button
                case 0:
                case 2:
                    // Stores the raw key code and redraws the list so the setting row shows the
                    // new key.
                    userInfo.setLastPttPlayButtonValue(keyCode);
                    recordAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    showOkDialog(getString(R.string.PushToTalkButtonAlreadyUsed) + "\n"
                            + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;

                case 3:
                    showOkDialog(getString(R.string.VideoShareButtonAlreadyUsed) + "\n"
                            + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;

                case 4:
                    showOkDialog(getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n"
                            + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;

                case 5:
                    showOkDialog(getString(R.string.NextChannelButtonAlreadyUsed) + "\n"
                            + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 6:
                    showOkDialog(getString(R.string.SOSButtonAlreadyUsed) + "\n"
                            + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
            }
            // Every release handled in CUSTOM mode is consumed, whatever getKeyAction returned.
            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }

        // Reached only after the back branch.
        return super.onKeyUp(keyCode, event);
    }

}
