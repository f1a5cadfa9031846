/*
 * Drives a screen for finding users and managing friend requests, switching one container between
 * a search panel and a requests panel through two tab buttons. Searches go out through
 * networkManager and the results come back in onProfileSearched, which fills searchResults for the
 * list adapter. The requests tab rebuilds the incoming and outgoing lists from the repository's
 * friend map and sorts them. Click listeners on the rows call the group's add, delete, accept and
 * deny methods, then update the lists and pendingCount. On leaving, pendingCount is reported to
 * the caller as the NewRequesting result.
 */
package com.lorletra.proptt.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.RequestExpandableAdapter;
import app.adapter.UserSearchAdapter;
import app.model2.ConversationState;
import app.model2.PTTRepository2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends RootActivity{
	private View choiceView, actionBar, searchBar, letsSearchView, searchEmptyView, searchResultView, buttonLayout, recommendLayout;
	private LinearLayout adderLayout, searchLayout, requestLayout;
	private View emailLayout, messageLayout;
	private EditText searchInput;
	private Button deleteButton, searchButton, leftButton, rightButton;
	private ListView userListView;
	private ExpandableListView requestListView;
	private UserSearchAdapter userAdapter;
	private RequestExpandableAdapter requestAdapter;
	/**
	 * Incoming and outgoing lists are handed to requestAdapter as these same instances, so they
	 * are changed in place and then followed by notifyDataSetChanged rather than replaced.
	 */
	private ArrayList incomingRequests = new ArrayList();
	private ArrayList outgoingRequests = new ArrayList();
	
	private Comparator userComparator;
	private LayoutInflater inflater;
	/**
	 * Friend map read once in initViews; updatePendingCount and the search filter in
	 * onProfileSearched both read it, so it must be set before either runs.
	 */
	private Map buddyMap;
	
	private boolean initialized = false;
	/**
	 * Number of incoming requests still waiting; it controls the add_friends_badge and becomes the
	 * NewRequesting result extra when the screen closes.
	 */
	private int pendingCount=0;
	private TextView messageText, emailText;
	private String myUserId;
	/**
	 * Backing list for userAdapter: it is cleared by searchUsers, filled by onProfileSearched and
	 * shrunk by the row listeners.
	 */
	private ArrayList searchResults = new ArrayList();
	private Resources resources;
	
	
	View.OnClickListener addBuddyListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String userID = null, name = null;
			// The row index comes from the button's tag; a missing tag makes the unboxing throw
			// NullPointerException, and a tag of another type throws ClassCastException.
			int position = (Integer) v.getTag();
			JSONObject json = userAdapter.getItem(position);

			try {
				userID = json.getString("UserID");
				
				try {
					// If decoding fails, name stays null and addBuddyWithName still gets called
					// with it.
					name = URLDecoder.decode(json.getString("Name"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				int seqNum = networkManager.getGroup().addBuddyWithName(userID, name);
				
				DLog.log(logTag, "Sequence : " + seqNum);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The row is removed even if reading the JSON failed. Later rows shift down: with
			// three results, tapping index 1 leaves two, and the old index 2 becomes index 1 after
			// the refresh.
			searchResults.remove(position);
			userAdapter.notifyDataSetChanged();
		}
	};

	View.OnClickListener removeBuddyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userID=null;
			int position = (Integer) v.getTag();
			JSONObject json = userAdapter.getItem(position);
			
			try {
				userID = json.getString("UserID");
				networkManager.getGroup().deleteBuddy(userID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			searchResults.remove(position);
			userAdapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener removeRequestListener = new View.OnClickListener() {
	
		public void onClick(View v) {
			ConversationState buddy = null;
			int position = (Integer) v.getTag();
			
			// With no incoming requests, the outgoing entries sit in adapter group 0; otherwise
			// they are in group 1. The same position then indexes outgoingRequests, so with two
			// incoming and three outgoing entries, tapping position 2 reads group 1 child 2 and
			// removes outgoingRequests[2].
			if(incomingRequests.isEmpty()) {
				buddy = requestAdapter.getChild(0, position);
			} else {
				buddy = requestAdapter.getChild(1, position);
			}
			
			String userID = buddy.getName();
			networkManager.getGroup().deleteBuddy(userID);
			DLog.log("확인", "userID :" +userID +", position :" + position );
			outgoingRequests.remove(position);
			requestAdapter.notifyDataSetChanged();
			
			// When both lists are empty, the empty placeholder replaces the expandable list, the
			// same check that showRequests makes.
			if(incomingRequests.size() == 0 & outgoingRequests.size() == 0){
				requestLayout.findViewById(R.id.request_empty).setVisibility(View.VISIBLE);
				requestLayout.findViewById(R.id.expandable_request).setVisibility(View.GONE);
			}
		}
	};
	
	View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userID=null;
			int position = (Integer) v.getTag();
			JSONObject json = userAdapter.getItem(position);
			
			try {
				userID = json.getString("UserID");
				networkManager.getGroup().acceptBuddy(userID, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			searchResults.remove(position);

			// Accepting from a search row also lowers pendingCount; the badge is hidden only when
			// the count reaches exactly zero.
			--pendingCount;

			if (pendingCount == 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
			userAdapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener acceptRequestListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String userID=null;
			int position = (Integer) v.getTag();
			
			// Accept and deny act only on incoming requests, so they always read adapter group 0
			// and remove from incomingRequests at the same index.
			ConversationState buddy = requestAdapter.getChild(0, position);
			userID = buddy.getName();
			networkManager.getGroup().acceptBuddy(userID, true);
			incomingRequests.remove(position);
			--pendingCount;

			if (pendingCount == 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
			requestAdapter.notifyDataSetChanged();
			
			if(incomingRequests.size() == 0 & outgoingRequests.size() == 0){
				requestLayout.findViewById(R.id.request_empty).setVisibility(View.VISIBLE);
				requestLayout.findViewById(R.id.expandable_request).setVisibility(View.GONE);
			}
		}
	};
	
	View.OnClickListener denyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userID=null;
			int position = (Integer) v.getTag();
			JSONObject json = userAdapter.getItem(position);
			
			try {
				userID = json.getString("UserID");
				networkManager.getGroup().denyBuddy(userID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			searchResults.remove(position);
			
			--pendingCount;

			if (pendingCount == 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
			userAdapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener denyRequestListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String userID=null;
			int position = (Integer) v.getTag();
			ConversationState buddy = requestAdapter.getChild(0, position);
			userID = buddy.getName();
			networkManager.getGroup().denyBuddy(userID);
			incomingRequests.remove(position);
			
			--pendingCount;

			if (pendingCount == 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
			requestAdapter.notifyDataSetChanged();
			
			if(incomingRequests.size() == 0 & outgoingRequests.size() == 0){
				requestLayout.findViewById(R.id.request_empty).setVisibility(View.VISIBLE);
				requestLayout.findViewById(R.id.expandable_request).setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Switches the container to the requests panel and rebuilds both lists from scratch on each
	 * call, so repository changes since the last visit show up. Any exception is printed and
	 * ignored, which can leave the panel half updated.
	 */
	private void showRequests(){
		try {
			// The count is reset and then recomputed in the loop below. Its result matches
			// updatePendingCount, but this version reads a fresh map from the repository instead
			// of the cached buddyMap.
			pendingCount=0;
			rightButton.setSelected(true);
			leftButton.setSelected(false);
			incomingRequests.clear();
			outgoingRequests.clear();
			adderLayout.removeAllViews();
			adderLayout.addView(requestLayout);
			
			PTTRepository2 repository2 = PTTRepository2.initInstance(AddFriendActivity.this);
			Map buddyMap = repository2.getFriendMap();
			Collection values = buddyMap.values();
			Iterator itr = values.iterator();
			
			// state 20 marks a received request, 10 a sent one
			while (itr.hasNext()) {
				// A single entry can land in only one list, since the two state values are
				// different.
				ConversationState cs = (ConversationState) itr.next();
				if (cs.getUnreadCount() == 20) {
					incomingRequests.add(cs);
					++pendingCount;
				}
				if (cs.getUnreadCount() == 10) {
					outgoingRequests.add(cs);
				}
			}
			
			if (pendingCount> 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
			
			// Both lists are sorted by name through userComparator, which is only assigned near
			// the end of initViews. This works because showRequests runs only from the tab click,
			// after onCreate has returned.
			Collections.sort(incomingRequests, userComparator);
			Collections.sort(outgoingRequests, userComparator);
			
			requestAdapter.notifyDataSetChanged();
			
			if(incomingRequests.size() == 0 & outgoingRequests.size() == 0){
				requestLayout.findViewById(R.id.request_empty).setVisibility(View.VISIBLE);
				requestLayout.findViewById(R.id.expandable_request).setVisibility(View.GONE);
			} else {
				requestLayout.findViewById(R.id.request_empty).setVisibility(View.GONE);
				requestLayout.findViewById(R.id.expandable_request).setVisibility(View.VISIBLE);
			}
			
			// Every group is expanded, and the group click listener set in initViews consumes
			// taps, so groups cannot be collapsed.
			for(int i=0; i<requestAdapter.getGroupCount(); i++){
				requestListView.expandGroup(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts an asynchronous search. The progress dialog opened here is closed in
	 * onProfileSearched, and results are cleared first so the list stays empty until the response
	 * is parsed.
	 */
	private void searchUsers(){
		try {
			String searchID = searchInput.getText().toString().trim();
			showProgressDialog();
			searchResults.clear();
			userAdapter.notifyDataSetChanged();
			networkManager.searchProfile(searchID);
			letsSearchView.setVisibility(View.GONE);
			searchEmptyView.setVisibility(View.GONE);
			searchResultView.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Wires up the whole screen once from onCreate. Order matters here: buddyMap is read before
	 * updatePendingCount, and the adapters get the shared lists before any listener can change
	 * them.
	 */
	private void initViews() {
		buddyMap = PTTRepository2.initInstance(AddFriendActivity.this).getFriendMap();
		resources = getResources();
		inflater = getLayoutInflater();
		
		actionBar = findViewById(R.id.add_friends_action_bar);
		adderLayout = (LinearLayout) findViewById(R.id.add_friends_adder);
		// The search and request panels are inflated without a parent, so the tab buttons can swap
		// them in and out of adderLayout.
		searchLayout = (LinearLayout) inflater.inflate(R.layout.custom_user_search, null, false);
		letsSearchView = searchLayout.findViewById(R.id.lets_user_search);
		searchEmptyView = searchLayout.findViewById(R.id.user_search_empty);
		recommendLayout = searchLayout.findViewById(R.id.layout_recommend_share);
		buttonLayout = findViewById(R.id.layout_l_r_button);
		
		messageLayout= searchLayout.findViewById(R.id.layout_message);
		emailLayout= searchLayout.findViewById(R.id.layout_email);
		
		// Underlines the whole label by spanning from index 0 to the string's length.
		SpannableString unSpanString = new SpannableString(getText(com.lorletra.proptt.R.string.Message));
		unSpanString.setSpan(new UnderlineSpan(), 0, unSpanString.length(), 0);
		messageText = (TextView)searchLayout.findViewById(R.id.txt_message_recommend);
		messageText.setText(unSpanString);
		
		SpannableString unSpanString2 = new SpannableString(getText(com.lorletra.proptt.R.string.Email));
		unSpanString2.setSpan(new UnderlineSpan(), 0, unSpanString2.length(), 0);
		emailText = (TextView)searchLayout.findViewById(R.id.txt_email_recommend);
		emailText.setText(unSpanString2);
		
		SpannableString unSpanString3 = new SpannableString(getText(com.lorletra.proptt.R.string.Facebook));
		unSpanString3.setSpan(new UnderlineSpan(), 0, unSpanString3.length(), 0);
		
		searchResultView = searchLayout.findViewById(R.id.user_search_result);
		searchBar = searchLayout.findViewById(R.id.add_friend_search_bar);
		
		requestLayout = (LinearLayout) inflater.inflate(R.layout.custom_requests, null, false);
		
		adderLayout.addView(searchLayout);
		
		choiceView = findViewById(R.id.add_friends_choice_btn);
		leftButton = (Button) choiceView.findViewById(R.id.left_btn);
		rightButton = (Button) choiceView.findViewById(R.id.right_btn);
		
		searchInput = (EditText) searchBar.findViewById(R.id.edit_search_input);
		deleteButton = (Button) searchBar.findViewById(R.id.btn_delete);
		searchButton = (Button) searchBar.findViewById(R.id.btn_search_button);
		
		searchInput.setHint(getString(com.lorletra.proptt.R.string.BuddySearchBarPlaceHolder));
		
		// Sets the badge at startup from buddyMap, before the requests tab has ever been opened.
		updatePendingCount();
		
		userListView = (ListView) searchResultView.findViewById(R.id.user_search_list_view);
		userAdapter = new UserSearchAdapter(AddFriendActivity.this, searchResults);
		userAdapter.setOnAddClickListener(addBuddyListener);
		userAdapter.setOnDeleteClickListener(removeBuddyListener);
		userAdapter.setOnAcceptClickListener(acceptListener);
		userAdapter.setOnDenyClickListener(denyListener);
		userListView.setAdapter(userAdapter);
		
		requestListView = (ExpandableListView) requestLayout.findViewById(R.id.expandable_request);
		requestAdapter = new RequestExpandableAdapter(AddFriendActivity.this, incomingRequests, outgoingRequests, PTTRepository2.initInstance(AddFriendActivity.this));
		requestListView.setAdapter(requestAdapter);
		requestAdapter.setUndoListener(removeRequestListener);
		requestAdapter.setOkListener(acceptRequestListener);
		requestAdapter.setCancelListener(denyRequestListener);
		
		// Own user id, used in onProfileSearched to leave the current user out of search results.
		myUserId = prefs.getSessionRepository().getUserId();
		
		buttonLayout.setVisibility(View.VISIBLE);
		
		((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.UserAdd));
		findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes 400 ms after onPauseHook on the main activity, posted through
				// the action bar view. The close button below finishes at once with the same
				// result.
				prefs.getMainActivity().onPauseHook();
				actionBar.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.putExtra("NewRequesting", pendingCount>0);
						setResult(RESULT_OK, intent);
						finish();
					}
				}, 400);
			}
		});
		
		findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	              Intent intent = new Intent();
	              intent.putExtra("NewRequesting", pendingCount>0);
	              setResult(RESULT_OK, intent);
	              finish();
	           }
	        });
		
		requestListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				   int groupPosition, long id) {
				// Returning true marks group clicks as handled, which stops the list from
				// collapsing or expanding groups.
				return true;
			}
		});
		
		
		userComparator = new Comparator() {

			public int compareUsers(ConversationState o1,
					ConversationState o2) {
				return o1.getName().compareTo(o2.getName());
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareUsers((ConversationState) lhs,
						(ConversationState) rhs);
			}
		};
		
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int i, int i2, int i3) {
				// Search needs at least two non-blank characters: " a " trims to length 1 and
				// turns search off, while "ab" turns it on and shows the clear button.
				if(cs.toString().trim().length() > 1){
					deleteButton.setVisibility(View.VISIBLE);
					searchButton.setEnabled(true);
				}else{
					deleteButton.setVisibility(View.INVISIBLE);
					searchButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int i, int i2,int i3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers onTextChanged, which hides this button and turns off
				// search.
				searchInput.setText(null);
			}
		});
		
		leftButton.setText(getText(com.lorletra.proptt.R.string.SearchUser));
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				rightButton.setSelected(false);
				
				// Tab switches swap the content of adderLayout; the search panel keeps its state
				// because searchLayout is reused, not inflated again.
				adderLayout.removeAllViews();
				adderLayout.addView(searchLayout);
			}
		});
		
		rightButton.setText(getText(com.lorletra.proptt.R.string.Requests));
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRequests();
			}
		});
		
		leftButton.setSelected(true);
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Any editor action starts a search and is consumed by returning true, without the
				// length check that controls searchButton.
				searchUsers();
				return true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchUsers();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden only on the button path, not on the editor-action path
				// above.
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
		});

		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If no app can handle the intent, startActivity throws
					// ActivityNotFoundException; the catch block turns that into a dialog.
					Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

					smsIntent.putExtra("sms_body", getString(R.string.recommendContent1)+"\n"+getString(R.string.recommendContent2)+"\n"+getString(R.string.HOMEPAGE));
					smsIntent.setType("vnd.android-dir/mms-sms");

					startActivity(smsIntent);
				} catch (Exception e) {
					e.printStackTrace();
					showOkDialog(getString(R.string.NoFoundActivity), getString(R.string.OK),
							null);
				}

			}
		});
		
		emailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,	getString(R.string.recommendTitle));
					// The body matches the SMS text above: the two recommendation strings and the
					// homepage string, one per line.
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,	getString(R.string.recommendContent1)+"\n"+getString(R.string.recommendContent2)+"\n"+getString(R.string.HOMEPAGE));

					startActivity(emailIntent);
				} catch (Exception e) {
					e.printStackTrace();
					showOkDialog(getString(R.string.NoFoundActivity), getString(R.string.OK),
							null);
				}
			}
		});
	}
	
	/**
	 * Counts entries in buddyMap whose state is 20 and shows or hides the badge to match. Entries
	 * in state 10 are not counted.
	 */
	public void updatePendingCount() {
		try {
			pendingCount=0;
			Collection values = buddyMap.values();
			Iterator itr = values.iterator();

			while (itr.hasNext()) {
				ConversationState cs = (ConversationState) itr.next();
				if (cs.getUnreadCount() == 20) {
					++pendingCount;
				}
			}

			if (pendingCount > 0) {
				findViewById(R.id.add_friends_badge).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result must be set before super.onBackPressed, which finishes the activity and sends the
	 * result back.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("NewRequesting", pendingCount>0);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	@Override
	public void onBuddyRequested(int seqNum, String userID, String token) {
		super.onBuddyRequested(seqNum, userID, token);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The response may arrive off the main thread, so parsing and view updates run through
	 * runOnUiThread. A null response does nothing and leaves the progress dialog open.
	 */
	@Override
	public void onProfileSearched(final String json) {
		super.onProfileSearched(json);
		if (json != null) {
			try {
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						dismissProgressDialog();
						try {
							JSONObject o = new JSONObject(json);
							JSONArray array = null;
							// A ResponseCode of 204 switches to the empty view. For account types
							// 3 and 4 it also hides the recommend links.
							if(o.has("ResponseCode") && o.getInt("ResponseCode") == 204){
								searchEmptyView.setVisibility(View.VISIBLE);
								if(prefs.getSessionRepository().getAccountType() == 3 || prefs.getSessionRepository().getAccountType() == 4)
									recommendLayout.setVisibility(View.GONE);
								letsSearchView.setVisibility(View.GONE);
								searchResultView.setVisibility(View.GONE);
							}
							
							// After the 204 branch the code still asks for the User array. If it
							// is missing, getJSONArray throws, the catch prints the error, and the
							// refresh below still runs.
							array = o.getJSONArray("User");
							
							for (int i = 0; i < array.length(); ++i) {
								String userId = array.getJSONObject(i).getString("UserID");
								// Users already in buddyMap and the current user are skipped. A
								// response with ids A, B and your own id, where B is already a
								// friend, adds only A.
								if(buddyMap.get(userId)==null && !myUserId.equals(userId))
									searchResults.add(array.getJSONObject(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						userAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
