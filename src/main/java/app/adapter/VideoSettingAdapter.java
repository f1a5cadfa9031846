/*
 * Builds the rows of the UVC camera setting screen from a list of BillingItem entries plus one
 * extra row of width and height inputs. Positions 0 to 7 show each item's product id text in one
 * of three row layouts, and the radio rows are activated when getState() is 1. Position 8 holds
 * two numeric inputs that start from the stored UVC width and height. Their text watchers keep
 * width, height and the saved text current, and enable the activity's save button only when both
 * values are positive. The activity then reads the values through getWidth and getHeight.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.lorletra.proptt.ui.UVCCameraSettingActivity;
import com.lorletra.proptt.ui.view.BackPressEditText;
import com.lorletra.propttsdk.api.PTTClient;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class VideoSettingAdapter extends BaseAdapter {

    private PttPreferences settings;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Raw list expected to hold BillingItem objects; positions 0 to 7 cast the items at those
     * indexes, so it needs at least 8 entries.
     */
    private ArrayList items;

    private PTTClient client;
    private View explainView;
    private View radioView;
    private View cameraView;
    private View resolutionView;
    private ImageView radioImage;
    private BackPressEditText widthInput;
    private BackPressEditText heightInput;
    /**
     * Belongs to the activity; this adapter only toggles whether it is enabled.
     */
    private TextView confirmButton;
    /**
     * Last successfully parsed width, read by getWidth; it starts from the stored preference.
     */
    private int width;
    private int height;
    /**
     * Current text of the width box, kept here so a freshly inflated row can be refilled with what
     * the user typed.
     */
    private String widthText;
    private String heightText;

    public VideoSettingAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.settings = PttPreferences.getInstance(context);
        this.client = PTTClient.getInstance(context);
        // The context must be a UVCCameraSettingActivity, otherwise this cast throws
        // ClassCastException.
        this.confirmButton = ((UVCCameraSettingActivity) context).getSaveButton();
        this.width = settings.getUvcWidth();
        this.widthText = String.valueOf(this.width);
        this.height = settings.getUvcHeight();
        this.heightText = String.valueOf(this.height);
    }

    @Override
    public int getCount() {
        // One row more than there are items: with 8 items the count is 9, and the extra position 8
        // is the size input row, which reads item 7 rather than its own index.
        return this.items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every case inflates a new view and ignores convertView, so each call builds fresh
        // widgets and the view fields point at the most recently built one.
        switch (position){
            case 0:
                this.explainView = this.inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
                TextView explainText = ViewHolderUtil.findCachedView(explainView, R.id.ptt_setting_explain);
                explainText.setText(((BillingItem) this.items.get(position)).getProductId());
                return explainView;
            case 1:
            case 5:
                this.resolutionView = this.inflater.inflate(R.layout.custom_video_quality_resolution, parent, false);
                TextView resolutionText = ViewHolderUtil.findCachedView(resolutionView, R.id.txt_resolution);
                resolutionText.setText(((BillingItem) this.items.get(position)).getProductId());
                return resolutionView;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                this.radioView = this.inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                TextView radioText = ViewHolderUtil.findCachedView(radioView, R.id.ptt_setting_title);
                radioText.setText(((BillingItem) this.items.get(position)).getProductId());

                radioImage = ViewHolderUtil.findCachedView(radioView, R.id.ptt_setting_radio);
                // State 1 marks the chosen option, and the text and the radio image are activated
                // or cleared together.
                if(((BillingItem) this.items.get(position)).getState() == 1){
                    radioText.setActivated(true);
                    radioImage.setActivated(true);
                }else{
                    radioText.setActivated(false);
                    radioImage.setActivated(false);
                }
                return radioView;
            case 8:
                // Custom size inputs, editable only while the option in row 7 is selected
                this.cameraView = inflater.inflate(R.layout.custom_uvc_camera_setting, parent, false);

                TextView widthLabel = ViewHolderUtil.findCachedView(cameraView, R.id.txt_width);
                // All four label and unit colors test the same item 7, so they turn black or light
                // gray in step with the inputs' enabled state.
                if(((BillingItem) this.items.get(7)).getState() == 1){
                    widthLabel.setTextColor(Color.BLACK);
                }else{
                    widthLabel.setTextColor(Color.LTGRAY);
                }

                TextView widthPx = ViewHolderUtil.findCachedView(cameraView, R.id.txt_width_px);
                if(((BillingItem) this.items.get(7)).getState() == 1){
                    widthPx.setTextColor(Color.BLACK);
                }else{
                    widthPx.setTextColor(Color.LTGRAY);
                }
                widthInput = ViewHolderUtil.findCachedView(cameraView, R.id.edit_input_width);
                // The new view has no watcher yet, so restoring the saved text here does not
                // trigger onTextChanged.
                widthInput.append(widthText);
                widthInput.setSingleLine();
                widthInput.setEnabled(((BillingItem) this.items.get(7)).getState() == 1);
                // Four characters cap the value at 9999, so Integer.parseInt cannot overflow here.
                InputFilter[] widthFilter = {new InputFilter.LengthFilter(4)};
                widthInput.setFilters(widthFilter);
                // A back press only takes focus off the box.
                widthInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
                    @Override
                    public void onBackPress() {
                        widthInput.clearFocus();
                    }
                });
                widthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // On the Done key the soft keyboard is hidden and focus is cleared, and
                        // returning true consumes the action; any other action returns false so it
                        // gets default handling.
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(widthInput.getWindowToken(), 0);
                            widthInput.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                widthInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is saved before validation, so an empty or invalid box is
                        // restored exactly as typed when the row is rebuilt.
                        widthText = s.toString();
                        // An empty box disables saving but leaves width at its last parsed value.
                        if(s.length() == 0){
                            confirmButton.setEnabled(false);
                        }else{
                            try{
                                width = Integer.parseInt(s.toString());
                                // Both sides must be positive. For example, width "640" with
                                // height 480 enables the button, while "0", or a height of 0,
                                // disables it.
                                if(width < 1 || height <= 0){
                                    confirmButton.setEnabled(false);
                                }else{
                                    confirmButton.setEnabled(true);
                                }
                            }catch(Exception e){
                                confirmButton.setEnabled(false);
                                width = 0;
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                TextView heightLabel = ViewHolderUtil.findCachedView(cameraView, R.id.txt_height);
                if(((BillingItem) this.items.get(7)).getState() == 1){
                    heightLabel.setTextColor(Color.BLACK);
                }else{
                    heightLabel.setTextColor(Color.LTGRAY);
                }

                TextView heightPx = ViewHolderUtil.findCachedView(cameraView, R.id.txt_height_px);
                if(((BillingItem) this.items.get(7)).getState() == 1){
                    heightPx.setTextColor(Color.BLACK);
                }else{
                    heightPx.setTextColor(Color.LTGRAY);
                }
                // Enabled and restored from the saved text just like the width box, and again
                // before its watcher is attached.
                heightInput = ViewHolderUtil.findCachedView(cameraView, R.id.edit_input_height);
                heightInput.append(heightText);
                heightInput.setSingleLine();
                heightInput.setEnabled(((BillingItem) this.items.get(7)).getState() == 1);
                InputFilter[] heightFilter = {new InputFilter.LengthFilter(4)};
                heightInput.setFilters(heightFilter);
                heightInput.setOnBackPressListener(new BackPressEditText.BackPressListener() {
                    @Override
                    public void onBackPress() {
                        heightInput.clearFocus();
                    }
                });
                heightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(heightInput.getWindowToken(), 0);
                            heightInput.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                heightInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same flow as the width watcher, with height parsed and width checked.
                        heightText = s.toString();
                        if(s.length() == 0){
                            confirmButton.setEnabled(false);
                        }else{
                            try{
                                height = Integer.parseInt(s.toString());
                                // Mirrors the width check: height "480" with width 640 enables the
                                // button, and width 0 keeps it disabled.
                                if(height < 1 || width <= 0){
                                    confirmButton.setEnabled(false);
                                }else{
                                    confirmButton.setEnabled(true);
                                }
                            }catch(Exception e){
                                confirmButton.setEnabled(false);
                                height = 0;
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                return cameraView;
            default:
                // Reached only for positions above 8, which exist only when items holds more than
                // 8 entries; the recycled view, possibly null, is returned as is.
                return convertView;
        }
    }

    /**
     * The last parsed width, or 0 after unparseable text; it stays at the stored preference until
     * the user edits the box.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The last parsed height, or 0 after unparseable text; emptying the box leaves the previous
     * value.
     */
    public int getHeight() {
        return height;
    }
}
