/*
 * Feeds an expandable list of user profiles that is split into a new-friends group and a
 * my-friends group, or shows a single search-results group while a query is active. filter fills
 * searchResults from both lists by matching name or user id, sorts the matches with the supplied
 * comparator and notifies observers. Every other method then chooses its source with the same
 * test: empty results with an empty query select the two original lists, and anything else selects
 * searchResults. The two source lists are the caller's own ArrayLists, assigned by reference, and
 * profile pictures come from the repository's image cache.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.model2.PTTRepository2;
import app.model2.UserProfile;
import app.util2.StringMatcher;

public class FriendsListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater=null;
    /**
     * These initial empty lists are replaced by the constructor arguments.
     */
    private ArrayList newFriends = new ArrayList();
    private ArrayList myFriends = new ArrayList();
    /**
     * Rebuilt by each filter call; it stays empty when the query is empty.
     */
    private ArrayList searchResults = new ArrayList();
    /**
     * Starts empty, so the grouped view is shown before filter is first called.
     */
    private String query = "";
    private PTTRepository2 account;
    private Comparator comparator;

    public FriendsListAdapter(Context context, ArrayList newFriends,
                              ArrayList friends, PTTRepository2 account, Comparator comparator) {
        inflater=LayoutInflater.from(context);
        this.context = context;
        this.newFriends = newFriends;
        this.myFriends = friends;
        this.account = account;
        this.comparator=comparator;
    }

    /**
     * The query is stored before matching, so a non-empty query that matches nobody still switches
     * the adapter to search mode with an empty results group; a null query throws at length().
     */
    public void filter(String query){
        this.query = query;
        searchResults.clear();
        boolean isMatched;
        if(query.length() != 0) {
            // New friends are added before my friends, but the sort afterwards decides the final
            // order; a profile present in both lists is added twice.
            for (int i = 0; i < this.newFriends.size(); i++) {
                UserProfile user = (UserProfile) newFriends.get(i);
                isMatched = StringMatcher.matches(user.getName(), query) ||
                        StringMatcher.matches(user.getUserId(), query);
                if (isMatched) {
                    searchResults.add(user);
                }
            }
            for (int i = 0; i < this.myFriends.size(); i++) {
                UserProfile user = (UserProfile) myFriends.get(i);
                isMatched = StringMatcher.matches(user.getName(), query) ||
                        StringMatcher.matches(user.getUserId(), query);
                if (isMatched) {
                    searchResults.add(user);
                }
            }
        }
        // Sorting runs even when there are no results, and notifyDataSetChanged makes the list ask
        // again for group and child counts.
        Collections.sort(searchResults,comparator);
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public UserProfile getChild(int groupPosition, int childPosition) {
        ArrayList foundItems = searchResults;
        // In grouped mode, group 0 means new friends only while that list is non-empty, and every
        // other case maps to my friends; in search mode groupPosition is ignored.
        if(searchResults.isEmpty() && query.length() == 0){
            if(!newFriends.isEmpty() && groupPosition == 0){
                foundItems = newFriends;
            }else {
                foundItems = myFriends;
            }
        }
        return (UserProfile) foundItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A row view is inflated only when the list has none to recycle, and its subviews are
        // found through ViewHolderUtil.
        if (convertView == null) convertView=inflater.inflate(R.layout.custom_my_friends_list, parent,false);
        View friendsListItem = convertView;
        ImageView profilePic = (ImageView)ViewHolderUtil.findCachedView(friendsListItem, R.id.img_profile);
        TextView userName = (TextView)ViewHolderUtil.findCachedView(friendsListItem, R.id.txt_user_name);
        TextView userId = (TextView)ViewHolderUtil.findCachedView(friendsListItem, R.id.txt_user_id);
        ImageView userPresence = (ImageView)ViewHolderUtil.findCachedView(friendsListItem, R.id.img_presence);
        UserProfile user;
        int color;
        // In grouped mode the cream background marks new friends and white marks my friends; in
        // search results the cream colour marks online users instead.
        if(searchResults.isEmpty() && query.length() == 0){
            if(!newFriends.isEmpty() && groupPosition == 0){
                user = (UserProfile)newFriends.get(childPosition);
                color = Color.rgb(251, 250, 241);
            }else {
                user = (UserProfile)myFriends.get(childPosition);
                color = Color.rgb(255, 255, 255);
            }
        }else {
            user = (UserProfile) searchResults.get(childPosition);
            if(user.isOnline()){
                color = Color.rgb(251, 250, 241);
            }else {
                color = Color.rgb(255, 255, 255);
            }
        }

        friendsListItem.setBackgroundColor(color);

        userName.setText(user.getName());
        userId.setText(user.getUserId());

        // Presence values other than these three set no icon, so a recycled row keeps its previous
        // one.
        switch (user.getPresence()){
            case PRESENCE_OFFLINE:
                userPresence.setImageResource(R.drawable.presence_offline);
                break;
            case PRESENCE_BUSY:
                userPresence.setImageResource(R.drawable.presence_busy);
                break;
            case PRESENCE_ONLINE:
                userPresence.setImageResource(R.drawable.presence_online);
                break;
        }
        // The picture is looked up by user id in the repository cache each time a row is bound.
        profilePic.setImageBitmap(account.getCachedImage(user.getUserId(), true));

        return friendsListItem;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList foundItems = searchResults;
        if(searchResults.isEmpty() && query.length() == 0){
            if(!newFriends.isEmpty() && groupPosition == 0){
                foundItems = newFriends;
            }else {
                foundItems = myFriends;
            }
        }
        return foundItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Two groups appear only in grouped mode when both lists are non-empty or both are empty.
        // Example: 0 new and 5 friends give 1 group, 2 new and 5 friends give 2, and search mode
        // always gives 1.
        int size = 1;
        if(searchResults.isEmpty() && query.length() == 0
                && (!newFriends.isEmpty() || myFriends.isEmpty())
                && (newFriends.isEmpty() || !myFriends.isEmpty())){
            size = 2;
        }

        return size;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Header views are recycled the same way as child rows.
        if (convertView == null)
            convertView=inflater.inflate(R.layout.custom_setting_sub_head, parent,false);

        TextView title = (TextView)ViewHolderUtil.findCachedView(convertView, R.id.sub_head_txt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title.setTextColor(context.getColor(R.color.explain_confirm_save_color));
        } else {
            title.setTextColor(context.getResources().getColor(R.color.explain_confirm_save_color));
        }
        // The header text follows the same mode test; with no new friends, every group is titled
        // my friends with its count.
        if(searchResults.isEmpty() && query.length() == 0) {
            if(newFriends.isEmpty()){
                title.setText(context.getString(R.string.MyFriends)
                        + "(" + this.myFriends.size() + ")");
            }else{
                if(groupPosition == 0){    // 큰 섹션의 index == 0
                    //New Friends
                    title.setText(
                            context.getString(R.string.NewFriends)
                                    + "(" + newFriends.size() + ")");
                }else {
                    //My Friends
                    title.setText(
                            context.getString(R.string.MyFriends)
                                    + "(" + myFriends.size() + ")");
                }
            }
        }else {
            //Search Result
            title.setText(context.getString(R.string.SearchResult)
                    + "(" + searchResults.size() + ")");
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are their positions, as returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
}
