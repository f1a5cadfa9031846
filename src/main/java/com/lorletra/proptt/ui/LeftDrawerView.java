/*
 * Builds and drives a navigation drawer with a profile header on top and, below the two tab
 * buttons, a single slot (adderLayout) that holds either the friends panel or the share panel. The
 * constructor inflates both panels and wires the header, tab, button and search-box listeners.
 * refreshBuddyList fills the friends list. setupOrganizationView creates the organization tree
 * adapter, which updateOrganizationList and refreshOrgAdapter need before they can work, and
 * onProfileUpdated or notifyAdapters redraw after data changes. Data comes from PTTRepository2,
 * AppSettings and RootActivity.prefs, and screens open as activities through the public activity
 * field. A user at level 0 is shown a login prompt instead of several of those screens.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.multilevellistview.ExpandState;
import com.lorletra.proptt.multilevellistview.ItemListener;
import com.lorletra.proptt.multilevellistview.MultiLevelListView;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model.FileLogger;
import app.model.ProPttClient;

import app.model2.AppSettings;
import app.model2.ClientConfig;
import app.model2.ConversationState;
import app.model2.Group2;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;

import app.adapter.ContactTreeAdapter;
import app.adapter.FriendsListAdapter;
import app.adapter.OrgSearchAdapter;
import app.adapter.ShareListAdapter;

import app.friend.dialog.FriendDialog;

import app.util2.ActivityTracker;
import app.util2.CombinedComparator;
import app.util2.StringMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Left drawer view showing the user's profile, friends and organization.
 */
public class LeftDrawerView extends LinearLayout {
    /**
     * The drawer's own layout, inflated into this LinearLayout; the header views, tab bar and
     * adderLayout are found through it, while the two panels are inflated separately.
     */
    private View rootView;
    /**
     * Host activity: the context for the dialogs, intents and singletons here, and the component
     * that launches every child activity and receives its result.
     */
    public MainActivity activity;

    private Resources resources;

    // Global objects
    private PTTRepository2 userManager;
    /**
     * Source of getAccountType(); types "2" and "4" switch the header to the exit icon and send a
     * profile tap to the logout dialog.
     */
    protected AppSettings accountManager;
    /**
     * Session record fetched once in initViews; its user id and presence fill the header.
     */
    private ClientConfig userProfile;

    private FileLogger logger;

    private LayoutInflater inflater;
    private FriendsListAdapter friendsAdapter;
    private ContactTreeAdapter orgAdapter;
    private OrgSearchAdapter searchAdapter;


    /**
     * The one dialog shown by this view, shared by the login and logout prompts; each new show
     * dismisses the previous one first.
     */
    private Dialog dialog;

    private AlertDialog.Builder dialogBuilder;

    private final int requestCode = 1012;

    /**
     * Content slot below the tabs; holds exactly one of friendsPanel or sharePanel at a time.
     */
    private LinearLayout adderLayout;
    /**
     * Contains the login/signup block, the friend search box and the empty-list notice; it is
     * moved in and out of adderLayout by the tabs.
     */
    private LinearLayout friendsPanel;
    private View shareTabsView;

    private Button friendsTabButton;
    private Button recommendTabButton;

    /**
     * Second tab's content: the share list, or, for user levels 3 and 4, the organization tree
     * with its member search box.
     */
    private LinearLayout sharePanel;
    private ExpandableListView myFriendsList;
    private MultiLevelListView orgListView;
    private ViewGroup orgContainer;
    private ExpandableListView searchedOrgList;
    private EditText friendSearchEdit;

    private EditText orgSearchEdit;

    private TextView userNameText;
    private TextView userIdText;
    private ImageView profileImage, presenceImage;
    private Button signupButton, loginButton;


    /**
     * Friend entries split by isOnline() in refreshBuddyList and handed to FriendsListAdapter;
     * when both are empty the empty-list notice is shown.
     */
    private ArrayList offlineBuddies = new ArrayList();
    private ArrayList onlineBuddies = new ArrayList();

