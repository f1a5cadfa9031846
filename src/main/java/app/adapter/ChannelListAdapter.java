/*
 * Binds a list of ProPttChannel objects to channel_list_cell rows. Each getView call rereads the
 * current user id from the PTTRepository2 session and reuses or inflates a row. It then sets, in
 * order, the slot icon, the channel-type icon, the owner and waiting indicators, and either a
 * status message or a go/join button with a member count. Last it sets the formatted channel name.
 * setItems replaces the backing list, and setOnGoClickListener supplies one listener shared by
 * every row's button layout, which carries its row position in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelListAdapter extends BaseAdapter {
	private final String logTag = "ChannelListAdapter";

	private PTTRepository2 session;
	private Context context = null;
	/**
	 * Starts at -1; getView changes button visibility only when this equals 3.
	 */
	private int mode = -1;
	/**
	 * Raw list; getItem and getView cast each element to ProPttChannel, so any other element type
	 * fails with ClassCastException when its row is drawn.
	 */
	private List items = new ArrayList();
	/**
	 * Overwritten at the start of every getView, so the owner checks below follow whoever is
	 * logged in at draw time.
	 */
	private String myId = null;

	private View.OnClickListener clickListener;

	public ChannelListAdapter(Context context) {
		this.context = context;
		session = PTTRepository2.initInstance(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ProPttChannel getItem(int position) {
		return (ProPttChannel) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart by position, which getView stores in the go
		// layout's tag.
		return 0;
	}

	public void setItems(List items) {
		// Stores the caller's list reference itself, so later changes to that list show up the
		// next time rows are drawn.
		this.items = items;
	}

	public void setOnGoClickListener(View.OnClickListener clickListener) {
		// One listener serves every row; getView attaches it only to rows whose status is neither
		// 10 nor 20.
		this.clickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		myId = session.getSessionRepository().getUserId();
		View view = convertView;

		// A reused row arrives with the previous item's text, icons and visibilities; only what
		// the code below sets is changed for this item.
		if (view == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.channel_list_cell, parent, false);
		}

		ProPttChannel item = (ProPttChannel) items.get(position);

		TextView txtChannelName = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_channel_name);
		TextView btnGo = (Button) ViewHolderUtil.findCachedView(view, R.id.btn_go);
		View layGo = ViewHolderUtil.findCachedView(view, R.id.layout_go);
		ImageView imgSlot = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_slot);
		ImageView imgChannelType = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_channel_type);
		ImageView imgOwner = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_owner);
		ImageView imgUserCount = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_user_count);
		TextView txtWaitingTitle = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_waiting);
		TextView txtWaitingCount = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_waiting_count);
		TextView txtUserCount = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_user_count);
		TextView statusMessage = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_status_message);

		// Slot types 0 to 3 show a slot icon and -1 hides it; any other value leaves the slot view
		// as it was.
		switch (item.getSlotType()) {
			case 0:
				imgSlot.setVisibility(View.VISIBLE);
				imgSlot.setImageResource(R.drawable.icon_ch_a);
				break;

			case 1:
				imgSlot.setVisibility(View.VISIBLE);
				imgSlot.setImageResource(R.drawable.icon_ch_b);
				break;

			case 2:
				imgSlot.setVisibility(View.VISIBLE);
				imgSlot.setImageResource(R.drawable.icon_ch_c);
				break;

			case 3:
				imgSlot.setVisibility(View.VISIBLE);
				imgSlot.setImageResource(R.drawable.icon_ch_one);
				break;


			case -1:
				imgSlot.setVisibility(View.GONE);
				break;

			default: break;
		}

		// The channel type is dereferenced, so a null type throws NullPointerException; "G" and
		// unlisted codes leave the type icon unchanged.
		String channelType = item.getChannelType();
		if (channelType.equals("S"))
			imgChannelType.setImageResource(R.drawable.icon_demo);
		else if (channelType.equals("F"))
			imgChannelType.setImageResource(R.drawable.icon_free);
		else if (channelType.equals("P"))
			imgChannelType.setImageResource(R.drawable.icon_paid);
		else if (channelType.equals("1"))
			imgChannelType.setImageResource(R.drawable.icon_one);
		else if (channelType.equals("C")) {
			// 서버 종류 3: cloud 아이콘, 4: proptt 아이콘
			int serverCategory = session.getServerCategory();
			// Any other server category leaves the icon as it was.
			if (serverCategory == 3)
				imgChannelType.setImageResource(R.drawable.icon_cloud);
			else if (serverCategory == 4)
				imgChannelType.setImageResource(R.drawable.icon_proptt);
		} else if (channelType.equals("G")) {

		}

		// A null owner id counts as not owned, so that row shows no crown and no waiting count.
		if (item.getOwnerId() != null && item.getOwnerId().equals(myId)) {
			imgOwner.setVisibility(View.VISIBLE);

			imgUserCount.setVisibility(View.GONE);

			// The waiting count is the invitee count; for example, 2 invitees show "2" next to the
			// waiting title, and 0 hides both views.
			int waitingCount = item.getInvitees().size();

			if (waitingCount > 0) {
				txtWaitingTitle.setVisibility(View.VISIBLE);
				txtWaitingCount.setVisibility(View.VISIBLE);
				txtWaitingCount.setText("" + waitingCount);
			} else {
				txtWaitingTitle.setVisibility(View.GONE);
				txtWaitingTitle.setVisibility(View.GONE);
				txtWaitingCount.setVisibility(View.GONE);
			}
		} else {	// 내가 오너가 아닐 때
			imgOwner.setVisibility(View.GONE);
			txtWaitingTitle.setVisibility(View.GONE);
			txtWaitingCount.setVisibility(View.GONE);
		}

		// Status 10 and status 20 rows hide the button and all counts and show only a message, and
		// no click listener is attached to them here.
		if (item.getStatus() == 10) {
			layGo.setVisibility(View.GONE);
			txtWaitingTitle.setVisibility(View.GONE);
			imgUserCount.setVisibility(View.GONE);
			txtUserCount.setVisibility(View.GONE);
			txtWaitingCount.setVisibility(View.GONE);

			// 1:1채널 안내
			if(!channelType.equals("1")) {
				// For example, an owner named "Ops" gives "[Ops] " followed by the invited text.
				statusMessage.setText( "[" + item.getOwnerName() + "] "+ context.getString(R.string.InvitedToChannel) );
			} else {
				statusMessage.setText( "[1:1] "+ context.getString(R.string.InvitedToChannel) );
			}
		} else if(item.getStatus() == 20) {
			layGo.setVisibility(View.GONE);
			txtWaitingTitle.setVisibility(View.GONE);
			txtWaitingCount.setVisibility(View.GONE);
			imgUserCount.setVisibility(View.GONE);
			txtUserCount.setVisibility(View.GONE);
			statusMessage.setText(context.getString(R.string.RequestingSubscribe));
		} else {
			layGo.setVisibility(View.VISIBLE);

			if (item.getOwnerId() != null && item.getOwnerId().equals(myId))
				imgUserCount.setVisibility(View.GONE);
			else
				imgUserCount.setVisibility(View.VISIBLE);

			statusMessage.setText("");

			// In mode 3, disconnected channels that are not 1:1 use INVISIBLE, not GONE, so the
			// button's space stays in the row.
			if (mode == 3) {
				// 1:1 채널과 접속된 채널만 버튼 표시
				if(!item.getChannelType().equals("1") && !item.isConnected())
					layGo.setVisibility(View.INVISIBLE);
				else
					layGo.setVisibility(View.VISIBLE);
			} else {
				layGo.setVisibility(View.VISIBLE);
			}

			// A label found in the session's resource map under "R24" (here) or "R25" (join) takes
			// priority over the built-in string.
			if (item.isConnected()) {
				// 버튼 형식
				// R. GO->R24
				Map<String, String> resourceMap = session.getResourceMap();
				if (resourceMap != null && resourceMap.containsKey("R24")) {
					btnGo.setText(resourceMap.get("R24"));
				} else {
					btnGo.setText(R.string.GO);
				}

				// 유료채널 멤버표현 처리
				if (channelType.equals("S"))
					txtUserCount.setText(item.getAllowedChannels().size() + "");
				else
					txtUserCount.setText(item.getAllowedChannels().size() + " / " + item.getMembers().size() + "");
				// For example, 3 allowed channels and 5 members show "3 / 5", while an "S" channel
				// shows only "3".
				txtUserCount.setVisibility(View.VISIBLE);
			} else {
				// 버튼 형식
				// R. JOIN->R25
				Map<String, String> resourceMap = session.getResourceMap();
				if (resourceMap != null && resourceMap.containsKey("R25")) {
					btnGo.setText(resourceMap.get("R25"));
				} else {
					btnGo.setText(R.string.JOIN);
				}

				// 유료채널 멤버표현 처리
				if (channelType.equals("S") || item.getMembers().size() == 0)
					txtUserCount.setText("-");
				else
					txtUserCount.setText("- / " + item.getMembers().size());

				// Disconnected rows show "-" for "S" channels or empty member maps, and otherwise
				// show, for example, "- / 5".
				txtUserCount.setVisibility(View.VISIBLE);
			}

			// The shared listener reads this Integer tag back to find the clicked row.
			layGo.setTag(position);
			layGo.setOnClickListener(clickListener);
		}

		if(item.getChannelType().equals("1")) { // 1:1 채널 명칭표현
			// The owner id is dereferenced here without a null check, unlike the checks above.
			if (item.getOwnerId().equals(myId)) {
				boolean isMemberOK = false;

				// The display name is shown first and is kept if nothing below replaces it.
				txtChannelName.setText(item.getDisplayName());

				// Every subscriber sets isMemberOK; each one that has a contact overwrites the
				// name, so the last such subscriber in the list wins.
				for(String userId : item.getSubscribers()) {
					isMemberOK = true;
					// A subscriber id missing from getContactMap() leaves the display name.
					UserProfile contact = session.getContactMap().get(userId);
					if(contact != null) txtChannelName.setText(contact.getUserId());
				}

				// Only when there are no subscribers does the first member whose name differs from
				// myId supply the text, shown by its user id.
				if(!isMemberOK) {
					for(UserProfile up : item.getMembers().values()) {
						if(!up.getName().equals(myId)) {
							isMemberOK = true;
							txtChannelName.setText(up.getUserId());
							break;
						}
					}
				}

				if(!isMemberOK)
					txtChannelName.setText(item.getDisplayName());
			} else {
				// Rows the user does not own show the owner's name.
				txtChannelName.setText(item.getOwnerName());
			}
		} else {
			String channelCode = item.getChannelNo();

			if(item.getChannelType().equals("F") || item.getChannelType().equals("P")) {
				DLog.log(logTag, "code : "+channelCode);
				// For example, "1234567890" with display name "Ops" becomes "[123-4567-890] Ops";
				// a 7-character code ends with an empty tail, as in "123-4567-".
				if(channelCode.length() >= 7) {
					try {
						// 코드를 XXX-XXXX-나머지 형식으로 표시
						channelCode = channelCode.substring(0, 3) + "-" + channelCode.substring(3,7) + "-" + channelCode.substring(7);
						channelCode = "[" + channelCode + "] " + item.getDisplayName();
					} catch(Exception e) {
						channelCode = "[" + item.getChannelNo() + "] " + item.getDisplayName();
					}
				} else {
					channelCode = "[" + channelCode + "] " + item.getDisplayName();
				}

				txtChannelName.setText(channelCode);
			} else {
				// An "S" code such as "12345" becomes "[123-45] Name"; codes shorter than 3 are
				// bracketed unchanged.
				if(channelCode != null && item.getChannelType().equals("S")) {
					if(channelCode.length() >= 3) {
						channelCode = channelCode.substring(0, 3) + "-" + channelCode.substring(3);
						channelCode = "[" + channelCode + "] " + item.getDisplayName();
					} else {
						channelCode = "[" + channelCode + "] " + item.getDisplayName();
					}
				} else {
					channelCode = "[" + item.getChannelNo() + "] " + item.getDisplayName();
				}
				txtChannelName.setText(channelCode);
			}
		}

		// A focusable button inside a ListView row stops the row from getting item clicks, so the
		// button is made non-focusable on every bind.
		view.findViewById(R.id.btn_go).setFocusable(false);

		return view;
	}
}
