/*
 * Shows one channel's details in two tabs, an information list and a member list, and offers the
 * join, subscribe, withdraw, accept, reject, edit and delete actions that fit the channel's type,
 * status and whether the session user owns it. initViews reads the channel id from the launching
 * intent. It prefers the locally stored ProPttChannel and falls back to the JSON passed in the
 * "data" extra, then picks which bottom button layout to show and wires the listeners. Channel
 * events arrive through the RootActivity callbacks overridden here. Each is filtered by channel id
 * and, on the UI thread, rebuilds the member list: owner first, then the rest sorted by tag,
 * presence and user id. The scratch map memberMap, the memberList handed to the user adapter and
 * the single tracked dialog in dialog9 are shared by all these paths.
 */
package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.ChannelDetailAdapter;
import app.adapter.UserListAdapter;
import app.friend.dialog.FriendDialog;
import app.model.ProPttChannel;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;
import app.model2.UserProfile;
import app.util2.CombinedComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on RootActivity for prefs, networkManager, userInfo, logger, logTag and the progress and
 * OK dialog helpers used below; the annotated on... methods override its channel event callbacks
 * and call the superclass version first, except onChannelUpdated and onMembers.
 */
public class ChannelDetailActivity extends RootActivity {

    private View actionBarView;
    private View channelDetailButtonView;

    /**
     * detailList shows infoAdapter on the information tab; userList shows userAdapter on the users
     * tab.
     */
    private ListView detailList;
    private ListView userList;

    /**
     * Bottom action bars; initViews makes at most one of them visible, chosen from the channel
     * type, status and ownership.
     */
    private LinearLayout hostBottomLayout;
    private LinearLayout invitedBottomLayout;
    private LinearLayout withdrawBottomLayout;
    private LinearLayout joinBottomLayout;
    private LinearLayout subscriptionBottomLayout;
    private LinearLayout oneToOneBottomLayout;

    private TextView guideCommentText;

    private Button leftTabButton;
    private Button rightTabButton;
    private Button editChannelButton;
    private Button leaveChannelButton;
    private Button joinChannelButton;
    private Button withdrawChannelButton;
    private Button deleteChannelButton;
    private Button acceptButton;
    private Button rejectButton;
    private Button editOneToOneButton;
    private Button deleteOneToOneButton;
    private Button subscriptionButton;

    /**
     * userAdapter is created only for a locally stored channel whose type is not "S", so it stays
     * null otherwise and the member rebuilds guard against that.
     */
    private ChannelDetailAdapter infoAdapter;
    private UserListAdapter userAdapter;

    /**
     * Channel found by id in prefs.getChannels(); null when the channel is known only from the
     * JSON extra, in which case the event callbacks below skip their refresh.
     */
    private ProPttChannel channel;

    /**
     * Starts as the "ChannelID" extra (default -1) and is replaced by the JSON's ChannelID when
     * that parses; every callback compares event channel ids against it.
     */
    private int channelId;
    /**
     * Copied from the channel or the optional JSON "Status"; stays 0 when neither supplies it, and
     * the subscription button treats 20 as already subscribing.
     */
    private int channelStatus;

    /**
     * Empty defaults keep the equals calls in initViews from failing when no source sets a type;
     * an empty type falls to the final branch, which with no local channel shows the subscription
     * layout.
     */
    private String channelType = "";
    private String ownerName2 = "";
    /**
     * Raw JSON from the "data" extra, forwarded unchanged to EditChannelActivity by the edit
     * button.
     */
    private String channelJsonText = "";

    /**
     * True when the channel's owner id equals the session user's id; decides the host layout, the
     * edit buttons and infoAdapter.setShowExtra.
     */
    private boolean isOwner;

    /**
     * Session repository; its user id is compared against the leader argument in onChannelUpdated2
     * and onChannelSelected to decide whether to close the screen.
     */
    private ClientConfig currentUser2;
    private JSONObject channelJson;
    /**
     * The one dialog this activity tracks; each show method dismisses the previous one before
     * storing the new one, and onDestroy dismisses it.
     */
    private Dialog dialog9;

    /**
     * Rebuilt by every show method, so it only ever describes the latest dialog.
     */
    private AlertDialog.Builder dialogBuilder3;

    /**
     * Result of channel.getAllowedChannels(), passed to userAdapter.setJoinedIds.
     */
    private Set memberIds;
    /**
     * Taken from prefs and used to switch screen modes, close the right drawer and start
     * LoginActivity.
     */
    private MainActivity mainActivity;

    /**
     * requestCodeEdit starts EditChannelActivity; onActivityResult handles it and requestCodeMain.
     */
    private final int requestCodeMain = 101;
    private final int requestCodeOther = 102;
    private final int requestCodeEdit = 103;
    private final int requestCodeDialog = 1012;