    /**
     * Set when a friend entry reports an unread count of 20; refreshBuddyList only ever sets it,
     * so it stays true until setNewBadgeVisible(false) clears it.
     */
    private boolean hasNewBadge = false;

    /**
     * Image views keyed by user id that onProfileUpdated refreshes from the cached image for that
     * user.
     */
    private Map profileImageViews = new HashMap(), thumbnailViews = new HashMap();

    /**
     * Every organization member from RootActivity.prefs.getMemberMap(), reloaded together with the
     * tree; the pool that org search scans. Being a set, equal members appear once.
     */
    private HashSet allOrgMembers = new HashSet();
    /**
     * The list instance given to searchAdapter; filterOrgMembers refills it in place and then
     * notifies the adapter.
     */
    private ArrayList searchedOrgMembers = new ArrayList();

    /**
     * Organization whose child users were last requested; passed to orgAdapter.updateItems on the
     * next updateOrganizationList call.
     */
    private int selectedOrgId;

    private ImageView addFriendsButton;
    private TextView searchFriendsText;

    /**
     * Built in initViews: name ascending, group name ascending, and presence descending; the first
     * and last are combined to order friends.
     */
    private Comparator nameComparator, orgComparator, presenceComparator;

    /**
     * Inflation constructor: the layout XML supplies the attributes, and initViews builds the
     * whole drawer here.
     */
    public LeftDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Asks a guest to log in using the shared ok/cancel layout; confirm opens LoginActivity with
     * request code 1002, the same code the panel's login button uses.
     */
    private void showLoginDialog() {
        { // CustomOkCancelDialog사용
            dialogBuilder = new AlertDialog.Builder(activity);
            View dialogOkCancelLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

            TextView dialog_title = dialogOkCancelLayout.findViewById(R.id.dialog_title);
            dialog_title.setText(R.string.AlertLogin);

            TextView txt_delete_button = dialogOkCancelLayout.findViewById(R.id.txt_delete_button);
            txt_delete_button.setText(R.string.Login);

            // Confirm starts the login screen for a result and closes this dialog; dialog is
            // cleared so the next show finds nothing stale to dismiss.
            dialogOkCancelLayout.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.log("USR", "LeftDrawerView,showAlertLoginDialog,,startActivity LoginActivity");

                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.inviteLaunched = true;
                    activity.startActivityForResult(intent, 1002);

                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                }
            });


            dialogOkCancelLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });


            dialogBuilder.setView(dialogOkCancelLayout);

            // Any dialog still open from an earlier call is dismissed so only one is visible
            // before the field is overwritten.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = dialogBuilder.show();

        }
    }

    /**
     * Runs once from the constructor. Singletons are fetched first because the listeners below
     * read them; views are looked up next, then listeners and comparators are attached, and
     * finally friendsPanel is put in adderLayout so the friends tab shows with its button
     * selected.
     */
    private void initViews() {

        userManager = PTTRepository2.initInstance(activity);
        logger = FileLogger.getInstance(activity);
        userProfile = userManager.getSessionRepository();
        accountManager = AppSettings.getInstance(activity);

        resources = getResources();


        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.left_drawer, this);


        profileImage = rootView.findViewById(R.id.img_profile);
        presenceImage = rootView.findViewById(R.id.img_presence);
        userIdText = rootView.findViewById(R.id.text_user_id);
        userNameText = rootView.findViewById(R.id.text_user_name);
        shareTabsView = rootView.findViewById(R.id.friend_share_btn);
        // Inflated with a null parent so it can be added to adderLayout later.
        friendsPanel = (LinearLayout) inflater.inflate(R.layout.left_drawer_first, null);

        sharePanel = (LinearLayout) inflater.inflate(R.layout.custom_share, null);

        orgContainer = (ViewGroup) sharePanel.findViewById(R.id.org_container);
        searchedOrgList = (ExpandableListView) sharePanel.findViewById(R.id.expandable_searched_org_members);
        // Group 0 is expanded once here; the group click listener set in setupOrganizationView
        // returns true, so the user cannot collapse it.
        searchAdapter = new OrgSearchAdapter(getContext(), searchedOrgMembers);

        searchedOrgList.setAdapter(searchAdapter);
        searchedOrgList.expandGroup(0);

        addFriendsButton = rootView.findViewById(R.id.add_friends_button);
        friendsTabButton = (Button) shareTabsView.findViewById(R.id.left_btn);
        recommendTabButton = (Button) shareTabsView.findViewById(R.id.right_btn);
        adderLayout = (LinearLayout) rootView.findViewById(R.id.left_drawer_adder);
        loginButton = (Button) friendsPanel.findViewById(R.id.left_drawer_login_button);
        signupButton = (Button) friendsPanel.findViewById(R.id.drawer_signup_button);
        friendSearchEdit = (EditText) friendsPanel.findViewById(R.id.edit_search_friends);

        orgSearchEdit = (EditText) sharePanel.findViewById(R.id.edit_search_org_member);

        orgListView = (MultiLevelListView) sharePanel.findViewById(R.id.list_organization);

        // Set by hand because inflating with a null parent leaves the panel without the root's
        // layout params.
        friendsPanel.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        addFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // User level 0 is the state the header labels Guest; such users get the login
                // prompt instead of the add-friend screen, which opens with request code 1004.
                if (userManager.getSessionRepository().getUserLevel() == 0) {
                    showLoginDialog();
                } else {
                    Intent intent = new Intent(activity, AddFriendActivity.class);
                    activity.inviteLaunched = true;
                    activity.startActivityForResult(intent, 1004);
                }

            }
        });


        friendSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // friendsAdapter is null until refreshBuddyList first runs, so typing before that
                // does nothing.
                if (friendsAdapter != null) {
                    friendsAdapter.filter(s.toString());
                    // Once the text is cleared every group is expanded again, matching the state
                    // refreshBuddyList leaves after building the adapter.
                    if (s.length() == 0) {
                        for (int i = 0; i < friendsAdapter.getGroupCount(); i++) {
                            myFriendsList.expandGroup(i);
                        }

                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        orgSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke reruns the whole org member search, including the empty-text
                // case that restores the tree.
                filterOrgMembers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Uses String.compareTo, so ordering is case-sensitive by char value: "Zoe" sorts before
        // "adam", and a null name throws.
        nameComparator = new Comparator<UserProfile>() {
            public int compareUsers(UserProfile _1, UserProfile _2) {
                return _1.getName().compareTo(_2.getName());
            }

            @Override
            public int compare(UserProfile o1, UserProfile o2) {

                return compareUsers(o1, o2);
            }
        };

        orgComparator = new Comparator<Group2>() {
            public int compareGroups(Group2 _1, Group2 _2) {
                return _1.getName().compareTo(_2.getName());
            }

            @Override
            public int compare(Group2 o1, Group2 o2) {

                return compareGroups(o1, o2);
            }
        };


        presenceComparator = new Comparator<UserProfile>() {
            /**
             * Compares users by presence in reverse order.
             */
            public int compareUsersByPresence(UserProfile a, UserProfile b) {
                // Arguments are swapped, so the higher presence value sorts first.
                return b.getPresence().compareTo(a.getPresence());
            }

            @Override
            public int compare(UserProfile user1, UserProfile user2) {

                return compareUsersByPresence(user1, user2);
            }
        };

        // Level 0 gets the login prompt; any other level with an account type set and not "2" or
        // "4" opens MyProfileActivity (request code 1003); "2", "4" and a null account type all
        // lead to the logout dialog.
        rootView.findViewById(R.id.layout_profile_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userManager.getSessionRepository().getUserLevel() == 0) {
                    showLoginDialog();
                } else {
                    if (accountManager.getAccountType() != null &&
                            !(accountManager.getAccountType().equals("2") || accountManager.getAccountType().equals("4"))) {
                        Intent intent = new Intent(activity, MyProfileActivity.class);
                        activity.inviteLaunched = true;
                        activity.startActivityForResult(intent, 1003);
                    } else {
                        showLogoutDialog();
                    }
                }

            }
        });


        // Initial tab state; refreshBuddyList may retitle the second tab to Organization and
        // updateTabLabels may override both titles.
        friendsTabButton.setSelected(true);
        friendsTabButton.setText(R.string.MyFriends);
        recommendTabButton.setText(R.string.Recommendation);

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.log("USR", "LeftDrawerView,init,,startActivity LoginActivity");

                final Intent intent = new Intent(activity, LoginActivity.class);
                activity.inviteLaunched = true;
                activity.startActivityForResult(intent, 1002);
            }
        });

        // Swapping tabs empties adderLayout first: a view can have only one parent, so adding a
        // panel that is still attached would throw IllegalStateException.
        friendsTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.log("LeftDrawerView", "friendsButton clicked");
                friendsTabButton.setSelected(true);
                recommendTabButton.setSelected(false);
                adderLayout.removeAllViews();

                // The empty notice is recomputed on each switch because the buddy lists may have
                // been rebuilt while the other tab was showing.
                if (onlineBuddies.isEmpty() & offlineBuddies.isEmpty()) {
                    friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.VISIBLE);
                } else {
                    friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.GONE);
                }

                adderLayout.addView(friendsPanel);
            }
        });


        recommendTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                friendsTabButton.setSelected(false);
                recommendTabButton.setSelected(true);
                adderLayout.removeAllViews();

                // A new ShareListAdapter and item listener are attached on every visit to this
                // tab.
                ListView listView = (ListView) sharePanel.findViewById(R.id.share_list_view);


                listView.setAdapter(new ShareListAdapter(activity, false));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onItemClick(AdapterView<?> parents, View v, int position, long id) {

                        // Position 0 shares by SMS and 1 by email; 2 and any other position do
                        // nothing.
                        switch (position) {
                            case 0:

                                // Starting an intent that no installed app handles throws; the
                                // catch turns that into an OK dialog instead of a crash.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The body is the two recommendation lines and the homepage
                                    // string joined with newlines; the email case sends the same
                                    // text with a subject.
                                    intent.putExtra("sms_body", activity.getString(R.string.recommendContent1) + "\n" + activity.getString(R.string.recommendContent2) + "\n" + activity.getString(R.string.HOMEPAGE2));
                                    intent.setType("vnd.android-dir/mms-sms");
                                    activity.inviteLaunched = true;
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.showOkDialog(activity.getString(R.string.NoFoundActivity), activity.getString(R.string.OK), null);
                                }

                                break;
                            case 1:

                                try {

                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("plain/text");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.recommendTitle));
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.recommendContent1) + "\n" + activity.getString(R.string.recommendContent2)
                                            + "\n" + activity.getString(R.string.HOMEPAGE2));
                                    activity.inviteLaunched = true;
                                    activity.startActivity(emailIntent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.showOkDialog(activity.getString(R.string.NoFoundActivity), activity.getString(R.string.OK), null);
                                }
                                break;
                            case 2:
                                break;
                            default:
                                break;
                        }
                    }
                });

                adderLayout.addView(sharePanel);
            }
        });

        // Signup uses request code 1001, alongside login 1002, profile 1003 and add friend 1004;
        // each result comes back to the host activity.
        signupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SignupActivity.class);
                activity.inviteLaunched = true;
                activity.startActivityForResult(intent, 1001);
            }
        });


        // Friends tab is the default content.
        adderLayout.addView(friendsPanel);

        // The underline span runs from 0 to the string's length, covering the whole label.
        SpannableString content = new SpannableString(getResources().getString(R.string.SearchFriends));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        searchFriendsText = (TextView) rootView.findViewById(R.id.left_drawer_search_friends);
        searchFriendsText.setText(content);

        searchFriendsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the add-friends button, this link has no level check and does not ask for
                // a result.
                Intent intent = new Intent(activity, AddFriendActivity.class);
                activity.inviteLaunched = true;
                activity.startActivity(intent);
            }
        });

    }


    /**
     * Click handling for the organization tree, registered in setupOrganizationView.
     */
    ItemListener orgItemListener = new ItemListener() {
        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ExpandState state) {
            // A group header click only flips that group's expanded flag; nothing else is
            // refreshed here.
            if (item instanceof Group2) {
                ((Group2) item).setExpanded(!((Group2) item).isExpanded());
            }
        }

        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, ExpandState state) {
            // A member row opens the friend dialog with the organization origin; any other item is
            // cast to Group2, so a different item type would throw.
            if (item instanceof UserProfile) {

                UserProfile user = (UserProfile) item;

                new FriendDialog(getContext(), user, FriendDialog.Origin.FromOrganization, userManager.getForegroundChannel(), false, null).show();
            } else {

                Group2 group = (Group2) item;
                // Child users are requested only when the group's unread plus pending count is
                // above zero and it has no children yet: 2 unread, 0 pending and 0 children
                // qualifies, 0 and 0 does not. The request is also skipped while
                // activity.isForeground is true.
                if (!activity.isForeground && group.getUnreadCount() + group.getPendingCount() > 0
                        && group.getChildren().size() == 0) {
                    try {

                        if (RootActivity.prefs.isNetworkConnected()) {

                            // Remembered so the next updateOrganizationList call passes it to
                            // orgAdapter.updateItems.
                            selectedOrgId = group.getId();

                            ProPttClient.getInstance2(activity).getChildOrganizationsUsers(group.getId());
                            // Posts an empty message with what 0 to the host's handler after one
                            // second, then sets isForeground, which blocks further requests from
                            // this listener until it is cleared.
                            activity.handler.sendEmptyMessageDelayed(0, 1000);

                            activity.isForeground = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the top level of the tree: groups with parent id 0, sorted by name. Needs
     * orgAdapter from setupOrganizationView; while it is null the call throws, the catch only logs
     * it, and the member pool is left as it was.
     */
    public void updateOrganizationList() {

        try {
            SparseArray groups = PTTRepository2.initInstance(activity).getUserArray();

            ArrayList list = new ArrayList();

            for (int i = 0; i < groups.size(); i++) {
                if (((Group2) groups.valueAt(i)).getParentId() == 0) {
                    list.add(((Group2) groups.valueAt(i)));
                }
            }

            Collections.sort(list, orgComparator);

            orgAdapter.updateItems(list, selectedOrgId);

            // The member pool is reloaded after the tree so that search scans the same data as the
            // tree.
            allOrgMembers.clear();
            allOrgMembers.addAll(RootActivity.prefs.getMemberMap().values());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates orgAdapter, fills it with the same root groups as updateOrganizationList, loads the
     * member pool and attaches the tree and search-list click listeners. It must run before
     * updateOrganizationList; calling it again replaces the adapter. Unlike most public methods
     * here, it has no catch, so failures propagate.
     */
    public void setupOrganizationView() {

        // Only first grade organizations are listed at the top level
        SparseArray groups = PTTRepository2.initInstance(activity).getUserArray();

        ArrayList list = new ArrayList();

        for (int i = 0; i < groups.size(); i++) {
            if (((Group2) groups.valueAt(i)).getParentId() == 0) {
                list.add(((Group2) groups.valueAt(i)));
            }
        }

        Collections.sort(list, orgComparator);

        // Each call makes a new adapter, and the view is given the adapter before its items are
        // set.
        orgAdapter = new ContactTreeAdapter(activity);

        orgListView.setAdapter(orgAdapter);


        orgAdapter.setItems(list);

        allOrgMembers.clear();
        allOrgMembers.addAll(RootActivity.prefs.getMemberMap().values());


        orgListView.setOnItemClickListener(orgItemListener);


        searchedOrgList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true consumes the click, so the search result group stays expanded.
                return true;
            }
        });

        searchedOrgList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The row comes from searchAdapter, whose data is searchedOrgMembers.
                UserProfile user = searchAdapter.getChild(groupPosition, childPosition);

                FriendDialog dialog = new FriendDialog(getContext(), user, FriendDialog.Origin.FromOrganization, userManager.getForegroundChannel(), false, null);
                dialog.show();

                // Returning false leaves the click unconsumed after the dialog is shown.
                return false;
            }
        });

    }

    /**
     * Confirms logout with the shared ok/cancel layout. Confirm clears the login flag and saved
     * id, disconnects and unmutes the client, finishes tracked activities, blanks stored
     * credentials and then all of RootActivity.prefs, stops PTTService and opens LoginActivity.
     */
    protected void showLogoutDialog() {


        dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogOkCancelLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView dialog_title = dialogOkCancelLayout.findViewById(R.id.dialog_title);
        dialog_title.setText(activity.getString(R.string.LogoutMessage));


        TextView txt_delete_button = dialogOkCancelLayout.findViewById(R.id.txt_delete_button);
        txt_delete_button.setText(activity.getString(R.string.Logout));

        txt_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PttPreferences.getInstance(activity).setLoggedIn(false);
                PttPreferences.getInstance(activity).setSavedUserId("");

                ProPttClient.getInstance2(activity).disconnect(true);
                ProPttClient.getInstance2(activity).setMuted(false);

                ActivityTracker.getInstance().finishAll();

                RootActivity.prefs.getSessionRepository().setUserId("");
                RootActivity.prefs.getSessionRepository().setUserPassword("");
                PttPreferences.getInstance(activity).setAutoLogin(false);

                RootActivity.prefs.putStringPref("KEY_USER_PASSWORD", "");
                RootActivity.prefs.putStringPref("KEY_USER_PLAIN_PASSWORD", "");

                RootActivity.prefs.clearAll();


                // The service is stopped by sending it an intent with action "action.stop.service"
                // through startService, not by stopService.
                Intent intent = new Intent(activity, PTTService.class);
                intent.setAction("action.stop.service");
                activity.startService(intent);

                Intent intent2 = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent2);

            }
        });

        // Cancel dismisses but leaves the field set; the next login or logout prompt dismisses it
        // again before replacing it.
        dialogOkCancelLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });


        dialogBuilder.setView(dialogOkCancelLayout);

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.show();

    }

    /**
     * Rebuilds the friends tab from userManager.getFriendMap(). It refreshes the header, splits
     * the entries into online and offline lists, sorts both and builds a new adapter with every
     * group expanded, then sets the guest and empty-list views. For user levels 3 and 4 it also
     * turns the second tab into the organization view.
     */
    public void refreshBuddyList() {
        onlineBuddies.clear();
        offlineBuddies.clear();

        // Presence is shown when the account type is null or not "2"/"4"; updateProfileHeader runs
        // next and hides it for null, "2" and "4", so with a null type it ends up hidden.
        if (accountManager.getAccountType() == null || (accountManager.getAccountType() != null
                && !(accountManager.getAccountType().equals("2") || accountManager.getAccountType().equals("4")))) {
            presenceImage.setVisibility(View.VISIBLE);
        }

        updateProfileHeader();

        Map buddies = userManager.getFriendMap();

        DLog.log("LeftDrawerView", "buddies size : " + buddies.size());

        for (Object valueO : buddies.values()) {

            ConversationState state = (ConversationState) valueO;


            // Only entries whose getUnreadCount() is exactly 30 enter either list; an entry
            // reporting 20 is left out of both but raises the new badge.
            if (state.getUnreadCount() == 30) {
                if (state.isOnline()) {
                    onlineBuddies.add(state);
                } else {
                    offlineBuddies.add(state);
                }
            }

            if (state.getUnreadCount() == 20) {

                hasNewBadge = true;
            }

        }

        // The badge is only turned on here, never off.
        if (hasNewBadge) {
            setNewBadgeVisible(true);
        }
        // Both lists get a CombinedComparator built from the presence and name comparators;
        // nameComparator is also handed to the adapter.
        Collections.sort(onlineBuddies, new CombinedComparator(presenceComparator, nameComparator));
        Collections.sort(offlineBuddies, new CombinedComparator(presenceComparator, nameComparator));


        // A fresh adapter replaces the old one on each call, so getAdapter returns a different
        // instance after every refresh.
        friendsAdapter = new FriendsListAdapter(activity, onlineBuddies, offlineBuddies, RootActivity.prefs, nameComparator);


        // The list view is looked up once and reused across refreshes.
        if (myFriendsList == null) {
            myFriendsList = rootView.findViewById(R.id.expandable_my_friends);
        }


        myFriendsList.setAdapter(friendsAdapter);

        for (int i = 0; i < friendsAdapter.getGroupCount(); i++)
            myFriendsList.expandGroup(i);

        // Consuming group clicks keeps every group expanded.
        myFriendsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        myFriendsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // friendsAdapter is read at click time, so rows always resolve against the newest
                // adapter.
                ConversationState state = (ConversationState) friendsAdapter.getChild(groupPosition, childPosition);
                new FriendDialog(getContext(), state, FriendDialog.Origin.FromBuddy, userManager.getForegroundChannel(), false, null).show();
                return false;
            }
        });

        // Level 0 sees the login/signup block; every other level sees the friends content.
        if (userManager.getSessionRepository().getUserLevel() == 0) {
            friendsPanel.findViewById(R.id.layout_before_login).setVisibility(View.VISIBLE);
            friendsPanel.findViewById(R.id.layout_after_login).setVisibility(View.GONE);
        } else {
            friendsPanel.findViewById(R.id.layout_before_login).setVisibility(View.GONE);
            friendsPanel.findViewById(R.id.layout_after_login).setVisibility(View.VISIBLE);
        }

        if (onlineBuddies.isEmpty() & offlineBuddies.isEmpty()) {
            friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.VISIBLE);
        } else {
            friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.GONE);
        }


        // Levels 3 and 4 swap the share list for the organization tree and its search box and
        // retitle the tab; nothing here switches this back for other levels.
        if (userManager.getSessionRepository().getUserLevel() == 3 || userManager.getSessionRepository().getUserLevel() == 4) {
            //Organization
            recommendTabButton.setText(R.string.Organization);

            sharePanel.findViewById(R.id.share_list_view).setVisibility(View.GONE);
            orgContainer.setVisibility(View.VISIBLE);

            sharePanel.findViewById(R.id.linear_org_member_search).setVisibility(View.VISIBLE);


        }


    }

    /**
     * Null until refreshBuddyList first runs.
     */
    public FriendsListAdapter getAdapter() {
        return friendsAdapter;
    }

    /**
     * Overrides tab titles from the feature flag map: key "L21" retitles the first tab and "L22"
     * the second. A missing map or key keeps the current text, and a non-String value throws
     * ClassCastException, which is caught and logged.
     */
    public void updateTabLabels() {


        try {

            Map prefsMap = RootActivity.prefs.getFeatureFlagMap();

            if (prefsMap != null && prefsMap.containsKey("L21")) {
                String L21 = (String) prefsMap.get("L21");
                friendsTabButton.setText(L21);
            }
            if (prefsMap != null && prefsMap.containsKey("L22")) {
                String L22 = (String) prefsMap.get("L22");
                recommendTabButton.setText(L22);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-empty text replaces the tree with a flat list of members whose name or user id passes
     * StringMatcher.matches, sorted by name. For example, three members of whom two match give a
     * two-row list. Empty text shows the tree again and hides the list. searchedOrgMembers is
     * cleared first in both cases, but the adapter is notified only for non-empty text.
     */
    public void filterOrgMembers(String filter) {

        try {
            searchedOrgMembers.clear();

            if (filter.length() > 0) {

                for (Object userO : allOrgMembers) {

                    UserProfile user = (UserProfile) userO;

                    boolean match = false;

                    // The name is tested first and the user id only when the name did not match;
                    // each member is added at most once.
                    match = match || StringMatcher.matches(user.getName(), filter);
                    match = match || StringMatcher.matches(user.getUserId(), filter);


                    if (match) {
                        searchedOrgMembers.add(user);
                    }
                }

                // allOrgMembers is a HashSet with no fixed iteration order, so the results are
                // sorted to keep their order stable.
                Collections.sort(searchedOrgMembers, nameComparator);

                orgContainer.setVisibility(View.GONE);
                searchedOrgList.setVisibility(View.VISIBLE);

                searchAdapter.notifyDataSetChanged();

            } else {
                orgContainer.setVisibility(View.VISIBLE);
                searchedOrgList.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Hides the soft keyboard for both search boxes using each box's window token; any failure is
     * caught and logged.
     */
    public void hideKeyboard() {
        try {
            if (friendSearchEdit != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(friendSearchEdit.getWindowToken(), 0);
            }

            if (orgSearchEdit != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(orgSearchEdit.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the drawer's add-friends badge and the host's left_top_new_badge, recording
     * the state in hasNewBadge first. Showing stops early if the drawer badge is missing, leaving
     * the host badge untouched; hiding uses INVISIBLE, which keeps the badges' layout space.
     */
    public void setNewBadgeVisible(boolean orNot) {

        try {

            hasNewBadge = orNot;

            if (orNot) {

                View newBadge = rootView.findViewById(R.id.add_friends_badge);

                if (newBadge == null) return;

                newBadge.setVisibility(View.VISIBLE);

                if (activity == null) return;

                activity.findViewById(R.id.left_top_new_badge).setVisibility(View.VISIBLE);

            } else {
                if (rootView != null && rootView.findViewById(R.id.add_friends_badge) != null) {
                    rootView.findViewById(R.id.add_friends_badge).setVisibility(View.INVISIBLE);
                }

                if (activity == null) return;

                activity.findViewById(R.id.left_top_new_badge).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fills the header with one of two images: the cached profile image for account types other
     * than "2"/"4", or the exit icon with presence hidden for those types and for null. It also
     * sets the repository profile's name, the Guest label or the session user id, and a presence
     * icon.
     */
    public void updateProfileHeader() {

        try {

            if (accountManager.getAccountType() != null
                    && !(accountManager.getAccountType().equals("2")
                    || accountManager.getAccountType().equals("4"))) {
                profileImage.setImageBitmap(RootActivity.prefs.getCachedImage(userProfile.getUserId(), true));

            } else {

                profileImage.setImageResource(R.drawable.icon_exit_n);
                presenceImage.setVisibility(View.GONE);
            }


            userNameText.setText(userManager.getProfile().getName());

            if (userManager.getSessionRepository().getUserLevel() == 0) {

                userIdText.setText(activity.getString(R.string.Guest));
            } else {
                userIdText.setText(userProfile.getUserId());
            }

            // Only the three listed presence values change the icon; any other value leaves the
            // previous image.
            switch (userProfile.getPresence()) {
                case PRESENCE_OFFLINE:
                    presenceImage.setImageResource(R.drawable.presence_offline);
                    break;
                case PRESENCE_BUSY:
                    presenceImage.setImageResource(R.drawable.presence_busy);
                    break;
                case PRESENCE_ONLINE:
                    presenceImage.setImageResource(R.drawable.presence_online);
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Refreshes what shows profile data. It redraws friend rows, reloads the tree and recomputes
     * the empty notice, and for a non-null userId it reloads that user's cached images into any
     * views registered in the two image maps.
     */
    public void onProfileUpdated(String userId) {

        try {
            DLog.log("LeftDrawerView", "onProfileUpdated mAdapter : " + friendsAdapter + " userID : " + userId);

            notifyAdapters();
            refreshOrgAdapter();


            if (onlineBuddies.isEmpty() & offlineBuddies.isEmpty()) {
                friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.VISIBLE);
            } else {
                friendsPanel.findViewById(R.id.linear_my_friends_empty).setVisibility(View.GONE);
            }


            if (userId != null) {
                ImageView iv = (ImageView) profileImageViews.get(userId);
                if (iv != null) {
                    iv.setImageBitmap(userManager.getCachedImage(userId, false));
                }
                iv = (ImageView) thumbnailViews.get(userId);
                if (iv != null) {
                    iv.setImageBitmap(userManager.getCachedImage(userId, true));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both invalidated and changed are sent; it does nothing before refreshBuddyList has created
     * the adapter.
     */
    public void notifyAdapters() {

        if (friendsAdapter != null) {
            friendsAdapter.notifyDataSetInvalidated();
            friendsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Does nothing until setupOrganizationView has created orgAdapter.
     */
    public void refreshOrgAdapter() {
        if (orgAdapter != null) {
            orgAdapter.reloadItems();
        }

    }
}
