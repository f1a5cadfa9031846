/*
 * Binds rows of a push-to-talk history cursor to list items and starts a call to the sender of a
 * row. newView picks a layout from column 11 (1 for date rows, 0 for message rows) and touches
 * each child view once. bindView reads columns 4 to 11, 13 and 15 by fixed index, so the query's
 * column order must match. A message row shows read state, profile image, time and duration, and
 * optional location and video marks. Its colors depend on the selected index, the sender and the
 * lock type. Tapping the call icon either shows a pass-purchase dialog, or opens or reuses a
 * one-to-one channel, puts it in slot 3 and brings MainActivity to the front.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.ProPTTPassActivity;
import com.lorletra.propttsdk.utils.DLog;

import app.friend.dialog.FriendDialog;
import app.listener.ChannelCreatedListener;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.AppSettings;
import app.model2.DateFormats;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PttHistoryAdapter extends CursorAdapter {
    private final String tag = "PTTCursorAdapter";
    private LayoutInflater inflater;
    /**
     * dateParser reads the stored full timestamp and dateFormatter renders only the time of day.
     * Each is a single instance shared by every bind.
     */
    private SimpleDateFormat dateFormatter, dateParser;
    private Context context;
    /**
     * Cursor position of the highlighted row. The initial -1 matches no position, so nothing is
     * highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    /**
     * Must match between newView and bindView. It picks the layout that contains
     * text_channel_name, and it decides whether bindView reads column 13 into that view.
     */
    private boolean showChannelName = false;
    private AlertDialog.Builder dialogBuilder;
    /**
     * The payment dialog currently shown, kept so that a new one replaces it and so the dialog's
     * buttons can close it.
     */
    private Dialog dialog;
    /**
     * Attached to every visible location icon. The icon's tag carries a map with userName and
     * location keys for it to read.
     */
    private View.OnClickListener itemClickListener;

    private PTTRepository2 appData;

    protected AppSettings prefs;

    public PttHistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        dateParser = DateFormats.getFullFormat();
        dateFormatter = DateFormats.getTimeOfDayFormat();
        appData = PTTRepository2.initInstance(context);
        this.prefs = AppSettings.getInstance(context);
    }

    /**
     * Parses with the full format and re-renders the time of day in the device's current default
     * zone, which is re-read on every call. If parsing fails, it prints the stack trace and
     * returns an empty string, so the row shows just " | " plus the duration.
     */
    private String formatDate(String dateString) {
        String gmt = TimeZone.getDefault().getID();
        dateFormatter.setTimeZone(TimeZone.getTimeZone(gmt));
        DLog.log(tag, "getDateString gmt : " + gmt);
        try {
            Date date = dateParser.parse(dateString);
            return dateFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Takes milliseconds and rounds up to whole seconds before splitting into minutes and seconds.
     * For example, 61001 ms becomes 62 s and prints "01:02", and 0 prints "00:00". Minutes are not
     * wrapped at 60, so 3600000 ms prints "60:00".
     */
    private String formatDuration(int duration) {
        duration = (duration + 999) / 1000;
        int sec = duration % 60;
        int min = duration / 60;

        return String.format("%02d:%02d", min, sec);
    }

    /* Shows the dialog that offers buying a pass. */
    private void showPaymentDialog() {

        // A new dialog is built on each call. Buy starts ProPTTPassActivity and then dismisses;
        // Cancel only dismisses. Both buttons null the field, so a later call does not try to
        // dismiss a dialog that is already closed.
        dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.custom_request_payment_dialog, null, false);

        view.findViewById(R.id.txt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ProPTTPassActivity.class);
                context.startActivity(intent);

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        dialogBuilder.setView(view);

        // A dialog left open by an earlier tap is dismissed first, so at most one dialog from this
        // adapter stays on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.show();
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Columns from 4 onward are read in order: read flag, user id, user name, date string,
        // location, recorded file, duration in ms, and the row type in column 11. Column 15 holds
        // the lock type. A null user id, location or file name makes the later string calls throw.
        int colIdx = 4;
        final int read = cursor.getInt(colIdx++);
        final String userId = cursor.getString(colIdx++);
        final String userName = cursor.getString(colIdx++);
        String dateString = cursor.getString(colIdx++);
        String location = cursor.getString(colIdx++);
        String recordedFile = cursor.getString(colIdx++);
        int duration = cursor.getInt(colIdx++);
        int type = cursor.getInt(colIdx);

        int lockType = cursor.getInt(15);

        if (type == 1) {
            // date rows have nothing to bind
        } else {

            ImageView imgRead = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_read);
            ImageView imgProfile = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_profile);
            ImageView imgLocation = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_location);
            ImageView imgCall = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_call);
            // The call icon is tinted on every bind, because the tint is not taken from the
            // layout.
            imgCall.setColorFilter(Color.parseColor("#ff32b4c8"), PorterDuff.Mode.SRC_IN);
            // A focusable child inside a ListView row keeps the row itself from receiving item
            // clicks, so the location icon is made non-focusable.
            imgLocation.setFocusable(false);

            final TextView textUserName = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_user_name);
            TextView textDateAndDuration = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_date_and_duration);
            ImageView imgVideo = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_video);
            TextView textChannelName = null;

            // Column 13 holds the channel name. It is read only when the wider layout with
            // text_channel_name was inflated.
            if (showChannelName) {
                colIdx = 13;
                String channelName = cursor.getString(colIdx);
                textChannelName = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_channel_name);
                textChannelName.setText(channelName);
            }

            // A recorded file ending in ".vptt" shows the video mark. Any other name hides the
            // mark and removes its space.
            if (recordedFile.endsWith(".vptt")) {
                imgVideo.setVisibility(View.VISIBLE);
            } else {
                imgVideo.setVisibility(View.GONE);
            }

            // An empty location hides the icon. Otherwise, the tag map tells the shared click
            // listener whose location to show. Because the tag and listener are set on each bind,
            // a recycled view never keeps the data of an older row.
            if (location.length() > 0) {
                imgLocation.setVisibility(View.VISIBLE);
                Map<String, String> item = new HashMap<>();
                item.put("userName", userName);
                item.put("location", location);
                imgLocation.setTag(item);
                imgLocation.setOnClickListener(itemClickListener);

            } else {
                imgLocation.setVisibility(View.GONE);
            }

            DLog.log(tag, "read : " + read + " currentSelectedIndex : " + selectedIndex + " cursor.getPosition() : " + cursor.getPosition());

            // A read value of 1 shows the read icon; any other value shows the unread one.
            imgRead.setImageResource((read == 1) ? R.drawable.icon_read : R.drawable.icon_unread);
            Bitmap profileImage = appData.getCachedImage(userId, true);
            imgProfile.setImageBitmap(profileImage);

            // The selected row paints all of its texts in the highlight color. The API check uses
            // Context.getColor on Android M and later, and the older Resources.getColor before it.
            if (selectedIndex == cursor.getPosition()) {
                int color;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    color = context.getColor(R.color.skyblue_color);
                } else {
                    color = context.getResources().getColor(R.color.skyblue_color);
                }
                textDateAndDuration.setTextColor(color);
                textUserName.setTextColor(color);
                if (textChannelName != null) textChannelName.setTextColor(color);

            } else {
                // An unselected row uses the default color for the date and channel texts. The
                // user name color then depends on the lock type and the sender.
                int color;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    color = context.getColor(R.color.default_color);
                } else {
                    color = context.getResources().getColor(R.color.default_color);
                }
                textDateAndDuration.setTextColor(color);
                if (textChannelName != null) textChannelName.setTextColor(color);
                
                int colorId;
                // With lock type 0, only your own entries change the name color, to dark gray, and
                // other senders keep the default color already in color. Any other lock type uses
                // the master-lock send color for your own entries and the receive color for
                // everyone else. colorId is used only in the pre-M branches.
                boolean isMe = userId.equals(appData.getSessionRepository().getUserId());

                // own names and master-locked entries get their own colors
                if(lockType == 0){
                    if(isMe){
                        colorId = (R.color.dark_gray_color);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            color = context.getColor(R.color.dark_gray_color);
                        } else {
                            color = context.getResources().getColor(colorId);
                        }
                    }
                }else{
                    if(isMe){
                        colorId = (R.color.master_lock_send_text);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            color = context.getColor(R.color.master_lock_send_text);
                        } else {
                            color = context.getResources().getColor(colorId);
                        }
                    }else{
                        colorId = (R.color.master_lock_receive_text);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            color = context.getColor(R.color.master_lock_receive_text);
                        } else {
                            color = context.getResources().getColor(colorId);
                        }
                    }
                }

                textUserName.setTextColor(color);
            }

            // For example, a 10:15 time and 2500 ms give "10:15 | 00:03".
            textDateAndDuration.setText(formatDate(dateString) + " | " + formatDuration(duration));
            textUserName.setText(userName);

            // Tapping the profile opens a FriendDialog for the sender. The user passed in is null
            // when the id is missing from the contact map.
            imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserProfile user = appData.getContactMap().get(userId);
                    FriendDialog dialog = new FriendDialog(context, user, FriendDialog.Origin.FromChat, null, false, null);
                    dialog.show();
                }
            });

            // Captured by the call handler below. Because it is read at bind time, contact changes
            // made later are seen only after the row is bound again.
            final UserProfile user = appData.getContactMap().get(userId);

            /* The call button is hidden for the own entries and for contacts of type 20-29. */
            if ((!appData.getSessionRepository().getUserId().equals(userId) && (user == null || user.getGender() < 20 || user.getGender() > 29))) {
                // Even for a qualifying contact, the icon is shown only when the stored email
                // preference is null or equals "1". Otherwise it is disabled and hidden.
                if (prefs.getEmail() == null || (prefs.getEmail() != null && prefs.getEmail().equals("1"))) {
                    imgCall.setEnabled(true);
                    imgCall.setVisibility(View.VISIBLE);
                } else {
                    imgCall.setEnabled(false);
                    imgCall.setVisibility(View.INVISIBLE);
                }

            } else {
                imgCall.setEnabled(false);
                imgCall.setVisibility(View.INVISIBLE);
            }

            // The handler captures userId and user from this bind. Each bind sets a new handler,
            // so a recycled view always acts on the row it shows now.
            imgCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Three cases show the payment dialog instead of calling: account type 1, a
                    // tap on your own entry, or a contact whose gender value is 20 to 29.
                    if (appData.getSessionRepository().getAccountType() == 1) {

                        showPaymentDialog();

                        return;


                    } else if ((appData.getSessionRepository().getUserId().equals(userId)) || (user != null && ((user.getGender() >= 20 && user.getGender() < 30)))) {
                        showPaymentDialog();
                        return;
                    }

                    // open a new channel unless one with this user already has other participants
                    boolean awakeNew = false;
                    // Members plus subscribers are counted on the user's existing channel. With no
                    // channel, or a total of 0 or 1, a new channel is opened. For example, 1
                    // member and 1 subscriber make 2, so the existing channel is reused.
                    ProPttChannel pc = appData.getUserChannelMap().get(userId);
                    if (pc == null || ((pc.getMembers().size() + pc.getSubscribers().size()) <= 1)) {
                        awakeNew = true;
                    }
                    if (awakeNew) {
                        // The request names the channel after the contact's user id, or uses an
                        // empty string if the contact is unknown. It sets type "1", turns
                        // recording and encryption on, and sets TOT to 60. If a put throws, the
                        // keys already added are still sent.
                        JSONObject jo = new JSONObject();
                        try {

                            UserProfile user = appData.getContactMap().get(userId);

                            jo.put("ChannelName", user != null ? user.getUserId() : "");
                            jo.put("ChannelType", "1");
                            jo.put("IsRecordable", true);
                            jo.put("TOT", 60);
                            jo.put("IsEncrypted", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ProPttClient ppc = ProPttClient.getInstance2(context);
                        ppc.openPttChannel(jo.toString(), new ChannelCreatedListener() {
                            @Override
                            public void onChannelCreated(int channelId) {

                                // The new channel is looked up in channelsById, so it must be
                                // registered there before this callback runs, or pc is null. It
                                // then becomes the locked foreground channel, invites the user,
                                // joins, and is placed in slot 3. MainActivity is started only if
                                // the context is not already one.
                                ProPttChannel pc = appData.getChannelsById().get(channelId);
                                pc.setSubscribersFlag(true);
                                appData.setForegroundChannelValue(pc);
                                pc.setLocked(true);
                                pc.inviteUser(userId);
                                pc.joinChannel();

                                appData.setChannelAtSlot(3, pc);

                                if (!(context instanceof MainActivity)) {

                                    Intent i = new Intent(context, MainActivity.class);
                                    context.startActivity(i);

                                }
                            }
                        });

                    } else {

                        // When a channel is reused, both the previous foreground channel and the
                        // channel in slot 3 lose their subscriber flag and VOX first. The previous
                        // channel's slot status is saved with its current connection and lock
                        // state.
                        ProPttChannel prevChannel = appData.getForegroundChannel();

                        if (prevChannel != null) {
                            prevChannel.setSubscribersFlag(false);
                            prevChannel.setUseVox(false);
                            PttPreferences.getInstance(context).saveSlotStatus(prevChannel.getSlotType(), prevChannel.getChannelId(),
                                    prevChannel.isConnected(), false, false, prevChannel.isLocked());
                        }

                        ProPttChannel pc4 = appData.getChannelAt(3);
                        if (pc4 != null) {
                            pc4.setSubscribersFlag(false);
                            pc4.setUseVox(false);
                        }

                        pc.setSubscribersFlag(true);
                        // The other user is awakened only when their secondary channel id is not
                        // already in the channel's allowed list.
                        String otherUserCustomId = pc.getSecondaryChannelId();

                        if (!pc.getAllowedChannels().contains(otherUserCustomId)) {
                            ProPttClient ppc = ProPttClient.getInstance2(context);
                            ppc.awakeChannelUser(pc.getChannelId(), otherUserCustomId);
                        }

                        // Next, the channel becomes the locked foreground channel in slot 3 and is
                        // joined if it is disconnected. MainActivity is then started with
                        // ChangeChannelID set to the channel id, even when the context already is
                        // MainActivity.
                        appData.setForegroundChannelValue(pc);
                        pc.setLocked(true);
                        appData.setChannelAtSlot(3, pc);
                        if (!pc.isConnected()) pc.joinChannel();

                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("ChangeChannelID", pc.getChannelId());
                        context.startActivity(i);
                    }
                }
            });

        }

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is read from column 11. It must be 0 or 1 to fit the two view types
        // declared below.
        return ((Cursor) getItem(position)).getInt(11);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setShowChannelName(boolean showChannelName) {
        this.showChannelName = showChannelName;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        // Only type 1 (date rows) and type 0 (message rows) produce a view. In each layout, the
        // same child ids that bindView later reads are looked up once here.
        int type = cursor.getInt(11);

        if (type == 1)//datetime row
        {
            view = inflater.inflate(R.layout.custom_ptt_history_date_cell, parent, false);
        } else if (type == 0) {
            if (showChannelName) {
                view = inflater.inflate(R.layout.custom_ptt_history_entire_list, parent, false);
                ViewHolderUtil.findCachedView(view, R.id.img_read);
                ViewHolderUtil.findCachedView(view, R.id.img_profile);
                ViewHolderUtil.findCachedView(view, R.id.img_location);
                ViewHolderUtil.findCachedView(view, R.id.text_user_name);
                ViewHolderUtil.findCachedView(view, R.id.text_date_and_duration);
                ViewHolderUtil.findCachedView(view, R.id.img_video);
                ViewHolderUtil.findCachedView(view, R.id.text_channel_name);
            } else {
                view = inflater.inflate(R.layout.custom_ptt_history_list, parent, false);
                ViewHolderUtil.findCachedView(view, R.id.img_read);
                ViewHolderUtil.findCachedView(view, R.id.img_profile);
                ViewHolderUtil.findCachedView(view, R.id.img_location);
                ViewHolderUtil.findCachedView(view, R.id.text_user_name);
                ViewHolderUtil.findCachedView(view, R.id.text_date_and_duration);
                ViewHolderUtil.findCachedView(view, R.id.img_video);
            }
            ViewHolderUtil.findCachedView(view, R.id.img_call);
        }
        return view;
    }

}
