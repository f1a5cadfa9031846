/*
 * Feeds a multi-level contact tree to the ViewListener base class, where each Group2 node becomes
 * an expandable department row and each UserProfile becomes a contact row. hasChildren decides
 * whether a node can expand, and getChildren lists a group's users sorted by name followed by its
 * subgroups. createItemView inflates a new row on each call, and profile pictures come from the
 * PTTRepository2 cache.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.multilevellistview.ExpandState;
import com.lorletra.proptt.multilevellistview.ViewListener;

import app.model2.Group2;
import app.model2.PTTRepository2;
import app.model2.UserProfile;
import app.model2.UserProfile.Presence;
import app.util2.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for creating the contact list rows.
 */
public class ContactTreeAdapter extends ViewListener{

	/**
	 * Users are ordered by getName using String.compareTo, which is case-sensitive, so "Zoe" sorts
	 * before "adam". A null name throws NullPointerException.
	 */
	Comparator nameComparator = new Comparator<UserProfile>() {
		public int compareByName(UserProfile p1, UserProfile p2) {
			return p1.getName().compareTo(p2.getName());
		}
		@Override
		public int compare(UserProfile p1, UserProfile p2) {
			return compareByName(p1, p2);
		}
	};
	private Context context;
	private PTTRepository2 profileStore;

	public ContactTreeAdapter(Context context) {
		this.context = context;
		profileStore = PTTRepository2.initInstance(context);
	}
	
	@Override
	protected List getChildren(Object object) {
			// The object must be a Group2. Its users come first in name order, followed by its
			// subgroups in the order the group stores them.
			List list = new ArrayList();
			Group2 group = (Group2)object;
			List l = new ArrayList(group.getUsers().values());
			Collections.sort(l, nameComparator);
			list.addAll(l);
			list.addAll(group.getChildren());
			return list;
	}
 
	@Override
	protected View createItemView(Object object, View convertView, ExpandState state) {
		View view = null;
		if(object instanceof Group2){
			view = LayoutInflater.from(context).inflate(R.layout.custom_org_department_node, null);
			
			Group2 group = (Group2) object;
			// Unread and pending items take priority over size. Unread 2 plus pending 1 shows
			// "(3)", while with both at zero, a group of 4 subgroups and 5 users shows "(9)".
			int count = group.getUnreadCount() + group.getPendingCount() > 0
					    ? group.getUnreadCount() + group.getPendingCount()
					    : group.getChildren().size() + group.getUsers().size();
	    	
	    	TextView name2 = (TextView) (ViewHolderUtil.findCachedView(view, R.id.organization_name));
	    	TextView childCount = (TextView) (ViewHolderUtil.findCachedView(view, R.id.child_count));
	    	ImageView arrow = (ImageView) (ViewHolderUtil.findCachedView(view, R.id.asp_arrow));
	    	// A count of zero shows the empty icon with no count text; otherwise the icon follows
	    	// the expand state.
	    	arrow.setImageResource(count == 0 ? R.drawable.icon_org_empty : (state.isExpanded() ? R.drawable.icon_org_open : R.drawable.icon_org_close ));
	    	name2.setText(group.getName());
	    	String s = count == 0 ? "" : "(" + count + ")"; 
	    	childCount.setText(s);
	    	// Indentation is capped at three levels
	    	int level = Math.min(group.getLevel(), 3);
	    	// Padding is 16dp per level, so level 2 gives 32dp, and level 5 is capped at level 3
	    	// for 48dp.
	    	view.setPadding(level * (int) MediaUtil.dpToPx(16, context), 0, 0, 0);
		}
		else
		{
			UserProfile user = (UserProfile) object;
			view = LayoutInflater.from(context).inflate(R.layout.custom_my_friends_list, null);
    		view.setBackgroundColor(Color.parseColor("#f1fafb"));
    		
    		ImageView img_profile = (ImageView) (ViewHolderUtil.findCachedView(view, R.id.img_profile));
    		Bitmap imageAsset = null;
    		imageAsset =  profileStore.getCachedImage(user.getUserId(), true);
    		img_profile.setImageBitmap(imageAsset);
    		
    		TextView txt_user_name =(TextView) (ViewHolderUtil.findCachedView(view, R.id.txt_user_name));
    		TextView txt_user_id =(TextView) (ViewHolderUtil.findCachedView(view, R.id.txt_user_id));
    		
    		ImageView imgPresence = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_presence);
    		
    		// Offline users have the icon hidden. An online user whose presence matches none of
    		// the three values keeps the layout's default icon.
    		if (user.isOnline()) {
				if (user.getPresence() == Presence.PRESENCE_OFFLINE) {
					imgPresence.setImageResource(R.drawable.presence_offline);				
				} else if (user.getPresence() == Presence.PRESENCE_ONLINE) {
					imgPresence.setImageResource(R.drawable.presence_online);
				} else if (user.getPresence() == Presence.PRESENCE_BUSY) {
					imgPresence.setImageResource(R.drawable.presence_busy);
				}
			} else {
				imgPresence.setVisibility(View.INVISIBLE);
			}
    		
    		txt_user_name.setText(user.getName());
    		txt_user_id.setText(user.getUserId());
		}
    	return view;
	}
 
	@Override
	protected boolean hasChildren(Object object) {
		// Only a group with at least one subgroup or user can expand, and users never have
		// children.
		boolean result=object instanceof Group2
			&&(((Group2)object).getChildren().size()+((Group2)object).getUsers().size()>0);
		return result;
	}
}
