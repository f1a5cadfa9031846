/*
 * Shows a fixed list of detail rows for one channel: type and number, name, host, description,
 * joined counts with TOT, and an optional invitation row. The fields are filled from a
 * ProPttChannel by bindChannel or from a server JSON object by updateFromJson, and setChannelInfo
 * can then overwrite name, description and TOT. getView builds every row from these fields alone,
 * so one of the first two calls must run before the list is drawn. The invitation row exists only
 * after setShowExtra(true) and for a session user of level 1 or 2; its buttons start activities
 * for a result through the hosting ChannelDetailActivity, passing the channel id.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.ChannelDetailActivity;
import com.lorletra.proptt.ui.InviteActivity;
import com.lorletra.proptt.ui.InvitedWaitingListActivity;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDetailAdapter extends BaseAdapter {
	private Context context;
	private ProPttChannel channel;
	private LayoutInflater inflater;
	private PTTRepository2 appStore;

	private int channelId;
	private String channelType, channelName, channelNo, ownerName, ownerId, description, tot;
	/**
	 * Row 0 picks the icon for type "C" from this value: 4 and 3 each select an icon, and any
	 * other value, including the 0 set in the constructor, leaves the layout's default.
	 */
	private int channelMode;

	/**
	 * Request codes for startActivityForResult, so the host activity can tell a return from the
	 * invited/waiting list (101, used by both buttons) from a return from the invite screen (102).
	 */
	private final int waitingRequestCode = 101;
	private final int inviteRequestCode = 102;
	private boolean showExtra = false;

	public ChannelDetailAdapter(Context context) {
		super();
		this.channelMode = 0;
		// Starting empty makes row 2 show "-" until a channel or JSON object supplies an owner.
		this.ownerId = "";
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appStore = PTTRepository2.initInstance(context);
	}

	/**
	 * Copies the channel's fields and works out the title. Type "1" owned by the session user
	 * takes the first subscriber's contact id, else the first member whose name differs from the
	 * session id, else the display name, and an empty result falls back to the owner name. Type
	 * "1" owned by someone else shows the owner name, and every other type shows the display name.
	 */
	public void bindChannel(ProPttChannel channel) {
		this.channel = channel;
		channelId = this.channel.getChannelId();
		channelType = this.channel.getChannelType();
		channelNo = this.channel.getChannelNo();

		String tmpName = "";
		// channelType is dereferenced directly, so the bound channel must carry a non-null type.
		if (channelType.equals("1")) {
			// A null owner id skips the own-channel naming and goes to the owner name branch.
			if (this.channel.getOwnerId() != null && this.channel.getOwnerId().equals(appStore.getSessionRepository().getUserId())) {
				// Own one-to-one channel: named after the first invited contact, else after the first other member
				Iterator<String> subscribers = this.channel.getSubscribers().iterator();
				// Only the first subscriber is used. The contact map lookup gives null for an id
				// not in the contacts, and then the name is left empty.
				if (subscribers.hasNext()) {
					UserProfile userProfile = appStore.getContactMap().get(subscribers.next());
					if (userProfile != null) {
						tmpName = userProfile.getUserId();
					}
				} else {
					// A member's name is its account, so it is compared against the session user
					// id. The first member that passes supplies the title.
					for (UserProfile userProfile : this.channel.getMembers().values()) {
						if (!userProfile.getName().equals(appStore.getSessionRepository().getUserId())) {
							tmpName = userProfile.getUserId();
							break;
						}
					}
					if (tmpName.isEmpty()) {
						tmpName = this.channel.getDisplayName();
					}
				}

				channelName = tmpName;
				// Example: own one-to-one channel, no subscribers, every member named after the
				// session user and an empty display name: tmpName stays "" and the owner name is
				// used.
				if (tmpName.length() == 0) {
					channelName = this.channel.getOwnerName();
				}
			} else {
				channelName = this.channel.getOwnerName();
			}
		} else {
			channelName = this.channel.getDisplayName();
		}

		ownerName = this.channel.getOwnerName();
		ownerId = this.channel.getOwnerId();
		description = this.channel.getChannelDescription();
		// TOT is stored as text so that both bind paths and setChannelInfo share one String field.
		tot = Integer.toString(this.channel.getTot());
	}

	/**
	 * Every key is required: getInt and getString throw JSONException for a missing key. Fields
	 * set before the failing key keep their new values, later ones keep the old values, and the
	 * channel lookup is skipped. Example: with "Description" missing, id, type, number, name and
	 * owner are updated, but description, TOT and channel stay as before. The name is taken as
	 * sent, without the one-to-one naming of bindChannel.
	 */
	public void updateFromJson(JSONObject jsonObject) {
		try {
			this.channelId = jsonObject.getInt("ChannelID");
			this.channelType = jsonObject.getString("ChannelType");
			this.channelNo = jsonObject.getString("ChannelNo");
			this.channelName = jsonObject.getString("ChannelName");
			this.ownerName = jsonObject.getString("OwnerName");
			this.ownerId = jsonObject.getString("OwnerID");
			this.description = jsonObject.getString("Description");
			this.tot = jsonObject.getString("TOT");
			// Gives null when the store has no such channel. Row 4 then shows "-" for the counts,
			// and row 5 leaves its counts as the layout shows them.
			this.channel = appStore.getChannelsById().get(this.channelId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects at least three entries (name, description, TOT in that order); a shorter list throws
	 * IndexOutOfBoundsException. Nothing here redraws the list, so the text appears when rows are
	 * next built.
	 */
	public void setChannelInfo(ArrayList<String> list) {
		this.channelName = list.get(0);
		this.description = list.get(1);
		this.tot = list.get(2);
	}

	/**
	 * Like setChannelInfo, this does not redraw; the row count changes on the next layout pass.
	 */
	public void setShowExtra(boolean showExtra) {
		this.showExtra = showExtra;
	}

	@Override
	public int getCount() {
		// Example: showExtra true with user level 3 gives 5 rows, so the invitation row is never
		// built.
		if (showExtra && (appStore.getSessionRepository().getUserLevel() == 1 ||
			appStore.getSessionRepository().getUserLevel() == 2)) return 6;
		return 5;
	}

	@Override
	public Object getItem(int position) {
		// Rows are built from the adapter's fields, so there is no per-row item object.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is inflated anew and convertView is not reused for positions 0 to 5.
		View view;

		if (position == 0) {
			view = inflater.inflate(R.layout.custom_channel_detail_type, parent, false);

			TextView txtChannelNo = (TextView) view.findViewById(R.id.txt_channel_number);
			TextView chNumber = (TextView) view.findViewById(R.id.ch_number);

			if (channelType.equals("F")) {
				view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_free);
			} else if (channelType.equals("S")) {
				view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_demo);
			} else if (channelType.equals("P")) {
				view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_paid);
			} else if (channelType.equals("1")) {
				view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_one);
			} else if (channelType.equals("C")) {
				// Type "C" also relabels the number heading before choosing its icon from
				// channelMode.
				chNumber.setText(context.getString(R.string.ChannelNumber));
				if (channelMode == 4) {
					view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_proptt);
				} else if (channelMode == 3) {
					view.findViewById(R.id.img_channel_type1).setBackgroundResource(R.drawable.icon_cloud);
				}
			}

			// Number formatting by type: "1" shows "-"; "S" splits after three digits, e.g.
			// "12345" becomes "123-45"; "F" and "P" with seven or more characters split 3-4-rest,
			// e.g. "0212345678" becomes "021-2345-678"; anything else shows the number as stored.
			String channelNo = "";
			if (channelType.equals("1")) {
				channelNo = "-";
			} else {
				if (channelType.equals("S")) {
					// Returning here skips setText, so the number view keeps its layout text.
					if (this.channelNo == null) return view;

					if (this.channelNo.length() >= 3) {
						channelNo = this.channelNo.substring(0, 3) + "-" + this.channelNo.substring(3);
					} else {
						channelNo = this.channelNo;
					}
				} else {
					if ((channelType.equals("F") || channelType.equals("P"))
						&& this.channelNo != null && this.channelNo.length() >= 7) {
						channelNo = this.channelNo.substring(0, 3) + "-" + this.channelNo.substring(3, 7) + "-" + this.channelNo.substring(7);
					} else {
						channelNo = this.channelNo;
					}
				}
			}

			txtChannelNo.setText(channelNo);
		} else if (position == 1) {
			view = inflater.inflate(R.layout.custom_channel_detail_name, parent, false);

			TextView txtChannelName = (TextView) view.findViewById(R.id.txt_channel_name);
			txtChannelName.setText(channelName);
		} else if (position == 2) {
			view = inflater.inflate(R.layout.custom_channel_detail_host, parent, false);

			TextView txtChannelHost = (TextView) view.findViewById(R.id.txt_channel_host);
			// Shows "ownerName(ownerId)" only for non-"S" types with a non-empty owner id;
			// otherwise "-".
			if (!channelType.equals("S") && ownerId != null && !ownerId.equals("")) {
				txtChannelHost.setText(ownerName + "(" + ownerId + ")");
			} else {
				txtChannelHost.setText("-");
			}
		} else if (position == 3) {
			// Reuses the host layout and swaps its heading to the description label.
			view = inflater.inflate(R.layout.custom_channel_detail_host, parent, false);

			TextView txtHost = (TextView) view.findViewById(R.id.ch_host);
			txtHost.setText(context.getString(R.string.ChannelDescription));

			TextView txtChannelHost = (TextView) view.findViewById(R.id.txt_channel_host);
			txtChannelHost.setText(description);
		} else if (position == 4) {
			view = inflater.inflate(R.layout.custom_channel_detail_tot, parent, false);

			// Connected channels show allowed-channel count over member count, e.g. 3 and 8 give
			// "3 / 8", and type "S" shows only the first number. Disconnected channels with status
			// 10 show "- / -", and other statuses keep the member count as "- / 8".
			if (channel != null) {
				if (channel.isConnected()) {
					if (channelType.equals("S")) {
						((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText(channel.getAllowedChannels().size() + "");
					} else {
						((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText(channel.getAllowedChannels().size() + " / " + channel.getMembers().size());
					}
				} else {
					if (channel.getStatus() == 10) {
						if (channelType.equals("S")) {
							((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText("-");
						} else {
							((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText("- / -");
						}
					} else {
						if (channelType.equals("S")) {
							((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText("-");
						} else {
							((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText("- / " + channel.getMembers().size());
						}
					}
				}
			} else {
				((TextView) view.findViewById(R.id.txt_joined_subscribed)).setText("-");
			}
			((TextView) view.findViewById(R.id.txt_tot)).setText(tot);
		} else if (position == 5) {
			view = inflater.inflate(R.layout.custom_channel_detail_invite, parent, false);
			// Each click handler casts context to ChannelDetailActivity, so the adapter must be
			// created with that activity or clicks throw ClassCastException.
			view.findViewById(R.id.layout_inviting).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, InvitedWaitingListActivity.class);
					// The extra tells the list screen which list to open: 1 for inviting, 2 for
					// waiting.
					i.putExtra("invited", 1);
					i.putExtra("ChannelID", channelId);
					((ChannelDetailActivity) context).startActivityForResult(i, waitingRequestCode);
				}
			});
			view.findViewById(R.id.layout_waiting).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, InvitedWaitingListActivity.class);
					i.putExtra("invited", 2);
					i.putExtra("ChannelID", channelId);
					((ChannelDetailActivity) context).startActivityForResult(i, waitingRequestCode);
				}
			});

			// One-to-one channels hide the invite button, so only the two list buttons stay
			// active.
			if (channelType.equals("1")) {
				view.findViewById(R.id.layout_invite).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.layout_invite).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, InviteActivity.class);
						i.putExtra("ChannelID", channelId);
						i.putExtra("From", "ChannelDetail");
						((ChannelDetailActivity) context).startActivityForResult(i, inviteRequestCode);
					}
				});
			}

			// Subscribers feed the inviting count and invitees the waiting count; a zero count
			// leaves the layout's text in place.
			int inviting = channel != null ? channel.getSubscribers().size() : 0;
			int waiting = channel != null ? channel.getInvitees().size() : 0;
			if (inviting > 0) {
				((TextView) view.findViewById(R.id.text_inviting_count)).setText(String.valueOf(inviting));
			}
			if (waiting > 0) {
				((TextView) view.findViewById(R.id.text_waiting_count)).setText(String.valueOf(waiting));
			}
		} else {
			view = convertView;
		}

		return view;
	}
}
