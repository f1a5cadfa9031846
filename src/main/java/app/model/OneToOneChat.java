/*
 * Keeps one chat room in the local chat table and caches its last text, date and unread count.
 * Every row is keyed by account, server URL and the other user's id. newRow adds a date row before
 * each day's first message, and afterInsert updates the caches. Received text and photo pieces
 * become unread rows passed to the Listener and ChannelEventReporter. Outgoing photos go out in
 * headed pieces on a worker thread, with progress in KEY_PICTURESTATE. The cached unread count is
 * -1 when unknown and recounted lazily, and changes are mirrored into chatDb.unreadCount, the
 * database-wide total.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Pair;

import app.data.ChatDatabase2;
import app.model2.ChatMessage;
import app.model2.DateFormats;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

/**
 * One-to-one chat with another user, kept in the local "chat" table under KEY_CHATROOM_ID (the
 * other user's id). Messages go to that user as private messages through the client.
 */
public class OneToOneChat {

    private final String logTag = "OneToOneChat";
    private Context context;
    private PTTRepository2 settings;
    private ChatDatabase2 chatDb;
    private String userId;
    private String userName;
    private Listener listener;
    /**
     * Null means not loaded yet, so the getters read the newest row once; an empty string means
     * loaded with nothing to show.
     */
    private String lastMessage = null;
    private Date lastMessageDate = null;
    // -1 until counted from the database
    private int unreadCount = -1;
    /**
     * Sequence number of the outgoing photo, written into each piece's header so the receiver can
     * group the pieces of one photo.
     */
    private short photoSeq = 0;
    /**
     * Set by discardPending and cleared by each new sendPhoto; the send loop checks it before
     * every piece.
     */
    private boolean sendsDiscarded = false;

    public OneToOneChat(Context context, String userId, String userName) {
        this.context = context;
        this.userId = userId;
        this.userName = userName;
        this.settings = PTTRepository2.initInstance(context);
        this.chatDb = ChatDatabase2.getInstance(context);
    }

    private String account() {
        return settings.getSessionRepository().getAccount();
    }

    /**
     * Same order as the three placeholders in every room query: account, server URL, then the
     * other user's id.
     */
    private String[] roomArgs() {
        return new String[]{account(), settings.getServerUrl(), userId};
    }

    private Cursor query(String sql, String[] args) {
        // Every query goes through the readable handle; callers own and close the cursors they
        // get.
        return chatDb.getReadableDatabase("test123").rawQuery(sql, args);
    }

