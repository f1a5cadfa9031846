/*
 * Builds the twelve fixed rows of a channel button settings list. Each row's layout is chosen by
 * its position, and the BillingItem at the same index supplies its text and selection state.
 * Positions 2–4 configure the previous-channel button, 7–9 the next-channel button and 11 a
 * skip-connected-channel switch; 0, 5 and 10 are headings and 1 and 6 are explanations. Rows read
 * PttPreferences for the current choices and the hosting ChannelSettingActivity's sessionManager
 * for policies that grey rows out. Switch taps write PttPreferences and call notifyDataSetChanged,
 * so every row is rebuilt from the new values.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.ChannelSettingActivity;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class ChannelSettingAdapter extends BaseAdapter {

    /**
     * Must be a ChannelSettingActivity, because getView casts it to reach sessionManager; any
     * other Context throws ClassCastException as soon as a radio, detail or switch row is drawn.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Expected to hold BillingItem objects; both the row count and the meaning of each row come
     * from this list's order, and getView also reads the fixed indexes 3 and 8.
     */
    private ArrayList items;

    /**
     * Preference store fetched once in the constructor; the click handlers write the
     * change-channel button type through it, while getView also reads through
     * PttPreferences.getInstance(context).
     */
    private PttPreferences settings;

    /**
     * Holds the radio image of whichever radio row was bound last; it is overwritten on every call
     * for positions 2, 3, 7 and 8 and is used only within that call.
     */
    private ImageView radioImage;

    /**
     * Holds the switch of the most recent position-4 detail row and is reassigned each time that
     * row is built.
     */
    ImageView switchButton;


    public ChannelSettingAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        settings = PttPreferences.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A list shorter than twelve drops the trailing rows, and positions past eleven fall to
        // the default branch.
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; the row data is read from the list passed to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row for positions 0–11 and ignores convertView, so a position
        // can change layout between calls, as position 4 does when it becomes an empty cell.
        View item;
        switch (position) {
            case 0:
            case 5:
            case 10:
                item = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView subHeadTxt0 = (TextView) item.findViewById(R.id.sub_head_txt);
                subHeadTxt0.setText(((BillingItem) items.get(position)).getProductId());
                break;
            case 1:
            case 6:
                item = inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
                TextView explain = (TextView) item.findViewById(R.id.ptt_setting_explain);
                explain.setText(((BillingItem) items.get(position)).getProductId());
                break;
            case 2:
            case 3:
                item = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                TextView pttSettingItem = (TextView) item.findViewById(R.id.ptt_setting_title);
                pttSettingItem.setText(((BillingItem) items.get(position)).getProductId());
                radioImage = (ImageView) item.findViewById(R.id.ptt_setting_radio);
                // State 1 marks the chosen option; the title and the radio image are activated
                // together, and any other state clears both.
                if (((BillingItem) items.get(position)).getState() == 1){
                    pttSettingItem.setActivated(true);
                    radioImage.setActivated(true);
                }else {
                    pttSettingItem.setActivated(false);
                    radioImage.setActivated(false);
                }
                // a non-empty value from the session disables the row
                if(((ChannelSettingActivity) context).sessionManager.getPreviousChannelButtonPolicy() != null
                        && !((ChannelSettingActivity) context).sessionManager.getPreviousChannelButtonPolicy().trim().equals("")) {
                    // Example: a policy of "  " trims to empty, so the row stays enabled at full
                    // alpha; any other non-null text greys it to 0.5.
                    item.setEnabled(false);
                    item.setAlpha(0.5f);
                } else {
                    item.setEnabled(true);
                    item.setAlpha(1.0f);
                }
                break;
            case 4:
                // The detail row appears only while the previous-channel button type is CUSTOM;
                // otherwise an empty cell keeps position 4 occupied, so positions 5–11 keep their
                // meaning.
                if (settings.getPreviousChannelButtonType() == PttPreferences.PreviousChannelButtonType.CUSTOM) {
                    item = inflater.inflate(R.layout.custom_channel_setting_press_button, parent, false);
                    LinearLayout buttonDetectLayout = (LinearLayout) item.findViewById(R.id.button_detect_layout);
                    TextView autoLoginTxt = (TextView) item.findViewById(R.id.auto_login_txt);
                    TextView pttSubExplain3 = (TextView) item.findViewById(R.id.ptt_sub_explain3);
                    TextView selectedKey = (TextView) item.findViewById(R.id.ptt_selected_key);
                    switchButton = (ImageView) item.findViewById(R.id.auto_login_switch_button);
                    // productId gives the switch label, and title gives the explanatory line below
                    // it.
                    autoLoginTxt.setText(((BillingItem) items.get(position)).getProductId());
                    pttSubExplain3.setText(((BillingItem) items.get(position)).getTitle());
                    // The switch is on only while the shared change-channel button type is
                    // PREVIOUS; row 9 tests the same preference for NEXT, so at most one of the
                    // two switches shows as activated.
                    if (PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS) {
                        switchButton.setActivated(true);
                    } else {
                        switchButton.setActivated(false);
                    }
                    // The assigned key is shown only while radio row 3 is selected (state 1). For
                    // example, orderId "K" shows "K" and "-1" shows blank; a null orderId leaves
                    // the freshly inflated text untouched.
                    if (((BillingItem) items.get(3)).getState() == 1) {
                        String key = ((BillingItem) items.get(position)).getOrderId();
                        if (key != null) {
                            if (!key.equals("-1"))
                                selectedKey.setText(key);
                            else
                                selectedKey.setText("");
                        }
                    } else {
                        selectedKey.setText("");
                    }
                    // Net effect: when the previous-channel policy is non-null and not blank, the
                    // row is disabled and gets no click listener; when the policy is null or
                    // blank, the row is enabled and the detect layout toggles the switch.
                    if(((ChannelSettingActivity) context).sessionManager.getPreviousChannelButtonPolicy() != null) {
                        if (((ChannelSettingActivity) context).sessionManager.getPreviousChannelButtonPolicy() == null
                                || !((ChannelSettingActivity) context).sessionManager.getPreviousChannelButtonPolicy().trim().equals("")) {
                            item.setEnabled(false);
                            item.setAlpha(0.5f);
                        } else {
                            item.setEnabled(true);
                            item.setAlpha(1.0f);
                            buttonDetectLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // From PREVIOUS the type goes to NONE, and from NONE or NEXT
                                    // it goes to PREVIOUS, so turning this switch on also turns
                                    // row 9's switch off.
                                    settings.setChangeChannelButtonType(
                                            PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS
                                                    ? PttPreferences.ChangeChannelButtonType.NONE : PttPreferences.ChangeChannelButtonType.PREVIOUS
                                    );
                                    // Rebuilds every row so that both switches reflect the new
                                    // preference value.
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }else
                    {
                        item.setEnabled(true);
                        item.setAlpha(1.0f);
                        buttonDetectLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                settings.setChangeChannelButtonType(
                                        PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.PREVIOUS
                                                ? PttPreferences.ChangeChannelButtonType.NONE : PttPreferences.ChangeChannelButtonType.PREVIOUS
                                );
                                notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    item = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }
                break;
            case 7:
            case 8:
                item = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                TextView changeChannelSetting = (TextView) item.findViewById(R.id.ptt_setting_title);
                changeChannelSetting.setText(((BillingItem) items.get(position)).getProductId());
                radioImage = (ImageView) item.findViewById(R.id.ptt_setting_radio);
                if (((BillingItem) items.get(position)).getState() == 1){
                    changeChannelSetting.setActivated(true);
                    radioImage.setActivated(true);
                }else {
                    changeChannelSetting.setActivated(false);
                    radioImage.setActivated(false);
                }
                if(((ChannelSettingActivity) context).sessionManager.getNextChannelButtonPolicy() != null
                        && !((ChannelSettingActivity) context).sessionManager.getNextChannelButtonPolicy().trim().equals("")) {
                    item.setEnabled(false);
                    item.setAlpha(0.5f);
                } else {
                    item.setEnabled(true);
                    item.setAlpha(1.0f);
                }
                break;
            case 9:
                // Mirrors position 4 for the next-channel button: the row is shown only for the
                // CUSTOM type, and its key depends on radio row 8.
                if (settings.getNextChannelButtonType() == PttPreferences.NextChannelButtonType.CUSTOM) {
                    item = inflater.inflate(R.layout.custom_channel_setting_press_button, parent, false);
                    LinearLayout buttonDetectLayout = (LinearLayout) item.findViewById(R.id.button_detect_layout);
                    TextView autoLogiTxt = (TextView) item.findViewById(R.id.auto_login_txt);
                    TextView pttSubExplain3 = (TextView) item.findViewById(R.id.ptt_sub_explain3);
                    TextView selectedKey = (TextView) item.findViewById(R.id.ptt_selected_key);
                    ImageView swichButton = (ImageView) item.findViewById(R.id.auto_login_switch_button);
                    autoLogiTxt.setText(((BillingItem) items.get(position)).getProductId());
                    pttSubExplain3.setText(((BillingItem) items.get(position)).getTitle());
                    if (PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT) {
                        swichButton.setActivated(true);
                    } else {
                        swichButton.setActivated(false);
                    }
                    // Uses the state of row 8, the second next-channel radio option, with the same
                    // "-1" and null handling as row 4.
                    if (((BillingItem) items.get(8)).getState() == 1) {
                        String key = ((BillingItem) items.get(position)).getOrderId();
                        if (key != null) {
                            if (!key.equals("-1"))
                                selectedKey.setText(key);
                            else
                                selectedKey.setText("");
                        }
                    } else {
                        selectedKey.setText("");
                    }
                    // Same enablement rule as row 4, using the next-channel policy; here the
                    // listener is attached before the row is enabled.
                    if(((ChannelSettingActivity) context).sessionManager.getNextChannelButtonPolicy() != null) {
                        if (((ChannelSettingActivity) context).sessionManager.getNextChannelButtonPolicy() == null
                                || !((ChannelSettingActivity) context).sessionManager.getNextChannelButtonPolicy().trim().equals("")) {
                            item.setEnabled(false);
                            item.setAlpha(0.5f);
                        } else {
                            buttonDetectLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // From NEXT the type goes to NONE, and from NONE or PREVIOUS
                                    // it goes to NEXT, which switches row 4 off.
                                    settings.setChangeChannelButtonType(
                                            PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT
                                                    ? PttPreferences.ChangeChannelButtonType.NONE : PttPreferences.ChangeChannelButtonType.NEXT
                                    );
                                    notifyDataSetChanged();
                                }
                            });
                            item.setEnabled(true);
                            item.setAlpha(1.0f);
                        }
                    }else
                    {
                        buttonDetectLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                settings.setChangeChannelButtonType(
                                        PttPreferences.getInstance(context).getChangeChannelButtonType() == PttPreferences.ChangeChannelButtonType.NEXT
                                                ? PttPreferences.ChangeChannelButtonType.NONE : PttPreferences.ChangeChannelButtonType.NEXT
                                );
                                notifyDataSetChanged();
                            }
                        });
                        item.setEnabled(true);
                        item.setAlpha(1.0f);
                    }
                } else {
                    item = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }
                break;
            case 11:
                item = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                TextView autoLogin = (TextView) item.findViewById(R.id.auto_login_txt);
                autoLogin.setText(((BillingItem) items.get(position)).getProductId());
                ImageView autoLoginBtn = (ImageView) item.findViewById(R.id.auto_login_switch_button);
                // The switch mirrors isSkipConnectedChannel; no click listener is attached to this
                // row here.
                if (PttPreferences.getInstance(context).isSkipConnectedChannel()) {
                    autoLoginBtn.setActivated(true);
                } else {
                    autoLoginBtn.setActivated(false);
                }
                // The row is disabled only when the skip-connected-channel policy is non-null and
                // not blank; a null or blank policy leaves it enabled.
                if (((ChannelSettingActivity) context).sessionManager.getSkipConnectedChannelPolicy() != null) {
                    if (((ChannelSettingActivity) context).sessionManager.getSkipConnectedChannelPolicy() == null
                            || !((ChannelSettingActivity) context).sessionManager.getSkipConnectedChannelPolicy().trim().equals("")) {
                        item.setEnabled(false);
                        item.setAlpha(0.5f);
                    } else {
                        item.setEnabled(true);
                        item.setAlpha(1.0f);
                    }
                }else{
                    item.setEnabled(true);
                    item.setAlpha(1.0f);
                }
                break;
            default:
                // Positions past 11 return whatever convertView was passed in, unchanged.
                item = convertView;
        }
        return item;
    }
}
