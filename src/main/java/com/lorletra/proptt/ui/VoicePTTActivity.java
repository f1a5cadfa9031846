/*
 * Builds a voice push-to-talk settings screen as one list, and applies a tapped row's choice at
 * once to the stored preferences and the device. On create, the layout is inflated and row items
 * are added in a fixed order: an audio-quality header with seven quality rows, a voice-activation
 * header and row, two amplification header and row pairs, and two Bluetooth rows. Each row item
 * carries a state value that marks the current choice, read from the inherited settings object
 * while the list is built. A click listener maps list positions back to those rows, so the order
 * of the additions and the position numbers in its switch must stay in step. After every click the
 * adapter is told its data changed so the rows redraw.
 */
package com.lorletra.proptt.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.adapter.ViewHolderUtil;
import app.adapter.VoiceSettingsAdapter;
import app.model.ProPttChannel;
import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

/**
 * Uses several fields it does not declare itself: settings, appSettings, appConfig, appManager and
 * deviceState. These come from RootActivity or its ancestors, and they must be usable by the time
 * setupSettingList runs, because it reads settings straight away.
 */
public class VoicePTTActivity extends RootActivity {
    private Resources resources;
    private View actionBar;

    private ListView listView;
    private VoiceSettingsAdapter adapter;
    /**
     * Raw list that holds every row in display order: 0 is the quality header, 1 to 7 the quality
     * rows, 8 the voice-activation header, 9 its row, 10 to 13 the amplification headers and rows,
     * and 14 and 15 the Bluetooth rows. The click listener casts entries to BillingItem and
     * changes their states by index.
     */
    private ArrayList settingItems;

