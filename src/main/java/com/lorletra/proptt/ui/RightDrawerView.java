/*
 * Builds the right-hand drawer: it lists the user's channels, filters them by segment and type,
 * shows the channel in the current slot and drives the new-item badges. Construction inflates the
 * layout and wires every button, then clicks the All type button and the left segment button, so
 * refreshChannelList runs with a known selection. refreshChannelList reads channels from
 * PTTRepository2, filters them and sorts them with channelComparator, recomputes the badge flags,
 * and hands the result to the adapter on the UI thread through the host activity. Tapping a
 * channel's go button either brings a connected channel to the foreground or locks it, puts it in
 * a slot and joins or subscribes to it, then closes the drawer. The dialog helpers share one
 * dialog field, and each dismisses the dialog held there before showing its own.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;

import app.adapter.ChannelListAdapter;
import app.data.NoticeDatabase;
import app.model.FileLogger;
import app.model.ProPttChannel;

import app.model2.AppSettings;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A LinearLayout that inflates right_drawer into itself. The public activity field has to hold the
 * host MainActivity before click handlers, refreshes and badge updates can reach it, because those
 * paths either dereference it or skip their work while it is null.
 */
public class RightDrawerView extends LinearLayout {
    /**
     * Has no initializer and is never assigned in this class, so it is null while the constructor
     * runs. refreshChannelList skips the adapter and badge update while it stays null.
     */
    public MainActivity activity;
    private LayoutInflater layoutInflater;
    private PTTRepository2 pttManager;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Holds the single dialog currently shown by any helper here. Each helper dismisses the held
     * dialog before storing its own, and every button handler dismisses through this field, so a
     * handler closes whichever dialog is newest.
     */
    private Dialog dialog;
    private Resources resources;
    /**
     * Supplies the country code. Codes "2" and "3" lock the setting button, "4" routes the setting
     * button to a password prompt, and null or "1" opens settings directly.
     */
    protected AppSettings accountStatus;
    private FileLogger logger;

    private View rootView;
    private View segmentBar;
    private Button leftSegmentButton;
    private Button rightSegmentButton;
    /**
     * Compared by identity in refreshChannelList to pick the filter. It must be non-null before
     * any segment handler runs, because each handler calls setSelected(false) on it first;
     * initViews seeds it before the first click.
     */
    private Button selectedSegmentButton;

    private View channelBadgeLayout;
    private ListView channelList;
    private ChannelListAdapter channelAdapter;

    private TextView channelNoText;
    private TextView channelNameText;
    private TextView noConnectionText;
    private ImageView channelSlotImage;

    private Button typeAllButton;
    private Button typeFreeButton;
    private Button typePaidButton;
    private Button typeOneToOneButton;
    /**
     * Same rule as selectedSegmentButton: it is compared by identity and must be set before the
     * first type click. initViews seeds it with typeAllButton.
     */
    private Button selectedTypeButton;

    private Button allChannelsButton;

    private Button searchButton;
    private Button createButton;
    private ImageButton settingButton;

    /**
     * Request code for ChannelDetailActivity results. The setting screen is launched with 1013
     * instead.
     */
    private final int requestCode = 1012;
    /**
     * Each badge setter overwrites this with the value it was given, so it only reflects the
     * latest call. Within a refresh, that latest call is setChannelBadgeVisible.
     */
    private Boolean newBadgeFlag;
    private ImageView badgeImage;
    private ImageView settingLockImage;

    /**
     * These four flags are computed in refreshChannelList from all channels and read later inside
     * the runnable it posts to the UI thread.
     */
    private boolean freeBadgeFlag = false;
    private boolean paidBadgeFlag = false;
    private boolean oneBadgeFlag = false;
    private boolean anyBadgeFlag = false;


