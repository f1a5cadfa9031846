/*
 * Shows member search results in an expandable list as one fixed group. The list given to the
 * constructor is held, not copied, so the caller's changes and re-sorts appear after
 * notifyDataSetChanged, and the group header reads its current size for the count. Child rows
 * reuse the friend-list layout and fill the cached profile image from PTTRepository2, the name,
 * the user id and a presence icon.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;

import app.model2.PTTRepository2;
import app.model2.UserProfile;
import app.model2.UserProfile.Presence;

/**
 * Organization member search results: one group, headed with the match count, whose children are
 * the UserProfile entries of the list the caller fills and re-sorts in place.
 */
public class OrgSearchAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList members;
    private PTTRepository2 profileStore;

    public OrgSearchAdapter(Context context, ArrayList members) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = members;
        this.profileStore = PTTRepository2.initInstance(context);
    }

    @Override
    public int getGroupCount() {
        // Always exactly one group, even with no members, so the header still shows a count of
        // (0).
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return members.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No group object exists; getGroupView builds the header from the member count alone.
        return null;
    }

    @Override
    public UserProfile getChild(int groupPosition, int childPosition) {
        return (UserProfile) members.get(childPosition);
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
    public boolean hasStableIds() {
        // Ids are positions, which change when the caller re-sorts the list, so they cannot be
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
        }
        TextView title = ViewHolderUtil.findCachedView(convertView, R.id.sub_head_txt);
        // E.g. with 12 matches the header reads the SearchResult string followed by "(12)".
        title.setText(context.getString(R.string.SearchResult) + "(" + members.size() + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_my_friends_list, parent, false);
        }
        // Set on every bind, new or recycled, so every child row carries the same fixed background
        // color.
        convertView.setBackgroundColor(Color.parseColor("#f1fafb"));
        ImageView profileImage = ViewHolderUtil.findCachedView(convertView, R.id.img_profile);
        TextView nameText = ViewHolderUtil.findCachedView(convertView, R.id.txt_user_name);
        TextView userIdText = ViewHolderUtil.findCachedView(convertView, R.id.txt_user_id);
        ImageView presenceImage = ViewHolderUtil.findCachedView(convertView, R.id.img_presence);

        UserProfile user = getChild(groupPosition, childPosition);
        profileImage.setImageBitmap(profileStore.getCachedImage(user.getUserId(), true));
        nameText.setText(user.getName());
        userIdText.setText(user.getUserId());

        // Same presence rule as the organization tree: offline users hide the icon.
        if (user.isOnline()) {
            presenceImage.setVisibility(View.VISIBLE);
            // For an online user whose presence is none of the three handled values, the icon is
            // made visible but keeps whatever image the recycled view last had.
            if (user.getPresence() == Presence.PRESENCE_OFFLINE) {
                presenceImage.setImageResource(R.drawable.presence_offline);
            } else if (user.getPresence() == Presence.PRESENCE_ONLINE) {
                presenceImage.setImageResource(R.drawable.presence_online);
            } else if (user.getPresence() == Presence.PRESENCE_BUSY) {
                presenceImage.setImageResource(R.drawable.presence_busy);
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row's layout.
            presenceImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
