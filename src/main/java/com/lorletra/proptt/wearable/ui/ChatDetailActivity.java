/*
 * Shows one chat room, picked by the "chatRoomID" intent extra, as a message list and lets the
 * user reply from the watch. Once the stub's layout inflates, setupUI looks the room up in the
 * inherited repository. It then subscribes this activity to the room's events, reloads its latest
 * messages and marks the room as being read; onDestroy undoes the subscription and the reading
 * flag. Message, image and deletion events are posted to the UI thread and refresh the adapter.
 * Replies go out through the wearable remote-input screen and come back in onActivityResult, which
 * forwards the text to the room.
 */
package com.lorletra.proptt.wearable.ui;

import android.app.FragmentTransaction;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.ui.adapter.ChatCursorAdapter;
import com.lorletra.proptt.wearable.ui.fragments.ImageDetailFragment;
import com.lorletra.proptt.wearable.util.DLog;

public class ChatDetailActivity extends RootActivity {
    private static final int KEY_REPLY_TEXT = 0;
    private ListView listChat;
    private TextView channelText;
    
    private ProPTTChatRoom chatRoom = null;
	
	private RelativeLayout layout_chat_list;
	private RelativeLayout layout_progress;
	
	private static final String EXTRA_VOICE_REPLY = "com.lorletra.proptt.EXTRA_VOICE_REPLY";
	private ChatCursorAdapter adapter;
	