    /**
     * Compares calendar fields in the device's default time zone, so 23:30 and 00:10 the next day
     * count as different days.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The room is identified by the other user's id, which is why this equals getUserId.
     */
    public String getChatRoomId() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getChatRoomName() {
        return userName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Rows common to every message of this room. The first message of a day is preceded by a date
     * row (cell type 4), as in the channel chat.
     */
    private ContentValues newRow(int cellType, int readFlag, String userId, String fullName, String location, Date date) {
        // A null result or a value that cannot be parsed both lead to a date row being inserted.
        String lastDateStr = chatDb.getLastChatroomDate(this.userId, settings.getServerUrl(), account());
        Date lastDate = null;
        if (lastDateStr != null) {
            try {
                lastDate = DateFormats.getUtcFullFormat().parse(lastDateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: with a newest row at 23:50 and a message at 00:05, the days differ, so a cell
        // type 4 row goes in first and the message row follows it.
        if (lastDate == null || !isSameDay(date, lastDate)) {
            ContentValues dayValues = new ContentValues();
            dayValues.put("KEY_SERVER_ADDRESS", settings.getServerUrl());
            dayValues.put("KEY_ACCOUNT", account());
            dayValues.put("KEY_CHATROOM_ID", this.userId);
            dayValues.put("KEY_CHATROOM_NAME", this.userName);
            dayValues.put("KEY_CELL_TYPE", 4);
            dayValues.put("KEY_READ", 1);
            // Here userId is the parameter, the sender, which shadows the field; the room id
            // always comes from this.userId.
            dayValues.put("KEY_USERID", userId);
            dayValues.put("KEY_USERNAME", fullName);
            dayValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
            dayValues.put("KEY_CHANNEL_TYPE", 6);
            if (location != null)
                dayValues.put("KEY_LOCATION", location);
            chatDb.insertRow(dayValues);
        }

        // Returned without being inserted; callers add their type-specific columns and insert it
        // themselves.
        ContentValues cv = new ContentValues();
        cv.put("KEY_SERVER_ADDRESS", settings.getServerUrl());
        cv.put("KEY_ACCOUNT", account());
        cv.put("KEY_CHATROOM_ID", this.userId);
        cv.put("KEY_CHATROOM_NAME", this.userName);
        cv.put("KEY_CELL_TYPE", cellType);
        cv.put("KEY_READ", readFlag);
        cv.put("KEY_USERID", userId);
        cv.put("KEY_USERNAME", fullName);
        cv.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
        cv.put("KEY_CHANNEL_TYPE", 6);
        if (location != null)
            cv.put("KEY_LOCATION", location);
        return cv;
    }

    /**
     * Keeps the last text and date, and the unread counts, after a row is stored. Cell types 9 and
     * 10 (pictures) show the picture notices as the last text.
     */
    private void afterInsert(int cellType, int readFlag, String message, Date date) {
        // Cell types not listed, such as date rows, leave the last text and date unchanged.
        if (cellType == 2 || cellType == 3 || cellType == 12 || cellType == 13 || cellType == 14) {
            lastMessage = message;
            lastMessageDate = date;
        } else if (cellType == 9) {
            lastMessage = context.getString(R.string.StateBarNotice);
            lastMessageDate = date;
        } else if (cellType == 10) {
            lastMessage = context.getString(R.string.StateBarNotice2);
            lastMessageDate = date;
        }
        if (readFlag == 0) {
            // A count still at -1 stays unknown and is recounted on the next read, rather than
            // being increased from an unknown base.
            if (unreadCount >= 0)
                unreadCount++;
            if (chatDb.unreadCount >= 0)
                chatDb.unreadCount++;
        }
    }

    /**
     * Synchronized so two messages cannot both find no row for today and both add a date row.
     */
    public synchronized Pair addMessage(int cellType, int readFlag, String userId, String fullName, String message,
                                        String location, String imageName, int fileSize, int pictureState) {
        Date date = new Date();
        ContentValues cv = newRow(cellType, readFlag, userId, fullName, location, date);
        cv.put("KEY_MESSAGE", message);
        cv.put("KEY_IMAGE", imageName);
        cv.put("KEY_FILESIZE", fileSize);
        cv.put("KEY_PICTURESTATE", pictureState);
        cv.put("KEY_IMAGE_POSITION", 0);
        long id = chatDb.insertRow(cv);
        // Called after every insert, with the deletion setting from the preferences.
        chatDb.keepChatCount(PttPreferences.getInstance(context).getChatSelectDeletion());

        afterInsert(cellType, readFlag, message, date);
        // the screen the room is open on shows the new row, as a channel's does
        ChatMessage row = new ChatMessage();
        // When the listener is not a MessageListener, row stays a fresh ChatMessage, and its end
        // time is what the returned pair carries.
        if (listener instanceof ProPttChannel.MessageListener) {
            row.setStartTime(id);
            row.setCount(cellType);
            row.setType(readFlag);
            row.setNickname(userId);
            row.setRemark(fullName);
            row.setAvatar(DateFormats.getUtcFullFormat().format(date));
            row.setTitle(message);
            row.setSummary(imageName);
            row.setStatus(pictureState);
            row.setExpireTime(fileSize);
            row.setExtra(location);
            ((ProPttChannel.MessageListener) listener).onMessage(row);
        }
        // as for a channel's rows, the second value is the row's end time: its place on the open room's screen
        return new Pair(id, row.getEndTime());
    }

    /**
     * A plain row: empty image name, size 0 and picture state 0.
     */
    public Pair addSimpleMessage(int cellType, int readFlag, String userId, String fullName, String message, String location) {
        return addMessage(cellType, readFlag, userId, fullName, message, location, "", 0, 0);
    }

    /**
     * Unlike addMessage, the text is not stored in the row but only used for the cached last text,
     * the listener is not told, and the pair's second value is always 0.
     */
    public synchronized Pair addFileMessage(int cellType, int readFlag, String userId, String fullName, String message,
                                            String location, int fileChannelId, String fileName, String filePath, long fileSize,
                                            int fileStatus) {
        Date date = new Date();
        ContentValues cv = newRow(cellType, readFlag, userId, fullName, location, date);
        cv.put("KEY_FILESIZE", fileSize);
        cv.put("KEY_FILE_CHANNELID", fileChannelId);
        cv.put("KEY_FILE_NAME", fileName);
        cv.put("KEY_FILE_PATH", filePath);
        cv.put("KEY_FILE_STATUS", fileStatus);
        long id = chatDb.insertRow(cv);
        chatDb.keepChatCount(PttPreferences.getInstance(context).getChatSelectDeletion());

        afterInsert(cellType, readFlag, message, date);
        return new Pair(id, 0L);
    }

    /**
     * A message that arrived from the other user: stored unread (cell type 3) and passed to the
     * listener.
     */
    public void receiveMessage(String senderName, String message) {
        // a sent location is stored as its sender stores it
        String[] location = ProPttChannel.locationMessage(message);
        // a brace in the text comes doubled, as the chat screens send it
        message = message.replace("{{", "{");
        // Parsed from the raw text before unescaping: location[0] becomes the stored text and
        // location[1] KEY_LOCATION, while the listener and reporter still get the whole unescaped
        // message.
        addMessage(3, 0, userId, senderName, location != null ? location[0] : message, location != null ? location[1] : null, "", 0, 0);
        if (listener != null)
            listener.onMessageEvent(this, userId, senderName, message);
        ChannelEventReporter.getInstance(context).sendChatRoomTextMessage(this, userId, senderName, message);
    }

    /**
     * Pieces of incoming photos by sequence number, each array holding one slot per page until
     * every slot is filled.
     */
    private final java.util.Map<Integer, byte[][]> photoPieces = new java.util.HashMap<>();

    /**
     * A piece of a photo the other user sends (the 12-byte header sendPhoto writes): once all
     * its pieces are here, the photo is stored as a received picture (cell type 10) in this
     * room's picture folder and passed to the listener.
     */
    public synchronized void receivePhotoPiece(String senderName, byte[] data, int length) {
        // Pieces shorter than the header, or not starting with 1, 1, are ignored.
        if (length < 12 || data[0] != 1 || data[1] != 1)
            return;
        // Big-endian 16-bit values: bytes 2–3 are the sequence, 4–5 the 1-based page and 6–7 the
        // page count; bytes 8–11 are skipped. Example: 1,1,0,5,0,2,0,3 is page 2 of 3 of photo 5.
        int seq = (data[2] & 255) << 8 | data[3] & 255, page = (data[4] & 255) << 8 | data[5] & 255;
        int pages = (data[6] & 255) << 8 | data[7] & 255;
        if (page < 1 || page > pages)
            return;
        byte[][] pieces = photoPieces.get(seq);
        // A page count that differs from the stored array starts that sequence afresh, dropping
        // the pieces already held.
        if (pieces == null || pieces.length != pages)
            photoPieces.put(seq, pieces = new byte[pages][]);
        pieces[page - 1] = java.util.Arrays.copyOfRange(data, 12, length);
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        // Any empty slot means the photo is incomplete; the pieces stay in the map for the next
        // call.
        for (byte[] piece : pieces) {
            if (piece == null)
                return;
            photo.write(piece, 0, piece.length);
        }
        // Removed once joined, so a reused sequence number starts with empty slots.
        photoPieces.remove(seq);
        byte[] bytes = photo.toByteArray();
        String fileName = System.currentTimeMillis() + ".jpg";
        // The row keeps the picture's path and the size cachePicture returns, not the bytes, with
        // picture state 1.
        int size = settings.cachePicture(fileName, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length), false, userId);
        addMessage(10, 0, userId, senderName, "", null, settings.getPicturePath(fileName, userId), size, 1);
        if (listener != null)
            listener.onDataReceived(this, userId, senderName, bytes, bytes.length);
        ChannelEventReporter.getInstance(context).sendChatRoomImageMessage(this, userId, senderName, settings.getPicturePath(fileName, userId));
    }

    /**
     * The rooms this account has rows for, as they were stored (store(), the messages), each
     * opened unless it is there already: the chat list after signing in again.
     */
    public static void loadStored(Context context, java.util.Map<String, OneToOneChat> rooms) {
        PTTRepository2 settings = PTTRepository2.initInstance(context);
        // MAX picks one name per room when its rows carry different names; rows without a room id
        // are skipped.
        Cursor cursor = ChatDatabase2.getInstance(context).getReadableDatabase("test123").rawQuery(
                "SELECT KEY_CHATROOM_ID, MAX(KEY_CHATROOM_NAME) FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ?"
                        + " AND KEY_CHATROOM_ID IS NOT NULL GROUP BY KEY_CHATROOM_ID",
                new String[]{settings.getSessionRepository().getAccount(), settings.getServerUrl()});
        while (cursor.moveToNext()) {
            // Rooms already in the map are kept, so their listeners and cached counts survive.
            if (!rooms.containsKey(cursor.getString(0)))
                rooms.put(cursor.getString(0), new OneToOneChat(context, cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
    }

    public int sendMessage(String message) {
        DLog.log(logTag, "sendMessage to " + userId + " : " + message);
        // Returns the client's result unchanged.
        return ProPttClient.getInstance2(context).sendPrivateMessage(userId, message);
    }

    /**
     * Sends the picture as JPEG in pieces of at most 32767 bytes, each with the same 12-byte
     * header the channel photos use, as private custom messages. Picture state 0 while sending, 1
     * when done and 2 on failure or when discardPending stopped it.
     */
    public int sendPhoto(final Bitmap bitmap, final long messageId, final String localPath,
                         final ProPttChannel.PhotoSendCallback callback) {
        // A null bitmap returns -1 at once and starts no thread; otherwise 0 comes back before
        // anything is sent, and the outcome arrives only through the callback and
        // KEY_PICTURESTATE.
        if (bitmap == null)
            return -1;
        // Cleared here, so a discardPending made before this call does not stop this send.
        sendsDiscarded = false;
        new Thread(new Runnable() {
            public void run() {
                updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 0);
                if (callback != null)
                    callback.onSendStart(0);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                byte[] data = out.toByteArray();
                // read once, as photos go out together
                final int seq = ++photoSeq;
                // Example: 70000 bytes give 70000 / 32767 + 1 = 3 pages, sent as pieces of 32767,
                // 32767 and 4466 bytes.
                short pages = (short) (data.length / 32767 + 1);
                ByteBuffer bb = ByteBuffer.wrap(data);
                int remain = data.length;
                int page = 1;
                int ret = 0;
                ProPttClient client = ProPttClient.getInstance2(context);
                do {
                    // Checked before each piece, so the pieces already sent stay sent; the row is
                    // then marked failed as for a send error.
                    if (sendsDiscarded) {
                        ret = -1;
                        break;
                    }
                    int size = Math.min(remain, 32767);
                    remain -= size;
                    ByteBuffer packet = ByteBuffer.allocate(12 + size);
                    // The header as receivePhotoPiece reads it: 1, 1, then sequence, page and page
                    // count as big-endian 16-bit values, then four more bytes.
                    packet.put(new byte[]{1, 1, (byte) ((seq >> 8) & 0xFF), (byte) (seq & 0xFF)});
                    packet.put(new byte[]{(byte) ((page >> 8) & 0xFF), (byte) (page & 0xFF),
                            (byte) ((pages >> 8) & 0xFF), (byte) (pages & 0xFF)});
                    packet.put(new byte[]{0x02, 0x00, 0x00, 0x00});
                    byte[] piece = new byte[size];
                    bb.get(piece);
                    packet.put(piece);
                    page++;
                    byte[] pkt = packet.array();
                    ret = client.sendPrivateCustomMessage(userId, pkt, pkt.length);
                    // A negative result from the client ends the loop and marks the row failed.
                    if (ret < 0)
                        break;
                } while (remain > 0);

                if (ret < 0) {
                    updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 2);
                    if (callback != null)
                        callback.onSendFailed(0);
                    return;
                }
                updateChatField(Long.toString(messageId), "KEY_PICTURESTATE", 1);
                if (callback != null)
                    callback.onSendDone(0);
            }
        }).start();
        return 0;
    }

    /**
     * Photo sends still running stop before their next piece and are marked failed.
     */
    public void discardPending() {
        sendsDiscarded = true;
    }

    /**
     * Pictures left in state 0 (sending) by an interrupted send are marked failed (2).
     */
    public void resetPhotoStates() {
        // Runs on its own thread; failures are only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("KEY_PICTURESTATE", 2);
                    chatDb.getWritableDatabase("test123").update("chat", values,
                            "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ? AND KEY_PICTURESTATE = 0", roomArgs());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Records the outcome of a picture send: state 1 when error is 0, otherwise 2.
     */
    public void saveMessageRecord(long id, Bitmap bitmap, int cellType, int error) {
        // Updates the row by id, setting its cell type as well; failures are only printed.
        try {
            ContentValues values = new ContentValues();
            values.put("KEY_CELL_TYPE", cellType);
            values.put("KEY_PICTURESTATE", error == 0 ? 1 : 2);
            chatDb.getWritableDatabase("test123").update("chat", values, "_id = ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateChatField(String id, String field, int value) {
        try {
            // Stays -1 when the row is not found, so any KEY_READ write to it then clears the
            // counts.
            int before = -1;
            if (field.equals("KEY_READ")) {
                Cursor cursor = query("SELECT KEY_READ FROM chat WHERE _id = ?", new String[]{id});
                if (cursor.moveToFirst())
                    before = cursor.getInt(0);
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(field, value);
            chatDb.getWritableDatabase("test123").update("chat", values, "_id = ?", new String[]{id});
            // A changed read flag makes both counts unknown (-1), so the next getUnreadCount
            // recounts; other fields leave them alone.
            if (field.equals("KEY_READ") && before != value) {
                unreadCount = -1;
                chatDb.unreadCount = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteMessage(long id) {
        try {
            // Only the row goes; the cached unread counts and last text are left as they were.
            chatDb.getWritableDatabase("test123").delete("chat", "_id = ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of this room and the picture files they name.
     */
    public void clearHistory() {
        try {
            // KEY_IMAGE holds a file path; each file that exists is deleted before the rows naming
            // it.
            Cursor cursor = query("SELECT KEY_IMAGE FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?", roomArgs());
            while (cursor.moveToNext()) {
                String image = cursor.getString(0);
                if (image != null && !image.equals("")) {
                    File file = new File(image);
                    if (file.exists())
                        file.delete();
                }
            }
            cursor.close();
            chatDb.getWritableDatabase("test123").delete("chat",
                    "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?", roomArgs());
            // This room's share leaves the total only when both counts are known and the total is
            // large enough, so this step never takes it below zero.
            if (unreadCount > 0 && chatDb.unreadCount >= unreadCount)
                chatDb.unreadCount -= unreadCount;
            unreadCount = 0;
            // Empty rather than null, so the getters treat the room as loaded and empty without
            // querying.
            lastMessage = "";
            lastMessageDate = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A room is stored once it has a row in the chat table.
     */
    public boolean isStored() {
        // Any row counts, date rows included, so store() alone makes a room stored.
        Cursor cursor = query("SELECT count(*) FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?", roomArgs());
        int count = 0;
        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Stores the room with a date row for today, so it stays in the chat list before any message.
     */
    public void store() {
        ContentValues dayValues = new ContentValues();
        Date date = new Date();
        dayValues.put("KEY_SERVER_ADDRESS", settings.getServerUrl());
        dayValues.put("KEY_ACCOUNT", account());
        dayValues.put("KEY_CHATROOM_ID", userId);
        dayValues.put("KEY_CHATROOM_NAME", userName);
        dayValues.put("KEY_CELL_TYPE", 4);
        dayValues.put("KEY_READ", 1);
        // Each call inserts another date row; unlike newRow, KEY_USERID here is the own account,
        // not a sender.
        dayValues.put("KEY_USERID", account());
        dayValues.put("KEY_USERNAME", userName);
        dayValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
        dayValues.put("KEY_CHANNEL_TYPE", 6);
        chatDb.insertRow(dayValues);
    }

    public int getUnreadCount() {
        if (unreadCount < 0) {
            // Counts unread rows of every cell type; the result stays cached until an update sets
            // it back to -1.
            Cursor cursor = query("SELECT count(*) FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ? AND KEY_READ = 0", roomArgs());
            if (cursor.moveToFirst())
                unreadCount = cursor.getInt(0);
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Replaces this room's share of the database-wide unread total.
     */
    public void setUnreadCount(int count) {
        // Example: with 3 here, 10 in the total and a count of 0, the total becomes 7 and this
        // room 0; an unknown total (-1) stays unknown.
        if (unreadCount > 0 && chatDb.unreadCount >= unreadCount)
            chatDb.unreadCount -= unreadCount;
        if (chatDb.unreadCount >= 0)
            chatDb.unreadCount += count;
        unreadCount = count;
    }

    /**
     * cellTypeClause is appended to the WHERE clause as given, so it either starts with AND or is
     * empty.
     */
    private void markRead(String cellTypeClause) {
        ContentValues values = new ContentValues();
        values.put("KEY_READ", 1);
        chatDb.getWritableDatabase("test123").update("chat", values,
                "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?" + cellTypeClause, roomArgs());
        if (unreadCount > 0 && chatDb.unreadCount >= unreadCount)
            chatDb.unreadCount -= unreadCount;
        // Unknown rather than 0, since rows of other cell types may still be unread and are
        // recounted on the next read.
        unreadCount = -1;
    }

    /**
     * Marks the room's text messages (cell type 14 as in the channel chat) read.
     */
    public void markAsRead() {
        try {
            markRead(" AND KEY_CELL_TYPE = 14");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the room's alert rows (cell type 13) read.
     */
    public void markAsReadQuietly() {
        try {
            markRead(" AND KEY_CELL_TYPE = 13");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markAsReadAsync() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The empty clause marks every row of the room read, on a worker thread.
                    markRead("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the newest message row of the room once, for the last text and date.
     */
    private void loadLastMessage() {
        // Set before the query so an empty room is not queried again by the getters;
        // lastMessageDate then stays null.
        lastMessage = "";
        // Only message cell types count, so date rows (4) are skipped.
        Cursor cursor = query("SELECT KEY_CELL_TYPE, KEY_DATE, KEY_MESSAGE FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?"
                + " AND KEY_CELL_TYPE IN (2, 3, 9, 10, 12, 13, 14) ORDER BY _id DESC LIMIT 1", roomArgs());
        if (cursor.moveToFirst()) {
            int cellType = cursor.getInt(0);
            if (cellType == 9)
                lastMessage = context.getString(R.string.StateBarNotice);
            else if (cellType == 10)
                lastMessage = context.getString(R.string.StateBarNotice2);
            else
                lastMessage = cursor.getString(2) != null ? cursor.getString(2) : "";
            try {
                // A date that cannot be parsed leaves lastMessageDate as it was.
                lastMessageDate = DateFormats.getUtcFullFormat().parse(cursor.getString(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    public String getLastUpdateContent() {
        if (lastMessage == null)
            loadLastMessage();
        return lastMessage;
    }

    public Date getLastMessageDate() {
        // Checks lastMessage, not the date, since both are loaded together.
        if (lastMessage == null)
            loadLastMessage();
        return lastMessageDate;
    }

    public String getLastUpdateDate() {
        Date date = getLastMessageDate();
        // An empty string when the room has no message date.
        return date != null ? DateFormats.getMinuteFormat().format(date) : "";
    }

    /**
     * Picture rows (cell types 9 and 10) of the room, oldest first.
     */
    public Cursor getNoticeCursor() {
        // The caller closes the returned cursor.
        return query("SELECT * FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ? AND KEY_CELL_TYPE IN (9, 10)", roomArgs());
    }

    /**
     * The newest count messages of the room, returned oldest first.
     */
    public Cursor getRecentMessages(int count) {
        // The inner query takes the newest rows and the outer one puts them back in order; with 50
        // rows and a count of 20 it returns the 31st to the 50th.
        return query("SELECT * FROM (SELECT * FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHATROOM_ID = ?"
                + " AND KEY_CELL_TYPE IN (2, 3, 9, 10, 12, 13, 14) ORDER BY _id DESC LIMIT ?) ORDER BY _id ASC",
                new String[]{account(), settings.getServerUrl(), userId, String.valueOf(count)});
    }

    /**
     * onMessageEvent gets received text; onDataReceived gets the joined bytes of a received photo.
     */
    public interface Listener {
        void onMessageEvent(OneToOneChat from, String userID, String userName, String text);

        void onDataReceived(OneToOneChat from, String userID, String userName, byte[] data, int length);
    }
}
