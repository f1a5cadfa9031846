/*
 * Expandable list of requests split into received and sent lists. Group 0 shows received requests
 * when that list is non-empty, and every other case maps to the sent list, so an empty received
 * list leaves one group of sent requests. Group headers show a label with the list size, received
 * rows carry ok and x buttons, and sent rows carry an undo button, each tagged with the child
 * position for the listeners set through the three setters.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.ConversationState;
import app.model2.PTTRepository2;

import com.lorletra.proptt.R;

import java.util.ArrayList;

public class RequestExpandableAdapter extends BaseExpandableListAdapter{
	private View.OnClickListener okListener;
	/**
	 * Like the cancel and undo listeners, this is read when each row is built, so set it before
	 * rows appear or refresh the list afterwards.
	 */
	public void setOkListener(View.OnClickListener okListener) {
		this.okListener = okListener;
	}

	private View.OnClickListener cancelListener;
	public void setCancelListener(View.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	private LayoutInflater inflater = null;
	private PTTRepository2 settings;
	private Context context;

	private View.OnClickListener undoListener;
	public void setUndoListener(View.OnClickListener undoListener) {
		this.undoListener = undoListener;
	}

	/**
	 * Replaced by the constructor arguments; getChild casts their elements to ConversationState.
	 */
	private ArrayList receivedList = new ArrayList();
	private ArrayList sentList = new ArrayList();

	public RequestExpandableAdapter(Context context, ArrayList receivedList, ArrayList sentList, PTTRepository2 settings) {
		super();

		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.receivedList = receivedList;
		this.sentList = sentList;
		this.settings = settings;
	}

	@Override
	public int getGroupCount() {
		// Two groups only when both lists have entries; e.g. 3 received and 0 sent give one group,
		// and both empty still give one group of sent with no children.
		return (!receivedList.isEmpty()&!sentList.isEmpty())?2:1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: 2 received and 5 sent give 2 children in group 0 and 5 in group 1; 0 received
		// and 5 sent give 5 in group 0.
		return (!receivedList.isEmpty()&&groupPosition==0)?receivedList.size():sentList.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public Object getGroup(int groupPosition) {
		// No group object is kept; header text comes straight from the lists in getGroupView.
		return null;
	}
	@Override
	public ConversationState getChild(int groupPosition, int childPosition) {
		return (ConversationState)((!receivedList.isEmpty()&&groupPosition==0)?receivedList:sentList).get(childPosition); 
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
		}
		
		TextView text = (TextView) ViewHolderUtil.findCachedView(convertView, R.id.sub_head_txt);
		text.setTextColor(context.getResources().getColorStateList(R.color.explain_confirm_save_color));
		// Mirrors the group mapping: with no received requests the only header is the sent one,
		// e.g. the RequestSent label followed by "(0)" when both lists are empty.
		if(receivedList.isEmpty()){
			text.setText(context.getString(R.string.RequestSent) + "(" + sentList.size() + ")");
		}else{
			if(groupPosition==0){
				text.setText(context.getString(R.string.RequestReceived) + "(" + receivedList.size() + ")");
			}else{
				text.setText(context.getString(R.string.RequestSent) + "(" + sentList.size() + ")");
			}
		}
		
		return convertView;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		// Child views are inflated fresh on each call rather than reusing convertView.
		if(!receivedList.isEmpty()&&groupPosition==0){
			String userId = ((ConversationState)receivedList.get(childPosition)).getUserId();
			String name = ((ConversationState)receivedList.get(childPosition)).getName();
			convertView = inflater.inflate(R.layout.custom_user_search_list1, parent, false);

			ImageView profileImg = (ImageView)ViewHolderUtil.findCachedView(convertView, R.id.user_img);
			ImageView okBtn = (ImageView)convertView.findViewById(R.id.img_ok_button);
            okBtn.setOnClickListener(okListener);
            // The tag holds childPosition so one shared listener can tell which received row was
            // pressed.
            okBtn.setTag(childPosition);
			ImageView xBtn = (ImageView)convertView.findViewById(R.id.img_x_button);
            xBtn.setOnClickListener(cancelListener);
            xBtn.setTag(childPosition);

			TextView nameText = (TextView)convertView.findViewById(R.id.txt_result_user_name);
			nameText.setText(name);

			TextView userIdText = (TextView)convertView.findViewById(R.id.txt_result_user_id);
			userIdText.setText(userId);
		}else{
			String userId = ((ConversationState)sentList.get(childPosition)).getUserId();
			String name = ((ConversationState)sentList.get(childPosition)).getName();
			convertView = inflater.inflate(R.layout.custom_user_search_list2, parent, false);
		
			ImageView profileImg = (ImageView)ViewHolderUtil.findCachedView(convertView, R.id.user_img);
			Button btn = (Button)convertView.findViewById(R.id.btn_undo);
			// Same tagging for the undo button, indexing into sentList.
			btn.setTag(childPosition);
            btn.setOnClickListener(undoListener);

			TextView nameText = (TextView)convertView.findViewById(R.id.txt_result_user_name2);
			nameText.setText(name);
	
			TextView userIdText = (TextView)convertView.findViewById(R.id.txt_result_user_id2);
			userIdText.setText(userId);
		}
		

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they change as the lists change.
		return false;
	}
}
