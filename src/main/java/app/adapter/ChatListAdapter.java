/*
 * Feeds a list view with a mixed list of conversations. setItems replaces the adapter's own copy
 * of the items, and getView picks a row layout from each item's runtime class. Both branches fill
 * the same name, content and date text ids, then join at a shared unread-badge step.
 * PTTRepository2 supplies the server category for type C channels and the cached profile images
 * for one-to-one rows.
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

import java.util.ArrayList;
import java.util.List;

import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;

/**
 * The chat screen's list of conversations: ProPttChannel items use the channel cell and show the
 * channel's chat badge, last notice and its time; any other item is a OneToOneChat and uses the
 * one-to-one cell with the peer's profile picture.
 */
public class ChatListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private PTTRepository2 appStore;
	/**
	 * Untyped list holding both ProPttChannel and OneToOneChat items; it is the adapter's own
	 * copy, so later changes to the caller's list appear only after the next setItems.
	 */
	private List items = new ArrayList();

	public ChatListAdapter(Context context) {
		appStore = PTTRepository2.initInstance(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Copies the given list; callers call notifyDataSetChanged afterwards.
	 */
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextView textCount;
		Object item = items.get(position);
		int unread;

		// Anything that is not a ProPttChannel is cast to OneToOneChat in the else branch, so
		// items of any third type throw ClassCastException there.
		if (item instanceof ProPttChannel) {
			// The two kinds use different layouts, so a new view is inflated for every row.
			view = inflater.inflate(R.layout.custom_chatroom_channel_cell, parent, false);

			ProPttChannel chatroom = (ProPttChannel) item;
			ImageView imgSlotType = ViewHolderUtil.findCachedView(view, R.id.img_slot_type);
			ImageView imgChannelType = ViewHolderUtil.findCachedView(view, R.id.img_channel_type);

			// Slot types 0 to 3 each show their own icon; any other value hides the icon with
			// GONE, so it also takes no space in the row.
			switch (chatroom.getSlotType()) {
				case 0:
					imgSlotType.setVisibility(View.VISIBLE);
					imgSlotType.setImageResource(R.drawable.icon_ch_a);
					break;
				case 1:
					imgSlotType.setVisibility(View.VISIBLE);
					imgSlotType.setImageResource(R.drawable.icon_ch_b);
					break;
				case 2:
					imgSlotType.setVisibility(View.VISIBLE);
					imgSlotType.setImageResource(R.drawable.icon_ch_c);
					break;
				case 3:
					imgSlotType.setVisibility(View.VISIBLE);
					imgSlotType.setImageResource(R.drawable.icon_ch_one);
					break;
				default:
					imgSlotType.setVisibility(View.GONE);
					break;
			}

			// getChannelType must not return null, since equals is called on it; types other than
			// S, F, P, 1 and C leave the icon the layout defines.
			String type = chatroom.getChannelType();
			if (type.equals("S")) {
				imgChannelType.setImageResource(R.drawable.icon_demo);
			} else if (type.equals("F")) {
				imgChannelType.setImageResource(R.drawable.icon_free);
			} else if (type.equals("P")) {
				imgChannelType.setImageResource(R.drawable.icon_paid);
			} else if (type.equals("1")) {
				imgChannelType.setImageResource(R.drawable.icon_one);
			} else if (type.equals("C")) {
				// For type C the icon follows the repository's server category rather than the
				// channel: 3 and 4 each get their own icon, and any other category keeps the
				// layout's default.
				int categoryId = appStore.getServerCategory();
				if (categoryId == 3) {
					imgChannelType.setImageResource(R.drawable.icon_cloud);
				} else if (categoryId == 4) {
					imgChannelType.setImageResource(R.drawable.icon_proptt);
				}
			}

			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_name)).setText(chatroom.getDisplayName());
			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_content)).setText(chatroom.getLastNotice());
			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_date)).setText(chatroom.getLastTalkText());
			// Read in both branches so the shared badge step below handles both kinds of
			// conversation the same way.
			unread = chatroom.getUnreadCount();
		} else {
			view = inflater.inflate(R.layout.custom_chatroom_one_to_one_cell, parent, false);

			OneToOneChat chatroom = (OneToOneChat) item;
			ImageView imgProfile = ViewHolderUtil.findCachedView(view, R.id.img_profile);
			// The bitmap comes from the repository's image cache, looked up by the peer's user id;
			// what an uncached id yields is decided by getCachedImage.
			imgProfile.setImageBitmap(appStore.getCachedImage(chatroom.getUserId(), true));

			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_name)).setText(chatroom.getChatRoomName());
			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_content)).setText(chatroom.getLastUpdateContent());
			((TextView) ViewHolderUtil.findCachedView(view, R.id.text_chatroom_date)).setText(chatroom.getLastUpdateDate());
			unread = chatroom.getUnreadCount();
		}

		// The badge is shown only for a positive unread count.
		textCount = ViewHolderUtil.findCachedView(view, R.id.text_badge_count);
		if (unread > 0) {
			textCount.setVisibility(View.VISIBLE);
			// Concatenating with an empty string turns the count into text, e.g. 3 becomes "3";
			// passing the int itself to setText would be read as a string resource id.
			textCount.setText(unread + "");
		} else {
			textCount.setVisibility(View.GONE);
		}
		return view;
	}
}
