/*
 * Builds each row of a fixed advanced-settings list from its position alone, with every index from
 * 0 to 24 tied to one layout and, for switch and radio rows, to one setting. Each row shows the
 * BillingItem's getProductId text as its label and, where the layout has one, getTitle as its
 * explanation. Switch images are activated from PttPreferences, from PTTRepository2 for row 5, or
 * from the item's state for radio rows. Rows 1 and 2 depend on the AppConfig login option, and
 * rows 4 and 5 on policy strings held by the hosting AdvancedSettingActivity's sessionManager, so
 * the adapter must be built with that activity as its context.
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
import com.lorletra.proptt.ui.AdvancedSettingActivity;

import app.model2.AppConfig;
import app.model2.BillingItem;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class AdvancedSettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The list's size alone sets the row count. Each entry that is read is cast to BillingItem, so
	 * an entry of any other type throws ClassCastException when its row is built.
	 */
	private ArrayList items;
	/**
	 * These hold the most recently inflated view of each kind. Every getView call replaces them,
	 * so each one refers only to the last row of that kind that was built.
	 */
	private View profileView, autoLoginView, sendLocationView, shareLocationView, emptyOrSubHeadView, 
    subHeadView, locationSettingView, pttView, pttView2, explainView;
	/**
	 * These are replaced in the same way on every row built, so they point at the image in the
	 * last switch or radio row created, not at any particular setting.
	 */
	private ImageView switchButton, radioButton;
	private AppConfig session;
	
	public AdvancedSettingAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This config is read each time rows 1 and 2 are built, so a change to the login option
		// shows once those rows are rebuilt.
		session = AppConfig.getInstance(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Row data is not exposed here, because this always returns null. Callers that need a
		// row's BillingItem must take it from the list passed to the constructor.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids stay stable only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because result starts as convertView, a position above 24 matches no case and returns
		// the recycled view unchanged, or null if there is none.
		View result = convertView;
		// Each case inflates a fresh view with attachToRoot false, so every call reads the row
		// content again from the current settings.
		switch (position) {
        case 0: 
        	profileView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
        	TextView txt = (TextView)profileView.findViewById(R.id.my_profile_txt);
        	txt.setText(((BillingItem)items.get(position)).getProductId());
        	result = profileView;
            break;
        case 1: 
        	// The option must equal the exact string "true". Null, "false" or "TRUE" all show the
        	// sub head instead.
        	if(session.getGoToLoginOption()!=null && session.getGoToLoginOption().equals("true")){
        		// An empty cell takes the place of the sub head
            	emptyOrSubHeadView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
            }
            else{
            	emptyOrSubHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
            	TextView txt1 = (TextView)emptyOrSubHeadView.findViewById(R.id.sub_head_txt);
            	txt1.setText(((BillingItem)items.get(position)).getProductId());
            }
        	result = emptyOrSubHeadView;
            break;
        case 2: 
        	// This is the same test as row 1, so the sub head and this switch row are blanked or
        	// shown together.
        	if(session.getGoToLoginOption()!=null && session.getGoToLoginOption().equals("true")){
        		// An empty cell takes the place of the share location cell
        		shareLocationView = inflater.inflate(R.layout.custom_empty_cell, parent, false);
            }
            else{
            	shareLocationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
            	TextView txt2 = (TextView)shareLocationView.findViewById(R.id.share_my_location_txt);
            	TextView txt2_explain = (TextView)shareLocationView.findViewById(R.id.share_my_location_explain);
            	txt2.setText(((BillingItem)items.get(position)).getProductId());
            	txt2_explain.setText(((BillingItem)items.get(position)).getTitle());
            	switchButton = (ImageView) shareLocationView.findViewById(R.id.location_switch_button);
            	// The switch image is activated from isGoToLogin, not from the item's state.
            	switchButton.setActivated(PttPreferences.getInstance(context).isGoToLogin());
            }
        	result = shareLocationView;
            break;
        case 3:
        	subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
        	TextView txt3 = (TextView)subHeadView.findViewById(R.id.sub_head_txt);
        	txt3.setText(((BillingItem)items.get(position)).getProductId());
        	result = subHeadView;
            break;
        case 4: 
        	sendLocationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
        	TextView txt4 = (TextView)sendLocationView.findViewById(R.id.share_my_location_txt);
        	TextView txt4_explain = (TextView)sendLocationView.findViewById(R.id.share_my_location_explain);
        	txt4.setText(((BillingItem)items.get(position)).getProductId());
        	txt4_explain.setText(((BillingItem)items.get(position)).getTitle());
        	switchButton = (ImageView) sendLocationView.findViewById(R.id.location_switch_button);
        	// The cell is disabled while a non-empty policy value is set
        	if(((AdvancedSettingActivity)context).sessionManager.getFastRetryPolicy() != null){
        		if(((AdvancedSettingActivity)context).sessionManager.getFastRetryPolicy() != null){
        			// A blank policy counts as unset. Null, or "  " (which trims to ""), leaves
        			// the row enabled at full opacity, while any text such as "1" disables it and
        			// draws it at half opacity.
        			if(!((AdvancedSettingActivity)context).sessionManager.getFastRetryPolicy().trim().equals("")){
        				sendLocationView.setEnabled(false);
        				sendLocationView.setAlpha(0.5f);
        			}
        			else{
        				sendLocationView.setEnabled(true);
        				sendLocationView.setAlpha(1f);
        			}
        		}
        		else{
        			sendLocationView.setEnabled(false);
        			sendLocationView.setAlpha(0.5f);
        		}
        	}
        	else{
        		sendLocationView.setEnabled(true);
    			sendLocationView.setAlpha(1f);
        	}
        	// The switch still shows the stored setting when the row is disabled; only the row's
        	// enabled state and alpha change.
        	switchButton.setActivated(PttPreferences.getInstance(context).isFastRetry());
        	result = sendLocationView;
            break;
        case 5:
        case 6:
        case 7: 
        case 8:
        case 12:
        case 18:
        case 20:
        	// Rows 5 to 8, 12, 18 and 20 share one switch layout, and the inner switch below picks
        	// which setting activates the image.
        	locationSettingView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
        	TextView locationView = (TextView)locationSettingView.findViewById(R.id.share_my_location_txt);
        	TextView locationView_explain = (TextView)locationSettingView.findViewById(R.id.share_my_location_explain);
        	locationView.setText(((BillingItem)items.get(position)).getProductId());
        	locationView_explain.setText(((BillingItem)items.get(position)).getTitle());
        	switchButton = (ImageView) locationSettingView.findViewById(R.id.location_switch_button);
        	switch(position){
                case 2: switchButton.setActivated(PttPreferences.getInstance(context).isGoToLogin()); break;
                case 5: 
                	// Row 5 takes its state from PTTRepository2, unlike the other rows here, which
                	// read PttPreferences.
                	switchButton.setActivated(PTTRepository2.initInstance(context).usesOnlyMobileNetwork());
                	// The same blank-counts-as-unset rule as row 4 applies here, using
                	// getMobileOnlyValue. The switch state is set first and stays the same whether
                	// the row ends up enabled or not.
                	if(((AdvancedSettingActivity)context).sessionManager.getMobileOnlyValue() != null){
                		if(((AdvancedSettingActivity)context).sessionManager.getMobileOnlyValue() != null){
                			if(!((AdvancedSettingActivity)context).sessionManager.getMobileOnlyValue().trim().equals("")){
                				locationSettingView.setEnabled(false);
                				locationSettingView.setAlpha(0.5f);
                			}
                			else{
                				locationSettingView.setEnabled(true);
                				locationSettingView.setAlpha(1f);
                			}
                		}
                		else{
                			locationSettingView.setEnabled(false);
                			locationSettingView.setAlpha(0.5f);
                		}
                	}
                	else{
                		locationSettingView.setEnabled(true);
            			locationSettingView.setAlpha(1f);
                	}
                	break;
                case 6: switchButton.setActivated(PttPreferences.getInstance(context).isUseOnlyTcpOnWifi()); break;
                case 7: switchButton.setActivated(PttPreferences.getInstance(context).isUseOnlyTcpOnMobile()); break;
                case 8: switchButton.setActivated(PttPreferences.getInstance(context).isUseMulticast()); break;
                case 12: switchButton.setActivated(PttPreferences.getInstance(context).isOutputSpeakerAutoOffEnabled()); break;
                case 18: switchButton.setActivated(PttPreferences.getInstance(context).isInputDenoiserEnabled()); break;
                case 20: switchButton.setActivated(PttPreferences.getInstance(context).isMicToSpeakerEnabled()); break;
        		
        	}
        	result = locationSettingView;
            break;
        case 9: 
        case 15:
        case 21:
        	// These are section headers that show label text only, with no switch.
        	subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
        	TextView txt2_2 = (TextView)subHeadView.findViewById(R.id.sub_head_txt);
        	txt2_2.setText(((BillingItem)items.get(position)).getProductId());
        	result = subHeadView;
            break;
        case 10: 
        case 11: 
        case 17:
        	// Radio rows with an explanation line: rows 10, 11 and 17 are marked selected from
        	// each item's state field alone.
        	pttView2 = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
        	TextView txt3_1 = (TextView)pttView2.findViewById(R.id.ptt_setting_title2);
        	TextView txt3_1_explain = (TextView)pttView2.findViewById(R.id.ptt_sub_explain2);
        	txt3_1.setText(((BillingItem)items.get(position)).getProductId());
        	txt3_1_explain.setText(((BillingItem)items.get(position)).getTitle());
        	radioButton = (ImageView) pttView2.findViewById(R.id.ptt_setting_radio2);
        	// Only state 1 marks the row selected, activating both the title and the radio image.
        	// State 0, 2 or any other value leaves both inactive.
        	if(((BillingItem)items.get(position)).getState() == 1 ){
        		txt3_1.setActivated(true);
        		radioButton.setActivated(true);
        	}
        	else{
        		txt3_1.setActivated(false);
        		radioButton.setActivated(false);
        	}
        	
        	result = pttView2;
            break;
        case 13:
        case 14:
        case 19:
        case 23: 
        case 24: 
        	// These are label-only switch rows, and the if-chain below maps each of the five
        	// positions to its own setting.
        	autoLoginView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
        	TextView txt4_3 = (TextView)autoLoginView.findViewById(R.id.auto_login_txt);
        	txt4_3.setText(((BillingItem)items.get(position)).getProductId());
        	switchButton = (ImageView) autoLoginView.findViewById(R.id.auto_login_switch_button);
        	if(position == 13 ) switchButton.setActivated(PttPreferences.getInstance(context).isOutputDenoiserEnabled());
        	else if(position == 14) switchButton.setActivated(PttPreferences.getInstance(context).isOutputLpfEnabled());
        	else if(position == 19) switchButton.setActivated(PttPreferences.getInstance(context).isInputLpfEnabled());
        	else if(position == 23) switchButton.setActivated(PttPreferences.getInstance(context).isNetworkLogging());
        	else if(position == 24) switchButton.setActivated(PttPreferences.getInstance(context).isDevelopmentLogging());
        	result = autoLoginView;
            break;
        case 16:
        	// Row 16 is a radio row without an explanation line, and it uses the same
        	// state-equals-1 rule as rows 10, 11 and 17.
        	pttView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
        	TextView txt3_2 = (TextView)pttView.findViewById(R.id.ptt_setting_title);
        	txt3_2.setText(((BillingItem)items.get(position)).getProductId());
        	radioButton = (ImageView) pttView.findViewById(R.id.ptt_setting_radio);
        	if(((BillingItem)items.get(position)).getState() == 1 ){
        		txt3_2.setActivated(true);
        		radioButton.setActivated(true);
        	}
        	else{
        		txt3_2.setActivated(false);
        		radioButton.setActivated(false);
        	}
        	result = pttView;
            break;
        case 22: 
        	// Row 22 is a text-only row that shows its getProductId text in the explanation view.
        	explainView = inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
        	TextView txt4_1 = (TextView)explainView.findViewById(R.id.ptt_setting_explain);
        	txt4_1.setText(((BillingItem)items.get(position)).getProductId());
        	result = explainView;
            break;

		}
		return result;
	}

}
