/*
 * Builds the emergency-detection settings list and picks each row's layout from its fixed
 * position, not from the item type. Each row takes its title, and for some rows a second line or a
 * selected state, from the BillingItem at that position, and takes its on/off look from
 * PttPreferences. Row 1 sums up the overall state from those preferences and from PTTRepository2.
 * Rows 4–9 show content only while reserved start is on, rows 8–9 also need the exception switch,
 * and rows 14–15 need man movement; otherwise each becomes an empty cell so that later positions
 * do not move. The day chips in row 4 write the preferences directly, then ask the hosting
 * EmergencySettingActivity to notify its service and refresh, and then redraw the list.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.EmergencySettingActivity;

import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

/**
 * The row count comes from items.size(), and every handled position casts items.get(position) to
 * BillingItem, so the list must hold a BillingItem at each position from 0 up to the last row
 * shown.
 */
public class SettingListAdapter3 extends BaseAdapter {

    private Context context;
    /**
     * Reassigned each time a switch row is built, so it refers to the switch of the most recently
     * built row, not to one particular setting.
     */
    ImageView switchButton;
    /**
     * Like switchButton, this holds the radio of whichever of rows 14 or 15 was built last.
     */
    private ImageView pttRadio;
    private ArrayList items;
    private PttPreferences settings;
    /**
     * Read only by row 1, to check whether an emergency is pending.
     */
    private PTTRepository2 account;
    private LayoutInflater inflater;

    public SettingListAdapter3(Context context, ArrayList items) {

        this.context = context;
        this.items = items;
        this.settings = PttPreferences.getInstance(context);
        this.account = PTTRepository2.initInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // No row object is exposed; each row's BillingItem is read inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        // Every handled position inflates a new view, because the layout for a position depends on
        // current preferences. convertView is returned only for a position that no case matches.
        View view = convertView;

        int val = position;
        switch (val) {
            // Rows 0 and 11 are section headers that show only the item's product id.
            case 0:
            case 11:
                view = inflater.inflate(R.layout.custom_setting_sub_head, vg, false);

                TextView tvSubTitle = view.findViewById(R.id.sub_head_txt);
                tvSubTitle.setText(((BillingItem) items.get(position)).getProductId());
                break;
            case 10:
                // Row 10 is the NFC start switch; its activated state mirrors
                // isEmergencyDetectionNfc.
                view = inflater.inflate(R.layout.custom_my_account_auto_login, vg, false);

                TextView tvAutoLoginTitle3 = view.findViewById(R.id.auto_login_txt);
                tvAutoLoginTitle3.setText(((BillingItem) items.get(position)).getProductId());

                switchButton = view.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isEmergencyDetectionNfc())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);

                break;

            case 1:
                // Row 1 is a read-only summary line whose option text is Off, Waiting or On,
                // worked out from several preferences at each bind.
                view = inflater.inflate(R.layout.custom_other_setting_explain, vg, false);

                TextView tvOtherExplainTitle = view.findViewById(R.id.other_setting_explain);
                TextView tvOtherExplainOption = view.findViewById(R.id.other_setting_option);

                tvOtherExplainTitle.setText(((BillingItem) items.get(position)).getProductId());

                String optionString = null;

                // Off when no start mode is chosen, or when starting now without any detector enabled
                if ((!settings.isEmergencyDetectionStartNow() && !settings.isEmergencyDetectionReservedStart() && !settings.isEmergencyDetectionNfc()) || (settings.isEmergencyDetectionStartNow() && !settings.isManDown() && !settings.isManMovement() && !settings.isBatteryDetection())) {
                    optionString = context.getString(R.string.EmergencyOff);
                } else if ((!settings.isEmergencyDetectionStartNow() && !account.isEmergencyPending() && !settings.isActiveNfc()) || (!settings.isManDown() && !settings.isManMovement() && !settings.isBatteryDetection())) {
                    // Reaching this branch with both reserved start and NFC off would need
                    // start-now on with all detectors off, and the first test already catches that
                    // case, so this inner check passes whenever the branch is entered.
                    if (settings.isEmergencyDetectionReservedStart() || settings.isEmergencyDetectionNfc()) {
                        optionString = context.getString(R.string.EmergencyWaiting);
                    }
                } else {
                    optionString = context.getString(R.string.EmergencyOn);
                }

