package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.utils.DLog;

import model.Channel2;
import model.ChannelMember;
import model.ChatMessage;
import app.model.FileTransfer;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import callback.ActivityCallback;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RootActivity extends AppCompatActivity
        implements ActivityCallback, Channel2.ChannelListener, Channel2.ChannelStateListener, TextToSpeech.OnInitListener {
    public final String logTag;
    // password that unlocks the settings screen
    public static String passKey = "CHANGE_ME_PASSWORD";

    protected static PTTRepository2 appManager;
    protected static PttPreferences settings;

    protected AlertDialog.Builder dialogBuilder;
    protected String buttonLabel;
    protected int volumeStep;

    protected String pendingValue;
    protected ArrayList mediaPathList;
    protected ArrayList nfcUrls;
    protected FloatWindow floatWindow;
    public boolean isForeground;
    public AlertDialog alertDialog;
    private FloatWindow.WindowHolder floatWindow2;
    public String appVersion;
    protected String lastTag;


    protected TelephonyManager telephonyManager;
    protected CallStateListener callStateListener;

    private boolean flagActive;
    private boolean isFloatBound;

    public KeyguardManager keyguardManager;
    public PTTRepository2.Listener appManagerListener;
    private Runnable delayedRunnable;

    /**
     * Shows a password prompt that opens SettingActivity on a match and calls onWrongPassword
     * otherwise.
     */
    public void showLockSetupDialog() {
        dismissAlertDialog();
        setDefaultLocale();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_setup_lock_dialog, null, false);

        final EditText passwordInput = view.findViewById(R.id.password_input);

        final TextView confirmButton = view.findViewById(R.id.confirm_pw);
        final TextView cancelButton = view.findViewById(R.id.cancel);


        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else
                    return false; // pass on to be processed as usual
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordString = passwordInput.getText().toString();
                // Exact, case-sensitive match. On success the dialog is closed before the settings
                // screen opens.
                boolean check = passwordString.equals(passKey);
                if (check) {
                    dismissAlertDialog();
                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                    startActivity(intent);
                } else {
                    onWrongPassword();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });


        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Confirm is usable only when some text has been typed.
                if (s.length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // AlertDialog.Builder keeps only the last key listener it was given, so this one decides
        // Back handling: Back closes the dialog instead of being swallowed.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAlertDialog();
                    return true;
                } else
                    return false; // pass on to be processed as usual
            }
        });


        builder.setView(view);

        alertDialog = builder.show();

        // Together with the Back handling, this means the dialog is closed only through Cancel,
        // Back or a correct password.
        alertDialog.setCanceledOnTouchOutside(false);


    }


    /**
     * Shows a two-button dialog with an upgrade-reminder checkbox. Null listeners fall back to
     * plain dismissal.
     */
    public void showOkCancelDialog(String title, String contents,
                                   String buttonLabel, String cancelLabel,
                                   View.OnClickListener onClickListener, View.OnClickListener onClickListener2) {
        // Any earlier alertDialog is closed first, because the field holds only one dialog.
        dismissAlertDialog();

        setDefaultLocale();


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_ok_cancel_off_dialog, null, false);

        TextView titleTextView = view.findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        TextView dialogContent = view.findViewById(R.id.dialog_content);
        dialogContent.setText(contents);

        final TextView confirmButton = view.findViewById(R.id.txt_delete_button);
        final TextView cancelButton = view.findViewById(R.id.txt_cancel_button);

        final RelativeLayout layout_check_box = view.findViewById(R.id.layout_check_box);
        final ImageButton checkBox = view.findViewById(R.id.check_box);

        confirmButton.setText(buttonLabel);

        // Takes the recommended version, falling back to the minimum version when no recommended
        // version is present. Both stay null if neither key exists or parsing fails.
        JSONObject object = appManager.getServerConfigObject();
        String upgradeVersion = null;
        try {
            String minVersion = object.has("MinAppVersion") ? object.getString("MinAppVersion") : null;
            upgradeVersion = object.has("RecommendAppVersion") ? object.getString("RecommendAppVersion") : minVersion;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalUpgradeVersion = upgradeVersion;
        // Back is consumed, so this dialog closes only through its buttons.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else
                    return false; // pass on to be processed as usual
            }
        });


        // The row and the box share the same toggle. Checking stores the version and turns the
        // upgrade popup off; unchecking clears the version and turns it back on.
        layout_check_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = checkBox.isSelected();
                checkBox.setSelected(!flag);
                if (flag) {
                    settings.setShowUpgradePopup(true);
                    settings.setUpgradeVersion("");
                } else {
                    settings.setShowUpgradePopup(false);
                    settings.setUpgradeVersion(finalUpgradeVersion);
                }

            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = checkBox.isSelected();
                checkBox.setSelected(!flag);
                if (flag) {
                    settings.setShowUpgradePopup(true);
                    settings.setUpgradeVersion("");
                } else {
                    settings.setShowUpgradePopup(false);
                    settings.setUpgradeVersion(finalUpgradeVersion);
                }


            }
        });


        // A null listener means the button just closes the dialog.
        if (onClickListener != null) {
            confirmButton.setOnClickListener(onClickListener);
        } else {

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }


        if (onClickListener2 != null) {
            cancelButton.setOnClickListener(onClickListener2);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }
        cancelButton.setText(cancelLabel);

        builder.setView(view);
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void onFileTransfer(FileTransfer transfer) {

    }

    @Override
    public void onChannelMemberUpdated(ChannelMember member) {

    }

    @Override
    public void onChatMessage(ChatMessage message, String channel, String contact, String displayName) {

    }

    @Override
    public void onChannelMemberStatusChanged(ChannelMember member, int prevStatus) {

    }

    @Override
    public void onChannelUpdated(Channel2 channel, String alias) {


    }


    /**
     * Returns true only for the listed network type codes. Any error, including a missing
     * telephony service, yields false.
     */
    public Boolean is2GNetwork(Context context) {
        boolean is2G = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case 1: // TelephonyManager.NETWORK_TYPE_GPRS:
                    is2G = true;
                    break;
                case 2: //TelephonyManager.NETWORK_TYPE_EDGE:
                    is2G = true;
                    break;
                case 4: //TelephonyManager.NETWORK_TYPE_CDMA:
                    is2G = true;
                    break;
                case 7: //TelephonyManager.NETWORK_TYPE_1xRTT:
                    is2G = true;
                    break;
                case 11: //TelephonyManager.NETWORK_TYPE_IDEN:
                    is2G = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return is2G;
    }

    /**
     * Returns true only for the listed network type codes. Any error yields false.
     */
    public Boolean is3GNetwork(Context context) {
        boolean is3G = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case 3:
                    is3G = true;
                    break;
                case 5: //TelephonyManager.NETWORK_TYPE_EVDO_0:
                    is3G = true;
                    break;
                case 6: //TelephonyManager.NETWORK_TYPE_EVDO_A:
                    is3G = true;
                    break;
                case 8: //TelephonyManager.NETWORK_TYPE_HSDPA:
                    is3G = true;
                    break;
                case 9: //TelephonyManager.NETWORK_TYPE_HSUPA:
                    is3G = true;
                    break;
                case 10: //TelephonyManager.NETWORK_TYPE_HSPA:
                    is3G = true;
                    break;
                case 12: //TelephonyManager.NETWORK_TYPE_EVDO_B:
                    is3G = true;
                    break;
                case 14: //TelephonyManager.NETWORK_TYPE_EHRPD:
                    is3G = true;
                    break;
                case 15: //TelephonyManager.NETWORK_TYPE_HSPAP:
                    is3G = true;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.getStackTrace();
        }


        return is3G;
    }


    public Dialog dialog2;

    /**
     * Edits appVersion directly or through a preset picker. The picker is hidden when there are no
     * presets.
     */
    public void showVideoDescriptionDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_video_description_dialog, null, false);
        TextView setting_storage = layout.findViewById(R.id.setting_storage);
        setting_storage.setText(getString(R.string.VideoDescriptionTitle));

        TextView topComment = layout.findViewById(R.id.txt_comment);
        topComment.setText(getString(R.string.VideoDescription));

        final EditText inputField = layout.findViewById(R.id.storage_capacity_input);
        final TextView saveButton = layout.findViewById(R.id.storage_capacity_save);
        final Spinner spin = layout.findViewById(R.id.spinner_ip);
        if (mediaPathList!=null&&mediaPathList.size() > 0) {

            ArrayList mediaPathLists = (ArrayList) mediaPathList.clone();
            mediaPathLists.add(0, "[ " + getString(R.string.PresetList) + " ]");
            String[] mediaPathListsArray = (String[]) mediaPathLists.toArray(new String[mediaPathLists.size()]);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaPathListsArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(spinnerAdapter);


            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if (position != 0) {
                        String selectedString = spin.getSelectedItem().toString();
                        // Only the text before the first ':' is kept, and then it is trimmed. For
                        // example, "clip1 : intro" becomes "clip1". A ':' at index 0 leaves the
                        // string whole.
                        int delimeterIndex = selectedString.indexOf(":");
                        if (delimeterIndex > 0) {
                            selectedString = selectedString.substring(0, delimeterIndex);
                        }
                        selectedString = selectedString.trim();

                        inputField.setText(selectedString);
                        // Returns the spinner to the header so the next pick fires onItemSelected
                        // even if it is the same item.
                        spin.setSelection(0);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else
            spin.setVisibility(View.GONE);

        inputField.setText(appVersion);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                return true;
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the text differs from the stored appVersion.
                if (!inputField.getText().toString().equals(appVersion)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersion = inputField.getText().toString();
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });
        View cancelButton = layout.findViewById(R.id.storage_capacity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(layout);
        // Only one dialog2 is shown at a time. A previous one is closed before the new one
        // replaces the field.
        if (dialog2 != null) {
            dialog2.dismiss();
        }

        dialog2 = dialogBuilder.show();


    }


    /**
     * Builds a comma-separated appVersion from presets, up to volumeStep entries.
     */
    public void showVideoDescriptionPresetDialog(boolean resume) {
        setDefaultLocale();
        DLog.log(logTag, "showVideoDescriptionPresetDialog Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_video_description_preset_dialog, null, false);
        TextView setting_storage = layout.findViewById(R.id.setting_storage);
        setting_storage.setText(getString(R.string.VideoDescriptionTitle) + " (Max " + volumeStep + ")");


        final EditText inputField = layout.findViewById(R.id.storage_capacity_input);

        final TextView clearButton = layout.findViewById(R.id.storage_capacity_clear);
        final TextView saveButton = layout.findViewById(R.id.storage_capacity_save);

        inputField.setHint(" " + getString(R.string.SelectVideoDescription));

        // The preset list and appVersion must be non-null here. Unlike showVideoDescriptionDialog,
        // this method does not check for an empty list.
        ArrayList mediaPathLists = (ArrayList) mediaPathList.clone();
        // Index 0 is a header row added to a copy, so mediaPathList itself is left unchanged.
        // Picks at position 0 are ignored, and resetting to 0 lets the same preset be picked
        // again.
        mediaPathLists.add(0, "[ " + getString(R.string.PresetList) + " ]");
        String[] mediaPathListsArray = (String[]) mediaPathLists.toArray(new String[mediaPathLists.size()]);
        final Spinner spin = layout.findViewById(R.id.spinner_ip);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaPathListsArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spinnerAdapter);

        inputField.setText(appVersion);
        nfcUrls.clear();
        // Rebuilds nfcUrls from the comma list, skipping empty pieces. For example, "a,,b" gives
        // [a, b], and an empty appVersion gives no entries. The count drives both the clear button
        // and the volumeStep limit.
        String[] split = appVersion.split(",");
        for (int i = 0; i < split.length; i++) {
            if (!split[i].isEmpty()) {
                nfcUrls.add(split[i]);
            }
        }
        clearButton.setEnabled(nfcUrls.size() > 0 ? true : false);

        Handler handler = new Handler(Looper.getMainLooper());
        // Opens the dropdown half a second later, after the dialog has been shown and laid out.
        handler.postDelayed(() -> performSpinnerClick(spin), 500);




        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position != 0) {

                    // Once the chosen entries reach volumeStep, further picks are ignored, but the
                    // spinner is still reset to the header below.
                    if (nfcUrls.size() >= volumeStep) {
                    }
                    else {
                        String selectedString = spin.getSelectedItem().toString();
                        int delimeterIndex = selectedString.indexOf(":");
                        if (delimeterIndex > 0) {
                            selectedString = selectedString.substring(0, delimeterIndex);
                        }
                        selectedString = selectedString.trim();

                        // A preset already in nfcUrls is not added twice. The field text and
                        // nfcUrls only grow together here, so they stay in step.
                        boolean plusFlag = false;
                        for (int i = 0; i < nfcUrls.size(); i++) {
                            if (((String) nfcUrls.get(i)).equals(selectedString)) {
                                plusFlag = true;
                            }
                        }

                        if (!plusFlag) {
                            nfcUrls.add(selectedString);


                            String text = inputField.getText().toString();
                            if (!text.isEmpty()) {

                                text += ",";
                            }
                            text += selectedString;
                            inputField.setText(text);
                            clearButton.setEnabled(true);
                            saveButton.setEnabled(true);
                        }
                    }


                    spin.setSelection(0);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersion = inputField.getText().toString();
                if (dialog2 != null) {
                    dialog2.dismiss();
                }

                // The resume hook runs only when the caller asked for it, and only on save, not on
                // cancel.
                if (resume) {
                    onResumeHook();
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets both the text and nfcUrls, so the volumeStep count starts again
                // from zero.
                inputField.setText("");
                nfcUrls.clear();
                clearButton.setEnabled(false);
                saveButton.setEnabled(false);
            }
        });
        View cancelButton = layout.findViewById(R.id.storage_capacity_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.setView(layout);
        if (dialog2 != null) {
            dialog2.dismiss();
        }

        dialog2 = dialogBuilder.show();


    }
}
