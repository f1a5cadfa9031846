/*
 * Backs a chat list for either a channel or a one-to-one chat room. It reads message rows from a
 * local chat table and binds each row to a layout chosen by its cell type: text, SOS, date, join
 * and video-share events, images, file uploads and downloads, and buddy requests. Adapter
 * positions run in three parts: an optional synthetic date header at position 0, then history rows
 * read from the table in pages of 50 on a HistoryLoader thread, then pending rows added in memory
 * through addItem. getView maps a position to a cached page or to the pending list, loading a
 * missing page synchronously and prefetching the next older one, then inflates a fresh view and
 * fills it. Upload and download cells read transfer states, byte counts and transfer objects from
 * maps on PTTRepository2 keyed by message id. Their buttons change that state, call
 * notifyDataSetChanged and start PTTService with a file action, and all of them pass through
 * isClickAllowed, which throttles them on one shared timestamp.
 */
package app.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.ChatActivity;
import com.lorletra.proptt.ui.ChatImageActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.proptt.util.CustomProgress;
import com.lorletra.propttsdk.utils.DLog;

import app.data.ChatDatabase2;
import app.friend.dialog.FriendDialog;
import app.model.FileTransfer;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.ChatMessage;
import app.model2.DateFormats;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;
import app.util2.MediaUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {

    private final int requestCode = 1012;
    private final String logTag = "ChatAdapter";
    /**
     * Glide request manager that loads the image file of type 9 and type 10 rows in view mode 0,
     * always resized with override(1280, 720).
     */
    private RequestManager imageLoader = null;
    Context context;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * dateFormat2 parses the stored timestamp strings. dateFormat3 re-formats them as a time in
     * the device time zone, and dateFormat4 renders a medium-length date for date rows.
     */
    private SimpleDateFormat dateFormat2, dateFormat3;
    private DateFormat dateFormat4;
    /**
     * Mode 0 binds the full layout, with a time in each header, location links, profile dialogs
     * and image status overlays. Any other value binds a reduced layout that uses light text
     * colours, shows only the remark and uses a cached or generated thumbnail instead of a Glide
     * load.
     */
    private int viewMode = 0;

    // 대화타입정의
    private int chatType = 1;

    private ProPttClient friendManager;
    /**
     * Shared repository that supplies profile bitmaps, the user map, cached images and the upload
     * and download maps (transfers, states, byte counts), all keyed by message id or file channel
     * id.
     */
    private PTTRepository2 session;

    /**
     * The constructor may receive both channel and chatRoom, but setChannel and setChatRoom each
     * clear the other, so after either call only one target is set. Intents prefer channel when
     * both are present.
     */
    private ProPttChannel channel;
    private OneToOneChat chatRoom = null;

    /**
     * Views of the type 9 row that getView bound most recently in view mode 0. updateLoadState
     * changes these fields, so a status update always lands on that last bound row.
     */
    private ImageView galleryImage;
    private TextView gallerySizeText;

    private LinearLayout deleteButton, retryButton;

    private FrameLayout failLayout, loadingLayout, removeLayout;

    private ImageView senderAvatar;

    private Map params;

    /**
     * Synthetic date row shown at position 0 when the oldest stored row is not itself a date row,
     * and null otherwise. Every position calculation in the adapter adds 1 for it when it is set.
     */
    private ChatMessage dateHeader;
    /**
     * historyCount is the number of matching table rows at construction, reduced by removeItem.
     * loadedCount adds up the rows read by loaders. pendingCount tracks the size of items.
     */
    private int historyCount, loadedCount, pendingCount;
    private final int pageSize = 50;
    /**
     * historyLoader always refers to the loader started last. loading is true from loadPage until
     * that loader's run ends, and getView checks it only to avoid starting a prefetch while a load
     * is running.
     */
    private HistoryLoader historyLoader;
    private boolean loading;
    /**
     * Maps a page number (0 is the newest page) to that page's rows, oldest first. It also serves
     * as the lock for items, pendingCount and historyCount changes in addItem, removeItem,
     * updateItemStatus and HistoryLoader.
     */
    private Hashtable pageCache;
    /**
     * Rows added after construction through addItem. They take the positions after all history
     * rows, in the order they were added.
     */
    private ArrayList items;

    /**
     * Shared FROM/WHERE clause. The count query, the first-row query and every page query append
     * to it, so all of them see the same set of rows.
     */
    String queryFilter = "";
    ChatDatabase2 database;
    /**
     * Taken from the session rather than from the constructor argument. Location links call its
     * openMap.
     */
    private MainActivity mainActivity;

    /**
     * Builds the row filter, counts the matching history, decides whether a synthetic date header
     * is needed and starts loading the newest page in the background. The activity passed in
     * provides the context, the inflater and runOnUiThread; click handlers later cast it to
     * ChatActivity or RootActivity, so those casts only succeed when it is one of them.
     */
    public ChatAdapter(Activity mainActivity, int type, ProPttChannel channel, OneToOneChat chatRoom, RequestManager imageLoader) {
        this.dateHeader = null;
        this.historyCount = 0;
        this.loadedCount = 0;
        this.pendingCount = 0;
        this.historyLoader = null;
        this.loading = false;
        this.pageCache = new Hashtable();
        this.items = new ArrayList();
        this.database = null;

        this.imageLoader = imageLoader;

        this.context = mainActivity;
        this.activity = mainActivity;
        this.inflater = LayoutInflater.from(mainActivity);
        this.dateFormat2 = DateFormats.getFullFormat();
        this.dateFormat3 = DateFormats.getUtcFullFormat();
        this.dateFormat4 = DateFormat.getDateInstance(DateFormat.MEDIUM);

        this.session = PTTRepository2.initInstance(mainActivity);
        this.friendManager = ProPttClient.getInstance2(mainActivity);
        this.channel = channel;
        this.chatRoom = chatRoom;
        this.database = ChatDatabase2.getInstance(mainActivity);

        // The cast requires session.getMainActivity() to return a MainActivity, or the constructor
        // throws ClassCastException.
        this.mainActivity = (MainActivity) this.session.getMainActivity();

        this.viewMode = type;

        // values are embedded in SQL, so single quotes are doubled
        if (chatRoom != null) {
            // A chat room filters on KEY_CHATROOM_ID. Account and server address narrow both
            // branches.
            queryFilter = String.format("FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s'",
                    "chat", "KEY_ACCOUNT", String.valueOf(this.session.getSessionRepository().getAccount()).replace("'", "''"),
                    "KEY_SERVER_ADDRESS", String.valueOf(this.session.getServerUrl()).replace("'", "''"),
                    "KEY_CHATROOM_ID", String.valueOf(chatRoom.getChatRoomId()).replace("'", "''"));
        } else {
            // Reached when chatRoom is null, so channel must be non-null here or getChannelId
            // throws.
            queryFilter = String.format("FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s'",
                    "chat", "KEY_ACCOUNT", String.valueOf(this.session.getSessionRepository().getAccount()).replace("'", "''"),
                    "KEY_SERVER_ADDRESS", String.valueOf(this.session.getServerUrl()).replace("'", "''"),
                    "KEY_CHANNEL_ID", channel.getChannelId());
        }

        PttPreferences pref = PttPreferences.getInstance(mainActivity);
        // With join events hidden, cell types 0, 1 and 5 to 8 are removed from the count and from
        // every page. The positions computed from historyCount then match the rows that getView
        // binds, and addItem drops the same types.
        if (pref.isShowChannelJoin() == false) {
            queryFilter += " AND KEY_CELL_TYPE!=0 AND KEY_CELL_TYPE!=1 AND KEY_CELL_TYPE!=5 AND KEY_CELL_TYPE!=6 AND KEY_CELL_TYPE!=7 AND KEY_CELL_TYPE!=8";
        }
        // historyCount fixes how many positions history takes; it stays the same until removeItem
        // or reset changes it.
        historyCount = database.queryCount(String.format(Locale.ENGLISH, "SELECT count(*) " + queryFilter));

        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        // Only the oldest row (smallest _id) is needed to decide whether the list already opens
        // with a date row.
        Cursor cursor = database.rawQuery4(String.format(Locale.ENGLISH, "SELECT * " + queryFilter + " ORDER BY _id ASC LIMIT 1"));
        if (cursor != null && cursor.moveToFirst()) {
            // Column 4 is the cell type and column 8 the stored timestamp string, the same columns
            // HistoryLoader reads into count and avatar.
            int type2 = cursor.getInt(4);
            String avatar = cursor.getString(8);
            // Cell type 4 is a date row. If the oldest row is anything else, a date cell is made
            // to head the list.
            if (type2 != 4) {
                ChatMessage dateCell = new ChatMessage();
                dateCell.setEndTime(0L);
                // count 4 makes getView treat this cell as a date row, and the avatar carries the
                // timestamp that formatDate turns into the date text. endTime 0 is its position.
                dateCell.setCount(4);
                dateCell.setType(1);
                dateCell.setAvatar(avatar);
                this.dateHeader = dateCell;
            }
        }
        // Closed in every case, including when the table has no matching row and moveToFirst
        // returned false.
        if (cursor != null) {
            cursor.close();
        }
        // With no history, getView serves only the header and pending rows, so no loader thread is
        // started.
        if (historyCount > 0) {
            loadPage(0);
        }
    }

    /**
     * Turns a stored timestamp into the time text used in headers. It parses with the full format
     * and formats with the UTC full format after resetting that format's zone to the device
     * default on every call, so a zone change takes effect at the next bind. It returns "" when
     * parsing fails.
     */
    private String formatTime(String time) {
        String timezoneId = TimeZone.getDefault().getID();
        dateFormat3.setTimeZone(TimeZone.getTimeZone(timezoneId));

        try {
            Date date = dateFormat2.parse(time);
            time = dateFormat3.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return time;
    }

    /**
     * Turns a stored timestamp into the date text of a date row: it parses with the full format
     * and formats with the locale's medium date style. It returns "" when parsing fails.
     */
    private String formatDate(String date) {
        String timezoneId = TimeZone.getDefault().getID();
        dateFormat3.setTimeZone(TimeZone.getTimeZone(timezoneId));

        try {
            Date d = dateFormat2.parse(date);
            date = dateFormat4.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return date;
    }

    /**
     * Sets loading before the thread starts, so a prefetch check in getView that runs right after
     * sees it. The reference to any earlier loader is replaced without interrupting that loader.
     */
    private void loadPage(int startPage) {
        loading = true;
        historyLoader = new HistoryLoader(startPage);
        historyLoader.start();
    }

    /**
     * Posted to the UI thread so it may be called while a row is being bound. State 0 shows the
     * loading overlay, 1 hides all overlays, 2 shows fail with retry and delete, and 3 shows
     * removed and resets the image to the default. Any other value leaves the overlays as they
     * are.
     */
    private void updateLoadState(final int state) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (state == 0) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    failLayout.setVisibility(View.GONE);
                    removeLayout.setVisibility(View.GONE);
                } else if (state == 1) {
                    loadingLayout.setVisibility(View.GONE);
                    failLayout.setVisibility(View.GONE);
                    removeLayout.setVisibility(View.GONE);
                } else if (state == 2) {
                    failLayout.setVisibility(View.VISIBLE);
                    removeLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                } else if (state == 3) {
                    removeLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    failLayout.setVisibility(View.GONE);
                    galleryImage.setImageResource(R.drawable.chat_default_image);
                }
            }
        });
    }

    /**
     * Clears counts, the header and pending rows and notifies, so getCount drops to 0 at once. It
     * then interrupts the loader and waits for it; HistoryLoader checks Thread.interrupted, so it
     * stops early. Exceptions from the join are ignored.
     */
    public void reset() {
        synchronized (items) {
            this.dateHeader = null;
            this.historyCount = 0;
            this.pendingCount = 0;
            this.loadedCount = 0;
            this.items.clear();
            this.notifyDataSetChanged();
        }

        try {
            if (this.historyLoader != null) {
                this.historyLoader.interrupt();
                this.historyLoader.join();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a position to an index in items. Example: with historyCount 120 and a header, position
     * 125 gives index 4, so items[4] is removed and pendingCount falls by 1. Position 50 gives
     * -71, so only historyCount drops to 119. Cached pages are not touched and no notification is
     * sent.
     */
    public void removeItem(int position) {
        synchronized (pageCache) {
            int index = position - historyCount - (dateHeader == null ? 0 : 1);
            if (index >= 0) {
                items.remove(index);
                pendingCount--;
            } else {
                historyCount--;
            }
        }
    }


    @Override
    public int getCount() {
        // Header, then history, then pending. Example: header present, 120 history rows and 3
        // pending rows give 124 positions, 0 to 123.
        int count = historyCount + pendingCount + (dateHeader == null ? 0 : 1);
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Rows are resolved inside getView from pageCache or items, so no item object is returned
        // here.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    // copies copyText to the clipboard and vibrates briefly
    private Handler clipHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("ProPTT2", copyText);
                clipboard.setPrimaryClip(clip);

                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                long[] pattern = {10, 100};
                // Android O and later take a VibrationEffect; older releases use the long[]
                // overload with the same pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }

        }
    };
    /**
     * Text armed by the last touch or long-click on a message. It is shared across all rows and
     * read only when message 100 runs.
     */
    private String copyText = "";
    /**
     * Used by isClickAllowed: lastClickTime is the uptime of the previous call and elapsedMs the
     * gap measured at the latest call.
     */
    public long lastClickTime = 0;
    public long elapsedMs = 0;

    /**
     * Resolves the row for a position, inflates a new layout for its cell type and fills it. The
     * recycled cell is not reused except as a fallback, so for a cell type outside the handled set
     * the returned view is whatever cell was passed in, possibly null. Any exception during
     * binding returns the view as filled so far.
     */
    @Override
    public View getView(int position, View cell, ViewGroup p) {
        View view = cell;
        try {
            // Position 0 is the synthetic header whenever one exists.
            ChatMessage item = dateHeader != null && position == 0 ? dateHeader : null;
            ArrayList page = null;
            int index = 0;
            if (item == null) {
                // Number of positions before the pending rows. A position at or past it, within
                // pendingCount, comes from items. Example: 120 history rows and a header give 121,
                // so position 122 reads items[1].
                int countWithHeader = historyCount + (dateHeader == null ? 0 : 1);
                if (position >= countWithHeader && position - countWithHeader < pendingCount) {
                    synchronized (pageCache) {
                        item = (ChatMessage) items.get(position - (historyCount + (dateHeader == null ? 0 : 1)));
                    }
                } else {
                    // History pages count backward from the newest row. Example: with 121
                    // positions before pending, position 120 gives (121-120-1)/50 = 0, position 70
                    // gives 50/50 = 1, and position 1 gives 119/50 = 2.
                    int pageIndex = (countWithHeader - position - 1) / pageSize;
                    synchronized (pageCache) {
                        page = (ArrayList) pageCache.get(Integer.valueOf(pageIndex));
                    }
                    // A missing page is first waited for, since the running loader may be reading
                    // it. If it is still absent, it is loaded and waited for on the calling
                    // thread, so the page is present before binding continues whenever the query
                    // returns rows.
                    if (page == null) {
                        try {
                            if (historyLoader != null) {
                                historyLoader.join();
                            }
                        } catch (Exception e) {
                        }
                        synchronized (pageCache) {
                            page = (ArrayList) pageCache.get(Integer.valueOf(pageIndex));
                        }
                        if (page == null) {
                            loadPage(pageIndex);
                        }
                        try {
                            if (historyLoader != null) {
                                historyLoader.join();
                            }
                        } catch (Exception e) {
                        }
                        synchronized (pageCache) {
                            page = (ArrayList) pageCache.get(Integer.valueOf(pageIndex));
                        }
                    } else if (pageIndex < countWithHeader / pageSize) {
                        ArrayList nextPage;
                        synchronized (pageCache) {
                            nextPage = (ArrayList) pageCache.get(Integer.valueOf(pageIndex + 1));
                        }
                        // The loading check keeps a prefetch from starting while another loader
                        // runs.
                        if (nextPage == null && !loading) {
                            loadPage(pageIndex + 1);
                        }
                    }
                    // A full page stores rows oldest first, so the offset from the newest end is
                    // reversed. Example: position 120 with 121 positions gives 49 - (0 % 50) = 49,
                    // the last (newest) row, and position 71 gives 49 - 49 = 0.
                    if (page.size() == pageSize) {
                        index = (page.size() - 1) - (((countWithHeader - position) - 1) % pageSize);
                    } else {
                        index = position - (dateHeader == null ? 0 : 1);
                    }
                    item = (ChatMessage) page.get(index);
                }
            }
            // Fields of ChatMessage are reused for chat columns (see HistoryLoader). creatAt is
            // column 0 and keys the transfer maps and deletes, account is the timestamp string,
            // message the text, and fileName the image path. wtime is the size in bytes and
            // priority the file channel id for downloads. thumbFile is the file name, imageUrl its
            // directory, and notiType the stored transfer state.
            final long creatAt = item.getStartTime();
            int cellType = item.getCount();
            int cellFlag = item.getType();
            final String nickName = item.getNickname();
            final String userRemark = item.getRemark();
            final String account = item.getAvatar();
            final String message = item.getTitle();
            final String fileName = item.getSummary();
            int status = item.getStatus();
            final long wtime = item.getExpireTime();
            final int priority = item.getLevel();
            int highlight = item.getPriority();
            final String extra = item.getExtra();
            final String thumbFile = item.getUrl();
            final String imageUrl = item.getThumbnailUrl();
            int notiType = item.getFlag();
            // First pass: choose and inflate the layout for the cell type. Join, leave and
            // video-share events (0, 1, 5 to 8) go to the else branch, whose layout depends on the
            // preference and the view mode.
            if (cellType != 0 && cellType != 1 && cellType != 5 && cellType != 6 && cellType != 7 && cellType != 8) {
                if (cellType == 3) {
                    view = this.inflater.inflate(R.layout.chat_list_receive_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile);
                    ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.text_receiver_message);
                } else if (cellType == 2) {
                    view = this.inflater.inflate(R.layout.chat_list_sender_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_message);
                } else if (cellType == 13) {
                    view = this.inflater.inflate(R.layout.chat_list_sos_receive_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile);
                    ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.text_receiver_message);
                } else if (cellType == 12) {
                    view = this.inflater.inflate(R.layout.chat_list_sos_sender_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_message);
                } else if (cellType == 14) {
                    view = this.inflater.inflate(R.layout.chat_list_alert_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_message);
                } else if (cellType == 4) {
                    // an empty cell replaces the date cell when the next item is a date too or it is the last of the page
                    View dateView = cell;
                    try {
                        if (page != null) {
                            // index still holds this row's slot in the page, so after the
                            // increment it points at the following row of the same page.
                            index++;
                            if (page.size() > index && ((ChatMessage) page.get(index)).getCount() == 4) {
                                dateView = this.inflater.inflate(R.layout.custom_empty_cell, p, false);
                            } else if (page.size() == index) {
                                dateView = this.inflater.inflate(R.layout.custom_empty_cell, p, false);
                            } else {
                                dateView = this.inflater.inflate(R.layout.chat_list_date_cell, p, false);
                                ViewHolderUtil.findCachedView(dateView, R.id.text_date);
                            }
                        } else {
                            dateView = this.inflater.inflate(R.layout.chat_list_date_cell, p, false);
                            ViewHolderUtil.findCachedView(dateView, R.id.text_date);
                        }
                    } catch (Exception e) {
                        // If inflation fails here, dateView stays the recycled cell passed in.
                        e.getStackTrace();
                    }
                    view = dateView;
                } else if (cellType == 9) {
                    view = this.inflater.inflate(R.layout.chat_list_img, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.gallery);
                    ViewHolderUtil.findCachedView(view, R.id.gallery_size);
                    ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                    // Only mode 0 has the loading, remove, fail, retry and delete overlays; other
                    // modes use the second gallery image.
                    if (this.viewMode == 0) {
                        ViewHolderUtil.findCachedView(view, R.id.loading);
                        ViewHolderUtil.findCachedView(view, R.id.remove);
                        ViewHolderUtil.findCachedView(view, R.id.fail);
                        ViewHolderUtil.findCachedView(view, R.id.retry);
                        ViewHolderUtil.findCachedView(view, R.id.delete);
                    } else {
                        ViewHolderUtil.findCachedView(view, R.id.gallery2);
                    }
                } else if (cellType == 10) {
                    view = this.inflater.inflate(R.layout.chat_list_receive_img_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile2);
                    ViewHolderUtil.findCachedView(view, R.id.img_gallery);
                    ViewHolderUtil.findCachedView(view, R.id.img_gallery2);
                    ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date2);
                    ViewHolderUtil.findCachedView(view, R.id.receive_gallery_size);
                    if (this.viewMode == 1) {
                        ViewHolderUtil.findCachedView(view, R.id.gallery2);
                    }
                } else if (cellType == 11) {
                    // Type 11 gets the buddy request layout in every view mode.
                    view = this.inflater.inflate(R.layout.chat_list_buddy_request, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.text_title);
                    ViewHolderUtil.findCachedView(view, R.id.text_content);
                } else if (cellType == 15) {
                    view = this.inflater.inflate(R.layout.chat_list_upload_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.customProgress);
                    ViewHolderUtil.findCachedView(view, R.id.image);
                    ViewHolderUtil.findCachedView(view, R.id.image2);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.fila_name);
                    ViewHolderUtil.findCachedView(view, R.id.message);
                } else if (cellType == 16) {
                    view = this.inflater.inflate(R.layout.chat_list_download_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.customProgress);
                    ViewHolderUtil.findCachedView(view, R.id.image);
                    ViewHolderUtil.findCachedView(view, R.id.image2);
                    ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                    ViewHolderUtil.findCachedView(view, R.id.fila_name);
                    ViewHolderUtil.findCachedView(view, R.id.message);
                }
            } else {
                // The preference is read again at bind time, so event rows that were read or added
                // while it was on bind as empty cells once it is turned off.
                PttPreferences pttPreferences = PttPreferences.getInstance(this.context);
                if (!pttPreferences.isShowChannelJoin()) {
                    view = this.inflater.inflate(R.layout.custom_empty_cell, p, false);
                } else if (this.viewMode == 0) {
                    view = this.inflater.inflate(R.layout.chat_list_enterence_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    // In mode 0 the entrance layout's background is set to light gray here, on
                    // every bind.
                    ViewHolderUtil.findCachedView(view, R.id.layout_entrance).setBackgroundResource(R.color.light_gray_color);
                } else {
                    view = this.inflater.inflate(R.layout.chat_list_video_share_cell, p, false);
                    ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                }
            }

            // Second pass: fill the inflated layout. Event rows show the formatted time, the
            // remark in brackets and the matching string.
            if (cellType == 0) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.joined));
                }
            } else if (cellType == 1) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.leaved));
                }
            } else if (cellType == 3) {
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_message);
                RelativeLayout messageLayout = (RelativeLayout) ViewHolderUtil.findCachedView(view, R.id.receive_layout);
                // Mode 0 shows "time | remark" above the message and may turn part of it into a
                // map link; other modes show only the remark, in light colours.
                if (this.viewMode == 0) {
                    String header = formatTime(account) + " | " + userRemark;
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setText(header);
                    // extra holds a location as "label/point". Example: "A/1:2" opens the map with
                    // label "A" and point "1|2", because each ':' becomes '|'.
                    if (extra != null && !extra.trim().equals("") && extra.split("/").length > 0) {
                        final String[] location = extra.split("/");
                        messageText.setText(message);
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        messageText.setLinkTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? this.context.getResources().getColor(R.color.dark_green_color, this.context.getTheme())
                                : this.context.getResources().getColor(R.color.dark_green_color));
                        ((Spannable) messageText.getText()).setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // The map opens only for channel chats; in a chat room the link is
                                // coloured but does nothing when tapped.
                                if (channel != null && extra.length() > 0) {
                                    String point = location[1].replace(":", "|");
                                    mainActivity.openMap(location[0], point);
                                }
                            }
                        }, message.lastIndexOf("(") + 1, message.lastIndexOf(")"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        messageText.setText(message);
                    }
                    // Looks the sender up in the session's user map by nickname and opens a
                    // FriendDialog; if no profile is found, null is passed as the user.
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfile user = (UserProfile) session.getUserMap().get(nickName);
                            new FriendDialog(context, user, FriendDialog.Origin.FromChat, channel, false, null).show();
                        }
                    });
                } else {
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    messageText.setTextColor(Color.parseColor("#FFFFFF"));
                    messageText.setText(message);
                }
                // Press-and-hold copy. ACTION_DOWN arms copyText and schedules message 100 for one
                // second after the down time. Up or cancel removes it, so only a hold of at least
                // one second copies. Example: down at 5000 ms schedules 6000 ms, and lifting at
                // 5400 ms cancels the copy.
                View.OnTouchListener copyTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        DLog.log(logTag, "CELL_RECEIVER event.getAction() : " + event.getAction() + "<<<<<<<<<<<<<<<<<<<<");
                        int action = event.getAction();
                        if (action != MotionEvent.ACTION_DOWN) {
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                clipHandler.removeMessages(100);
                            }
                            return false;
                        }
                        copyText = message;
                        clipHandler.sendEmptyMessageAtTime(100, event.getDownTime() + 1000L);
                        // Returning true on ACTION_DOWN consumes the press; every other action
                        // returns false after its cleanup.
                        return true;
                    }
                };
                messageText.setOnTouchListener(copyTouchListener);
                messageLayout.setOnTouchListener(copyTouchListener);
                // Copies at once, with no delay, through the same handler message.
                View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        copyText = message;
                        clipHandler.sendEmptyMessage(100);
                        return true;
                    }
                };
                messageText.setOnLongClickListener(copyLongClickListener);
                messageLayout.setOnLongClickListener(copyLongClickListener);
            } else if (cellType == 2) {
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_message);
                RelativeLayout messageLayout = (RelativeLayout) ViewHolderUtil.findCachedView(view, R.id.send_layout);
                if (this.viewMode == 0) {
                    String header = formatTime(account) + " | " + userRemark;
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setText(header);
                    if (extra != null && !extra.trim().equals("") && extra.split("/").length > 0) {
                        final String[] location = extra.split("/");
                        messageText.setText(message);
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        messageText.setLinkTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? this.context.getResources().getColor(R.color.dark_green_color, this.context.getTheme())
                                : this.context.getResources().getColor(R.color.dark_green_color));
                        ((Spannable) messageText.getText()).setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (channel != null && extra.length() > 0) {
                                    String point = location[1].replace(":", "|");
                                    mainActivity.openMap(location[0], point);
                                }
                            }
                        }, message.lastIndexOf("(") + 1, message.lastIndexOf(")"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        messageText.setText(message);
                    }
                } else {
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    messageText.setTextColor(Color.parseColor("#FFFFFF"));
                    messageText.setText(message);
                }
                View.OnTouchListener copyTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        DLog.log(logTag, "CELL_SENDER event.getAction() : " + event.getAction() + "<<<<<<<<<<<<<<<<<<<<");
                        int action = event.getAction();
                        if (action != MotionEvent.ACTION_DOWN) {
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                clipHandler.removeMessages(100);
                            }
                            return false;
                        }
                        copyText = message;
                        clipHandler.sendEmptyMessageAtTime(100, event.getDownTime() + 1000L);
                        return true;
                    }
                };
                messageText.setOnTouchListener(copyTouchListener);
                messageLayout.setOnTouchListener(copyTouchListener);
                View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        copyText = message;
                        clipHandler.sendEmptyMessage(100);
                        return true;
                    }
                };
                messageText.setOnLongClickListener(copyLongClickListener);
                messageLayout.setOnLongClickListener(copyLongClickListener);
            } else if (cellType == 13) {
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_message);
                if (this.viewMode != 0) {
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    messageText.setTextColor(Color.parseColor("#FFFFFF"));
                    messageText.setText(message);
                } else {
                    String header = formatTime(account) + " | " + userRemark;
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setText(header);
                    messageText.setText(message);
                    // Here extra is not checked for null before trim, unlike the text rows; a null
                    // throws and ends binding through the outer catch.
                    if (!extra.trim().equals("") && extra.split("/").length > 0) {
                        final String[] location = extra.split("/");
                        // Text is "SOS, <Emergency> (label)" and the span starts right after the
                        // prefix. Example: a prefix of 16 characters and label "A" spans 16 to 17.
                        // The map is opened with the remark and the point exactly as stored,
                        // without replacing ':'.
                        String prefix = "SOS, " + this.context.getString(R.string.Emergency) + " (";
                        messageText.setText(prefix + location[0] + ")");
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        messageText.setLinkTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? this.context.getResources().getColor(R.color.red, this.context.getTheme())
                                : this.context.getResources().getColor(R.color.red));
                        ((Spannable) messageText.getText()).setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (channel != null && extra.length() > 0) {
                                    mainActivity.openMap(userRemark, location[1]);
                                }
                            }
                        }, prefix.length(), prefix.length() + location[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if (cellType == 12) {
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_message);
                if (this.viewMode != 0) {
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    messageText.setTextColor(Color.parseColor("#FFFFFF"));
                    messageText.setText(message);
                } else {
                    String header = formatTime(account) + " | " + userRemark;
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setText(header);
                    messageText.setText(message);
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfile user = (UserProfile) session.getUserMap().get(nickName);
                            new FriendDialog(context, user, FriendDialog.Origin.FromChat, channel, false, null).show();
                        }
                    });
                    if (!extra.trim().equals("") && extra.split("/").length > 0) {
                        final String[] location = extra.split("/");
                        String prefix = "SOS, " + this.context.getString(R.string.Emergency) + " (";
                        messageText.setText(prefix + location[0] + ")");
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        messageText.setLinkTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? this.context.getResources().getColor(R.color.red, this.context.getTheme())
                                : this.context.getResources().getColor(R.color.red));
                        ((Spannable) messageText.getText()).setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (channel != null && extra.length() > 0) {
                                    mainActivity.openMap(userRemark, location[1]);
                                }
                            }
                        }, prefix.length(), prefix.length() + location[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if (cellType == 14) {
                TextView alertText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_message);
                alertText.setText(formatTime(account) + " [" + this.context.getString(R.string.Notification) + "] " + message);
            } else if (cellType == 4) {
                TextView dateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_date);
                dateText.setText(formatDate(account));
            } else if (cellType == 5) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setTextColor(Color.parseColor("#32cd32"));
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.VideoShareStarted));
                }
            } else if (cellType == 6) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setTextColor(Color.parseColor("#32cd32"));
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.VideoShareEnded));
                }
            } else if (cellType == 7) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setTextColor(Color.parseColor("#32B4C8"));
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.VideoShareParticipationStarted));
                }
            } else if (cellType == 8) {
                if (PttPreferences.getInstance(this.context).isShowChannelJoin()) {
                    TextView entranceText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_entrance);
                    entranceText.setTextColor(Color.parseColor("#32B4C8"));
                    entranceText.setText(formatTime(account) + " [" + userRemark + "] " + this.context.getString(R.string.VideoShareParticipationEnded));
                }
            } else if (cellType == 9) {
                galleryImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.gallery);
                gallerySizeText = (TextView) ViewHolderUtil.findCachedView(view, R.id.gallery_size);
                senderAvatar = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                if (this.viewMode == 0) {
                    this.failLayout = (FrameLayout) ViewHolderUtil.findCachedView(view, R.id.fail);
                    this.retryButton = (LinearLayout) ViewHolderUtil.findCachedView(view, R.id.retry);
                    this.deleteButton = (LinearLayout) ViewHolderUtil.findCachedView(view, R.id.delete);
                    this.loadingLayout = (FrameLayout) ViewHolderUtil.findCachedView(view, R.id.loading);
                    this.removeLayout = (FrameLayout) ViewHolderUtil.findCachedView(view, R.id.remove);
                    String header = formatTime(account) + " | " + userRemark;
                    Bitmap profileBitmap = session.getProfileBitmap(nickName, true);
                    senderAvatar.setImageBitmap(profileBitmap);
                    nameDateText.setText(header);
                    // Integer division shows whole kilobytes. Example: 1536 bytes shows "1 KB".
                    gallerySizeText.setText(wtime / 1024L + " KB");
                    imageLoader.load(fileName).override(1280, 720).into(galleryImage);
                    // status selects the overlay; updateLoadState posts the change, so it is
                    // applied on the UI thread after this bind.
                    updateLoadState(status);
                    // The viewer opens only for status 1, the state with no overlay. Any other
                    // status clears an earlier listener.
                    if (status == 1) {
                        galleryImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // sendTime joins the first 11 characters of the stored timestamp
                                // with the formatted time.
                                String sendTime = account.substring(0, 11) + formatTime(account);
                                Intent intent = new Intent(activity, ChatImageActivity.class);
                                intent.putExtra("path", fileName);
                                intent.putExtra("fileSize", wtime);
                                intent.putExtra("userName", userRemark);
                                intent.putExtra("sendTime", sendTime);
                                if (channel != null) {
                                    // A channel id is sent when a channel is set; otherwise the
                                    // chat room id, if any.
                                    intent.putExtra("channelID", channel.getChannelId());
                                } else if (chatRoom != null) {
                                    intent.putExtra("chatRoomID", chatRoom.getChatRoomId());
                                }
                                intent.putExtra("position", creatAt);
                                int lastIndexOf = fileName.lastIndexOf(".");
                                if (lastIndexOf != -1) {
                                    intent.putExtra("suffix", fileName.substring(lastIndexOf + 1));
                                }
                                intent.putExtra("uriString", fileName);
                                // The viewer is started for a result with request code 100.
                                activity.startActivityForResult(intent, 100);
                            }
                        });
                    } else {
                        galleryImage.setOnClickListener(null);
                    }
                    // The row's id and position (startTime and endTime) go to sendPhoto with the
                    // retried photo.
                    final ChatMessage retryItem = item;
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // decodeFile returns null when the file cannot be decoded, and that
                            // null is passed on to sendPhoto.
                            Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
                            ((ChatActivity) activity).sendPhoto(fileName, bitmap, chatType, userRemark,
                                    new Pair<>(retryItem.getStartTime(), retryItem.getEndTime()));
                        }
                    });
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ChatActivity) activity).deleteChatItem(creatAt);
                        }
                    });
                } else {
                    // Non-zero modes hide the Glide image and size text and show one thumbnail
                    // instead.
                    ImageView galleryImage2 = (ImageView) ViewHolderUtil.findCachedView(view, R.id.gallery2);
                    Bitmap profileBitmap = session.getProfileBitmap(nickName, true);
                    senderAvatar.setImageBitmap(profileBitmap);
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    galleryImage.setVisibility(View.GONE);
                    gallerySizeText.setVisibility(View.GONE);
                    // The session cache is tried first, then a thumbnail made from the file; if
                    // that throws, the default image is shown.
                    Bitmap cachedImage = session.getCachedImage(fileName, false);
                    if (cachedImage == null) {
                        try {
                            galleryImage2.setImageBitmap(MediaUtil.createThumbnail(fileName));
                        } catch (Exception e) {
                            galleryImage2.setImageResource(R.drawable.chat_default_image);
                        }
                    } else {
                        galleryImage2.setImageBitmap(cachedImage);
                    }
                }
            } else if (cellType == 10) {
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile2);
                ImageView receivedImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_gallery);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_receiver_name_and_date2);
                TextView sizeText = (TextView) ViewHolderUtil.findCachedView(view, R.id.receive_gallery_size);
                if (this.viewMode == 0) {
                    String header = formatTime(account) + " | " + userRemark;
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    DrawableRequestBuilder builder = imageLoader.load(fileName);
                    builder.override(1280, 720).into(receivedImage);
                    nameDateText.setText(header);
                    sizeText.setText(wtime / 1024L + " KB");
                    if (status == 1) {
                        receivedImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String sendTime = account.substring(0, 11) + formatTime(account);
                                Intent intent = new Intent(activity, ChatImageActivity.class);
                                intent.putExtra("fileSize", wtime);
                                intent.putExtra("userName", userRemark);
                                intent.putExtra("sendTime", sendTime);
                                if (channel != null) {
                                    intent.putExtra("channelID", channel.getChannelId());
                                } else if (chatRoom != null) {
                                    intent.putExtra("chatRoomID", chatRoom.getChatRoomId());
                                }
                                intent.putExtra("position", creatAt);
                                int lastIndexOf = fileName.lastIndexOf(".");
                                if (lastIndexOf != -1) {
                                    intent.putExtra("suffix", fileName.substring(lastIndexOf + 1));
                                }
                                intent.putExtra("uriString", fileName);
                                activity.startActivityForResult(intent, 100);
                            }
                        });
                    } else {
                        receivedImage.setOnClickListener(null);
                    }
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfile user = (UserProfile) session.getUserMap().get(nickName);
                            new FriendDialog(context, user, FriendDialog.Origin.FromChat, channel, false, null).show();
                        }
                    });
                } else {
                    ImageView receivedImage2 = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_gallery2);
                    profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                    nameDateText.setTextColor(Color.parseColor("#EFEFEF"));
                    nameDateText.setText(userRemark);
                    sizeText.setVisibility(View.GONE);
                    receivedImage.setVisibility(View.GONE);
                    Bitmap cachedImage = session.getCachedImage(fileName, false);
                    if (cachedImage == null) {
                        try {
                            receivedImage2.setImageBitmap(MediaUtil.createThumbnail(fileName));
                        } catch (Exception e) {
                            receivedImage2.setImageResource(R.drawable.chat_default_image);
                        }
                    } else {
                        receivedImage2.setImageBitmap(cachedImage);
                    }
                }
            } else if (cellType == 11) {
                TextView titleText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_title);
                final TextView contentText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_content);
                titleText.setText(String.format("%s\n%s",
                        this.context.getString(R.string.BuddyReqeustMessage1),
                        this.context.getString(R.string.BuddyReqeustMessage2)));
                contentText.setPaintFlags(contentText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                contentText.setText(this.context.getString(R.string.BuddyReqeustMessage3));
                contentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        friendManager.getGroup().addBuddyWithName(nickName, userRemark);
                        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? context.getColor(R.color.disable_color)
                                : context.getResources().getColor(R.color.disable_color);
                        contentText.setTextColor(color);
                        contentText.setEnabled(false);
                    }
                });
            } else if (cellType == 15) {
                final CustomProgress progress = (CustomProgress) ViewHolderUtil.findCachedView(view, R.id.customProgress);
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_sender_profile);
                final ImageView actionImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.image);
                final ImageView cancelImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.image2);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                TextView fileNameText = (TextView) ViewHolderUtil.findCachedView(view, R.id.fila_name);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.message);
                String header = formatTime(account) + " | " + userRemark;
                profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                // transferChannelId is 0 when no upload is registered for this message; it is only
                // handed on to the cancel listeners.
                final FileTransfer transfer = (FileTransfer) session.getUploadTransfers().get(creatAt);
                int transferChannelId = transfer == null ? 0 : transfer.getChannelId();
                // A live entry in the session's state map wins over the state stored in the row.
                // Example: no entry and a stored flag of 30 binds the row as done.
                int state = session.getTransferStates().get(Long.valueOf(creatAt)) != null
                        ? ((Integer) session.getTransferStates().get(Long.valueOf(creatAt))).intValue() : notiType;
                long uploadedSize;
                try {
                    // Bytes sent so far come from the session map keyed by message id; a missing
                    // entry or a bad value counts as 0.
                    uploadedSize = session.getUploadedSizes().get(Long.valueOf(creatAt)) != null
                            ? ((Long) session.getUploadedSizes().get(Long.valueOf(creatAt))).longValue() : 0L;
                } catch (Exception e) {
                    e.getStackTrace();
                    DLog.log(logTag, "byteCalculation Exception : " + e.getMessage());
                    uploadedSize = 0L;
                }
                String uploadedText = formatSize(uploadedSize);
                String totalText = formatSize(wtime);
                // State 0: action and cancel both show and the size is the total. The action asks
                // whether to retry the upload.
                if (state == 0) {
                    actionImage.setVisibility(View.VISIBLE);
                    cancelImage.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    actionImage.setImageResource(2131231777);
                    messageText.setText(totalText);
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap inside 600 ms of the last throttled button call on any row is
                            // ignored.
                            if (!isClickAllowed()) {
                                return;
                            }
                            ((RootActivity) context).showConfirmDialog(context.getString(R.string.RetryUpload), "",
                                    context.getString(R.string.Retry), context.getString(R.string.Cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                            // The upload path is the stored directory plus the
                                            // file name. Example: "/dir" and "a.txt" give
                                            // "/dir/a.txt".
                                            String filePath = imageUrl + File.separator + thumbFile;
                                            if (!filePath.equals("")) {
                                                cancelImage.setVisibility(View.GONE);
                                                actionImage.setVisibility(View.VISIBLE);
                                                actionImage.setImageResource(2131231380);
                                                progress.setVisibility(View.INVISIBLE);
                                                // State 9 is written and the list notified first, so
                                                // the row redraws as uploading before the service
                                                // reports progress.
                                                session.getTransferStates().put(creatAt, 9);
                                                notifyDataSetChanged();
                                                Intent intent = new Intent(context, PTTService.class);
                                                intent.setAction("action.file.upload");
                                                intent.putExtra("FilePath", filePath);
                                                intent.putExtra("FileSize", wtime);
                                                if (channel != null) {
                                                    intent.putExtra("ChannelID", channel.getChannelId());
                                                }
                                                intent.putExtra("MessageID", creatAt);
                                                // On Android O and later the service is started in
                                                // the foreground and the session records that start;
                                                // earlier releases use startService.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    context.startForegroundService(intent);
                                                    session.setForegroundServiceStarted(true);
                                                } else {
                                                    context.startService(intent);
                                                }
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                        }
                                    });
                        }
                    });
                    // Both a touch and a click listener cancel. The touch listener acts on
                    // ACTION_DOWN, and because each isClickAllowed call moves the shared
                    // timestamp, the up event and a click that follow within 600 ms are refused.
                    cancelImage.setOnTouchListener(new UploadCancelTouchListener(creatAt, transferChannelId, position));
                    cancelImage.setOnClickListener(new UploadCancelClickListener(creatAt, transferChannelId, position));
                } else if (state == 9 || state == 10 || state == 19) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(2131231380);
                    cancelImage.setVisibility(View.GONE);
                    progress.setVisibility(View.INVISIBLE);
                    messageText.setText(this.context.getResources().getString(R.string.Uploading) + " : "
                            + uploadedText + "/" + totalText);
                    long percent;
                    // The percentage is only computed for a positive size. Example: 512000 of
                    // 2048000 bytes gives 25.
                    if (wtime > 0L) {
                        try {
                            percent = uploadedSize * 100L / wtime;
                        } catch (Exception e) {
                            e.getStackTrace();
                            DLog.log(logTag, "uploadSizeString Exception : " + e.getMessage());
                            percent = 0L;
                        }
                    } else {
                        percent = 0L;
                    }
                    progress.setProgress((int) percent);
                    // The stop runs on the first allowed touch event and sets state 20 so the row
                    // redraws with retry. It returns false, so the click still arrives but is
                    // refused by the throttle when it comes within 600 ms.
                    actionImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isClickAllowed()) {
                                return false;
                            }
                            // The transfer is looked up again at touch time rather than taken from
                            // bind time, so one registered after the row was bound is still
                            // cancelled.
                            FileTransfer current = (FileTransfer) session.getUploadTransfers().get(creatAt);
                            if (current != null) {
                                current.cancel();
                            } else {
                                DLog.log(logTag, "onTouch fileChannel : " + String.valueOf(transfer));
                            }
                            session.getTransferStates().put(creatAt, 20);
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            session.getTransferStates().put(creatAt, 20);
                            notifyDataSetChanged();
                            FileTransfer current = (FileTransfer) session.getUploadTransfers().get(creatAt);
                            if (current != null) {
                                current.cancel();
                            } else {
                                DLog.log(logTag, "onClick fileChannel : " + String.valueOf(transfer));
                            }
                        }
                    });
                } else if (state == 20) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(R.drawable.refresh);
                    cancelImage.setVisibility(View.VISIBLE);
                    messageText.setText(uploadedText + "/" + totalText);
                    progress.setVisibility(View.INVISIBLE);
                    if (uploadedSize > 0L) {
                        long percent;
                        if (wtime > 0L) {
                            try {
                                percent = uploadedSize * 100L / wtime;
                            } catch (Exception e) {
                                e.getStackTrace();
                                percent = 0L;
                            }
                        } else {
                            percent = 0L;
                        }
                        progress.setProgress((int) percent);
                    }
                    // Both listeners show the same retry dialog. A quick tap opens it once,
                    // because the up event and the click land inside the 600 ms throttle after the
                    // down event.
                    actionImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isClickAllowed()) {
                                return false;
                            }
                            ((RootActivity) context).showConfirmDialog(context.getString(R.string.RetryUpload), "",
                                    context.getString(R.string.Retry), context.getString(R.string.Cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                            String filePath = imageUrl + File.separator + thumbFile;
                                            if (!filePath.equals("")) {
                                                cancelImage.setVisibility(View.GONE);
                                                actionImage.setVisibility(View.VISIBLE);
                                                actionImage.setImageResource(2131231380);
                                                progress.setVisibility(View.INVISIBLE);
                                                session.getTransferStates().put(creatAt, 9);
                                                notifyDataSetChanged();
                                                Intent intent = new Intent(context, PTTService.class);
                                                intent.setAction("action.file.upload");
                                                intent.putExtra("FilePath", filePath);
                                                intent.putExtra("FileSize", wtime);
                                                if (channel != null) {
                                                    intent.putExtra("ChannelID", channel.getChannelId());
                                                }
                                                intent.putExtra("MessageID", creatAt);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    context.startForegroundService(intent);
                                                    session.setForegroundServiceStarted(true);
                                                } else {
                                                    context.startService(intent);
                                                }
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                        }
                                    });
                            return false;
                        }
                    });
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            ((RootActivity) context).showConfirmDialog(context.getString(R.string.RetryUpload), "",
                                    context.getString(R.string.Retry), context.getString(R.string.Cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                            String filePath = imageUrl + File.separator + thumbFile;
                                            if (!filePath.equals("")) {
                                                cancelImage.setVisibility(View.GONE);
                                                actionImage.setVisibility(View.VISIBLE);
                                                actionImage.setImageResource(2131231380);
                                                progress.setVisibility(View.INVISIBLE);
                                                session.getTransferStates().put(creatAt, 9);
                                                notifyDataSetChanged();
                                                Intent intent = new Intent(context, PTTService.class);
                                                intent.setAction("action.file.upload");
                                                intent.putExtra("FilePath", filePath);
                                                intent.putExtra("FileSize", wtime);
                                                if (channel != null) {
                                                    intent.putExtra("ChannelID", channel.getChannelId());
                                                }
                                                intent.putExtra("MessageID", creatAt);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    context.startForegroundService(intent);
                                                    session.setForegroundServiceStarted(true);
                                                } else {
                                                    context.startService(intent);
                                                }
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                        }
                                    });
                        }
                    });
                    // Cancel in the stopped state uses the retry variants, which cancel, forget
                    // the state and delete the row.
                    cancelImage.setOnTouchListener(new UploadRetryCancelTouchListener(creatAt, transferChannelId, position));
                    cancelImage.setOnClickListener(new UploadRetryCancelClickListener(creatAt, transferChannelId, position));
                } else if (state == 30) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(R.drawable.icon_ok);
                    cancelImage.setVisibility(View.GONE);
                    messageText.setText(totalText);
                    progress.setVisibility(View.INVISIBLE);
                }
                nameDateText.setText(header);
                fileNameText.setText(thumbFile);
            } else if (cellType == 16) {
                final CustomProgress progress = (CustomProgress) ViewHolderUtil.findCachedView(view, R.id.customProgress);
                ImageView profileImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.img_receiver_profile2);
                final ImageView actionImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.image);
                final ImageView cancelImage = (ImageView) ViewHolderUtil.findCachedView(view, R.id.image2);
                TextView nameDateText = (TextView) ViewHolderUtil.findCachedView(view, R.id.text_sender_name_and_date);
                TextView fileNameText = (TextView) ViewHolderUtil.findCachedView(view, R.id.fila_name);
                TextView messageText = (TextView) ViewHolderUtil.findCachedView(view, R.id.message);
                String header = formatTime(account) + " | " + userRemark;
                profileImage.setImageBitmap(session.getProfileBitmap(nickName, true));
                session.getDownloadTransfers().get(priority);
                // Same precedence as uploads: a live state entry first, then the state stored in
                // the row.
                int state = session.getTransferStates().get(Long.valueOf(creatAt)) != null
                        ? ((Integer) session.getTransferStates().get(Long.valueOf(creatAt))).intValue() : notiType;
                long downloadedSize;
                try {
                    // Bytes received come from the session map keyed by message id; a missing
                    // entry or a cast failure counts as 0.
                    if (session.getDownloadedSizes().get(creatAt) != null) {
                        downloadedSize = (Long) session.getDownloadedSizes().get(creatAt);
                    } else {
                        downloadedSize = 0L;
                    }
                } catch (Exception e) {
                    downloadedSize = 0L;
                }
                String downloadedText = formatSize(downloadedSize);
                String totalText = formatSize(wtime);
                // State 0 shows the total size and an action that starts the download.
                if (state == 0) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(2131231099);
                    cancelImage.setVisibility(View.GONE);
                    messageText.setText(totalText);
                    progress.setVisibility(View.INVISIBLE);
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            cancelImage.setVisibility(View.GONE);
                            actionImage.setVisibility(View.VISIBLE);
                            actionImage.setImageResource(2131231380);
                            progress.setVisibility(View.INVISIBLE);
                            session.getTransferStates().put(creatAt, 9);
                            notifyDataSetChanged();
                            Intent intent = new Intent(context, PTTService.class);
                            intent.setAction("action.file.download");
                            intent.putExtra("FileName", thumbFile);
                            intent.putExtra("FilePath", imageUrl);
                            intent.putExtra("FileSize", wtime);
                            // The file channel id lets the service register the transfer under the
                            // key that the cancel handlers later look up.
                            intent.putExtra("FileChannelId", priority);
                            // For downloads a chat room id is also sent under the "ChannelID" key.
                            if (channel != null) {
                                intent.putExtra("ChannelID", channel.getChannelId());
                            } else if (chatRoom != null) {
                                intent.putExtra("ChannelID", chatRoom.getChatRoomId());
                            }
                            intent.putExtra("MessageID", creatAt);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                                session.setForegroundServiceStarted(true);
                            } else {
                                context.startService(intent);
                            }
                        }
                    });
                } else if (state == 9 || state == 10 || state == 19) {
                    cancelImage.setVisibility(View.GONE);
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(2131231380);
                    progress.setVisibility(View.INVISIBLE);
                    int percent;
                    if (wtime > 0L) {
                        try {
                            // Example: 300 of 1200 bytes gives 25 percent.
                            percent = (int) (downloadedSize * 100L / wtime);
                        } catch (Exception e) {
                            e.getStackTrace();
                            percent = 0;
                        }
                    } else {
                        percent = 0;
                    }
                    progress.setProgress(percent);
                    messageText.setText(this.context.getResources().getString(R.string.Downloading2)
                            + " : " + downloadedText + "/" + totalText);
                    actionImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isClickAllowed()) {
                                return false;
                            }
                            // This looks in the download transfer map, under the file channel id.
                            FileTransfer current = (FileTransfer) session.getDownloadTransfers().get(priority);
                            if (current != null) {
                                current.cancel();
                            }
                            session.getTransferStates().put(creatAt, 20);
                            notifyDataSetChanged();
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            session.getTransferStates().put(creatAt, 20);
                            FileTransfer current = (FileTransfer) session.getDownloadTransfers().get(priority);
                            if (current != null) {
                                current.cancel();
                            }
                            notifyDataSetChanged();
                        }
                    });
                } else if (state == 20) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(R.drawable.refresh);
                    cancelImage.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    if (downloadedSize > 0L) {
                        long percent;
                        if (wtime > 0L) {
                            try {
                                percent = downloadedSize * 100L / wtime;
                            } catch (Exception e) {
                                e.getStackTrace();
                                percent = 0L;
                            }
                        } else {
                            percent = 0L;
                        }
                        progress.setProgress((int) percent);
                    }
                    messageText.setText(downloadedText + "/" + totalText);
                    actionImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isClickAllowed()) {
                                return false;
                            }
                            ((RootActivity) context).showConfirmDialog(context.getString(R.string.RetryDownload), "",
                                    context.getString(R.string.Retry), context.getString(R.string.Cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                            cancelImage.setVisibility(View.GONE);
                                            actionImage.setVisibility(View.VISIBLE);
                                            actionImage.setImageResource(2131231380);
                                            progress.setVisibility(View.INVISIBLE);
                                            session.getTransferStates().put(creatAt, 9);
                                            notifyDataSetChanged();
                                            Intent intent = new Intent(context, PTTService.class);
                                            intent.setAction("action.file.download");
                                            intent.putExtra("FileName", thumbFile);
                                            intent.putExtra("FilePath", imageUrl);
                                            intent.putExtra("FileSize", wtime);
                                            intent.putExtra("FileChannelId", priority);
                                            if (channel != null) {
                                                intent.putExtra("ChannelID", channel.getChannelId());
                                            } else if (chatRoom != null) {
                                                intent.putExtra("ChannelID", chatRoom.getChatRoomId());
                                            }
                                            intent.putExtra("MessageID", creatAt);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                context.startForegroundService(intent);
                                                session.setForegroundServiceStarted(true);
                                            } else {
                                                context.startService(intent);
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                        }
                                    });
                            return false;
                        }
                    });
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            ((RootActivity) context).showConfirmDialog(context.getString(R.string.RetryDownload), "",
                                    context.getString(R.string.Retry), context.getString(R.string.Cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                            cancelImage.setVisibility(View.GONE);
                                            actionImage.setVisibility(View.VISIBLE);
                                            actionImage.setImageResource(2131231380);
                                            progress.setVisibility(View.INVISIBLE);
                                            session.getTransferStates().put(creatAt, 9);
                                            notifyDataSetChanged();
                                            Intent intent = new Intent(context, PTTService.class);
                                            intent.setAction("action.file.download");
                                            intent.putExtra("FileName", thumbFile);
                                            intent.putExtra("FilePath", imageUrl);
                                            intent.putExtra("FileSize", wtime);
                                            intent.putExtra("FileChannelId", priority);
                                            if (channel != null) {
                                                intent.putExtra("ChannelID", channel.getChannelId());
                                            } else if (chatRoom != null) {
                                                intent.putExtra("ChannelID", chatRoom.getChatRoomId());
                                            }
                                            intent.putExtra("MessageID", creatAt);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                context.startForegroundService(intent);
                                                session.setForegroundServiceStarted(true);
                                            } else {
                                                context.startService(intent);
                                            }
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View button) {
                                            ((RootActivity) context).dismissAlertDialog();
                                        }
                                    });
                        }
                    });
                    cancelImage.setOnTouchListener(new DownloadCancelTouchListener(creatAt, priority, imageUrl, thumbFile, position));
                    cancelImage.setOnClickListener(new DownloadCancelClickListener(creatAt, priority, imageUrl, thumbFile, position));
                } else if (state == 30) {
                    actionImage.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(R.drawable.icon_file);
                    cancelImage.setVisibility(View.GONE);
                    messageText.setText(totalText);
                    progress.setVisibility(View.INVISIBLE);
                    actionImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!isClickAllowed()) {
                                return false;
                            }
                            Intent intent = new Intent(context, PTTService.class);
                            intent.setAction("action.file.view");
                            intent.putExtra("FilePath", imageUrl + File.separator + thumbFile);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                                session.setForegroundServiceStarted(true);
                            } else {
                                context.startService(intent);
                            }
                            return false;
                        }
                    });
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            Intent intent = new Intent(context, PTTService.class);
                            intent.setAction("action.file.view");
                            intent.putExtra("FilePath", imageUrl + File.separator + thumbFile);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(intent);
                                session.setForegroundServiceStarted(true);
                            } else {
                                context.startService(intent);
                            }
                        }
                    });
                }
                nameDateText.setText(header);
                fileNameText.setText(thumbFile);
                // The avatar of every download row opens the profile dialog, whatever the state.
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile user = (UserProfile) session.getUserMap().get(nickName);
                        new FriendDialog(context, user, FriendDialog.Origin.FromChat, channel, false, null).show();
                    }
                });
            }
            return view;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return view;
    }

    /**
     * Reads one page of history on its own thread and stores it in pageCache under its page
     * number.
     */
    class HistoryLoader extends Thread {
        int page;

        public HistoryLoader(int page) {
            this.page = page;
        }

        @Override
        public void run() {
            try {
                // Pages are counted from the newest row, after skipping pendingCount newest rows.
                // Example: page 1 with no pending rows reads rows 50 to 99 by descending _id.
                int offset = (page * pageSize) + pendingCount;
                String query = "SELECT * " + queryFilter + " ORDER BY _id DESC LIMIT " + pageSize + " OFFSET " + offset;
                Cursor cursor = database.rawQuery4(String.format(Locale.ENGLISH, query));
                // Rows come newest first, so reading starts at the last (oldest) row and walks
                // back, leaving the page list in ascending order. An interrupt before the first
                // row skips the page.
                if (cursor != null && cursor.moveToLast() && !Thread.interrupted()) {
                    // Adapter position of the page's oldest row. Example: 120 rows, a header, page
                    // 0 and 50 rows give 121 - 0 - 50 = 71, so the page fills positions 71 to 120.
                    int pageIndex = historyCount + (dateHeader == null ? 0 : 1) - offset - cursor.getCount();

                    ArrayList page = new ArrayList();
                    // The lock is held while the page is filled and stored, so getView's cache
                    // reads and addItem wait for a complete entry.
                    synchronized (pageCache) {
                        do {
                            ChatMessage item = new ChatMessage();
                            // Columns map as follows: 0 id, 4 cell type, 5 type, 6 nickname, 7
                            // remark, 8 timestamp, 9 text, 10 path, 11 status, 12 size, 13
                            // priority, 17 location, 18 file channel id, 19 file name, 20
                            // directory, 21 stored transfer state.
                            item.setStartTime(cursor.getInt(0));
                            // Each row keeps its adapter position in endTime.
                            item.setEndTime(pageIndex++);
                            item.setCount(cursor.getInt(4));
                            item.setType(cursor.getInt(5));
                            item.setNickname(cursor.getString(6));
                            item.setRemark(cursor.getString(7));
                            item.setAvatar(cursor.getString(8));
                            item.setTitle(cursor.getString(9));
                            item.setSummary(cursor.getString(10));
                            item.setStatus(cursor.getInt(11));
                            item.setExpireTime(cursor.getLong(12));
                            item.setPriority(cursor.getInt(13));
                            item.setExtra(cursor.getString(17));
                            item.setLevel(cursor.getInt(18));
                            item.setUrl(cursor.getString(19));
                            item.setThumbnailUrl(cursor.getString(20));
                            item.setFlag(cursor.getInt(21));
                            page.add(item);
                        } while (!Thread.interrupted() && cursor.moveToPrevious());
                        pageCache.put(Integer.valueOf(this.page), page);
                        loadedCount += cursor.getCount();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception error) {
                error.getStackTrace();
            }
            // Cleared on every outcome, including an empty result or an exception, so getView may
            // start another load afterwards.
            loading = false;
        }
    }

    /**
     * Cancels the upload registered for the message, forgets its state and asks ChatActivity to
     * delete the row. It returns false so touch handling continues.
     */
    class UploadCancelTouchListener implements View.OnTouchListener {
        private final long messageId;
        private final int fileChannelId;
        private final int position;

        UploadCancelTouchListener(long messageId, int fileChannelId, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isClickAllowed()) {
                FileTransfer transfer = (FileTransfer) session.getUploadTransfers().get(messageId);
                if (transfer != null) {
                    transfer.cancel();
                }
                session.getTransferStates().remove(messageId);
                ((ChatActivity) activity).deleteChatItem(messageId);
            }
            return false;
        }
    }

    /**
     * Click form of the upload cancel, with the same steps, throttled by isClickAllowed.
     */
    class UploadCancelClickListener implements View.OnClickListener {
        private final long messageId;
        private final int fileChannelId;
        private final int position;

        UploadCancelClickListener(long messageId, int fileChannelId, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!isClickAllowed()) {
                return;
            }
            FileTransfer transfer = (FileTransfer) session.getUploadTransfers().get(messageId);
            if (transfer != null) {
                transfer.cancel();
            }
            session.getTransferStates().remove(messageId);
            ((ChatActivity) activity).deleteChatItem(messageId);
        }
    }

    /**
     * Cancel for a stopped upload (state 20), with the same steps as the plain upload cancel.
     */
    class UploadRetryCancelTouchListener implements View.OnTouchListener {
        private final long messageId;
        private final int fileChannelId;
        private final int position;

        UploadRetryCancelTouchListener(long messageId, int fileChannelId, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isClickAllowed()) {
                FileTransfer transfer = (FileTransfer) session.getUploadTransfers().get(messageId);
                if (transfer != null) {
                    transfer.cancel();
                }
                session.getTransferStates().remove(messageId);
                ((ChatActivity) activity).deleteChatItem(messageId);
            }
            return false;
        }
    }

    /**
     * Click form of the stopped-upload cancel.
     */
    class UploadRetryCancelClickListener implements View.OnClickListener {
        private final long messageId;
        private final int fileChannelId;
        private final int position;

        UploadRetryCancelClickListener(long messageId, int fileChannelId, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!isClickAllowed()) {
                return;
            }
            FileTransfer transfer = (FileTransfer) session.getUploadTransfers().get(messageId);
            if (transfer != null) {
                transfer.cancel();
            }
            session.getTransferStates().remove(messageId);
            ((ChatActivity) activity).deleteChatItem(messageId);
        }
    }

    /**
     * Cancels the download registered under the file channel id, forgets the message's state and
     * deletes the row through ChatActivity.
     */
    class DownloadCancelTouchListener implements View.OnTouchListener {
        private final long messageId;
        private final int fileChannelId;
        private final String filePath;
        private final String fileName;
        private final int position;

        DownloadCancelTouchListener(long messageId, int fileChannelId, String filePath, String fileName, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.filePath = filePath;
            this.fileName = fileName;
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isClickAllowed()) {
                FileTransfer transfer = (FileTransfer) session.getDownloadTransfers().get(fileChannelId);
                if (transfer != null) {
                    transfer.cancel();
                }
                session.getTransferStates().remove(messageId);
                ((ChatActivity) activity).deleteChatItem(messageId);
            }
            return false;
        }
    }

    /**
     * Click form of the download cancel.
     */
    class DownloadCancelClickListener implements View.OnClickListener {
        private final long messageId;
        private final int fileChannelId;
        private final String filePath;
        private final String fileName;
        private final int position;

        DownloadCancelClickListener(long messageId, int fileChannelId, String filePath, String fileName, int position) {
            this.messageId = messageId;
            this.fileChannelId = fileChannelId;
            this.filePath = filePath;
            this.fileName = fileName;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!isClickAllowed()) {
                return;
            }
            FileTransfer transfer = (FileTransfer) session.getDownloadTransfers().get(fileChannelId);
            if (transfer != null) {
                transfer.cancel();
            }
            session.getTransferStates().remove(messageId);
            ((ChatActivity) activity).deleteChatItem(messageId);
        }
    }


    /**
     * Appends a new row after all current rows. Example: with getCount 124, the row gets endTime
     * 124 and pendingCount becomes 4. No notification is sent, so the list shows the row only
     * after the caller calls notifyDataSetChanged.
     */
    public void addItem(ChatMessage item) {
        PttPreferences pref = PttPreferences.getInstance(context);

        if (pref.isShowChannelJoin() == false) {
            // With join events hidden, the same cell types the constructor filters out are dropped
            // here.
            if (item.getCount() != 0 && item.getCount() != 1 && item.getCount() != 5
                    && item.getCount() != 6 && item.getCount() != 7 && item.getCount() != 8) {
                synchronized (pageCache) {
                    item.setEndTime(getCount());
                    items.add(item);
                    pendingCount++;
                }
            }
        } else {
            synchronized (pageCache) {
                item.setEndTime(getCount());
                items.add(item);
                pendingCount++;
            }
        }
    }

    /**
     * Only click handlers and intents read the new target; queryFilter and the cached pages still
     * reflect the target given to the constructor.
     */
    public void setChannel(ProPttChannel ch) {
        this.channel = ch;
        this.chatRoom = null;
    }

    public void setChatRoom(OneToOneChat room) {
        this.chatRoom = room;
        this.channel = null;
    }

    public void setParams(Map param) {
        this.params = param;
    }

    /**
     * The position is turned into an index into pending items, so this only applies to rows added
     * through addItem; a row of history (a Retry after the room was opened again) is left as it is.
     */
    public void updateItemStatus(int i, int status) {
        synchronized (pageCache) {
            // Example: with 120 history rows and a header, i = 122 updates items[1]. An index
            // outside items is ignored.
            int index = i - historyCount - (dateHeader == null ? 0 : 1);
            if (index >= 0 && index < items.size())
                ((ChatMessage) items.get(index)).setStatus(status);
        }
    }

    /**
     * One timestamp is shared by every throttled button in the list. Each call records its own
     * time, so calls must be spaced more than 600 ms apart to pass. Example: calls at 1000 and
     * 1400 ms give false for the second, and a third at 2100 ms passes. The first call passes
     * because lastClickTime starts at 0.
     */
    public boolean isClickAllowed() {
        long clickTime = SystemClock.uptimeMillis();
        elapsedMs = clickTime - lastClickTime;
        lastClickTime = clickTime;

        if (elapsedMs > 600) {        // If user clicks too fast, ignore the click.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Below 1000 bytes it shows whole bytes; below one million it divides by 1024, and below one
     * billion by 1024 squared. Examples: 999 gives "999B", 1536 gives "1.5KB", 1000 gives "0.97KB"
     * and 5242880 gives "5.0MB". An exception yields "0".
     */
    public String formatSize(long size) {
        try {
            String hrSize = "";
            if (size < 1000) {
                hrSize = Long.toString(size);
                hrSize = groupDigits(hrSize);
                hrSize += "B";
            } else if (size < 1000 * 1000) {
                double dsize = (double) size;
                double value = dsize / 1024;
                hrSize = Double.toString(value);
                hrSize = groupDigits(hrSize);
                hrSize += "KB";
            } else if (size < 1000 * 1000 * 1000) {
                double dsize = (double) size;
                double value = dsize / (1024 * 1024);
                hrSize = Double.toString(value);
                hrSize = groupDigits(hrSize);
                hrSize += "MB";
            } else {
                // In the GB branch the size is first divided by 1024 as a long and then by 1024
                // squared. Example: 2147483648 gives 2.0, shown as "2.0GB".
                double dsize = (double) (size / 1024);
                double value = dsize / (1024 * 1024);
                hrSize = Double.toString(value);
                hrSize = groupDigits(hrSize);
                hrSize += "GB";
            }
            return hrSize;
        } catch (Exception e) {
            e.printStackTrace();
            DLog.log(logTag, "deleteChatDatas position : " + e.getMessage());
        }
        return "0";
    }

    /**
     * Groups the whole part in threes with commas and keeps at most two decimal digits, without
     * rounding. Example: "1234567.891" becomes "1,234,567.89" and "1.5" stays "1.5". A string
     * starting with '.' is not split.
     */
    String groupDigits(String svalue) {
        int index = svalue.indexOf('.');
        String decimalNumber = "";
        if (index > 0) {
            decimalNumber = svalue.substring(0, index);
            String suffix = svalue.substring(index + 1);
            svalue = decimalNumber;
            decimalNumber = suffix;
        }

        String wsv = "";
        int count = svalue.length() - 1;
        for (int i = count; i >= 0; i--) {
            if (i != count && (count - i) % 3 == 0) {
                wsv = "," + wsv;
            }
            wsv = svalue.charAt(i) + wsv;
        }
        if (decimalNumber.length() > 0) {
            if (decimalNumber.length() < 3) {
                wsv += ("." + decimalNumber);
            } else {
                wsv += ("." + decimalNumber.substring(0, 2));
            }
        }
        return wsv;
    }

}
