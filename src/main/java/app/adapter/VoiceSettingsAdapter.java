/*
 * Builds the rows of a voice settings list by fixed position rather than by item type. Positions
 * 0, 8, 10, 12 and 14 are section headers, 1 to 7 are radio-style options, 9 is the
 * voice-activation switch with auto or direct sensitivity entry, 11 and 13 are playback and
 * microphone amplification sliders, and 15 is a switch row reflecting the Bluetooth battery-save
 * preference. Every getView call inflates a fresh row instead of reusing convertView. Saved values
 * come from PttPreferences, live changes go to ProPttClient, and the VOX row redraws the list,
 * with editFocused and typedDbValue carrying typed sensitivity across that redraw.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.VoicePTTActivity;
import com.lorletra.proptt.ui.view.BackPressEditText;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class VoiceSettingsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list whose elements are cast to BillingItem at the positions used, so it must follow the
     * fixed layout above, with at least as many entries as the positions the list shows.
     */
    private ArrayList items;
    /**
     * The view fields below hold the views of the most recently built row of each kind; each
     * getView call replaces them.
     */
    private ImageView voxSwitch;
    private View voxSwitchCell;
    /**
     * Receives live audio changes such as sensitivity, amplification and VOX on/off, while
     * voiceSettings stores the same values as preferences.
     */
    private ProPttClient voxAudio;
    private ImageView pttRadio;
    private PttPreferences voiceSettings;
    private PTTRepository2 appSettings;
    private View pttRadioCell, voxExplainCell, micAmpCell, playAmpCell;
    private View firstHeaderCell, secondHeaderCell;
    private LayoutInflater inflater;
    /**
     * Set by the sensitivity field's focus listener; decides whether a redraw shows the saved
     * sensitivity or typedDbValue.
     */
    private boolean editFocused = false;
    /** Last text seen in the sensitivity field, kept across redraws while it has focus. */
    private String typedDbValue = "";

    public VoiceSettingsAdapter(Context context, ArrayList items) {
        super();
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        voxAudio = ProPttClient.getInstance2(context);
        voiceSettings = PttPreferences.getInstance(context);
        appSettings = PTTRepository2.initInstance(context);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Rows are resolved by position inside getView, so no item object is returned here.
     */
    public Object getItem(int i) {
        return null;
    }

    /**
     * The position doubles as the row ID.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * @param position adapter item
     * @param convertView adapter view
     * @param parent view group
     * @return view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are chosen purely by index, so inserting or removing an entry in items shifts every
        // row's meaning.
        switch (position) {
            case 0:
            case 8:
            case 10:
            case 12:
                firstHeaderCell = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView headText = (TextView)firstHeaderCell.findViewById(R.id.sub_head_txt);
                headText.setText(((BillingItem)this.items.get(position)).getProductId());
                convertView = firstHeaderCell;
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Positions 1 to 3 appear only when isF1 holds and position 7 only when isG1
                // holds; 4 to 6 always appear. Hidden options still return an empty cell so later
                // positions stay aligned.
                if ((position == 1 && !this.appSettings.isF1()) ||
                        (position == 2 && !this.appSettings.isF1()) ||
                        (position == 3 && !this.appSettings.isF1()) ||
                        (position == 7 && !this.appSettings.isG1())
                        ) {
                    pttRadioCell = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                } else {
                    pttRadioCell = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                    // PTTSetting CheckBox ON/OFF
                    TextView txtView = (TextView) pttRadioCell.findViewById(R.id.ptt_setting_title);
                    txtView.setText(((BillingItem) this.items.get(position)).getProductId());
                    this.pttRadio = (ImageView) pttRadioCell.findViewById(R.id.ptt_setting_radio);

                    // A state of 1 marks the option as selected, activating both its title and
                    // radio image.
                    if (((BillingItem) this.items.get(position)).getState() == 1) {
                        txtView.setActivated(true);
                        this.pttRadio.setActivated(true);
                    } else {
                        txtView.setActivated(false);
                        this.pttRadio.setActivated(false);
                    }

                    // Since && binds tighter than ||, the row is disabled and dimmed when either
                    // the session's quality restriction or the manager's quality policy is
                    // non-null and non-blank. The context must be a VoicePTTActivity for these
                    // casts to succeed.
                    if ((((VoicePTTActivity) context).sessionManager.getQualityRestriction() != null)
                            && (!((VoicePTTActivity) context).sessionManager.getQualityRestriction().trim().equals(""))
                            || ((((VoicePTTActivity) context).pttManager.getQualityPolicy() != null)
                            && (!((VoicePTTActivity) context).pttManager.getQualityPolicy().trim().equals("")))) {
                        pttRadioCell.setEnabled(false);
                        pttRadioCell.setAlpha(0.5f);
                    } else {
                        pttRadioCell.setEnabled(true);
                        pttRadioCell.setAlpha(1f);
                    }

                    // Builds the title's color states from an XML selector; on API 23 and later
                    // the theme is passed so theme attributes in the selector can resolve.
                    XmlResourceParser inputXML = this.context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);
                    ColorStateList colorStatesList = null;
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            colorStatesList = ColorStateList.createFromXml(this.context.getResources(), inputXML, this.context.getTheme());
                        } else {
                            colorStatesList = ColorStateList.createFromXml(this.context.getResources(), inputXML);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    txtView.setTextColor(colorStatesList);
                    this.pttRadio.setVisibility(View.VISIBLE);
                }
                convertView = pttRadioCell;
                break;

            case 9: // 음성 자동 전환 기능
                // Row for the voice-activation switch; its detail views are gathered first so the
                // listeners below can capture them as finals.
                voxSwitchCell = inflater.inflate(R.layout.custom_voice_ptt_switch_btn, parent, false);
                voxSwitch = (ImageView) ViewHolderUtil.findCachedView(voxSwitchCell, R.id.vox_switch_button);
                final Button saveButton = (Button) ViewHolderUtil.findCachedView(voxSwitchCell, R.id.db_save_btn);
                final BackPressEditText dbInput = (BackPressEditText) ViewHolderUtil.findCachedView(voxSwitchCell, R.id.db_input);
                TextView settingVoxSense =(TextView) ViewHolderUtil.findCachedView(voxSwitchCell, R.id.vox_sense_setting);
                // The "(1~30)" label matches the range that onTextChanged accepts before enabling
                // the save button.
                settingVoxSense.setText(this.context.getString(R.string.DirectSettingTitle2) + " (1~30)");
                final View senseSettingLayout = ViewHolderUtil.findCachedView(voxSwitchCell, R.id.vox_sense_setting_layout);
                final View autoSettingLayout = ViewHolderUtil.findCachedView(voxSwitchCell, R.id.auto_setting_layout);
                final View directSettingLayout = ViewHolderUtil.findCachedView(voxSwitchCell, R.id.direct_setting_layout);
                final View directSettingDetailLayout = ViewHolderUtil.findCachedView(voxSwitchCell, R.id.direct_setting_detail_layout);

                // Any VOX type other than VOX_OFF turns the switch on and shows the sensitivity
                // section; VOX_AUTO activates the auto option, any other type activates direct
                // entry with its detail panel.
                if (voiceSettings.getVoxType() != PttPreferences.VoxType.VOX_OFF) {
                    voxSwitch.setActivated(true);
                    senseSettingLayout.setVisibility(View.VISIBLE);

                    if (voiceSettings.getVoxType() == PttPreferences.VoxType.VOX_AUTO) {
                        autoSettingLayout.setActivated(true);
                    } else {
                        autoSettingLayout.setActivated(false);
                        directSettingLayout.setActivated(true);
                        directSettingDetailLayout.setVisibility(View.VISIBLE);

                        String dbValueUI = "";
                        // notifyDataSetChanged rebuilds this cell with a fresh EditText. While the
                        // field is focused, dbValueUI is taken from the last typed text rather
                        // than from the saved value.
                        if(!editFocused){
                            dbValueUI = Integer.toString(voiceSettings.getVoxSensitivity());
                        } else {
                            dbValueUI = typedDbValue;
                        }

                        // The text watcher is attached further down, so this setText on a fresh
                        // field does not run onTextChanged and leaves the save button in its
                        // layout state.
                        dbInput.setText(dbValueUI);
                    }
                }

                // Choosing auto stores VOX_AUTO, hides direct entry and pushes 0 as the live
                // sensitivity, without redrawing the list.
                autoSettingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        voiceSettings.setVoxType(PttPreferences.VoxType.VOX_AUTO);
                        autoSettingLayout.setActivated(true);
                        directSettingLayout.setActivated(false);
                        directSettingDetailLayout.setVisibility(View.GONE);
                        voxAudio.setVoxSensitivity(0);
                    }
                });

                // Choosing direct entry reloads the saved sensitivity into the field. That setText
                // runs the already attached watcher, which may enable saving, so the button is
                // disabled afterwards to require a new edit first.
                directSettingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        voiceSettings.setVoxType(PttPreferences.VoxType.VOX_CUSTOM);
                        directSettingLayout.setActivated(true);
                        autoSettingLayout.setActivated(false);
                        directSettingDetailLayout.setVisibility(View.VISIBLE);
                        String dbValueUI = Integer.toString(voiceSettings.getVoxSensitivity());
                        dbInput.setText(dbValueUI);
                        saveButton.setEnabled(false);
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blank text is ignored. Otherwise the value is stored and applied live,
                        // the keyboard is hidden, the button is disabled, and clearing focus sets
                        // editFocused back to false through the focus listener.
                        if (!(dbInput.getText().toString().trim().equals(""))) {
                            voiceSettings.setVoxSensitivity(Integer.parseInt(dbInput.getText().toString()));
                            voxAudio.setVoxSensitivity(Integer.parseInt(dbInput.getText().toString()));

                            InputMethodManager imtInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imtInputMethodManager.hideSoftInputFromWindow(dbInput.getWindowToken(), 0);
                            saveButton.setEnabled(false);
                            dbInput.clearFocus();
                        }
                    }
                });

                // Tapping anywhere on the row toggles VOX. Turning it off stores VOX_OFF and
                // disables VOX on the client. Turning it on always restarts in auto mode, but
                // enables client VOX only if the foreground channel exists, is connected and has
                // VOX enabled.
                voxSwitchCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DLog.log("", "convertView4.setOnClickListener");
                        if (voxSwitch.isActivated()) {
                            voxSwitch.setActivated(false);
                            voiceSettings.setVoxType(PttPreferences.VoxType.VOX_OFF);
                            senseSettingLayout.setVisibility(View.GONE);
                            voxAudio.setVoxEnabled(false);
                        } else {
                            voxSwitch.setActivated(true);
                            voiceSettings.setVoxType(PttPreferences.VoxType.VOX_AUTO);
                            senseSettingLayout.setVisibility(View.VISIBLE);
                            directSettingDetailLayout.setVisibility(View.GONE);
                            autoSettingLayout.setActivated(true);
                            directSettingLayout.setActivated(false);

                            ProPttChannel ch = appSettings.getForegroundChannel();
                            if (ch != null) {
                                if ((ch.isConnected() && ch.isVoxEnabled()) == true) {
                                    voxAudio.setVoxEnabled(true);
                                }
                            }
                        }
                        // Rebuilds every row so the other cells reflect the new VOX state.
                        notifyDataSetChanged();
                    }
                });

                dbInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Records each edit in typedDbValue so a redraw while the field is focused
                        // keeps what was typed. Saving is enabled only for 1 to 30: "15" enables
                        // it, while "0", "31" or empty text disables it.
                        DLog.log("", "editDBInput onTextChanged");
                        typedDbValue = s.toString();
                        boolean result = false;
                        if (s.length() > 0) {
                            String dbValueString = s.toString();
                            int dbValue = Integer.parseInt(dbValueString);


                            if (!(dbValue < 1 || dbValue > 30)) {
                                result = true;
                            }
                        }

                        if (result) {
                            saveButton.setEnabled(true);
                        } else {
                            saveButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
                dbInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Tracks focus so getView knows whether to prefer the typed text over the
                        // saved value.
                        editFocused = b;
                    }
                });
                dbInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        DLog.log("", "editDBInput onKey");
                        return false;
                    }
                });
                dbInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
                    @Override
                    public void onBackPress() {
                        DLog.log("", "editDBInput.setOnBackPressListene");
                    }
                });
                // On Done the keyboard is hidden and focus cleared, which resets editFocused
                // before the redraw. The rebuilt field therefore shows the saved sensitivity,
                // discarding unsaved typing. Returning false leaves the default editor handling in
                // place.
                dbInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imtInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imtInputMethodManager.hideSoftInputFromWindow(dbInput.getWindowToken(), 0);
                            dbInput.clearFocus();
                            notifyDataSetChanged();
                        }
                        return false;
                    }
                });

                convertView = voxSwitchCell;
                break;
            // Playback amplification row: the slider and percent label start from the saved value,
            // and setProgress runs before the listener is attached, so building the row writes
            // nothing back.
            case 11: // 재생 증폭
                playAmpCell = inflater.inflate(R.layout.custom_voice_ptt_play_amp, parent, false);
                TextView playAmpExplanation = (TextView)playAmpCell.findViewById(R.id.play_amp_explain);
                final SeekBar playAmpSeekBar = (SeekBar)playAmpCell.findViewById(R.id.seekBar_play);
                final TextView playAmpText = (TextView)playAmpCell.findViewById(R.id.txt_play);
                playAmpSeekBar.setProgress(voiceSettings.getPlayAmp());
                playAmpText.setText(voiceSettings.getPlayAmp() + " %");

                playAmpExplanation.setText(((BillingItem)this.items.get(position)).getTitle());
                // The thumb gets one color when amplification is above zero and another at zero;
                // the listener below repeats the same rule while dragging.
                if(playAmpSeekBar.getProgress() > 0) {
                    playAmpSeekBar.getThumb().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                }
                else {
                    playAmpSeekBar.getThumb().setColorFilter(Color.parseColor("#009999"), PorterDuff.Mode.SRC_IN);
                }

                playAmpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    //gets called as you drag the slider.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each progress step is applied live and saved immediately, then saved
                        // again when dragging stops.
                        if(progress > 0) {
                            seekBar.getThumb().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                        }
                        else {
                            seekBar.getThumb().setColorFilter(Color.parseColor("#009999"), PorterDuff.Mode.SRC_IN);
                        }
                        String nowPlayAmp = String.valueOf(progress);
                        voxAudio.setPlayAmplification(progress); // 증폭 설정
                        voiceSettings.setPlayAmp(progress);
                        playAmpText.setText(nowPlayAmp + " %");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        voiceSettings.setPlayAmp(playAmpSeekBar.getProgress());
                    }
                });
                convertView = playAmpCell;
                break;

            case 13: // 마이크 증폭
                // Microphone amplification row, built the same way as the playback row but writing
                // to the mic settings.
                micAmpCell = inflater.inflate(R.layout.custom_voice_ptt_mic_amp, parent, false);
                TextView micAmpExplanation = (TextView)micAmpCell.findViewById(R.id.mic_amp_explain);
                final TextView micAmpText = (TextView)micAmpCell.findViewById(R.id.txt_amp);
                final SeekBar seekBarMicAmuplification = (SeekBar)micAmpCell.findViewById(R.id.seekBar_amp);

                micAmpExplanation.setText(((BillingItem)this.items.get(position)).getTitle());
                seekBarMicAmuplification.setProgress(voiceSettings.getMicAmp());
                micAmpText.setText(voiceSettings.getMicAmp() + " %");

                if(seekBarMicAmuplification.getProgress() > 0) {
                    seekBarMicAmuplification.getThumb().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                }
                else {
                    seekBarMicAmuplification.getThumb().setColorFilter(Color.parseColor("#009999"), PorterDuff.Mode.SRC_IN);
                }

                seekBarMicAmuplification.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    //gets called as you drag the slider.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Updates the label and thumb color, then applies and saves each step;
                        // onStopTrackingTouch stores the final position again.
                        if(progress > 0) {
                            seekBar.getThumb().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                        }
                        else {
                            seekBar.getThumb().setColorFilter(Color.parseColor("#009999"), PorterDuff.Mode.SRC_IN);
                        }
                        String nowSeekBarAmpInt = String.valueOf(progress);
                        micAmpText.setText(nowSeekBarAmpInt + " %");
                        voxAudio.setMicAmplification(progress); // 증폭 설정
                        voiceSettings.setMicAmp(progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        voiceSettings.setMicAmp(seekBarMicAmuplification.getProgress());
                    }
                });
                convertView = micAmpCell;
                break;

            case 14:
                // Uses the same header layout as positions 0, 8, 10 and 12.
                secondHeaderCell = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView headText2 = (TextView)secondHeaderCell.findViewById(R.id.sub_head_txt);
                headText2.setText(((BillingItem)this.items.get(position)).getProductId());
                convertView = secondHeaderCell;
                break;
            case 15: // 블루투스 저전력 모드
                // Reuses the VOX switch layout but fills only the switch image and explanation
                // text. Its activation mirrors isBluetoothBatterySaveMode, and no click listener
                // is set in this case.
                voxExplainCell = inflater.inflate(R.layout.custom_voice_ptt_switch_btn, parent, false);
                View voxSwitchView = (ImageView) ViewHolderUtil.findCachedView(voxExplainCell, R.id.vox_switch_button);
                TextView voxExplanation = (TextView) ViewHolderUtil.findCachedView(voxExplainCell, R.id.vox_explain);
                voxExplanation.setText(((BillingItem)this.items.get(position)).getProductId());

                if(voiceSettings.isBluetoothBatterySaveMode()) {
                    voxSwitchView.setActivated(true);
                }
                else {
                    voxSwitchView.setActivated(false);
                }
                convertView = voxExplainCell;
                break;

            default:
                break;
        }
        // For any position outside 0 to 15 this returns the convertView that was passed in, which
        // may be null.
        return convertView;
    }
}
