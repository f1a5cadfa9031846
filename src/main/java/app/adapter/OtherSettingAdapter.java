/*
 * Builds each row of a fixed other-settings list from its position, inflating a new view on every
 * call. Positions 0 and 2 are section headers, and 1 is a switch for isShowChartWhenPushToTalk.
 * Positions 3 to 5 and 7 to 9 share one switch layout whose setting is chosen by position, and 6
 * appears only while isForegroundAppWhenPushToTalk is on. Labels come from each BillingItem's
 * getProductId and explanations from getTitle. Rows 3 and 4 are dimmed and disabled by policy
 * strings read from the hosting OtherSettingActivity's sessionManager, so the context must be that
 * activity.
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
import com.lorletra.proptt.ui.OtherSettingActivity;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class OtherSettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Each entry is cast to BillingItem when its row is built, and the list's size sets the row
	 * count.
	 */
	private ArrayList items;
	/**
	 * These are replaced on each getView call, so each holds only the last row of its kind that
	 * was built.
	 */
	private View subHeadView, switchCellView, lockScreenView, locationView;
	private ImageView switchButton;
	
	public OtherSettingAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// This always returns null, so row data must be read from the list passed to the
		// constructor.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position above 9 matches no case and returns convertView unchanged, or null if none
		// was given.
		View result = convertView;
		switch (position) {
        case 0: 
        	subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
        	TextView txt = (TextView)subHeadView.findViewById(R.id.sub_head_txt);
        	txt.setText(((BillingItem)items.get(position)).getProductId());
        	result = subHeadView;
            break;
        case 1: 
        	switchCellView = inflater.inflate(R.layout.custom_other_setting_switch_btn, parent, false);
        	TextView txt2 = (TextView)switchCellView.findViewById(R.id.other_setting_explain);
        	txt2.setText(((BillingItem)items.get(position)).getProductId());
        	switchButton = (ImageView) switchCellView.findViewById(R.id.other_setting_switch_button);
        	// The switch image follows the stored preference, not the item's state.
        	switchButton.setActivated(PttPreferences.getInstance(context).isShowChartWhenPushToTalk());
        	result = switchCellView;
            break;
        case 2: 
        	subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
        	TextView txtt = (TextView)subHeadView.findViewById(R.id.sub_head_txt);
        	txtt.setText(((BillingItem)items.get(position)).getProductId());
        	result = subHeadView;
            break;
        case 3: 
        case 4: 
        case 5: 
        case 7: 
        case 8: 
        case 9: 
        	// Six positions share this switch layout, and the inner switch picks the setting that
        	// activates the image.
        	locationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
        	TextView txt3 = (TextView)locationView.findViewById(R.id.share_my_location_txt);
        	TextView txt3_explain = (TextView)locationView.findViewById(R.id.share_my_location_explain);
        	txt3.setText(((BillingItem)items.get(position)).getProductId());
        	txt3_explain.setText(((BillingItem)items.get(position)).getTitle());
        	switchButton = (ImageView) locationView.findViewById(R.id.location_switch_button);
        	switch(position){
            	case 3: 
            		// The cell is disabled while a non-empty policy value is set
            		if(((OtherSettingActivity)context).sessionManager.getRestartAfterRebootPolicy() != null){
            			if(((OtherSettingActivity)context).sessionManager.getRestartAfterRebootPolicy() != null){
            				// A blank policy counts as unset. Null, or "  " (which trims to ""),
            				// leaves the row enabled at full opacity, while text such as "1"
            				// disables it and draws it at half opacity.
            				if(!((OtherSettingActivity)context).sessionManager.getRestartAfterRebootPolicy().trim().equals("")){
            					locationView.setEnabled(false);
            					locationView.setAlpha(0.5f);
            				}
            				else{
            					locationView.setEnabled(true);
            					locationView.setAlpha(1f);
            				}
            			}
            			else{
            				locationView.setEnabled(false);
            				locationView.setAlpha(0.5f);
            			}
                	}
                	else{
                		locationView.setEnabled(true);
            			locationView.setAlpha(1f);
                	}
            		
            		// The switch still reflects the stored preference when the row is disabled;
            		// only the enabled state and alpha change.
            		switchButton.setActivated(PttPreferences.getInstance(context).isAppRestartAfterReboot()); break;
                case 4: 
                	switchButton.setActivated(PttPreferences.getInstance(context).isScreenLockWhenPushToTalk()); 
                	// The same rule as row 3 applies here, using getScreenLockPolicy. Setting the
                	// switch first does not affect the enabled state.
                	if(((OtherSettingActivity)context).sessionManager.getScreenLockPolicy() != null){
                		if(((OtherSettingActivity)context).sessionManager.getScreenLockPolicy() != null){
                			if(!((OtherSettingActivity)context).sessionManager.getScreenLockPolicy().trim().equals("")){
                				locationView.setEnabled(false);
                				locationView.setAlpha(0.5f);
                			}
                			else{
                				locationView.setEnabled(true);
                				locationView.setAlpha(1f);
                			}
                		}
                		else{
                			locationView.setEnabled(false);
                			locationView.setAlpha(0.5f);
                		}
                	}
                	else{
                		locationView.setEnabled(true);
            			locationView.setAlpha(1f);
                	}
                	break;
                case 5: 
                	// Row 6 reads this same preference to decide whether it is shown.
                	switchButton.setActivated(PttPreferences.getInstance(context).isForegroundAppWhenPushToTalk()); 
                	break;
                case 7: 
                	switchButton.setActivated(PttPreferences.getInstance(context).isShowChannelJoin()); 
                	break;
                case 8: 
                	switchButton.setActivated(PttPreferences.getInstance(context).isShowSpeakerPhoneIcon()); 
                	break;
                case 9: 
                	switchButton.setActivated(PttPreferences.getInstance(context).isReadAlertMessage()); 
                	break;
        	}
        	result = locationView;
            break;
        case 6:
        	// Row 6 is built from the current value of the row 5 preference. Changing that
        	// preference shows or hides it only once getView runs again, for example after
        	// notifyDataSetChanged.
        	if(PttPreferences.getInstance(context).isForegroundAppWhenPushToTalk()){
        		// This layout uses the same view ids as the location cell, so the lookups below
        		// match the ones used for rows 3 to 9.
        		lockScreenView = inflater.inflate(R.layout.custom_setting_activate_lock_screen, parent, false); 
            	TextView lock_txt = (TextView)lockScreenView.findViewById(R.id.share_my_location_txt);
            	TextView lock_txt_explain = (TextView)lockScreenView.findViewById(R.id.share_my_location_explain);
            	lock_txt.setText(((BillingItem)items.get(position)).getProductId());
            	lock_txt_explain.setText(((BillingItem)items.get(position)).getTitle());
            	switchButton = (ImageView) lockScreenView.findViewById(R.id.location_switch_button);
            	switchButton.setActivated(PttPreferences.getInstance(context).isActivateScreenOnLockScreen());
            }
            else{
            	lockScreenView = inflater.inflate(R.layout.custom_empty_cell, parent, false); 
            }
        	result = lockScreenView;
            break;
		}
		return result;
	}

}
