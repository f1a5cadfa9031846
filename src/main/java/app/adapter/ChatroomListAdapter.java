/*
 * Shows the chat list, drawing each entry from a private copy of the list passed to setItems.
 * getView chooses the cell by the item's runtime type and fills the badge, name, date and
 * last-speaker text. Channel cells also get slot and type icons, with the "C" icon chosen from the
 * repository's server category. Session cells get a cached profile bitmap looked up by channel id.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;

import app.model.RemotePttSession;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists chatrooms of two kinds in one list. ProPttChannel items use the channel cell, and any
 * other item is cast to RemotePttSession.
 */
public class ChatroomListAdapter extends BaseAdapter {
	private final String tag = getClass().getSimpleName();
	private Context context = null;
	private LayoutInflater inflater;
	private PTTRepository2 appStore;
	/**
	 * Raw list because it holds both ProPttChannel and RemotePttSession objects.
	 */
	private List items = new ArrayList();
	private String currentUserId = null;

	public ChatroomListAdapter(Context context) {
		super();
		this.context = context;
		appStore = PTTRepository2.initInstance(context);
		currentUserId = appStore.getSessionRepository().getUserId();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressWarnings("unchecked")
	public void setItems(List objects) {
		items.clear();
		items.addAll(objects);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView textCount;
		TextView textName;
		TextView textContent;
		TextView textDate;
		ImageView imgProfile, img_slot_type, img_channel_type;
		// A new cell is inflated for each call; convertView is ignored.
		Object item = items.get(position);

		if (item instanceof ProPttChannel) {
			view = inflater.inflate(R.layout.custom_chatroom_channel_cell, parent, false);

			ProPttChannel chatroom = (ProPttChannel) item;
			textCount = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_badge_count);
			textName = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_name);
			textContent = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_content);
			textDate = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_date);
			img_slot_type = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_slot_type);
			img_channel_type = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_channel_type);

			// -1 hides the slot icon and 0 to 3 show one; any other value leaves the icon as the
			// layout sets it.
			switch (chatroom.getSlotType()) {
				case -1:
					img_slot_type.setVisibility(View.GONE);
					break;
				case 0:
					img_slot_type.setVisibility(View.VISIBLE);
					img_slot_type.setImageResource(R.drawable.icon_ch_a);
					break;
				case 1:
					img_slot_type.setVisibility(View.VISIBLE);
					img_slot_type.setImageResource(R.drawable.icon_ch_b);
					break;
				case 2:
					img_slot_type.setVisibility(View.VISIBLE);
					img_slot_type.setImageResource(R.drawable.icon_ch_c);
					break;
				case 3:
					img_slot_type.setVisibility(View.VISIBLE);
					img_slot_type.setImageResource(R.drawable.icon_ch_one);
					break;
			}

			String type = chatroom.getChannelType();
			if (type.equals("S")) {
				img_channel_type.setImageResource(R.drawable.icon_demo);
			} else if (type.equals("F")) {
				img_channel_type.setImageResource(R.drawable.icon_free);
			} else if (type.equals("P")) {
				img_channel_type.setImageResource(R.drawable.icon_paid);
			} else if (type.equals("1")) {
				img_channel_type.setImageResource(R.drawable.icon_one);
			} else if (type.equals("C")) {
				// The category is read from the repository on every cell; only 3 and 4 map to an
				// icon, other values leave the image unset.
				int category_id = appStore.getServerCategory();
				if (category_id == 3) {
					img_channel_type.setImageResource(R.drawable.icon_cloud);
				} else if (category_id == 4) {
					img_channel_type.setImageResource(R.drawable.icon_proptt);
				}
			} else if (type.equals("G")) {
			}

			// The badge appears only for a positive count; zero or negative hides it.
			if (chatroom.getPttBadgeCount() > 0) {
				textCount.setVisibility(View.VISIBLE);
				textCount.setText(chatroom.getPttBadgeCount() + "");
			} else {
				textCount.setVisibility(View.GONE);
			}

			textName.setText(chatroom.getDisplayName());
			textDate.setText(chatroom.getLastTalkDateString());
			textContent.setText(chatroom.getLastSenderName());
		} else {
			view = inflater.inflate(R.layout.custom_chatroom_one_to_one_cell, parent, false);

			// Any item that is not a ProPttChannel must be a RemotePttSession, or this cast throws
			// ClassCastException.
			RemotePttSession chatroom = (RemotePttSession) item;
			textCount = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_badge_count);
			textName = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_name);
			textContent = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_content);
			textDate = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_date);
			imgProfile = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_profile);

			Bitmap bitmap = appStore.getCachedImage(chatroom.getChannelId(), true);
			// The bitmap is applied only when the inflated cell contains the profile image view.
			if (imgProfile != null) {
				imgProfile.setImageBitmap(bitmap);
			}

			// Same badge rule as channel cells, using the unread count.
			if (chatroom.getUnreadCount() > 0) {
				textCount.setVisibility(View.VISIBLE);
				textCount.setText(chatroom.getUnreadCount() + "");
			} else {
				textCount.setVisibility(View.GONE);
			}

			textName.setText(chatroom.getChannelName());
			textDate.setText(chatroom.getLastDateText());
			textContent.setText(chatroom.getLastUserName());
		}

		return view;
	}
}