    /**
     * Set to this in onCreate; the callbacks read selfActivity.channel because their own parameter
     * named channel hides the field.
     */
    private ChannelDetailActivity selfActivity;

    /**
     * Built in initViews and combined, in the order tag, presence, user id, for each member sort.
     */
    private Comparator selfFirstComparator;
    private Comparator nameComparator;
    private Comparator idComparator;
    /**
     * Scratch copy of the channel's members; each rebuild fills it, removes the owner and empties
     * it again.
     */
    private Map memberMap = new HashMap();
    /**
     * Owner's profile from the latest rebuild, or null when the owner is not in the channel's
     * member map.
     */
    private UserProfile ownerMember;
    /**
     * Ordered list handed to userAdapter; the owner, when present, is always its first entry.
     */
    ArrayList memberList = new ArrayList();
    /**
     * Rebuilds memberList: copies the channel's members into memberMap, pulls the owner out and
     * puts it first, sorts the rest and hands the list to userAdapter. For members {A (owner), B,
     * C} the result is A followed by B and C in comparator order. Only called once initViews has
     * run; the information list is refreshed even for "S" channels that have no user adapter, and
     * any exception is printed and dropped.
     */
    private void refreshMembers() {
        try {
            if (userAdapter != null) {
                memberList.clear();
                memberMap.putAll(selfActivity.channel.getMembers());
                ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                // Removing the owner keeps it out of the sort so it is not listed twice.
                memberMap.remove(selfActivity.channel.getOwnerId());

                if (ownerMember != null) {
                    memberList.add(ownerMember);
                }
                ArrayList members = new ArrayList(memberMap.values());

                Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                memberList.addAll(members);
                userAdapter.setUsers(memberList);
                userAdapter.notifyDataSetChanged();
                // putAll only adds entries, so emptying the map stops members who have since left
                // from carrying into the next rebuild.
                memberMap.clear();
            }
            infoAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launching intent, resolves the channel, fills both adapters, picks the bottom
     * layout and attaches every button and list listener; called once from onCreate after the
     * content view is set.
     */
    private void initViews() {
        // Set before anything else, so every later path that calls finish returns RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK);

        // The cast assumes prefs holds the MainActivity instance; the join, login and drawer
        // actions below all go through it.
        mainActivity = (MainActivity) prefs.getMainActivity();
        currentUser2 = PTTRepository2.initInstance(this).getSessionRepository();

        actionBarView = findViewById(R.id.channel_detail_action_bar);
        channelDetailButtonView = findViewById(R.id.btn_channel_detail);
        detailList = (ListView) findViewById(R.id.list_channel_detail);
        userList = (ListView) findViewById(R.id.list_channel_users);

        hostBottomLayout = findViewById(R.id.layout_channel_host_bottom);
        invitedBottomLayout = findViewById(R.id.layout_channel_invited_bottom);
        withdrawBottomLayout = findViewById(R.id.layout_channel_withdraw_bottom);
        joinBottomLayout = findViewById(R.id.layout_channel_join_bottom);
        oneToOneBottomLayout = findViewById(R.id.layout_channel_1_1_bottom);
        subscriptionBottomLayout = findViewById(R.id.layout_channel_subscription_bottom);

        leftTabButton = (Button) channelDetailButtonView.findViewById(R.id.left_btn);
        rightTabButton = (Button) channelDetailButtonView.findViewById(R.id.right_btn);
        leaveChannelButton = (Button) findViewById(R.id.btn_leave_channel);
        joinChannelButton = (Button) findViewById(R.id.btn_join_channel);
        withdrawChannelButton = (Button) findViewById(R.id.btn_withdraw_channel);
        deleteChannelButton = (Button) findViewById(R.id.btn_delete_channel);
        editChannelButton = (Button) findViewById(R.id.btn_edit_channel);
        editOneToOneButton = (Button) findViewById(R.id.btn_edit_1_1_channel);
        deleteOneToOneButton = (Button) findViewById(R.id.btn_delete_1_1_channel);
        subscriptionButton = findViewById(R.id.button_subscription);
        acceptButton = findViewById(R.id.button_accept);
        rejectButton = findViewById(R.id.button_reject);
        guideCommentText = findViewById(R.id.text_guide_comment);

        // The screen opens on the information tab; the users layout stays hidden until the right
        // tab is chosen.
        leftTabButton.setText(getString(R.string.Information));
        leftTabButton.setSelected(true);
        rightTabButton.setText(getString(R.string.ChannelUsers));
        rightTabButton.setSelected(false);

        findViewById(R.id.layout_information).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_channel_users).setVisibility(View.GONE);

        ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(getString(R.string.ChannelDetail));
        actionBarView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Profiles whose tags contain this channel's id sort ahead of those whose tags do not;
        // when both or neither contain it the result is 0 and the next comparator decides.
        // Example: left tagged, right not, gives -1, so left comes first. channelId is read at
        // compare time, after initViews has set it.
        selfFirstComparator = new Comparator() {
            public int compareProfiles(UserProfile left, UserProfile right) {
                boolean selfIn;
                boolean otherIn;

                selfIn = left.getTags().contains(channelId);
                otherIn = right.getTags().contains(channelId);

                if (selfIn && otherIn) {
                    return 0;
                } else if (selfIn) {
                    return -1;
                } else if (otherIn) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Object left, Object right) {
                return compareProfiles((UserProfile) left, (UserProfile) right);
            }
        };

        // Orders by user id, ascending.
        idComparator = new Comparator() {
            public int compareProfiles(UserProfile left, UserProfile right) {
                return left.getUserId().compareTo(right.getUserId());
            }

            @Override
            public int compare(Object left, Object right) {
                return compareProfiles((UserProfile) left, (UserProfile) right);
            }
        };

        // Orders by presence with the arguments swapped, so it is descending: a profile with
        // presence 2 sorts ahead of one with presence 1.
        nameComparator = new Comparator() {
            public int compareProfiles(UserProfile left, UserProfile right) {
                return right.getPresence().compareTo(left.getPresence());
            }

            @Override
            public int compare(Object left, Object right) {
                return compareProfiles((UserProfile) left, (UserProfile) right);
            }
        };

        // The two tab buttons toggle their selected state and show exactly one of the information
        // and users layouts.
        leftTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                rightTabButton.setSelected(false);

                findViewById(R.id.layout_information).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_channel_users).setVisibility(View.GONE);
            }
        });

        rightTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                leftTabButton.setSelected(false);

                findViewById(R.id.layout_information).setVisibility(View.GONE);
                findViewById(R.id.layout_channel_users).setVisibility(View.VISIBLE);
            }
        });

        // Passes both the id and the raw JSON so the editor has the same data this screen started
        // from; the result returns with requestCodeEdit.
        editChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit = new Intent(ChannelDetailActivity.this, EditChannelActivity.class);
                edit.putExtra("ChannelID", channelId);
                edit.putExtra("data", channelJsonText);
                startActivityForResult(edit, requestCodeEdit);
            }
        });

        infoAdapter = new ChannelDetailAdapter(this);

        try {
            // A missing extra yields -1, which matches no stored channel unless the JSON below
            // supplies an id.
            channelId = getIntent().getIntExtra("ChannelID", -1);
            channelJsonText = getIntent().getStringExtra("data");

            // When the JSON parses, its ChannelID wins over the extra; a parse failure keeps the
            // extra's id and leaves channelJson null.
            if (channelJsonText != null) {
                try {
                    channelJson = new JSONObject(channelJsonText);
                    channelId = channelJson.getInt("ChannelID");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A null result switches the whole setup to the JSON fallback further down.
            channel = prefs.getChannels().get(channelId);

            if (channel != null) {
                infoAdapter.bindChannel(channel);

                // Type "S" channels get no user adapter; their tab bar is hidden below, so only
                // the information tab is reachable.
                if (!channel.getChannelType().equals("S")) {
                    userAdapter = new UserListAdapter(this, channel);
                    memberIds = channel.getAllowedChannels();
                    userAdapter.setJoinedIds(memberIds);
                    userAdapter.setSession(prefs);
                    userAdapter.setFilterText(channel.getOwnerId());

                    memberList.clear();

                    memberMap.putAll(channel.getMembers());
                    ownerMember = (UserProfile) memberMap.get(channel.getOwnerId());
                    memberMap.remove(channel.getOwnerId());

                    // Both branches put the owner first; the sort runs only when other members
                    // remain. With the owner as the only member the list is just [owner].
                    if (memberMap.size() != 0) {
                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }
                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                    } else {
                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }
                    }

                    userAdapter.setUsers(memberList);
                    memberMap.clear();
                    userList.setAdapter(userAdapter);
                    userAdapter.notifyDataSetChanged();
                    // The "ShowUsers" extra opens the users tab by simulating a tab click, except
                    // at status 10, where the invite layout is shown instead.
                    if (channel.getStatus() != 10 && getIntent().getBooleanExtra("ShowUsers", false)) rightTabButton.performClick();
                }

                // With a null owner id, isOwner keeps its false default.
                if (channel.getOwnerId() != null) isOwner = channel.getOwnerId().equals(prefs.getSessionRepository().getUserId());

                infoAdapter.setShowExtra(isOwner);

                channelType = channel.getChannelType();
                channelStatus = channel.getStatus();
                ownerName2 = channel.getOwnerName();
            } else {
                // JSON fallback: getString throws JSONException for a missing key, which is caught
                // here and leaves the later fields at their defaults; "Status" is optional and
                // channelStatus stays 0 without it.
                try {
                    if (channelJson != null) {
                        channelType = channelJson.getString("ChannelType");
                        isOwner = channelJson.getString("OwnerID").equals(prefs.getSessionRepository().getUserId());

                        if (channelJson.has("Status")) {
                            channelStatus = channelJson.getInt("Status");
                        }
                        ownerName2 = channelJson.getString("OwnerName");
                        infoAdapter.updateFromJson(channelJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Picks the bottom layout: "S" and "C" channels by connection state, other types by
            // status and ownership.
            if (channelType.equals("S")) {
                // INVISIBLE hides the tab buttons but keeps their space.
                channelDetailButtonView.setVisibility(View.INVISIBLE);
                if (channel != null) {
                    if (channel.isConnected()) {
                        joinBottomLayout.setVisibility(View.INVISIBLE);
                        withdrawBottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        joinBottomLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    joinBottomLayout.setVisibility(View.VISIBLE);
                }
            } else if (channelType.equals("C")) {
                // A "C" channel shows the join bar only when it is stored locally and not
                // connected; otherwise no bottom layout appears.
                if (channel != null && !channel.isConnected()) {
                    joinBottomLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (channel != null) {
                    // Status 10 shows the invite bar with the owner's name prefixed to the invite
                    // message and wires accept and reject.
                    if (channel.getStatus() == 10) {
                        invitedBottomLayout.setVisibility(View.VISIBLE);
                        guideCommentText.setText(ownerName2 + getString(R.string.InvitedMessage));

                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A "P" channel cannot be accepted by a session user at level 1;
                                // the alert offers the pass screen instead.
                                if (!channelType.equals("1") && channelType.equals("P") && prefs.getSessionRepository().getUserLevel() == 1) {
                                    showAlertDialog(getString(R.string.AlertCannotJoinPaidChannel));
                                    return;
                                }

                                // Both accept and reject pass the channel's last speaker and then
                                // close this screen.
                                channel.acceptInvite(channel.getLastSpeaker());
                                finish();
                            }
                        });

                        rejectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                channel.denyInvite(channel.getLastSpeaker());
                                finish();
                            }
                        });
                    } else {
                        // One-to-one channels: non-owners lose the edit button but keep delete,
                        // which for them unsubscribes.
                        if (channelType.equals("1")) {
                            oneToOneBottomLayout.setVisibility(View.VISIBLE);
                            if (!isOwner) editOneToOneButton.setVisibility(View.GONE);
                        } else {
                            if (!isOwner) {
                                // Non-owners: status 30 shows the withdraw bar, status 20 shows
                                // the subscription bar relabelled to cancel, and any other status
                                // shows no bottom layout.
                                if (channel.getStatus() != 30) {
                                    if (channel.getStatus() == 20) {
                                        subscriptionBottomLayout.setVisibility(View.VISIBLE);
                                        subscriptionButton.setText(getString(R.string.CancelSubscription));
                                    }
                                } else {
                                    withdrawBottomLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Owners always get the edit button and the host bar; type "F"
                                // additionally hides the leave button inside it.
                                editChannelButton.setVisibility(View.VISIBLE);
                                if (channelType.equals("F")) {
                                    hostBottomLayout.setVisibility(View.VISIBLE);
                                    leaveChannelButton.setVisibility(View.GONE);
                                } else {
                                    hostBottomLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    // A channel not stored locally can only be subscribed to.
                    subscriptionBottomLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Opens a FriendDialog for the tapped member, passing this channel and the
        // FromChannelDetail origin.
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                UserProfile profile = userAdapter.getItem(position);
                (new FriendDialog(ChannelDetailActivity.this, profile, FriendDialog.Origin.FromChannelDetail, channel, false, null)).show();
            }
        });

        detailList.setAdapter(infoAdapter);

        infoAdapter.notifyDataSetChanged();

        // Leave and withdraw both go through the same unsubscribe confirmation.
        leaveChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsubscribeDialog();
            }
        });

        joinChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot starts as the current mode; for a local non-"1" channel in mode 3 it
                // becomes the first free slot (0 when none is free, reported as -1) and isWebRTC
                // makes the C path switch to that slot after joining.
                int slot = RootActivity.currentMode;
                boolean isWebRTC = false;

                if (channel != null && !channel.getChannelType().equals("1")) {
                    if (RootActivity.currentMode == 3) {
                        isWebRTC = true;

                        slot = prefs.getFirstFreeSlot();
                        if (slot == -1) slot = 0;
                    }
                }

                // Type "C": an unconnected channel is flagged, made foreground, locked and stored
                // in its slot before joinChannel runs; a connected one just brings its slot to the
                // screen.
                if (channelType.equals("C")) {
                    if (!channel.isConnected()) {
                        showProgressDialog();
                        channel.setSubscribersFlag(true);
                        prefs.setForegroundChannel(channel);
                        channel.setLocked(true);

                        prefs.setChannelAtSlot(slot, channel);
                        channel.joinChannel();

                        if (isWebRTC) mainActivity.switchScreenMode(slot);
                    } else {
                        mainActivity.switchScreenMode(channel.getSlotType());
                        mainActivity.closeRightDrawer();
                    }
                } else {
                    // Other types: the subscribe request below is sent in every case, after a
                    // connected channel is shown or an unconnected one is locked into the slot.
                    if (channel == null) {
                        // A channel that is not in the local list only gets the subscribe request.
                    } else if (channel.isConnected()) {
                        mainActivity.switchScreenMode(channel.getSlotType());
                    } else {
                        channel.setLocked(true);
                        prefs.setChannelAtSlot(slot, channel);
                    }

                    networkManager.subscribePTTChannel(channelId);
                }

                // Runs on every path, so the connected "C" case closes the drawer twice.
                mainActivity.closeRightDrawer();
            }
        });

        withdrawChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnsubscribeDialog();
            }
        });

        deleteChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting a "P" channel needs session user level 2; any other level gets the
                // alert with the pass screen instead of the delete dialog.
                if (channel.getChannelType().equals("P")) {
                    if (prefs.getSessionRepository().getUserLevel() != 2) {
                        showAlertDialog(getString(R.string.AlertNotPaidUserForDelete));
                        return;
                    }
                }
                showDeleteDialog();
            }
        });

        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the stored channel at click time, so a subscription made since setup is
                // seen here.
                ProPttChannel currentChannel = prefs.getChannels().get(channelId);

                // Not stored locally: status 20 does nothing, a "P" channel at level 1 gets the
                // paid alert, and any non-"S" channel at level 0 gets the login dialog. Example:
                // type "F", level 0 leads to showLoginDialog and no request.
                if (currentChannel == null) {
                    if (channelStatus == 20) {
                        return;
                    }
                    if (channelType.equals("P") && prefs.getSessionRepository().getUserLevel() == 1) {
                        showAlertDialog(getString(R.string.AlertCannotJoinPaidChannel));
                        return;
                    }
                    if (!channelType.equals("S") && prefs.getSessionRepository().getUserLevel() == 0) {
                        showLoginDialog();
                        return;
                    }
                } else {
                    // Stored locally at status 20: the pending subscription is cancelled and no
                    // new request is sent.
                    if (currentChannel.getStatus() == 20) {
                        currentChannel.cancelSubscribe();
                        return;
                    }
                    if (channelType.equals("P") && prefs.getSessionRepository().getUserLevel() == 1) {
                        showAlertDialog(getString(R.string.AlertCannotJoinPaidChannel));
                        return;
                    }
                }

                // Reached only when none of the checks above returned.
                networkManager.subscribePTTChannel(channelId);
            }
        });

        editOneToOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor only while the channel is still stored; unlike the other edit
                // button it sends no "data" extra.
                ProPttChannel currentChannel = prefs.getChannels().get(channelId);

                if (currentChannel != null) {
                    Intent edit = new Intent(ChannelDetailActivity.this, EditChannelActivity.class);
                    edit.putExtra("ChannelID", channelId);
                    startActivityForResult(edit, requestCodeEdit);
                }
            }
        });

        // For the owner this deletes the one-to-one channel; for anyone else it unsubscribes.
        deleteOneToOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    /**
     * Confirm/cancel dialog whose confirm button starts LoginActivity from mainActivity and then
     * dismisses itself.
     */
    private void showLoginDialog() {
        dialogBuilder3 = new AlertDialog.Builder(this);

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_ok_cancel_dialog, null, false);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.AlertLogin);
        ((TextView) view.findViewById(R.id.txt_delete_button)).setText(R.string.Login);

        view.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.log("USR", "ChannelDetailActivity,showAlertLoginDialog,,startActivity LoginActivity");
                Intent in = new Intent(mainActivity, LoginActivity.class);
                mainActivity.startActivity(in);

                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        dialogBuilder3.setView(view);
        // Dismissing any earlier dialog first keeps dialog9 pointing at the only open one.
        if (dialog9 != null) {
            dialog9.dismiss();
        }
        dialog9 = dialogBuilder3.show();
    }

    /**
     * Title depends on type: "1" asks about closing the one-to-one channel, other types join three
     * delete warnings with line breaks.
     */
    private void showDeleteDialog() {
        dialogBuilder3 = new AlertDialog.Builder(this);

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_request_payment_dialog, null, false);

        if (channelType.equals("1")) {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.AlertAskCloseToOneToOne));
        } else {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.AlertDeleteChannel) + "\n" + getString(R.string.AlertDeleteChannel2) + "\n" + getString(R.string.AlertDeleteChannel3));
        }

        TextView btnConfirm = ((TextView) view.findViewById(R.id.txt_buy));
        btnConfirm.setText(getString(R.string.Confirm));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no local channel the confirm button does nothing and the dialog stays open.
                if (channel != null) {
                    // the owner deletes the channel; a member withdraws from it
                    if (channel.getOwnerId().equals(prefs.getSessionRepository().getUserId())) {
                        channel.deleteChannel();
                    } else {
                        channel.unsubscribeChannel();
                    }
                    // Result is set again before finish so the caller sees RESULT_OK after the
                    // delete or unsubscribe.
                    setResult(Activity.RESULT_OK);

                    if (dialog9 != null) {
                        dialog9.dismiss();
                    }
                    finish();
                }
            }
        });

        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        dialogBuilder3.setView(view);
        if (dialog9 != null) {
            dialog9.dismiss();
        }
        dialog9 = dialogBuilder3.show();
    }

    /**
     * Reuses the payment dialog layout: its buy button opens ProPTTPassActivity, and a null
     * message keeps the layout's own title.
     */
    private void showAlertDialog(String message) {
        dialogBuilder3 = new AlertDialog.Builder(this);

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_request_payment_dialog, null, false);

        if (message != null) {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(message);
        }

        view.findViewById(R.id.txt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ChannelDetailActivity.this, ProPTTPassActivity.class);
                startActivity(i);

                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        dialogBuilder3.setView(view);
        if (dialog9 != null) {
            dialog9.dismiss();
        }
        // create followed by show has the same effect as the builder's show used by the other
        // dialogs.
        dialog9 = dialogBuilder3.create();
        dialog9.show();
    }

    /**
     * Confirmation that unsubscribes from the channel and closes the screen; cancel only
     * dismisses.
     */
    private void showUnsubscribeDialog() {
        dialogBuilder3 = new AlertDialog.Builder(this);

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_request_payment_dialog, null, false);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.AlertUnSubscribeChannel));

        TextView btnConfirm = ((TextView) view.findViewById(R.id.txt_buy));
        btnConfirm.setText(getString(R.string.Confirm));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channel != null) {
                    // For "S" channels the slot is released first; the slot type must be read
                    // before it is reset to -1, or the wrong slot would be cleared.
                    if (channelType.equals("S")) {
                        userInfo.clearSlot(channel.getSlotType());
                        prefs.getSlotChannels().remove(channel.getSlotType());
                        channel.setSlotType(-1);
                    }

                    channel.unsubscribeChannel();
                    setResult(Activity.RESULT_OK);

                    if (dialog9 != null) {
                        dialog9.dismiss();
                    }
                } else {
                    // With no channel field, the stored channel is looked up again by id before
                    // unsubscribing.
                    prefs.getChannels().get(channelId).unsubscribeChannel();
                    setResult(Activity.RESULT_OK);

                    if (dialog9 != null) {
                        dialog9.dismiss();
                    }
                }
                finish();
            }
        });

        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog9 != null) {
                    dialog9.dismiss();
                }
            }
        });

        dialogBuilder3.setView(view);
        if (dialog9 != null) {
            dialog9.dismiss();
        }
        dialog9 = dialogBuilder3.show();
    }

    /**
     * Refreshes both lists when an invite on this channel is cancelled; the refresh requires a
     * locally stored channel, and the work is posted to the UI thread because adapter
     * notifications must run there.
     */
    @Override
    public void onInviteCanceled(ProPttChannel channel, String userId) {
        super.onInviteCanceled(channel, userId);
        if (channel != null) {
            DLog.log(logTag, "onInviteCanceled, channelID : " + channel.getChannelId() + ", receiverID : " + userId);

            if (channel.getChannelId() == channelId && selfActivity.channel != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoAdapter.notifyDataSetChanged();
                        if (userAdapter != null) {
                            memberList.clear();
                            memberMap.putAll(selfActivity.channel.getMembers());
                            ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                            memberMap.remove(selfActivity.channel.getOwnerId());

                            if (ownerMember != null) {
                                memberList.add(ownerMember);
                            }

                            ArrayList members = new ArrayList(memberMap.values());

                            Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                            memberList.addAll(members);
                            userAdapter.setUsers(memberList);
                            userAdapter.notifyDataSetChanged();
                            memberMap.clear();
                        }
                    }
                });
            }
        }
    }

    /**
     * Member events for this channel rebuild the member list and refresh the information list on
     * the UI thread; events for other channels are ignored.
     */
    @Override
    public void onMemberEvent(final ProPttChannel channel, String userId, String userNick, int status) {
        super.onMemberEvent(channel, userId, userNick, status);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userAdapter != null) {
                        memberList.clear();
                        memberMap.putAll(selfActivity.channel.getMembers());
                        ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                        memberMap.remove(selfActivity.channel.getOwnerId());

                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }

                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                        userAdapter.setUsers(memberList);
                        userAdapter.notifyDataSetChanged();
                        memberMap.clear();
                    }
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Same rebuild as onMemberEvent, triggered by a member status change on this channel.
     */
    @Override
    public void onMemberStatus(final ProPttChannel channel, String userID, String userName, String status) {
        super.onMemberStatus(channel, userID, userName, status);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userAdapter != null) {
                        memberList.clear();
                        memberMap.putAll(selfActivity.channel.getMembers());
                        ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                        memberMap.remove(selfActivity.channel.getOwnerId());

                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }

                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                        userAdapter.setUsers(memberList);
                        userAdapter.notifyDataSetChanged();
                        memberMap.clear();
                    }
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shows a dialog for two error codes; any other code shows nothing.
     */
    @Override
    public void onChannelError(final ProPttChannel channel, final int errorCode, String s) {
        super.onChannelError(channel, errorCode, s);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // low 16 bits: error code, high 16 bits: detail code
                int errorNum = errorCode & 0xFFFF;
                // Example: errorCode 4391314 is (67 << 16) | 402, giving errorNum 402 and
                // subErrorCode 67, which selects the not-paid delete alert.
                int subErrorCode = (errorCode >> 16) & 0xFFFF;

                // 487 shows the already-subscribing invite message; 402 checks the detail code,
                // and only 67 and 81 produce an alert.
                if (errorNum == 487) {
                    showOkDialogWithContent(getString(R.string.Invite), getString(R.string.InviteFailBecauseAlreadySubscribingMessage), getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
                } else if (errorNum == 402) {
                    switch (subErrorCode) {
                        case 67:
                            showOkDialog(getString(R.string.AlertNotPaidUserForDelete), getString(R.string.OK), null);
                            break;
                        case 81:
                            showOkDialog(getString(R.string.AlertNotPaidUserForInvite), getString(R.string.OK), null);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Receives the update as a JSON string; when its ChannelID matches, the information list is
     * rebound to the channel field and the members are rebuilt, and a parse failure is only
     * printed.
     */
    @Override
    public void onChannelUpdated(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject channelJson = new JSONObject(s);

                    if (channelJson.getInt("ChannelID") == channelId) {
                        infoAdapter.bindChannel(channel);
                        infoAdapter.notifyDataSetChanged();
                        refreshMembers();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onMemberLeft(final ProPttChannel channel, String s) {
        super.onMemberLeft(channel, s);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userAdapter != null) {
                        memberList.clear();
                        memberMap.putAll(selfActivity.channel.getMembers());
                        ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                        memberMap.remove(selfActivity.channel.getOwnerId());

                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }

                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                        userAdapter.setUsers(memberList);
                        userAdapter.notifyDataSetChanged();
                        memberMap.clear();
                    }
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * When the session user is the leader the screen closes, after a short completion toast for
     * "P" and "F" channels; otherwise only the information list of this channel is refreshed.
     */
    @Override
    public void onChannelUpdated2(final ProPttChannel channel, final String leader, String channel_name) {
        super.onChannelUpdated2(channel, leader, channel_name);
        if (leader.equals(currentUser2.getUserId())) {
            if (channel.getChannelType().equals("P") || channel.getChannelType().equals("F")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChannelDetailActivity.this, getString(R.string.RequestSubscriptionCompleteMessage), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // finish is called directly from the callback rather than inside the posted runnable.
            finish();
        } else {
            if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Closes the screen when the session user is the leader; otherwise refreshes the information
     * list if the event is for this channel.
     */
    @Override
    public void onChannelSelected(final ProPttChannel channel, String leader) {
        super.onChannelSelected(channel, leader);

        if (leader.equals(currentUser2.getUserId())) {
            finish();
        } else {
            if (channel.getChannelId() == this.channelId && this.channel != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Any stream change closes the screen, whichever channel it concerns.
     */
    @Override
    public void onStreamChanged(final ProPttChannel channel, String s, int i) {
        super.onStreamChanged(channel, s, i);

        finish();
    }

    /**
     * Refreshes the information list, then rebuilds the member list when this channel has a user
     * adapter.
     */
    @Override
    public void onUserJoined(final ProPttChannel channel, String s1, String s2, String s3) {
        super.onUserJoined(channel, s1, s2, s3);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoAdapter.notifyDataSetChanged();

                    if (userAdapter != null) {
                        memberList.clear();
                        memberMap.putAll(selfActivity.channel.getMembers());
                        ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                        memberMap.remove(selfActivity.channel.getOwnerId());

                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }

                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                        userAdapter.setUsers(memberList);
                        userAdapter.notifyDataSetChanged();
                        memberMap.clear();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the member list after a forced unsubscribe on this channel; the information refresh
     * sits inside the adapter check, so "S" channels get no refresh here.
     */
    @Override
    public void onForcedUnsubscribe(final ProPttChannel channel, String s1, String s2) {
        super.onForcedUnsubscribe(channel, s1, s2);
        if (channel != null) {
            if (channel.getChannelId() == channelId && selfActivity.channel != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (userAdapter != null) {
                            memberList.clear();
                            memberMap.putAll(selfActivity.channel.getMembers());
                            ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                            memberMap.remove(selfActivity.channel.getOwnerId());

                            if (ownerMember != null) {
                                memberList.add(ownerMember);
                            }

                            ArrayList members = new ArrayList(memberMap.values());

                            Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                            memberList.addAll(members);
                            userAdapter.setUsers(memberList);
                            userAdapter.notifyDataSetChanged();

                            infoAdapter.notifyDataSetChanged();
                            memberMap.clear();
                        }
                    }
                });
            }
        }
    }

    /**
     * Tests the type instead of userAdapter for null; the two agree because the adapter is created
     * exactly for local non-"S" channels.
     */
    @Override
    public void onMemberAdded(final ProPttChannel channel, String s1, String s2) {
        super.onMemberAdded(channel, s1, s2);

        if (channel.getChannelId() == this.channelId && this.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!selfActivity.channel.getChannelType().equals("S")) {
                        memberList.clear();
                        memberMap.putAll(selfActivity.channel.getMembers());
                        ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                        memberMap.remove(selfActivity.channel.getOwnerId());

                        if (ownerMember != null) {
                            memberList.add(ownerMember);
                        }

                        ArrayList members = new ArrayList(memberMap.values());

                        Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                        memberList.addAll(members);
                        userAdapter.setUsers(memberList);
                        userAdapter.notifyDataSetChanged();
                        memberMap.clear();
                    }
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Channel info changes only refresh the information list; the member list is left as it is.
     */
    @Override
    public void onChannelInfoChanged(final ProPttChannel channel, String channelName, String channelType, String ownerId, String ownerName, String description) {
        super.onChannelInfoChanged(channel, channelName, channelType, ownerId, ownerName, description);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Member privilege changes only refresh the information list.
     */
    @Override
    public void onChannelMemberUpdated(final ProPttChannel channel, String userId, String userName, String userPrivilege) {
        super.onChannelMemberUpdated(channel, userId, userName, userPrivilege);
        if (channel.getChannelId() == this.channelId && selfActivity.channel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only RESULT_OK results are handled; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestCodeEdit:
                    // No break here: after applying the editor's "Modification" list the case
                    // falls through to the notify below.
                    infoAdapter.setChannelInfo(data.getStringArrayListExtra("Modification"));
                case requestCodeMain:
                    infoAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * selfActivity is set before initViews, so callbacks arriving once setup is done can read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        selfActivity = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismissing and dropping the tracked dialog keeps it from outliving the activity's
        // window; any progress dialog is dismissed too.
        super.onDestroy();
        if (dialog9 != null) {
            dialog9.dismiss();
            dialog9 = null;
        }
        dismissProgressDialog();
    }


    /**
     * Only a null channel id triggers a member rebuild; any non-null id is ignored.
     */
    @Override
    public void onMembers(String channelID) {
        if (channelID == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMembers();
                }
            });
        }
    }


    /**
     * arg2 is parsed as JSON for its "UserID"; the member list is rebuilt only when that user
     * belongs to this local non-"S" channel, and bad JSON is printed and dropped.
     */
    @Override
    public void onPresenceUpdated(String arg1, final String arg2) {
        super.onPresenceUpdated(arg1, arg2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selfActivity.channel != null && !selfActivity.channel.getChannelType().equals("S")) {
                    try {
                        JSONObject userInformation = new JSONObject(arg2);
                        String userId = userInformation.getString("UserID");
                        if (selfActivity.channel.getMembers().containsKey(userId)) {
                            memberList.clear();
                            memberMap.putAll(selfActivity.channel.getMembers());
                            ownerMember = (UserProfile) memberMap.get(selfActivity.channel.getOwnerId());
                            memberMap.remove(selfActivity.channel.getOwnerId());

                            if (ownerMember != null) {
                                memberList.add(ownerMember);
                            }

                            ArrayList members = new ArrayList(memberMap.values());

                            Collections.sort(members, new CombinedComparator(selfFirstComparator, nameComparator, idComparator));

                            memberList.addAll(members);
                            userAdapter.setUsers(memberList);
                            userAdapter.notifyDataSetChanged();
                            memberMap.clear();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
