/*
 * Runs the chat screen as a two-page pager: page 0 lists every group channel and one-to-one room,
 * and page 1 shows one open conversation with text input, attachments and voice input. The open
 * conversation is held in either `channel` or `chatRoom`, and sends, refreshes and deletes check
 * `channel` first and fall back to `chatRoom`; showChatRoomList(true) clears both and detaches
 * their listeners. Channel, member, presence and message callbacks post work to the UI thread with
 * runOnUiThread, where they redraw the open conversation, the unread badge and the sorted list.
 * Attachments go out through startActivityForResult (camera 1001, album 2000, location 1, files
 * 100 and 101), and onActivityResult stores each locally before sending it. The `ready` flag is
 * set once the conversation page is built, and the refresh methods do nothing before that.
 */
package com.lorletra.proptt.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.libraries.places.api.model.Place;
import com.lorletra.proptt.R;
import com.lorletra.proptt.multipleimageselect.activities.AlbumSelectActivity;
import com.lorletra.proptt.multipleimageselect.models.Image;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;

import app.adapter.ChatAdapter;
import app.adapter.ChatListAdapter;
import app.data.ChatDatabase2;
import app.device.MediaScanner;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.FileTransfer;
import app.model.VideoChannelController;
import app.model2.ChatMessage;
import app.model2.ConversationState;
import app.model2.UserProfile;
import app.util2.FlowManager;
import app.util2.LocationCallback;
import app.util2.MediaUtil;

import picker.FilePicker;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Is registered as the message listener of the open channel (setMessageListener) and of one-to-one
 * rooms (setListener); these registrations are removed again when the list page is shown, on a new
 * intent and in onDestroy, so events from a conversation that is no longer shown stop arriving.
 */
public class ChatActivity extends RootActivity implements ProPttChannel.MessageListener {

	/**
	 * The attachment menu (camera, album, location, file) and the voice panel below it; the add,
	 * voice, close and input-touch handlers hide one whenever they show the other.
	 */
	private LinearLayout slidingLayout;
	private RelativeLayout slidingVoiceLayout;

	private LinearLayout cameraLayout;
	private LinearLayout albumLayout;
	private LinearLayout locationLayout;
	private LinearLayout fileLayout;

	private ImageView addButton;

	private ImageView cameraIcon;
	private ImageView albumIcon;
	private ImageView galleryIcon;
	private ImageView voiceIcon;
	private ImageView voiceCloseIcon;
	private ImageView voiceImage;

	/**
	 * Mirror the visibility of slidingLayout and slidingVoiceLayout; the click and touch handlers
	 * update them with each show or hide, and onStart reads them to drop input focus while a panel
	 * is open.
	 */
	private boolean addMenuOpen = false;
	private boolean voiceActive = false;

	ImageButton exitButton, trashButton;

	private TextView channelNameText;
	private ListView chatList;
	private Button sendButton;
	private EditText inputText;

	private SpeechRecognizer speechRecognizer;

	private String accountName, serverAddress;
	private CameraSurfaceView cameraPreview;

	private Uri imageUri;
	
	/**
	 * Target file of the current camera capture; launchCamera deletes the previous one before
	 * making a new path, and onActivityResult and onDestroy delete it once it is read or no longer
	 * needed.
	 */
	private File cameraFile = null;
	private String imagePath;
	private Bitmap cameraBitmap = null;
	
	/**
	 * images holds the raw picker result for request 2000; imageQueue holds the path strings taken
	 * from it and is drained by sendQueuedPictures.
	 */
	ArrayList images;
	Queue imageQueue;

	private ProgressBar progressBar;
	private RelativeLayout progressLayout;

	public ChatAdapter chatAdapter;

	/**
	 * sendType is handed unchanged to every photo callback as its type; nothing in this class
	 * assigns it after its initializer.
	 */
	private int sendType = 0;
	private int defaultType = 1;
	
	/**
	 * Set to this in onCreate; the inner adapters, listeners and callbacks use it as the Context
	 * for toasts and as the listener object they register.
	 */
	private ChatActivity chatActivity;

	private ChatPagerAdapter pagerAdapter;

	private FreezableViewPager pager;

	/**
	 * Orders list entries newest first by their last event or message date; entries without a date
	 * sort to the end. Example: A dated 10:00 and B dated 09:00 gives dateB.compareTo(dateA) < 0,
	 * so A comes first; if A has no date, 1 is returned and A goes after B.
	 */
	private static final Comparator byDateDesc = new Comparator() {
		@Override
		public int compare(Object a, Object b) {
			Date dateA = null, dateB = null;
			if (a instanceof ProPttChannel) dateA = ((ProPttChannel) a).getLastEventDate();
			else if (a instanceof OneToOneChat) dateA = ((OneToOneChat) a).getLastMessageDate();
			if (b instanceof ProPttChannel) dateB = ((ProPttChannel) b).getLastEventDate();
			else if (b instanceof OneToOneChat) dateB = ((OneToOneChat) b).getLastMessageDate();
			// Any object that is neither a ProPttChannel nor a OneToOneChat also reaches this
			// point with a null date and so sorts with the undated entries.
			if (dateA == null && dateB == null) return 0;
			else if (dateA == null) return 1;
			else if (dateB == null) return -1;
			else return dateB.compareTo(dateA);
		}
	};

	/**
	 * The open group or type-"1" channel; a type-"1" channel can carry its one-to-one room as its
	 * remote channel, and the adapter then shows that room.
	 */
	ProPttChannel channel = null;

	/**
	 * The open one-to-one room when no channel stands for it; initViews clears this field when a
	 * matching type-"1" channel is found.
	 */
	OneToOneChat chatRoom = null;

	private TextView badgeCountText;

	private TextView listText;

	private ChatListAdapter chatRoomListAdapter = null;

	private RelativeLayout backLayout;

	private ListView chatRoomList;

	/**
	 * True while page 0 (the conversation list) is the shown page; showChatRoomList sets it.
	 */
	private boolean listVisible = false;

	/**
	 * Turned on by createMainView once the conversation views exist; refreshChannelView and
	 * refreshChatRoomView return at once while it is false.
	 */
	private boolean ready = false;

	/**
	 * -1 marks an unread count that has not been computed yet; refreshUnreadBadge resets it and
	 * fills it in on the UI thread.
	 */
	private int unreadCount = -1;

