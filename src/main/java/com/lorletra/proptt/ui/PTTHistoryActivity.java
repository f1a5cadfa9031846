/*
 * Shows recorded push-to-talk history in a two-page ViewPager. Page 0 lists channels and remote
 * sessions, newest first. Page 1 lists one day's records for the chosen owner, or for the whole
 * account when no owner is chosen, and plays them through a PTTPlayer. Picking a list entry sets
 * selectedOwner, loads its dates, selects the last one and reloads the history cursor; the date
 * buttons and swipes move currentIndex through the same dates list. Nearly every action branches
 * on selectedOwner being null, a ProPttChannel, or otherwise a RemotePttSession. Player callbacks
 * update the playback controls on the UI thread, and autoAdvance chains items when one ends.
 */
package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.model.RemotePttSession;
import app.model.PTTPlayer;
import app.model.ProPttChannel;

import app.model2.FileNode;
import app.model2.UserProfile;

import app.data.PttDatabase;

import app.adapter.ChatroomListAdapter;
import app.adapter.HistoryMoreListAdapter;
import app.adapter.PttHistoryAdapter;

import app.util2.FlowManager;
import app.util2.LocationCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PTTHistoryActivity extends RootActivity implements PTTPlayer.Listener {
    // Newest first; entries without a date go last.
    private static final Comparator dateComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            Date lhsDate = null;
            if (o1 instanceof ProPttChannel) {
                lhsDate = ((ProPttChannel) o1).getLastTalkDate();
            } else if (o1 instanceof RemotePttSession) {
                lhsDate = ((RemotePttSession) o1).getLastDate();
            }
            Date rhsDate = null;
            if (o2 instanceof ProPttChannel) {
                rhsDate = ((ProPttChannel) o2).getLastTalkDate();
            } else if (o2 instanceof RemotePttSession) {
                rhsDate = ((RemotePttSession) o2).getLastDate();
            }
            // A date is null for any object that is neither type, including null entries that
            // buildChannelList may add. Example: lhs null and rhs set gives 1, so lhs sorts after.
            // Both set compares rhs to lhs, so a later lhs returns a negative value and comes
            // first. Both null gives 0.
            if (lhsDate != null || rhsDate != null) {
                return lhsDate == null ? 1 : (rhsDate == null ? -1 : rhsDate.compareTo(lhsDate));
            } else {
                return 0;
            }
        }
    };
    /**
     * Built when the pager creates page 0 and null until then, which reloadChannelList checks for.
     */
    private ChatroomListAdapter channelAdapter;
    private RelativeLayout backLayout;
    /**
     * Scope of every history query. Null means all records of the account in PttDatabase;
     * otherwise it is a ProPttChannel, and any other non-null value is cast to RemotePttSession.
     */
    private Object selectedOwner = null;
    /**
     * Dates with history for the current scope, filled by loadDates. After that runs it holds at
     * least today's date, so its last index is in range.
     */
    private List dates = new ArrayList();
    /**
     * Index into dates of the shown day; hasPrevDate and hasNextDate are recomputed from it after
     * each move.
     */
    private int currentIndex;
    /**
     * Day passed to every records query. selectDate sets it, or resets it to now when the index is
     * out of range.
     */
    private Date currentDate;
    /**
     * Set by playAll so that onEnded plays the next row. It is cleared by tapping a row or when no
     * next row is left. While it is set, resetPlaybackUi keeps the row highlight.
     */
    private boolean autoAdvance = false;
    /**
     * Mirror the enabled state of the date buttons so the swipe handler can check them without
     * reading the views.
     */
    private boolean hasNextDate;
    private boolean hasPrevDate;
    /**
     * Style 2 is DateFormat.MEDIUM in the default locale; used for dateText and the more-dialog
     * header.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(2);
    private FreezableViewPager viewPager;
    private ListView channelListView;
    private ListView historyListView;
    private PTTPlayer player;
    private PttHistoryAdapter historyAdapter;
    private VideoView videoView;
    private RelativeLayout videoLayout;
    private ProgressBar progressBar;
    private ImageView moreButton;
    private TextView currentDurationText;
    private TextView durationText;
    private Button closeVideoButton;
    private TextView dateText;
    /**
     * True while page 0, the channel list, is shown; updateBadge, the back control, onKeyUp and
     * onChannelUpdated branch on it.
     */
    private boolean listMode = false;
    private ImageView listButton;
    private TextView badgeCountText;
    private TextView listLabelText;
    private TextView titleText;
    private Button deleteAllButton;
    private Button markAllButton;
    private ImageButton playPauseButton;
    private ImageButton nextDateButton;
    private ImageButton prevDateButton;
    private ImageButton prevItemButton;
    private ImageButton nextItemButton;
    private Dialog dialog;
    private HistoryPagerAdapter pagerAdapter;
    /**
     * Touch positions in list coordinates, recorded on down and on up. centerX is half the list
     * width and is taken on each down event.
     */
    private float touchDownX;
    private float touchUpX;
    private float centerX;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Activity reference for the pager adapter, which passes it to ChatroomListAdapter.
     */
    private PTTHistoryActivity self;
    /**
     * x holds the first visible row and y that row's top offset in pixels. Saved before each
     * adapter swap and restored when restoreListPosition gets -1.
     */
    private Point savedScroll = new Point();
    /**
     * Row views carry a Map tag with userName and location. A missing key becomes an empty string,
     * so openMap never gets null, and a view with no tag does nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map map = (Map) v.getTag();
            if (map != null) {
                String strUserName = (String) map.get("userName");
                String strLocation = (String) map.get("location");
                if (strUserName == null) {
                    strUserName = "";
                }
                if (strLocation == null) {
                    strLocation = "";
                }
                openMap(strUserName, strLocation);
            }
        }
    };

    /**
     * An out-of-range index leaves dateText, currentIndex and the list as they were and only
     * resets currentDate to now. In range, playback is stopped before the list is reloaded for the
     * new day and scrolled to its last row. Exceptions are printed and swallowed.
     */
    private void selectDate(final int index) {
        try {
            if (index >= 0 && index < dates.size()) {
                currentIndex = index;
                Date date = (Date) dates.get(currentIndex);
                String strDate = dateFormat.format(date);
                currentDate = date;
                dateText.setText(strDate);
                player.stop();
                reloadHistory(selectedOwner, -2);
            } else {
                currentDate = new Date();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * value picks the scroll: -2 jumps to the last row, -1 restores savedScroll, and any other
     * value selects that row. Example: with 5 rows, -2 selects row 4. An empty list is not
     * scrolled, but the more, delete-all and mark-all buttons are refreshed first in every case.
     */
    private void restoreListPosition(Object object, int value) {
        try {
            updateMoreButton();
            updateDeleteAllButton();
            updateMarkAllButton();
            if (historyAdapter.getCount() > 0) {
                if (value == -2) {
                    historyListView.setSelection(historyAdapter.getCount() - 1);
                } else if (value == -1) {
                    historyListView.setSelectionFromTop(savedScroll.x, savedScroll.y);
                } else {
                    historyListView.setSelection(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the whole account's records, not the selected owner or day, so the button stays
     * enabled while any record exists. The count cursor is closed right after.
     */
    private void updateDeleteAllButton() {
        if (deleteAllButton != null) {
            PttDatabase db = PttDatabase.getInstance(this);
            Cursor cursor = db.getRecordsForAccount(this);
            deleteAllButton.setEnabled(cursor.getCount() > 0);
            cursor.close();
        }
    }

    private void updateMarkAllButton() {
        if (markAllButton != null) {
            // Uses the stored badge count for the account, not for the owner shown.
            markAllButton.setEnabled(prefs.getPTTBadgeCount() > 0);
        }
    }

    /**
     * Enabled only when the shown day has rows; skipped until the history page has built both
     * views.
     */
    private void updateMoreButton() {
        if (moreButton != null && historyAdapter != null) {
            moreButton.setEnabled(historyAdapter.getCount() != 0);
        }
    }

    /**
     * The badge and the label share a spot: INVISIBLE keeps their layout space, unlike listButton,
     * which is set to GONE. In list mode the label reads Entire; otherwise a positive badge count
     * replaces the List label. Example: count 3 shows "3" and hides the label; count 0 shows List.
     */
    private void updateBadge() {
        try {
            if (listMode) {
                listLabelText.setText(R.string.Entire);
                listButton.setVisibility(View.GONE);
                badgeCountText.setVisibility(View.INVISIBLE);
                listLabelText.setVisibility(View.VISIBLE);
            } else {
                listLabelText.setText(R.string.List);
                listButton.setVisibility(View.VISIBLE);
                int badge_count = prefs.getPTTBadgeCount();
                DLog.log(logTag, "repository.getPTTBadgeCount() : " + badge_count);
                if (badge_count > 0) {
                    badgeCountText.setVisibility(View.VISIBLE);
                    badgeCountText.setText(badge_count + "");
                    listLabelText.setVisibility(View.INVISIBLE);
                } else {
                    badgeCountText.setVisibility(View.INVISIBLE);
                    listLabelText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the selected owner's history, or every record of the account when no owner is set,
     * then reloads scrolled to the last row and refreshes the badge. For a ProPttChannel, the
     * stored current file node is also dropped when the last PTT file's channel id matches.
     */
    private void deleteAllHistory() {
        try {
            if (selectedOwner != null) {
                if (selectedOwner instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel) selectedOwner;
                    channel.clearPttAll();
                    FileNode file = prefs.getLastPtt();
                    if (file != null && file.getMeta().getChannelId() == channel.getChannelId()) {
                        prefs.setCurrentFileNode(null);
                    }
                } else {
                    RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
                    historyChannel.clearChannel();
                }
                reloadHistory(selectedOwner, -2);
            } else {
                PttDatabase db = PttDatabase.getInstance(this);
                db.resetForAccount();
                reloadHistory(selectedOwner, -2);
            }
            updateBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scope rules as deleteAllHistory, limited to the given date. With no owner, PttDatabase
     * deletes that date across the account.
     */
    private void deleteHistoryOfDay(Date date) {
        try {
            if (selectedOwner != null) {
                if (selectedOwner instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel) selectedOwner;
                    channel.deletePttHistoryDay(date);
                    FileNode file = prefs.getLastPtt();
                    if (file != null && file.getMeta().getChannelId() == channel.getChannelId()) {
                        prefs.setCurrentFileNode(null);
                    }
                } else {
                    RemotePttSession existChannel = (RemotePttSession) selectedOwner;
                    existChannel.deleteRecordsForDay(date);
                }
                reloadHistory(selectedOwner, -2);
            } else {
                PttDatabase db = PttDatabase.getInstance(this);
                db.deleteOnDate(date);
                reloadHistory(selectedOwner, -2);
            }
            updateBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unread count for the current scope. It is read once when the more dialog opens and decides
     * whether the dialog's mark-read entry acts.
     */
    private int countHistory() {
        if (selectedOwner != null) {
            if (selectedOwner instanceof ProPttChannel) {
                ProPttChannel channel = (ProPttChannel) selectedOwner;
                return channel.getPttBadgeCount();
            }
            RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
            return historyChannel.getUnreadCount();
        }
        PttDatabase db = PttDatabase.getInstance(this);
        return db.getUnreadCount();
    }

    /**
     * selectedIndex is -1 when nothing is selected. So with 3 rows, next is available (0 < 3)
     * while hasPrevItem reports false (-2 < 0).
     */
    private boolean hasNextItem() {
        if (historyAdapter.getSelectedIndex() + 1 < historyAdapter.getCount()) {
            return true;
        }
        return false;
    }

    private boolean hasPrevItem() {
        if (historyAdapter.getSelectedIndex() - 1 >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks every record of the account read, whatever owner is shown, then reloads with -1 so the
     * list keeps its scroll position.
     */
    private void markAllHistoryRead() {
        try {
            PttDatabase db = PttDatabase.getInstance(this);
            db.markAllRead();
            reloadHistory(selectedOwner, -1);
            updateBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a ProPttChannel owner, items are marked read up to date. With RemotePttSession, only that
     * day is marked. With no owner, everything is marked read.
     */
    private void markReadUpTo(Object owner, Date date) {
        try {
            if (owner != null) {
                if (owner instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel) owner;
                    channel.markReadUntil(date);
                } else {
                    RemotePttSession existChannel = (RemotePttSession) owner;
                    existChannel.markReadForDay(date);
                }
            } else {
                PttDatabase db = PttDatabase.getInstance(this);
                db.markAllRead();
            }
            // Mode -1 restores the scroll saved by reloadHistory. Callers pass selectedOwner,
            // which reloadHistory accepts as the shown owner.
            reloadHistory(owner, -1);
            updateBadge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever a following row exists and playItemAt was called, even if that row had
     * no URI and nothing started. onEnded relies on this result to decide whether auto-advance
     * continues.
     */
    private boolean playNextItem() {
        boolean ret = false;
        try {
            if (historyAdapter.getSelectedIndex() + 1 < historyAdapter.getCount()) {
                playItemAt(historyAdapter.getSelectedIndex() + 1);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * When stopped, plays the selected row. With no selection the index is -1, which playItemAt
     * rejects, so nothing happens.
     */
    private void togglePlayback() {
        try {
            PTTPlayer.PlayState playState = player.getPlayState();
            if (playState == PTTPlayer.PlayState.PTTPlayStateStopped) {
                playItemAt(historyAdapter.getSelectedIndex());
            } else if (playState == PTTPlayer.PlayState.PTTPlayStatePaused) {
                player.resume();
            } else if (playState == PTTPlayer.PlayState.PTTPlayStateStarted) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextItem: from row 0 there is no earlier row, so it returns false without
     * touching playback.
     */
    private boolean playPrevItem() {
        boolean ret = false;
        try {
            if (historyAdapter.getSelectedIndex() - 1 >= 0) {
                playItemAt(historyAdapter.getSelectedIndex() - 1);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs after a stop and after deletions. It zeroes time and progress, disables the transport
     * buttons, hides the video and re-enables the list that video playback locks. The more and
     * delete-all buttons are turned back on here, so callers that need them off must disable them
     * afterwards.
     */
    private void resetPlaybackUi() {
        try {
            DLog.log(logTag, "onPlayerStopped");
            currentDurationText.setText("00:00");
            durationText.setText("00:00");
            progressBar.setProgress(0);
            playPauseButton.setImageResource(R.drawable.selector_ptt_play);
            playPauseButton.setEnabled(false);
            nextItemButton.setEnabled(false);
            prevItemButton.setEnabled(false);
            videoLayout.setVisibility(View.GONE);
            historyListView.setEnabled(true);
            if (historyAdapter != null) {
                if (!autoAdvance) {
                    historyAdapter.setSelectedIndex(-1);
                }
                historyAdapter.notifyDataSetChanged();
            }
            deleteAllButton.setEnabled(true);
            moreButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at row 0 and skips rows with cell type 1 through playItemAt. onEnded then chains
     * through the remaining rows while autoAdvance stays set.
     */
    private void playAll() {
        try {
            autoAdvance = true;
            playItemAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range positions are ignored, which ends the skip recursion below at the last row. The
     * row from getItem is read by fixed column index for the history id, channel unique id, URI,
     * cell type and channel id.
     */
    private void playItemAt(int first) {
        if (first >= 0 && first < historyAdapter.getCount()) {
            DLog.log(logTag, "pttStart position : " + first);
            // The current item is stopped before the new row is read, so only one item plays at a
            // time.
            player.stop();
            Cursor cursor = (Cursor) historyAdapter.getItem(first);
            String strHistoryId = cursor.getString(0);
            int channelUniqueId = cursor.getInt(3);
            String strUri = cursor.getString(9);
            int iCellType = cursor.getInt(11);
            String strChannelId = cursor.getString(14);
            // Rows with cell type 1 are skipped by recursing to the next position. Example: rows 0
            // and 1 of type 1 and row 2 with a URI make playItemAt(0) end up playing row 2.
            if (iCellType == 1) {
                playItemAt(first + 1);
                return;
            }
            // A row with no URI ends here: it is neither marked read nor selected, and the
            // previous item has already been stopped.
            if (strUri == null || strUri.length() == 0) {
                return;
            }
            // The read flag is written to the store that owns the shown rows before the cursor is
            // refreshed, so the row redraws as read.
            if (selectedOwner != null) {
                if (selectedOwner instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel) selectedOwner;
                    channel.updatePttField(strHistoryId, "KEY_READ", 1);
                } else {
                    RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
                    historyChannel.updateField(strHistoryId, "KEY_READ", 1);
                }
            } else {
                // With no owner selected, the row's own channel is looked up: first as a
                // ProPttChannel by unique id, then as RemotePttSession by channel id. If neither is
                // found, the read flag is not written.
                ProPttChannel channel = prefs.getChannels().get(channelUniqueId);
                if (channel != null) {
                    channel.updatePttField(strHistoryId, "KEY_READ", 1);
                } else {
                    RemotePttSession historyChannel = prefs.getRemoteSessions().get(strChannelId);
                    if (historyChannel != null) {
                        historyChannel.updateField(strHistoryId, "KEY_READ", 1);
                    }
                }
            }
            // refreshCursor swaps the cursor on the same adapter, so the index set here survives
            // the refresh and the highlight stays on this row.
            historyAdapter.setSelectedIndex(first);
            refreshCursor(selectedOwner);
            historyListView.smoothScrollToPosition(first);
            // The buttons and badge are updated only when open succeeds. On failure the row stays
            // selected and marked read, but nothing plays.
            boolean prepared = player.open(strUri);
            if (prepared) {
                player.play(null);
                updateMoreButton();
                updateMarkAllButton();
                updateBadge();
            }
        }
    }

    /**
     * Does nothing until page 0 exists. The list is rebuilt from storage on each call and sorted
     * newest first by dateComparator.
     */
    private void reloadChannelList() {
        if (channelAdapter != null) {
            List items = buildChannelList();
            Collections.sort(items, dateComparator);
            channelAdapter.setItems(items);
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used when no owner is selected. It loads the account's records for currentDate, with channel
     * names shown because rows can come from any channel. The scroll position is captured before
     * the adapter is replaced, so mode -1 can restore it.
     */
    private void loadHistoryCursor(int mode) {
        try {
            Cursor cursor;
            if (historyListView != null) {
                int savedX = historyListView.getFirstVisiblePosition();
                View view = historyListView.getChildAt(0);
                int savedY = view != null ? view.getTop() : 0;
                savedScroll.x = savedX;
                savedScroll.y = savedY;
            }
            PttDatabase db = PttDatabase.getInstance(this);
            cursor = db.getRecordsOnDate(this, currentDate);
            historyAdapter = new PttHistoryAdapter(this, cursor, 0);
            historyAdapter.setShowChannelName(true);
            historyAdapter.setItemClickListener(itemClickListener);
            historyListView.setAdapter(historyAdapter);
            restoreListPosition(null, mode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills dates for the current scope and selects the last entry, which also reloads the list.
     * When the scope has no history, today's date is added so the date bar and the index stay
     * valid.
     */
    private void loadDates() {
        try {
            dates.clear();
            if (selectedOwner != null) {
                if (selectedOwner instanceof ProPttChannel) {
                    dates.addAll(((ProPttChannel) selectedOwner).getReceivedDates());
                } else {
                    dates.addAll(((RemotePttSession) selectedOwner).getRecordDates());
                }
            } else {
                PttDatabase db = PttDatabase.getInstance(this);
                dates.addAll(db.getRecordDates());
            }
            if (dates.size() == 0) {
                dates.add(new Date());
            }
            int size = dates.size();
            selectDate(size - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reloads only when the changed channel belongs to the one currently shown.
    private void reloadHistory(Object owner, int first) {
        // The scroll position is saved before any check, even when the call then returns without
        // reloading. first is passed on to restoreListPosition as its scroll mode.
        int savedY;
        if (historyListView != null) {
            int savedX = historyListView.getFirstVisiblePosition();
            View view = historyListView.getChildAt(0);
            if (view != null) {
                savedY = view.getTop();
            } else {
                savedY = 0;
            }
            savedScroll.x = savedX;
            savedScroll.y = savedY;
        }
        // With a ProPttChannel shown, only a ProPttChannel owner with the same channel id causes a
        // reload. A null owner or a RemotePttSession owner returns without change.
        if (selectedOwner != null) {
            if (selectedOwner instanceof ProPttChannel) {
                if (owner != null && owner instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel) owner;
                    if (channel.getChannelId() != ((ProPttChannel) selectedOwner).getChannelId()) {
                        return;
                    }
                    Cursor cursor = channel.queryPttByDate(currentDate);
                    historyAdapter = new PttHistoryAdapter(this, cursor, 0);
                    historyAdapter.setItemClickListener(itemClickListener);
                    historyListView.setAdapter(historyAdapter);
                    restoreListPosition(channel, first);
                } else {
                    return;
                }
            } else if (owner != null && owner instanceof ProPttChannel) {
                ProPttChannel channel = (ProPttChannel) owner;
                RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
                // A shown RemotePttSession is refreshed by a channel update only when the channel's
                // secondary id matches the records' channel id.
                if (!channel.getSecondaryChannelId().equals(historyChannel.getChannelId())) {
                    return;
                }
                Cursor cursor = historyChannel.queryRecordsForDay(currentDate);
                historyAdapter = new PttHistoryAdapter(this, cursor, 0);
                historyAdapter.setItemClickListener(itemClickListener);
                historyListView.setAdapter(historyAdapter);
                restoreListPosition(channel, first);
            } else {
                RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
                Cursor cursor = historyChannel.queryRecordsForDay(currentDate);
                historyAdapter = new PttHistoryAdapter(this, cursor, 0);
                historyAdapter.setItemClickListener(itemClickListener);
                historyListView.setAdapter(historyAdapter);
                restoreListPosition(historyChannel, first);
            }
        } else {
            // With no owner selected, any update reloads the account-wide list.
            loadHistoryCursor(first);
        }
    }

    /**
     * The order is: channels from the saved id list first, then pro channels not in that list,
     * then every stored RemotePttSession. A type "1" channel is listed as its RemotePttSession, taken
     * from the remote session or else looked up by secondary id, and that value may be null.
     */
    private List buildChannelList() {
        // listPttChannelIds supplies the saved order; ids with no matching channel in prefs are
        // dropped.
        List orderList = ProPttChannel.listPttChannelIds(this);
        List channels = new ArrayList();
        Iterator iterator = orderList.iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            ProPttChannel channel = prefs.getChannels().get(integer.intValue());
            if (channel != null) {
                Object object = channel;
                if (channel.getChannelType().equals("1")) {
                    RemotePttSession existChannel = channel.getRemoteSession();
                    if (existChannel != null) {
                        object = existChannel;
                    } else {
                        object = prefs.getRemoteSessions().get(channel.getSecondaryChannelId());
                    }
                }
                channels.add(object);
            }
        }
        // Ids already placed by the saved order are collected, so the second pass adds only the
        // remaining pro channels, in the SparseArray's ascending key order.
        Set set = new HashSet(orderList);
        SparseArray proChannels = prefs.getChannels();
        int i = 0;
        for (int size = proChannels.size(); i < size; i++) {
            ProPttChannel channel = (ProPttChannel) proChannels.valueAt(i);
            if (!set.contains(channel.getChannelId())) {
                channels.add(channel);
            }
        }
        for (Object o : prefs.getRemoteSessions().values()) {
            RemotePttSession history = (RemotePttSession) o;
            channels.add(history);
        }
        return channels;
    }

    /**
     * The header row shows the current date. Positions 1 to 4 are play all, mark read, delete the
     * day and cancel; tapping the header does nothing.
     */
    private void showMoreDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_more_dialog, null, false);
        ListView moreList = (ListView) view.findViewById(R.id.more_list);
        ArrayList items = new ArrayList();
        items.add(getString(R.string.PTTHistory) + "(" + dateText.getText().toString() + ")");
        items.add(getString(R.string.PlayAllHistoryOneDay));
        items.add(getString(R.string.MarkAllHistoryOneDay));
        items.add(getString(R.string.DeleteAllHistoryOneDay));
        items.add(getString(R.string.Cancel));
        // Captured when the dialog opens. Mark read acts only when this count was positive;
        // otherwise the tap leaves the dialog open.
        final int badgeCount = countHistory();
        moreList.setAdapter(new HistoryMoreListAdapter(this, items, badgeCount));
        moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        playAll();
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        break;
                    case 2:
                        if (badgeCount > 0) {
                            markReadUpTo(selectedOwner, currentDate);
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                        break;
                    case 3:
                        // The delete dialog dismisses this one before it shows, since both share
                        // the dialog field.
                        showDeleteDayDialog();
                        break;
                    case 4:
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        break;
                }
            }
        });

        dialogBuilder.setView(view);
        // Any dialog still showing is dismissed first, so the single dialog field never loses
        // track of an open window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = dialogBuilder.create();
        dialog.show();
        Window window = dialog.getWindow();
        // 80 is Gravity.BOTTOM, which docks the menu at the bottom of the screen.
        window.setGravity(80);
    }

    private void initViews() {
        // -1 is RESULT_OK, set up front so that any way of finishing reports it.
        setResult(-1);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        listLabelText = (TextView) findViewById(R.id.text_list);
        listButton = (ImageView) findViewById(R.id.list_button);
        titleText = (TextView) findViewById(R.id.action_bar_title);
        titleText.setText(getString(R.string.PTTHistory));
        badgeCountText = (TextView) findViewById(R.id.text_badge_count);
        exportRecordsBefore(userInfo.getHistoryRetention());
        backLayout = (RelativeLayout) findViewById(R.id.layout_back);
        // Leaving list mode this way keeps no owner, so the account-wide list for the current date
        // is loaded before switching back to page 1. dates and currentDate stay as they were.
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listMode) {
                    loadHistoryCursor(-2);
                    setListMode(false);
                } else {
                    setListMode(true);
                }
            }
        });
        viewPager = (FreezableViewPager) findViewById(R.id.pager_ptt);
        pagerAdapter = new HistoryPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Only the scroll state is used. While idle the title is PTTHistory; during a drag or
        // settle it names the selected owner, or reads Entire when no owner is selected.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                TextView textView;
                String title;
                // 0 is ViewPager.SCROLL_STATE_IDLE.
                if (state == 0) {
                    textView = titleText;
                    title = getString(R.string.PTTHistory);
                } else {
                    if (selectedOwner != null) {
                        if (selectedOwner instanceof ProPttChannel) {
                            ProPttChannel channel = (ProPttChannel) selectedOwner;
                            // For a type "1" channel the name comes first from the contact map by
                            // secondary id. Next comes the display name, when the current user
                            // owns the channel and that name is non-empty; otherwise the owner
                            // name is used.
                            if (channel.getChannelType().equals("1")) {
                                UserProfile userProfile = prefs.getContactMap().get(channel.getSecondaryChannelId());
                                if (userProfile != null) {
                                    titleText.setText(userProfile.getUserId());
                                    return;
                                }
                                if (channel.getOwnerId().equals(prefs.getSessionRepository().getUserId()) && channel.getDisplayName() != null && !channel.getDisplayName().isEmpty()) {
                                    titleText.setText(channel.getDisplayName());
                                    return;
                                } else {
                                    titleText.setText(channel.getOwnerName());
                                    return;
                                }
                            } else {
                                titleText.setText(channel.getDisplayName());
                                return;
                            }
                        } else {
                            String title2 = ((RemotePttSession) selectedOwner).getChannelName();
                            titleText.setText(title2);
                            return;
                        }
                    }
                    textView = titleText;
                    title = getString(R.string.Entire);
                }
                textView.setText(title);
            }
        });
        // Starts on the history page with no owner, so the first list covers the whole account.
        setListMode(false);
    }

    /**
     * Deletes using deleteAllHistory's scope. resetPlaybackUi re-enables the more and delete-all
     * buttons, so both are disabled again after it.
     */
    private void showDeleteAllDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.AlertDeleteAllHistory);
        view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        view.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteAllHistory();
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                resetPlaybackUi();
                moreButton.setEnabled(false);
                deleteAllButton.setEnabled(false);
            }
        });
        dialogBuilder.setView(view);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Same flow as showDeleteAllDialog, but it deletes only currentDate. The more and delete-all
     * buttons end up disabled after the reset.
     */
    private void showDeleteDayDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.AlertDeleteOneDayHistory);
        view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        view.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteHistoryOfDay(currentDate);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                resetPlaybackUi();
                moreButton.setEnabled(false);
                deleteAllButton.setEnabled(false);
            }
        });
        dialogBuilder.setView(view);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * MapActivity starts only after FlowManager reports location readiness through onReady. It
     * uses request code 1 and carries the user name and location as extras.
     */
    private void openMap(final String userName, final String location2) {
        FlowManager fm = FlowManager.getInstance();
        fm.requestLocation(this, new LocationCallback() {
            @Override
            public void onReady() {
                Intent intent = new Intent(PTTHistoryActivity.this, MapActivity.class);
                intent.putExtra("userName", userName);
                intent.putExtra("location", location2);
                startActivityWithTransition(intent, 1);
            }
        });
    }

    /**
     * Entering list mode stops playback and clears selectedOwner, so returning without picking an
     * entry shows the account-wide history. Leaving it refreshes the history buttons before
     * showing page 1.
     */
    private void setListMode(boolean mode) {
        listMode = mode;
        if (listMode) {
            viewPager.setCurrentItem(0);
            reloadChannelList();
            selectedOwner = null;
            player.stop();
        } else {
            updateMoreButton();
            updateMarkAllButton();
            updateDeleteAllButton();
            viewPager.setCurrentItem(1);
        }
        updateBadge();
    }

    /**
     * Swaps a fresh cursor for currentDate into the existing adapter instead of rebuilding it,
     * which keeps the selected index. A null cursor leaves the old one in place. The
     * RemotePttSession branch queries selectedOwner, which equals owner for the only caller.
     */
    private void refreshCursor(Object owner) {
        Cursor cursor = null;
        if (owner != null) {
            if (owner instanceof ProPttChannel) {
                ProPttChannel channel = (ProPttChannel) owner;
                cursor = channel.queryPttByDate(currentDate);
            } else {
                RemotePttSession historyChannel = (RemotePttSession) selectedOwner;
                cursor = historyChannel.queryRecordsForDay(currentDate);
            }
        } else {
            PttDatabase database = PttDatabase.getInstance(this);
            cursor = database.getRecordsOnDate(this, currentDate);
        }
        if (cursor != null) {
            historyAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onStopped(PTTPlayer player) {
        // runOnUiThread runs the reset on the main thread, directly when already there, since
        // Android views may only be changed on that thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resetPlaybackUi();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPrepared(PTTPlayer player) {
        DLog.log(logTag, "onPlayerPrepared");
    }

    @Override
    public void onStarted(final PTTPlayer player) {
        DLog.log(logTag, "onPlayerStart");
        runOnUiThread(new Runnable() {
            public void run() {
                // Video playback covers the list and disables it, so rows cannot be tapped until
                // resetPlaybackUi re-enables it.
                if (player.isVideo()) {
                    videoLayout.setVisibility(View.VISIBLE);
                    historyListView.setEnabled(false);
                }
                playPauseButton.setImageResource(R.drawable.selector_ptt_pause);
                playPauseButton.setEnabled(true);
                prevItemButton.setEnabled(hasPrevItem());
                nextItemButton.setEnabled(hasNextItem());
                // Duration is in milliseconds and rounded up to whole seconds. Example: 61500 ms
                // gives (61500 + 999) / 1000 = 62, shown as 01:02.
                int duration = (player.getDuration() + 999) / 1000;
                int minute = duration / 60;
                int second = duration % 60;
                String strDuration = String.format("%02d:%02d", minute, second);
                durationText.setText(strDuration);
                progressBar.setProgress(0);
                // The bar works in milliseconds, matching the progress values that onProgress
                // receives.
                progressBar.setMax(player.getDuration());
                // These checks replace the hasPrevItem and hasNextItem results set above: row 0
                // disables previous, and the last row disables next.
                int selectedIndex = historyAdapter.getSelectedIndex();
                if (selectedIndex == 0) {
                    prevItemButton.setEnabled(false);
                } else {
                    prevItemButton.setEnabled(true);
                }
                if (selectedIndex + 1 == historyAdapter.getCount()) {
                    nextItemButton.setEnabled(false);
                } else {
                    nextItemButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onProgress(final PTTPlayer player, final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    PTTPlayer.PlayState playState = player.getPlayState();
                    // Updates are dropped unless the player is playing. Any value below the bar's
                    // current one is also ignored, so a late update cannot move the bar back;
                    // resetPlaybackUi zeroes it for the next item.
                    if (playState != PTTPlayer.PlayState.PTTPlayStateStarted || progress < progressBar.getProgress()) {
                        return;
                    }
                    progressBar.setProgress(progress);
                    // Elapsed time is truncated, unlike the rounded-up duration. Example: 75400 ms
                    // gives 75 s, shown as 01:15.
                    int second = progress / 1000;
                    int minute = second / 60;
                    second %= 60;
                    String strDuration = String.format("%02d:%02d", minute, second);
                    currentDurationText.setText(strDuration);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onEnded(PTTPlayer player) {
        DLog.log(logTag, "onPlayerCompleted");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // With autoAdvance set, the next row starts; when none is left, auto-advance
                    // ends and the highlight clears. Without it, the highlight clears at once.
                    if (autoAdvance) {
                        boolean played = playNextItem();
                        if (!played) {
                            autoAdvance = false;
                            historyAdapter.setSelectedIndex(-1);
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else {
                        historyAdapter.setSelectedIndex(-1);
                        historyAdapter.notifyDataSetChanged();
                    }
                    // The more and delete-all buttons come back only once the chain has ended, not
                    // between items.
                    if (!autoAdvance) {
                        deleteAllButton.setEnabled(true);
                        moreButton.setEnabled(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResumed(PTTPlayer player) {
        DLog.log(logTag, "onPlayerResume");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    playPauseButton.setImageResource(R.drawable.selector_ptt_pause);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onChannelUpdated(ProPttChannel channel1, int startReason, String timestamp) {
        // The base class handles the update first; the list work is then run on the main thread.
        super.onChannelUpdated(channel1, startReason, timestamp);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (listMode) {
                        reloadChannelList();
                    } else {
                        // reloadHistory ignores updates for channels that are not shown and
                        // otherwise scrolls to the last row.
                        reloadHistory(channel1, -2);
                    }
                    updateBadge();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPaused(PTTPlayer player) {
        DLog.log(logTag, "onPlayerPaused");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    playPauseButton.setImageResource(R.drawable.selector_ptt_play);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The player is created and given this activity as listener before the layout and pager
        // are built, because building the history page stops the player and binds its video view.
        super.onCreate(savedInstanceState);
        self = this;
        player = new PTTPlayer(this);
        player.setListener(this);
        setContentView(R.layout.activity_ptt_history);
        initViews();
        updateBadge();
    }

    @Override
    protected void onDestroy() {
        // Stops playback before the base teardown. Any open dialog is then dismissed so its window
        // is not left attached, and the history list cursor is closed.
        player.stop();
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Closes the cursor held by the current history adapter, which the history page sets when
        // it is built.
        Cursor cursor = historyAdapter.getCursor();
        cursor.close();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys that the base class handles are left to it, and the PTT key is consumed here
        // without action.
        if (super.onKeyUp(keyCode, event)) {
            return true;
        }
        if (userInfo.getPttKeyCode() == keyCode) {
            return true;
        }
        // The call key or the 7 key toggles list mode the same way the back control does.
        if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_7) {
            if (listMode) {
                loadHistoryCursor(-2);
                setListMode(false);
            } else {
                setListMode(true);
            }
        }
        // Every key that reaches this point is reported as handled.
        return true;
    }

    /**
     * Two pages: position 0 is the channel list, and any other position is the history page. Each
     * instantiation inflates a new page and reassigns the activity's view fields for it.
     */
    private class HistoryPagerAdapter extends PagerAdapter {
        private final String tag = getClass().getSimpleName();
        private LayoutInflater inflater;

        /**
         * Binds channelListView and a new channelAdapter, then fills the list at once.
         */
        private View createListPage() {
            View view = inflater.inflate(R.layout.activity_ptt_history_list, null, false);
            channelListView = (ListView) view.findViewById(R.id.list_ptt_channel_history);
            channelAdapter = new ChatroomListAdapter(self);
            channelListView.setAdapter(channelAdapter);
            reloadChannelList();
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The tapped entry becomes the scope, and loadDates selects its last date. So
                    // next is disabled, and previous is enabled only when earlier dates exist.
                    // Example: 3 dates leave currentIndex at 2 with previous enabled.
                    final Object owner = channelAdapter.getItem(position);
                    selectedOwner = owner;
                    loadDates();
                    prevDateButton.setEnabled(currentIndex != 0);
                    hasPrevDate = currentIndex != 0;
                    nextDateButton.setEnabled(false);
                    hasNextDate = false;
                    setListMode(false);
                }
            });
            return view;
        }

        /**
         * All playback and date controls start disabled. loadDates then loadHistoryCursor fill the
         * list, and the previous-date button turns on only when currentIndex is past 0.
         */
        private View createMainPage() {
            View view = inflater.inflate(R.layout.activity_ptt_history_main, null, false);
            historyListView = (ListView) view.findViewById(R.id.list_history);
            historyListView.setSmoothScrollbarEnabled(true);
            videoView = (VideoView) view.findViewById(R.id.surface_history_video);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_playtime);
            videoLayout = (RelativeLayout) view.findViewById(R.id.layout_history_video);
            moreButton = (ImageView) view.findViewById(R.id.img_more);
            moreButton.setEnabled(false);
            durationText = (TextView) view.findViewById(R.id.text_duration);
            currentDurationText = (TextView) view.findViewById(R.id.text_current_duration);
            prevDateButton = (ImageButton) view.findViewById(R.id.btn_prev_date);
            prevDateButton.setEnabled(false);
            nextDateButton = (ImageButton) view.findViewById(R.id.btn_next_date);
            nextDateButton.setEnabled(false);
            playPauseButton = (ImageButton) view.findViewById(R.id.btn_ptt_play);
            prevItemButton = (ImageButton) view.findViewById(R.id.btn_ptt_prev);
            nextItemButton = (ImageButton) view.findViewById(R.id.btn_ptt_next);
            deleteAllButton = (Button) view.findViewById(R.id.btn_delete_all_history);
            markAllButton = (Button) view.findViewById(R.id.btn_mark_all);
            closeVideoButton = (Button) view.findViewById(R.id.btn_history_video_close);
            dateText = (TextView) view.findViewById(R.id.text_date);
            prevItemButton.setEnabled(false);
            nextItemButton.setEnabled(false);
            playPauseButton.setEnabled(false);
            loadDates();
            loadHistoryCursor(-2);
            if (currentIndex != 0) {
                prevDateButton.setEnabled(true);
                hasPrevDate = true;
            } else {
                prevDateButton.setEnabled(false);
                hasPrevDate = false;
            }
            // A swipe across the middle of the list switches to the previous or next date.
            historyListView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    DLog.log(tag, "listHistory onTouch");
                    // Action codes are MotionEvent constants: 0 down, 1 up, 2 move. Example: a
                    // width of 1080 gives centerX 540. A touch down at 300 and up at 800 goes to
                    // the previous date when hasPrevDate is set, and the reverse swipe goes to the
                    // next date when hasNextDate is set.
                    switch (event.getAction()) {
                        case 1:
                            DLog.log(tag, "MotionEvent: ACTION_UP");
                            touchUpX = event.getX();
                            if (touchDownX < centerX && touchUpX > centerX) {
                                if (hasPrevDate) {
                                    selectDate(currentIndex - 1);
                                    if (currentIndex == 0) {
                                        prevDateButton.setEnabled(false);
                                        hasPrevDate = false;
                                    } else {
                                        prevDateButton.setEnabled(true);
                                        hasPrevDate = true;
                                    }
                                    if (currentIndex < dates.size() - 1) {
                                        nextDateButton.setEnabled(true);
                                        hasNextDate = true;
                                        return false;
                                    } else {
                                        nextDateButton.setEnabled(false);
                                        hasNextDate = false;
                                        return false;
                                    }
                                }
                            } else if (touchDownX > centerX && touchUpX < centerX && hasNextDate) {
                                selectDate(currentIndex + 1);
                                if (currentIndex == dates.size() - 1) {
                                    nextDateButton.setEnabled(false);
                                    hasNextDate = false;
                                } else {
                                    nextDateButton.setEnabled(true);
                                    hasNextDate = true;
                                }
                                if (currentIndex != 0) {
                                    prevDateButton.setEnabled(true);
                                    hasPrevDate = true;
                                } else {
                                    prevDateButton.setEnabled(false);
                                    hasPrevDate = false;
                                }
                                return false;
                            }
                            break;
                        case 2:
                            DLog.log(tag, "MotionEvent: ACTION_MOVE");
                            break;
                        case 0:
                            centerX = historyListView.getWidth() / 2;
                            touchDownX = event.getX();
                            DLog.log(tag, "MotionEvent: ACTION_DOWN");
                            break;
                    }
                    // Returning false in every case lets the ListView still scroll and handle
                    // clicks after a swipe.
                    return false;
                }
            });
            historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    DLog.log(tag, "listHistory onItemClick");
                    // A tapped row plays alone, and any auto-advance started by playAll ends.
                    autoAdvance = false;
                    playItemAt(position);
                }
            });
            prevDateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // After the move, both flags are recomputed from currentIndex. Example: with 3
                    // dates at index 2, going back to 1 enables both buttons.
                    selectDate(currentIndex - 1);
                    if (currentIndex == 0) {
                        prevDateButton.setEnabled(false);
                        hasPrevDate = false;
                    } else {
                        prevDateButton.setEnabled(true);
                        hasPrevDate = true;
                    }
                    if (currentIndex < dates.size() - 1) {
                        nextDateButton.setEnabled(true);
                        hasNextDate = true;
                    } else {
                        nextDateButton.setEnabled(false);
                        hasNextDate = false;
                    }
                }
            });
            nextDateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // At the last index the next button turns off; previous is on for any index
                    // past 0.
                    selectDate(currentIndex + 1);
                    if (currentIndex == dates.size() - 1) {
                        nextDateButton.setEnabled(false);
                        hasNextDate = false;
                    } else {
                        nextDateButton.setEnabled(true);
                        hasNextDate = true;
                    }
                    if (currentIndex != 0) {
                        prevDateButton.setEnabled(true);
                        hasPrevDate = true;
                    } else {
                        prevDateButton.setEnabled(false);
                        hasPrevDate = false;
                    }
                }
            });
            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDeleteAllDialog();
                }
            });
            markAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    markAllHistoryRead();
                }
            });
            prevItemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    playPrevItem();
                }
            });
            nextItemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    playNextItem();
                }
            });
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    togglePlayback();
                }
            });
            closeVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.stop();
                }
            });
            // Video items render into this page's VideoView.
            player.setPlayView(videoView);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreDialog();
                }
            });
            return view;
        }

        public HistoryPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are plain views, so removing the view is the whole teardown.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: the channel list and the history page.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position != 0) {
                view = createMainPage();
            } else {
                view = createListPage();
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}