	/**
	 * Single fragment instance reused for every image; show and hide add and remove this same
	 * object.
	 */
	private ImageDetailFragment imageDetailFragment 	= new ImageDetailFragment();
	private LinearLayout chatTextLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_main);	

		// Views exist only after WatchViewStub inflates its layout, so every lookup and setupUI
		// run inside this callback rather than in onCreate.
		WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub3);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				listChat = (ListView) stub.findViewById(R.id.list_chat);
				channelText = (TextView) stub.findViewById(R.id.text_current_channel_name);
				
				layout_chat_list = (RelativeLayout) stub.findViewById(R.id.layout_chat_list);
				layout_progress = (RelativeLayout) stub.findViewById(R.id.layout_progress);
				
				setupUI();
			}
		});
	}

	private void setupUI() {
		String chatRoomID = null;
		// Looked up on the activity, not the stub. Both branches below and
		// updateListViewForChannel set its visibility.
		chatTextLayout = (LinearLayout) findViewById(R.id.chat_text_layout);
		
		Intent intent = getIntent();
		chatRoomID = intent.getStringExtra("chatRoomID");
		
		chatRoom = repository.getChatRooms().get(chatRoomID);
		
		DLog.log(TAG, "chatRoom : " + chatRoom + " chatRoomID : " + chatRoomID);

		if (chatRoom != null) {
			// Subscribing here is paired with unsubscribing in onDestroy, as readingChat(true) is
			// paired with readingChat(false) there.
			chatRoom.getEvents().add(this);
			DLog.log(TAG, "chatRoom.getMessages().size() : " + chatRoom.getMessages().size());
			
			chatRoom.getMessages().clear();
			chatRoom.reloadLatestChat(10);
			chatRoom.readingChat(true);
		} else {
			// No room was found. This hides the text layout, but updateListViewForChannel below
			// shows it again and hides the progress view.
			chatTextLayout.setVisibility(View.GONE);
		}
		
		updateListViewForChannel();
		
		layout_chat_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoChannelList();
			}
		});

		findViewById(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reply();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (chatRoom != null) {
			chatRoom.getEvents().remove(this);
			chatRoom.readingChat(false);
		}
	}
	
	/**
	 * Shows the empty-chat text only when the room has no messages. Creates the adapter on the
	 * first call and only notifies it after that.
	 */
	public void updateListViewForChannel() {
		if (chatRoom != null) {
			channelText.setText(chatRoom.getChatRoomName());
			if (chatRoom.getMessages().size() == 0) {
				chatTextLayout.setVisibility(View.VISIBLE);
			} else {
				chatTextLayout.setVisibility(View.GONE);
			}
			
			if(adapter == null) {
				adapter = new ChatCursorAdapter(ChatDetailActivity.this, chatRoom);
				listChat.setAdapter(adapter);

				adapter.setOnImageClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DLog.log(TAG,"setOnImageClick");
						// The adapter is expected to put the image's Bitmap in the clicked view's
						// tag, since the tag is cast to Bitmap.
						Bitmap bitmap = (Bitmap) v.getTag();

						showImageDetailFragment(bitmap);
					}
				});
				
				// Scrolls to the newest message once, when the list is first built; with 10
				// messages this selects position 9.
				if (chatRoom.getMessages().size() > 0) {
					listChat.setSelection(chatRoom.getMessages().size()-1);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			chatTextLayout.setVisibility(View.VISIBLE);
			layout_progress.setVisibility(View.GONE);
		}
	}
	
	private void gotoChannelList() {
		startActivity(new Intent(this,ChatListActivity.class));		
		finish();
	}
	
	private void reply() {
		String appName = repository.getAppName();
        String replyLabel = appName;
        RemoteInput[] remoteInputs = new RemoteInput[] { new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                .setLabel(replyLabel).setChoices(loadReplyChoices(this)).build() };

        // The action and extra names are the wearable support library's remote-input strings. The
        // result is keyed by EXTRA_VOICE_REPLY, the same key onActivityResult reads back.
        Intent replyIntent = new Intent("android.support.wearable.input.action.REMOTE_INPUT");
        replyIntent.putExtra("android.support.wearable.input.extra.REMOTE_INPUTS", remoteInputs);
		
		startActivityForResult(replyIntent, KEY_REPLY_TEXT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.log(TAG,"onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + data);
		// requestCode and resultCode are only logged. Any returned intent carrying remote-input
		// results counts as a reply, which is sent only when a room is open and text is present.
		if (null != data) {
			Bundle results = RemoteInput.getResultsFromIntent(data);
			if (results != null) {
				CharSequence replyText = results.getCharSequence(EXTRA_VOICE_REPLY);
				DLog.log(TAG,"result : " + replyText);
				if (chatRoom != null && replyText != null) {
					chatRoom.reply(replyText.toString());
				}	
			}
		}
	}
	
	/**
	 * Choices appear in this order and are read from string resources, so they follow the device
	 * locale.
	 */
	private static final CharSequence[] loadReplyChoices(Context currentContext) {
		return new CharSequence[] {currentContext.getString(R.string.Yes), 
								   currentContext.getString(R.string.No), 
								   currentContext.getString(R.string.Roger), 
								   currentContext.getString(R.string.Clear), 
								   currentContext.getString(R.string.BusyRightNow)};
	}

	@Override
	public void onMessageReceived(final ProPTTChatRoom room, String sender,
			String messageID, String text) {
		// Posted to the UI thread because it changes views; before setupUI the adapter is null and
		// the event is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adapter != null) {
					if(room.getMessages().size() == 0) {
						chatTextLayout.setVisibility(View.VISIBLE);
					} else {
						chatTextLayout.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onImageReceived(final ProPTTChatRoom room, String sender,
			String messageID, Asset asset) {
		// Same refresh as onMessageReceived; the Asset argument is not used here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adapter != null) {
					if(room.getMessages().size() == 0) {
						chatTextLayout.setVisibility(View.VISIBLE);
					} else {
						chatTextLayout.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onAllMessageDeleted(ProPTTChatRoom chatRoom) {
		// Posted to the UI thread; before setupUI the adapter may still be null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void showImageDetailFragment(Bitmap bitmap) {
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Replaces the root layout's content with the fragment. commitAllowingStateLoss lets the
		// commit go ahead even after the activity state was saved.
		ft.replace(R.id.layout_root_chat_main, imageDetailFragment);
		imageDetailFragment.setOnCloseClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDetailFragment();
			}
		});
		imageDetailFragment.setBitmap(bitmap);
		ft.commitAllowingStateLoss();
	}
	
	private void hideDetailFragment() {
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(imageDetailFragment);
		
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onProfileUpdate(String id, String index) {
		
	}
	
	@Override
	public void onProfileImageReceived(Bitmap image) {
		
	}

	/**
	 * The progress view is hidden once the room's availability is known, whichever way it went.
	 */
	@Override
	public void onChatRoomAvailable() {
		changeReplyButtonState();
		layout_progress.setVisibility(View.GONE);
	}

	@Override
	public void onChatRoomUnAvailable() {
		changeReplyButtonState();
		layout_progress.setVisibility(View.GONE);
	}
	
	private void changeReplyButtonState() {
	}

	/**
	 * Opens the main screen without finishing this activity.
	 */
	@Override
	public void onDisconnected(int reason) {
		startActivity(new Intent(this,MainActivity.class));
	}
	
	@Override
	public void onChatRoomRemoved(ProPTTChatRoom chatRoom) {
		// Finishes only when the removed room has the same ID as the one shown.
		if(this.chatRoom != null && chatRoom != null) {
			if(this.chatRoom.getChatRoomID().equals(chatRoom.getChatRoomID())) {
				finish();
			}
		}
	}
}
