/*
 * Builds settings rows chosen only by position, using BillingItem objects as plain holders for
 * text and state. Position 0 shows getProductId and getTitle with a switch that reflects the PTT
 * option lock. Position 1 is a sub-heading, 2 and 3 are radio rows, and 4 is an explanation line.
 * Every row is newly inflated, and when the context is a RootActivity its changeFont is applied to
 * the row.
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
import com.lorletra.proptt.ui.RootActivity;

import app.model2.BillingItem;
import app.model2.PttPreferences;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList items;
	/**
	 * Overwritten by every radio row bind, so it holds the image of the last radio row drawn.
	 */
	private ImageView imageView;
	private PttPreferences preferences;

	public SettingListAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PttPreferences.getInstance(context);
	}

	@Override
	public int getCount() {
		return items.size();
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
		View view = convertView;
		
		 // convertView is ignored for positions 0 to 4, since each branch inflates its own layout.
		 if(position == 1) {
			 view = inflater.inflate(R.layout.custom_setting_sub_head,
			 parent, false);
				TextView txtTitle = (TextView) view.findViewById(R.id.sub_head_txt);
				txtTitle.setText(((BillingItem) items.get(position)).getProductId());
				if(context instanceof RootActivity) {
					RootActivity root = (RootActivity) context;
					root.changeFont(context, view);
				}
				return view;
		 } else if(position == 2 || position == 3) {
			 view = inflater.inflate(R.layout.custom_push_to_talk_radio_button, parent, false);
			 TextView txtTitle = (TextView) view.findViewById(R.id.ptt_setting_title);
			 txtTitle.setText(((BillingItem) items.get(position)).getProductId());
			 imageView = (ImageView) view.findViewById(R.id.ptt_setting_radio);
			 
			// PTT 동작 방식 OPTION LOCK STATE 에 따른 UI 변경 
			 if(preferences.isPttOptionLock()) {
				 view.setEnabled(true);
				 view.setAlpha(1.0f);
				 if(((BillingItem) items.get(position)).getState() == 1)
				 {
					 txtTitle.setActivated(true);
					 imageView.setActivated(true);
				 }
				 else
				 {
					 txtTitle.setActivated(false);
					 imageView.setActivated(false);
				 }
			 } else {
				 view.setEnabled(false);
				 view.setAlpha(0.5f);
			 }
			 if(context instanceof RootActivity) {
				RootActivity root = (RootActivity) context;
				root.changeFont(context, view);
			 }
			 return view;
		 } else if(position == 4){
			// Reuses the location layout but hides its headline and switch, leaving only getTitle
			// as the explanation text.
			String summary = ((BillingItem) items.get(position)).getTitle();
			view = inflater.inflate(R.layout.custom_setting_my_location_send,
					parent, false);
			TextView advertise = (TextView) view.findViewById(R.id.share_my_location_txt);
			TextView explain = (TextView) view.findViewById(R.id.share_my_location_explain);
			ImageView locationBtn = (ImageView) view.findViewById(R.id.location_switch_button);
			advertise.setVisibility(View.GONE);
			explain.setText(summary);
			locationBtn.setVisibility(View.GONE);
			if(context instanceof RootActivity) {
				RootActivity root = (RootActivity) context;
				root.changeFont(context, view);
			}
			return view;
		 } else if(position ==0 ){
			 String summary = ((BillingItem) items.get(position)).getProductId();
				String title = ((BillingItem) items.get(position)).getTitle();
				view = inflater.inflate(R.layout.custom_setting_my_location_send,
						parent, false);
				TextView advertise = (TextView) view.findViewById(R.id.share_my_location_txt);
				TextView explain = (TextView) view.findViewById(R.id.share_my_location_explain);
				ImageView locationBtn = (ImageView) view.findViewById(R.id.location_switch_button);
				advertise.setText(summary);
				explain.setText(title);
				// The switch shows the PTT option lock state.
				locationBtn.setActivated(preferences.isPttOptionLock());
		 }
		 
		 // Positions above 4 also reach this point and return convertView as given.
		 if(context instanceof RootActivity) {
				RootActivity root = (RootActivity) context;
				root.changeFont(context, view);
			 }
		return view;
	}
}