    /**
     * A raw Comparator that orders the drawer list. One-to-one channels (type "1") go after all
     * others and are ordered among themselves by a derived label. The remaining channels are
     * ordered by channel number for account types 3 and 4, and by display name otherwise. compare
     * casts both arguments, so anything other than a ProPttChannel throws ClassCastException.
     */
    private static final Comparator channelComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int compareChannels(ProPttChannel channel1, ProPttChannel channel2) {
            Integer i1, i2;

            String label1 = "";
            String label2 = "";


            // Example: a "1" channel compared against an "F" channel returns 1, so the one-to-one
            // channel sorts after it; the mirror case returns -1.
            if (channel1.getChannelType().equals("1") && !channel2.getChannelType().equals("1")) {
                return 1;
            }
            else if (!channel1.getChannelType().equals("1") && channel2.getChannelType().equals("1")) {

                return -1;
            }
            else if (channel1.getChannelType().equals("1") && channel2.getChannelType().equals("1")) {
                // Reads the current user id and the contact map through the repository returned by
                // initInstance(null), since the static comparator holds no repository reference of
                // its own.
                PTTRepository2 tmpPttManager = PTTRepository2.initInstance(null);

                boolean ownChannel1 = false;
                if (channel1.getOwnerId().equals(tmpPttManager.getSessionRepository().getUserId())) {
                    ownChannel1 = true;
                }

                boolean ownChannel2 = false;
                if (channel2.getOwnerId().equals(tmpPttManager.getSessionRepository().getUserId())) {
                    ownChannel2 = true;
                }

                // For a channel the user owns, the label names the other party. It uses the first
                // subscriber (a subscriber missing from the contact map is labelled by its id),
                // else the first member who is not the user, else the display name. For a channel
                // owned by someone else, the label is the owner name.
                if (ownChannel1) {
                    boolean found = false;

                    for (String subscriberId : channel1.getSubscribers()) {
                        // Only the first subscriber is used; the loop always breaks after one
                        // pass. A subscriber with no entry in the contact map is labelled by its id.
                        UserProfile contact = tmpPttManager.getContactMap().get(subscriberId);
                        label1 = contact != null ? contact.getName() : subscriberId;
                        found = true;
                        break;
                    }

                    if (!found) {
                        for (UserProfile tmpUserProfile : channel1.getMembers().values()) {
                            if (tmpUserProfile.getUserId().equals(tmpPttManager.getSessionRepository().getUserId())) {
                                continue;
                            }
                            label1 = tmpUserProfile.getName();
                            found = true;
                            break;
                        }
                        if (!found) {
                            label1 = channel1.getDisplayName();
                        }

                    }
                } else {
                    label1 = channel1.getOwnerName();
                }

                if (ownChannel2) {
                    boolean found = false;

                    for (String subscriberId : channel2.getSubscribers()) {
                        UserProfile contact = tmpPttManager.getContactMap().get(subscriberId);
                        label2 = contact != null ? contact.getName() : subscriberId;
                        found = true;
                        break;
                    }

                    if (!found) {
                        for (UserProfile tmpUserProfile : channel2.getMembers().values()) {
                            if (tmpUserProfile.getUserId().equals(tmpPttManager.getSessionRepository().getUserId())) {

                                continue;
                            }
                            label2 = tmpUserProfile.getName();
                            found = true;
                            break;

                        }

                        if (!found) {
                            label2 = channel2.getDisplayName();
                        }
                    }



                } else {
                    label2 = channel2.getOwnerName();
                }



                // Uses plain String.compareTo, so ordering follows UTF-16 code units and is
                // case-sensitive: "Zed" sorts before "amy".
                return label1.compareTo(label2);


            } else {
                PTTRepository2 tmpPttManager = PTTRepository2.initInstance(null);

                // Account types 3 and 4 sort by numeric channel number, and a number that fails to
                // parse, null included, counts as 0. Example: "0012" parses to 12 and sorts after
                // "9", while "abc" becomes 0 and sorts before both.
                if (tmpPttManager.getSessionRepository().getAccountType() == 3 || tmpPttManager.getSessionRepository().getAccountType() == 4) {
                    i1 = 0;
                    i2 = 0;
                    try {
                        i1 = Integer.parseInt(channel1.getChannelNo());
                    } catch (Exception e) {
                    }
                    try {
                        i2 = Integer.parseInt(channel2.getChannelNo());
                    } catch (Exception e) {
                    }
                    return i1.compareTo(i2);
                }
                // All other account types compare display names with case-sensitive
                // String.compareTo.
                return channel1.getDisplayName().compareTo(channel2.getDisplayName());
            }

        }

