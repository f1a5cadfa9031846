/*
 * Shows a contact's details in a dialog along with the actions available on that contact: chat,
 * one-to-one PTT, phone call, channel invite, add or remove friend, channel removal and awake. All
 * setup runs in onCreate. It re-reads the contact from the session's contact map, fills the views,
 * and then sets each action's enabled and visible state in successive passes, so a later pass
 * overrides an earlier one. Click handlers act through the PTTRepository2 session and the
 * ProPttClient singleton, and most of them dismiss the dialog. When one-to-one PTT is refused, a
 * separate payment dialog held in the dialog field leads to ProPTTPassActivity.
 */
package app.friend.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.ChatActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.ProPTTPassActivity;
import com.lorletra.proptt.ui.RootActivity;

import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.SettingsStore;

import app.model2.AppSettings;
import app.model2.ConversationState;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;

import app.listener.ChannelCreatedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor only stores its arguments. The fields session, apiClient, permissions and
 * friendService stay null until onCreate runs when the dialog is first created, so nothing that
 * reads them may run earlier.
 */
public class FriendDialog extends AlertDialog {
    /**
     * This field is static, so every FriendDialog shares it, and each onCreate reassigns it from
     * SettingsStore.getInstance.
     */
    protected static SettingsStore friendService;
    private AlertDialog.Builder dialogBuilder;

    /**
     * The caller picks one of these to choose a branch of the switch at the end of onCreate.
     * FromChannelDetail also makes the awake action target the given channel.
     */
    public enum  Origin {
        FromBuddy,
        FromOrganization,
        FromChat,
        FromPTT,
        FromChannelDetail
    }
    /**
     * When its getEmail() value is null or equal to "1", the one-to-one PTT action may be enabled.
     */
    protected AppSettings permissions;

    private Context context;
    private ProPttChannel channel;
    private Origin origin;
    private String tag = getClass().getSimpleName();
    /**
     * Holds the payment prompt while it is shown. Both of the prompt's buttons dismiss it and
     * reset this field to null.
     */
    private Dialog dialog;
    private ProPttClient apiClient;
    private PTTRepository2 session;

    /**
     * onCreate replaces this with the contact-map entry stored under the same getName(). If there
     * is no entry, it becomes null and the whole detail and action setup is skipped.
     */
    private UserProfile friend;
    private String updateTime;
    /**
     * Besides gating the update-time row, a true value keeps this dialog open after the chat
     * screen is launched.
     */
    private boolean showUpdateTime;

    public FriendDialog(Context context, UserProfile friend, Origin origin, ProPttChannel channel, boolean showUpdateTime, String updateTime) {
        super(context);
        this.context = context;
        this.friend = friend;
        this.origin = origin;
        this.channel = channel;
        this.showUpdateTime = showUpdateTime;
        this.updateTime = updateTime;
    }

    /**
     * Builds the pass-purchase prompt from its own layout. The buy button opens
     * ProPTTPassActivity, and both buttons close only this prompt, because the caller dismisses
     * the friend dialog itself right after calling this.
     */
    private void showPaymentDialog() {

        dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater listInflater = LayoutInflater.from(context);
        View paymentTextView = listInflater.inflate(R.layout.custom_request_payment_dialog, null, false);

        paymentTextView.findViewById(R.id.txt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProPTTPassActivity.class);
                context.startActivity(intent);

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        paymentTextView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        dialogBuilder.setView(paymentTextView);
        // Any prompt still showing is dismissed before the field is overwritten, so at most one
        // prompt is referenced and none stays on screen unreachable.
        if(dialog != null){
            dialog.dismiss();
        }
        dialog = dialogBuilder.show();

    }

