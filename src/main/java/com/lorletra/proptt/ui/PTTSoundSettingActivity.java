/*
 * Lets the user choose the sound for one of eight events, picked by the integer "type" extra (0 to
 * 7), which sets the title and is passed to SoundSelectAdapter. The adapter lists the sounds, and
 * its selection listener toggles the save button. When a file is returned through
 * onActivityResult, its path and display name are resolved with MediaUtil and previewed through
 * the adapter. A failed preview disables save. Save hands the chosen path and name to the adapter
 * and finishes, and the adapter's player is released when the screen is destroyed.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import java.io.IOException;

import app.adapter.SoundSelectAdapter;
import app.util2.MediaUtil;

public class PTTSoundSettingActivity extends RootActivity {

    private SoundSelectAdapter soundAdapter;
    private TextView saveButton;
    private String selectedSoundName;
    /**
     * Only ever set to true here, so after one failed preview, later picks on the same screen keep
     * save disabled.
     */
    private boolean selectionFailed = false;
    private String selectedSoundPath;
    private int soundType;

    private void setupViews() {
        // A missing extra defaults to 0, the send lock sound title. A value outside 0 to 7 matches
        // no case and leaves the layout's title text unchanged.
        soundType = getIntent().getIntExtra("type", 0);

        // set PTTSetting view
        switch (soundType) {
            case 0:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.PTTSendLockSound));
                break;
            case 1:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.PTTReceiveLockSound));
                break;
            case 2:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.OneToOnePTTSendLockSound));
                break;
            case 3:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.OneToOnePTTReceiveLockSound));
                break;
            case 4:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.PTTEndLockSound));
                break;
            case 5:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.SOSSendSoundSetting));
                break;
            case 6:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.SOSSoundSetting));
                break;
            case 7:
                ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.AlertSoundSetting));
                break;

        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton = (TextView) findViewById(R.id.save_button);
        ListView listView = (ListView) findViewById(R.id.list_ptt_sound);
        soundAdapter = new SoundSelectAdapter(this, soundType);
        listView.setAdapter(soundAdapter);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Path and name stay null if no file was returned, and are passed to the adapter
                // as they are.
                soundAdapter.applySelection(selectedSoundPath, selectedSoundName);
                finish();
            }
        });

        // Captured once at setup, so taps are compared with the selection the screen opened with.
        // For example, if it opened on index 2, tapping 2 disables save and tapping 3 enables it.
        final int selectedIndex = soundAdapter.getSelectedIndex();
        soundAdapter.setListener(new SoundSelectAdapter.OnSoundSelectedListener() {
            @Override
            public void onItemSelected(int which) {

                if (selectedIndex == which) {
                    saveButton.setEnabled(false);

                } else if ((soundAdapter.getCount() - 1) == which) {

                } else {
                    saveButton.setEnabled(true);

                }

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptt_sound_setting);

        setupViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks are ignored; an OK result is assumed to carry data with a URI.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // On API 19 and above the URI is resolved to a file path through MediaUtil; older
            // versions keep the URI string itself.
            if (Build.VERSION.SDK_INT >= 19)
                selectedSoundPath = MediaUtil.getFilePath(this, uri);
            else
                selectedSoundPath = uri.toString();

            selectedSoundName = MediaUtil.getDisplayName(this, uri);

            DLog.log(logTag,
                    "onActivityResult path : " + selectedSoundPath + " fileName : " + selectedSoundName);
            int errorMessageId = R.string.UserSelectError;

            try {
                // Types 5, 6 and 7 (the SOS send, SOS and alert titles) preview with false, all
                // other types with true.
                if (soundType == 5 || soundType == 6 || soundType == 7)
                soundAdapter.playPreview(selectedSoundPath, false);
                else
                soundAdapter.playPreview(selectedSoundPath, true);
            } catch (IOException e) {
                e.printStackTrace();
                selectionFailed = true;
                errorMessageId = R.string.UserSelectError2;
                showOkDialog(getString(errorMessageId), getString(R.string.OK), null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                selectionFailed = true;
                showOkDialog(getString(errorMessageId), getString(R.string.OK), null);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception is shown as a dialog in the same way.
                selectionFailed = true;
                // The exception message is matched against the two description strings to choose
                // which dialog to show; a null message falls through to the default dialog.
                if (getString(R.string.UserSelectDescription).equals(
                        e.getMessage())) {
                    showOkDialog(
                            getString(R.string.UserSelectDescription),
                            getString(R.string.OK), null);
                } else if (getString(R.string.UserSelectDescription2).equals(
                        e.getMessage())) {
                    showOkDialog(
                            getString(R.string.UserSelectDescription2),
                            getString(R.string.OK), null);
                } else {
                    showOkDialog(getString(errorMessageId), getString(R.string.OK), null);
                }
            }
            // The list is redrawn either way, and save is enabled only if no preview has failed.
            soundAdapter.notifyDataSetChanged();
            saveButton.setEnabled(!selectionFailed);

        }
        // The superclass is called for every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's preview player when the screen goes away.
        soundAdapter.releasePlayer();
    }
}