        @Override
        public int compare(Object obj, Object obj1) {
            return compareChannels((ProPttChannel) obj, (ProPttChannel) obj1);
        }
    };

    /**
     * Only the XML-inflation constructor exists, and all setup happens in initViews during
     * construction.
     */
    public RightDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        resources = getResources();
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the layout's children are attached to this LinearLayout and
        // the returned rootView is this same view, so later rootView lookups search the drawer's
        // own tree.
        rootView = layoutInflater.inflate(R.layout.right_drawer, this);
        channelList = rootView.findViewById(R.id.list_channels);

        segmentBar = rootView.findViewById(R.id.right_drawer_choice_btn);

        channelNoText = rootView.findViewById(R.id.text_channel_no);
        noConnectionText = rootView.findViewById(R.id.text_no_disconnect);

        channelNameText = rootView.findViewById(R.id.text_channel_name);

        channelSlotImage = rootView.findViewById(R.id.img_channel_slot);
        settingButton = rootView.findViewById(R.id.btn_list_setting);
        settingLockImage = rootView.findViewById(R.id.btn_list_setting_lock);
        badgeImage = rootView.findViewById(R.id.img_badge);

        // The segment buttons sit inside the segment bar, so they are looked up under segmentBar.
        // Their default texts may later be replaced by applyLabels.
        leftSegmentButton = segmentBar.findViewById(R.id.left_btn);
        leftSegmentButton.setText(R.string.MyChannels);
        rightSegmentButton = segmentBar.findViewById(R.id.right_btn);
        rightSegmentButton.setText(R.string.ChannelList);

        typeAllButton = rootView.findViewById(R.id.btn_channel_type_all);
        typeFreeButton = rootView.findViewById(R.id.btn_channel_type_free);
        typePaidButton = rootView.findViewById(R.id.btn_channel_type_paid);
        typeOneToOneButton = rootView.findViewById(R.id.btn_channel_type_one_to_one);

        searchButton = rootView.findViewById(R.id.btn_search_channel_button);
        createButton = rootView.findViewById(R.id.btn_create_channel_button);
        allChannelsButton = rootView.findViewById(R.id.btn_all_channels);

        channelBadgeLayout = rootView.findViewById(R.id.layout_channel_badge);

        // The adapter routes its go buttons to channelClickListener. A tap elsewhere on a row goes
        // to the item click listener set below.
        channelAdapter = new ChannelListAdapter(getContext());
        channelAdapter.setOnGoClickListener(channelClickListener);
        channelList.setAdapter(channelAdapter);
        channelList.setItemsCanFocus(true);
        // activity is still null at this point, so the repository, logger and settings singletons
        // all receive null as their argument.
        pttManager = PTTRepository2.initInstance(activity);
        logger = FileLogger.getInstance(activity);

        accountStatus = AppSettings.getInstance(activity);
        // The test holds only for a non-null country code equal to "2" or "3". In that case the
        // setting button is locked and updateNewBadge is not called. refreshSettingState and
        // setChannelBadgeVisible repeat the same test.
        if (accountStatus.getCountryCode() != null && (accountStatus.getCountryCode() == null || accountStatus.getCountryCode().equals("2") || accountStatus.getCountryCode().equals("3"))) {
            settingButton.setEnabled(false);
            settingLockImage.setVisibility(VISIBLE);
        } else {
            settingButton.setEnabled(true);
            settingLockImage.setVisibility(GONE);
            updateNewBadge();
        }

        // Opens the tapped row's detail screen for a result under requestCode. Like every launch
        // from this drawer, it sets inviteLaunched on the activity first.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, ChannelDetailActivity.class);
                intent.putExtra("ChannelID", channelAdapter.getItem(position).getChannelId());
                activity.inviteLaunched = true;
                activity.startActivityForResult(intent, requestCode);
            }
        });


        // My-channels view: hides the all-channels button, shows the type badges row, and moves
        // the selected state before refreshing. The order matters because refreshChannelList
        // filters on selectedSegmentButton by identity.
        leftSegmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.log("", "btnSegmentLeft onClick");

                allChannelsButton.setVisibility(View.INVISIBLE);
                channelBadgeLayout.setVisibility(View.VISIBLE);

                selectedSegmentButton.setSelected(false);
                leftSegmentButton.setSelected(true);
                selectedSegmentButton = leftSegmentButton;

                refreshChannelList();

            }
        });

        rightSegmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.log("", "btnSegmentRight onClick");
                // A feature flag R23 overrides the all-channels label. Without it, the label comes
                // from the server category (3 or 4), and any other category leaves the text
                // unchanged.
                Map<String, String> labelMap = pttManager.getFeatureFlagMap();
                String label;
                if (labelMap != null && labelMap.containsKey("R23")) {
                    label = labelMap.get("R23");
                    allChannelsButton.setText(label);
                } else {
                    if (pttManager.getServerCategory() == 3) {
                        allChannelsButton.setText(activity.getString(R.string.CLOUD));
                    } else if (pttManager.getServerCategory() == 4) {
                        allChannelsButton.setText(activity.getString(R.string.PROPTT));
                    }
                }

                allChannelsButton.setVisibility(View.VISIBLE);
                channelBadgeLayout.setVisibility(View.INVISIBLE);

                selectedSegmentButton.setSelected(false);
                rightSegmentButton.setSelected(true);
                selectedSegmentButton = rightSegmentButton;

                refreshChannelList();
            }
        });

        // Each type button moves the selected state to itself and then refreshes. The type filter
        // only applies while the left segment is selected.
        typeAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeButton.setSelected(false);
                typeAllButton.setSelected(true);
                selectedTypeButton = typeAllButton;

                refreshChannelList();
            }
        });

        typeFreeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeButton.setSelected(false);
                typeFreeButton.setSelected(true);
                selectedTypeButton = typeFreeButton;

                refreshChannelList();
            }
        });

        typePaidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeButton.setSelected(false);
                typePaidButton.setSelected(true);
                selectedTypeButton = typePaidButton;

                refreshChannelList();
            }
        });

        typeOneToOneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTypeButton.setSelected(false);
                typeOneToOneButton.setSelected(true);
                selectedTypeButton = typeOneToOneButton;

                refreshChannelList();
            }
        });

        // Opens the search screen through the view's context rather than for a result, after
        // setting inviteLaunched.
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ChannelSearchActivity.class);
                activity.inviteLaunched = true;
                getContext().startActivity(intent);
            }
        });

        // The checks run in order. Server category 0 asks the user to log in; account type 1 gets
        // the payment prompt; a send count of 30 or more shows the failure dialog. Only when all
        // of these pass does the create screen open. refreshChannelList rebuilds the send count.
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pttManager.getServerCategory() == 0) {
                    showLoginDialog();
                } else {
                    if (pttManager.getSessionRepository().getAccountType() == 1) {
                        showPaymentDialog(activity.getString(R.string.AlertNotPaidUser));
                    } else if (pttManager.getSendCount() >= 30) {
                        showCreateFailDialog();
                    } else {
                        Intent intent = new Intent(getContext(), CreateChannelActivity.class);
                        activity.inviteLaunched = true;
                        activity.startActivity(intent);
                    }
                }
            }
        });

        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null country code other than "1" blocks direct access: "4" asks for the
                // password first, and any other such code does nothing. A null code or "1" opens
                // the setting screen under request 1013.
                if (accountStatus.getCountryCode() != null && (accountStatus.getCountryCode() == null || !accountStatus.getCountryCode().equals("1"))) {
                    if (accountStatus.getCountryCode() != null && accountStatus.getCountryCode().equals("4")) {
                        showSettingPasswordDialog();
                    }
                } else {
                    Intent intent = new Intent(activity, SettingActivity.class);
                    activity.inviteLaunched = true;
                    activity.startActivityForResult(intent, 1013);
                }
            }
        });

        // Both selections are seeded before the simulated clicks, because each handler calls
        // setSelected(false) on the previous selection. Each of the two clicks calls
        // refreshChannelList, and with activity still null neither call reaches the adapter.
        selectedTypeButton = typeAllButton;
        selectedSegmentButton = leftSegmentButton;
        selectedTypeButton.callOnClick();
        leftSegmentButton.callOnClick();
    }

    /**
     * Reuses the generic OK/cancel layout and relabels its delete button as Login. Confirming logs
     * the action, opens LoginActivity and dismisses the dialog.
     */
    private void showLoginDialog() {
        dialogBuilder = new AlertDialog.Builder(activity);
        View loginDialog = layoutInflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
        ((TextView)loginDialog.findViewById(R.id.dialog_title)).setText(R.string.AlertLogin);
        ((TextView)loginDialog.findViewById(R.id.txt_delete_button)).setText(R.string.Login);
        loginDialog.findViewById(R.id.txt_delete_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.log("USR", "RightDrawerView,showAlertLoginDialog,,startActivity LoginActivity");
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.inviteLaunched = true;
                activity.startActivity(intent);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        loginDialog.findViewById(R.id.txt_cancel_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setView(loginDialog);
        // The previous dialog is dismissed only after the new view is fully built, and the newly
        // shown dialog then takes its place in the shared field.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.show();
    }

    /**
     * Shown when the send count has reached 30; its single OK button only dismisses the dialog.
     */
    private void showCreateFailDialog() {
        dialogBuilder = new AlertDialog.Builder(activity);
        View loginDialog = layoutInflater.inflate(R.layout.custom_ok_dialog2, null, false);
        ((TextView)loginDialog.findViewById(R.id.dialog_title)).setText(activity.getString(R.string.FailToCreateChannel));
        loginDialog.findViewById(R.id.txt_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setView(loginDialog);
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.show();
    }

    /**
     * title becomes the dialog's title text. The buy button opens ProPTTPassActivity and
     * dismisses; cancel only dismisses.
     */
    private void showPaymentDialog(String title) {
        dialogBuilder = new AlertDialog.Builder(activity);
        View paymentNeekdDialog = layoutInflater.inflate(R.layout.custom_request_payment_dialog, null, false);
        ((TextView)paymentNeekdDialog.findViewById(R.id.dialog_title)).setText(title);
        paymentNeekdDialog.findViewById(R.id.txt_buy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProPTTPassActivity.class);
                activity.inviteLaunched = true;
                activity.startActivity(intent);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        paymentNeekdDialog.findViewById(R.id.txt_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setView(paymentNeekdDialog);
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.show();
    }

    /**
     * Called only from the password prompt. It closes that prompt and shows a notice whose OK
     * clears the field, so the user has to reopen the prompt from the setting button to try again.
     */
    private void showWrongPasswordDialog() {

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater tmpLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = tmpLayoutInflater.inflate(R.layout.custom_next_version_dialog, null, false);
        ((TextView)view.findViewById(R.id.dialog_title)).setText(activity.getString(R.string.PasswordWrong));
        view.findViewById(R.id.txt_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        builder.setView(view);

        dialog = builder.show();
    }

    /**
     * Replaces button texts with feature-flag labels when the map carries keys R21, R22, R23, R26
     * or R27; absent keys leave the existing texts as they are. Any exception ends the method
     * early, so the labels after the failing step keep their old texts.
     */
    public void applyLabels() {
        try {
            Map<String, String> labelMap = pttManager.getFeatureFlagMap();
            String label;
            if (labelMap != null && labelMap.containsKey("R21")) {
                label = labelMap.get("R21");
                leftSegmentButton.setText(label);
            }
            if (labelMap != null && labelMap.containsKey("R22")) {
                label = labelMap.get("R22");
                rightSegmentButton.setText(label);
            }
            if (labelMap != null && labelMap.containsKey("R23")) {
                label = labelMap.get("R23");
                allChannelsButton.setText(label);
            }

            if (labelMap != null && labelMap.containsKey("R26")) {
                label = labelMap.get("R26");
                createButton.setText(label);
            }

            if (labelMap != null && labelMap.containsKey("R27")) {
                label = labelMap.get("R27");
                searchButton.setText(label);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing true shows the activity's top-bar badge plus the two drawer badges. Passing false
     * hides the drawer badges and, unless the country code is "2" or "3", recomputes the top-bar
     * badge from notice counts and upgrade status instead of simply hiding it.
     */
    public void setChannelBadgeVisible(boolean visible) {
        newBadgeFlag = visible;
        if (newBadgeFlag) {
            if (activity != null) {
                activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
            }
            rootView.findViewById(R.id.all_new_badge).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.my_channel_badge).setVisibility(View.VISIBLE);

        } else {

            if (accountStatus.getCountryCode() != null && (accountStatus.getCountryCode() == null || accountStatus.getCountryCode().equals("2") || accountStatus.getCountryCode().equals("3"))) {

            } else {
                NoticeDatabase noticeDatabase = NoticeDatabase.getInstance(getContext());
                int unread = noticeDatabase.getUnreadNoticeCount();
                JSONObject json = PTTRepository2.initInstance(getContext()).getServerConfigObject();
                // Requires the view's context to be a RootActivity. This cast, like the notice
                // count lookup, sits outside the try, so a failure here throws to the caller.
                RootActivity.UpgradeLevel upgradeStatus = ((RootActivity) getContext()).checkUpgrade(json);

                try {
                    int newCount = 0;
                    if (json != null) {
                        if (json.has("NewNotificationCount")) {
                            newCount = json.getInt("NewNotificationCount");
                        }
                    }

                    // A present UpgradeURL takes priority: a decoded value other than "store"
                    // hides the top badge, and "store" leaves it unchanged. Without an UpgradeURL,
                    // the badge shows for server-counted notices, unread local notices or an
                    // UPGRADE_SELECT upgrade status. Example: NewNotificationCount 0 with 2 unread
                    // shows it.
                    if (json != null) {
                        if (json.has("UpgradeURL")) {
                            String url = URLDecoder.decode(json.getString("UpgradeURL"));
                            if (!url.equals("store")) {
                                activity.findViewById(R.id.right_top_new_badge).setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (newCount > 0 || unread > 0) {
                                if (activity != null) {
                                    activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (upgradeStatus == RootActivity.UpgradeLevel.UPGRADE_SELECT) {
                                    if (activity != null) {
                                        activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (activity != null) {
                                        activity.findViewById(R.id.right_top_new_badge).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    } else {
                        // With no server config, newCount stays 0, so only unread local notices or
                        // the upgrade status can show the badge.
                        if (newCount > 0 || unread > 0) {
                            if (activity != null) {
                                activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (upgradeStatus == RootActivity.UpgradeLevel.UPGRADE_SELECT) {
                                if (activity != null) {
                                    activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (activity != null) {
                                    activity.findViewById(R.id.right_top_new_badge).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The drawer's own two badges are hidden in every false case, whatever happened to the
            // top-bar badge above.
            rootView.findViewById(R.id.all_new_badge).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.my_channel_badge).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both showing and hiding look the badge up in the drawer's own tree, so this setter works
     * even while activity is null.
     */
    public void setFreeBadge(boolean visible) {
        newBadgeFlag = visible;
        if (newBadgeFlag) {
            rootView.findViewById(R.id.free_new_badge).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.free_new_badge).setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Showing looks the badge up in the drawer tree, but hiding looks it up through the activity
     * and does nothing while activity is null.
     */
    public void setOneBadge(boolean visible) {
        newBadgeFlag = visible;
        if (newBadgeFlag) {
            rootView.findViewById(R.id.one_new_badge).setVisibility(View.VISIBLE);
        } else {
            if (activity == null) return;
            activity.findViewById(R.id.one_new_badge).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same split as setOneBadge: showing uses rootView, while hiding goes through activity and
     * returns early while activity is null.
     */
    public void setPaidBadge(boolean visible) {
        newBadgeFlag = visible;
        if (newBadgeFlag) {
            rootView.findViewById(R.id.paid_new_badge).setVisibility(View.VISIBLE);
        } else {
            if (activity == null) {
                return;
            }
            activity.findViewById(R.id.paid_new_badge).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Slots 0 to 2 get the A, B and C icons and slot 3 gets the one-to-one icon; any other value
     * keeps the current icon but still looks the slot up. An empty slot shows the no-connection
     * text and clears both the name and the number.
     */
    public void showChannelSlot(int slot) {

        try {
            switch (slot) {
                case 0:
                    channelSlotImage.setImageResource(R.drawable.icon_ch_a);
                    break;
                case 1:
                    channelSlotImage.setImageResource(R.drawable.icon_ch_b);
                    break;
                case 2:
                    channelSlotImage.setImageResource(R.drawable.icon_ch_c);
                    break;
                case 3:
                    channelSlotImage.setImageResource(R.drawable.icon_ch_one);

                    break;
            }
            ProPttChannel channel = pttManager.getChannelAt(slot);
            if (channel == null) {
                noConnectionText.setText(R.string.NoConnection);
                channelNameText.setText("");
                channelNoText.setText("");
            } else {
                noConnectionText.setText("");
                // One-to-one channels are named the same way the comparator labels them, and they
                // show no channel number.
                if (channel.getChannelType().equals("1")) {
                    boolean success = false;
                    if (channel.getOwnerId().equals(pttManager.getSessionRepository().getUserId())) {
                        for (String subscriberId : channel.getSubscribers()) {
                            Map<String, UserProfile> map = pttManager.getContactMap();
                            channelNameText.setText(map.get(subscriberId).getName());
                            success = true;
                            break;
                        }
                        if (!success) {
                            for (UserProfile tmpUserProfile : channel.getMembers().values()) {
                                if (tmpUserProfile.getUserId().equals(pttManager.getSessionRepository().getUserId())) {
                                    continue;
                                }
                                channelNameText.setText(tmpUserProfile.getName());
                                success = true;
                                break;
                            }
                            if (!success) {
                                channelNameText.setText(channel.getDisplayName());
                            }
                        }
                    } else {
                        channelNameText.setText(channel.getOwnerName());
                    }
                    channelNoText.setText("");
                } else {
                    channelNameText.setText(channel.getDisplayName());
                    String channelNo = channel.getChannelNo();

                    if (channel.getChannelType().equals("F") || channel.getChannelType().equals("P")) {
                        // F and P numbers are split as 3-4-rest, so "1234567890" shows as
                        // "123-4567-890". A number shorter than 7 characters throws here, and the
                        // catch below leaves the previous number text while the name is already
                        // updated.
                        channelNoText.setText(channelNo.substring(0, 3) + "-" + channelNo.substring(3, 7) + "-" + channelNo.substring(7));

                    } else if (channel.getChannelType().equals("S")) {
                        // S numbers are split after the third character, so "12345" shows as
                        // "123-45".
                        channelNoText.setText(channelNo.substring(0, 3) + "-" + channelNo.substring(3));

                    } else {
                        // Any other channel type shows its number unformatted.
                        channelNoText.setText(channel.getChannelNo());

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Filtering, sorting and badge computation happen on the caller's thread. The adapter and
     * badge updates are then posted to the UI thread through activity, so while activity is null
     * the work is computed but never shown.
     */
    public void refreshChannelList() {
        try {


            // The send count is reset here and incremented in the loop once for each paid channel
            // the user owns. The create button compares this value against 30.
            pttManager.setSendCount(0);

            ArrayList<ProPttChannel> channelList = new ArrayList<>();
            SparseArray<ProPttChannel> channels = pttManager.getChannels();

            DLog.log("", "onChannelUpdated channels.size() : " + channels.size());

            for (int i = 0; i < channels.size(); i++) {
                ProPttChannel channel = channels.valueAt(i);
                String channelType = channel.getChannelType();
                // Channels with no type are left out of the list, and the badge loop below skips
                // them too.
                if (channelType == null) { continue; }

                if (channelType.equals("P")) {
                    if (channel.getOwnerId().equals(pttManager.getSessionRepository().getUserId())) {
                        pttManager.incrementSendCount();
                    }
                }

                // In the left segment, All excludes only S, C or G channels whose slot type is -1.
                // Free, Paid and One-to-one keep just channel types F, P and 1 respectively.
                if (selectedSegmentButton == leftSegmentButton) {
                    if (selectedTypeButton == typeAllButton) {
                        if (!((channelType.equals("S") || channelType.equals("C") || channelType.equals("G")) && channel.getSlotType() == -1)) {
                            channelList.add(channel);
                        }
                    } else if (selectedTypeButton == typeFreeButton) {
                        if (channelType.equals("F")) {
                            channelList.add(channel);
                        }
                    } else if (selectedTypeButton == typePaidButton) {
                        if (channelType.equals("P")) {
                            channelList.add(channel);
                        }
                    } else if (selectedTypeButton == typeOneToOneButton) {
                        if (channelType.equals("1")) {
                            channelList.add(channel);
                        }
                    }
                } else {
                    // The right segment ignores the type filter and lists the S, C and G channels
                    // for which isSilent() is true.
                    if (channelType.equals("S") || channelType.equals("C") || channelType.equals("G")) {
                        if (channel.isSilent()) {
                            channelList.add(channel);
                        }
                    }
                }
            }

            // Sorted with channelComparator, so one-to-one channels end up after all others.
            Collections.sort(channelList, channelComparator);

            // The flags are reset on every refresh, so a badge clears once no channel needs it any
            // more.
            freeBadgeFlag = false;
            paidBadgeFlag = false;
            oneBadgeFlag = false;
            anyBadgeFlag = false;

            // A second, unfiltered pass over all channels, so the badges reflect every channel
            // regardless of the current segment or type.
            for (int i = 0; i < channels.size(); i++) {
                ProPttChannel channel = channels.valueAt(i);
                if (channel.getChannelType() == null) { continue; }


                // A status of 10 on a free or paid channel raises that type's badge and the
                // overall badge. Other channel types are ignored here.
                if (channel.getStatus() == 10) {
                    switch (channel.getChannelType()) {
                        case "F":
                            freeBadgeFlag = true;
                            anyBadgeFlag = true;
                            break;
                        case "P":
                            paidBadgeFlag = true;
                            anyBadgeFlag = true;
                            break;
                    }
                }
                // Own channel with pending invitees, unless the current user is one of them
                boolean blockFlag = channel.getInvitees().iterator().hasNext() && channel.getOwnerId().equals(pttManager.getSessionRepository().getUserId());
                // Example: an owned F channel with invitees {a, b} and current user c keeps
                // blockFlag true. If the user's id were a, the flag would be cleared.
                for (String inviteeId : (Set<String>) channel.getInvitees()) {
                    if (inviteeId.equals(pttManager.getSessionRepository().getUserId())) {
                        blockFlag = false;
                        break;
                    }
                }

                if (blockFlag) {
                    switch (channel.getChannelType()) {
                        case "F":
                            freeBadgeFlag = true;
                            anyBadgeFlag = true;
                            break;
                        case "P":
                            paidBadgeFlag = true;
                            anyBadgeFlag = true;
                            break;
                    }
                }

            }
            DLog.log("", "ChannelUpdate activity : " + activity);
            if (activity != null) {
                // Views are touched only inside this runnable, and the filtered list is captured
                // by it. The runnable reads the badge flags when it runs, not when it is posted.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelAdapter.setItems(channelList);
                        DLog.log("", "channelList.size : " + channelList.size());
                        channelAdapter.notifyDataSetChanged();
                        if (freeBadgeFlag) {
                            setFreeBadge(true);
                        } else {
                            setFreeBadge(false);
                        }
                        if (paidBadgeFlag) {
                            setPaidBadge(true);
                        } else {
                            setPaidBadge(false);
                        }
                        if (oneBadgeFlag) {
                            setOneBadge(true);
                        } else {
                            setOneBadge(false);
                        }

                        // Called last among the badge setters, so newBadgeFlag ends up equal to
                        // anyBadgeFlag. The type filters are then reapplied for the current server
                        // category.
                        setChannelBadgeVisible(anyBadgeFlag);
                        updateTypeFilters();


                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the country-code lock on the setting button using the same test as initViews. When
     * the button is unlocked, it also refreshes its badge.
     */
    protected void refreshSettingState() {
        try {
            if (accountStatus.getCountryCode() != null && (accountStatus.getCountryCode() == null || accountStatus.getCountryCode().equals("2") || accountStatus.getCountryCode().equals("3"))) {
                settingButton.setEnabled(false);
                settingLockImage.setVisibility(VISIBLE);
            } else {
                settingButton.setEnabled(true);
                settingLockImage.setVisibility(GONE);
                updateNewBadge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Server categories 3 and 4 disable channel creation and hide the free and paid filters; any
     * other category enables creation and shows them again.
     */
    public void updateTypeFilters() {
        try {
            if (pttManager.getServerCategory() == 3 || pttManager.getServerCategory() == 4) {
                createButton.setEnabled(false);
                typeFreeButton.setVisibility(GONE);
                typePaidButton.setVisibility(GONE);
            } else {
                createButton.setEnabled(true);
                typeFreeButton.setVisibility(VISIBLE);
                typePaidButton.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the setting-button badge, and can show the activity's top badge, from the same inputs
     * as setChannelBadgeVisible. It never hides the top badge. The RootActivity cast and the
     * notice lookup sit outside the try, so failures there reach the caller.
     */
    public void updateNewBadge() {


        NoticeDatabase noticeDatabase = NoticeDatabase.getInstance(getContext());
        int unread = noticeDatabase.getUnreadNoticeCount();
        JSONObject json = PTTRepository2.initInstance(getContext()).getServerConfigObject();
        RootActivity.UpgradeLevel upgradeStatus = ((RootActivity) getContext()).checkUpgrade(json);

        try {
            int newCount = 0;
            if (json != null) {
                if (json.has("NewNotificationCount")) {
                    newCount = json.getInt("NewNotificationCount");
                }
            }

            if (json != null) {
                if (json.has("UpgradeURL")) {
                    String url = URLDecoder.decode(json.getString("UpgradeURL"));

                    // A "store" UpgradeURL returns with badgeImage left unchanged; any other value
                    // hides it.
                    if (url.equals("store")) {
                        return;
                    } else {
                        badgeImage.setVisibility(INVISIBLE);
                    }
                } else {
                    if (newCount > 0 || unread > 0) {
                        badgeImage.setVisibility(VISIBLE);
                        // badgeImage is updated first, so while activity is null only the top
                        // badge update is skipped.
                        if (activity == null) {
                            return;
                        }
                        activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                    } else {
                        if (upgradeStatus == RootActivity.UpgradeLevel.UPGRADE_SELECT) {
                            badgeImage.setVisibility(VISIBLE);
                            if (activity == null) {
                                return;
                            }
                            activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                        } else {
                            badgeImage.setVisibility(INVISIBLE);
                        }
                    }
                }
            } else {
                if (newCount > 0 || unread > 0) {
                    badgeImage.setVisibility(VISIBLE);
                    if (activity == null) {
                        return;
                    }
                    activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                } else {
                    if (upgradeStatus == RootActivity.UpgradeLevel.UPGRADE_SELECT) {
                        badgeImage.setVisibility(VISIBLE);
                        if (activity == null) {
                            return;
                        }
                        activity.findViewById(R.id.right_top_new_badge).setVisibility(View.VISIBLE);
                    } else {
                        badgeImage.setVisibility(INVISIBLE);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the go button on each row. The row's adapter position arrives as an Integer tag on
     * the clicked view.
     */
    View.OnClickListener channelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            ProPttChannel channel = channelAdapter.getItem(position);
            // A connected channel is only brought to the foreground: one-to-one channels are also
            // put into slot 3, and the screen switches to the channel's slot type.
            if (channel.isConnected()) {
                channel.setSubscribersFlag(true);
                pttManager.setForegroundChannelValue(channel);
                if (channel.getChannelType().equals("1")) {
                    pttManager.setChannelAtSlot(3, channel);
                }
                activity.switchScreenMode(channel.getSlotType());
            } else {
                // Joining a paid channel needs account type 2. Any other type gets the payment
                // prompt, and the early return leaves the drawer open.
                if (channel.getChannelType().equals("P") && pttManager.getSessionRepository().getAccountType() != 2) {
                    showPaymentDialog(activity.getString(R.string.AlertNotPaidUserForJoin));
                    return;
                }

                channel.setLocked(true);
                channel.setSubscribersFlag(true);
                pttManager.setForegroundChannelValue(channel);
                activity.prepareChannelSwitch();

                // One-to-one channels always use slot 3 and join directly, without any screen
                // switch.
                if (channel.getChannelType().equals("1")) {
                    pttManager.setChannelAtSlot(3, channel);

                    channel.setLocked(true);
                    channel.joinChannel();
                } else {

                    int slot = RootActivity.currentMode;
                    boolean one2oneChannelFlag = channel.getChannelType().equals("1");

                    boolean modeChanged = false;

                    // When the current screen is slot 3, the one-to-one slot, the channel goes to
                    // the first free slot, or to slot 0 when getFirstFreeSlot returns -1. The
                    // screen then switches to that slot after the channel is placed.
                    if (!one2oneChannelFlag && RootActivity.currentMode == 3) {
                        slot = pttManager.getFirstFreeSlot();
                        if (slot == -1) {
                            slot = 0;
                        }
                        modeChanged = true;
                    }

                    // S channels are subscribed through PTTClient by id rather than joined; every
                    // other type joins.
                    if (channel.getChannelType().equals("S")) {
                        channel.setLocked(true);
                        pttManager.setChannelAtSlot(slot, channel);
                        PTTClient.getInstance(getContext()).subscribePTTChannel(channel.getChannelId());

                    } else {
                        channel.setLocked(true);
                        pttManager.setChannelAtSlot(slot, channel);
                        channel.joinChannel();
                    }
                    if (modeChanged) {
                        activity.switchScreenMode(slot);
                    }
                }
            }
            // Reached by every path except the payment prompt, so the drawer closes after any
            // channel selection.
            activity.closeRightDrawer();
        }
    };

    /**
     * Prompts for the setting password. A match dismisses the prompt and opens the setting screen
     * under 1013, while a mismatch replaces the prompt with the wrong-password notice. Back
     * dismisses the prompt, but touches outside it do not.
     */
    public void showSettingPasswordDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        Context mContext = (Context) activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater tmpLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = tmpLayoutInflater.inflate(R.layout.custom_setup_lock_dialog, null, false);

        EditText callNumberConfirmPassword = (EditText) view.findViewById(R.id.password_input);
        TextView callNumberConfirmLoginBtn = (TextView) view.findViewById(R.id.confirm_pw);
        TextView callNumberConfirmCancelBtn = (TextView) view.findViewById(R.id.cancel);


        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    return true;
                }
                return false;
            }
        });

        callNumberConfirmLoginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String defaultString = "";
                // The expected password is the session key when it is non-empty, and
                // RootActivity.passKey otherwise. The comparison is an exact, case-sensitive
                // string match.
                if (pttManager.getSessionKey() != null && !pttManager.getSessionKey().equals("")) {
                    defaultString = pttManager.getSessionKey();
                } else {
                    defaultString = RootActivity.passKey;
                }
                if (callNumberConfirmPassword.getText().toString().equals(defaultString)) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Go to setting screen
                    activity.startActivityForResult(new Intent(activity, SettingActivity.class), 1013);
                } else {
                    showWrongPasswordDialog();
                }
            }
        });

        callNumberConfirmCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        // The confirm button is enabled only while the field holds at least one character. Before
        // the first edit, its state comes from the layout.
        callNumberConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    callNumberConfirmLoginBtn.setEnabled(true);
                } else {
                    callNumberConfirmLoginBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Back dismisses the prompt and consumes the key event, so it never reaches the dialog's
        // default cancel handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    return true;
                }
                return false;
            }
        });

        builder.setView(view);
        dialog = builder.show();
        // Applied after show() on the returned dialog, so taps outside the prompt do not close it.
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * performClick runs the right segment handler, including its label update and refresh, just as
     * a user tap would.
     */
    public void selectRightSegment() {
        rightSegmentButton.performClick();
    }
}
