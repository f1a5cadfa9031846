/*
 * Builds the rows of a video PTT settings list by position: headings at 0 and 4, radio rows at 1
 * to 3, and a location-send switch at 5. The radio rows are disabled and dimmed when the hosting
 * VideoPTTActivity reports a non-blank video quality policy. The switch state comes from the
 * character at index 4 of the flags array passed to the constructor.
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
import com.lorletra.proptt.ui.VideoPTTActivity;
import com.lorletra.propttsdk.api.PTTClient;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class VideoPttSettingAdapter extends BaseAdapter {
	
	private Context context;
	private PTTClient pttClient;
	private PttPreferences settings;
	private ArrayList items;
	private LayoutInflater inflater;
	/**
	 * Only index 4 is read, and only when row 5 is built, so the array needs at least five
	 * characters by then.
	 */
	private char[] flags;
	
	//변화되는 View들 선언
	private View subHeadView;
	/**
	 * Each of these view fields holds only the most recently inflated row of its kind and is
	 * replaced on every matching call.
	 */
	private View radioItemView;
	private View locationView;
	
	// 라디오 버튼
	private ImageView radioButton;
	private ImageView locationSwitch;
	// Constructor
	public VideoPttSettingAdapter(Context mContext, ArrayList _items, char[] flags) {
		this.context = mContext;
		this.items = _items;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.flags = flags;
		settings = PttPreferences.getInstance(context);
		pttClient = PTTClient.getInstance(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {		
		return null;
	}

	@Override
	public long getItemId(int arg0) {		
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every row and convertView is never reused; positions above 5
		// return convertView as passed, or an empty view when it is null.
		if(position == 0 || position == 4) {
			//부제목
			subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
			TextView subHeadTxt = (TextView) subHeadView.findViewById(R.id.sub_head_txt);
			subHeadTxt.setText(((BillingItem) items.get(position)).getProductId());
			return subHeadView;
		}else if(position == 1 || position == 2 || position == 3) {	
			//라디오 버튼
			radioItemView = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
			TextView radioButtonText = (TextView) radioItemView.findViewById(R.id.ptt_setting_title);
			radioButtonText.setText(((BillingItem) items.get(position)).getProductId());
			
			this.radioButton = (ImageView) radioItemView.findViewById(R.id.ptt_setting_radio);
			
			// ON/OFF상태인지에 따라 라디오 버튼
			if(((BillingItem) items.get(position)).getState() == 1) {
				radioButtonText.setActivated(true);
				this.radioButton.setActivated(true);
			} else {
				radioButtonText.setActivated(false);
				this.radioButton.setActivated(false);
			}
			
			// The row is disabled at half alpha when the video quality policy is non-null and not
			// blank after trimming; otherwise it is enabled at full alpha. The context must be a
			// VideoPTTActivity for this cast.
			if((((VideoPTTActivity) context).pttManager.getVideoQualityPolicy() != null)
					&& ((((VideoPTTActivity) context).pttManager.getVideoQualityPolicy() == null)
					|| ! (((VideoPTTActivity) context).pttManager.getVideoQualityPolicy().trim().equals("")))) {
				radioItemView.setEnabled(false);
				radioItemView.setAlpha(0.5f);
			} else {
				radioItemView.setEnabled(true);
				radioItemView.setAlpha(1.0f);
			}
			return radioItemView;
		} else if(position == 5) {
			locationView  = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);			
			TextView locationSendTitle = (TextView) locationView.findViewById(R.id.share_my_location_txt);
			TextView locationSendExplain = (TextView) locationView.findViewById(R.id.share_my_location_explain);
			locationSendTitle.setText(((BillingItem) items.get(position)).getProductId());
			locationSendExplain.setText(((BillingItem) items.get(position)).getTitle());
			locationSwitch = (ImageView) locationView.findViewById(R.id.location_switch_button);
			// The flag is inverted relative to the switch: '1' shows the switch off, and any other
			// character, such as '0', shows it on.
			if(flags[4] == '1') {
				locationSwitch.setActivated(false);
			} else {
				locationSwitch.setActivated(true);
			}
			return locationView;
		}
		return convertView != null ? convertView : new View(context);
	}
}