    /**
     * Dialog calls this once, when it is first created. Every view looked up below comes from
     * custom_friend_dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_friend_dialog);

        // The singletons are fetched first because every later step and every click handler reads
        // them.
        session = PTTRepository2.initInstance(context);
        friendService = SettingsStore.getInstance(context);
        apiClient = ProPttClient.getInstance2(context);
        permissions = AppSettings.getInstance(context);

        TextView dialog_user_name = (TextView)findViewById(R.id.dialog_user_name);
        TextView dialog_user_id = (TextView)findViewById(R.id.dialog_user_id);
        TextView dialog_user_level = (TextView)findViewById(R.id.dialog_user_level);
        TextView dialog_status_message = (TextView)findViewById(R.id.dialog_status_message);
        LinearLayout layout_update_time = (LinearLayout)findViewById(R.id.update_time_layout);
        ImageView dialog_marker = (ImageView) findViewById(R.id.dialog_marker);
        TextView dialog_update_time = (TextView)findViewById(R.id.dialog_update_time);
        ImageView dialog_presence = (ImageView)findViewById(R.id.dialog_presence);
        ImageView dialog_friend_picture = (ImageView)findViewById(R.id.dialog_friend_picture);
        TextView txt_invite_to_current_channel = (TextView) findViewById(R.id.txt_invite_to_current_channel);
        TextView txt_invite_to_1_1_ptt = (TextView) findViewById(R.id.txt_invite_to_1_1_ptt);
        TextView txt_make_call = (TextView) findViewById(R.id.txt_make_call);
        TextView remove_from_friends = (TextView) findViewById(R.id.remove_from_friends);
        TextView remove_from_channel = (TextView) findViewById(R.id.remove_from_channel);

        TextView awake_user = (TextView) findViewById(R.id.awake_user);
        TextView txt_one_to_one_chat = (TextView) findViewById(R.id.text_one_to_one_chat);


        // The signed-in user's id. It is compared with the channel owner and with the contact's
        // getName(), which this class uses as the contact's key for every map lookup, invite and
        // request.
        String my_id = session.getSessionRepository().getUserId();

        // The channel-removal row is shown only when the user owns a channel of type "P" and the
        // contact is not its owner. The FromPTT and FromChat branches later hide it anyway.
        if(channel != null && my_id.equals(channel.getOwnerId()) && channel.getChannelType().equals("P") && !friend.getName().equals(channel.getOwnerId())){
            findViewById(R.id.layout_remove_channel).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.layout_remove_channel).setVisibility(View.GONE);
        }
        // This row is only ever hidden; no later step shows it again, although the switch below
        // may still change the awake button's state.
        if(!session.isAwakeUserEnabled()){
            findViewById(R.id.layout_awake_user).setVisibility(View.GONE);
        }

        if(friend != null){
            friend = session.getContactMap().get(friend.getName());
        }

        // First pass: a contact whose getGender() lies in 20–29 gets all six actions disabled,
        // while the phone call is never touched here. For example, 25 disables all six; 19 or 30
        // enables five and leaves one-to-one PTT to the permissions test.
        if(friend != null && friend.getGender() >= 20 && friend.getGender() <= 29){
            awake_user.setEnabled(false);
            txt_invite_to_current_channel.setEnabled(false);
            remove_from_friends.setEnabled(false);
            remove_from_channel.setEnabled(false);
            txt_invite_to_1_1_ptt.setEnabled(false);
            txt_one_to_one_chat.setEnabled(false);
        } else {
            awake_user.setEnabled(true);
            txt_invite_to_current_channel.setEnabled(true);
            remove_from_friends.setEnabled(true);
            remove_from_channel.setEnabled(true);
            txt_one_to_one_chat.setEnabled(true);

            // One-to-one PTT is enabled here only when permissions.getEmail() is null or "1". The
            // same test is repeated further down.
            if(permissions.getEmail() == null || (permissions.getEmail() != null && permissions.getEmail().equals("1"))){
                txt_invite_to_1_1_ptt.setEnabled(true);
            } else {
                txt_invite_to_1_1_ptt.setEnabled(false);
            }


        }
        // Reset to the add label on every create. Only the FromBuddy branch switches it to the
        // remove label, and the click handler decides between add and delete from the friend map
        // regardless of the label.
        remove_from_friends.setText(context.getString(R.string.AddFriends));


        if (friend != null) {
            String userName = friend.getName();
            String userId = friend.getUserId();

            // The status message plus the unread count fills the level row. For example, "Away"
            // with 3 unread shows "Away(3)", and an empty message hides the row.
            String userLevel = friend.getStatusMessage();
            int userUnreadCount = friend.getUnreadMessages();
            String phoneNumber = friend.getSignature();

            Bitmap userPicture = session.getCachedImage(userName, true);
            dialog_friend_picture.setImageBitmap(userPicture);


            // The name view shows getUserId(), and the id view shows getName().
            dialog_user_name.setText(userId);
            dialog_user_id.setText(userName);
            if(!userLevel.equals("")) {
                dialog_user_level.setVisibility(View.VISIBLE);
                dialog_user_level.setText(userLevel + "(" + userUnreadCount + ")");
            } else {
                dialog_user_level.setVisibility(View.GONE);
            }
            // The call row needs both a non-empty session phone setting and a non-empty contact
            // number from getSignature(). The click handler further requires that setting to equal
            // "Default".
            if(session.getPhoneNumber().equals("") || phoneNumber.equals("")){
                findViewById(R.id.layout_make_call).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_make_call).setVisibility(View.VISIBLE);
            }

            // All terms must hold: an owned channel not of type "1", a contact who is not yet a
            // member and is neither an invitee nor a subscriber.
            final boolean showInviteChannelButton = (channel != null
                    && channel.getOwnerId().equals(my_id)
                    && !channel.getChannelType().equals("1"))
                    && channel.getMembers().get(userName) == null
                    && !channel.getInvitees().contains(userName)
                    && !channel.getSubscribers().contains(userName);

            // This sets the enabled state only. The FromPTT, FromChat and FromChannelDetail
            // branches hide the whole invite row afterwards.
            txt_invite_to_current_channel.setEnabled(showInviteChannelButton);

            // The last message is shown only for an online contact whose last message is
            // non-empty, read by casting the contact to ConversationState.
            if(friend.isOnline()){
                ConversationState cs = (ConversationState) friend;
                if(cs != null){
                    dialog_status_message.setText(cs.getLastMessage());
                    if(!cs.getLastMessage().equals("")) {
                        dialog_status_message.setVisibility(View.VISIBLE);
                    } else {
                        dialog_status_message.setVisibility(View.GONE);
                    }
                }

            } else {
                dialog_status_message.setVisibility(View.GONE);
            }

            // The row needs both the flag and a non-empty time. Its marker turns black when the
            // contact's group id is 1.
            if(showUpdateTime && updateTime != null && !updateTime.equals("")){
                layout_update_time.setVisibility(View.VISIBLE);
                dialog_update_time.setText(updateTime);
                if (friend.getGroupId() == 1) {
                    dialog_marker.setImageResource(R.drawable.marker_black);
                } else {
                    dialog_marker.setImageResource(R.drawable.marker_default);
                }
            } else {
                layout_update_time.setVisibility(View.GONE);
            }


            // A presence value with no case here leaves the image from the layout unchanged.
            switch (friend.getPresence()) {
                case PRESENCE_ONLINE:
                    dialog_presence.setImageResource(R.drawable.presence_online);
                    break;
                case PRESENCE_OFFLINE:
                    dialog_presence.setImageResource(R.drawable.presence_offline);
                    break;
                case PRESENCE_BUSY:
                    dialog_presence.setImageResource(R.drawable.presence_busy);
                    break;
            }

            // Recomputes the chat state from scratch: chat must be enabled in the session, and the
            // contact must be not offline, not the user, and have getGender() outside 20–29. The
            // listener is attached only in the enabled case.
            if(session.isChatEnabled() && friend.getPresence() != UserProfile.Presence.PRESENCE_OFFLINE && !friend.getName().equals(my_id) && (friend.getGender() < 20 || friend.getGender() > 29)){
                txt_one_to_one_chat.setEnabled(true);
                txt_one_to_one_chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("chatRoomID", userName);
                        context.startActivity(intent);
                        if (!showUpdateTime) {
                            dismiss();
                        }
                    }
                });
            } else {
                txt_one_to_one_chat.setEnabled(false);
            }

            // Second pass for one-to-one PTT, repeating the permissions test and adding the self
            // and 20–29 checks. The listener below is set even when the button ends up disabled.
            if(!friend.getName().equals(my_id) &&
                    (friend.getGender() < 20 || friend.getGender() > 29) &&
                    (permissions.getEmail() == null || (permissions.getEmail() != null && permissions.getEmail().equals("1")))){
                txt_invite_to_1_1_ptt.setEnabled(true);
            } else{
                txt_invite_to_1_1_ptt.setEnabled(false);
            }

            txt_invite_to_1_1_ptt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Account type 1 is refused here, as well as the self and 20–29 cases. For an
                    // int getGender(), < 30 matches the <= 29 bound used elsewhere.
                    if(session.getSessionRepository().getAccountType() == 1 ||
                            session.getSessionRepository().getUserId().equals(friend.getName()) ||
                                (friend.getGender() >= 20 && friend.getGender() < 30)){
                        // one-to-one PTT is not allowed here, offer the pass instead
                        showPaymentDialog();
                    } else {
                        // An existing private channel is reused only when its members plus
                        // subscribers number more than one. For example, 1 member and 0
                        // subscribers gives 1 and opens a new channel, while 2 members gives 2 and
                        // reuses the old one.
                        ProPttChannel privateChannel = session.getPrivateChannelMap().get(friend.getName());
                        boolean should_open_one_to_one;
                        if (privateChannel != null) {
                            if (privateChannel.getMembers().size() + privateChannel.getSubscribers().size() <= 1) {
                                should_open_one_to_one = true;
                            } else {
                                should_open_one_to_one = false;
                            }
                        } else {
                            should_open_one_to_one = true;
                        }
                        if (should_open_one_to_one) {
                            // The new channel is named after the contact's getUserId() and has
                            // type "1", the type excluded from channel invites above. It is
                            // recordable and encrypted, with TOT 60. A JSON error is only printed,
                            // and the partial object is still sent.
                            JSONObject channelInfo = new JSONObject();
                            try {
                                channelInfo.put("ChannelName", friend.getUserId());
                                channelInfo.put("ChannelType", "1");
                                channelInfo.put("IsRecordable", true);
                                channelInfo.put("TOT", 60);
                                channelInfo.put("IsEncrypted", true);
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                            ProPttClient.getInstance2(context)
                                    .openPttChannel(channelInfo.toString(), new ChannelCreatedListener() {
                                        @Override
                                        public void onChannelCreated(int channelID) {
                                            ProPttChannel privateChannel = session.getChannelsById().get(channelID);
                                            privateChannel.setSubscribersFlag(true);
                                            session.setForegroundChannelValue(privateChannel);
                                            privateChannel.setLocked(true);
                                            privateChannel.inviteUser(friend.getName());
                                            privateChannel.joinChannel();
                                            session.setChannelAtSlot(3, privateChannel);
                                            if (!(context instanceof MainActivity)) {
                                                Intent intent = new Intent(context, MainActivity.class);
                                                context.startActivity(intent);

                                            }
                                            dismiss();
                                        }
                                    });
                        } else {
                            // The previous foreground channel loses its subscriber flag and vox.
                            // Its slot status is then saved with its slot type, id, connected
                            // state, two false values and its locked state. Whatever sits in slot
                            // 3 loses the same flags without being saved.
                            ProPttChannel oldChannelFore = session.getForegroundChannel();
                            if (oldChannelFore != null) {
                                oldChannelFore.setSubscribersFlag(false);
                                oldChannelFore.setUseVox(false);
                                PttPreferences.getInstance(context).saveSlotStatus(oldChannelFore.getSlotType(), oldChannelFore.getChannelId(), oldChannelFore.isConnected(), false, false, oldChannelFore.isLocked());
                            }
                            ProPttChannel old = session.getChannelAt(3);
                            if (old != null) {
                                old.setSubscribersFlag(false);
                                old.setUseVox(false);
                            }
                            privateChannel.setSubscribersFlag(true);
                            // When the channel's allowed list lacks its secondary channel id, an
                            // awake request for that id is sent on the channel first.
                            String expectedSecondaryChannelID = privateChannel.getSecondaryChannelId();
                            if (!privateChannel.getAllowedChannels().contains(expectedSecondaryChannelID)) {
                                ProPttClient.getInstance2(context).awakeChannelUser(privateChannel.getChannelId(), expectedSecondaryChannelID);
                            }
                            // Makes the reused channel the locked foreground channel in slot 3
                            // without re-inviting the contact. It joins only when not connected,
                            // and MainActivity is always started with ChangeChannelID set to the
                            // channel id.
                            session.setForegroundChannelValue(privateChannel);
                            privateChannel.setLocked(true);
                            session.setChannelAtSlot(3, privateChannel);
                            if (!privateChannel.isConnected()) {
                                privateChannel.joinChannel();
                            }
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("ChangeChannelID", privateChannel.getChannelId());
                            context.startActivity(intent);
                        }
                    }
                    // Runs on every path, including right after the payment prompt is shown; that
                    // prompt stays up as a separate dialog.
                    dismiss();
                }
            });




            txt_make_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The session phone setting acts as the call mode. Only "Default" dials, by
                    // launching ACTION_VIEW on a tel: URI built from the contact's number, and a
                    // launch failure is swallowed.
                    String callType = session.getPhoneNumber();
                    if(!callType.equals("")) {
                        if (callType.equals("Default")) {
                            try {
                                String uri = "tel:" + phoneNumber;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            });



            txt_invite_to_current_channel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Without a channel the click only dismisses. The button can be enabled only
                    // when showInviteChannelButton held, which requires a channel.
                    if (channel != null) {
                        channel.inviteUser(userName);
                    }
                    dismiss();
                }
            });

            remove_from_friends.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Toggles on the friend map rather than on the label: with no entry, the
                    // contact is added under its getName() and getUserId(); with an entry, it is
                    // deleted.
                    if(session.getFriendMap().get(userName) == null){
                        ProPttClient.getInstance2(context).getGroup().addBuddyWithName(userName, userId);
                    } else {
                        ProPttClient.getInstance2(context).getGroup().deleteBuddy(userName);
                    }

                    dismiss();
                }
            });

            remove_from_channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RootActivity) context).showOkCancelDialog(context.getString(R.string.AskIfRemoveFromChannel), "", context.getString(R.string.Remove), context.getString(R.string.Cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            channel.unsubscribeUser(userName);
                            JSONObject URLParameter = new JSONObject();
                            try {
                                URLParameter.put("ChannelID", channel.getChannelId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Dialog indeterminateDialog = ((RootActivity) context).getAlertDialog();
                            if (indeterminateDialog != null) indeterminateDialog.dismiss();
                            dismiss();
                        }
                    }, null);

                }
            });


            awake_user.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // From channel detail, the awake goes to the contact within the given channel
                    // and does nothing without one, though the dialog still closes. Every other
                    // origin sends a general awake.
                    if (origin == Origin.FromChannelDetail) {
                        if(channel != null){
                            ProPttClient.getInstance2(context).awakeChannelUser(channel.getChannelId(), userName);
                            Toast.makeText(context, context.getString(R.string.AwakeChannelUserMessage), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ProPttClient.getInstance2(context).awakeUser(userName);
                        Toast.makeText(context, context.getString(R.string.AwakeUserMessage), Toast.LENGTH_SHORT).show();
                    }
                    dismiss();

                }
            });
            // Origin pass: each branch overrides states set above. Where a branch sets an action
            // only for getGender() outside 20–29, an in-range contact keeps its disabled state
            // from the first pass.
            switch (origin) {
                case FromPTT:
                case FromChat:
                    //hide awake_user, remove and invite options, disable remove_from_friends if already a friend
                    findViewById(R.id.layout_awake_user).setVisibility(View.GONE);
                    findViewById(R.id.layout_remove).setVisibility(View.GONE);
                    findViewById(R.id.layout_remove_manager).setVisibility(View.GONE);
                    findViewById(R.id.layout_remove_channel).setVisibility(View.GONE);
                    remove_from_channel.setEnabled(true);
                    if (session.getFriendMap().get(userName) != null) {
                        remove_from_friends.setEnabled(false);
                    } else {
                        if(friend.getGender() < 20 || friend.getGender() > 29){
                            remove_from_friends.setEnabled(true);
                        }
                    }

                    findViewById(R.id.layout_invite_to_current_channel).setVisibility(View.GONE);

                    break;
                case FromBuddy:
                    //disable remove channel, enable awake if offline, if already in friends, instead of "add friend" show "remove friend"
                    remove_from_channel.setEnabled(false);
                    if (friend.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {

                        if(friend.getGender() < 20 || friend.getGender() > 29) {
                            awake_user.setEnabled(true);
                        } else {
                            awake_user.setEnabled(false);
                        }
                    } else {
                        awake_user.setEnabled(false);
                    }
                    // Only the label changes here; remove_from_friends keeps the enabled state
                    // from the first pass.
                    if (session.getFriendMap().get(userName) != null) {
                        remove_from_friends.setText(context.getString(R.string.RemoveFromFriends));
                    }
                    break;
                case FromOrganization:
                    //disable remove channel, disable awake_user if online, enable awake if offline, enable "add friend" only if not already a friend
                    remove_from_channel.setEnabled(false);
                    if (friend.getPresence() == UserProfile.Presence.PRESENCE_OFFLINE) {
                        if(friend.getGender() < 20 || friend.getGender() > 29) {
                            awake_user.setEnabled(true);
                        } else {
                            awake_user.setEnabled(false);
                        }
                    } else {
                        awake_user.setEnabled(false);
                    }
                    if (session.getFriendMap().get(userName) == null) {
                        if(friend.getGender() < 20 || friend.getGender() > 29) {
                            remove_from_friends.setEnabled(true);
                        } else {
                            remove_from_friends.setEnabled(false);
                        }
                    } else {
                        remove_from_friends.setEnabled(false);
                    }

                    break;
                case FromChannelDetail:
                    //enable remove channel, turn awake into a join request unless already allowed, enable "add friend" only if not already a friend
                    remove_from_channel.setEnabled(true);
                    awake_user.setText(context.getString(R.string.RequestJoinUser));
                    if (channel == null || channel.getAllowedChannels().contains(userName)) {
                        awake_user.setEnabled(false);
                    } else {
                        if(friend.getGender() < 20 || friend.getGender() > 29) {
                            awake_user.setEnabled(true);
                        }
                    }

                    if (friend.getGender() < 20 || friend.getGender() > 29){
                        if (session.getFriendMap().get(userName) == null) {
                            remove_from_friends.setEnabled(true);
                        } else {
                            remove_from_friends.setEnabled(false);
                        }
                    }
                    findViewById(R.id.layout_invite_to_current_channel).setVisibility(View.GONE);
                    break;

            }

            // Final pass: viewing oneself disables all six actions, whatever the earlier passes
            // set. The phone call row stays as decided above.
            if (friend.getName().equals(my_id)) {
                awake_user.setEnabled(false);
                txt_invite_to_current_channel.setEnabled(false);
                remove_from_friends.setEnabled(false);
                remove_from_channel.setEnabled(false);
                txt_invite_to_1_1_ptt.setEnabled(false);
                txt_one_to_one_chat.setEnabled(false);
            }
        }
    }
}
