/*
 * Draws the push-to-talk home-screen widgets. Each widget instance is bound either to a channel
 * slot (0 to 2) or to a channel whose type is "1", and its RemoteViews show that channel's name,
 * icon, lock button and last-PTT play control. onReceive takes action broadcasts, copies their
 * extras into instance fields, and then calls updateWidget for the affected widget ids; onUpdate
 * and BOOT_COMPLETED redraw every id. updateWidget, and updateChannelViews on a resize, choose a
 * widget's channel from the bindings kept in PTTRepository2 and write a new binding when they pick
 * a free channel. updateLockState then overlays lock visuals on the widget named by the last lock
 * broadcast. onDeleted clears a widget's bindings and sends action.Lock to PTTService when the
 * bound channel's normal lock status is 3.
 */
package com.lorletra.proptt.core;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.IntroActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.WidgetSlotActivity;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;

import app.model.ProPttClient;

import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

import java.util.ArrayList;

/**
 * The fields carry broadcast data from onReceive into the render methods it calls in the same
 * pass. updateWidget reads lockState, tot, emergencyTot, masterLockState, lastPttPlay,
 * pendingSlot, oneChannelId and exiting, and updateLockState reads pendingChannelId. Render
 * methods assign slots, client and oneChannels themselves, but network is assigned only in
 * onReceive.
 */
public class ProPTTWidget extends AppWidgetProvider {

    /**
     * updateWidget builds a new RemoteViews on each call. updateWidgetLayout reuses this one if it
     * is already set, so settings from an earlier render stay in it unless they are overwritten.
     */
    private RemoteViews views;
    /**
     * Last LOCK_STATE from an action.Lock broadcast; -1 means none has arrived on this instance.
     * The render code treats -1 like 0 (unlocked), and updateLockState draws states 3, 0, 2 and 4.
     */
    private int lockState = -1;
    /**
     * Last MASTER_LOCK_STATE extra. updateLockState shows the master text for 4 and hides it for
     * 0; other values leave it unchanged.
     */
    private int masterLockState = -1;
    /**
     * Last TOT extra, shown as the text of the lock-by-me state. When it is 0, updateLockState
     * replaces it with the channel's own getTot().
     */
    private int tot;
    /**
     * Last emergencyTOT extra. It defaults to -1, and -1 keeps the interrupt state from writing a
     * number into ptt_text.
     */
    private int emergencyTot;
    /**
     * Last LAST_PTT_PLAY extra. A value of 1 draws the stop icon on last_ptt_play; any other value
     * draws the play icon.
     */
    private int lastPttPlay = 0;
    /**
     * Number of widget columns for the widget being drawn. updateWidget loads it from the
     * repository, and updateLockState recomputes it from the current minimum width.
     */
    private int columnCount;
    /**
     * Cached network flag. It is refreshed from slots.isNetworkConnected() at the start of each
     * render and set from the NETWORK extra in onReceive. When false, the widget shows the login
     * prompt.
     */
    private boolean networkConnected = true;
    public final String tag = getClass().getSimpleName();
    /**
     * Shared repository that holds the channels and both widget bindings: slot number to widget
     * id, and widget id to slot or channel. Each entry point re-initialises it from the context
     * before use.
     */
    private PTTRepository2 slots;
    /**
     * Client instance. Its isMuted() result decides between the channel view and the login view at
     * the end of each render.
     */
    private ProPttClient client;
    /**
     * Preferences read by updateLockState for the interception setting. Only onReceive assigns it.
     */
    private PttPreferences network;
    /**
     * Slot chosen through action.slot_change, consumed by the next updateWidget call. -1 means no
     * pending change, and 3 selects the channel given by oneChannelId.
     */
    private int pendingSlot = -1;
    /**
     * Channel id from the one_channel extra, used when pendingSlot is 3. Zero is taken as no
     * channel.
     */
    private int oneChannelId;
    /**
     * Widget id bound to the slot or channel named in the last action.Lock broadcast.
     * updateLockState draws lock visuals only for the widget whose id matches it.
     */
    private Integer pendingChannelId;
    /**
     * Set by action.exit and never cleared in this class. Once true, updateWidget draws the login
     * view even if the client reports muted.
     */
    private boolean exiting = false;
    /**
     * Channels of type "1", rebuilt by loadOneChannels from the repository on every render and
     * lock broadcast. Their order follows the repository's SparseArray keys.
     */
    private ArrayList oneChannels;


    /**
     * Overlays the lock-specific look on an already prepared views object. Both render methods
     * call it after their base layout, so what it sets wins over the defaults. It does nothing
     * unless a channel is given and pendingChannelId equals this widget's id, which keeps one lock
     * broadcast from restyling every widget it causes to be redrawn. Any exception, for example
     * from a missing contact profile or from network not being set, is caught and printed, leaving
     * the views as they were.
     */
    private void updateLockState(ProPttChannel currentChannel, Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        try {
            // Reads the live options bundle rather than the stored column count, so the
            // single-column swap below matches the widget's current size.
            Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            columnCount = columnsForWidth(minW);

            if (currentChannel != null) {
                // pendingChannelId is an Integer compared with an int, so it is unboxed here. The
                // null check before it prevents the unboxing from throwing.
                if (null != pendingChannelId && pendingChannelId == appWidgetId) {
                    // State 3: the button area gets the lock-by-me background, the master text is
                    // hidden, and ptt_text shows the tot countdown number in the lock text colour.
                    if (lockState == 3) {//LOCKED_ME
                        views.setViewVisibility(R.id.master_ptt_text, View.GONE);
                        views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom_lock_by_me);
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_locked);
                        // A broadcast without a TOT extra leaves tot at 0. The channel's
                        // configured value is shown instead, and it is also stored in the field
                        // for later calls.
                        if(tot == 0)
                            tot = currentChannel.getTot();
                        views.setTextColor(R.id.ptt_text, context.getResources().getColor(R.color.lock_text));
                        views.setTextViewText(R.id.ptt_text, Integer.toString(tot));
                        // A one-column widget has room for either the icon or the text. In the
                        // locked state the number replaces the button icon.
                        if (columnCount == 1) {
                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                            views.setViewVisibility(R.id.ptt_button, View.GONE);
                        }
                    } else if (lockState == 0) {//UNLOCKED
                        // State 0: unlocked background, unlock icon and toggle text. A one-column
                        // widget shows the icon instead of the text.
                        views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom);
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                        views.setTextColor(R.id.ptt_text, context.getResources().getColor(R.color.lock_text));
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.ToggleText));

