/*
 * Lets the user invite people to one channel, either by ticking friends in a list or by sending a
 * prepared text through SMS or email. onCreate sets the layout and calls initViews, which loads
 * the channel from the ChannelID extra, builds the friend candidates and wires the buttons. Both
 * tabs share one ListView: showFriendsView and showShareView swap its adapter and its item click
 * handler. Ticked friends are collected in selectedIds. The invite button checks that set against
 * a per-type member limit, then calls inviteUser for each id and closes the screen.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.InvitedUserAdapter;
import app.adapter.ShareListAdapter;
import app.model.ProPttChannel;
import app.model2.ClientConfig;
import app.model2.ConversationState;
import app.model2.ProfileWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InviteActivity extends RootActivity {
	/**
	 * ProfileWrapper candidates for the friends tab, filled once in initViews and handed to
	 * friendAdapter as its items.
	 */
	private List inviteItems;
    private ShareListAdapter shareAdapter;
    private InvitedUserAdapter friendAdapter;
	private Button leftButton;
	private Button rightButton;
    private Button inviteButton;
    private Button selectAllButton;
    private ListView inviteList;
    /**
     * Names of ticked ProfileWrappers, later passed to inviteUser as user ids; switching tabs
     * keeps it, and only select-all clears it.
     */
    private Set selectedIds = new HashSet();
    private int userType;
    private ClientConfig currentAccount2;
    /**
     * Stays null when no ChannelID extra was given, and then the invite button does nothing.
     */
    private ProPttChannel channel = null;
    /**
     * At most one payment dialog is tracked here; showPaymentDialog replaces it and onDestroy
     * dismisses it.
     */
    private Dialog paymentDialog;
    private AlertDialog.Builder dialogBuilder6;

    private void initViews() {
        userType = prefs.getSessionRepository().getServiceType();
        currentAccount2 = prefs.getSessionRepository();

        // The caller sets the From extra. "ChannelDetail" shows only the close button, while any
        // other value shows only the back button, and both of them just finish.
        String fromWhich = getIntent().getStringExtra("From");

        if(fromWhich.equals("ChannelDetail")) {
            findViewById(R.id.back_button2).setVisibility(View.GONE);
            findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }else {
            findViewById(R.id.close_button2).setVisibility(View.GONE);
            findViewById(R.id.back_button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);
        selectAllButton = (Button) findViewById(R.id.btn_select_all);
		inviteButton = (Button) findViewById(R.id.btn_invite);
		inviteList = (ListView) findViewById(R.id.list_invite);
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.Invite));

		leftButton.setText(getString(R.string.MyFriends));
		rightButton.setText("SMS/Email");
		inviteButton.setEnabled(false);

		// -1 is the default when the extra is absent, so channel is only looked up when an id was
		// passed.
		int channelID = getIntent().getIntExtra("ChannelID",-1);
		if(channelID != -1) {
			channel = prefs.getChannels().get(channelID);
		}
        DLog.log(logTag, "channel : " + channel + " channelID : " + channelID);
        inviteItems = new ArrayList();

        // Any exception while collecting candidates is printed and swallowed, so the screen still
        // opens with whatever inviteItems held by then, possibly an empty list.
        try {

            Set members;

            // Everyone already invited or with a pending request is gathered here, so they can be
            // kept out of the candidates along with current members.
            Set selectederIds = new HashSet();
            selectederIds.addAll(channel.getInvitees());
            selectederIds.addAll(channel.getPendingRequests());

            members = channel.getMembers().keySet();
            Map conversationStates = prefs.getFriendMap();
            Set keys = conversationStates.keySet();
            inviteItems = new ArrayList();

            for(Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                ConversationState conversationState = (ConversationState)conversationStates.get(key);
                // A friend is offered only if the unread count equals 30 and the user id is not a
                // member, invitee or pending requester. For example, a friend who is already an
                // invitee is skipped even when the count matches.
                if(conversationState.getUnreadCount() == 30 && !members.contains(conversationState.getUserId())) {
                    if(!selectederIds.contains(conversationState.getUserId()))
                        inviteItems.add(new ProfileWrapper(conversationState));
                }
            }
        }catch (final Exception e){
            e.printStackTrace();
        }

		shareAdapter = new ShareListAdapter(this, true);
        friendAdapter = new InvitedUserAdapter(this, prefs);
        friendAdapter.setItems(inviteItems);

		showFriendsView();

        // Invite starts disabled until something is ticked, and select-all is disabled when there
        // are no candidates at all.
        inviteButton.setEnabled(false);
        if(inviteItems.size() == 0){
            selectAllButton.setEnabled(false);
        }else{
            selectAllButton.setEnabled(true);
        }

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(channel != null) {
                    // "P" channels can only be filled by an account whose type is 2. Other
                    // accounts get the payment dialog instead of inviting.
                    if(channel.getChannelType().equals("P") && prefs.getSessionRepository().getAccountType() != 2){
                        showPaymentDialog();
                    }else {
                        // the member limit depends on the channel type
                        if ((selectedIds.size() + channel.getMembers().size() + channel.getInvitees().size() + channel.getPendingRequests().size())
                                > (channel.getChannelType().equals("F") ? 20 : (channel.getChannelType().equals("P") ? 500 : 0))) {

                            // The selection plus members, invitees and pending requests must stay
                            // within the limit. For example, an "F" channel with 12 members, 3
                            // invitees and 2 pending requests allows 3 picks, and choosing 4 makes
                            // 21 > 20, which shows this alert and invites nobody.
                            showOkDialogWithContent(getString(R.string.AlertMaxInviteUser), "", getString(R.string.OK), null);

                        } else {
                            // Each selected id is invited before the screen closes; the ids are
                            // not checked again at this point.
                            for (Iterator iterator = selectedIds.iterator(); iterator.hasNext(); ) {
                                String name = (String) iterator.next();
                                channel.inviteUser(name);
                            }
                            finish();
                        }
                    }
                }
            }
        });

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftButton.setSelected(true);
				rightButton.setSelected(false);
				showFriendsView();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftButton.setSelected(false);
				rightButton.setSelected(true);
				showShareView();
			}
		});

		// Marks the friends tab as active, to match the showFriendsView call made above.
		leftButton.setSelected(true);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the set and ticks every adapter item, so select-all never unticks
                // anything. It enables invite even though the button is disabled whenever the list
                // is empty.
                List friendList = friendAdapter.getItems();
                int count = friendList.size();
                selectedIds.clear();
                for(int i = 0; i < count; i++) {
                    ProfileWrapper profileWrapper = (ProfileWrapper)friendList.get(i);
                    profileWrapper.setSelected(true);
                    selectedIds.add(profileWrapper.getName());
                }
                friendAdapter.notifyDataSetChanged();

                inviteButton.setEnabled(true);
            }
        });
    }

    private void showPaymentDialog(){
        // A new builder and layout are made on each call, and any earlier dialog is dismissed
        // before the new one is shown, so only one is ever tracked.
        dialogBuilder6 =
                new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogLayout = inflater.inflate(R.layout.custom_request_payment_dialog, null, false);

        dialogLayout.findViewById(R.id.txt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pass purchase screen and closes the dialog, but leaves this activity
                // running.
                Intent intent = new Intent(InviteActivity.this, ProPTTPassActivity.class);
                startActivity(intent);
                if(paymentDialog != null)
                    paymentDialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(paymentDialog != null)
                    paymentDialog.dismiss();
            }
        });

        dialogBuilder6.setView(dialogLayout);

        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }
        paymentDialog = dialogBuilder6.show();
    }

	private void showFriendsView() {
		inviteButton.setVisibility(View.VISIBLE);

        // Tapping a row flips its selected flag, mirrors the change into selectedIds and redraws
        // the list.
        inviteList.setAdapter(friendAdapter);
        inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileWrapper items = friendAdapter.getItem(position);
                items.setSelected(!items.isSelected());
                friendAdapter.notifyDataSetChanged();
                if(items.isSelected())
                    selectedIds.add(items.getName());
                else
                    selectedIds.remove(items.getName());

                // Invite is enabled exactly when at least one friend is ticked.
                if(selectedIds.size() == 0)
                    inviteButton.setEnabled(false);
                else
                    inviteButton.setEnabled(true);
            }
        });
    }

	private void showShareView() {
		// The share tab hides invite, but the ticks made on the friends tab stay in selectedIds.
		inviteButton.setVisibility(View.GONE);

        inviteList.setAdapter(shareAdapter);

        inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message is rebuilt on every tap from the account name, the channel display
                // name and number, fixed text lines and the install link.
                String defaultMessage = "";
                defaultMessage += currentAccount2.getName() + " " + getString(R.string.InviteChannelMessage);
                defaultMessage += "\n" + getString(R.string.InviteChannelMessage2) + channel.getDisplayName();
                defaultMessage += "\n" + getString(R.string.InviteChannelMessage3) + channel.getChannelNo();
                defaultMessage += "\n" + "\n";
                defaultMessage += getString(R.string.InviteChannelMessage4) + "\n";
                defaultMessage += getString(R.string.InviteChannelMessage5) + "\n";
                defaultMessage += getString(R.string.InviteChannelMessage6) + "\n";
                defaultMessage += getString(R.string.InviteChannelMessage7) + "\n";
                defaultMessage += getString(R.string.AppInstallURL);
                // Row 0 is SMS and row 1 is email; taps on any other row are ignored.
                switch (position) {
                    case 0:
                        try {
                            // If no app handles this SMS intent, startActivity throws, and the
                            // catch below shows a not-found dialog.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.putExtra("sms_body", defaultMessage);
                            i.setType("vnd.android-dir/mms-sms");
                            startActivity(i);
                        }catch(Exception e){
                            e.printStackTrace();
                            showOkDialog(getString(R.string.NoFoundActivity), getString(R.string.OK), null);
                        }
                        break;
                    case 1:
                        try {
					    // The send intent carries a subject and a plain-text body; an app chooser
					    // may appear when several apps can handle it.
					    Intent intent = new Intent(Intent.ACTION_SEND);
					    intent.setType("plain/text");
					    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommendTitle));
					    intent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
					    startActivity(intent);
                        }catch(Exception e){
                            e.printStackTrace();
                            showOkDialog(getString(R.string.NoFoundActivity), getString(R.string.OK), null);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onChannelError(ProPttChannel ch, int code, String message) {
        // Only forwards to RootActivity; this screen adds no handling of its own.
        super.onChannelError(ch, code, message);
    }

    @Override
    public void onChannelInfoChanged(ProPttChannel chat, String previousTitle,
                                       String previousDescription, String previousHashTags,
                                       String previousCategory, String previousBackgroundURL) {
        super.onChannelInfoChanged(chat, previousTitle, previousDescription, previousHashTags,
                previousCategory, previousBackgroundURL);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, because every findViewById there depends on it.
		setContentView(R.layout.activity_invite);

		initViews();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity, and the field is
        // cleared to drop the reference.
        if(paymentDialog != null) {
            paymentDialog.dismiss();
            paymentDialog = null;
        }
    }

    @Override
    public void onPresenceUpdated(String address, String presence) {
        super.onPresenceUpdated(address, presence);
        // The presence callback may arrive off the main thread, so the list refresh is posted to
        // the UI thread. friendAdapter is only set once initViews has run, hence the null check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(friendAdapter != null) {
                    friendAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
