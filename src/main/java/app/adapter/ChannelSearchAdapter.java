/*
 * Shows channel search results, one custom_channel_search_list row for each Item in the given
 * list. getDetail picks the channel-type icon, and getImageUrl is compared with the current user
 * id to choose a crown or users icon. getSummary fills the name, and getCode plus getImageUrl fill
 * the owner line. The user id is read once, in the constructor.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.Item;
import app.model2.PTTRepository2;

import java.util.ArrayList;

public class ChannelSearchAdapter extends BaseAdapter {
	private Context context;
	private ArrayList items;
	private PTTRepository2 session;
	/**
	 * Fixed at construction, so the crown check does not follow a later change of login.
	 */
	private String userId;
	
	public ChannelSearchAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		session = PTTRepository2.initInstance(context);
		userId = session.getSessionRepository().getUserId();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so row data is read from the items list directly.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Raw list cast to Item; a "C" type whose server category is neither 3 nor 4 keeps the
		// reused row's old icon.
		Item item = (Item) items.get(position);

		if(view == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.custom_channel_search_list, parent, false);
		}
		
		// 채널 종류에 따른 아이콘 변경
		if(item.getDetail().equals("F"))
			view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_free);
		else if(item.getDetail().equals("S"))
			view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_demo);
		else if(item.getDetail().equals("P"))
			view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_paid);
		else if(item.getDetail().equals("1"))
			view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_one);
		else if(item.getDetail().equals("C")) {
			// 서버 종류 4: proptt 아이콘, 3: cloud 아이콘
			if(PTTRepository2.initInstance(context).getServerCategory() == 4)
				view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_proptt);
			else if(PTTRepository2.initInstance(context).getServerCategory() == 3)
				view.findViewById(R.id.pay_img).setBackgroundResource(R.drawable.icon_cloud);
		}

		// 내가 오너이면 왕관 아이콘
		if(item.getImageUrl().equals(userId))
			view.findViewById(R.id.crown_img).setBackgroundResource(R.drawable.icon_crown);
		else
			view.findViewById(R.id.crown_img).setBackgroundResource(R.drawable.icon_users);

		((TextView) view.findViewById(R.id.channel_name)).setText(item.getSummary());

		// A blank or whitespace-only owner shows "-"; otherwise, for example, code "Ops" and owner
		// "u01" show "Ops(u01)".
		if(item.getImageUrl().trim().equals("")) {
			((TextView) view.findViewById(R.id.ch_owner)).setText("-");
		} else {
			((TextView) view.findViewById(R.id.ch_owner)).setText(item.getCode()+"("+item.getImageUrl()+")");
		}

		return view;
	}
	
}
