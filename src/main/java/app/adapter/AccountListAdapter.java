/*
 * Builds the rows of an account settings list by position, choosing one of four row layouts and
 * filling its text from the BillingItem at that position, whose product id serves as the row
 * label. Whether a row is shown depends on state read each time the row is built: guest sessions
 * turn rows 1, 2 and 3 into empty cells, and server categories 3 and 4 blank rows 5 and 9. The
 * saved-id and auto-login preferences set the two switch rows, and preset values from the hosting
 * activity's sessionManager lock them. Each call inflates a fresh view instead of reusing
 * convertView.
 */
package app.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.AccountActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

public class AccountListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    /**
     * These view fields hold only the most recent row of each kind built by getView, and the next
     * call for that kind overwrites them.
     */
    private View generalSetting;
    private View myProfile;
    private View signinView;
    private ImageView autoLoginSwitch;
    private ImageView autoLoginSwitchTwo ;
    private View myAccount_autoLoginViewTwo ;
    private View View_in_center;
    /**
     * Repository obtained in the constructor; it supplies the guest flag, the server category and
     * the session used to hide or restyle rows.
     */
    private PTTRepository2 account;

    /**
     * The context is later cast to AccountActivity to read sessionManager, so only that activity can
     * host this adapter.
     */
    public AccountListAdapter(Context corext, ArrayList items)
    {
        this.context = corext;
        this.items = items;
        // The inflater is fetched once from the context's system service and reused for every row.
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        account = PTTRepository2.initInstance(context);
    }

    @Override
    public int getCount()
    {
        // One row per list entry; positions above 9 match no case in getView and return the passed
        // view unchanged.
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int pos,View view, ViewGroup viewGroup)
    {
        // The position alone picks the layout: 0, 4 and 5 use the general-setting layout, 1, 6 and
        // 8 the profile layout, 2 and 3 the switch layout, and 7 and 9 centred text.
        switch(pos)
        {
            case 0:
            case 4:
            case 5:
                    // A new view is inflated on every call, so these rows never reuse convertView.
                    generalSetting = this.inflater.inflate(R.layout.custom_setting_general_setting, viewGroup,false);

                    TextView generalSettingTxt = (TextView)generalSetting.findViewById(R.id.general_setting_txt);
                    TextView generalSettingExplain = (TextView)generalSetting.findViewById(R.id.general_setting_explain);
                    // The item's product id becomes the heading and its title becomes the
                    // explanation line.
                    generalSettingTxt.setText(((BillingItem)items.get(pos)).getProductId());
                    generalSettingExplain.setText(((BillingItem)items.get(pos)).getTitle());

                    // Row 5 gets extra handling: outside server categories 3 and 4 its explanation
                    // is drawn in the error colour and becomes the verified string when the server
                    // config says so; in categories 3 and 4 the filled row is discarded.
                    if (pos == 5) {
                        if (account.getServerCategory() != 3 &&
                                account.getServerCategory() != 4) {

                            JSONObject obj = PTTRepository2.initInstance(context).getServerConfigObject();
                            try{
                                // Only the exact string "true" changes the text; a missing key
                                // throws JSONException, which is printed and leaves the item title
                                // in place.
                                if(obj.getString("CheckedEmail").equals("true")){
                                    generalSettingExplain.setText(context.getString(R.string.verified));
                                }
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }

                            // Context.getColor exists from API 23 (M); older releases go through
                            // Resources.getColor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                generalSettingExplain.setTextColor(context.getColor(R.color.error_cancle_reject_color));
                            } else {
                                generalSettingExplain.setTextColor(context.getResources().getColor(R.color.error_cancle_reject_color));
                            }

                        } else {
                            // Replacing the view here drops the text set above, so row 5 shows as
                            // an empty cell for categories 3 and 4.
                            generalSetting = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                        }
                    }

                    return generalSetting;
            case 1:
            case 6:
            case 8:
                    // Guests see only row 1 blanked; rows 6 and 8 always use the profile layout.
                    if (pos == 1 && account.getSessionRepository().isGuest()) {
                        myProfile = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                    } else {

                        myProfile = this.inflater.inflate(R.layout.custom_setting_my_profile, viewGroup, false);
                        TextView myProfileTxt = (TextView) myProfile.findViewById(R.id.my_profile_txt);
                        myProfileTxt.setText(((BillingItem) items.get(pos)).getProductId());

                        if (pos == 9) {
                            if (account.getServerCategory() != 3 &&
                                    account.getServerCategory() != 4) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    myProfileTxt.setTextColor(context.getColor(R.color.delete_color));
                                } else {
                                    myProfileTxt.setTextColor(context.getResources().getColor(R.color.delete_color));
                                }
                            } else {
                                myProfile = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                            }
                        }
                    }
                return myProfile;
            case 2:

                if (pos == 2 && account.getSessionRepository().isGuest()) {
                    signinView = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                }else {

                    signinView = this.inflater.inflate(R.layout.custom_my_account_auto_login, viewGroup, false);

                    TextView myAccount_title = (TextView) signinView.findViewById(R.id.auto_login_txt);
                    myAccount_title.setText(((BillingItem) items.get(pos)).getProductId());

                    autoLoginSwitch = (ImageView)signinView.findViewById(R.id.auto_login_switch_button);

                    // The switch's activated state mirrors the saved-id preference each time the
                    // row is rebuilt.
                    if (PttPreferences.getInstance(context).isSaveId()) {
                        autoLoginSwitch.setActivated(true);
                    } else {
                        autoLoginSwitch.setActivated(false);
                    }

                    // the row is disabled while a non-blank preset id is present
                    if (((AccountActivity) context).sessionManager.getPresetSaveId() != null &&
                            (((AccountActivity) context).sessionManager.getPresetSaveId() == null ||
                            !((AccountActivity) context).sessionManager.getPresetSaveId().trim().equals(""))) {
                        signinView.setEnabled(false);
                        signinView.setAlpha(0.5f);
                    } else {
                        signinView.setEnabled(true);
                        signinView.setAlpha(1f);
                    }
                }

                return signinView;
            case 3:
                // Row 3 reuses the switch layout of row 2, but the auto-login preference drives it
                // instead of the saved-id one.
                if (pos == 3 && account.getSessionRepository().isGuest()) {
                    myAccount_autoLoginViewTwo = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                }else {
                    myAccount_autoLoginViewTwo = this.inflater.inflate(R.layout.custom_my_account_auto_login, viewGroup, false);

                    TextView myAccount_editPassword = (TextView) myAccount_autoLoginViewTwo.findViewById(R.id.auto_login_txt);
                    myAccount_editPassword.setText(((BillingItem) items.get(pos)).getProductId());

                    autoLoginSwitchTwo = (ImageView) myAccount_autoLoginViewTwo.findViewById(R.id.auto_login_switch_button);

                    if (PttPreferences.getInstance(context).isAutoLogin()) {
                        autoLoginSwitchTwo.setActivated(true);
                    } else {
                        autoLoginSwitchTwo.setActivated(false);
                    }

                    // Same rule as the saved-id row. The row is disabled and dimmed while a
                    // non-blank preset auto-login exists; a null or whitespace-only value leaves
                    // it enabled.
                    if (((AccountActivity) context).sessionManager.getPresetAutoLogin() != null &&
                            (((AccountActivity) context).sessionManager.getPresetAutoLogin() == null ||
                            !((AccountActivity) context).sessionManager.getPresetAutoLogin().trim().equals(""))) {
                        myAccount_autoLoginViewTwo.setEnabled(false);
                        myAccount_autoLoginViewTwo.setAlpha(0.5f);

                    } else {
                        myAccount_autoLoginViewTwo.setEnabled(true);
                        myAccount_autoLoginViewTwo.setAlpha(1f);
                    }

                }

                return myAccount_autoLoginViewTwo;

            case 7:
            case 9:
                // Rows 7 and 9 show only the product id, centred.
                View_in_center = this.inflater.inflate(R.layout.custom_text_in_center, viewGroup, false);
                TextView txt_in_center = (TextView) View_in_center.findViewById(R.id.txt_in_center);
                txt_in_center.setText(((BillingItem) items.get(pos)).getProductId());


                    // Row 9 is the only one in this group that changes: it uses the delete colour
                    // outside categories 3 and 4 and an empty cell inside them.
                    if (pos == 9) {
                        if (account.getServerCategory() != 3 &&
                                account.getServerCategory() != 4) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                txt_in_center.setTextColor(context.getColor(R.color.delete_color));
                            } else {
                                txt_in_center.setTextColor(context.getResources().getColor(R.color.delete_color));
                            }


                            } else {
                                View_in_center = this.inflater.inflate(R.layout.custom_empty_cell, viewGroup, false);
                            }
                        }

                return View_in_center;
        }

        // Reached only for positions above 9, returning whatever view the list supplied, which may
        // be null.
        return view;
    }
}
