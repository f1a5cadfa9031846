/*
 * Builds the rows of a fixed-position settings list, where each position from 0 to 21 has its own
 * layout and its own source of state. getView picks the layout by position and fills its labels
 * from the BillingItem at that position: productId is the main label, and title is the explanation
 * where the layout has one. Each toggle's activated state comes from a PttPreferences flag. For
 * most toggle rows, a config string read from the hosting GeneralSettingActivity's sessionManager
 * decides whether the row is greyed out and disabled. The adapter keeps no row state beyond the
 * last views it looked up.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.GeneralSettingActivity;

import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class GeneralSettingAdapter extends BaseAdapter {

    /**
     * Raw list whose entries are cast to BillingItem when their row is drawn, so an entry of any
     * other type fails with ClassCastException at its position.
     */
    private ArrayList items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each holds the view found in the most recently built row of its kind. autoLoginSwitch is
     * reassigned by every toggle row from position 2 onward, so after a pass it points at
     * whichever of those rows was built last, not at one fixed setting.
     */
    private ImageView autoLoginSwitch, locationSwitch, pttLockIcon;

    public GeneralSettingAdapter(Context context, ArrayList items){
        super();
        this.context = context;
        this.items = items;
        // Fetched once here and reused by every getView call.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts every entry, but getView has cases only for positions 0 through 21, so entries
        // past the 22nd get no row built for them.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null at every position, so the data behind a row is reachable only through the
        // list given to the constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a setting only while the list
        // order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every case inflates a fresh view and ignores the recycled convertView, so a row built
        // for one position never carries another position's layout or state. Positions with no
        // case fall through, and the method returns convertView exactly as received, which may be
        // null.
        switch (position){
            case 0:
                // Server categories 3 and 4 get an empty cell here, so position 0 stays occupied
                // and later positions still map to their cases. In that branch the labels and
                // switch are never looked up. The repository instance is fetched once per
                // comparison.
                if (PTTRepository2.initInstance(context).getServerCategory() == 3
                        || PTTRepository2.initInstance(context).getServerCategory() == 4) {
                    convertView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);

                    TextView shareMyLocation = (TextView) convertView.findViewById(R.id.share_my_location_txt);
                    TextView explainShareMyLocation = (TextView) convertView.findViewById(R.id.share_my_location_explain);

                    // Heading and explanation both come from the same item: getProductId gives the
                    // heading and getTitle the explanation.
                    shareMyLocation.setText(((BillingItem) items.get(position)).getProductId());
                    explainShareMyLocation.setText(((BillingItem) items.get(position)).getTitle());

                    locationSwitch = (ImageView) convertView.findViewById(R.id.location_switch_button);
                    // The switch mirrors the stored flag: activated when isSearchableMyInfo is
                    // true, deactivated otherwise. Setting both states keeps the switch consistent
                    // whatever the layout's default is.
                    if (PttPreferences.getInstance(context).isSearchableMyInfo()) {
                        locationSwitch.setActivated(true);
                    } else {
                        locationSwitch.setActivated(false);
                    }
                }
                break;
            case 1:
                convertView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);

                TextView myProfile = (TextView) convertView.findViewById(R.id.my_profile_txt);

                myProfile.setText(((BillingItem) items.get(position)).getProductId());
                break;
            case 2:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLogin = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLogin.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // This row's switch reflects isFixVerticalMode, read fresh on every call, so a
                // change to the preference shows once the list redraws.
                if (PttPreferences.getInstance(context).isFixVerticalMode()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                // The cast requires the context given to the constructor to be a
                // GeneralSettingActivity; any other context throws ClassCastException here. A
                // config that is non-null and non-blank after trimming disables the row and draws
                // it at half opacity. For example, "1" disables the row, while a value of only
                // spaces leaves it enabled at full opacity. Both branches set enabled and alpha
                // explicitly.
                if (((GeneralSettingActivity) context).sessionManager.getFixVerticalModeConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getFixVerticalModeConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 3:
                // Position 3 has no switch. Its lock icon is shown when isPttOptionLock is true
                // and set INVISIBLE otherwise, which keeps the icon's space in the layout so the
                // text does not shift.
                convertView = inflater.inflate(R.layout.custom_setting_ptt_lock, parent, false);

                TextView pttLock = (TextView) convertView.findViewById(R.id.ptt_lock_txt);
                TextView pttLockExplain = (TextView) convertView.findViewById(R.id.ptt_lock_explain);

                pttLock.setText(((BillingItem) items.get(position)).getProductId());
                pttLockExplain.setText(((BillingItem) items.get(position)).getTitle());
                pttLockIcon = (ImageView) convertView.findViewById(R.id.img_lock);

                if (PttPreferences.getInstance(context).isPttOptionLock()) {
                    pttLockIcon.setVisibility(View.VISIBLE);
                } else {
                    pttLockIcon.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                // Position 4 is a section heading carrying only the productId label.
                convertView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);

                TextView subHead = (TextView) convertView.findViewById(R.id.sub_head_txt);

                subHead.setText(((BillingItem) items.get(position)).getProductId());
                break;
            case 5:
                // Positions 5 through 13 all reuse this toggle layout and its ids; only the
                // preference read and the sessionManager config differ. Position 5 reads
                // isUseDisconnectionSound and is disabled by getDisconnectionSoundConfig under the
                // same non-blank rule as position 2.
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginDisconnect = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginDisconnect.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isUseDisconnectionSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getDisconnectionSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getDisconnectionSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 6:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginRecFile = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginRecFile.setText(((BillingItem) items.get(position)).getProductId());

                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // Position 6 reads isSendsIvoiceVideoPtt, and getPttSendLockSoundConfig decides
                // whether it is disabled.
                if (PttPreferences.getInstance(context).isSendsIvoiceVideoPtt()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getPttSendLockSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getPttSendLockSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 7:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginRecVideo = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginRecVideo.setText(((BillingItem) items.get(position)).getProductId());

                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // Position 7 reads isUsePttReceiveLockSound, and getPttReceiveLockSoundConfig
                // decides whether it is disabled.
                if (PttPreferences.getInstance(context).isUsePttReceiveLockSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getPttReceiveLockSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getPttReceiveLockSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;

            case 8:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLogin3 = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLogin3.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isSendsIvoiceVideoOneToOnePtt()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }
                // Positions 8 and 9 have no sessionManager config, so they are always enabled at
                // full opacity whatever the session holds.
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                break;
            case 9:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLogin4 = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLogin4.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // Position 9 reads isUseOneToOnePttReceiveLockSound, alongside position 8's
                // isSendsIvoiceVideoOneToOnePtt.
                if (PttPreferences.getInstance(context).isUseOneToOnePttReceiveLockSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }
                convertView.setEnabled(true);
                convertView.setAlpha(1.0f);
                break;
            case 10:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginEnd = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginEnd.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // Position 10 reads isEndIvoiceVideoPtt, and getPttEndLockSoundConfig decides
                // whether it is disabled.
                if (PttPreferences.getInstance(context).isEndIvoiceVideoPtt()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getPttEndLockSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getPttEndLockSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 11:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginSOSDetection = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginSOSDetection.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                // Positions 11 to 13 pair isUseSosSendSound, isUseSosSound and isUseAlertSound
                // with getSosSendSoundConfig, getSosSoundConfig and getAlertSoundConfig. They
                // follow the same activation and non-blank disabling rules as position 2.
                if (PttPreferences.getInstance(context).isUseSosSendSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getSosSendSoundConfig() != null &&
                        !((GeneralSettingActivity) context).sessionManager.getSosSendSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;

            case 12:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginSOS = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginSOS.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isUseSosSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getSosSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getSosSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 13:
                convertView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);

                TextView autoLoginAlert = (TextView) convertView.findViewById(R.id.auto_login_txt);

                autoLoginAlert.setText(((BillingItem) items.get(position)).getProductId());
                autoLoginSwitch = (ImageView) convertView.findViewById(R.id.auto_login_switch_button);

                if (PttPreferences.getInstance(context).isUseAlertSound()) {
                    autoLoginSwitch.setActivated(true);
                } else {
                    autoLoginSwitch.setActivated(false);
                }

                if (((GeneralSettingActivity) context).sessionManager.getAlertSoundConfig() != null
                        && !((GeneralSettingActivity) context).sessionManager.getAlertSoundConfig().trim().equals("")) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.5f);
                } else {
                    convertView.setEnabled(true);
                    convertView.setAlpha(1.0f);
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Positions 14 through 21 are read-only two-label rows, with productId as the
                // title and title as the content. They do no preference or config lookup, so they
                // are never disabled.
                convertView = inflater.inflate(R.layout.custom_cell_two_label, parent, false);

                TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
                TextView textContent = (TextView) convertView.findViewById(R.id.text_content);

                textTitle.setText(((BillingItem) items.get(position)).getProductId());
                textContent.setText(((BillingItem) items.get(position)).getTitle());
                break;
        }
        // For positions 0 to 21 this is the newly inflated row; for any other position it is
        // whatever convertView was passed in.
        return convertView;
    }
}