	/**
	 * Created on the main thread, so it handles messages there; callers post message 0 with a 500
	 * ms delay so the chat adapter is notified once more after the immediate refresh.
	 */
	protected Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// Features stay disabled while the user level is 0
	private void setLocationEnabled(boolean enabled) {
		try {
			// A user level of 0 overrides the caller, so the location entry stays dimmed and
			// disabled whatever the send preference says.
			if (RootActivity.prefs.getSessionRepository().getUserLevel() == 0) enabled = false;
			if(enabled)
				locationLayout.setAlpha(1.0f);
			else
				locationLayout.setAlpha(0.1f);
			// Disabling the layout keeps its click listener from firing; the alpha change alone
			// would only dim it.
			locationLayout.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Album and camera share one switch: both are driven by the picture-send preference and both
	 * stay off at user level 0.
	 */
	private void setAlbumCameraEnabled(boolean enabled) {
		try {
			if (RootActivity.prefs.getSessionRepository().getUserLevel() == 0) enabled = false;
			if(enabled) {
				albumLayout.setAlpha(1.0f);
				cameraLayout.setAlpha(1.0f);
			}
			else{
				albumLayout.setAlpha(0.1f);
				cameraLayout.setAlpha(0.1f);}
			albumLayout.setEnabled(enabled);
			cameraLayout.setEnabled(enabled);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Enables the send button only when the input has text, the caller allows it, and the chat
	 * permission is null or "1". Example: permission "0", text "hi", enabled true gives a disabled
	 * button; permission null, text "" gives a disabled button as well.
	 */
	private void setSendEnabled(boolean enabled){
		try {
			if(inputText.getText().toString().length() == 0) enabled = false;
			if(RootActivity.pttManager.getChatPermission() != null && !RootActivity.pttManager.getChatPermission().equals("1")) {
				sendButton.setEnabled(false);
			} else
			{
				sendButton.setEnabled(enabled);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reverse-geocodes a coordinate to the first line of the first address found; returns "" when
	 * the geocoder finds nothing or throws, so callers always get a non-null string.
	 */
	public static String getAddressFromLocation(Context context, double lat, double lng)
	{
		String ret = "";
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = null;
			try {
				// Asks for at most one result; Geocoder.getFromLocation blocks the calling thread
				// while it looks the address up.
				addresses = geocoder.getFromLocation(lat, lng, 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					ret = address.getAddressLine(0).toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Stores the already sent text as a local outgoing record in the open channel or room, then
	 * redraws that conversation and the list; the network send happens before this call in the
	 * send button handler.
	 */
	private void sendTextMessage(String senderName, String serverAddress, String text)
	{
		try {
			if (channel != null) {
				channel.saveChatMessage(2, 1, senderName, serverAddress, text, null);
				refreshChannelView();
			} else if (chatRoom != null) {
				chatRoom.addSimpleMessage(2, 1, senderName, serverAddress, text, null);
				refreshChatRoomView();
			}
			refreshChatList();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same as sendTextMessage but also stores `extra`; the location result passes
	 * "address/latitude|longitude" here.
	 */
	private void sendLocationMessage(String senderName, String serverAddress, String text, String extra)
	{
		try {
			if (channel != null) {
				channel.saveChatMessage(2, 1, senderName, serverAddress, text, extra);
				refreshChannelView();
			} else if (chatRoom != null) {
				chatRoom.addSimpleMessage(2, 1, senderName, serverAddress, text, extra);
				refreshChatRoomView();
			}
			refreshChatList();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Recounts unread chat rows and shows the count on the badge, or the list label when there are
	 * none. The started thread only posts the work; the query and the view updates both run on the
	 * UI thread. Example: 3 unread rows show badge "3" and hide the label; 0 rows hide the badge
	 * and show the label.
	 */
	private void refreshUnreadBadge() {
		unreadCount = -1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// unreadCount is reset to -1 on each call, so the query and badge update
						// run only while it is negative.
						if (unreadCount >= 0) return;
						// Counts rows of table chat for the session account and server address
						// whose KEY_READ column is 0.
						String sql = String.format(Locale.ENGLISH,"SELECT count(*) FROM %s WHERE %s ='%s' AND %s = '%s' AND %s = '%s'", "chat", "KEY_ACCOUNT", RootActivity.prefs.getSessionRepository().getAccount(), "KEY_SERVER_ADDRESS", RootActivity.prefs.getServerAddress(), "KEY_READ", 0);
						Cursor c = ChatDatabase2.getInstance(getApplicationContext()).rawQuery4(sql);
						int cnt = 0;
						if (c.moveToFirst())
						{
							cnt = c.getInt(0);
						}
						// The cursor is closed before the count is used, so an empty result leaves
						// cnt at 0.
						c.close();
						unreadCount = cnt;
						if (unreadCount > 0) {
							badgeCountText.setVisibility(View.VISIBLE);
							badgeCountText.setText(""+unreadCount);
							listText.setVisibility(View.INVISIBLE);
						} else {
							badgeCountText.setVisibility(View.INVISIBLE);
							badgeCountText.setText("");
							listText.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds the whole list with buildChatList, sorts it newest first and hands it to the list
	 * adapter; the item order the user sees always comes from byDateDesc, not from the build
	 * order.
	 */
	private void refreshChatList()
	{
		new Thread( new Runnable() {
			@Override public void run() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						try {
							List list = buildChatList();
							Collections.sort(list, byDateDesc);
							chatRoomListAdapter.setItems(list);
							chatRoomListAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Builds the list in three passes: channels whose ids getChannelIdsForChat returns, then every
	 * other known channel, then every one-to-one room not already added. In the first pass a
	 * type-"1" channel is replaced by its remote room, or, without one, by the stored room under
	 * its secondary channel id; ids with no channel in prefs are skipped.
	 */
	private List buildChatList() {
		List<Integer> ids = ProPttChannel.getChannelIdsForChat(this);
		List<Object> list = new ArrayList<>();
		for (Integer id : ids) {
			Object item = RootActivity.prefs.getChannels().get(id);
			if (item == null) continue;
			if (((ProPttChannel)item).getChannelType().equals("1")) {
				OneToOneChat someChatRoom = ((ProPttChannel)item).getRemoteChannel();
				if (someChatRoom != null) {
					list.add(someChatRoom);
					continue;
				} else {
					item = RootActivity.prefs.getOneToOneChats().get(((ProPttChannel)item).getSecondaryChannelId());
				}
			}
			list.add(item);
		}
		// A type-"1" channel whose id is not in the chat id list is added here as the channel
		// itself, not as its room.
		HashSet<Integer> idset = new HashSet<>(ids);
		SparseArray<ProPttChannel> allChannels = RootActivity.prefs.getChannels();
		for (int i=0; i < allChannels.size(); i++) {
			ProPttChannel ch = allChannels.valueAt(i);
			if (!idset.contains(ch.getChannelId())) list.add(ch);
		}
		Collection<OneToOneChat> others = RootActivity.prefs.getOneToOneChats().values();
		for (OneToOneChat ch : others) {
			// contains uses equals, so a room already added in the first pass through its channel
			// is not listed twice.
			if (!list.contains(ch)) list.add(ch);
		}
		return list;
	}

	/**
	 * Resolves which conversation to open from the intent, sets up the pager and picks the
	 * starting page. A "chatRoomID" without a stored room creates one from the contact map; an
	 * existing room that matches the other user of a type-"1" channel is attached to that channel
	 * as its remote channel, and chatRoom is cleared so the channel is used instead.
	 */
	private void initViews()
	{
		// The result is RESULT_OK from the start, so the calling screen gets OK however this
		// screen is closed.
		this.setResult(RESULT_OK);
		((TextView)findViewById(R.id.action_bar_title)).setText(getString(R.string.ChatTitle));
		pager = (FreezableViewPager)findViewById(R.id.pager_chat);
		pager.disableSwipe();
		backLayout = (RelativeLayout)findViewById(R.id.layout_back);
		badgeCountText = (TextView)findViewById(R.id.text_badge_count);
		listText = (TextView)findViewById(R.id.text_list);
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				showChatRoomList(true);
			}});
		// accountName and serverAddress are read once here and passed into every local record this
		// screen stores.
		accountName = RootActivity.prefs.getSessionRepository().getUserId();
		serverAddress = RootActivity.prefs.getSessionRepository().getName();
		try {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// A missing extra gives -1, and a SparseArray get with an absent key returns null, so
		// channel stays null.
		int channelID = getIntent().getIntExtra("channelID", -1);
		channel = RootActivity.prefs.getChannels().get(channelID);
		String userId = getIntent().getStringExtra("chatRoomID");
		chatRoom = RootActivity.prefs.getOneToOneChats().get(userId);
		DLog.log(logTag, "setupUI chatRoom : " + chatRoom);
		if (chatRoom == null) {
			UserProfile info = RootActivity.prefs.getContactMap().get(userId);
			DLog.log(logTag, "setupUI userInfo : " + info);
			if (info != null) {
				chatRoom = new OneToOneChat(getApplicationContext(), userId, info.getUserId());
				RootActivity.prefs.getOneToOneChats().put(userId, chatRoom);
				DLog.log(logTag, "setupUI userInfo chatRoom : " + chatRoom);
			}
		} else {
			// Check for existing ProPttChannel
			List<ProPttChannel> chList = RootActivity.prefs.getChannelList();
			for (int i = 0; i < chList.size(); i++) {
				ProPttChannel ch = chList.get(i);
				if (ch.getChannelType().equals("1")) {
					if (chatRoom.getUserId().equals(ch.findOtherUserId())) {
						// Backreference chatRoom from ProPttChannel
						channel = ch;
						ch.setRemoteChannel(chatRoom);
						chatRoom = null;
						break;
					}
				}
			}
		}
		// The adapter must be set before showChatRoomList, which moves the pager with
		// setCurrentItem.
		pagerAdapter = new ChatPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		// Neither a channel nor a room resolved, so the conversation list is shown first.
		if (channel == null && chatRoom == null)
		{
			showChatRoomList(true);
		}
		else if (channel != null && channel.getChannelType().equals("1")) {
			// Backreference chatRoom in ProPttChannel
			OneToOneChat someChatRoom = RootActivity.prefs.getOneToOneChats().get(channel.findOtherUserId());
			channel.setRemoteChannel(someChatRoom);
			chatRoom = null;
			showChatRoomList(false);
		} else
		{
			showChatRoomList(false);
		}
		
		// The "sharePicture" extra opens the camera straight away, and the capture is sent to the
		// conversation chosen above.
		if(getIntent().getBooleanExtra("sharePicture", false))
			launchCamera();
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override public void onPageScrolled(int i, float v, int i1) {
			}

			@Override public void onPageSelected(int i) {
			}

			@Override public void onPageScrollStateChanged(int i) {
			}
		});

		// Requests media read access on API 33+, or storage write access on API 23 to 32, under
		// code 6099; onRequestPermissionsResult takes no further action for that code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
				!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_MEDIA_IMAGES},
						6099);
				}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						6099);
			}
		}
	}

	/**
	 * Switches pages. Showing the list (page 0) detaches this activity from the open channel, its
	 * remote room and the open room, discards the room's pending items, clears both fields and the
	 * prefs selections, and hides the keyboard. Showing the conversation (page 1) marks the view
	 * as scrolled to the bottom.
	 */
	private void showChatRoomList(boolean show)
	{
		try {
			listVisible = show;
			if (show) {
				backLayout.setVisibility(View.INVISIBLE);
				pager.setCurrentItem(0);
				if (channel != null) {
					if (channel.getRemoteChannel() != null) channel.getRemoteChannel().setListener(null);
					channel.setMessageListener(null);
				}
				if (chatRoom != null) {
					chatRoom.setListener(null);
					chatRoom.discardPending();
				}
				channel = null;
				chatRoom = null;
				RootActivity.prefs.setSelectedChannel(null);
				RootActivity.prefs.setOneToOneChat(null);
				RootActivity.prefs.setScrolledToBottom(false);
				// inputText is null until the conversation page has been built, so the keyboard is
				// hidden only once that view exists.
				if (inputText != null) ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);
			} else {
				backLayout.setVisibility(View.VISIBLE);
				pager.setCurrentItem(1);
				RootActivity.prefs.setScrolledToBottom(true);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Shows the channel name and refreshes the conversation; called after the main page is built
	 * and after the history is cleared.
	 */
	private void setChannelTitle(ProPttChannel channel)
	{
		try {
			channelNameText.setText(channel.getDisplayName());
			refreshChannelView();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Refreshes the room held in the chatRoom field through refreshChatRoomView and jumps to the
	 * last item when the adapter has any.
	 */
	private void openChatRoom(OneToOneChat chatRoom)
	{
		try {
			refreshChatRoomView();
			if (chatAdapter != null && chatAdapter.getCount() > 0)
				chatList.setSelection(chatAdapter.getCount() - 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Names the capture after the current millisecond, so a time of 1234567 ms gives
	 * "1234567.jpg". On API 30+ the file goes in the app's external cache directory; before that
	 * it goes in a folder named after app_simple_name under the external storage root.
	 */
	private File createCameraFile()
	{
		String timeString = String.valueOf(System.currentTimeMillis());
		String fileName = timeString+".jpg";
		File file;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			file = new File(getExternalCacheDir().getAbsolutePath(), fileName);
		} else {
			File mediaStorageDir = Environment.getExternalStorageDirectory();
			String path = mediaStorageDir + "/" + getString(R.string.app_simple_name) + "/";
			file = new File(path, fileName);
		}
		return file;
	}

	/**
	 * File sending follows the same rule as the other attachment switches: dimmed, disabled, and
	 * forced off at user level 0.
	 */
	private void setFileEnabled(boolean enabled) {
		try {
			if (RootActivity.prefs.getSessionRepository().getUserLevel() == 0) enabled = false;
			if(enabled)
				fileLayout.setAlpha(1.0f);
			else
				fileLayout.setAlpha(0.1f);
			fileLayout.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audio chunks only change transfer state that the adapter draws, so a redraw on the UI thread
	 * is all that is needed.
	 */
	@Override public void onAudioData(FileTransfer data, byte[] array, long totalSize, long totalBytesRead)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if(chatAdapter != null)
					chatAdapter.notifyDataSetChanged();
			}});
	}
	@Override public void onVideoStreamStarted(VideoChannelController sender, String senderID, int kind, int value)
	{
			super.onVideoStreamStarted(sender, senderID, kind, value);
	}


	/**
	 * Formats a coordinate with three decimals plus a hemisphere letter, keeping the sign.
	 * Example: 37.56651, -122.4194 gives "37.567N -122.419W". String.format without a Locale uses
	 * the default locale, so the decimal separator follows the device. Returns null if formatting
	 * throws.
	 */
	public Spanned formatLocation(double latitude, double longitude){
		Spanned toSend = null;
		try {
			String temString = null;
			String latitudeStr = String.format("%.3f", latitude);
			String longitudeStr = String.format("%.3f", longitude);
			if (latitude < 0.0f) {
				latitudeStr += "S ";
			} else {
				latitudeStr += "N ";
			}

			if (longitude < 0.0f) {
				longitudeStr += "W";
			} else {
				longitudeStr += "E";
			}
			temString = latitudeStr + longitudeStr;
			toSend = (Html.fromHtml(temString));
		}catch(Exception e){
			e.getStackTrace();
		}
		return toSend;
	}
	
	/**
	 * Any channel data, not just data for the open channel, redraws the open conversation, the
	 * badge and the list, followed by a delayed adapter redraw.
	 */
	@Override public void onChannelData(ProPttChannel data, String senderID, String senderName, byte[] array, int flags)
	{
		super.onChannelData(data, senderID, senderName, array, flags);
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				refreshChannelView();
				refreshUnreadBadge();
				refreshChatList();
				refreshHandler.sendEmptyMessageDelayed(0, 500);
			}});

	}
	/**
	 * Only redraws when the event is for the open channel; matching is by channel id, not by
	 * object identity.
	 */
	@Override public void onChannelUserEvent(ProPttChannel channel, int kind, String id, int value)
	{
		super.onChannelUserEvent(channel, kind, id, value);
		if (this.channel != null && this.channel.getChannelId() == channel.getChannelId()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshChannelView();
				}
			});
		}
	}

	/**
	 * Starts the network send of an already stored photo record; pair.first must be the record id
	 * as a Long. The callback matching the conversation type saves the outcome and updates the
	 * row. Nothing is sent when neither a channel nor a room is open.
	 */
	public void sendPhoto(String filePath, Bitmap bitmap, int sendType, String serverAddress, Pair pair)
	{
		if (channel != null) {
			channel.sendPhoto(bitmap, (Long)pair.first, filePath, new ChannelPhotoCallback(sendType, pair));
		} else if (chatRoom != null) {
			chatRoom.sendPhoto(bitmap, (Long)pair.first, filePath, new ChatRoomPhotoCallback(sendType, pair));
		}
	}

	/**
	 * Sends every picture of imageQueue, which onActivityResult fills for request 2000.
	 */
	public void sendQueuedPictures()
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				// The whole queue is drained in one pass on the UI thread; each picture is cached,
				// stored as a record, sent and drawn before the next is polled.
				try {

					while (imageQueue.peek() != null)
					{
						// Pictures that fail to decode are dropped with no record and no message.
						String path = (String)imageQueue.poll();
						Bitmap bitmap = MediaUtil.decodeBitmapWithOrientation(path);
						if (bitmap != null) {
							// The millisecond timestamp names both the saved copy and its storage
							// path.
							// (with the count still queued: the pictures picked together go in the same millisecond)
							String timeStamp = System.currentTimeMillis() + "_" + imageQueue.size() + ".jpg";
							if (channel != null) {
								String uri = RootActivity.prefs.getPicturePath(timeStamp, Integer.toString(channel.getChannelId()));
								DLog.log(logTag, "sendPicture uri : " + uri);
								int size = RootActivity.prefs.cachePicture(timeStamp, bitmap, false, Integer.toString(channel.getChannelId()));
								// The returned pair carries the record id that sendPhoto and the
								// callback use to find this record again.
								Pair pair = channel.saveChatRecord(9, 1, accountName, serverAddress, "", null, uri, size, 0);
								sendPhoto(uri, bitmap, sendType, serverAddress, pair);
								refreshChannelView();
							} else if (chatRoom != null) {
								String uri = RootActivity.prefs.getPicturePath(timeStamp, chatRoom.getUserId());
								DLog.log(logTag, "sendPicture uri : " + uri);
								int size = RootActivity.prefs.cachePicture(timeStamp, bitmap, false, chatRoom.getUserId());
								Pair pair = chatRoom.addMessage(9, 1, accountName, serverAddress, "", null, uri, size, 0);
								sendPhoto(uri, bitmap, sendType, serverAddress, pair);
								refreshChatRoomView();
							}
							refreshHandler.sendEmptyMessageDelayed(0, 500);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Redraws the open room if the message came from its user, or the open type-"1" channel whose
	 * other user sent it; the badge and list are refreshed in every case.
	 */
	@Override public void onMessageEvent(OneToOneChat from, String userID, String userName, String text)
	{
		super.onMessageEvent(from, userID, userName, text);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatActivity.chatRoom != null && chatActivity.chatRoom.getUserId().equals(from.getUserId())) {
					refreshChatRoomView();
				} else if (channel != null && channel.getChannelType().equals("1") && channel.findOtherUserId().equals(from.getUserId())) {
					refreshChannelView();
				}
				refreshUnreadBadge();
				refreshChatList();
			}
		});
	}

	/**
	 * A room the message opened (the service's) lists at once.
	 */
	@Override public void onPrivateMessageReceived(String sender, String receiver, String message)
	{
		super.onPrivateMessageReceived(sender, receiver, message);
		// Called straight from the listener without runOnUiThread; refreshChatList posts its own
		// work to the UI thread.
		refreshChatList();
	}
	
	@Override public void onVideoReceived(VideoChannelController sender)
	{
		super.onVideoReceived(sender);
	}

	@Override public void onVideoShareEvent(VideoChannelController sender, int state)
	{
		super.onVideoShareEvent(sender, state);
	}
	
	/**
	 * Redraws the open channel. The started thread posts two runnables: the first, only when a
	 * channel is open, shows its name, hides the badge, marks its chat read, selects it in prefs
	 * and builds or updates the adapter; the second always shows the trash button and hides the
	 * exit button.
	 */
	public void refreshChannelView()
	{
		if (!ready) return;
		new Thread( new Runnable() {
			@Override public void run() {
				try {
					if (channel != null) runOnUiThread(new Runnable() {
						@Override public void run() {
							channelNameText.setText(channel.getDisplayName());
							badgeCountText.setVisibility(View.INVISIBLE);
							badgeCountText.setText("");
							listText.setVisibility(View.VISIBLE);
							channel.markChatReadAsync();
							RootActivity.prefs.setSelectedChannel(channel);
							// The adapter is built on first use, after records older than the
							// user's chat alarm time are pruned; a channel with a remote room gets
							// an adapter for that room instead of the channel.
							if (chatAdapter == null) {
								deleteRecordsBefore(RootActivity.userInfo.getChatAlarmTime());
								if (channel.getRemoteChannel() != null) {
									chatAdapter = new ChatAdapter(ChatActivity.this, 0, null, channel.getRemoteChannel(), Glide.with(getApplicationContext()));
								} else {
									chatAdapter = new ChatAdapter(ChatActivity.this, 0, channel, null, Glide.with(getApplicationContext()));
								}
								chatList.setAdapter(chatAdapter);
								chatAdapter.setParams(RootActivity.prefs.getContactMap());
							} else {
								chatAdapter.setChannel(channel);
								chatAdapter.notifyDataSetChanged();
							}
							// Scrolls to the last row; getCount() - 1 is -1 for an empty list.
							chatList.setSelection(chatAdapter.getCount() - 1);
						}
					});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							trashButton.setVisibility(View.VISIBLE);
							exitButton.setVisibility(View.GONE);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Redraws the open room on the caller's thread, mirroring refreshChannelView: title, read
	 * marking, prefs selection, hidden badge, adapter built or updated and scrolled to the end,
	 * exit shown and trash hidden. With no room open it returns to the list page.
	 */
	public void refreshChatRoomView()
	{
		try {
			if (!ready) return;
			DLog.log(logTag, "updateListViewForChatRoom ChatAdapter chatRoom : " + chatRoom);
			if (chatRoom != null) {
				channelNameText.setText(chatRoom.getUserName());
				chatRoom.markAsReadAsync();
				RootActivity.prefs.setOneToOneChat(chatRoom);
				badgeCountText.setVisibility(View.INVISIBLE);
				badgeCountText.setText("");
				listText.setVisibility(View.VISIBLE);
				// Records older than the chat alarm time are pruned only when the adapter is first
				// created, not on later refreshes.
				if (chatAdapter == null) {
					deleteRecordsBefore(RootActivity.userInfo.getChatAlarmTime());
					chatAdapter = new ChatAdapter(ChatActivity.this, 0, null, chatRoom, Glide.with(this));
					chatList.setAdapter(chatAdapter);
					chatAdapter.setParams(RootActivity.prefs.getContactMap());
					chatList.setSelection(chatAdapter.getCount() - 1);
				} else if (chatAdapter != null) {
					chatAdapter.setChatRoom(chatRoom);
					chatAdapter.notifyDataSetChanged();
					chatList.setSelection(chatAdapter.getCount() - 1);
				}
				if (trashButton != null) trashButton.setVisibility(View.GONE);
				if (exitButton != null) exitButton.setVisibility(View.VISIBLE);
			} else {
				showChatRoomList(true);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override public void onChannelEvent(VideoChannelController sender, String senderID, int kind)
	{
		super.onChannelEvent(sender, senderID, kind);
	}

	/**
	 * Redraws the open channel when the member event is for it. For an open type-"1" channel whose
	 * member is a known contact, and while addButton reports disabled, it announces the user
	 * online and re-enables sending and the attachment switches from prefs.
	 */
	@Override
	public void onMemberEvent(ProPttChannel channel, String id, String alias, int flags) {
		super.onMemberEvent(channel, id, alias, flags);
		if (this.channel != null && this.channel.getChannelId() == channel.getChannelId()) runOnUiThread(new Runnable() {
			@Override public void run() {
				refreshChannelView();
			}
		});
		if (this.channel != null && this.channel.getChannelType().equals("1")) {
			final UserProfile info = RootActivity.prefs.getContactMap().get(id);
			if (info != null && !addButton.isEnabled()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(chatActivity, getString(R.string.UserOnline), Toast.LENGTH_SHORT).show();
						setSendEnabled(true);
						setFileEnabled(RootActivity.prefs.isFileSendEnabled());
						setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
						setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
						if (speechRecognizer != null) {
							// Voice input is enabled only when the device reports an available
							// recognizer.
							if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
								voiceIcon.setEnabled(true);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Status changes redraw the open conversation, badge and list without checking which channel
	 * they are for.
	 */
	@Override public void onMemberStatus(ProPttChannel channel, String senderID, String senderName, String status)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				refreshChannelView();
				refreshUnreadBadge();
				refreshChatList();
			}});
	}
	@Override public void onMemberError(ProPttChannel channel, int kind, String status, String userName)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				refreshChannelView();
				refreshUnreadBadge();
				refreshChatList();
			}});
	}
	@Override public void onMemberMessage(ProPttChannel channel, int kind, int value, String memberId)
	{
		super.onMemberMessage(channel, kind, value, memberId);
		if (this.channel != null && this.channel.getChannelId() == channel.getChannelId()) runOnUiThread(new Runnable() {
			@Override public void run() {
				refreshChannelView();
			}});
	}
	/**
	 * Redraws when the open channel loses a member. If the open channel is type "1" and the
	 * leaving member is a known contact now offline, every send control is disabled and an offline
	 * toast is shown.
	 */
	@Override public void onMemberLeft(ProPttChannel channel, String memberId)
	{
		super.onMemberLeft(channel, memberId);
		if (this.channel != null && this.channel.getChannelId() == channel.getChannelId()) runOnUiThread(new Runnable() {
			@Override public void run() {
				refreshChannelView();
			}
		});
		if (this.channel != null && this.channel.getChannelType().equals("1")) {
			final UserProfile info = RootActivity.prefs.getContactMap().get(memberId);
			if (info != null) {
				if (info.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();
							setSendEnabled(false);
							setFileEnabled(false);
							setAlbumCameraEnabled(false);
							setLocationEnabled(false);
							voiceIcon.setEnabled(false);
						}
					});
				}
			}
		}
	}
	@Override public void onMemberUpdated(VideoChannelController sender)
	{
		super.onMemberUpdated(sender);
 	}
	@Override public void onMessageStatus(VideoChannelController sender, int kind, String userName)
	{
		super.onMessageStatus(sender, kind, userName);
	}

	@Override public void onDataReceived(OneToOneChat from, String id, String name, byte[] data, int valueLength)
	{
		super.onDataReceived(from, id, name, data, valueLength);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatActivity.chatRoom != null && chatActivity.chatRoom.getUserId().equals(from.getUserId())) {
					refreshChatRoomView();
				} else if (channel != null && channel.getChannelType().equals("1") && channel.findOtherUserId().equals(from.getUserId())) {
					refreshChannelView();
				}
				refreshUnreadBadge();
				refreshChatList();
			}
		});
	}
	@Override public void onMessageReceived(VideoChannelController sender)
	{
		super.onMessageReceived(sender);
	}

	@Override public void onChannelUpdated(ProPttChannel channel, int flags, String origin) {}
	
	/**
	 * Adds the incoming item to the current adapter directly; before an adapter exists the item is
	 * not shown here.
	 */
	@Override public void onMessage(ChatMessage item)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				DLog.log(logTag, "setAddChatDataEvent adapter : " + chatAdapter);
				if(chatAdapter != null) {
					chatAdapter.addItem(item);
					chatAdapter.notifyDataSetChanged();
				}
			}});

	}
	
