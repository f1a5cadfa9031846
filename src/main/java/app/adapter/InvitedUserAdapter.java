/*
 * Binds a list of ProfileWrapper entries to the rows of an invite list. getView inflates a row
 * only when no recycled view is given, then fills it from the entry at that position. A check mark
 * and a background tint follow the entry's selection flag, and a presence icon is shown only for
 * online entries. The profile picture comes from the PTTRepository2 passed in, looked up by the
 * entry's name. The list is held by reference and can be swapped through setItems, and getCount,
 * getItem and getView all read whatever list is current.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model2.PTTRepository2;
import app.model2.ProfileWrapper;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class InvitedUserAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 and nothing is drawn until setItems supplies a list.
     */
    private List<ProfileWrapper> items = new ArrayList<ProfileWrapper>();
    private PTTRepository2 imageLoader;

    public InvitedUserAdapter(Context context, PTTRepository2 imageLoader) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ProfileWrapper getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a different entry after setItems
        // reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous entry, so the lines below overwrite its text,
        // check, tint, presence visibility and picture.
        if (convertView == null) {
            convertView = this.inflater.inflate(
                    R.layout.custom_invited_waiting_list, parent, false);
        }
        TextView textUserid = ViewHolderUtil.findCachedView(convertView, R.id.text_user_id);
        TextView textUsername = ViewHolderUtil.findCachedView(convertView, R.id.text_user_name);
        ImageView imgPresence = ViewHolderUtil.findCachedView(convertView, R.id.img_presence);
        ImageView imgUser = ViewHolderUtil.findCachedView(convertView, R.id.img_profile);
        ImageView imgCheck = ViewHolderUtil.findCachedView(convertView, R.id.img_check);
        ProfileWrapper waiting = this.items.get(position);
        imgCheck.setSelected(waiting.isSelected());
        String name = waiting.getName();
        textUserid.setText(name);
        textUsername.setText(waiting.getUserId());
        // Presence is read only for online entries; an offline entry just hides the icon, and
        // INVISIBLE keeps its space in the row.
        if (waiting.isOnline()) {
            UserProfile profile = waiting.getProfile();
            imgPresence.setVisibility(View.VISIBLE);
            switch (profile.getPresence()) {
                case PRESENCE_BUSY:
                    imgPresence.setImageResource(R.drawable.presence_busy);
                    break;
                case PRESENCE_OFFLINE:
                    imgPresence.setImageResource(R.drawable.presence_offline);
                    break;
                case PRESENCE_ONLINE:
                    imgPresence.setImageResource(R.drawable.presence_online);
                    break;
            }
        }else{
            imgPresence.setVisibility(View.INVISIBLE);
        }
        int clickedColor = Color.parseColor("#f1fafb");
        // Selected rows get the parsed tint and the rest plain white, so the tint tracks the same
        // flag as the check mark.
        convertView.setBackgroundColor(waiting.isSelected() ? clickedColor: Color.WHITE);
        // The picture is looked up by display name with the flag true, and whatever the loader
        // returns is set on the image directly.
        Bitmap bitmap = this.imageLoader.getCachedImage(name, true);
        imgUser.setImageBitmap(bitmap);
        return convertView;
    }

    /**
     * Returns the live list, so edits made through it change what the adapter shows on the next
     * getView.
     */
    public List<ProfileWrapper> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself rather than a copy; nothing here tells the list view to
     * redraw.
     */
    public void setItems(List<ProfileWrapper> items) {
        this.items = items;
    }
}
