/*
 * Builds the rows of a video-quality settings screen: an explanation row, a resolution header, one
 * radio row per video option, and then three numeric inputs for bitrate, frame rate and key-frame
 * rate. The constructor loads the three numbers from PttPreferences into string fields. Each
 * input's text watcher writes its current text back into its field and enables the activity's save
 * button only when all three parse within range (1-2048, 1-30 and 1-10). getValues hands the three
 * strings to the caller. The context must be a VideoQualitySettingActivity, because the
 * constructor casts it to reach the save button.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.VideoQualitySettingActivity;
import com.lorletra.proptt.ui.view.BackPressEditText;
import com.lorletra.propttsdk.api.PTTClient;

import java.util.ArrayList;

import app.model2.BillingItem;
import app.model2.PttPreferences;

public class VideoQualityAdapter extends BaseAdapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private View pttExplainView;
    private View pttRadioView;
    private View resolutionView;
    private View bitrateView;
    private View frameRateView;
    private View keyFrameRateView;
    /**
     * These view fields are overwritten by the latest getView call for their row.
     */
    private ImageView pttRadio;
    private BackPressEditText bitrateInput;
    private BackPressEditText frameRateInput;
    private BackPressEditText keyFrameRateInput;
    private PttPreferences settings;
    private PTTClient client;
    /**
     * Index of the bitrate row: the explanation row, the resolution row and videoCount radio rows
     * come before it.
     */
    private int pttItemCount;
    private TextView saveButton;
    /**
     * Current text of the three inputs, seeded from preferences; getView appends them into each
     * rebuilt row, so edits survive when a row view is recreated.
     */
    private String bitrate;
    private String frameRate;
    private String keyFrameRate;

    public VideoQualityAdapter(Context context, ArrayList items, int videoCount) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.settings = PttPreferences.getInstance(context);
        this.client = PTTClient.getInstance(context);
        this.saveButton = ((VideoQualitySettingActivity)context).getSaveButton();
        // Example: videoCount 3 gives pttItemCount 5, so rows 2-4 are radios, row 5 is bitrate,
        // row 6 is frame rate and row 7 is key-frame rate.
        this.pttItemCount = videoCount + 2;

        this.bitrate = settings.getBitrate();
        this.frameRate = settings.getFrameRate();
        this.keyFrameRate = settings.getKeyFrameRate();
    }

    @Override
    public int getCount() {
        // Adds three rows beyond the list for the numeric inputs, which read no item; when items
        // holds the two header entries plus videoCount options, the last index is pttItemCount +
        // 2.
        return this.items.size() + 3;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The index alone chooses the row, and each row is inflated fresh; convertView is never
        // reused.
        if (i == 0) {
            pttExplainView = this.inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
            TextView pttExplain = (TextView) ViewHolderUtil.findCachedView( pttExplainView, R.id.ptt_setting_explain);
            pttExplain.setText(((BillingItem)items.get(i)).getProductId());

            return pttExplainView;
        }

        if (i == 1) {
            resolutionView = this.inflater.inflate(R.layout.custom_video_quality_resolution, parent,false);
            TextView resolutionTxt = (TextView) ViewHolderUtil.findCachedView( resolutionView, R.id.txt_resolution);
            resolutionTxt.setText(((BillingItem)items.get(i)). getProductId());

            return resolutionView;
        }

        // Item state 1 marks the selected option; both the label and the radio icon are activated
        // so the layout can style them together.
        if (i > 1 && i < pttItemCount) {
            pttRadioView = this.inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent,false);
            TextView pttRadioTxt = (TextView)ViewHolderUtil.findCachedView( pttRadioView, R.id.ptt_setting_title);
            pttRadioTxt.setText(((BillingItem)items.get(i)).getProductId());

            pttRadio = (ImageView) ViewHolderUtil.findCachedView( pttRadioView, R.id.ptt_setting_radio);
            if (((BillingItem)items.get(i)).getState() == 1) {
                pttRadioTxt.setActivated(true);
                pttRadio.setActivated(true);

            } else {
                pttRadioTxt.setActivated(false);
                pttRadio.setActivated(false);

            }

            return pttRadioView;
        }

        if (i == pttItemCount) {
            bitrateView = this.inflater.inflate(R.layout.custom_video_bitrate_setting, parent,false);
            bitrateInput = (BackPressEditText)
                    ViewHolderUtil.findCachedView(bitrateView, R.id.edit_input_bitrate);

            // The text is appended before the watcher is attached, so filling the field does not
            // toggle the save button; the watcher sees only later edits.
            bitrateInput.append(bitrate);
            bitrateInput.setSingleLine();
            InputFilter[] filterArray = new InputFilter[1];
            // LengthFilter(4) caps the input at four characters, enough for the upper bound 2048.
            filterArray[0] = new InputFilter.LengthFilter(4);
            bitrateInput.setFilters(filterArray);
            // The back key only drops focus from the field.
            bitrateInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
                @Override
                public void onBackPress() {
                    bitrateInput.clearFocus();
                }
            });
            bitrateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the soft keyboard hides it and drops focus; any other action returns
                    // false so default handling continues.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(bitrateInput.getWindowToken(), 0);
                        bitrateInput.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
            bitrateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                /**
                 * editText에 글자가 바뀔 때 실행되고 있다.
                 */
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is stored before it is checked, so getValues can return an empty or
                    // out-of-range string. The save button is enabled only when all three fields
                    // hold in-range values.
                    bitrate = s.toString();
                    // Empty text disables save at once; an in-range value still depends on the
                    // other two stored fields.
                    if (s.length() == 0) {
                        saveButton.setEnabled(false);
                    } else {
                        int value = Integer.parseInt(s.toString());
                        // Example: 2049 disables save, while 512 enables it only if isInRange also
                        // accepts the stored frame rate and key-frame rate.
                        if (value < 1 || value > 2048) {
                            saveButton.setEnabled(false);
                        } else {
                            saveButton.setEnabled(allValuesValid());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            return bitrateView;
        }

        if (i == pttItemCount + 1) {
            // The frame-rate row reuses the bitrate layout and relabels its title, unit and
            // description.
            frameRateView = this.inflater.inflate(R.layout.custom_video_bitrate_setting, parent,false);
            TextView frameRateTxt =
                    (TextView) ViewHolderUtil.findCachedView(frameRateView,R.id.txt_bitrate);
            TextView frameRateUnit =
                    (TextView) ViewHolderUtil.findCachedView(frameRateView, R.id.txt_kbps);
            TextView frameRateComment =
                    (TextView)ViewHolderUtil.findCachedView( frameRateView, R.id.txt_bitrate_comment);

            frameRateTxt.setText(context.getString(R.string.FrameRate));
            frameRateUnit.setText(context.getString(R.string.fps));
            frameRateComment.setText(context.getString(R.string.FrameRateDescription));
            frameRateInput = (BackPressEditText)
                    ViewHolderUtil.findCachedView(frameRateView,R.id.edit_input_bitrate);

            frameRateInput.append(frameRate);
            frameRateInput.setSingleLine();
            InputFilter[] filterArray = new InputFilter[1];
            // Two characters are enough for the range 1-30.
            filterArray[0] = new InputFilter.LengthFilter(2);
            frameRateInput.setFilters(filterArray);
            frameRateInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
                @Override
                public void onBackPress() {
                    frameRateInput.clearFocus();
                }
            });
            frameRateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(frameRateInput.getWindowToken(), 0);
                        frameRateInput.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
            frameRateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    frameRate = s.toString();
                    if (s.length() == 0) {
                        saveButton.setEnabled(false);
                    } else {
                        int value = Integer.parseInt(s.toString());
                        // The same check as for bitrate, with the range 1-30: 0 or 31 disables
                        // save.
                        if (value < 1 || value > 30) {
                            saveButton.setEnabled(false);
                        } else {
                            saveButton.setEnabled(allValuesValid());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            return frameRateView;
        }

        // Any index past the frame-rate row builds the key-frame row.
        keyFrameRateView = this.inflater.inflate(R.layout.custom_video_bitrate_setting, parent,false);
        TextView keyFrameTxt =
                (TextView) ViewHolderUtil.findCachedView(keyFrameRateView, R.id.txt_bitrate);
        TextView keyFrameUnit =
                (TextView) ViewHolderUtil.findCachedView(keyFrameRateView,R.id.txt_kbps);
        TextView keyFrameComment =
                (TextView) ViewHolderUtil.findCachedView(keyFrameRateView,R.id.txt_bitrate_comment);

        keyFrameTxt.setText(context.getString(R.string.KeyFrameRate));
        keyFrameUnit.setText(context.getString(R.string.seconds));
        keyFrameComment.setText(context.getString(R.string.KeyFrameRateDescription));
        keyFrameRateInput = (BackPressEditText)
                ViewHolderUtil.findCachedView(keyFrameRateView, R.id.edit_input_bitrate);

        keyFrameRateInput.append(keyFrameRate);
        keyFrameRateInput.setSingleLine();

        // This filter is applied after the listeners are attached; it only has to be in place
        // before the user types.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(2);
        keyFrameRateInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
            @Override
            public void onBackPress() {
                keyFrameRateInput.clearFocus();
            }
        });
        keyFrameRateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyFrameRateInput.getWindowToken(), 0);
                    keyFrameRateInput.clearFocus();
                    return true;
                }
                return false;
            }
        });
        keyFrameRateInput.setFilters(filterArray);
        keyFrameRateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyFrameRate = s.toString();
                if (s.length() == 0) {
                    saveButton.setEnabled(false);
                } else {
                    int value = Integer.parseInt(s.toString());
                    // Range 1-10: for example, 12 passes the two-character filter but disables
                    // save.
                    if (value < 1 || value > 10) {
                        saveButton.setEnabled(false);
                    } else {
                        saveButton.setEnabled(allValuesValid());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return keyFrameRateView;
    }

    public String[] getValues() {
        // The order is fixed as bitrate, frame rate and key-frame rate.
        String[] values = {bitrate, frameRate, keyFrameRate};
        return values;
    }

    /**
     * Checks all three stored strings again, so enabling save after an edit to one field takes the
     * others' current text into account.
     */
    private boolean allValuesValid() {
        return isInRange(bitrate, 1, 2048) && isInRange(frameRate, 1, 30)
                && isInRange(keyFrameRate, 1, 10);
    }

    private boolean isInRange(String s, int min, int max) {
        // A null or empty string counts as invalid, and text that does not parse is also treated
        // as invalid instead of throwing.
        if (s == null || s.length() == 0) {
            return false;
        }
        try {
            int value = Integer.parseInt(s);
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