	@Override public void onVideoChannelStarted(VideoChannelController sender)
	{
		super.onVideoChannelStarted(sender);

		if (channel != null && channel.getChannelId() == sender.getChannelId()) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					refreshChannelView();
				}
			});
		}
	}

	@Override public void onRecordProgress(VideoChannelController sender, int width, int height, String code)
	{
			super.onRecordProgress(sender, width, height, code);
	}

	/**
	 * File progress only changes what the adapter draws, so a redraw is enough.
	 */
	@Override public void onFileProgress(FileTransfer data, int progress, String path)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if(chatAdapter != null)
					chatAdapter.notifyDataSetChanged();
			}});
	}

	@Override public void onFileTransfer(FileTransfer data)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if(chatAdapter != null)
					chatAdapter.notifyDataSetChanged();
			}});
	}

	/**
	 * Redraws only when the finished recording belongs to the open channel.
	 */
	@Override public void onRecordFinished(VideoChannelController data)
	{
		super.onRecordFinished(data);
		if (channel != null && channel.getChannelId() == data.getChannelId()) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					refreshChannelView();
				}
			});
		}
	}
	/**
	 * Presence is only acted on for an open room; a type-"1" channel open through `channel` does
	 * not update its controls here.
	 */
	@Override public void onPresenceUpdated(final String userId, final String presence)
	{
		super.onPresenceUpdated(userId, presence);
		if (chatRoom != null && userId.equals(chatRoom.getUserId())) {
			final UserProfile info = RootActivity.prefs.getContactMap().get(userId);
			updatePresenceUI(info);
		}
	}

	/**
	 * Applies a contact's presence to the controls on the UI thread: offline disables sending and
	 * every attachment and voice; any other presence shows an online toast and enables each
	 * control from its preference. A null profile changes nothing.
	 */
	public void updatePresenceUI(UserProfile userInfo)
	{
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					if (userInfo != null)
					{
						if (userInfo.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE)
						{
							Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();
							setSendEnabled(false);
							setFileEnabled(false);
							setAlbumCameraEnabled(false);
							setLocationEnabled(false);
							voiceIcon.setEnabled(false);
						}
						else
						{
							Toast.makeText(chatActivity, getString(R.string.UserOnline), Toast.LENGTH_SHORT).show();
							setSendEnabled(true);
							setFileEnabled(RootActivity.prefs.isFileSendEnabled());
							setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
							setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
							if (speechRecognizer != null) {
								if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
									voiceIcon.setEnabled(true);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}

	public void onFileData(FileTransfer data, byte[] chunkData, long bytesRead, long total) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if(chatAdapter != null)
					chatAdapter.notifyDataSetChanged();
			}});
	}

	/**
	 * Deletes a stored message from the open channel or room by id and redraws; with neither open
	 * it returns before the toast, so the toast only follows a deletion.
	 */
	public void deleteChatItem(final long id)
	{
		DLog.log(logTag, "getView deletedelete id : " + id + " channel : " + channel);
		if (channel != null) {
			channel.deleteChatMessage(id);
			if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
		} else if (chatRoom != null) {
			chatRoom.deleteMessage(id);
			if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
		} else return;
		Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.imageDelete),Toast.LENGTH_SHORT).show();
	}

	/**
	 * Camera preview surface driven by SurfaceHolder callbacks: the camera opens when the surface
	 * is created, previews when it changes and is released when it is destroyed. SurfaceHolder
	 * calls surfaceCreated before surfaceChanged, so camera is set before startPreview runs.
	 */
	private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
		private Camera camera = null;
		private SurfaceHolder holder;

		public CameraSurfaceView(Context context)
		{
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is the mode the Camera preview API needed on older
			// platforms; newer ones set it themselves.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			camera.startPreview();
		}

		@Override public void surfaceCreated(SurfaceHolder holder)
		{
			camera = Camera.open(); // Open camera
			
			try
			{
				camera.setPreviewDisplay(this.holder); // Connect SurfaceHolder and Camera
			}
			catch(Exception e)
			{
				Log.e("CameraSurfaceView", "Failed to set camera preview.", e);
			}
		}

		@Override public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Release frees the camera for other apps; setting the field to null drops the
			// released instance.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Starts a capture into a fresh file with request code 1001; onActivityResult reads that file
	 * when the capture succeeds. If no app handles ACTION_IMAGE_CAPTURE, a toast is shown instead.
	 */
	public void launchCamera()
	{
		if (cameraFile != null && cameraFile.exists()) {
			cameraFile.delete();
		}
		cameraFile = createCameraFile();
		MediaScanner scanner = MediaScanner.create(getApplicationContext());
		try {
			scanner.scanPath(cameraFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Uri photoURI;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			photoURI = FileProvider.getUriForFile(this, "com.lorletra.proptt.fileprovider", cameraFile);
		} else {
			photoURI = Uri.fromFile(cameraFile);
		}
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
		if (intent.resolveActivity(getPackageManager()) != null) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				List<ResolveInfo> resIntentInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				// Grants read and write on the Uri to every app that can take the intent, so
				// whichever camera app the user picks can write the picture.
				for (ResolveInfo resIntentInfo : resIntentInfos) {
					String packageName = resIntentInfo.activityInfo.packageName;
					grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivityForResult(intent, 1001);
		} else {
			Toast.makeText(this, R.string.ErrorVideoShareAnnouncer, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A photo send as the photo callbacks below see it: sent, or failed with a non-zero error. The
	 * start, status, name and description events of the send are not used.
	 */
	private interface OutgoingOneToOneChatCallback extends ProPttChannel.PhotoSendCallback
	{
		void onMessageFileSent(Bitmap bitmap);

		void onFileSentFailed(Bitmap bitmap, int error);

		@Override default void onSendStart(int channelId) {}

		/**
		 * A failed send reaches the error path with a null bitmap and error -1; a completed send
		 * reaches the success path with a null bitmap.
		 */
		@Override default void onSendFailed(int channelId) { onFileSentFailed(null, -1); }

		@Override default void onStatus(String msgID) {}

		@Override default void onName(String photoSize) {}

		@Override default void onSendDone(int channelId) { onMessageFileSent(null); }

		@Override default void onDescription(String currChunk) {}
	}

	/**
	 * Saves the outcome of a channel photo send and updates its row: status 1 after success,
	 * status 2 after failure. task.first is the stored record id and task.second is the value
	 * passed to updateItemStatus.
	 */
	private class ChannelPhotoCallback implements OutgoingOneToOneChatCallback
	{
		private Pair task;

		private int type;

		public ChannelPhotoCallback(int type, Pair task)
		{
			this.type = type;
			this.task = task;
		}

		@Override public void onMessageFileSent(Bitmap bitmap)
		{
			if (task != null)
			{
				DLog.log(logTag, "onMessageFileSent id " + task.first);
				// The success path saves the record with error 0; the failure path below saves the
				// same record with the error it received.
				channel.saveChatMessageRecord((long)task.first, bitmap, 9, 0);
			}
			runOnUiThread(new Runnable() {
				@Override public void run() {
					chatAdapter.updateItemStatus(((Long)task.second).intValue(), 1);
					refreshChannelView();
					// A delayed redraw follows the immediate one, as with other channel updates.
					refreshHandler.sendEmptyMessageDelayed(0, 500);
				}
			});

		}

		@Override public void onFileSentFailed(Bitmap bitmap, int error)
		{
			if (task != null)
			{
				DLog.log(logTag, "onMessageFileSent id " + task.first);
				channel.saveChatMessageRecord((long)task.first, bitmap, 9, error);
			}
			runOnUiThread(new Runnable() {
				@Override public void run() {
					chatAdapter.updateItemStatus(((Long)task.second).intValue(), 2);
					refreshChannelView();
					refreshHandler.sendEmptyMessageDelayed(0, 500);
				}
			});
		}
	}

	/**
	 * Same outcome handling as ChannelPhotoCallback but for the open room; it redraws through
	 * refreshChatRoomView and posts no delayed redraw.
	 */
	private class ChatRoomPhotoCallback implements OutgoingOneToOneChatCallback
	{
		private Pair task;

		private int type;

		public ChatRoomPhotoCallback(int type, Pair task)
		{
			this.type = type;
			this.task = task;
		}

		@Override public void onMessageFileSent(Bitmap bitmap)
		{
			if (task != null)
			{
				DLog.log(logTag, "onMessageFileSent id " + task.first);
				chatRoom.saveMessageRecord((long)task.first, bitmap, 9, 0);
			}
			runOnUiThread(new Runnable() {
				@Override public void run() {
					chatAdapter.updateItemStatus(((Long)task.second).intValue(), 1);
					refreshChatRoomView();
				}
			});

		}

		@Override public void onFileSentFailed(Bitmap bitmap, int error)
		{
			if (task != null)
			{
				DLog.log(logTag, "onMessageFileSent id " + task.first);
				chatRoom.saveMessageRecord((long)task.first, bitmap, 9, error);
			}
			runOnUiThread(new Runnable() {
				@Override public void run() {
					chatAdapter.updateItemStatus(((Long)task.second).intValue(), 2);
					refreshChatRoomView();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result: the capture is decoded with its orientation applied, cached under a new
		// timestamped name for the open conversation, stored as a record and sent; the open
		// conversation is redrawn before the send starts.
		if(requestCode == 1001 && resultCode == RESULT_OK)
		{
			try
			{
				if (cameraFile != null)
				{

					imagePath = cameraFile.getPath().toString();
					try {
						cameraBitmap = MediaUtil.decodeBitmapWithOrientation(imagePath);
						if (cameraBitmap != null) {
							String timeStamp = System.currentTimeMillis() + ".jpg";
							Pair task = null;
							if (channel != null) {
								// imagePath is overwritten here, from the capture path to the
								// cached copy's path, which is the path the record and the send
								// use.
								imagePath = RootActivity.prefs.getPicturePath(timeStamp, Integer.toString(channel.getChannelId()));
								int size = RootActivity.prefs.cachePicture(timeStamp, cameraBitmap, false, Integer.toString(channel.getChannelId()));
								task = channel.saveChatRecord(9, 1, accountName, serverAddress, "", null, imagePath, size, 0);
								refreshChannelView();
								sendPhoto(imagePath, cameraBitmap, sendType, serverAddress, task);
							} else if (chatRoom != null) {
								imagePath = RootActivity.prefs.getPicturePath(timeStamp, chatRoom.getUserId());
								int size = RootActivity.prefs.cachePicture(timeStamp, cameraBitmap, false, chatRoom.getUserId());
								task = chatRoom.addMessage(9, 1, accountName, serverAddress, "", null, imagePath, size, 0);
								refreshChatRoomView();
								sendPhoto(imagePath, cameraBitmap, sendType, serverAddress, task);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
						if (channel != null) {
							channel.saveChatRecord(9, 1, accountName, serverAddress, "", null, "", 0, 2);
							refreshChannelView();
						} else if (chatRoom != null) {
							chatRoom.addMessage(9, 1, accountName, serverAddress, "", null, "", 0, 2);
							refreshChatRoomView();
						}
					}
					// Delete cameraFile after reading it
					if (cameraFile.exists()) {
						cameraFile.delete();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "File is null.", Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(requestCode == 2000 && resultCode == RESULT_OK && data != null){
			try {
				images = data.getParcelableArrayListExtra("images");
				imageQueue = new LinkedList<>();
				for (int i = 0; i < images.size(); i++)
				{
					imageUri = Uri.parse(((Image) images.get(i)).path);
					imagePath = imageUri.toString();
					imageQueue.offer(imagePath);
				}
				sendQueuedPictures();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(requestCode == 1 && resultCode == RESULT_OK && data != null){
			try {
				double latitude=data.getDoubleExtra("latitude", 0);
				double longitude=data.getDoubleExtra("longitude", 0);
				String address=data.getStringExtra("address");
				String placeName=data.getStringExtra("placeName");
				String placeType=data.getStringExtra("placeType");
				String hasImage = data.getStringExtra("hasImage");
				Spanned geoPoint = formatLocation(latitude, longitude);
				String geoText = geoPoint.toString();
				String toSend;
				if(address != null && placeName != null && placeType != null){
					// A place of type OTHER keeps its address, or a geocoded one when it is empty;
					// any other place gets its name in front. Example: name "Cafe", address "1
					// Main St" gives "Cafe, 1 Main St".
					if(placeType.equals(Place.Type.OTHER.toString())){
						if(address.equals("")){
							address = getAddressFromLocation(getApplicationContext(), latitude, longitude);
						}
					}else{
						address = placeName + ", " + address;
					}
					// The address and the formatted coordinates are Uri-encoded, so commas or
					// braces in them do not split the braces form.
					String temStr = "{10,"+latitude+":"+longitude+":"+Uri.encode(address)+","+ Uri.encode(geoText) +"}";
					String temStr2 = getString(R.string.LocationSending)+" - "+ address +" (" + geoText +")";
					sendLocationMessage(accountName,serverAddress, temStr2,address+"/"+latitude+"|"+longitude);
					toSend = getString(R.string.LocationSending)+" - "+ address +" (" + temStr +")";
				}else{
					// Without address, place name and type, only the coordinates go into the
					// braces form and the local text.
					String temStr = "{10,"+latitude+":"+longitude+","+ Uri.encode(geoText) +"}";
					String temStr2 = getString(R.string.LocationSending)+" ("+ geoText +")";
					sendLocationMessage(accountName,serverAddress, temStr2,geoText+"/"+latitude+"|"+longitude);
					toSend = getString(R.string.LocationSending)+" ("+ temStr +")";
				}

				String snapshotPath;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					snapshotPath = getExternalCacheDir().getAbsolutePath() + "snapshot.jpg";
				} else {
					snapshotPath = Environment.getExternalStorageDirectory() + "/ProPTT2/snapshot.jpg";
				}
				String uri = null;
				int size = 0;
				Bitmap thumbnail = null;
				BitmapFactory.Options options3 = new BitmapFactory.Options();
				String timeStamp = System.currentTimeMillis() + ".jpg";
				Pair task = null;
				if (channel != null) {
					channel.sendPublicMessage(toSend);
					if (hasImage != null && hasImage.equals("true")) {
						thumbnail = BitmapFactory.decodeFile(snapshotPath, options3);
						size = RootActivity.prefs.cachePicture(timeStamp, thumbnail, false, Integer.toString(channel.getChannelId()));
						uri = RootActivity.prefs.getPicturePath(timeStamp, Integer.toString(channel.getChannelId()));
						task = channel.saveChatRecord(9, 1, accountName, serverAddress, "", null, uri, size, 0);
					}
				} else if (chatRoom != null) {
					chatRoom.sendMessage(toSend);
					if (hasImage != null && hasImage.equals("true")) {
						thumbnail = BitmapFactory.decodeFile(snapshotPath, options3);
						size = RootActivity.prefs.cachePicture(timeStamp, thumbnail, false, chatRoom.getUserId());
						uri = RootActivity.prefs.getPicturePath(timeStamp, chatRoom.getUserId());
						task = chatRoom.addMessage(9, 1, accountName, serverAddress, "", null, uri, size, 0);
					}
				}
				// The photo send uses the uri, thumbnail and task set above; they stay null when
				// no conversation is open.
				if (hasImage != null && hasImage.equals("true")) {
					sendPhoto(uri, thumbnail, sendType, serverAddress, task);
				}
			}catch(Exception e){
				e.getStackTrace();
			}
		} else if (requestCode == 100 && resultCode == RESULT_OK) {
			String resultPath = data.getStringExtra("result_file_path");
			Long fileSize = data.getLongExtra("result_file_size", 0);
			String filePath = "";
			boolean isSuccess = true;

			// On Android 11 and later the file is copied into app storage before upload
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				String savePath = "";
				try {
					// Keeps the part after the last slash. Example: "/a/b/report.pdf" gives
					// "report.pdf"; a path with no slash is kept whole since lastIndexOf returns
					// -1.
					String filename = resultPath.substring( resultPath.lastIndexOf( "/" ) + 1 );

					File path = new File(getApplicationContext().getExternalFilesDir(null).getAbsoluteFile(), "/FileUpload");
					savePath = path.toString();
					if (!path.exists()) {
						path.mkdir();
					}

					InputStream in = new FileInputStream(new File(resultPath));
					OutputStream out = new FileOutputStream(new File(savePath + "/" + filename));

					byte[] buffer = new byte[1024];
					int bytesRead = 0;

					// Copies in 1 KB chunks until read returns -1 at end of stream.
					while ( (bytesRead = in.read(buffer, 0, 1024)) != -1 ) {
						out.write(buffer, 0, bytesRead);
					}

					in.close();
					out.close();

					filePath = savePath + "/" + filename;
					isSuccess = true;
				} catch (Exception e) {
					Toast.makeText(this, "Upload failure-" + e.getMessage(), Toast.LENGTH_SHORT).show();
					isSuccess = false;
				}
			}

			if (isSuccess) {
				Intent intent = new Intent(getApplicationContext(), PTTService.class);
				intent.setAction("action.file.upload");
				intent.putExtra("FileName", "");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					intent.putExtra("FilePath", filePath);
				} else {
					intent.putExtra("FilePath", resultPath);
				}
				intent.putExtra("FileSize", fileSize);
				intent.putExtra("ChannelID", channel.getChannelId());
				// From API 26 a background app must start the service with startForegroundService;
				// the uploading flag is set only on that path.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					startService(intent);
				} else {
					startForegroundService(intent);
					RootActivity.prefs.setFileUploading(true);
				}
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			Uri resultUri = data.getData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String filePath = "";
			String fileName = MediaUtil.getDisplayName(this, resultUri);
			boolean isSuccess = true;
			Long fileSize = 0L;

			if(fileName == null) {
				Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
				return;
			}

			int index = fileName.lastIndexOf("/");
			// Keeps only what follows the last slash; index 0 (a leading slash only) leaves the
			// name as it is.
			if(index > 0) fileName = fileName.substring(index+1);

			try {
				File path = new File(getApplicationContext().getExternalFilesDir(null).getAbsoluteFile(), "/FileUpload");
				if(!path.exists()) path.mkdir();

				InputStream in = getApplicationContext().getContentResolver().openInputStream(resultUri);
				OutputStream out = new FileOutputStream(new File(path + "/" + fileName));
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ( (bytesRead = in.read(buffer, 0, 1024)) != -1 ) {
					out.write(buffer, 0, bytesRead);
					// The size is counted while copying. Example: a 2500-byte file reads 1024,
					// 1024 and 452 bytes, so fileSize ends at 2500.
					fileSize += bytesRead;
				}
				in.close();
				out.close();
				filePath = path + "/" + fileName;
			}catch(Exception e){
				Toast.makeText(this, "Upload failure-" + e.getMessage(), Toast.LENGTH_SHORT).show();
				isSuccess = false;
				e.printStackTrace();
			}

			if(isSuccess){
				Intent intent = new Intent(getApplicationContext(), PTTService.class);
				intent.setAction("action.file.upload");
				intent.putExtra("FileName", "");
				intent.putExtra("FilePath", filePath);
				intent.putExtra("FileSize", fileSize);
				intent.putExtra("ChannelID", channel.getChannelId());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					startService(intent);
				} else {
					startForegroundService(intent);
					RootActivity.prefs.setFileUploading(true);
				}
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Set before initViews so the pager pages and listeners created from it find the activity
		// in this field.
		chatActivity = this;
		initViews();
		refreshUnreadBadge();
	}

	/**
	 * Detaches this activity from the open channel, its remote room and the open room, clears the
	 * prefs selections, deletes any leftover capture file and discards the room's pending items.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		if (channel != null) {
			if (channel.getRemoteChannel() != null) channel.getRemoteChannel().setListener(null);
			channel.setMessageListener(null);
		}
		if (chatRoom != null) {
			chatRoom.setListener(null);
		}
		RootActivity.prefs.setScrolledToBottom(false);
		RootActivity.prefs.setSelectedChannel(null);
		RootActivity.prefs.setOneToOneChat(null);
		if (cameraFile != null 
				&& cameraFile.exists())
			cameraFile.delete();
		if (chatRoom != null) chatRoom.discardPending();
	}

	/**
	 * Opens only the one-to-one room named by "chatRoomID": the old listeners are detached, the
	 * channel is cleared, and the room is found or created from the contact map, registered and
	 * shown.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (channel != null) {
			if (channel.getRemoteChannel() != null) channel.getRemoteChannel().setListener(null);
			channel.setMessageListener(null);
		}
		if (chatRoom != null) chatRoom.setListener(null);
		channel = null;
		String userId = intent.getStringExtra("chatRoomID");
		chatRoom = RootActivity.prefs.getOneToOneChats().get(userId);
		if (chatRoom == null) {
			UserProfile info = RootActivity.prefs.getContactMap().get(userId);
			if (info != null) {
				chatRoom = new OneToOneChat(getApplicationContext(), userId, info.getUserId());
				RootActivity.prefs.getOneToOneChats().put(userId, chatRoom);
			}
		}
		if (chatRoom != null) chatRoom.setListener(this);
		openChatRoom(chatRoom);
	}

	/**
	 * Routes permission results. 6003 goes on to launchCamera only if both permissions were
	 * granted; 6001 and 6002 need the first one. 6004 starts the location flow whatever was
	 * granted, and any other code, such as 6099 or 5009, just returns. Example: 6003 with
	 * [granted, denied] returns without opening the camera.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 6003) {
			if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) return;
		} else if (requestCode == 6001) {
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
		} else if (requestCode == 6002) {
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
		} else {
			if (requestCode == 6004) {
				try {
					final ProPttChannel curChannel = RootActivity.prefs.getCurrentChannel();
					if (curChannel != null) {
						final String location = curChannel.getLastStatus();
						final String userId = curChannel.getUserName();
						final String channelName = curChannel.getDisplayName();
						final String updateTime = curChannel.getLastTalkDateSimple();
						if (!RootActivity.userInfo.isUseLocation()) {
							RootActivity.userInfo.setUseLocation(true);
							RootActivity.networkManager.setUseLocation(true);
						}
						// Once location is ready, SendLocationActivity is opened under request
						// code 1, whose result onActivityResult turns into a location message.
						FlowManager.getInstance().requestLocation(this, new LocationCallback() {
							@Override
							public void onReady() {
								Intent locationIntent = new Intent(getApplicationContext(), SendLocationActivity.class);
								locationIntent.putExtra("userID", userId);
								locationIntent.putExtra("location", location);
								locationIntent.putExtra("channelName", channelName);
								locationIntent.putExtra("updateTime", updateTime);
								connected = true;
								startActivityForResult(locationIntent, 1);
							}
						});
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			return;
		}
		launchCamera();
	}

	@Override protected void onStart()
	{
		super.onStart();
		// Drops input focus when the screen starts with a panel open, since the panels and the
		// keyboard are not shown together.
		if (inputText != null && inputText.isFocused() && (addMenuOpen || voiceActive)) {
			inputText.clearFocus();
		}
	}
	
	/**
	 * Provides the two pages: position 0 is the conversation list and every other position builds
	 * the conversation view. Building a page rebinds the activity's view fields, so the refresh
	 * methods always work on the latest page.
	 */
	private class ChatPagerAdapter extends PagerAdapter
	{
		private final String tag = this.getClass().getSimpleName();

		private LayoutInflater inflater;

		/**
		 * Speech listener for the voice panel: the end of speech or an error restores the mic
		 * image and hides the progress ring, and a result appends its first candidate to the
		 * input.
		 */
		private RecognitionListener listener = new RecognitionListener()
		{
			@Override public void onReadyForSpeech(Bundle params) {}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override public void onRmsChanged(float rmsdB) {}

			@Override public void onBufferReceived(byte[] buffer) {}

			@Override
			public void onEndOfSpeech() {
				voiceImage.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onError(int error) {
				voiceImage.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onResults(Bundle results) {
				ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

				// Adds a space when the input already has text. Example: "hello" plus result
				// "world" gives "hello world".
				if(inputText.getText().length() != 0) inputText.append(" "+texts.get(0));
				else inputText.append(texts.get(0));

				// The recognizer is destroyed after each result and a new one is created.
				if(speechRecognizer != null) speechRecognizer.destroy();
				speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

			}

			@Override public void onPartialResults(Bundle partialResults) {}

			@Override public void onEvent(int eventType, Bundle params) {}
		};

		/**
		 * Stores the open room when it has no entry in the friend map and has not been stored yet;
		 * calling it again after storing does nothing.
		 */
		private void ensureChatRoomStored()
		{
			try {
				if (chatRoom != null && ((ConversationState)RootActivity.prefs.getFriendMap().get(chatRoom.getUserId())) == null && !chatRoom.isStored()) {
					chatRoom.store();
				}
			} catch (Exception e)
			{
				e.getStackTrace();
			}
		}

		/**
		 * Builds page 0. Tapping an entry makes it the open conversation: it prunes old records,
		 * builds a new adapter, redraws, sets the controls from the contact's presence and the
		 * preferences, registers this activity as listener and switches to page 1.
		 */
		private View createChatListView()
		{
			View layout = inflater.inflate(R.layout.activity_chat_list, null);
			chatRoomList = (ListView)layout.findViewById(R.id.list_chatrooms);
			chatRoomListAdapter = new ChatListAdapter(chatActivity);
			refreshChatList();
			chatRoomList.setAdapter(chatRoomListAdapter);
			chatRoomList.setOnItemClickListener(new OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					Object o = chatRoomListAdapter.getItem(i);
					if (o instanceof ProPttChannel) {
						ProPttChannel ch = (ProPttChannel)o;
						chatActivity.channel = ch;
						// Records older than the user's chat alarm time are pruned before the
						// adapter is built, so the new adapter does not show them.
						deleteRecordsBefore(RootActivity.userInfo.getChatAlarmTime());
						chatAdapter = new ChatAdapter(chatActivity, 0, ch, null, Glide.with(getApplicationContext()));
						chatList.setAdapter(chatAdapter);

						refreshChannelView();
						refreshChatList();

						if (ch.getChannelType().equals("1")) {
							// Apply limiters
							final UserProfile info = RootActivity.prefs.getContactMap().get(ch.findOtherUserId());
							if (info != null) {
								if (info.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
									Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();

									setAlbumCameraEnabled(false);
									setSendEnabled(false);
									setFileEnabled(false);
									setLocationEnabled(false);
									voiceIcon.setEnabled(false);
								} else {
									// Send stays off while the input is empty anyway; the text
									// watcher turns it on once the user types.
									setSendEnabled(false);
									setFileEnabled(RootActivity.prefs.isFileSendEnabled());
									setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
									setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
									if (speechRecognizer != null) {
										if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
											voiceIcon.setEnabled(true);
										}
									}
								}
							}
						} else {
							setFileEnabled(RootActivity.prefs.isFileSendEnabled());
							setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
							setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
							if (speechRecognizer != null) {
								if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
									voiceIcon.setEnabled(true);
								}
							}
						}
						// Listeners are registered after the adapter exists, so events that arrive
						// next find an adapter to redraw.
						ch.setMessageListener(chatActivity);
						if (ch.getRemoteChannel() != null) ch.getRemoteChannel().setListener(chatActivity);
					} else {
						OneToOneChat chat = (OneToOneChat) o;
						chatActivity.chatRoom = chat;
						ensureChatRoomStored();
						deleteRecordsBefore(RootActivity.userInfo.getChatAlarmTime());
						chatAdapter = new ChatAdapter(chatActivity, 0, null, chat, Glide.with(getApplicationContext()));
						chatList.setAdapter(chatAdapter);
						refreshChatRoomView();
						refreshChatList();
						final UserProfile info = RootActivity.prefs.getContactMap().get(chat.getUserId());
						if (info != null) {
							if (info.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
								Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();
								setAlbumCameraEnabled(false);
								setSendEnabled(false);
								setFileEnabled(false);
								setLocationEnabled(false);
								voiceIcon.setEnabled(false);
							} else {
								setSendEnabled(false);
								setFileEnabled(RootActivity.prefs.isFileSendEnabled());
								setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
								setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
								if (speechRecognizer != null) {
									if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
										voiceIcon.setEnabled(true);
									}
								}
							}
						}
						chat.setListener(chatActivity);
					}
					// Attaches the contact map to the new adapter and scrolls to its last item
					// before the page switch.
					if (chatAdapter != null) {
						chatAdapter.setParams(RootActivity.prefs.getContactMap());
						chatList.setAdapter(chatAdapter);
						if (chatAdapter.getCount() > 0) chatList.setSelection(chatAdapter.getCount() - 1);
					}
					showChatRoomList(false);
				}});
			return layout;
		}
		/**
		 * Builds page 1: binds the views, marks the screen ready, registers listeners for the open
		 * conversation, applies the send limits for it, and wires every input, attachment, voice
		 * and scroll handler.
		 */
		private View createMainView()
		{
			View layout = inflater.inflate(R.layout.activity_chat_main, null);

			View view = layout;

			exitButton = (ImageButton) view.findViewById(R.id.btn_exit);
			trashButton = (ImageButton) view.findViewById(R.id.btn_trash);

			cameraLayout = (LinearLayout)view.findViewById(R.id.camera_layout);
			albumLayout = (LinearLayout)view.findViewById(R.id.album_layout);
			locationLayout = (LinearLayout)view.findViewById(R.id.location_layout);
			fileLayout = (LinearLayout)view.findViewById(R.id.file_layout);

			addButton = (ImageView)view.findViewById(R.id.img);
			voiceIcon = (ImageView)view.findViewById(R.id.voice_icon);
			voiceImage = (ImageView)view.findViewById(R.id.voice_image);
			voiceCloseIcon = (ImageView)view.findViewById(R.id.voice_close);

			cameraIcon = (ImageView)view.findViewById(R.id.camera);
			albumIcon	= (ImageView)view.findViewById(R.id.album);
			galleryIcon	= (ImageView)view.findViewById(R.id.gallery);

			slidingLayout = (LinearLayout)view.findViewById(R.id.sliding);
			slidingVoiceLayout = (RelativeLayout)view.findViewById(R.id.sliding_voice);

			cameraPreview = new CameraSurfaceView(getApplicationContext());
			progressLayout = (RelativeLayout)view.findViewById(R.id.progress_layout);
			// Voice starts disabled and is only enabled where a recognizer is available and the
			// conversation allows it.
			voiceIcon.setEnabled(false);
			chatList = (ListView) view.findViewById(R.id.list_chat);
			sendButton = (Button) view.findViewById(R.id.btn_send_text);
			inputText = (EditText) view.findViewById(R.id.edit_chat);
			channelNameText = (TextView)view.findViewById(R.id.text_current_channel_name);
			// Must be set before the refresh calls below (setChannelTitle, openChatRoom), which
			// otherwise return without drawing.
			ready = true;
			refreshHandler.sendEmptyMessageDelayed(0, 500);
			if (chatRoom != null) {
				chatRoom.setListener(chatActivity);
			}else if(channel != null) {
				channel.setMessageListener(chatActivity);
				if (channel.getRemoteChannel() != null)
					channel.getRemoteChannel().setListener(chatActivity);
			}

			if (channel != null) {
				if (channel.getChannelType().equals("1")) {
					// Apply limiters
					final UserProfile info = RootActivity.prefs.getContactMap().get(channel.findOtherUserId());
					if (info != null) {
						if (info.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();
								}
							});
							setAlbumCameraEnabled(false);
							setSendEnabled(false);
							setFileEnabled(false);
							setLocationEnabled(false);
							voiceIcon.setEnabled(false);
						} else {
							setSendEnabled(true);
							setFileEnabled(RootActivity.prefs.isFileSendEnabled());
							setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
							setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
							if (speechRecognizer != null) {
								if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
									voiceIcon.setEnabled(true);
								}
							}
						}
					}
					// For a type-"1" channel the prefs room selection is its remote room, which
					// may be null.
					RootActivity.prefs.setOneToOneChat(channel.getRemoteChannel());
				} else {
					setSendEnabled(false);
					setFileEnabled(RootActivity.prefs.isFileSendEnabled());
					setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
					setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
					if (speechRecognizer != null) {
						if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
							voiceIcon.setEnabled(true);
						}
					}
				}
				// Resets photo states and marks the chat read before the first draw of the
				// channel.
				channel.resetPhotoStates();
				channel.markChatReadAsync();
				setChannelTitle(channel);
			}

			if (chatRoom != null) {
				final UserProfile info = RootActivity.prefs.getContactMap().get(chatRoom.getUserId());
				if (info != null) {
					if (info.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(chatActivity, getString(R.string.UserOffline), Toast.LENGTH_SHORT).show();
							}
						});
						setAlbumCameraEnabled(false);
						setSendEnabled(false);
						setFileEnabled(false);
						setLocationEnabled(false);
						voiceIcon.setEnabled(false);
					} else {
						setSendEnabled(false);
						setFileEnabled(RootActivity.prefs.isFileSendEnabled());
						setAlbumCameraEnabled(RootActivity.prefs.isPictureSendEnabled());
						setLocationEnabled(RootActivity.prefs.isLocationSendEnabled());
						if (speechRecognizer != null) {
							if (speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
								voiceIcon.setEnabled(true);
							}
						}
					}
				}
				chatRoom.resetPhotoStates();
				chatRoom.markAsReadAsync();
				ensureChatRoomStored();
				openChatRoom(chatRoom);
			}

			// After confirmation clears the open channel's history and its remote room's, reports
			// each deletion through connectionHelper with the channel id or the room's user id,
			// empties the adapter and redraws. With no channel open the dialog stays up.
			trashButton.setOnClickListener(new OnClickListener()
			{

				@Override public void onClick(View v)
				{
					showOkCancelDialog(getString(R.string.AlertDeleteAllChatHistory), "", getString(R.string.OK), getString(R.string.Cancel), new OnClickListener() {
						@Override public void onClick(final View v) {
							if (channel != null) {
								channel.clearChatHistory();
								connectionHelper.sendAllChatItemDeleted(Integer.toString(channel.getChannelId()));
								if (channel.getRemoteChannel() != null) {
									channel.getRemoteChannel().clearHistory();
									connectionHelper.sendAllChatItemDeleted(channel.getRemoteChannel().getUserId());
								}
								chatAdapter.reset();
								setChannelTitle(channel);
								dismissAlertDialog();

							}
						}
					} , null);

				}});
			// After confirmation clears the room's history, reports it, removes the room from the
			// stored map, redraws, then clears chatRoom and returns to the list.
			exitButton.setOnClickListener(new OnClickListener()
			{

				@Override public void onClick(View v)
				{
					showOkCancelDialog(getString(R.string.AlertLeaveOneToOneChatRoom1)+"\n"+getString(R.string.AlertLeaveOneToOneChatRoom2), "", getString(R.string.OK), getString(R.string.Cancel),
							new OnClickListener()
							{

								@Override public void onClick(final View v)
								{
									if (chatRoom != null) {
										chatRoom.clearHistory();
										connectionHelper.sendAllChatItemDeleted(chatRoom.getUserId());
										RootActivity.prefs.getOneToOneChats().remove(chatRoom.getUserId());
										openChatRoom(chatRoom);
										refreshChatList();
										chatRoom = null;
										showChatRoomList(true);

										dismissAlertDialog();

									}
								}
							} , null);

				}});
			if (chatAdapter != null) {
				chatAdapter.setParams(RootActivity.prefs.getContactMap());
				chatList.setAdapter(chatAdapter);
				if (chatAdapter.getCount() > 0) chatList.setSelection(chatAdapter.getCount() - 1);
			}
			// Enables send when the input has non-blank text and the conversation can take it. A
			// type-"1" channel needs an online contact when presence is enabled and the contact is
			// known, otherwise a connection and more than one allowed channel; another channel
			// only needs a connection; a room needs a known contact who is not offline.
			inputText.addTextChangedListener(new TextWatcher(){

				@Override public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					if(s.toString().trim().length() != 0) {
						// Typing stops any running speech recognition.
						if(speechRecognizer != null)
							speechRecognizer.stopListening();
						if (channel != null) {
							if (channel.getChannelType().equals("1")) {
								final UserProfile info = RootActivity.prefs.getContactMap().get(channel.findOtherUserId());
								if ((RootActivity.prefs.isPresenceEnabled() && info != null) ? info.getPresence() == UserProfile.Presence.PRESENCE_ONLINE : channel.isConnected() && channel.getAllowedChannels().size() > 1) {
									setSendEnabled(true);
									return;
								}
							} else if (channel.isConnected()) {
								setSendEnabled(true);
								return;
							}

						} else {
							if (chatRoom == null) return;

							final UserProfile info = RootActivity.prefs.getContactMap().get(chatRoom.getUserId());
							if(info == null) return;
							if(info.getPresence() != UserProfile.Presence.PRESENCE_OFFLINE) {
								setSendEnabled(true);
								return;
							}
						}
					}
					setSendEnabled(false);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

			// Toggles the attachment menu. Opening it stops speech, hides the voice panel, swaps
			// the icons and hides the keyboard; every tap turns voice mode off.
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					voiceActive = false;
					if(addMenuOpen){
						slidingLayout.setVisibility(View.GONE);
						addMenuOpen = false;
						addButton.setImageResource(R.drawable.chat_add_n);

					}else{
						if(speechRecognizer != null) speechRecognizer.stopListening();
						slidingVoiceLayout.setVisibility(View.GONE);
						slidingLayout.setVisibility(View.VISIBLE);
						addMenuOpen = true;
						addButton.setImageResource(R.drawable.chat_close_n);
						voiceIcon.setImageResource(R.drawable.selector_chat_voice);
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);
					}
				}
			});

			// Toggles voice input. If voice is on, it stops listening, closes the panel and brings
			// the keyboard back; otherwise it starts listening in the default locale, shows the
			// voice panel in place of the menu, hides the keyboard and starts the progress ring.
			voiceIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(speechRecognizer != null){
						if(speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
							addMenuOpen = false;

							if(voiceActive){
								if(speechRecognizer != null)
									speechRecognizer.stopListening();
								slidingVoiceLayout.setVisibility(View.GONE);
								voiceActive = false;
								voiceIcon.setImageResource(R.drawable.selector_chat_voice);
								inputText.requestFocus();
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputText, 0);
							}else {
								Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
								speechRecognizer.setRecognitionListener(listener);
								speechRecognizer.startListening(intent);

								voiceIcon.setImageResource(R.drawable.chat_keyboard_n);
								voiceImage.setVisibility(View.GONE);
								slidingLayout.setVisibility(View.GONE);
								slidingVoiceLayout.setVisibility(View.VISIBLE);
								addButton.setImageResource(R.drawable.chat_add_n);
								voiceActive = true;
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);

								progressBar = (ProgressBar) findViewById(R.id.circular_progress_bar);
								Drawable drawable = getResources().getDrawable(R.drawable.circular_progressbar);

								progressBar.setProgressDrawable(drawable);

								progressLayout.setVisibility(View.VISIBLE);
								// Sweeps the ring from 0 to 100 every 1000 ms, repeating while the
								// panel is open.
								ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", 0, 100);
								animation.setDuration (1000); //in milliseconds
								animation.setRepeatCount(ObjectAnimator.INFINITE);
								animation.setInterpolator (new DecelerateInterpolator());
								animation.start ();
							}
						}
					}
				}
			});

			// Checks camera access and media read access (API 33+) or storage write access (API 23
			// to 32) before capturing. Each missing set is requested under 6003, 6001 or 6002, and
			// onRequestPermissionsResult opens the camera once the grant arrives.
			cameraLayout.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
									6003);
							return;
						} else if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.CAMERA},
									6001);
							return;
						} else if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.READ_MEDIA_IMAGES},
									6002);
							return;
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									6003);
							return;
						} else if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.CAMERA},
									6001);
							return;
						} else if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									6002);
							return;
						}
					}
					
					launchCamera();
					
				}
			});
			
			// Restarts listening from the voice panel with the same setup as the voice toggle.
			voiceImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						if(speechRecognizer != null){
							if(speechRecognizer.isRecognitionAvailable(getApplicationContext())) {
								Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
								speechRecognizer.setRecognitionListener(listener);
								speechRecognizer.startListening(intent);

								voiceIcon.setImageResource(R.drawable.chat_keyboard_n);
								voiceImage.setVisibility(View.GONE);
								slidingLayout.setVisibility(View.GONE);
								slidingVoiceLayout.setVisibility(View.VISIBLE);
								addButton.setImageResource(R.drawable.chat_add_n);
								voiceActive = true;
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);

								progressBar = (ProgressBar) findViewById(R.id.circular_progress_bar);
								Drawable drawable = getResources().getDrawable(R.drawable.circular_progressbar);

								progressBar.setProgressDrawable(drawable);
								progressLayout.setVisibility(View.VISIBLE);
								ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
								animation.setDuration(1000); //in milliseconds
								animation.setRepeatCount(ObjectAnimator.INFINITE);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.start();
							}
						}
				}
			});

			// Stops speech, closes both panels, resets the icons and both flags, and hides the
			// keyboard.
			voiceCloseIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(speechRecognizer != null)
						speechRecognizer.stopListening();
					voiceIcon.setImageResource(R.drawable.selector_chat_voice);
					slidingLayout.setVisibility(View.GONE);
					slidingVoiceLayout.setVisibility(View.GONE);
					addButton.setImageResource(R.drawable.chat_add_n);
					voiceActive = false;
					addMenuOpen = false;
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				}
			});

			// Opens the album picker with a limit of 3 under request 2000, whose result goes to
			// sendQueuedPictures.
			albumLayout.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent returnIntent = new Intent(getApplicationContext(), AlbumSelectActivity.class);
					int limit = 3;
					returnIntent.putExtra("limit", limit);
					startActivityForResult(returnIntent, 2000);
				}
			});

			locationLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The location flow uses prefs' current channel, not the open conversation,
					// for the details passed to SendLocationActivity; with no current channel the
					// tap does nothing.
					final ProPttChannel curChannel = RootActivity.prefs.getCurrentChannel();
					if (curChannel != null) {
						final String location = curChannel.getLastStatus();
						final String userId = curChannel.getUserName();
						final String channelName = curChannel.getDisplayName();
						final String updateTime = curChannel.getLastTalkDateSimple();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							boolean refusedLocation = Permission.checkPermission(ChatActivity.this, "android.permission.ACCESS_FINE_LOCATION");
							boolean refusedLocationDetail = Permission.checkPermission(ChatActivity.this, "android.permission.ACCESS_COARSE_LOCATION");
							boolean refusedImages = Permission.checkPermission(ChatActivity.this, "android.permission.READ_MEDIA_IMAGES");
							// If any of the three checks returns false, all three permissions are
							// requested under 6004, whose result handler continues the same flow;
							// otherwise location use is switched on if needed and the picker
							// opens.
							if (!refusedLocation || !refusedLocationDetail || !refusedImages) {
								ActivityCompat.requestPermissions(ChatActivity.this,
										new String[]{"android.permission.ACCESS_FINE_LOCATION",
												"android.permission.ACCESS_COARSE_LOCATION",
												"android.permission.READ_MEDIA_IMAGES"},
										6004);
							} else {
								if (!RootActivity.userInfo.isUseLocation()) {
									RootActivity.userInfo.setUseLocation(true);
									RootActivity.networkManager.setUseLocation(true);
								}
								FlowManager.getInstance().requestLocation(ChatActivity.this, new LocationCallback() {
									@Override
									public void onReady() {
										Intent locationIntent = new Intent(getApplicationContext(), SendLocationActivity.class);
										locationIntent.putExtra("userID", userId);
										locationIntent.putExtra("location", location);
										locationIntent.putExtra("channelName", channelName);
										locationIntent.putExtra("updateTime", updateTime);
										connected = true;
										startActivityForResult(locationIntent, 1);
									}
								});
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							boolean refusedLocation = Permission.checkPermission(ChatActivity.this, "android.permission.ACCESS_FINE_LOCATION");
							boolean refusedLocationDetail = Permission.checkPermission(ChatActivity.this, "android.permission.ACCESS_COARSE_LOCATION");
							boolean refusedImages = Permission.checkPermission(ChatActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
							if (!refusedLocation || !refusedLocationDetail || !refusedImages) {
								ActivityCompat.requestPermissions(ChatActivity.this,
										new String[]{"android.permission.ACCESS_FINE_LOCATION",
												"android.permission.ACCESS_COARSE_LOCATION",
												"android.permission.WRITE_EXTERNAL_STORAGE"},
										6004);
							} else {
								if (!RootActivity.userInfo.isUseLocation()) {
									RootActivity.userInfo.setUseLocation(true);
									RootActivity.networkManager.setUseLocation(true);
								}
								FlowManager.getInstance().requestLocation(ChatActivity.this, new LocationCallback() {
									@Override
									public void onReady() {
										Intent locationIntent = new Intent(getApplicationContext(), SendLocationActivity.class);
										locationIntent.putExtra("userID", userId);
										locationIntent.putExtra("location", location);
										locationIntent.putExtra("channelName", channelName);
										locationIntent.putExtra("updateTime", updateTime);
										connected = true;
										startActivityForResult(locationIntent, 1);
									}
								});
							}
						} else {
							FlowManager.getInstance().requestLocation(ChatActivity.this, new LocationCallback() {
								@Override
								public void onReady() {
									Intent locationIntent = new Intent(getApplicationContext(), SendLocationActivity.class);
									locationIntent.putExtra("userID", userId);
									locationIntent.putExtra("location", location);
									locationIntent.putExtra("channelName", channelName);
									locationIntent.putExtra("updateTime", updateTime);
									connected = true;
									startActivityForResult(locationIntent, 1);
								}
							});
						}
					}
				}
			});
			
			// File sending only works with a channel open. API 30+ uses the system document picker
			// (request 101); older versions use FilePicker (request 100), on API 23+ only once
			// storage write access is granted.
			fileLayout.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if(channel == null) return;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");
						startActivityForResult(intent, 101);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(ChatActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									5009);
						} else {
							FilePicker filePicker = new FilePicker();
							filePicker.with(ChatActivity.this)
									.setRequestCode(100)
									.start();
						}
					} else {
						FilePicker filePicker = new FilePicker();
						filePicker.with(ChatActivity.this)
								.setRequestCode(100)
								.start();
					}
				}
			});
			
			findViewById(R.id.close_button).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			
			// Touching the input stops speech and closes both panels; returning false lets the
			// EditText still handle the touch itself.
			inputText.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					inputText.requestFocus();
					if(speechRecognizer != null)
						speechRecognizer.stopListening();
					voiceIcon.setImageResource(R.drawable.selector_chat_voice);
					
					if(addMenuOpen)
					{
						slidingLayout.setVisibility(View.GONE);
						addMenuOpen = false;
						addButton.setImageResource(R.drawable.chat_add_n);
						
					}
					if(voiceActive)
					{
						slidingVoiceLayout.setVisibility(View.GONE);
						voiceActive = false;
					}	
					return false;
				}
			});

			// Sends the typed text to the open channel or room, stores the local copy and clears
			// the input, which also turns send off through the text watcher. The started thread
			// only posts the work to the UI thread.
			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread( new Runnable() {
						@Override public void run() {
							runOnUiThread(new Runnable() {
								@Override public void run() {
									String text = inputText.getText().toString();
									// Braces are doubled for sending; the local copy keeps single braces
									if(text.contains("{")) {
										text = text.replace("{","{{");
									}
									if (channel != null) {
										channel.sendPublicMessage(text);
									} else if (chatRoom != null) {
										chatRoom.sendMessage(text);
									}
									if (text.contains("{{")) {
										text = text.replace("{{", "{");
									}
									sendTextMessage(accountName, serverAddress, text);
									inputText.setText("");
								}
							});
						}
					}).start();
				}});
			chatList.setOnScrollListener(new OnScrollListener() {

				@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

				// Marks the view as scrolled to the bottom only when scrolling has stopped and the
				// last visible row, less header and footer counts, reaches the adapter's last
				// index.
				@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
					boolean onBottom = scrollState == OnScrollListener.SCROLL_STATE_IDLE
							&& chatList.getLastVisiblePosition()-chatList.getHeaderViewsCount()-
							chatList.getFooterViewsCount() >= chatAdapter.getCount()-1;
					if(onBottom)
						RootActivity.prefs.setScrolledToBottom(true);
					else
						RootActivity.prefs.setScrolledToBottom(false);
				}});

			// The badge count is refreshed now that the conversation views exist.
			refreshUnreadBadge();
			return layout;
		}

		public ChatPagerAdapter(Context context)
		{
			super();
			this.inflater = LayoutInflater.from(context);
		}

		@Override public int getCount()
		{
			// Always two pages: the list and the conversation.
			return 2;
		}

		@Override public Object instantiateItem(ViewGroup container, int position)
		{
			final View view;
			// Position 0 builds the list; any other position builds the conversation view.
			if (position == 0) view = createChatListView();
			else if (position == 1) view = createMainView();
			else view = createMainView();

			container.addView(view);
			return view;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object key) {
			// Removes the page view; instantiating that position again builds it anew and rebinds
			// the fields.
			container.removeView((View)key);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view, so a view matches only the object it was returned
			// as.
			return view == object;
		}
	}
}
