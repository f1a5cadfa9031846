/*
 * Lists every chat room in the inherited repository, newest activity first, and keeps the list
 * current through each room's events. onCreate sorts a snapshot of the rooms, subscribes to each
 * one and fills the adapter. Message, image, add and remove events rebuild a fresh sorted snapshot
 * and hand it to the adapter. onDestroy unsubscribes from every room still in the repository.
 */
package com.lorletra.proptt.wearable.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.ui.adapter.ChatRoomListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatListActivity extends RootActivity {
	private ListView listChatrooms;
	private ChatRoomListAdapter adapter;
	
	// newest first; rooms without an update time go last, ordered by name
	private static final Comparator<ProPTTChatRoom> dateComparator = new Comparator<ProPTTChatRoom>() {
		@Override
		public int compare(ProPTTChatRoom lhs, ProPTTChatRoom rhs) {
			Date lastDate = lhs.getLastUpdateTime();
			Date rhsDate = rhs.getLastUpdateTime();
			
			if(lastDate == null && rhsDate == null) {
				return lhs.getChatRoomName().compareTo(rhs.getChatRoomName());
			}
			
			int ret = 0;
			// A room without a time sorts after any room that has one.
			if(lastDate == null) {
				ret = 1;
			} else {
				if(rhsDate == null) {
					ret = -1;
				} else {
					// The swapped arguments give descending order. With lhs at 10:00 and rhs at
					// 09:00 the result is negative, so lhs, the newer room, comes first.
					ret = rhsDate.compareTo(lastDate);
				}
			}
			return ret;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		
		listChatrooms = (ListView) findViewById(R.id.list_chatrooms);
		LinearLayout chatTextLayout = (LinearLayout) findViewById(R.id.chat_text_layout);
		
		adapter = new ChatRoomListAdapter(this);
		listChatrooms.setAdapter(adapter);
		
		// Sorting works on a copy, so the repository's map is not reordered.
		List<ProPTTChatRoom> room = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());
		Collections.sort(room, dateComparator);
		
		// Each listed room gets this activity as a listener so its later events refresh the list.
		for(ProPTTChatRoom r : room) {
			r.getEvents().add(this);
		}
		
		adapter.setData(room);
		
		if(room.size() == 0) {
			chatTextLayout.setVisibility(View.VISIBLE);
		} else {
			chatTextLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		Collection<ProPTTChatRoom> collection = repository.getChatRooms().values();
		// Unsubscribes from the rooms present now; rooms removed earlier were already unsubscribed
		// in onChatRoomRemoved.
		for(ProPTTChatRoom r : collection) {
			r.getEvents().remove(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onMessageReceived(ProPTTChatRoom chatRoom, String sender,
			String messageID, String text) {
		
		// A new message can change the order, so on the UI thread the whole list is re-read from
		// the repository and re-sorted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ProPTTChatRoom> chatrooms = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());
				
				Collections.sort(chatrooms,dateComparator);
				if(adapter != null){
					adapter.setData(chatrooms);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onImageReceived(ProPTTChatRoom chatRoom, String sender,
			String messageID, Asset asset) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ProPTTChatRoom> chatrooms = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());
				
				Collections.sort(chatrooms,dateComparator);
				if(adapter != null){
					adapter.setData(chatrooms);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onAllMessageDeleted(ProPTTChatRoom chatRoom) {
		// Only notifies the adapter; the current order is kept.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onProfileImageReceived(Bitmap image) {
		
	}
	
	@Override
	public void onProfileUpdate(String id, String index) {
		
	}

	@Override
	public void onChatRoomAdded(ProPTTChatRoom chatroom) {
		// The new room is subscribed before the list is rebuilt, so its later events also refresh
		// this screen. A null room still triggers the rebuild.
		if(chatroom != null) {
			chatroom.getEvents().add(this);
		}
		ArrayList<ProPTTChatRoom> rooms = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());
		Collections.sort(rooms, dateComparator);
		
		if(adapter != null) {
			adapter.setData(rooms);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChatRoomRemoved(ProPTTChatRoom chatroom) {
		// The removed room is unsubscribed, then the list is rebuilt from the rooms the repository
		// still holds.
		if(chatroom != null) {
			chatroom.getEvents().remove(this);
		}
		
		ArrayList<ProPTTChatRoom> rooms = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());
		Collections.sort(rooms, dateComparator);
		
		if(adapter != null) {
			adapter.setData(rooms);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDisconnected(int reason) {
		startActivity(new Intent(this,MainActivity.class));
	}
	
}
