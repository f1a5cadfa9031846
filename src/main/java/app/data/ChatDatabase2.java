/*
 * Stores chat rows for several accounts and servers in one encrypted SQLite table, and nearly
 * every query and update is scoped to the current account and server address read from
 * PTTRepository2 at call time. Writes open the database with one passphrase, while reads go
 * through rawQuery4, which retries with a second passphrase if the first open throws. The unread
 * count is cached in unreadCount: getUnreadCount fills it with a count query, updateMessageField
 * moves it by one as read flags flip, and deleteOldMessages marks it stale after removing rows.
 * Deletions can also remove the image files whose paths the rows hold.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ChatDatabase2 extends SQLiteOpenHelper
{
    private static ChatDatabase2 instance;

    private Context context;

    /**
     * -1 marks the cache stale; any value of 0 or more is returned by getUnreadCount without
     * querying.
     */
    public int unreadCount = -1;

    private ChatDatabase2(Context context)
    {
        // Database version 1; raising it makes onUpgrade drop the table and every stored message
        // with it.
        super(context, "chat.db", null, 1);
        this.context = context;
    }

    public static ChatDatabase2 getInstance(Context context)
    {

        if (instance == null)
        {
            // The first caller's context is kept and used for every later PTTRepository2 lookup;
            // contexts passed afterwards are ignored.
            instance = new ChatDatabase2(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createSql = buildCreateTableSql();

        db.execSQL(createSql);

        // The index on account, server, channel and cell type serves the scoped lookups; if
        // creating it fails the table is still kept and the error is only logged.
        try{ db.execSQL("CREATE INDEX IF NOT EXISTS chatdb_svraddr_accnt_chid ON chat (KEY_ACCOUNT, KEY_SERVER_ADDRESS, KEY_CHANNEL_ID, KEY_CELL_TYPE)");
        }catch (Exception e){
            DLog.log("CHATDB","ChatDB rawQuery ========================== : " + e.getMessage());
        }
    }

    private String buildCreateTableSql()
    {
        StringBuilder sb = new StringBuilder();

        // The order of this list is the column order of the table; an empty list would make the
        // substring below throw.
        List<Pair<String, String>> fields = new ArrayList<>();

        fields.add(new Pair<String, String>("KEY_SERVER_ADDRESS",              "TEXT"));
        fields.add(new Pair<String, String>("KEY_ACCOUNT",                     "TEXT"));
        fields.add(new Pair<String, String>("KEY_CHANNEL_ID",                  "INTEGER"));
        fields.add(new Pair<String, String>("KEY_CELL_TYPE",                   "INTEGER"));
        fields.add(new Pair<String, String>("KEY_READ",                        "INTEGER"));
        fields.add(new Pair<String, String>("KEY_USERID",                      "TEXT"));
        fields.add(new Pair<String, String>("KEY_USERNAME",                    "TEXT"));
        fields.add(new Pair<String, String>("KEY_DATE",                        "TEXT"));
        fields.add(new Pair<String, String>("KEY_MESSAGE",                     "TEXT"));
        fields.add(new Pair<String, String>("KEY_IMAGE",                       "TEXT"));
        fields.add(new Pair<String, String>("KEY_PICTURESTATE",                "INTEGER"));
        fields.add(new Pair<String, String>("KEY_FILESIZE",                    "INTEGER"));
        fields.add(new Pair<String, String>("KEY_IMAGE_POSITION",              "INTEGER"));
        fields.add(new Pair<String, String>("KEY_CHANNEL_TYPE",                "INTEGER"));

        fields.add(new Pair<String, String>("KEY_CHATROOM_ID",                 "TEXT"));
        fields.add(new Pair<String, String>("KEY_CHATROOM_NAME",               "TEXT"));
        fields.add(new Pair<String, String>("KEY_LOCATION",                    "TEXT"));

        fields.add(new Pair<String, String>("KEY_FILE_CHANNELID",              "INTEGER"));
        fields.add(new Pair<String, String>("KEY_FILE_NAME",                   "TEXT"));
        fields.add(new Pair<String, String>("KEY_FILE_PATH",                   "TEXT"));
        fields.add(new Pair<String, String>("KEY_FILE_STATUS",                 "INTEGER"));

        for (Pair<String, String> field : fields)
        {
            sb.append(field.first).append(" ").append(field.second).append(",");
        }

        // The column list is wrapped afterwards, giving CREATE TABLE chat ( _id INTEGER PRIMARY
        // KEY AUTOINCREMENT,KEY_SERVER_ADDRESS TEXT, ... ,KEY_FILE_STATUS INTEGER); where _id is
        // the row id that the other methods address.
        sb = new StringBuilder("CREATE TABLE ").append("chat")
                .append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(sb.substring(0, sb.length() - 1)) // delete last ","
                .append(");");

        DLog.log("CHATDB", "getCreateTableString : " + sb.toString());

        return sb.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards all messages instead of migrating them.
        db.execSQL( "DROP TABLE IF EXISTS chat" );
        onCreate( db );
    }

    public long insertRow(ContentValues values)
    {
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase("test123").insert("chat", null, values);
    }

    public int deleteWhere(String whereClause, boolean deleteFiles)
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        // A non-empty clause is appended after the account and server conditions with its own AND,
        // so it must not start with AND and may use no placeholders beyond these two;
        // "KEY_CHANNEL_ID = 5" becomes "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND
        // KEY_CHANNEL_ID = 5". A null clause throws.
        if (whereClause.isEmpty() == false) whereClause = "AND " + whereClause;

        String[] args = new String[]{
                String.valueOf(messenger.getSessionRepository().getAccount()),
                String.valueOf(messenger.getServerUrl())};

        if (deleteFiles)
        {
            // Image paths are read with the same condition before the delete, since they are gone
            // once the rows are.
            Cursor cursor = rawQuery4("SELECT KEY_IMAGE FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? " + whereClause, args);
            deleteImages(cursor);
        }

        int count = getWritableDatabase("test123").delete("chat", "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? " + whereClause, args);
        DLog.log("CHATDB", "deleteWhere count : " + count);
        return count;
    }

    public void deleteByFileChannel(int messageId, int fileChannel)
    {
        // Deletes only when both the row id and the file channel match; IFNULL treats a missing
        // file channel as 0, so passing 0 also matches a row whose KEY_FILE_CHANNELID is null.
        // This delete is not scoped by account or server.
        getWritableDatabase("test123").delete("chat", "_id = ? AND IFNULL(KEY_FILE_CHANNELID, 0) = CAST(? AS INTEGER)",
                new String[]{String.valueOf(messageId), String.valueOf(fileChannel)});
    }

    /**
     * Keeps the newest messages that the chat deletion setting allows ("12" to "16": 10, 20, 50,
     * 100 or 200); any other setting keeps them all.
     */
    public void keepChatCount(String chatSelectDeletion)
    {
        String chatCount;
        // A null setting throws here, before any count is chosen.
        switch (chatSelectDeletion)
        {
            case "12":
                chatCount = "10";
                break;
            case "13":
                chatCount = "20";
                break;
            case "14":
                chatCount = "50";
                break;
            case "15":
                chatCount = "100";
                break;
            case "16":
                chatCount = "200";
                break;
            default:
                return;
        }
        try
        {
            // A failure during the deletion does not propagate out of keepChatCount.
            deleteOldMessages(chatCount);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void deleteOldMessages(String count)
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String account = String.valueOf(messenger.getSessionRepository().getAccount());
        String address = String.valueOf(messenger.getServerUrl());

        // the newest message beyond the kept count; date rows (cell type 4) are not counted
        Cursor cursor = rawQuery4("SELECT _id FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CELL_TYPE != 4 ORDER BY _id DESC LIMIT 1 OFFSET ?",
                new String[]{account, address, count});
        // Example with count "10" and 25 non-date rows: OFFSET 10 skips the ten newest, so lastId
        // is the eleventh newest id, and that row and every older one are removed.
        long lastId = -1;
        if (cursor.moveToFirst())
        {
            lastId = cursor.getLong(0);
        }
        cursor.close();

        // No row beyond the kept count means nothing is deleted.
        if (lastId < 0) return;

        String[] args = new String[]{account, address, String.valueOf(lastId)};
        // Both the image lookup and the delete go by _id alone, so date rows at or below lastId
        // are removed too even though they were not counted.
        deleteImages(rawQuery4("SELECT KEY_IMAGE FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND _id <= ?", args));
        int deleted = getWritableDatabase("test123").delete("chat", "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND _id <= ?", args);
        DLog.log("CHATDB", "deleteOldMessages keep : " + count + " deleted : " + deleted);
        // Only when rows were removed is the cached unread count marked stale, since some of them
        // may have been unread.
        if (deleted > 0) unreadCount = -1;
    }

    private void deleteImages(Cursor cursor)
    {
        // The cursor is read from before its first row and always closed here; null or empty paths
        // are skipped and paths to missing files are ignored.
        while (cursor.moveToNext())
        {
            String imgUri = cursor.getString(0);
            if (imgUri != null && imgUri.equals("") == false)
            {
                try
                {
                    File file = new File(imgUri);
                    if (file.exists())
                    {
                        file.delete();
                    }
                } catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
        }
        cursor.close();
    }

    public void updateChannelField(int channelId, String field, int value)
    {
        updateChannelRows(channelId, field, value, "");
    }

    public void updateChannelFieldType13(int channelId, String field, int value)
    {
        updateChannelRows(channelId, field, value, " AND KEY_CELL_TYPE = 13");
    }

    public void updateChannelFieldType14(int channelId, String field, int value)
    {
        updateChannelRows(channelId, field, value, " AND KEY_CELL_TYPE = 14");
    }

    private void updateChannelRows(int channelId, String field, int value, String cellTypeClause)
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        ContentValues values = new ContentValues();
        values.put(field, value);

        // cellTypeClause is appended as is, so it needs its leading space and AND, as the Type13
        // and Type14 callers pass; an empty clause updates every row of the channel for the
        // current account and server.
        String whereClause = "KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHANNEL_ID = ?" + cellTypeClause;
        String[] args = new String[]{
                String.valueOf(messenger.getSessionRepository().getAccount()),
                String.valueOf(messenger.getServerUrl()),
                String.valueOf(channelId)};
        getWritableDatabase("test123").update("chat", values, whereClause, args);
    }

    public void updateMessageField(String id, String field, int value, ProPttChannel channel)
    {
        ContentValues values = new ContentValues();
        values.put(field, value);

        // For KEY_READ the row is written only when the stored flag differs, so marking a message
        // read twice changes the counts once; stored 0 and value 1 updates the row, lowers
        // unreadCount by one and decrements the channel badge. channel is used only in that case.
        if (field.equals("KEY_READ"))
        {
            int current = getReadFlag(id);
            if (current != value)
            {
                getWritableDatabase("test123").update("chat", values, "_id = ?", new String[]{id});
                // Any value other than 1 counts as unread and raises both counts.
                if (value == 1)
                {
                    unreadCount--;
                    channel.decrementChatBadge();
                } else
                {
                    unreadCount++;
                    channel.incrementChatBadge();
                }
            }
        } else
        {
            getWritableDatabase("test123").update("chat", values, "_id = ?", new String[]{id});
        }
    }

    private int getReadFlag(String id)
    {
        // -1 when no row has this id, which never equals a 0 or 1 flag.
        int read = -1;
        Cursor cursor = rawQuery4("SELECT KEY_READ FROM chat WHERE _id = ?", new String[]{id});
        if (cursor.moveToFirst())
        {
            read = cursor.getInt(0);
        }
        cursor.close();
        return read;
    }

    public String getLastChannelDate(int channelId, String address, String account)
    {
        return getLastDate("KEY_CHANNEL_ID", String.valueOf(channelId), address, account);
    }

    public String getLastChatroomDate(String chatRoomId, String address, String account)
    {
        return getLastDate("KEY_CHATROOM_ID", chatRoomId, address, account);
    }

    private String getLastDate(String idColumn, String id, String address, String account)
    {
        String date = null;
        // idColumn is spliced into the SQL and must be a column name. KEY_DATE is TEXT, so the
        // newest date comes first only when dates sort as strings in time order; returns null when
        // nothing matches.
        Cursor cursor = rawQuery4("SELECT KEY_DATE FROM chat WHERE KEY_SERVER_ADDRESS = ? AND KEY_ACCOUNT = ? AND " + idColumn + " = ? ORDER BY KEY_DATE DESC LIMIT 1",
                new String[]{String.valueOf(address), String.valueOf(account), String.valueOf(id)});
        if (cursor.moveToFirst())
        {
            date = cursor.getString(0);
        }
        cursor.close();
        return date;
    }

    public int getUnreadCount()
    {
        // The query runs only while the cache is -1; from then on the cached value is kept until
        // something resets it.
        if (unreadCount >= 0)
            return unreadCount;

        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        unreadCount = countRows("SELECT count(*) FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_READ = 0",
                new String[]{
                        String.valueOf(messenger.getSessionRepository().getAccount()),
                        String.valueOf(messenger.getServerUrl())});
        return unreadCount;
    }

    public int countUnreadType13(int channelId)
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        // Counted fresh on every call and not cached, unlike getUnreadCount.
        return countRows("SELECT count(*) FROM chat WHERE KEY_ACCOUNT = ? AND KEY_SERVER_ADDRESS = ? AND KEY_CHANNEL_ID = ? AND KEY_CELL_TYPE = 13 AND KEY_READ = 0",
                new String[]{
                        String.valueOf(messenger.getSessionRepository().getAccount()),
                        String.valueOf(messenger.getServerUrl()),
                        String.valueOf(channelId)});
    }

    public int queryCount(String sql)
    {
        // sql must be a complete query with no placeholders whose first column holds the count; 0
        // when the query yields no row.
        return countRows(sql, null);
    }

    private int countRows(String sql, String[] args)
    {
        int count = 0;
        Cursor cursor = rawQuery4(sql, args);
        if (cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Synchronized on this helper, so both overloads run one at a time. If the query with the
     * first passphrase throws, it runs once more with the second, and an exception from that retry
     * reaches the caller. The caller must close the returned cursor.
     */
    private synchronized Cursor rawQuery4(String sql, String[] args)
    {
        try{
            return getReadableDatabase("test123").rawQuery(sql, args);
        } catch (Exception e ) {
            return getReadableDatabase("").rawQuery(sql, args);
        }
    }

    public synchronized Cursor rawQuery4(String sql)
    {
        return rawQuery4(sql, null);
    }
}