    /**
     * Must run after setContentView, because every findViewById here searches the activity's
     * layout and returns null before a layout is set. It also builds the items from the current
     * settings, so it shows the values stored at the moment the screen opens.
     */
    private void setupSettingList(){
        //상단 바 구성
        resources = getResources();
        // The action bar is a view inside the activity's own layout, and its title and back button
        // are looked up within it rather than across the whole layout.
        actionBar = findViewById(R.id.voice_ptt_action_bar);
        TextView title = (TextView) actionBar.findViewById(R.id.action_bar_title);
        title.setText(resources.getString(R.string.VoicePTT));
        // Tapping back only finishes the activity. The result was already set to RESULT_OK in
        // onCreate, so the caller receives that code however the screen is closed.
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The one-argument BillingItem form is used for every section label in this list. The
        // three-argument form carries a title, a description and an integer state.
        settingItems = new ArrayList();
        settingItems.add(new BillingItem(getString(R.string.AudioQuality)));

        // Exactly one of the seven quality rows gets state 1, the row that matches the stored
        // quality, and the other six get 0. For example, a stored QUALITY_MEDIUM reaches the third
        // else-if, so the Medium row at list position 5 is the marked one. If the stored quality
        // equals none of the seven values, no quality rows are added, and every later row sits
        // seven positions earlier than the numbers used in the click switch.
        if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_MICRO_NB){
            // The FullHD and HD labels are literal text. The five rows below them join a localized
            // word to a literal rate suffix, so only that word changes with the device language.
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 1));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_LOW){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 1));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_MEDIUM){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 1));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_HIGH){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 1));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_HIGHEST){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 1));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_HD){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 0));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 1));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }else if(settings.getAudioQuality() == PttPreferences.AudioQuality.QUALITY_FULL_HD){
            settingItems.add(new BillingItem("FullHD(48KHz,96kbps)", "", 1));
            settingItems.add(new BillingItem("HD(24KHz,48kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Highest)+"(16KHz,32Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.High)+"(16KHz,16Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Medium)+"(8KHz,8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.Low)+"(8KHz,VBR ~ 8Kbps)", "", 0));
            settingItems.add(new BillingItem(getString(R.string.MicroNB)+"(8KHz,2.4Kbps)", "", 0));
        }

        // Voice-activation section label, at position 8 when all seven quality rows were added.
        settingItems.add(new BillingItem(getString(R.string.VoxSensitivitySetting)));

        // The voice-activation row encodes the stored type as its state: 0 for VOX_OFF, 1 for
        // VOX_AUTO, and 2 for any other type.
        if(settings.getVoxType() == PttPreferences.VoxType.VOX_OFF){
            settingItems.add(new BillingItem("", "", 0));
        }else if(settings.getVoxType() == PttPreferences.VoxType.VOX_AUTO){
            settingItems.add(new BillingItem("", "", 1));
        }else{
            settingItems.add(new BillingItem("", "", 2));
        }

        settingItems.add(new BillingItem(getString(R.string.PlayAmp)));
        // The play amplification row has an empty title. Its description joins two localized
        // strings, and its state slot holds the current amplification value from settings instead
        // of a 0 or 1 flag. With all quality rows present it sits at position 11.
        settingItems.add(new BillingItem("", getString(R.string.PlayAmpDescription) + getString(R.string.AmplificationDescription), settings.getPlayAmp()));
        settingItems.add(new BillingItem(getString(R.string.MicAmp)));
        // The mic amplification row follows the same layout at position 13. Neither amplification
        // row has a case in the click switch below.
        settingItems.add(new BillingItem("", getString(R.string.MicAmpDescription) + getString(R.string.AmplificationDescription), settings.getMicAmp()));
        // The two Bluetooth rows land at positions 14 and 15. Only position 15 is handled on
        // click.
        settingItems.add(new BillingItem(getString(R.string.BluetoothMode)));
        settingItems.add(new BillingItem(getString(R.string.BluetoothBatterySaveMode)));
        // The adapter is built from the fully populated list, so every row above must be added
        // before this line.
        adapter = new VoiceSettingsAdapter(this, settingItems);
        listView = (ListView) findViewById(R.id.voice_ptt_list_view);
        listView.setAdapter(adapter);
        // Lets focusable views inside a row take focus instead of the whole row taking it.
        listView.setItemsCanFocus(true);

        // Chooses an action purely by list position. Header positions and any position without a
        // case do nothing, yet they still reach the notifyDataSetChanged call at the end.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                switch(position){
                    case 0:
                        break;
                    case 1: { // 풀HD(48KHz)
                        // A quality choice is applied only when both the app config's quality
                        // restriction and the app settings' quality policy are null or blank after
                        // trimming. If either one holds non-blank text, such as " x ", the click
                        // changes nothing and every quality row keeps its state. The same test
                        // guards cases 1 through 7.
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals("")))) {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(1);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // The new quality is stored before updateMediaProfile is called, so
                            // the profile update runs with the new value already saved.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_FULL_HD);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            // HD audio on the device is switched on only for the FullHD and HD
                            // rows, positions 1 and 2. Positions 3 to 7 switch it off.
                            deviceState.setHDAudioEnabled(true);
                            // Flips the tapped row's radio view from whatever activated state it
                            // had, then gives the title the same state. On a row that was not yet
                            // activated, both end up activated.
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 2: { // HD(24KHz)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals("")))) {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(1);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // Same steps as the FullHD case. Only the stored quality and the index
                            // marked with state 1 differ.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_HD);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(true);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 3: { // 최상(32Kbps)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals(""))))
                        {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(1);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // From Highest downward, the device's HD audio flag is turned off
                            // while the rest of the sequence stays the same.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_HIGHEST);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(false);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 4: { // 높음(16Kbps)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals(""))))
                        {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(1);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // Position 4 maps to QUALITY_HIGH, and the state writes above mark
                            // index 4 alone.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_HIGH);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(false);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 5: { // 중간(8Kbps)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals(""))))
                        {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(1);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // Position 5 maps to QUALITY_MEDIUM, and index 5 alone gets state 1.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_MEDIUM);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(false);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 6: { // 낮음(VBR)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals("")))) {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(1);
                            ((BillingItem) settingItems.get(7)).setState(0);
                            // Position 6 maps to QUALITY_LOW, and index 6 alone gets state 1.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_LOW);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(false);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    case 7: {// 최고 낮음(2.4Kbps)
                        if ((appConfig.getQualityRestriction() != null && (appConfig.getQualityRestriction() == null || !appConfig.getQualityRestriction().trim().equals("")))
                                ||
                                (appSettings.getQualityPolicy() != null && (appSettings.getQualityPolicy() == null || !appSettings.getQualityPolicy().trim().equals("")))) {
                        } else {
                            ((BillingItem) settingItems.get(1)).setState(0);
                            ((BillingItem) settingItems.get(2)).setState(0);
                            ((BillingItem) settingItems.get(3)).setState(0);
                            ((BillingItem) settingItems.get(4)).setState(0);
                            ((BillingItem) settingItems.get(5)).setState(0);
                            ((BillingItem) settingItems.get(6)).setState(0);
                            ((BillingItem) settingItems.get(7)).setState(1);
                            // Position 7 maps to QUALITY_MICRO_NB, the last quality row, and index
                            // 7 alone gets state 1.
                            settings.setAudioQuality(PttPreferences.AudioQuality.QUALITY_MICRO_NB);
                            appSettings.setAudioQuality(true);
                            appManager.updateMediaProfile();
                            deviceState.setHDAudioEnabled(false);
                            View radio = v.findViewById(R.id.ptt_setting_radio);
                            if (radio.isActivated()) {
                                radio.setActivated(false);
                            } else {
                                radio.setActivated(true);
                            }
                            View title = v.findViewById(R.id.ptt_setting_title);
                            if (radio.isActivated())
                                title.setActivated(true);
                            else
                                title.setActivated(false);
                        }
                        break;
                    }
                    // Position 8 is the voice-activation label and takes no action.
                    case 8: {
                        break;
                    }
                    case 9: {
                        // The switch is found with findViewById, while the detail views are
                        // fetched with ViewHolderUtil.findCachedView on the same row view.
                        View onOffButton = v.findViewById(R.id.vox_switch_button);
                        View sensitiveDetail = ViewHolderUtil.findCachedView(v, R.id.vox_sense_setting_layout);
                        View autoButton = ViewHolderUtil.findCachedView(v, R.id.auto_setting_layout);
                        View directButton = ViewHolderUtil.findCachedView(v, R.id.direct_setting_layout);
                        View directDetail = ViewHolderUtil.findCachedView(v, R.id.direct_setting_detail_layout);

                        // The switch's activated state decides the direction. Turning it off
                        // stores VOX_OFF, hides the sensitivity panel and disables voice
                        // activation on the device. Turning it on always stores VOX_AUTO, whatever
                        // type was stored before, and shows the auto option as active with the
                        // direct-setting detail hidden. The row's BillingItem state is not updated
                        // here.
                        if (onOffButton.isActivated()) {
                            onOffButton.setActivated(false);
                            settings.setVoxType(PttPreferences.VoxType.VOX_OFF);
                            sensitiveDetail.setVisibility(View.GONE);
                            deviceState.setVoxEnabled(false);
                        } else {
                            onOffButton.setActivated(true);
                            settings.setVoxType(PttPreferences.VoxType.VOX_AUTO);
                            sensitiveDetail.setVisibility(View.VISIBLE);
                            directDetail.setVisibility(View.GONE);
                            autoButton.setActivated(true);
                            directButton.setActivated(false);

                            // The device's voice activation is turned on only when a current
                            // channel exists, is connected and allows talking. Otherwise only the
                            // preference changes, and the device flag is left as it was.
                            ProPttChannel ch = appManager.getCurrentChannel();
                            if(ch!=null && ch.isConnected() && ch.isTalkAllowed()) {
                                deviceState.setVoxEnabled(true);
                            }
                        }
                        break;
                    }
                    // Position 15 toggles Bluetooth battery save. The row reuses the
                    // vox_switch_button id for its switch, so its layout must contain a view with
                    // that id.
                    case 15: {
                        View bluetoothButton = v.findViewById(R.id.vox_switch_button);
                        if (bluetoothButton.isActivated()) {
                            bluetoothButton.setActivated(false);
                            // Turning it off passes 0 to the device's Bluetooth mode, and turning
                            // it on passes 10. The stored preference and the device mode are
                            // always changed together.
                            settings.setBluetoothBatterySaveMode(false);
                            deviceState.setBluetoothMode(0);
                        } else {
                            bluetoothButton.setActivated(true);
                            settings.setBluetoothBatterySaveMode(true);
                            deviceState.setBluetoothMode(10);
                        }
                        break;
                    }
                    // Covers positions 10 to 14 and any others, including the amplification rows,
                    // which take no click action here.
                    default:
                        break;
                }
                // Runs after every click, even when nothing changed, so the list always redraws
                // from the adapter's current data.
                VoicePTTActivity.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupSettingList, because that method finds the action bar
        // and the list view by id.
        setContentView(R.layout.activity_voice_ptt);
        setupSettingList();
        // The result is set once, up front, so the caller gets RESULT_OK no matter how many
        // settings were changed or whether any were.
        setResult(RESULT_OK);
    }
}
