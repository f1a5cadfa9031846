/*
 * Lists a channel's users with their name, role icon, presence dot, join marker and cached profile
 * image. Callers must call setSession and setJoinedIds before the list is drawn, since getView
 * reads localUser, session and joinedIds without null checks. setUsers supplies the rows; until it
 * is called, the list is empty and shows nothing. roomInfo decides which users get the owner,
 * manager or busy icon.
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

import app.model.ProPttChannel;
import app.model2.ClientConfig;
import app.model2.ConversationState;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter {

    public final String tag = this.getClass().getSimpleName();

    private PTTRepository2 session;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Starts empty, so getCount returns 0 until setUsers is called.
     */
    private List users = new ArrayList();

    /**
     * Names of users who have joined; getView iterates it as a Set<String>.
     */
    private Set joinedIds;

    private ProPttChannel roomInfo;

    private ClientConfig localUser;

    private String filterText = "";

    public UserListAdapter(Context context, ProPttChannel roomInfo) {
        super();
        this.context = context;
        this.roomInfo = roomInfo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setJoinedIds(Set joinedIds) {
        this.joinedIds = joinedIds;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * localUser is taken from the session here, so this setter must run before getView.
     */
    public void setSession(PTTRepository2 session) {
        this.session = session;
        this.localUser = session.getSessionRepository();
    }

    public void setUsers(List users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public UserProfile getItem(int position) {
        return (UserProfile) users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_channel_users_list, parent, false);
        }

        TextView txtUserId = ViewHolderUtil.findCachedView(convertView, R.id.text_user_id);
        TextView txtUserName = ViewHolderUtil.findCachedView(convertView, R.id.text_user_name);
        TextView txtJoin = ViewHolderUtil.findCachedView(convertView, R.id.text_join);
        ImageView imgPresence = ViewHolderUtil.findCachedView(convertView, R.id.img_presence);
        ImageView imgProfile = ViewHolderUtil.findCachedView(convertView, R.id.img_profile);

        UserProfile user = (UserProfile) users.get(position);
        String userName = user.getName();
        txtUserId.setText(userName);

        // Both lines are keyed by getName(): the id line shows it directly, and the name line
        // shows the local user's name when getName() equals the local user's id, otherwise the
        // profile's getUserId().
        txtUserName.setText(userName.equals(localUser.getUserId()) ? localUser.getName() : user.getUserId());
        if (roomInfo != null) {
            // Only one icon is shown, checked in the order owner, invite map, busy users; an owner
            // who is also in the invite map gets the crown. The last branch clears the icon on a
            // recycled row, but when roomInfo is null the row keeps its old icon.
            if (userName.equals(roomInfo.getOwnerId())) {
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_crown, 0);
            } else if (roomInfo.getInviteMap().containsKey(userName)) {
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_manager, 0);
                txtUserName.setCompoundDrawablePadding(5);
            } else if (roomInfo.getBusyUsers().containsKey(userName)) {
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_receiver, 0);
                txtUserName.setCompoundDrawablePadding(5);
            } else {
                txtUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        if (user.isOnline()) {
            // Every profile that reports online must be a ConversationState, or this cast throws
            // ClassCastException; its presence picks one of three images, and any other value
            // keeps the previous image.
            ConversationState conversationState = (ConversationState) user;
            imgPresence.setVisibility(View.VISIBLE);
            switch (conversationState.getPresence()) {
                case PRESENCE_ONLINE:
                    imgPresence.setImageResource(R.drawable.presence_online);
                    break;
                case PRESENCE_BUSY:
                    imgPresence.setImageResource(R.drawable.presence_busy);
                    break;
                case PRESENCE_OFFLINE:
                    imgPresence.setImageResource(R.drawable.presence_offline);
                    break;
            }

        } else {
            // Offline profiles get an invisible dot, which still takes up its space, except the
            // local user, whose presence comes from the session's ClientConfig.
            if (!userName.equals(localUser.getUserId())) {
                imgPresence.setVisibility(View.INVISIBLE);
            } else {
                imgPresence.setVisibility(View.VISIBLE);
                switch (localUser.getPresence()) {
                    case PRESENCE_ONLINE:
                        imgPresence.setImageResource(R.drawable.presence_online);
                        break;
                    case PRESENCE_BUSY:
                        imgPresence.setImageResource(R.drawable.presence_busy);
                        break;
                    case PRESENCE_OFFLINE:
                        imgPresence.setImageResource(R.drawable.presence_offline);
                        break;
                }
            }
        }

        // Cleared first because a recycled row may still show JOIN for another user; with
        // joinedIds {"a", "b"}, only rows named "a" or "b" show JOIN.
        txtJoin.setText(null);
        for (String joinedId : (Set<String>) joinedIds) {
            if (user.getName().equals(joinedId)) {
                txtJoin.setText("JOIN");

            }
        }

        // The image is looked up by the same name used for the role and join checks.
        imgProfile.setImageBitmap(session.getCachedImage(userName, true));
        return convertView;
    }

}