                tvOtherExplainOption.setText(optionString);

                break;
            case 2:
                // Row 2 is the start-now switch, lit when isEmergencyDetectionStartNow is true.
                view = inflater.inflate(R.layout.custom_my_account_auto_login, vg, false);

                TextView tvAutoLoginTitle = view.findViewById(R.id.auto_login_txt);
                tvAutoLoginTitle.setText(((BillingItem) items.get(position)).getProductId());

                switchButton = view.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isEmergencyDetectionStartNow())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);
                break;

            case 3:
                // Row 3 is the reserved-start switch. Its preference decides whether rows 4 to 9
                // show content or empty cells.
                view = inflater.inflate(R.layout.custom_my_account_auto_login, vg, false);

                TextView tvAutoLoginTitle2 = view.findViewById(R.id.auto_login_txt);
                tvAutoLoginTitle2.setText(((BillingItem) items.get(position)).getProductId());

                switchButton = view.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isEmergencyDetectionReservedStart())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);
                break;

            case 4:
                // Row 4 is a seven-day picker with one chip per weekday, shown only while reserved
                // start is on.
                if (settings.isEmergencyDetectionReservedStart()) {
                    view = inflater.inflate(R.layout.custom_select_day, vg, false);

                    TextView txtSunday = view.findViewById(R.id.sunday);
                    TextView txtMonday = view.findViewById(R.id.monday);
                    TextView txtTuesday = view.findViewById(R.id.tuesday);
                    TextView txtWednesday = view.findViewById(R.id.wednesday);
                    TextView txtThursday = view.findViewById(R.id.thursday);
                    TextView txtFriday = view.findViewById(R.id.friday);
                    TextView txtSaturday = view.findViewById(R.id.saturday);

                    txtSunday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each chip flips its own day flag in preferences. The context must be
                            // an EmergencySettingActivity, because the listener casts it to send
                            // ACTION_TIME_CHANGED to the service and to refresh the schedule
                            // state.
                            if (settings.isSunday())
                                settings.setSunday(false);
                            else
                                settings.setSunday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            // Redrawing rebuilds row 4, so the chip's background below shows the
                            // flag that was just toggled.
                            notifyDataSetChanged();
                        }
                    });
                    // The Monday through Saturday chips repeat the Sunday pattern, each with its
                    // own preference flag.
                    txtMonday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isMonday())
                                settings.setMonday(false);
                            else
                                settings.setMonday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });
                    txtTuesday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isTuesday())
                                settings.setTuesday(false);
                            else
                                settings.setTuesday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });
                    txtWednesday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isWednesday())
                                settings.setWednesday(false);
                            else
                                settings.setWednesday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });
                    txtThursday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isThursday())
                                settings.setThursday(false);
                            else
                                settings.setThursday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });
                    txtFriday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isFriday())
                                settings.setFriday(false);
                            else
                                settings.setFriday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });
                    txtSaturday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (settings.isSaturday())
                                settings.setSaturday(false);
                            else
                                settings.setSaturday(true);

                            ((EmergencySettingActivity) context).sendServiceAction(Intent.ACTION_TIME_CHANGED);
                            ((EmergencySettingActivity) context).updateScheduleState();
                            notifyDataSetChanged();
                        }
                    });

                    // A selected day gets the black rounded border and an unselected day is
                    // transparent. Both cases are set explicitly because each chip starts from the
                    // inflated layout.
                    if (settings.isSunday())
                        txtSunday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtSunday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isMonday())
                        txtMonday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtMonday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isTuesday())
                        txtTuesday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtTuesday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isWednesday())
                        txtWednesday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtWednesday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isThursday())
                        txtThursday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtThursday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isFriday())
                        txtFriday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtFriday.setBackgroundResource(android.R.color.transparent);

                    if (settings.isSaturday())
                        txtSaturday.setBackgroundResource(R.drawable.round_rectangle_border_black);
                    else
                        txtSaturday.setBackgroundResource(android.R.color.transparent);

                } else {
                    // An empty cell keeps row 4 in the list while it is hidden, so positions 5 and
                    // later keep their meaning.
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 7:
                // Row 7 is the exception switch, lit by isEmergencyException. It appears only with
                // reserved start, and it decides whether rows 8 and 9 show content.
                if (settings.isEmergencyDetectionReservedStart()) {
                    view = inflater.inflate(R.layout.custom_my_account_auto_login2, vg, false);

                    TextView tvAutoLoginTitle4 = view.findViewById(R.id.auto_login_txt);
                    tvAutoLoginTitle4.setText(((BillingItem) items.get(position)).getProductId());

                    switchButton = view.findViewById(R.id.auto_login_switch_button);

                    if (PttPreferences.getInstance(context).isEmergencyException())
                        switchButton.setActivated(true);
                    else
                        switchButton.setActivated(false);
                } else {
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 5:
            // Rows 5 and 6 are the reserved time rows: the product id is the label and the item
            // title holds the selected time text.
            case 6:
                if (settings.isEmergencyDetectionReservedStart()) {
                    view = inflater.inflate(R.layout.emergency_reserve_setting, vg, false);

                    TextView tvProfileTitle = view.findViewById(R.id.my_profile_txt);
                    TextView tvSelectedTime = view.findViewById(R.id.selected_time);

                    tvProfileTitle.setText(((BillingItem) items.get(position)).getProductId());
                    tvSelectedTime.setText(((BillingItem) items.get(position)).getTitle());
                } else {
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 8:
            // Rows 8 and 9 are the exception time rows and need both reserved start and the
            // exception flag; if either is off, the row is an empty cell.
            case 9:
                if (settings.isEmergencyDetectionReservedStart()) {
                    if (settings.isEmergencyException()) {
                        view = inflater.inflate(R.layout.emergency_reserve_setting2, vg, false);

                        TextView tvProfileTitle = view.findViewById(R.id.my_profile_txt);
                        TextView tvSelectedTime = view.findViewById(R.id.selected_time);

                        tvProfileTitle.setText(((BillingItem) items.get(position)).getProductId());
                        tvSelectedTime.setText(((BillingItem) items.get(position)).getTitle());
                    } else {
                        view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                    }
                } else {
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 12:
                // Row 12 is the man-down switch, lit by isManDown. Row 1's summary also reads this
                // flag.
                view = inflater.inflate(R.layout.custom_setting_my_location_send, vg, false);

                TextView tvTitle = view.findViewById(R.id.share_my_location_txt);
                TextView tvExplain = view.findViewById(R.id.share_my_location_explain);

                tvTitle.setText(((BillingItem) items.get(position)).getProductId());
                tvExplain.setText(((BillingItem) items.get(position)).getTitle());

                switchButton = view.findViewById(R.id.location_switch_button);


                if (settings.isManDown())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);

                break;

            case 13:
                // Row 13 is the man-movement switch. Its flag also decides whether rows 14 and 15
                // show their radio options.
                view = inflater.inflate(R.layout.custom_setting_my_location_send, vg, false);

                TextView tvTitle2 = view.findViewById(R.id.share_my_location_txt);
                TextView tvExplain2 = view.findViewById(R.id.share_my_location_explain);

                tvTitle2.setText(((BillingItem) items.get(position)).getProductId());
                tvExplain2.setText(((BillingItem) items.get(position)).getTitle());

                switchButton = view.findViewById(R.id.location_switch_button);


                if (PttPreferences.getInstance(context).isManMovement())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);

                break;

            case 14:
                // Row 14 is a radio option shown only with man movement on; the item's state 1
                // marks it selected, and any other value marks it unselected.
                if (settings.isManMovement()) {
                    view = inflater.inflate(R.layout.custom_push_to_talk_radio_button, vg, false);

                    TextView tvRadioTitle = view.findViewById(R.id.ptt_setting_title);
                    tvRadioTitle.setText(((BillingItem) items.get(position)).getProductId());

                    pttRadio = view.findViewById(R.id.ptt_setting_radio);

                    // The title and the radio are activated together, so the color selector
                    // applied below can pick the selected text color.
                    if (((BillingItem) items.get(position)).getState() == 1) {
                        tvRadioTitle.setActivated(true);
                        pttRadio.setActivated(true);
                    } else {
                        tvRadioTitle.setActivated(false);
                        pttRadio.setActivated(false);
                    }

                    ColorStateList colorStateList = null;

                    // The text color selector is loaded from a drawable XML resource so that the
                    // title's color follows its activated state.
                    XmlResourceParser xpp = context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);

                    try {
                        // Level 23 and above resolves theme attributes in the selector; older
                        // levels use the overload without a theme.
                        if (Build.VERSION.SDK_INT >= 23)
                            colorStateList = ColorStateList.createFromXml(context.getResources(), xpp, context.getTheme());
                        else
                            colorStateList = ColorStateList.createFromXml(context.getResources(), xpp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tvRadioTitle.setTextColor(colorStateList);
                    pttRadio.setVisibility(View.VISIBLE);

                } else {
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 15:
                if (settings.isManMovement()) {
                    // Row 15 is the second radio option, with a line under it that explains the
                    // manual check time.
                    view = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, vg, false);

                    TextView tvRadioTitle2 = view.findViewById(R.id.ptt_setting_title2);
                    TextView tvSubExplain = view.findViewById(R.id.ptt_sub_explain2);

                    tvRadioTitle2.setText(((BillingItem) items.get(position)).getProductId());

                    String subStr = null;

                    // Check times of 30 or more are appended to the text. For example, 45 gives
                    // the ManDownManualSetting text followed by " 45 seconds", while 20 gives the
                    // plain text.
                    if (settings.getEmergencyCheckTime() >= 30) {
                        final String str = context.getString(R.string.ManDownManualSetting);
                        subStr = str + String.format(" %d seconds", settings.getEmergencyCheckTime());
                    } else
                        subStr = context.getString(R.string.ManDownManualSetting);

                    tvSubExplain.setText(subStr);

                    pttRadio = view.findViewById(R.id.ptt_setting_radio2);

                    if (((BillingItem) items.get(position)).getState() == 1) {
                        tvRadioTitle2.setActivated(true);
                        pttRadio.setActivated(true);
                    } else {
                        tvRadioTitle2.setActivated(false);
                        pttRadio.setActivated(false);
                    }

                    ColorStateList colorStateList = null;

                    XmlResourceParser xpp = context.getResources().getXml(R.drawable.selector_ptt_button_setting_text);

                    try {
                        if (Build.VERSION.SDK_INT >= 23)
                            colorStateList = ColorStateList.createFromXml(context.getResources(), xpp, context.getTheme());
                        else
                            colorStateList = ColorStateList.createFromXml(context.getResources(), xpp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tvRadioTitle2.setTextColor(colorStateList);
                    pttRadio.setVisibility(View.VISIBLE);

                } else {
                    view = inflater.inflate(R.layout.custom_empty_cell, vg, false);
                }
                break;

            case 16:
                // Row 16 is the battery detection switch, lit by isBatteryDetection. Row 1's
                // summary also counts it as an enabled detector.
                view = inflater.inflate(R.layout.custom_setting_my_location_send, vg, false);

                TextView tvTitle3 = view.findViewById(R.id.share_my_location_txt);
                TextView tvExplain3 = view.findViewById(R.id.share_my_location_explain);

                tvTitle3.setText(((BillingItem) items.get(position)).getProductId());
                tvExplain3.setText(((BillingItem) items.get(position)).getTitle());

                switchButton = view.findViewById(R.id.location_switch_button);

                if (PttPreferences.getInstance(context).isBatteryDetection())
                    switchButton.setActivated(true);
                else
                    switchButton.setActivated(false);
                break;
        }

        return view;
    }
}