                        if (columnCount == 1) {
                            views.setViewVisibility(R.id.ptt_text, View.GONE);
                            views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                        }
                        // If the session user's name is a key in the channel's busy-user map, the
                        // unlocked look is replaced with the disabled icon and text.
                        if (currentChannel.getBusyUsers() != null && currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName())) {
                            views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                            views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                        }
                        // While the channel is playing and the master lock state is 4, the
                        // channel's fallback name is shown in master_ptt_text.
                        if (currentChannel.isPlaying() && masterLockState == 4) {
                            views.setTextViewText(R.id.master_ptt_text, currentChannel.getFallbackName());
                            views.setViewVisibility(R.id.master_ptt_text, View.VISIBLE);
                        }
                    } else if (lockState == 2) {
                        // State 2 picks between the interrupt background and the requesting
                        // background with the Wait text. The choice depends on channel ownership,
                        // invitations, unread counts and the interception preference.
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                        views.setTextColor(R.id.ptt_text, context.getResources().getColor(R.color.lock_text));

                        // These flags compare the active user's contact profile with the session's
                        // unread count. For example, if the contact has 2 unread and the session
                        // has 5, otherHasFewer is true and otherHasMore is false.
                        boolean otherHasMore = false, otherHasFewer = false;

                        if (null != slots.getActiveUser()) {
                            String name = slots.getActiveUser().name;
                            // An empty active-user name skips the comparison, so both flags stay
                            // false.
                            if (!name.equals("")) {
                                UserProfile u = slots.getContactMap().get(name);
                                otherHasFewer = u.getUnreadMessages() < slots.getSessionRepository().getUnreadMessages();
                                otherHasMore = u.getUnreadMessages() > slots.getSessionRepository().getUnreadMessages();
                            }
                        }

                        // Interrupt look needs all of these: the handler is busy; the session user
                        // owns the channel, or is invited while the other side does not have more
                        // unread, or the other side has fewer; the channel type is not "1"; and
                        // interception is on in the preferences. If any part fails, the requesting
                        // look with Wait is used.
                        if (currentChannel.isHandlerBusy() && (slots.getSessionRepository().getName().equals(currentChannel.getOwnerId()) ||
                                (currentChannel.getInviteMap().containsKey(slots.getSessionRepository().getName()) && !otherHasMore) || otherHasFewer)
                                && !currentChannel.getChannelType().equals("1") && network.isUseInterception()) {
                            views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom_interrupt);
                            // -1 is the emergencyTOT default when the extra is absent. In that
                            // case ptt_text keeps whatever an earlier step wrote.
                            if (emergencyTot != -1)
                                views.setTextViewText(R.id.ptt_text, Integer.toString(emergencyTot));
                        } else {
                            // Requesting look: ptt_text shows the Wait string until a later lock
                            // broadcast changes the state.
                            views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom_requesting);
                            views.setTextViewText(R.id.ptt_text, context.getString(R.string.Wait));
                        }

                        if (columnCount == 1) {
                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                            views.setViewVisibility(R.id.ptt_button, View.GONE);
                        }

                    } else if (lockState == 4) {//LOCKED_OTHER_USER_LOCK
                        // State 4: the background and icon for a lock held by another user, with
                        // the channel nickname in the default text colour. One-column widgets show
                        // the name in place of the icon.
                        views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom_lock_by_other);
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_by_other);
                        views.setTextColor(R.id.ptt_text, context.getResources().getColor(R.color.default_text_color));
                        views.setTextViewText(R.id.ptt_text, currentChannel.getNickname());
                        if (columnCount == 1) {
                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                            views.setViewVisibility(R.id.ptt_button, View.GONE);
                        }
                    }
                    // Master text is shown only when the master state is 4 and the local state is
                    // neither 3 nor 2. Master state 0 hides it, and any other combination leaves
                    // its visibility as it was.
                    if (masterLockState == 4 && lockState != 3 && lockState != 2) {//LOCKED_OTHER_USER_LOCK
                        views.setTextViewText(R.id.master_ptt_text, currentChannel.getFallbackName());
                        views.setViewVisibility(R.id.master_ptt_text, View.VISIBLE);
                    } else if (masterLockState == 0)
                        views.setViewVisibility(R.id.master_ptt_text, View.GONE);
                }
            }
        } catch (Exception e) {
            // Failures inside the lock overlay are printed and dropped. The caller still pushes
            // the views it has built.
            e.printStackTrace();
        }
    }

    /**
     * Maps a minimum width to a column count. The result is the smallest n of at least 1 for which
     * 70n+40 is not below the width. For example, width 110 gives 1, since 110<110 fails at once.
     * Width 180 gives 2: the loop passes 110<180 and stops at 180<180. Width 250 gives 3. A width
     * of 0 or less also gives 1.
     */
    private static int columnsForWidth(int width) {
        int columns = 2;
        while (70 * columns - 30 < width) ++columns;
        return columns - 1;
    }

    /**
     * Resize path. It refreshes the repository, client and type "1" channel list, sets section
     * visibility for the new column count, stores that count for this widget, and redraws the
     * channel content through updateChannelViews. Unlike updateWidget, it does not consume
     * pendingSlot.
     */
    private void updateWidgetLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        slots = PTTRepository2.initInstance(context);
        client = ProPttClient.getInstance2(context);
        loadOneChannels();
        // The views object is kept across calls on this instance, so visibility and text set in
        // earlier renders carry over unless they are overwritten.
        if (views == null)
            views = new RemoteViews(context.getPackageName(), R.layout.pro_pttwidget);

        // Only the minimum width is used. The other three reads have no effect on the layout.
        int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        final int columns = columnsForWidth(minW);
        // Stored per widget so that updateWidget, which receives no options bundle, can read the
        // same column count on later redraws.
        slots.setWidgetColumns(appWidgetId, columns);
        networkConnected = slots.isNetworkConnected();

        // One column hides channel_layout and keeps list, play and channel_relative_layout
        // visible. Two or more columns show channel_layout and hide one_top_layout. The two-column
        // and wider branches set the same visibilities.
        if (columns == 1) {
            views.setViewVisibility(R.id.channel_layout, View.GONE);
            views.setViewVisibility(R.id.list_layout, View.VISIBLE);
            views.setViewVisibility(R.id.play_layout, View.VISIBLE);
            views.setViewVisibility(R.id.channel_relative_layout, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
            views.setViewVisibility(R.id.channel_layout, View.VISIBLE);
            views.setViewVisibility(R.id.list_layout, View.VISIBLE);
            if (columns == 2) {
                views.setViewVisibility(R.id.channel_relative_layout, View.VISIBLE);
                views.setViewVisibility(R.id.one_top_layout, View.GONE);

                views.setViewVisibility(R.id.play_layout, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.play_layout, View.VISIBLE);
                views.setViewVisibility(R.id.channel_relative_layout, View.VISIBLE);
                views.setViewVisibility(R.id.one_top_layout, View.GONE);
            }
        }

        // While the lock is held by this user (3) or requested (2), the navigation button has no
        // click action, so the slot picker cannot be opened. Otherwise a tap broadcasts
        // action.dialog back to this provider, and onReceive then starts WidgetSlotActivity.
        if (lockState == 3 || lockState == 2)
            views.setOnClickPendingIntent(R.id.btn_navigation_right, null);
        else {
            Intent intentx = new Intent(context, ProPTTWidget.class);
            intentx.setAction("action.dialog");
            intentx.putExtra("widgetID", appWidgetId);
            intentx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id is the request code. Intent.filterEquals ignores extras, so with
            // FLAG_UPDATE_CURRENT two widgets using the same request code would overwrite each
            // other's widgetID. Separate codes keep one PendingIntent per widget.
            PendingIntent pendingIntentdialog = PendingIntent.getBroadcast(context, appWidgetId, intentx, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.btn_navigation_right, pendingIntentdialog);
        }

        try {
            // Any failure while choosing the channel or building views is printed. In that case
            // updateAppWidget inside updateChannelViews may not run, and the widget keeps its
            // previous look.
            updateChannelViews(context, appWidgetManager, appWidgetId, views, columns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the channel for this widget, writes its binding, and builds the full views for the
     * resize path before pushing them with updateAppWidget. The order of choice is: an existing
     * type "1" binding; an existing slot binding; otherwise a scan for the first unbound channel
     * or one already bound to this widget. When the repository's full-widget flag is set, a
     * separate scan of slots 0 to 2 replaces that choice.
     */
    private void updateChannelViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, int columns) {

        ProPttChannel currentChannel = null;

        // The one-slot mapping stores a channel key, so the channel is looked up by key in the
        // full channel map instead of by slot index.
        if (slots.getWidgetOneSlotType(appWidgetId) != null) {
            Integer slotType = slots.getWidgetOneSlotType(appWidgetId);
            if (slotType != null) {
                currentChannel = slots.getChannels().get(slotType);
            }
        } else {
            // No binding yet: slots 0 to 2 are checked first and the type "1" channels last. The
            // scan stops at the first candidate that has no widget or is already bound to this
            // widget.
            if (slots.getWidgetSlotType(appWidgetId) == null) {
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        // Type "1" channels are bound per channel rather than per slot. Each one
                        // is tested with getWidgetIdForChannel, in the order loadOneChannels
                        // built.
                        for (int j = 0; j < oneChannels.size(); j++) {
                            currentChannel = (ProPttChannel) oneChannels.get(j);
                            if (slots.getWidgetIdForChannel(currentChannel) == null) {
                                DLog.log(tag, "getWidgetOneIDSlotChannel : " + slots.getWidgetIdForChannel(currentChannel));
                                break;
                            } else if (slots.getWidgetIdForChannel(currentChannel).equals(appWidgetId)) {
                                DLog.log(tag, "getWidgetOneIDSlotChannel2 : " + slots.getWidgetIdForChannel(currentChannel));
                                break;
                            } else
                                continue;
                        }
                        break;
                    } else {
                        // Empty slots leave currentChannel null and the scan moves on. A slot
                        // whose channel is bound to another widget is passed over with continue.
                        currentChannel = slots.getChannelAt(i);
                        if (currentChannel != null) {
                            if (slots.getWidgetIdForSlot(i) == null) {
                                DLog.log(tag, "getWidgetSlotChannel : " + slots.getWidgetIdForSlot(i));
                                break;
                            } else if (slots.getWidgetIdForSlot(i).equals(appWidgetId)) {
                                DLog.log(tag, "getWidgetSlotChannel2 : " + slots.getWidgetIdForSlot(i));
                                break;
                            } else
                                continue;
                        }
                    }
                }
            } else {
                // Existing slot binding: the channel is read straight from that slot. It may be
                // null if the slot has emptied since the binding was made.
                Integer slotType = slots.getWidgetSlotType(appWidgetId);
                currentChannel = slots.getChannelAt(slotType);
            }
        }
        DLog.log(tag, "isFullWidget : " + slots.isFullWidget());

        // Full-widget pass over slots 0 to 2. It stops at the first empty slot that has no widget
        // or is bound to this widget. If none stops it, currentChannel ends as the channel read at
        // slot 2.
        if (slots.isFullWidget()) {
            for (int i = 0; i < 3; i++) {
                currentChannel = slots.getChannelAt(i);
                if (currentChannel == null) {
                    if (slots.getWidgetIdForSlot(i) == null) {
                        DLog.log(tag, "getWidgetSlotChannel : " + slots.getWidgetIdForSlot(i));
                        break;
                    } else if (slots.getWidgetIdForSlot(i).equals(appWidgetId)) {
                        DLog.log(tag, "getWidgetSlotChannel2 : " + slots.getWidgetIdForSlot(i));
                        break;
                    } else
                        continue;
                }
            }
        }

        // Type "1" channels get the one-channel icon and their own lock and play controls. Any
        // other channel, or none, falls to the slot-based branch below.
        if (currentChannel != null && currentChannel.getChannelType().equals("1")) {
            // On the resize path the mapping is written in both directions each time, even when
            // the channel already had a widget. updateWidget writes it only when the channel is
            // unmapped.
            slots.setWidgetOneSlotType(appWidgetId, currentChannel);
            slots.setWidgetOneId(currentChannel, appWidgetId);

            views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
            views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
            views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
            if (columns == 1) {
                views.setViewVisibility(R.id.ptt_text, View.GONE);
                views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
            }
            // The top strip is highlighted when this channel is the repository's foreground
            // channel. equals decides the match.
            if (currentChannel.equals(slots.getForegroundChannel())) {
                views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top_foreground);
            } else {
                views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
            }
            PendingIntent pendingIntent;
            // A channel that is not connected shows the join prompt with the button hidden. All
            // three tap targets then open MainActivity instead of toggling the lock.
            if (!currentChannel.isConnected()) {
                views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                views.setViewVisibility(R.id.ptt_button, View.GONE);
                views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                Intent mainIntent = new Intent(context, MainActivity.class);
                // The slot number travels as the intent data. Here it is always 3 for a type "1"
                // channel, while updateWidget uses the channel's getSlotType() instead.
                mainIntent.setData(Uri.parse(Integer.toString(3)));
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
            } else {
                views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                DLog.log(tag, "currentChannel.getType() : " + currentChannel.getChannelType() + " currentChannel.getUsers() : " + currentChannel.getMembers());
                // Unlocked or no broadcast yet: the lock icon and toggle text are shown. Inside
                // this branch the type is always "1", so fewer than two entries in
                // getAllowedChannels() gives the disabled icon and text.
                if (lockState == 0 || lockState == -1) {
                    if (currentChannel.getChannelType().equals("1") && currentChannel.getAllowedChannels().size() < 2) {
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                    } else {
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.ToggleText));
                    }
                } else {
                    // For the other states, only a lock by me (3) on a channel whose lock type is
                    // not 3 changes the icon, to disabled. Other states keep what the layout or
                    // updateLockState sets.
                    if (currentChannel.getLockType() != 3 && lockState == 3) {
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                    }
                }
                // A tap on the button sends action.Lock to PTTService with the channel and widget
                // ids. The service's reply reaches onReceive, which updates lockState and redraws.
                Intent lockIntent = new Intent(context, PTTService.class);
                lockIntent.setAction("action.Lock");
                lockIntent.putExtra("channelID", currentChannel.getChannelId());
                lockIntent.putExtra("widgetID", appWidgetId);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getService(context, appWidgetId, lockIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
            }

            // Runs after the base lock visuals so that the state-specific look for the widget in
            // pendingChannelId replaces them.
            updateLockState(currentChannel, context, appWidgetId, appWidgetManager);

            if (currentChannel.isConnected()) {
                // Rules for enabling the button, checked in order. It is disabled when lockState
                // is 3 but the channel's normal lock status is not 3, or when a slot-3 channel has
                // fewer than two members. Next, it is disabled when the session user is in the
                // busy-user map. Otherwise it is enabled. Disconnected channels keep whatever
                // enabled state the views already had.
                if ((currentChannel.getNormalLockStatus() != 3 && lockState == 3) || (currentChannel.getSlotType() == 3 && currentChannel.getMembers().size() < 2)) {
                    views.setBoolean(R.id.ptt_button, "setEnabled", false);
                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                } else if (currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                    views.setBoolean(R.id.ptt_button, "setEnabled", false);
                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                } else {
                    views.setBoolean(R.id.ptt_button, "setEnabled", true);
                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                }
            }
            // Tapping the channel header opens MainActivity with slot data 3, the same target as
            // the type "1" join prompt.
            Intent name = new Intent(context, MainActivity.class);
            name.setData(Uri.parse(Integer.toString(3)));
            name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);

            views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);

            // The play control sends action.lastPTT to PTTService for this channel. It shares the
            // widget id as request code with the lock intent but has a different action, so the
            // two PendingIntents stay distinct.
            Intent pttIntent = new Intent(context, PTTService.class);
            pttIntent.setAction("action.lastPTT");
            pttIntent.putExtra("channelID", currentChannel.getChannelId());
            pttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingLastPtt = PendingIntent.getService(context, appWidgetId, pttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.play_layout, pendingLastPtt);
            views.setOnClickPendingIntent(R.id.last_ptt_play, pendingLastPtt);
            // lastPttPlay comes from the last action.lastPTT broadcast. Its value 1 means playback
            // is running, so the stop icon is drawn.
            if (lastPttPlay == 1) {
                views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_stop);
            } else {
                views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_play);
            }
        } else {
            if (currentChannel != null) {
                // Slots 0, 1 and 2 each bind this widget to the slot in both directions and set
                // their own icon. With one column, the channel name is not written and the button
                // replaces the text.
                if (currentChannel.getSlotType() == 0) {
                    slots.setWidgetId(currentChannel.getSlotType(), appWidgetId);
                    slots.setWidgetSlotType(appWidgetId, currentChannel.getSlotType());
                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_a);
                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_a);
                    if (columns == 1) {
                        views.setViewVisibility(R.id.ptt_text, View.GONE);
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    } else
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                } else if (currentChannel.getSlotType() == 1) {
                    slots.setWidgetId(currentChannel.getSlotType(), appWidgetId);
                    slots.setWidgetSlotType(appWidgetId, currentChannel.getSlotType());
                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_b);
                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_b);
                    if (columns == 1) {
                        views.setViewVisibility(R.id.ptt_text, View.GONE);
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    } else
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                } else if (currentChannel.getSlotType() == 2) {
                    slots.setWidgetId(currentChannel.getSlotType(), appWidgetId);
                    slots.setWidgetSlotType(appWidgetId, currentChannel.getSlotType());
                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_c);
                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_c);
                    if (columns == 1) {
                        views.setViewVisibility(R.id.ptt_text, View.GONE);
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    } else
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                }
                // Same foreground highlight rule as for type "1" channels.
                if (currentChannel.equals(slots.getForegroundChannel())) {
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top_foreground);
                } else {
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                }

                // Tapping the channel header opens MainActivity with the channel's slot number as
                // data. For example, a channel in slot 2 sends data "2".
                Intent name = new Intent(context, MainActivity.class);
                name.setData(Uri.parse(Integer.toString(currentChannel.getSlotType())));
                name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);

                // Play control for a slot channel. The icon state is not updated on this path, so
                // last_ptt_play keeps its earlier background.
                Intent pttIntent = new Intent(context, PTTService.class);
                pttIntent.setAction("action.lastPTT");
                pttIntent.putExtra("channelID", currentChannel.getChannelId());
                pttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingLastPtt = PendingIntent.getService(context, appWidgetId, pttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.play_layout, pendingLastPtt);
                views.setOnClickPendingIntent(R.id.last_ptt_play, pendingLastPtt);
            }

            // No channel was found: the widget is assigned to an empty slot and drawn as not
            // connected. The loop takes the first slot in 0 to 3 whose slot is unbound while the
            // widget is unbound, or whose number matches the widget's existing slot binding.
            if (currentChannel == null) {
                views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                for (int slot = 0; slot < 4; slot++){
                    currentChannel = slots.getChannelAt(slot);
                    // For example, a fresh widget with no binding, where slot 0 already has a
                    // widget and slot 1 is free, matches at slot 1. A widget already bound to slot
                    // 2 matches at 2 whatever the other bindings are.
                    if ((slots.getWidgetSlotType(appWidgetId) == null && slots.getWidgetIdForSlot(slot) == null) ||
                            (slots.getWidgetIdForSlot(slot) == null && slots.getWidgetSlotType(appWidgetId) != null &&
                                    slots.getWidgetSlotType(appWidgetId).equals(slot)) ||
                            (slots.getWidgetSlotType(appWidgetId) != null && slots.getWidgetSlotType(appWidgetId).equals(slot))) {
                        Intent name = new Intent(context, MainActivity.class);
                        name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent;
                        // A leftover type "1" binding for this widget is removed before the slot
                        // binding is written, so the widget is not left in both maps.
                        if (slots.getWidgetOneSlotType(appWidgetId) != null) {
                            Integer slotType = slots.getWidgetOneSlotType(appWidgetId);
                            if (slotType != null) {
                                currentChannel = slots.getChannels().get(slotType);
                                if (currentChannel != null) {
                                    slots.removeWidgetOneId(currentChannel);
                                    slots.removeWidgetSlotType(appWidgetId);
                                }
                            }
                        }
                            // Cases 0 to 2 bind the slot and draw the empty-slot look with that
                            // slot's icon. All tap targets open MainActivity with the slot number
                            // as data.
                            switch (slot) {
                                case 0:
                                    name.setData(Uri.parse(Integer.toString(slot)));
                                    pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                    // Binding is written both ways so that later lock and playback
                                    // broadcasts, which look up the widget by slot, find this
                                    // widget.
                                    slots.setWidgetId(0, appWidgetId);
                                    slots.setWidgetSlotType(appWidgetId, 0);
                                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_a);
                                    // The not-connected name is written only while the network is
                                    // up. Offline, the block after the switch replaces the content
                                    // with the login prompt.
                                    if (networkConnected)
                                        views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_a);
                                    if (columns == 1)
                                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                    // currentChannel holds the channel read for this slot in the
                                    // loop, if any. When the session user is in that channel's
                                    // busy-user map, both button views are disabled; otherwise
                                    // they are enabled.
                                    if (currentChannel != null && currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                                        views.setBoolean(R.id.ptt_button, "setEnabled", false);
                                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                                        break;
                                    }
                                    views.setBoolean(R.id.ptt_button, "setEnabled", true);
                                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                                    break;
                                case 1:
                                    name.setData(Uri.parse(Integer.toString(slot)));
                                    pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                    slots.setWidgetId(1, appWidgetId);
                                    slots.setWidgetSlotType(appWidgetId, 1);
                                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_b);
                                    if (networkConnected)
                                        views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_b);
                                    if (columns == 1)
                                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                    if (currentChannel != null && currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                                        views.setBoolean(R.id.ptt_button, "setEnabled", false);
                                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                                        break;
                                    }
                                    views.setBoolean(R.id.ptt_button, "setEnabled", true);
                                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                                    break;
                                case 2:
                                    name.setData(Uri.parse(Integer.toString(slot)));
                                    pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                    slots.setWidgetId(2, appWidgetId);
                                    slots.setWidgetSlotType(appWidgetId, 2);
                                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_c);
                                    if (networkConnected)
                                        views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_c);
                                    if (columns == 1)
                                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                    if (currentChannel != null && currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                                        views.setBoolean(R.id.ptt_button, "setEnabled", false);
                                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                                        break;
                                    }
                                    views.setBoolean(R.id.ptt_button, "setEnabled", true);
                                    views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                                    break;
                                // Slot 3 is drawn with the one-channel icon but is not written
                                // into the slot bindings, since type "1" channels are bound per
                                // channel.
                                case 3:
                                    name.setData(Uri.parse(Integer.toString(slot)));
                                    pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                    views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
                                    if (networkConnected)
                                        views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                    views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
                                    if (columns == 1)
                                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                    break;
                            }
                        // Only the first matching slot is used, and the outer loop stops here.
                        break;
                    }
                }
            }
        }

        // When the network flag is false, the widget shows the login prompt, hides play and list,
        // and sends every tap to MainActivity. This overrides the channel content drawn above.
        if (!networkConnected) {
            views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
            views.setViewVisibility(R.id.ptt_button, View.GONE);
            views.setTextViewText(R.id.ptt_text, context.getString(R.string.PleaseLogin));
            views.setViewVisibility(R.id.play_layout, View.GONE);
            views.setViewVisibility(R.id.list_layout, View.GONE);

            Intent name = new Intent(context, MainActivity.class);
            name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
            views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
        } else {
            // When the client reports muted, play and list are shown and the channel icons stay
            // visible. With no channel, both name views read not connected with the join prompt.
            if (client.isMuted()) {
                views.setViewVisibility(R.id.play_layout, View.VISIBLE);
                views.setViewVisibility(R.id.list_layout, View.VISIBLE);
                if (currentChannel == null) {
                    views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                    views.setTextViewText(R.id.one_app_name, context.getString(R.string.NotConnected));
                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                }
                views.setViewVisibility(R.id.one_app_name, View.GONE);
                views.setViewVisibility(R.id.channel_slot, View.VISIBLE);
                views.setViewVisibility(R.id.one_image, View.VISIBLE);
            } else {
                // Not muted: login view. One column keeps ptt_text visible; wider widgets show the
                // app name in the channel header.
                if (columns == 1) {
                    views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                } else {
                    views.setTextViewText(R.id.channelName, context.getString(R.string.app_name));
                }
                views.setTextViewText(R.id.one_app_name, context.getString(R.string.app_name));
                views.setTextViewText(R.id.ptt_text, context.getString(R.string.PleaseLogin));
                views.setViewVisibility(R.id.ptt_button, View.GONE);
                views.setViewVisibility(R.id.channel_slot, View.GONE);
                views.setViewVisibility(R.id.one_image, View.GONE);

                views.setViewVisibility(R.id.play_layout, View.GONE);
                views.setViewVisibility(R.id.list_layout, View.GONE);

                // In the login view, taps on the button area, the channel header and the top
                // layout open IntroActivity.
                Intent name = new Intent(context, IntroActivity.class);
                name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.one_top_layout, pendingIntent);
            }
        }
        // Last override: if the session user is in the channel's busy-user map, the disabled icon
        // and text replace whatever came before.
        if (currentChannel != null && currentChannel.getBusyUsers() != null && currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName())) {
            views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
            views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
        }
        // The full-widget flag is cleared after one resize pass, so only the next
        // updateChannelViews call after it is set runs the full-widget scan.
        slots.setFullWidget(false);
        // Pushing the views replaces the whole widget presentation for this id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Main redraw for one widget id, called from onUpdate and every broadcast handler. It consumes
     * pendingSlot when set, otherwise resolves the channel from the repository bindings, draws the
     * channel or empty-slot view, applies updateLockState, and overlays the network and login
     * states. Exceptions are printed, and the widget then keeps its previous look.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            ProPttChannel currentChannel = null;
            slots = PTTRepository2.initInstance(context);
            client = ProPttClient.getInstance2(context);
            loadOneChannels();
            // A fresh RemoteViews each time means nothing carries over from earlier renders. Every
            // view this layout needs must be set below.
            views = new RemoteViews(context.getPackageName(), R.layout.pro_pttwidget);
            // The column count comes from what updateWidgetLayout stored on the last resize, not
            // from the current options.
            this.columnCount = slots.getWidgetColumns(appWidgetId);
            networkConnected = slots.isNetworkConnected();

            // Slot change from the picker. The default unlocked look is set first, then the old
            // bindings are dropped through onDeleted, then the new channel is read.
            if (pendingSlot != -1) {
                if (lockState == 0 || lockState == -1) {
                    views.setInt(R.id.ptt_button_layout, "setBackgroundResource", R.drawable.round_wiget_boder_bottom);
                    views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.ToggleText));
                    if (columnCount == 1) {
                        views.setViewVisibility(R.id.ptt_text, View.GONE);
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    }
                }
                // onDeleted removes both bindings of this widget and releases the old channel's
                // lock through PTTService if its normal status is 3. Widget id 0, the default when
                // the broadcast lacks widgetID, skips this step.
                if (appWidgetId != 0)
                    onDeleted(context, new int[]{appWidgetId});
                // Slots 0 to 2 read the channel by index. Slot 3 reads the type "1" channel by id,
                // and an id of 0 gives null, which leads to the empty-slot drawing.
                if (pendingSlot != 3)
                    currentChannel = slots.getChannelAt(pendingSlot);
                else
                    currentChannel = (0 != oneChannelId) ? slots.getChannels().get(oneChannelId) : null;

            } else {
                DLog.log(tag, "getWidgetOneSlotChannel : " + slots.getWidgetOneSlotType(appWidgetId));
                // Without a pending change, the type "1" binding is checked first, then the slot
                // binding, and then the scan for a free channel.
                if (slots.getWidgetOneSlotType(appWidgetId) == null) {
                    if (slots.getWidgetSlotType(appWidgetId) != null) {
                        Integer slotType = slots.getWidgetSlotType(appWidgetId);
                        currentChannel = slots.getChannelAt(slotType);
                    } else {
                        Integer slotType = slots.getWidgetSlotType(appWidgetId);
                        if (slotType != null) {
                            currentChannel = slots.getChannelAt(slotType);
                            if (currentChannel == null)
                                pendingSlot = slotType;
                        } else {
                            Integer slotTypeOne = slots.getWidgetOneSlotType(appWidgetId);
                            if (slotTypeOne != null) {
                                currentChannel = slots.getChannels().get(slotTypeOne);
                            }
                            // Same scan as in updateChannelViews: slots 0 to 2, then the type "1"
                            // channels, stopping at the first one that is unbound or already bound
                            // to this widget.
                            if (currentChannel == null) {
                                for (int i = 0; i < 4; i++) {
                                    if (i == 3) {
                                        for (int j = 0; j < oneChannels.size(); j++) {
                                            currentChannel = (ProPttChannel) oneChannels.get(j);
                                            if (slots.getWidgetIdForChannel(currentChannel) == null) {
                                                DLog.log(tag, "getWidgetOneIDSlotChannel : " + slots.getWidgetIdForChannel(currentChannel));
                                                break;
                                            } else if (slots.getWidgetIdForChannel(currentChannel).equals(appWidgetId)) {
                                                DLog.log(tag, "getWidgetOneIDSlotChannel2 : " + slots.getWidgetIdForChannel(currentChannel));
                                                break;
                                            } else
                                                continue;
                                        }
                                        break;
                                    } else {
                                        currentChannel = slots.getChannelAt(i);
                                        if (currentChannel != null) {
                                            if (slots.getWidgetIdForSlot(i) == null) {
                                                DLog.log(tag, "getWidgetSlotChannel : " + slots.getWidgetIdForSlot(i));
                                                break;
                                            } else if (slots.getWidgetIdForSlot(i).equals(appWidgetId)) {
                                                DLog.log(tag, "getWidgetSlotChannel2 : " + slots.getWidgetIdForSlot(i));
                                                break;
                                            } else
                                                continue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A type "1" binding whose channel no longer exists in the map gives null,
                    // which leads to the empty-slot drawing.
                    Integer slotType = slots.getWidgetOneSlotType(appWidgetId);
                    currentChannel = (slotType == null) ? null : slots.getChannels().get(slotType);
                }
            }

            // The navigation button loses its click action while the lock is held (3) or requested
            // (2). Otherwise it broadcasts action.dialog to open the slot picker.
            if (lockState == 3 || lockState == 2)
                views.setOnClickPendingIntent(R.id.btn_navigation_right, null);
            else {
                Intent intentx = new Intent(context, ProPTTWidget.class);
                intentx.setAction("action.dialog");
                intentx.putExtra("widgetID", appWidgetId);
                intentx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntentdialog = PendingIntent.getBroadcast(context, appWidgetId, intentx, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.btn_navigation_right, pendingIntentdialog);
            }

            // A type "1" channel gets the one-channel icon, its own lock and play controls, and
            // the lock overlay.
            if (currentChannel != null && currentChannel.getChannelType().equals("1")) {
                // The binding is written only when the channel has no widget yet, so a channel
                // already shown by another widget keeps that widget as its owner.
                if (slots.getWidgetIdForChannel(currentChannel) == null) {
                    slots.setWidgetOneSlotType(appWidgetId, currentChannel);
                    slots.setWidgetOneId(currentChannel, appWidgetId);
                }
                views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
                views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
                if (currentChannel.equals(slots.getForegroundChannel())) {
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top_foreground);
                } else {
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                }
                PendingIntent pendingIntent;
                // A disconnected channel shows the join prompt. All tap targets open MainActivity
                // with the channel's slot number as data.
                if (!currentChannel.isConnected()) {
                    views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                    if (columnCount == 1)
                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.setData(Uri.parse(Integer.toString(currentChannel.getSlotType())));
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                } else {
                    views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    DLog.log(tag, "currentChannel.getType() : " + currentChannel.getChannelType() + " currentChannel.getUsers() : " + currentChannel.getMembers());
                    // Unlocked or no broadcast yet: fewer than two allowed channels gives the
                    // disabled look, and otherwise the toggle look is shown. Inside this branch
                    // the type is always "1".
                    if (lockState == 0 || lockState == -1) {
                        if (currentChannel.getChannelType().equals("1") && currentChannel.getAllowedChannels().size() < 2) {
                            views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                            views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                        } else {
                            views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                            views.setTextViewText(R.id.ptt_text, context.getString(R.string.ToggleText));
                        }
                    } else {
                        if (currentChannel.getLockType() != 3 && lockState == 3) {
                            views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                            views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                        }
                    }
                    // With one column the icon is shown instead of the text. updateLockState may
                    // swap them back for locked states.
                    if (columnCount == 1) {
                        views.setViewVisibility(R.id.ptt_text, View.GONE);
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                    }
                    // Tapping the button sends action.Lock to PTTService with the channel and
                    // widget ids. Using the widget id as request code keeps each widget's extras
                    // separate.
                    Intent lockIntent = new Intent(context, PTTService.class);
                    lockIntent.setAction("action.Lock");
                    lockIntent.putExtra("channelID", currentChannel.getChannelId());
                    lockIntent.putExtra("widgetID", appWidgetId);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getService(context, appWidgetId, lockIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                    views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                }
                // Applies the state-specific look only if this widget is the one named by the last
                // lock broadcast.
                updateLockState(currentChannel, context, appWidgetId, appWidgetManager);

                // Enable rules, checked in order. The button is disabled when lockState is 3 but
                // the channel's normal status is not 3, or when a slot-3 channel has fewer than
                // two members, or when the session user is in the busy-user map. Otherwise it is
                // enabled.
                if (currentChannel.isConnected()) {
                    if ((currentChannel.getNormalLockStatus() != 3 && lockState == 3) ||
                            (currentChannel.getSlotType() == 3 && currentChannel.getMembers().size() < 2)) {
                        views.setBoolean(R.id.ptt_button, "setEnabled", false);
                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                    } else if (currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                        views.setBoolean(R.id.ptt_button, "setEnabled", false);
                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                    } else {
                        views.setBoolean(R.id.ptt_button, "setEnabled", true);
                        views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                    }
                }

                // The header tap target is set twice to the same intent, MainActivity with slot
                // data 3.
                Intent name = new Intent(context, MainActivity.class);
                name.setData(Uri.parse(Integer.toString(3)));
                name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent1 = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);

                // Play control for this channel. Its icon follows lastPttPlay, the last
                // action.lastPTT broadcast.
                Intent pttIntent = new Intent(context, PTTService.class);
                pttIntent.setAction("action.lastPTT");
                pttIntent.putExtra("channelID", currentChannel.getChannelId());
                pttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingLastPtt = PendingIntent.getService(context, appWidgetId, pttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.play_layout, pendingLastPtt);
                views.setOnClickPendingIntent(R.id.last_ptt_play, pendingLastPtt);
                if (lastPttPlay == 1) {
                    views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_stop);
                } else {
                    views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_play);
                }
            } else {
                // Slot-based channel, including one whose slot type is 3 but whose channel type is
                // not "1". The binding is written in both directions on every redraw.
                if (currentChannel != null) {
                    slots.setWidgetId(currentChannel.getSlotType(), appWidgetId);
                    slots.setWidgetSlotType(appWidgetId, currentChannel.getSlotType());
                    // The icon follows the slot type: 0, 1 and 2 use the a, b and c icons and 3
                    // uses the one-channel icon. Any other value leaves the icon and name unset.
                    if (currentChannel.getSlotType() == 0) {
                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_a);
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_a);
                    } else if (currentChannel.getSlotType() == 1) {
                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_b);
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_b);
                    } else if (currentChannel.getSlotType() == 2) {
                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_c);
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_c);
                    } else if (currentChannel.getSlotType() == 3) {
                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
                        views.setTextViewText(R.id.channelName, currentChannel.getDisplayName());
                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
                    }

                    if (currentChannel.equals(slots.getForegroundChannel())) {
                        views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top_foreground);
                    } else {
                        views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                    }
                    PendingIntent pendingIntent;
                    // A disconnected channel shows the join prompt. All tap targets open
                    // MainActivity with the slot number as data.
                    if (!currentChannel.isConnected()) {
                        views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                        views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                        views.setViewVisibility(R.id.ptt_button, View.GONE);
                        if (columnCount == 1)
                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.setData(Uri.parse(Integer.toString(currentChannel.getSlotType())));
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pendingIntent = PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                        views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                    } else {
                        // Connected: the same lock icon rules as for type "1" channels. The
                        // allowed-channel check applies only if the type is "1", which it is not
                        // on this branch.
                        views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                        DLog.log(tag, "currentChannel.getType() : " + currentChannel.getChannelType() + " currentChannel.getUsers() : " + currentChannel.getMembers());
                        if (lockState == 0 || lockState == -1) {
                            if (currentChannel.getChannelType().equals("1") && currentChannel.getAllowedChannels().size() < 2) {
                                views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                            } else {
                                views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_un);
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.ToggleText));
                            }
                        } else {
                            if (currentChannel.getLockType() != 3 && lockState == 3) {
                                views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
                            }
                        }
                        if (columnCount == 1) {
                            views.setViewVisibility(R.id.ptt_text, View.GONE);
                            views.setViewVisibility(R.id.ptt_button, View.VISIBLE);
                        }
                        Intent lockIntent = new Intent(context, PTTService.class);
                        lockIntent.setAction("action.Lock");
                        lockIntent.putExtra("channelID", currentChannel.getChannelId());
                        lockIntent.putExtra("widgetID", appWidgetId);
                        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        pendingIntent = PendingIntent.getService(context, appWidgetId, lockIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                    }
                    // The lock overlay runs before the enable rules below, so the enabled state is
                    // decided last.
                    updateLockState(currentChannel, context, appWidgetId, appWidgetManager);
                    if (currentChannel.isConnected()) {
                        // Same three disabling rules as for type "1" channels, written as separate
                        // branches. The first match wins, so a lock-by-me mismatch takes
                        // precedence over busy users.
                        if (currentChannel.getNormalLockStatus() != 3 && lockState == 3) {
                            views.setBoolean(R.id.ptt_button, "setEnabled", false);
                            views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                        } else if (currentChannel.getSlotType() == 3 && currentChannel.getMembers().size() < 2) {
                            views.setBoolean(R.id.ptt_button, "setEnabled", false);
                            views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                        } else if (currentChannel.getBusyUsers() != null && (currentChannel.getBusyUsers() == null || currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName()))) {
                            views.setBoolean(R.id.ptt_button, "setEnabled", false);
                            views.setBoolean(R.id.ptt_button_layout, "setEnabled", false);
                        } else {
                            views.setBoolean(R.id.ptt_button, "setEnabled", true);
                            views.setBoolean(R.id.ptt_button_layout, "setEnabled", true);
                        }
                    }
                    // Tapping the channel header opens MainActivity with this channel's slot
                    // number. For example, slot 1 sends data "1".
                    Intent name = new Intent(context, MainActivity.class);
                    name.setData(Uri.parse(Integer.toString(currentChannel.getSlotType())));
                    name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent1 = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);
                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent1);

                    Intent pttIntent = new Intent(context, PTTService.class);
                    pttIntent.setAction("action.lastPTT");
                    pttIntent.putExtra("channelID", currentChannel.getChannelId());
                    pttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingLastPtt = PendingIntent.getService(context, appWidgetId, pttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.play_layout, pendingLastPtt);
                    views.setOnClickPendingIntent(R.id.last_ptt_play, pendingLastPtt);
                    if (lastPttPlay == 1) {
                        views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_stop);
                    } else {
                        views.setInt(R.id.last_ptt_play, "setBackgroundResource", R.drawable.window_play);
                    }
                }
                // No channel and the repository reports the network up: the widget is drawn as an
                // empty slot. Offline, this is skipped, and the offline block below draws the
                // login prompt.
                if (currentChannel == null && slots.isNetworkConnected()) {
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                    // Without a pending slot, the first empty slot that is free or already bound
                    // to this widget is drawn. No binding is written on this path.
                    if (pendingSlot == -1) {
                        for (int slot = 0; slot < 4; slot++) {
                            currentChannel = slots.getChannelAt(slot);
                            // Unlike the resize path, the slot must also have no channel. For
                            // example, a fresh widget with slot 0 filled and slot 1 empty and
                            // unbound matches at 1.
                            if (null == currentChannel &&
                                    ((slots.getWidgetSlotType(appWidgetId) == null
                                            && slots.getWidgetIdForSlot(slot) == null) ||
                                            (slots.getWidgetIdForSlot(slot) == null && slots.getWidgetSlotType(appWidgetId) != null &&
                                                    slots.getWidgetSlotType(appWidgetId).equals(slot)) ||
                                            (slots.getWidgetSlotType(appWidgetId) != null &&
                                                    slots.getWidgetSlotType(appWidgetId).equals(slot)))) {

                                Intent name = new Intent(context, MainActivity.class);
                                name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent pendingIntent;
                                // Each case draws the empty-slot look for its slot, with the
                                // slot's icon and join prompt. Taps open MainActivity with the
                                // slot number.
                                switch (slot) {
                                    case 0:
                                        name.setData(Uri.parse(Integer.toString(slot)));
                                        pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_a);
                                        if (networkConnected)
                                            views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                        views.setViewVisibility(R.id.ptt_button, View.GONE);
                                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_a);
                                        if (columnCount == 1)
                                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                        break;
                                    case 1:
                                        name.setData(Uri.parse(Integer.toString(slot)));
                                        pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_b);
                                        if (networkConnected)
                                            views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                        views.setViewVisibility(R.id.ptt_button, View.GONE);
                                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_b);
                                        if (columnCount == 1)
                                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                        break;
                                    case 2:
                                        name.setData(Uri.parse(Integer.toString(slot)));
                                        pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_c);
                                        if (networkConnected)
                                            views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                        views.setViewVisibility(R.id.ptt_button, View.GONE);
                                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_c);
                                        if (columnCount == 1)
                                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                        break;
                                    case 3:
                                        name.setData(Uri.parse(Integer.toString(slot)));
                                        pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                        views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                        views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
                                        if (networkConnected)
                                            views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                        views.setViewVisibility(R.id.ptt_button, View.GONE);
                                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                        views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
                                        if (columnCount == 1)
                                            views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                        break;
                                }
                                break;
                            }
                        }
                    } else {
                        // Pending slot change to a slot with no channel: the slot is bound to this
                        // widget and drawn as not connected, so later broadcasts for that slot
                        // find it.
                        Intent name = new Intent(context, MainActivity.class);
                        name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent;
                        switch (pendingSlot) {
                            case 0:
                                // Binding in both directions makes getWidgetIdForSlot(0) return
                                // this widget and getWidgetSlotType return 0 on the next redraw.
                                slots.setWidgetId(0, appWidgetId);
                                slots.setWidgetSlotType(appWidgetId, 0);
                                name.setData(Uri.parse(Integer.toString(pendingSlot)));
                                pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_a);
                                if (networkConnected)
                                    views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                views.setViewVisibility(R.id.ptt_button, View.GONE);
                                views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_a);
                                if (columnCount == 1)
                                    views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                break;
                            case 1:
                                slots.setWidgetId(1, appWidgetId);
                                slots.setWidgetSlotType(appWidgetId, 1);
                                name.setData(Uri.parse(Integer.toString(pendingSlot)));
                                pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_b);
                                if (networkConnected)
                                    views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                views.setViewVisibility(R.id.ptt_button, View.GONE);
                                views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_b);
                                if (columnCount == 1)
                                    views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                break;
                            case 2:
                                slots.setWidgetId(2, appWidgetId);
                                slots.setWidgetSlotType(appWidgetId, 2);
                                name.setData(Uri.parse(Integer.toString(pendingSlot)));
                                pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_c);
                                if (networkConnected)
                                    views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                views.setViewVisibility(R.id.ptt_button, View.GONE);
                                views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_c);
                                if (columnCount == 1)
                                    views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                break;
                            // Slot 3 is drawn with the one-channel icon but not bound, because
                            // type "1" channels are bound per channel, and there is no channel
                            // here.
                            case 3:
                                name.setData(Uri.parse(Integer.toString(pendingSlot)));
                                pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                                views.setInt(R.id.channel_slot, "setBackgroundResource", R.drawable.icon_ch_one);
                                if (networkConnected)
                                    views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                                views.setViewVisibility(R.id.ptt_button, View.GONE);
                                views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                                views.setInt(R.id.one_image, "setBackgroundResource", R.drawable.icon_ch_one);
                                if (columnCount == 1)
                                    views.setViewVisibility(R.id.ptt_text, View.VISIBLE);
                                break;
                        }
                        // With no channel, the play control sends channelID -1. When that
                        // broadcast comes back to onReceive, id -1 skips the redraw of all
                        // widgets.
                        Intent pttIntent = new Intent(context, PTTService.class);
                        pttIntent.setAction("action.lastPTT");
                        pttIntent.putExtra("channelID", -1);
                        pttIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingLastPtt = PendingIntent.getService(context, appWidgetId, pttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.play_layout, pendingLastPtt);
                        views.setOnClickPendingIntent(R.id.last_ptt_play, pendingLastPtt);
                    }
                }
            }

            // Offline overlay: the login prompt, with play and list hidden, and all taps opening
            // MainActivity. It replaces whatever channel content was drawn.
            if (!networkConnected) {
                views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                views.setViewVisibility(R.id.ptt_button, View.GONE);
                views.setTextViewText(R.id.ptt_text, context.getString(R.string.PleaseLogin));
                views.setViewVisibility(R.id.play_layout, View.GONE);
                views.setViewVisibility(R.id.list_layout, View.GONE);

                Intent name = new Intent(context, MainActivity.class);
                name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.ptt_button, pendingIntent);
                views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
            } else {
                DLog.log(tag, "ProPTTWidget client.isMuted() : " + client.isMuted() + " isExit : " + exiting);
                // After action.exit, exiting stays true, so every later redraw on this instance
                // takes the login branch even when the client is muted.
                if (ProPttClient.getInstance2(context).isMuted() && !exiting) {
                    views.setViewVisibility(R.id.play_layout, View.VISIBLE);
                    views.setViewVisibility(R.id.list_layout, View.VISIBLE);
                    if (currentChannel == null) {
                        views.setTextViewText(R.id.channelName, context.getString(R.string.NotConnected));
                        views.setTextViewText(R.id.one_app_name, context.getString(R.string.NotConnected));
                        views.setTextViewText(R.id.ptt_text, context.getString(R.string.WidgetJoinChannel));
                    }
                    views.setViewVisibility(R.id.one_app_name, View.GONE);
                    views.setViewVisibility(R.id.channel_slot, View.VISIBLE);
                    views.setViewVisibility(R.id.one_image, View.VISIBLE);
                } else {
                    // Login view: the top strip is reset. One column hides the channel header, and
                    // wider widgets show the app name in it. Taps open IntroActivity.
                    views.setInt(R.id.top_layout, "setBackgroundResource", R.drawable.round_wiget_boder_top);
                    if (columnCount == 1) {
                        views.setViewVisibility(R.id.channel_layout, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.channel_layout, View.VISIBLE);
                        views.setTextViewText(R.id.channelName, context.getString(R.string.app_name));
                    }
                    views.setTextViewText(R.id.one_app_name, context.getString(R.string.app_name));
                    views.setTextViewText(R.id.ptt_text, context.getString(R.string.PleaseLogin));
                    views.setViewVisibility(R.id.ptt_button, View.GONE);
                    views.setViewVisibility(R.id.channel_slot, View.GONE);
                    views.setViewVisibility(R.id.one_image, View.GONE);

                    views.setViewVisibility(R.id.play_layout, View.GONE);
                    views.setViewVisibility(R.id.list_layout, View.GONE);

                    Intent name = new Intent(context, IntroActivity.class);
                    name.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, name, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.ptt_button_layout, pendingIntent);
                    views.setOnClickPendingIntent(R.id.one_top_layout, pendingIntent);
                    views.setOnClickPendingIntent(R.id.channel_linear_layout, pendingIntent);
                }
            }
            // The final busy-user override applies only when the channel's normal lock status is
            // 0. A busy-user entry during other lock states keeps the look set above.
            if (currentChannel != null && currentChannel.getNormalLockStatus() == 0 && currentChannel.getBusyUsers() != null && currentChannel.getBusyUsers().containsKey(slots.getSessionRepository().getName())) {
                views.setImageViewResource(R.id.ptt_button, R.drawable.widget_lock_disable);
                views.setTextViewText(R.id.ptt_text, context.getString(R.string.Disabled));
            }
            // The pending slot is cleared only after a render that reaches this point, so the slot
            // change applies to exactly this pass.
            pendingSlot = -1;
            // Replaces this widget's presentation with the views built above.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            // Exceptions during the redraw are printed, and the widget keeps its last pushed look.
            e.printStackTrace();
        }
    }

    /**
     * Collects the repository's channels whose type is "1" into oneChannels. The list is rebuilt
     * from scratch each time, so channels removed from the repository disappear from it. An empty
     * map gives an empty list.
     */
    protected void loadOneChannels() {
        // SparseArray.valueAt walks the entries in ascending key order, so oneChannels is ordered
        // by channel key. That order decides which free type "1" channel a new widget receives.
        final SparseArray channels = slots.getChannels();
        oneChannels = new ArrayList();
        DLog.log("", "onChannelUpdated channels.size() : " + channels.size());
        for (int i = 0; i < channels.size(); i++) {
            final ProPttChannel channel = ((ProPttChannel) channels.valueAt(i));
            if (channel.getChannelType().equals("1")) {
                oneChannels.add(channel);
            }
        }
    }

    /**
     * Resize path: the base class runs first, then the layout is rebuilt for the new width through
     * updateWidgetLayout.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgetLayout(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onEnabled(Context context) {

    }

    /**
     * Each widget id is redrawn on its own. Broadcast handlers route here with every id of this
     * provider to refresh them all.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Removes the bindings of the first widget id in the array. Lock-related actions are started
     * while the stored binding is still readable. Called by the framework on deletion, by the
     * explicit APPWIDGET_DELETED branch in onReceive, and by updateWidget before a slot change. An
     * empty array throws and is caught.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            slots = PTTRepository2.initInstance(context);
            // Slot binding: the channel in that slot is checked first, because its lock may need
            // releasing before the binding disappears.
            if (slots.getWidgetSlotType(appWidgetIds[0]) != null) {
                final ProPttChannel currentChannel = slots
                        .getChannelAt(slots.getWidgetSlotType(appWidgetIds[0]));
                // When the channel's normal lock status is 3, action.Lock is sent to PTTService
                // for this channel and widget.
                if (null != currentChannel && currentChannel.getNormalLockStatus() == 3) {
                    final Intent exitIntent = new Intent(context, PTTService.class);
                    exitIntent.setAction("action.Lock");
                    exitIntent.putExtra("channelID", currentChannel.getChannelId());
                    exitIntent.putExtra("widgetID", appWidgetIds[0]);
                    // From API 26 a service started from the background must use
                    // startForegroundService. The repository flag records that such a start was
                    // requested.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(exitIntent);
                        slots.setForegroundServiceRequested(true);
                    } else
                        context.startService(exitIntent);
                }
                // Both directions of the slot binding are removed, which frees the slot for the
                // next widget that scans for one.
                slots.removeWidgetId(slots.getWidgetSlotType(appWidgetIds[0]));
                slots.removeWidgetSlot(appWidgetIds[0]);
            }
            // Type "1" binding: the channel is looked up by key, and both directions are removed
            // before the lock check, which reads only the channel itself.
            if (slots.getWidgetOneSlotType(appWidgetIds[0]) != null) {
                Integer slotType = slots.getWidgetOneSlotType(appWidgetIds[0]);
                if (slotType != null) {
                    ProPttChannel currentChannel = slots.getChannels().get(slotType);
                    if (currentChannel != null) {
                        slots.removeWidgetOneId(currentChannel);
                        slots.removeWidgetSlotType(appWidgetIds[0]);
                        if (currentChannel.getNormalLockStatus() == 3) {
                            final Intent exitIntent = new Intent(context, PTTService.class);
                            exitIntent.setAction("action.Lock");
                            exitIntent.putExtra("channelID", currentChannel.getChannelId());
                            exitIntent.putExtra("widgetID", appWidgetIds[0]);
                            if (Build.VERSION.SDK_INT >= 26) {
                                context.startForegroundService(exitIntent);
                                slots.setForegroundServiceRequested(true);
                            } else
                                context.startService(exitIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisabled(final Context context) {
    }

    /**
     * Dispatches broadcasts by action. The framework actions go through super, and each custom
     * action stores its extras in fields and then redraws the affected widgets. Several actions
     * are checked with independent ifs rather than one else-if chain, but each broadcast carries a
     * single action, so at most one branch runs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget actions first, so APPWIDGET_UPDATE reaches
        // onUpdate and an options change reaches onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        slots = PTTRepository2.initInstance(context);
        // Preferences are loaded here because updateLockState reads the interception setting from
        // them during the redraws below.
        network = PttPreferences.getInstance(context);

        // Lock update from PTTService: the new lock state and timers are stored, the widget bound
        // to the named slot or channel is recorded in pendingChannelId, and every bound widget is
        // redrawn.
        if (action != null && action.equals("action.Lock")) {
            // Defaults when extras are missing: lock state 0 (unlocked), tot 0, which makes
            // updateLockState fall back to the channel's own value, emergencyTOT -1, which shows
            // no number, and master state 0, which hides the master text.
            lockState = intent.getIntExtra("LOCK_STATE", 0);
            tot = intent.getIntExtra("TOT", 0);
            emergencyTot = intent.getIntExtra("emergencyTOT", -1);
            final int id = intent.getIntExtra("channelID", 0);
            final int slot = intent.getIntExtra("slotType", 0);
            masterLockState = intent.getIntExtra("MASTER_LOCK_STATE", 0);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            try {
                final ProPttChannel proPttChannel = slots.getChannels().get(id);
                // Slot 3 names a type "1" channel, so the widget is found through the channel.
                // Other slots go through the slot binding. For example, slotType 1 with widget 42
                // bound to slot 1 sets pendingChannelId to 42, and only widget 42 gets the lock
                // overlay in the redraws.
                pendingChannelId = slot == 3 ? slots.getWidgetIdForChannel(proPttChannel) : slots.getWidgetIdForSlot(slot);

                // Every bound widget is redrawn, not just the target: slots 0 to 2 through their
                // channel's slot binding, and then each type "1" channel's widget. An empty slot
                // or an unbound channel is skipped.
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        loadOneChannels();
                        if (null != oneChannels) {
                            for (int j = 0; j < oneChannels.size(); j++) {
                                ProPttChannel currentChannel = (ProPttChannel) oneChannels.get(j);
                                final Integer appWidgetId = slots.getWidgetIdForChannel(currentChannel);
                                if (appWidgetId != null)
                                    updateWidget(context, appWidgetManager, appWidgetId);
                            }
                        }
                    } else if (slots.getChannelAt(i) != null) {
                        final int slotType = slots.getChannelAt(i).getSlotType();
                        final Integer appWidgetId = slots.getWidgetIdForSlot(slotType);
                        if (appWidgetId != null)
                            updateWidget(context, appWidgetManager, appWidgetId);
                    }
                }
            } catch (Exception e) {
                // A failure ends the redraw loop. The catch only reads the stack trace, so nothing
                // is printed.
                e.getStackTrace();
            }
        } else if (action != null && action.equals("action.lastPTT")) {
            // Playback change: with value 1, only the widget for the named slot or channel is
            // redrawn to show the stop icon. Otherwise, unless the id is -1, all widgets are
            // redrawn.
            lastPttPlay = intent.getIntExtra("LAST_PTT_PLAY", 0);
            final int slot = intent.getIntExtra("slotType", 0);
            final int id = intent.getIntExtra("channelID", 0);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            try {
                final ProPttChannel proPttChannel = slots.getChannels().get(id);
                final Integer appWidgetId = slot == 3 ?
                        slots.getWidgetIdForChannel(proPttChannel) : slots.getWidgetIdForSlot(slot);
                // For example, LAST_PTT_PLAY 1 for slotType 2 bound to widget 7 redraws widget 7.
                // LAST_PTT_PLAY 0 for channel 5 redraws every widget. LAST_PTT_PLAY 0 with
                // channelID -1 redraws none.
                if (appWidgetId != null && lastPttPlay == 1)
                    updateWidget(context, appWidgetManager, appWidgetId);
                else if (id != -1) {
                    ComponentName thisWidget = new ComponentName(context, ProPTTWidget.class);
                    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    onUpdate(context, appWidgetManager, appWidgetIds);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (action != null && action.equals("action.disable")) {
            // Redraws only the widget bound to the given slot, or to the channel for slot 3. This
            // broadcast uses the SLOT_TYPE extra key, and an unknown channel id gives no redraw.
            final int slot = intent.getIntExtra("SLOT_TYPE", 0);
            final int id = intent.getIntExtra("channelID", 0);

            try {
                final ProPttChannel proPttChannel = slots.getChannels().get(id);
                if (proPttChannel != null) {
                    final Integer appWidgetId = (slot == 3) ? slots.getWidgetIdForChannel(proPttChannel) :
                            slots.getWidgetIdForSlot(slot);
                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    if (appWidgetId != null)
                        updateWidget(context, appWidgetManager, appWidgetId);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

        } else if (action != null && action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
            // The id comes from EXTRA_APPWIDGET_ID. INVALID_APPWIDGET_ID is the default and means
            // the extra was absent, in which case nothing is removed.
            Bundle extras = intent.getExtras();
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[]{appWidgetId});
            }
        }

        // Full refresh of every widget of this provider.
        if (action != null && action.equals("action.update")) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ProPTTWidget.class);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // The NETWORK flag, true if absent, is stored in the repository so that each redraw reads
        // it through isNetworkConnected(). Then all widgets are redrawn.
        if (action != null && action.equals("action.network")) {
            networkConnected = intent.getBooleanExtra("NETWORK", true);
            slots.setNetworkConnected(networkConnected);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ProPTTWidget.class);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);

        } else if (action != null && action.equals("action.dialog")) {
            // The navigation button's broadcast arrives here and opens the slot picker for that
            // widget id. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
            // context.
            int appWidgetid = intent.getIntExtra("widgetID", 0);
            Intent newIntent = new Intent(context, WidgetSlotActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("widgetID", appWidgetid);
            context.startActivity(newIntent);
        } else if (action != null && action.equals("action.slot_change")) {
            // Slot picker result: the chosen slot and type "1" channel id are stored, and the
            // target widget is redrawn. updateWidget consumes pendingSlot and clears it
            // afterwards. A missing widgetID gives 0.
            pendingSlot = intent.getIntExtra("SLOT_TYPE", 0);
            final Integer appWidgetId = intent.getIntExtra("widgetID", 0);
            oneChannelId = intent.getIntExtra("one_channel", 0);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetId != null)
                updateWidget(context, appWidgetManager, appWidgetId);
        }
        // Exit: the flag switches every later redraw on this instance to the login view, and all
        // widgets are redrawn at once.
        if (action != null && action.equals("action.exit")) {
            this.exiting = true;
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ProPTTWidget.class);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        // After a device boot, all widgets are redrawn from the repository's saved bindings.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ProPTTWidget.class);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
