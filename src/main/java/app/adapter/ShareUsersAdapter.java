/*
 * Lists users in a share list, showing two text fields, an avatar and a marker on the selected
 * user. Rows are recycled through convertView, and their child views are looked up through
 * ViewHolderUtil.findCachedView. getView dereferences both avatarProvider and selectedUserId, so
 * setAvatarProvider and setSelectedUserId must be called before the list is first drawn.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import java.util.ArrayList;

import app.model2.PTTRepository2;
import app.model2.UserProfile;

public class ShareUsersAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private Context context;
  private ArrayList users;
  private String prefix = "";
  /**
   * Compared with each row's getName; the marker shows only on the matching row.
   */
  private String selectedUserId;
  private PTTRepository2 avatarProvider;

  public ShareUsersAdapter(Context context, ArrayList items){
    this.context = context;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.users = items;
  }

  public void setSelectedUserId(String id)
  {
    selectedUserId = id;
  }

  public void setAvatarProvider(PTTRepository2 avatarProvider) {
    this.avatarProvider=avatarProvider;
  }

  @Override
  public int getCount() {
    return users.size();
  }

  @Override
  public Object getItem(int arg0) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    UserProfile row = (UserProfile) users.get(position);

    if(convertView == null)
      convertView = inflater.inflate(R.layout.custom_video_share_users_list, parent, false);

    TextView txtUserName = (TextView)ViewHolderUtil.findCachedView(convertView, R.id.txt_user_name);
    TextView txtUserId = (TextView)ViewHolderUtil.findCachedView(convertView, R.id.txt_user_id);
    ImageView avatarImg = (ImageView)ViewHolderUtil.findCachedView(convertView, R.id.img_profile);
    final ImageView shareSender = (ImageView)ViewHolderUtil.findCachedView(convertView, R.id.img_video_sender);

    // The view named for the user name receives getUserId, and the id view receives getName.
    txtUserName.setText(row.getUserId());
    txtUserId.setText(row.getName());
    // The avatar is looked up by getName with the flag true; the bitmap is set as returned.
    Bitmap img = avatarProvider.getCachedImage(row.getName(), true);

    avatarImg.setImageBitmap(img);
    // The marker is set both ways because a recycled row may still show a previous row's state.
    if(selectedUserId.equals(row.getName()))
      shareSender.setVisibility(View.VISIBLE);
    else shareSender.setVisibility(View.GONE);
    return convertView;
  }
}
