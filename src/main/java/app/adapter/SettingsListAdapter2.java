/*
 * Builds each row of a settings list, choosing the layout and binding purely by the row's fixed
 * position number rather than by any type stored in the item. Row text comes from the BillingItem
 * at that position, with getProductId used as the title and getTitle as the explanation. Switch
 * and radio states come either from the item's getState or from PttPreferences. Many rows are
 * greyed out and disabled when the hosting PushToTalkActivity's sessionManager returns a non-blank
 * policy string for that feature. Click listeners write PttPreferences, start PTTService, stop
 * MusicService or open a BLE scan screen, then call notifyDataSetChanged so every row is rebuilt
 * from the updated settings.
 */
package app.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.uamp.MusicService;
import com.lorletra.proptt.ui.BleScanActivity;
import com.lorletra.proptt.ui.PushToTalkActivity;

import app.model.ProPttClient;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class SettingsListAdapter2 extends BaseAdapter {

    /**
     * Row data; each position bound in getView is cast to BillingItem, so every entry the switch
     * reads must be a BillingItem, and rows 27 and 39 also read entries 26 and 38, so those
     * indexes must exist whenever those rows are shown.
     */
    private ArrayList items;
    private int selectedPosition = 0;
    private LayoutInflater inflater;
    /**
     * Preference store read while binding and written by the click listeners; every change goes
     * through notifyDataSetChanged so the switches re-read it.
     */
    private PttPreferences settings;
    /**
     * Shared repository; the earphone listeners take the media browser from it and set its G2 flag
     * after a foreground service start.
     */
    private PTTRepository2 serviceState;
    /**
     * Default Bluetooth adapter, which is null on hardware without Bluetooth; the device picker
     * click checks for null before asking whether it is enabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Client used for the USB status text on row 42 and to record the Bluetooth button type before
     * the BLE scan screen opens.
     */
    private ProPttClient deviceManager;

    /**
     * Must be a PushToTalkActivity for every row that reads sessionManager or calls
     * startActivityForResult, because getView casts it without checking.
     */
    private Context context;
    /**
     * Reassigned by each radio-style row as it is bound, so it only ever holds the icon of the
     * most recently built row; each row sets its own icon's state before moving on.
     */
    private ImageView radioIcon;


    /**
     * Looks up the inflater, the preference and repository singletons and the Bluetooth adapter
     * once, so getView and its listeners share the same instances for the adapter's lifetime.
     */
    public SettingsListAdapter2(Context context, ArrayList list) {
        this.context = context;
        this.items = list;

        // The layout inflater comes from the context's system service and is used for every row
        // built in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = PttPreferences.getInstance(context);
        serviceState = PTTRepository2.initInstance(context);
        deviceManager= ProPttClient.getInstance2(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        // The row count is the list size; positions 0 through 44 each have their own case in
        // getView, so a list longer than 45 sends the extra positions to the default branch.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids stay meaningful only while the row order in the
        // list stays fixed.
        return position;
    }


    /**
     * Each handled position inflates a new view instead of reusing convertView, so nothing from a
     * previous row's binding can leak into the new row. Because the layout is chosen by position
     * number alone, inserting or removing a list item shifts every later item onto the wrong
     * layout and breaks the indexes 26 and 38 that other rows depend on.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        switch (position) {
            // Section heading rows show only the item's product id and have no state or listener.
            case 0:
            case 2:
            case 6:
            case 9:
            case 11:
            case 21:
            case 30:
            case 36:
            case 41:
                v = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
                TextView subhead_txt = v.findViewById(R.id.sub_head_txt);
                subhead_txt.setText(((BillingItem) items.get(position)).getProductId());
                return v;
            // On/off row for the disabled-screen-PTT preference; this adapter attaches no listener
            // to it, so the switch only mirrors the stored value whenever the list is rebuilt.
            case 1: {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                // The switch image is drawn activated when the preference returns true.
                boolean flag = settings.isDisableScreenPtt();
                location_switch_button.setActivated(flag);

                return v;
            }
            // Plain explanation rows that show the product id text only.
            case 12:
            case 22:{
                v = inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
                TextView txt = (TextView) v.findViewById(R.id.ptt_setting_explain);
                txt.setText(((BillingItem) items.get(position)).getProductId());
                return v;
            }
            // Two-line radio rows with a title and an explanation. Rows 23 and 37 are also gated
            // by a policy; the other listed positions only reflect their item state.
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 23:
            case 37:{
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title2);
                final TextView ptt_explain = (TextView) v.findViewById(R.id.ptt_sub_explain2);

                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                ptt_explain.setText(((BillingItem) items.get(position)).getTitle());

                radioIcon = v.findViewById(R.id.ptt_setting_radio2);
                // Only a state of exactly 1 marks the row as chosen; a state of 0, -1 or any other
                // value shows both the title and the icon unselected.
                if(((BillingItem)items.get(position)).getState() == 1) {
                    push_to_talk_txt.setActivated(true);
                    radioIcon.setActivated(true);
                }else {
                    push_to_talk_txt.setActivated(false);
                    radioIcon.setActivated(false);
                }

                // a non-empty value from the session manager locks the row
                if(position == 23) {

                    // The external button policy decides this row: null or an all-space value such
                    // as "  ", which trims to "", leaves the row enabled at full opacity, while
                    // any other text, for example "x", disables it and dims it to half opacity.
                    if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                // Row 37 follows the same null/blank rule, but it reads the SOS button policy
                // instead.
                if(position == 37) {

                    if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getSosButtonPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                return v;
            }
            // Single-line radio rows. Positions 3 and 4 follow the screen PTT policy, 24 and 25
            // follow the external button policy, and 13 has no policy check, so it always stays as
            // inflated.
            case 3:
            case 4:
            case 13:
            case 24:
            case 25:{
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title);
                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                radioIcon = v.findViewById(R.id.ptt_setting_radio);
                // Checked only when the item state is 1, using the same rule as the two-line radio
                // rows.
                if(((BillingItem)items.get(position)).getState() == 1) {
                    push_to_talk_txt.setActivated(true);
                    radioIcon.setActivated(true);
                }else {
                    push_to_talk_txt.setActivated(false);
                    radioIcon.setActivated(false);
                }

                if(position == 3 || position == 4) {

                    // Null or blank screen PTT policy keeps rows 3 and 4 usable; any non-blank
                    // value disables and dims them.
                    if(((PushToTalkActivity) context).sessionManager.getScreenPttPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getScreenPttPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getScreenPttPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                if(position == 24 || position == 25) {

                    // Rows 24 and 25 share the external button policy with rows 23, 26 and 27, so
                    // one non-blank value locks all of them together.
                    if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                return v;
            }
            // Radio rows whose item state also controls rows 27 and 39: when 26 or 38 is not in
            // state 1, the custom key text on the row below is cleared.
            case 26:
            case 38:{
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title);
                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                radioIcon = v.findViewById(R.id.ptt_setting_radio);
                if(((BillingItem)items.get(position)).getState() == 1) {
                    push_to_talk_txt.setActivated(true);
                    radioIcon.setActivated(true);
                }else {
                    push_to_talk_txt.setActivated(false);
                    radioIcon.setActivated(false);
                }

                if(position == 26) {

                    // Row 26 is gated by the external button policy.
                    if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                if(position == 38) {

                    // Row 38 is gated by the SOS button policy.
                    if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getSosButtonPolicy().trim().equals("")) {
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }

                return v;
            }
            // Radio row for the BLE button option, with a nested device picker area that opens the
            // scan screen.
            case 14:
            {
                v = inflater.inflate(R.layout.custom_select_ble, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title2);
                final TextView ptt_explain = (TextView) v.findViewById(R.id.ptt_sub_explain2);
                RelativeLayout device_layout = v.findViewById(R.id.device_layout);
                TextView title = v.findViewById(R.id.title);
                TextView description = v.findViewById(R.id.description);

                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                ptt_explain.setText(((BillingItem) items.get(position)).getTitle());

                // A device suffix is added only when both the stored button name and id are
                // non-null and not blank; if either is missing, the title is just the SelectDevice
                // string.
                if(settings.getBluetoothButtonName() != null
                        && !settings.getBluetoothButtonName().trim().equals("")
                        && settings.getBluetoothButtonId() != null
                        && !settings.getBluetoothButtonId().trim().equals("")){
                    // For the standard BLE button type the suffix is the stored name, and for any
                    // other type it is the id; for example, type standard with name "A" gives
                    // "<SelectDevice> - A".
                    title.setText(settings.getBluetoothButtonType() == PttPreferences.BluetoothButtonType.ProPTT2_Standard_BLE?context.getString(R.string.SelectDevice)+ " - " + settings.getBluetoothButtonName()
                            : context.getString(R.string.SelectDevice)+ " - " + settings.getBluetoothButtonId());

                }else {
                    title.setText(context.getString(R.string.SelectDevice));
                }

                // The picker area is visible only when this option's state is 1, so a device can
                // be chosen only after the option has been selected.
                radioIcon = v.findViewById(R.id.ptt_setting_radio2);
                if(((BillingItem)items.get(position)).getState() == 1) {
                    push_to_talk_txt.setActivated(true);
                    radioIcon.setActivated(true);
                    device_layout.setVisibility(View.VISIBLE);
                }else {
                    push_to_talk_txt.setActivated(false);
                    radioIcon.setActivated(false);
                    device_layout.setVisibility(View.GONE);
                }

                // Click handling sits on the picker area rather than on the whole row, so tapping
                // elsewhere on the row does not start a scan.
                device_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // When the adapter exists but is switched off, the system enable-Bluetooth
                        // request is started first and no scan screen opens. When the adapter is
                        // on, or bluetoothAdapter is null, the else branch opens the scan screen.
                        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // request code for enabling bluetooth
                            ((PushToTalkActivity) context).startActivityForResult(enableBtIntent, 9001);
                        }else {
                            Intent intent = new Intent(context, BleScanActivity.class);

                            // The button type is stored on the device client and also sent as the
                            // "BluetoothType" extra, so both the client and BleScanActivity see
                            // the same type.
                            deviceManager.setBluetoothButtonType(PushToTalkActivity.PRO_PTT2_BLE_TYPE);
                            intent.putExtra("BluetoothType", PushToTalkActivity.PRO_PTT2_BLE_TYPE);
                            // request code for selecting a BLE device
                            ((PushToTalkActivity)context).startActivityForResult(intent, 9000);

                        }
                    }
                });

                return v;

            }
            // Radio row for the earphone toggle mode; rows 31, 32 and 33 each compare the one
            // stored earphone type against their own enum value, so at most one of them appears
            // selected.
            case 31:
            {
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title2);
                final TextView ptt_explain = (TextView) v.findViewById(R.id.ptt_sub_explain2);

                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                ptt_explain.setText(((BillingItem) items.get(position)).getTitle());

                radioIcon = v.findViewById(R.id.ptt_setting_radio2);
                // Selection is read from preferences, not from the item state as in the other
                // radio rows.
                boolean selected = settings.getUseEarphoneType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_TOGGLE;
                push_to_talk_txt.setActivated(selected);
                radioIcon.setActivated(selected);

                // Writing this row's enum and rebuilding the list unchecks whichever of rows 31 to
                // 33 was checked before.
                View.OnClickListener earphoneListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setUseEarphoneType(PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_TOGGLE);
                        notifyDataSetChanged();
                    }
                };

                // The listener is attached only when the earphone policy is null or blank; a
                // locked row is dimmed and gets no listener, so taps on it change nothing.
                if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null) {

                    if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null
                            && ((PushToTalkActivity) context).sessionManager.getEarphonePolicy().trim().equals("")) {
                        v.setOnClickListener(earphoneListener);
                        v.setEnabled(true);
                        v.setAlpha(1.0f);
                    }else {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                    }

                }else {
                    v.setOnClickListener(earphoneListener);
                    v.setEnabled(true);
                    v.setAlpha(1.0f);
                }

                return v;
            }
            // Radio row for the earphone push-and-hold mode, with the same selection and policy
            // rules as row 31.
            case 32:
            {
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title2);
                final TextView ptt_explain = (TextView) v.findViewById(R.id.ptt_sub_explain2);

                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                ptt_explain.setText(((BillingItem) items.get(position)).getTitle());

                radioIcon = v.findViewById(R.id.ptt_setting_radio2);
                // Selected only when the stored earphone type is push-and-hold.
                boolean selected = settings.getUseEarphoneType() == PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_PUSH_AND_HOLD;
                push_to_talk_txt.setActivated(selected);
                radioIcon.setActivated(selected);

                View.OnClickListener earphoneListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setUseEarphoneType(PttPreferences.EarphoneUseType.DEFAULT_EARPHONE_PUSH_AND_HOLD);
                        notifyDataSetChanged();
                    }
                };

                // A non-blank earphone policy leaves this row without a listener and at half
                // opacity.
                if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null) {

                    if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null
                            && ((PushToTalkActivity) context).sessionManager.getEarphonePolicy().trim().equals("")) {
                        v.setOnClickListener(earphoneListener);
                        v.setEnabled(true);
                        v.setAlpha(1.0f);
                    }else {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                    }

                }else {
                    v.setOnClickListener(earphoneListener);
                    v.setEnabled(true);
                    v.setAlpha(1.0f);
                }

                return v;
            }
            // Radio row for the specific-earphone mode, with the same selection and policy rules
            // as rows 31 and 32.
            case 33:
            {
                v = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
                final TextView push_to_talk_txt = (TextView) v.findViewById(R.id.ptt_setting_title2);
                final TextView ptt_explain = (TextView) v.findViewById(R.id.ptt_sub_explain2);

                push_to_talk_txt.setText(((BillingItem) items.get(position)).getProductId());
                ptt_explain.setText(((BillingItem) items.get(position)).getTitle());

                radioIcon = v.findViewById(R.id.ptt_setting_radio2);
                boolean selected = settings.getUseEarphoneType() == PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE;
                push_to_talk_txt.setActivated(selected);
                radioIcon.setActivated(selected);

                View.OnClickListener earphoneListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setUseEarphoneType(PttPreferences.EarphoneUseType.SPECIFIC_EARPHONE);
                        notifyDataSetChanged();
                    }
                };

                // Same earphone policy gate as rows 31 and 32, so all three lock or unlock
                // together.
                if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null) {

                    if(((PushToTalkActivity) context).sessionManager.getEarphonePolicy() != null
                            && ((PushToTalkActivity) context).sessionManager.getEarphonePolicy().trim().equals("")) {
                        v.setOnClickListener(earphoneListener);
                        v.setEnabled(true);
                        v.setAlpha(1.0f);
                    }else {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                    }

                }else {
                    v.setOnClickListener(earphoneListener);
                    v.setEnabled(true);
                    v.setAlpha(1.0f);
                }

                return v;
            }
            // The custom SOS key row is built only when the SOS external button type is CUSTOM;
            // for any other type an empty cell fills the position so the later rows keep their
            // indexes.
            case 39:
            {
                if(settings.getSosExternalButtonType() == PttPreferences.SosButtonType.CUSTOM) {
                    v = inflater.inflate(R.layout.custom_channel_setting_press_button, parent, false);
                    final LinearLayout button_detect_layout = (LinearLayout)v.findViewById(R.id.button_detect_layout);
                    TextView custom_txt = v.findViewById(R.id.auto_login_txt);
                    TextView sub_explain3_txt = v.findViewById(R.id.ptt_sub_explain3);
                    TextView ptt_selected_key = v.findViewById(R.id.ptt_selected_key);
                    final ImageView imageView = v.findViewById(R.id.auto_login_switch_button);

                    custom_txt.setText(((BillingItem) items.get(position)).getProductId());
                    sub_explain3_txt.setText(((BillingItem) items.get(position)).getTitle());

                    // The detection type is a single shared int: this row treats 1 as on and row
                    // 27 treats 0 as on, so at most one of the two switches is lit, and -1 turns
                    // both off.
                    if(PttPreferences.getInstance(context).getCustomPttButtonDetectionType() == 1) {
                        imageView.setActivated(true);
                    }else {
                        imageView.setActivated(false);
                    }

                    // The selected key is shown only while row 38's option is in state 1. The key
                    // text is read from the item's order id: "-1" shows an empty field, and null
                    // leaves the layout's own text.
                    if(((BillingItem)items.get(38)).getState() == 1) {
                        String key = ((BillingItem)items.get(position)).getOrderId();

                        if(key != null) {
                            if(!key.equals("-1")) {
                                ptt_selected_key.setText(key);
                            }else {
                                ptt_selected_key.setText("");
                            }
                        }

                    }else {
                        ptt_selected_key.setText("");
                    }

                    View.OnClickListener detectListener = new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {

                            // Toggle: a stored 1 becomes -1, and any other value, including 0 set
                            // by row 27, becomes 1. Turning this switch on therefore turns row
                            // 27's switch off after the rebuild.
                            int type = PttPreferences.getInstance(context).getCustomPttButtonDetectionType();

                            if(type == 1) {
                                settings.setCustomPttButtonDetectionType(-1);
                            }else {
                                settings.setCustomPttButtonDetectionType(1);
                            }
                            notifyDataSetChanged();
                        }
                    };

                    // The listener goes on the detect area, not the row. A non-blank SOS policy
                    // leaves it unattached and the row dimmed.
                    if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getSosButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getSosButtonPolicy().trim().equals("")) {
                            button_detect_layout.setOnClickListener(detectListener);
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        button_detect_layout.setOnClickListener(detectListener);
                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }else {
                    v = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }

                return v;
            }
            // SOS long-key switch; this adapter attaches no listener or policy check to it.
            case 40:
            {
                v = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                final TextView auto_login_txt = v.findViewById(R.id.auto_login_txt);
                auto_login_txt.setText(((BillingItem) items.get(position)).getProductId());

                final ImageView imageView = (ImageView) v.findViewById(R.id.auto_login_switch_button);

                if(PttPreferences.getInstance(context).isSosLongKey()) {
                    imageView.setActivated(true);
                }else {
                    imageView.setActivated(false);
                }

                return v;
            }
            // USB status row: a status of 0 shows the item's title text, and any other status
            // value shows the Connected string.
            case 42:
            {
                v = inflater.inflate(R.layout.custom_other_setting_explain, parent, false);
                TextView other_setting_explain = v.findViewById(R.id.other_setting_explain);
                TextView other_setting_option = v.findViewById(R.id.other_setting_option);

                other_setting_explain.setText(((BillingItem) items.get(position)).getProductId());
                other_setting_option.setText(deviceManager.getUSBDeviceStatus() == 0 ? ((BillingItem) items.get(position)).getTitle()
                        : context.getResources().getString(R.string.Connected));

                return v;
            }
            // Interception switch whose state is read from preferences and whose enablement
            // follows the interception policy; this adapter attaches no click listener to it.
            case 5:
            {
                v = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                final TextView auto_login_txt = v.findViewById(R.id.auto_login_txt);
                auto_login_txt.setText(((BillingItem) items.get(position)).getProductId());

                final ImageView imageView = (ImageView) v.findViewById(R.id.auto_login_switch_button);

                if(PttPreferences.getInstance(context).isUseInterception()) {
                    imageView.setActivated(true);
                }else {
                    imageView.setActivated(false);
                }

                // Null or blank interception policy means enabled at full opacity; any other value
                // disables the row at half opacity.
                if(((PushToTalkActivity) context).sessionManager.getInterceptionPolicy() != null) {

                    if(((PushToTalkActivity) context).sessionManager.getInterceptionPolicy() != null
                            && ((PushToTalkActivity) context).sessionManager.getInterceptionPolicy().trim().equals("")) {
                        v.setEnabled(true);
                        v.setAlpha(1.0f);
                    }else {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                    }

                }else {
                    v.setEnabled(true);
                    v.setAlpha(1.0f);
                }

                return v;
            }
            // Floating PTT switch; row 8 is enabled only while this preference is true.
            case 7: {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isFloatingPtt();
                location_switch_button.setActivated(flag);

                return v;
            }
            // Magnetic switch that depends on the floating PTT setting from row 7.
            case 8: {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isMagnetic();
                location_switch_button.setActivated(flag);

                // When floating PTT is off the row is disabled, and each child is dimmed
                // separately instead of the whole view.
                Boolean enabled = settings.isFloatingPtt();

                v.setEnabled(enabled);

                if(v.isEnabled()) {
                    share_my_location_txt.setAlpha(1.0f);
                    share_my_location_explain.setAlpha(1.0f);
                    location_switch_button.setAlpha(1.0f);
                }else {
                    share_my_location_txt.setAlpha(0.5f);
                    share_my_location_explain.setAlpha(0.5f);
                    location_switch_button.setAlpha(0.5f);
                }

                return v;
            }
            // Notification PTT switch that only mirrors the stored preference; this adapter
            // attaches no listener to it.
            case 10: {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isNotificationPtt();
                location_switch_button.setActivated(flag);

                return v;
            }
            // Switch for replaying the last PTT while media plays, usable only with a volume key
            // as the external button.
            case 28:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                PttPreferences.ExternalButtonType type = settings.getExternalButtonType();

                // only available for the volume buttons; otherwise the option is switched off
                if(type != PttPreferences.ExternalButtonType.VOLUME_DOWN && type != PttPreferences.ExternalButtonType.VOLUME_UP) {
                    v.setEnabled(false);
                    share_my_location_txt.setAlpha(0.5f);
                    location_switch_button.setAlpha(0.5f);

                    // Binding this row with a non-volume button type writes false to the
                    // preference every time it is drawn, so the switch read just below always
                    // shows off in that case.
                    settings.setUseLastPttPlayWhenMediaPlayingCustom(false);
                }else {
                    v.setEnabled(true);
                    share_my_location_txt.setAlpha(1.0f);
                    location_switch_button.setAlpha(1.0f);

                }

                boolean flag = settings.isUseLastPttPlayWhenMediaPlayingCustom();
                location_switch_button.setActivated(flag);

                // Each tap flips the stored value and rebuilds the list; the rebuild re-applies
                // the volume-button rule above, which forces the value back to false for other
                // button types.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        settings.setUseLastPttPlayWhenMediaPlayingCustom(!settings.isUseLastPttPlayWhenMediaPlayingCustom());
                        notifyDataSetChanged();
                    }
                });

                return v;
            }
            // Switch for replaying the last PTT when the screen is off; it has no policy or
            // enablement check.
            case 29:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isUseLastPttPlayWhenScreenOffCustom();
                location_switch_button.setActivated(flag);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        settings.setUseLastPttPlayWhenScreenOffCustom(!settings.isUseLastPttPlayWhenScreenOffCustom());
                        notifyDataSetChanged();
                    }
                });

                return v;
            }
            // Switch for using the earphone while the screen is off; row 35 is enabled only while
            // this is on.
            case 34:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isUseEarphoneWhenScreenOff();
                location_switch_button.setActivated(flag);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The browser is fetched before toggling, so the same instance is
                        // disconnected or reconnected below.
                        MediaBrowserCompat mediaBrowser = serviceState.getMediaBrowser();

                        settings.setUseEarphoneWhenScreenOff(!settings.isUseEarphoneWhenScreenOff());
                        // Turning the option off also clears force-obtain, so row 35 cannot stay
                        // on while it is disabled. It then sends the force-obtain action so
                        // PTTService applies the change, disconnects the media browser and stops
                        // MusicService.
                        if(!settings.isUseEarphoneWhenScreenOff()) {
                            settings.setForceObtainEarphoneMediaButton(false);

                            Intent startServiceIntent = new Intent(context, PTTService.class);
                            startServiceIntent.setAction("action.force.obtain.media.button");
                            // From API 26 a background service start must use
                            // startForegroundService. The repository's G2 flag is set only on that
                            // path, not after startService on older versions.
                            if(android.os.Build.VERSION.SDK_INT >= 26) {
                                context.startForegroundService(startServiceIntent);
                                serviceState.setFlagG2(true);
                            }else {
                                context.startService(startServiceIntent);
                            }

                            if(mediaBrowser != null) {
                                mediaBrowser.disconnect();
                            }

                            if(context != null) {
                                context.stopService(new Intent(context, MusicService.class));
                            }

                        } else {

                            // reconnect the media browser
                            if(mediaBrowser != null) {
                                // The browser is disconnected first because
                                // MediaBrowserCompat.connect throws IllegalStateException unless
                                // the browser is disconnected, so this reconnects cleanly whatever
                                // its current state.
                                if(mediaBrowser.isConnected()) {
                                    mediaBrowser.disconnect();
                                }
                                mediaBrowser.connect();
                            }
                        }

                        // The list is rebuilt after the toggle so row 35 picks up its new enabled
                        // state and its cleared switch.
                        notifyDataSetChanged();
                    }
                });

                return v;
            }
            // USB serial radio row that is checked only when the item state is 1; it uses a local
            // icon reference and does not touch the radioIcon field.
            case 43:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_usb_serial, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView serialCheckButton = v.findViewById(R.id.ptt_setting_radio);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                if(((BillingItem)items.get(position)).getState() == 1) {
                    share_my_location_txt.setActivated(true);
                    serialCheckButton.setActivated(true);
                }else {
                    share_my_location_txt.setActivated(false);
                    serialCheckButton.setActivated(false);
                }

                return v;
            }
            // Second USB serial radio row with the same state rule as row 43, but its icon is
            // stored in radioIcon.
            case 44:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_usb_serial, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                radioIcon = v.findViewById(R.id.ptt_setting_radio);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                if(((BillingItem)items.get(position)).getState() == 1) {
                    share_my_location_txt.setActivated(true);
                    radioIcon.setActivated(true);
                }else {
                    share_my_location_txt.setActivated(false);
                    radioIcon.setActivated(false);
                }

                return v;
            }
            // Force-obtain switch for the earphone media button; it is enabled only while row 34's
            // screen-off earphone option is on.
            case 35:
            {
                final String title = ((BillingItem) items.get(position)).getProductId();
                final String explain = ((BillingItem) items.get(position)).getTitle();

                v = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView share_my_location_txt = v.findViewById(R.id.share_my_location_txt);
                TextView share_my_location_explain = v.findViewById(R.id.share_my_location_explain);
                ImageView location_switch_button = v.findViewById(R.id.location_switch_button);

                share_my_location_txt.setText(title);
                share_my_location_explain.setText(explain);

                boolean flag = settings.isForceObtainEarphoneMediaButton();
                location_switch_button.setActivated(flag);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The value is flipped and the list rebuilt before the service start, so
                        // the row shows the new state even if starting PTTService fails.
                        settings.setForceObtainEarphoneMediaButton(!settings.isForceObtainEarphoneMediaButton());
                        notifyDataSetChanged();

                        // Same service start as row 34: the force-obtain action, sent as a
                        // foreground start from API 26 (which also sets the G2 flag) and as a
                        // plain start before that.
                        Intent startServiceIntent = new Intent(context, PTTService.class);
                        startServiceIntent.setAction("action.force.obtain.media.button");
                        if(android.os.Build.VERSION.SDK_INT >= 26) {
                            context.startForegroundService(startServiceIntent);
                            serviceState.setFlagG2(true);
                        }else {
                            context.startService(startServiceIntent);
                        }

                    }
                });

                // The listener is attached before this check, but the row is disabled and dimmed
                // whenever the screen-off earphone option is off.
                boolean enabled = settings.isUseEarphoneWhenScreenOff();

                v.setEnabled(enabled);

                if(v.isEnabled()) {
                    share_my_location_txt.setAlpha(1.0f);
                    share_my_location_explain.setAlpha(1.0f);
                    location_switch_button.setAlpha(1.0f);
                }else {
                    share_my_location_txt.setAlpha(0.5f);
                    share_my_location_explain.setAlpha(0.5f);
                    location_switch_button.setAlpha(0.5f);
                }

                return v;
            }
            // The custom external key row is built only when the external button type is CUSTOM;
            // otherwise an empty cell holds the position.
            case 27: {
                if(settings.getExternalButtonType() == PttPreferences.ExternalButtonType.CUSTOM) {
                    v = inflater.inflate(R.layout.custom_channel_setting_press_button, parent, false);
                    final LinearLayout button_detect_layout = v.findViewById(R.id.button_detect_layout);
                    TextView custom_txt = v.findViewById(R.id.auto_login_txt);
                    TextView sub_explain3_txt = v.findViewById(R.id.ptt_sub_explain3);
                    TextView ptt_selected_key = v.findViewById(R.id.ptt_selected_key);
                    final ImageView imageView = v.findViewById(R.id.auto_login_switch_button);

                    custom_txt.setText(((BillingItem) items.get(position)).getProductId());
                    sub_explain3_txt.setText(((BillingItem) items.get(position)).getTitle());

                    // Detection type 0 lights this switch; row 39 uses 1 for the same stored int,
                    // so the two switches are never on together.
                    if(PttPreferences.getInstance(context).getCustomPttButtonDetectionType() == 0) {
                        imageView.setActivated(true);
                    }else {
                        imageView.setActivated(false);
                    }

                    // The key is shown only while row 26's option is in state 1. An order id of
                    // "-1" clears the field, and null leaves it as inflated.
                    if(((BillingItem)items.get(26)).getState() == 1) {
                        String key = ((BillingItem)items.get(position)).getOrderId();

                        if(key != null) {
                            if(!key.equals("-1")) {
                                ptt_selected_key.setText(key);
                            }else {
                                ptt_selected_key.setText("");
                            }
                        }

                    }else {
                        ptt_selected_key.setText("");
                    }

                    View.OnClickListener detectListener = new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {

                            // Toggle: 0 becomes -1, and any other value, including 1 from row 39,
                            // becomes 0.
                            int type = PttPreferences.getInstance(context).getCustomPttButtonDetectionType();

                            if(type == 0) {
                                settings.setCustomPttButtonDetectionType(-1);
                            }else {
                                settings.setCustomPttButtonDetectionType(0);
                            }
                            notifyDataSetChanged();
                        }
                    };

                    // A non-blank external button policy leaves the detect area without a listener
                    // and the row dimmed, as for rows 23 to 26.
                    if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null) {

                        if(((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy() != null
                                && ((PushToTalkActivity) context).sessionManager.getExternalButtonPolicy().trim().equals("")) {
                            button_detect_layout.setOnClickListener(detectListener);
                            v.setEnabled(true);
                            v.setAlpha(1.0f);
                        }else {
                            v.setEnabled(false);
                            v.setAlpha(0.5f);
                        }

                    }else {

                        button_detect_layout.setOnClickListener(detectListener);
                        v.setEnabled(true);
                        v.setAlpha(1.0f);

                    }

                }else {
                    v = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                }

                return v;
            }
            // Positions 0 through 44 all have cases above, so only positions from 45 up reach this
            // branch, and they get the recycled view back unchanged.
            default:
                return convertView;
        }

    }
}
