package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;

import com.lorletra.propttsdk.utils.DLog;

import app.model.RemotePttSession;

import app.model2.DateFormats;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PttDatabase extends SQLiteOpenHelper {

    private static final String TAG = "PTTDB";
    // **************************************
    // Database attributes
    // **************************************
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "ptt.db";
    private static final String PASSWORD = "db-password-placeholder";
    private static final String DB_TABLE_PTT = "ptt";
    private static final String DB_COL_SERVER_ADDRESS = "KEY_SERVER_ADDRESS";
    private static final String DB_COL_ACCOUNT = "KEY_ACCOUNT";
    private static final String DB_COL_CHANNEL_ID = "KEY_CHANNEL_ID";
    private static final String DB_COL_READ = "KEY_READ";
    private static final String DB_COL_USERID = "KEY_USERID";
    private static final String DB_COL_USER_FULL_NAME = "KEY_USERNAME";
    private static final String DB_COL_DATE = "KEY_DATE";
    private static final String DB_COL_LOCATION = "KEY_LOCATION";
    private static final String DB_COL_MEDIA_PATH = "KEY_MEDIA_PATH";
    private static final String DB_COL_DURATION = "KEY_DURATION";
    private static final String DB_COL_CELL_TYPE = "KEY_CELL_TYPE";
    private static final String DB_COL_CHANNEL_TYPE = "KEY_CHANNEL_TYPE";
    private static final String DB_COL_CHANNEL_NAME = "KEY_CHANNEL_NAME";
    private static final String DB_COL_CHANNEL_ID_11 = "KEY_CHANNEL_ID_11";
    private static final String DB_COL_LOCK_INDEX = "KEY_LOCK_INDEX";
    private static PttDatabase sInstance = null;
    private Context context;
    public int unreadCount = -1;

    private PttDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    private int deleteRows(String where, String[] whereargs){

        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return database.delete(DB_TABLE_PTT, where, whereargs);
    }

    private void deleteFilesRecursively(String file) {
        File directory = new File(file);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                for (File child : directory.listFiles()) {
                    if(child.isDirectory() && child.listFiles() != null && child.listFiles().length != 0){
                        deleteFilesRecursively(child.getAbsolutePath());
                    }else{
                        child.delete();
                    }
                }
            }
        }
    }

    private String createTableSql() {
        List columns = getColumnDefinitions();
        StringBuilder builder1 = new StringBuilder();
        for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
            Pair columnData = (Pair) iterator.next();
            builder1.append((new StringBuilder()).append((String) columnData.first).append(" ").toString());
            builder1.append((new StringBuilder()).append((String) columnData.second).append(",").toString());
        }

        StringBuilder builder2 = new StringBuilder();
        builder2.append((new StringBuilder()).append("CREATE TABLE ").append(DB_TABLE_PTT).append(" (").toString());
        builder2.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        String commaSeperatedColumns = builder1.substring(0, builder1.length() - 1);
        builder2.append((new StringBuilder()).append(commaSeperatedColumns).append(");").toString());

        DLog.log(TAG,"getCreateTableString : " + builder2.toString());
        return builder2.toString();
    }


    private Date endOfDay(Date date) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.SECOND, -1);
            return c.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Singleton prevents multiple
    // instances of database opening at
    // same time.
    public static PttDatabase getInstance(Context c) {

        if (sInstance == null) {
            sInstance = new PttDatabase(c);
        }
        return sInstance;
    }

    private ContentValues singleValue(String columnName, String value) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        return values;
    }






    public  Cursor rawQuery6(String cmd)
    {
        String passwd = PASSWORD;
        net.sqlcipher.Cursor c;

        try
        {
            SQLiteDatabase database = getReadableDatabase(passwd);

            c = database.rawQuery(cmd, null);
        }
        catch(Exception e)
        {
            // retry with an empty password
            passwd = "";
            SQLiteDatabase database = getReadableDatabase(passwd);

            c = database.rawQuery(cmd, null);
            e.getStackTrace();
        }
        return c;
    }


    public void updateRows( ContentValues values , String where  , String[] whereargs)
    {
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        database.update(DB_TABLE_PTT, values, where, whereargs);
    }



    public void setFieldNotifyChannel(String _id, String fieldname, int value, ProPttChannel channel) {
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%d' WHERE _id = '%s';", DB_TABLE_PTT, fieldname, value, _id);
        if (fieldname.equals(DB_COL_READ)) {
            int nCurrent = getReadFlag(_id);
            if (nCurrent != value) {
                SQLiteDatabase database = getWritableDatabase(PASSWORD);
                database.execSQL(sql);
                if (value == 1) {
                    unreadCount--;
                    channel.decrementPttBadge();
                } else {
                    unreadCount++;
                    channel.incrementPttBadge();
                }
            }
        } else {
            SQLiteDatabase database = getWritableDatabase(PASSWORD);
            database.execSQL(sql);
        }
    }


    public void setFieldNotifyUser(String _id, String fieldname, int value, RemotePttSession user) {
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%d' WHERE _id = '%s';", DB_TABLE_PTT, fieldname, value, _id);
        if (fieldname.equals(DB_COL_READ)) {
            int nCurrent = getReadFlag(_id);
            if (nCurrent != value) {
                SQLiteDatabase database = getWritableDatabase(PASSWORD);
                database.execSQL(sql);
                if (value == 1) {
                    unreadCount--;
                    user.decrementUnread();
                } else {
                    unreadCount++;
                    user.incrementUnread();
                }
            }
        } else {
            SQLiteDatabase database = getWritableDatabase(PASSWORD);
            database.execSQL(sql);
        }
    }

    public void updateRowsWhere(ContentValues values, String where, String[] args) {
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        database.update(DB_TABLE_PTT, values, where, args);
    }

    public void resetForAccount() {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String accountId = messenger.getSessionRepository().getAccount();
        String whereClause = DB_COL_SERVER_ADDRESS + "=? AND " + DB_COL_ACCOUNT + "=?";
        deleteRows(whereClause, new String[]{messenger.getServerUrl(), accountId});
        deleteFilesRecursively(messenger.getHistoryPath());

        SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
        for (int i = 0; i < sparseChannelArray.size(); i++) {
            ProPttChannel channel = sparseChannelArray.valueAt(i);
            channel.setPttBadgeCount(0);
            channel.setPendingText("");
            channel.setLastTalkDate(null);
        }

        for (RemotePttSession user : messenger.getRemoteSessions().values()) {
            user.setUnreadCount(0);
            user.setLastUserName("");
            user.setLastDate(null);
        }
    }

    public int deleteMatching(String extraWhere) {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        if (!extraWhere.isEmpty()) {
            extraWhere = "AND " + extraWhere;
        }
        Cursor cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT _Id, KEY_MEDIA_PATH FROM %s WHERE %s ='%s' AND %s ='%s' %s", DB_TABLE_PTT,
                DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), extraWhere));
        DLog.log(TAG,"deleteWhere count : " + cursor.getCount());
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(0);
                    String media = cursor.getString(1);
                    File file = new File(media == null ? "" : media); // a day's separator row has no file
                    if (file.exists())
                        try {
                            file.delete();
                        } catch (Exception e) {}
                    DLog.log(TAG,"deleteWhere DELETE id : " + _id);
                } while (cursor.moveToNext());
            }
        }
        if (!cursor.isClosed())
            cursor.close();


        String sql = String.format("DELETE FROM %s WHERE %s ='%s' AND %s ='%s' %s", DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), extraWhere);
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        database.execSQL(sql);

        return 0;
    }

    public void deleteOnDate(Date date) {
        DateFormat dateFormat = DateFormats.getUtcFullFormat();
        Date base = PttDatabase.this.endOfDay(date);
        String beginDate = dateFormat.format(date);
        String now = dateFormat.format(base);
        int deletedCount = 0;

        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String accountId = messenger.getSessionRepository().getAccount();


        Cursor cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT _Id, KEY_MEDIA_PATH FROM %s WHERE %s BETWEEN '%s' AND '%s' AND %s = '%s'AND %s ='%s'", DB_TABLE_PTT, DB_COL_DATE, beginDate, now, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl()));

        if (cursor.moveToFirst()) {
            do {
                int _id = cursor.getInt(0);
                String media = cursor.getString(1);
                File file = new File(media == null ? "" : media); // a day's separator row has no file
                if (file.exists())
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } while (cursor.moveToNext());
        }
        cursor.close();

        String whereClause = DB_COL_SERVER_ADDRESS + "=? AND " + DB_COL_ACCOUNT + "=? AND " + DB_COL_DATE + ">=? AND " + DB_COL_DATE + "<?";
        deletedCount = deleteRows(whereClause, new String[]{messenger.getServerUrl(), accountId, beginDate, now});
        if (deletedCount > 0)
            unreadCount = -1;


        SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
        for (int i = 0; i < sparseChannelArray.size(); i++) {
            ProPttChannel channel = sparseChannelArray.valueAt(i);
            channel.loadLatestPtt();
            if (deletedCount > 0)
                channel.setPttBadgeCount(-1);
        }
        for (RemotePttSession user : messenger.getRemoteSessions().values()) {
            user.loadLastRecord();
            if (deletedCount > 0)
                user.setUnreadCount(-1);
        }

    }

    // Keeps the newest records (default 10) of cell types other than 1 and deletes everything older.
    public void deleteHistory(String period) {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        int count;
        try {
            count = Integer.valueOf(period);
        } catch (Exception e) {
            e.printStackTrace();
            count = 10;
        }

        Cursor cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT _Id, KEY_MEDIA_PATH, KEY_CELL_TYPE FROM %s WHERE %s != %d AND %s ='%s' AND %s ='%s' ORDER BY _id DESC LIMIT 1 OFFSET %d", DB_TABLE_PTT,
                DB_COL_CELL_TYPE, 1, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), count));

        int prev_id = -1;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                prev_id = cursor.getInt(0);
            }
        }
        cursor.close();

        if (prev_id > 0) {
            boolean group_check = false;
            cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT _Id, KEY_MEDIA_PATH, KEY_CELL_TYPE FROM %s WHERE _Id > %d AND %s ='%s' AND %s ='%s' ORDER BY _id DESC LIMIT 1",
                    DB_TABLE_PTT, prev_id, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl()));

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    int _id = cursor.getInt(0);
                    int type = cursor.getInt(2);
                    if (type == 1)
                        group_check = true;
                }
            }
            cursor.close();

            cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT _Id, KEY_MEDIA_PATH, KEY_CELL_TYPE FROM %s WHERE _Id <= %d AND %s ='%s' AND %s ='%s' ORDER BY _id DESC",
                    DB_TABLE_PTT, prev_id, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl()));


            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int except_id = -1;
                    do {
                        int _id = cursor.getInt(0);
                        String media = cursor.getString(1);
                        int type = cursor.getInt(2);

                        if (type == 1) {
                            // keep the newest type-1 row unless the next newer row is type 1 as well
                            if (!group_check) {
                                if (except_id < 0) {
                                    except_id = _id;
                                }
                            }

                        } else {
                            File file = new File(media == null ? "" : media); // a day's separator row has no file
                            if (file.exists())
                                try {
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            DLog.log(TAG,"deletePTTDB DELETE id : " + _id);

                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    String sql = String.format("DELETE FROM %s WHERE %s ='%s' AND %s ='%s' AND _id <= %d AND _Id != %d", DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), prev_id, except_id);
                    SQLiteDatabase database = getWritableDatabase(PASSWORD);
                    database.execSQL(sql);
                } else {
                    cursor.close();
                }

                unreadCount = -1;
                SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
                for (int i = 0; i < sparseChannelArray.size(); i++) {
                    ProPttChannel channel = sparseChannelArray.valueAt(i);

                    channel.setPttBadgeCount(-1);
                }
                for (RemotePttSession user : messenger.getRemoteSessions().values()) {
                    user.setUnreadCount(-1);
                }
            }
        }
        if (!cursor.isClosed())
            cursor.close();
    }

    public int getUnreadCount() {
        if (unreadCount >= 0)
            return unreadCount;

        int countRow = 0;

        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        Cursor cursor = rawQuery6(String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE %s ='%s' AND %s = '%s' AND %s = '%s'",
                DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), DB_COL_READ, 0));
        if (cursor.moveToFirst()) {
            countRow = cursor.getInt(0);
        }
        cursor.close();
        unreadCount = countRow;
        return unreadCount;
    }

    public List getRecordDates() {
        List arrayList;
        Set dateSet;
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        java.text.DateFormat createFormat = DateFormats.getUtcFullFormat();
        DateFormat dateFormat = DateFormats.getDateFormat();
        dateSet = new HashSet();
        String query = String.format(Locale.ENGLISH, "SELECT %s,%s,%s FROM %s WHERE %s = '%s' AND %s = '%s'", DB_COL_DATE, DB_COL_CHANNEL_ID, DB_COL_CHANNEL_ID_11, DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl());
        SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
        Map<String, RemotePttSession> mapOfRemotePttUsers = messenger.getRemoteSessions();
        Cursor cursor = rawQuery6(query);
        if (cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                try {
                    ProPttChannel channel = sparseChannelArray.get(cursor.getInt(1));
                    if (channel != null) {
                        channel.loadLatestPtt();
                    }

                    RemotePttSession user = mapOfRemotePttUsers.get(cursor.getString(2));
                    if (user != null) {
                        user.loadLastRecord();
                    }

                    Date parsedDate = dateFormat.parse(dateFormat.format(createFormat.parse(cursor.getString(0))));
                    dateSet.add(parsedDate);
                } catch (Exception e) {

                }
                cursor.moveToNext();
            }

        }
        cursor.close();
        arrayList = new ArrayList();
        Iterator iterator = dateSet.iterator();

        while (iterator.hasNext()) {
            arrayList.add((Date) iterator.next());
        }

        Collections.sort(arrayList, new Comparator() {
            public int compareDates(Date firstDate, Date secondDate) {
                if (firstDate == null || secondDate == null)
                    return 0;
                return firstDate.compareTo(secondDate);
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return this.compareDates((Date) obj1, (Date) obj2);
            }
        });

        if (arrayList.size() == 0) {
            arrayList.add(new Date());
        }
        return arrayList;
    }

    public Map getDateMapForChannel(int channelId) {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);


        Map mapOfDates = new HashMap();
        java.text.DateFormat createFormat = DateFormats.getUtcFullFormat();
        DateFormat dateFormat = DateFormats.getDateFormat();
        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%d' AND %s = '%s' ORDER BY " + DB_COL_DATE + " ASC", DB_COL_DATE, DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), DB_COL_CELL_TYPE, 1, DB_COL_CHANNEL_ID, channelId);
        Cursor cursor = rawQuery6(selectQuery);

        if (cursor.moveToFirst()) {
            do {
                try {
                    Date aDate = createFormat.parse(cursor.getString(0));
                    String formattedDate = dateFormat.format(aDate);
                    Date existsDate = (Date) mapOfDates.get(formattedDate);
                    if (existsDate == null) {
                        mapOfDates.put(formattedDate, aDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mapOfDates;
    }

    public Map getDateMapForChannelName(String channelId11) {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);


        Map mapOfDates = new HashMap();
        java.text.DateFormat createFormat = DateFormats.getUtcFullFormat();
        DateFormat dateFormat = DateFormats.getDateFormat();
        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%d' AND %s = '%s' ORDER BY " + DB_COL_DATE + " ASC", DB_COL_DATE, DB_TABLE_PTT, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl(), DB_COL_CELL_TYPE, 1,  DB_COL_CHANNEL_ID_11, channelId11);
        Cursor cursor = rawQuery6(selectQuery);
        if (cursor.moveToFirst()) {
            do {
                try {
                    Date aDate = createFormat.parse(cursor.getString(0));
                    String formattedDate = dateFormat.format(aDate);
                    Date existsDate = (Date) mapOfDates.get(formattedDate);
                    if (existsDate == null) {
                        mapOfDates.put(formattedDate, aDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mapOfDates;
    }


    public String getLatestDate(int channelId, String address, String account) {
        String retval = null;

        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%d' ORDER BY %s DESC LIMIT 1", DB_COL_DATE, DB_TABLE_PTT, DB_COL_SERVER_ADDRESS, address, DB_COL_ACCOUNT, account, DB_COL_CHANNEL_ID, channelId, DB_COL_DATE);

        Cursor c = rawQuery6(selectQuery);

        if (c.moveToFirst()) {
            retval = c.getString(0);
            c.close();
        } else {
            if (!c.isClosed())
                c.close();
        }
        return retval;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql());
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS pttdb_svraddr_accnt_chid ON " + DB_TABLE_PTT + " (" + DB_COL_ACCOUNT + ", " + DB_COL_SERVER_ADDRESS + ", " + DB_COL_CHANNEL_ID + ", " + DB_COL_CELL_TYPE + ")");
        } catch (Exception e) {
            DLog.log(TAG, "PTTDB rawQuery ========================== : " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
        DLog.log(TAG, "onUpgrade oldVersion : " + oldVersion + " newVersion : " + newVersion);
        if (oldVersion == 2 && newVersion == 3) {
            db.execSQL("ALTER TABLE " + DB_TABLE_PTT + " ADD COLUMN " + DB_COL_LOCK_INDEX + " INTEGER DEFAULT 0");
        } else if ((oldVersion == 2 || oldVersion == 3) && newVersion == 4) {
            if (oldVersion == 2) {
                db.execSQL("ALTER TABLE " + DB_TABLE_PTT + " ADD COLUMN " + DB_COL_LOCK_INDEX + " INTEGER DEFAULT 0");
            }
            try {
                db.execSQL("DROP INDEX IF EXISTS pttdb_svraddr_accnt_chid");
            } catch (Exception e) {
                DLog.log(TAG, "PTTDB rawQuery ========================== : " + e.getMessage());
            }
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS pttdb_svraddr_accnt_chid ON " + DB_TABLE_PTT + " (" + DB_COL_ACCOUNT + ", " + DB_COL_SERVER_ADDRESS + ", " + DB_COL_CHANNEL_ID + ", " + DB_COL_CELL_TYPE + ")");
            } catch (Exception e) {
                DLog.log(TAG, "PTTDB rawQuery ========================== : " + e.getMessage());
            }
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_PTT);
            onCreate(db);
            String historyPath = PTTRepository2.initInstance(context).getHistoryPath();
            deleteFilesRecursively(historyPath);
        }
    }


    public String getLatestDateForChannelId11(String channelId11, String address, String account) {
        String retval = null;
        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s' ORDER BY %s DESC LIMIT 1", DB_COL_DATE, DB_TABLE_PTT, DB_COL_SERVER_ADDRESS, address, DB_COL_ACCOUNT, account, DB_COL_CHANNEL_ID_11, channelId11, DB_COL_DATE);
        Cursor cursor = rawQuery6(selectQuery);
        if (cursor.moveToFirst()) {
            retval = cursor.getString(0);
            cursor.close();
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return retval;
    }

    public String getFirstMediaPath(String address, String account) {
        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%s' ORDER BY %s", DB_COL_MEDIA_PATH, DB_TABLE_PTT, DB_COL_SERVER_ADDRESS, address, DB_COL_ACCOUNT, account, DB_COL_CELL_TYPE, 0, DB_COL_DATE);
        Cursor cursor = rawQuery6(selectQuery);
        String retval = null;
        if (cursor.moveToFirst()) {
            retval = cursor.getString(0);
            DLog.log(TAG,"cursor.getCount moveToFirst s : " + retval);
            cursor.close();
        } else {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return retval;
    }

    public int getReadFlag(String _id) {
        int retval = -1;
        String account = PTTRepository2.initInstance(context).getSessionRepository().getAccount();
        String serverAddress = PTTRepository2.initInstance(context).getServerUrl();

        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s' AND _id = '%s'", DB_COL_READ, DB_TABLE_PTT, DB_COL_SERVER_ADDRESS, serverAddress, DB_COL_ACCOUNT, account, _id);
        Cursor c = rawQuery6(selectQuery);

        if (c.moveToFirst()) {

            retval = (c.getInt(0));
            c.close();
        } else {
            if (!c.isClosed())
                c.close();
        }

        return retval;
    }

    public List getColumnDefinitions() {
        List columns = new ArrayList();
        columns.add(new Pair(DB_COL_SERVER_ADDRESS, "TEXT"));
        columns.add(new Pair(DB_COL_ACCOUNT, "TEXT"));
        columns.add(new Pair(DB_COL_CHANNEL_ID, "INTEGER"));
        columns.add(new Pair(DB_COL_READ, "INTEGER"));
        columns.add(new Pair(DB_COL_USERID, "TEXT"));
        columns.add(new Pair(DB_COL_USER_FULL_NAME, "TEXT"));
        columns.add(new Pair(DB_COL_DATE, "TEXT"));
        columns.add(new Pair(DB_COL_LOCATION, "TEXT"));
        columns.add(new Pair(DB_COL_MEDIA_PATH, "TEXT"));
        columns.add(new Pair(DB_COL_DURATION, "INTEGER"));
        columns.add(new Pair(DB_COL_CELL_TYPE, "INTEGER"));
        columns.add(new Pair(DB_COL_CHANNEL_TYPE, "INTEGER"));
        columns.add(new Pair(DB_COL_CHANNEL_NAME, "TEXT"));
        columns.add(new Pair(DB_COL_CHANNEL_ID_11, "TEXT"));
        columns.add(new Pair(DB_COL_LOCK_INDEX, "INTEGER"));
        return columns;
    }


    public long insertRecord(ContentValues values) {
        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        return database.insert(DB_TABLE_PTT, null, values);
    }

    public Cursor getRecordsForAccount(Context context) {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String account = messenger.getSessionRepository().getAccount();
        String address = messenger.getServerUrl();

        String selectQuery = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = '%s' AND %s = '%s' AND %s = '%d' ORDER BY " + DB_COL_DATE + " ASC", DB_TABLE_PTT, DB_COL_ACCOUNT, account, DB_COL_SERVER_ADDRESS, address, DB_COL_CELL_TYPE, 0);
        return rawQuery6(selectQuery);
    }

    public Cursor getRecordsOnDate(Context context, Date date) {
        DateFormat dateFormat = DateFormats.getUtcFullFormat();
        Date base = PttDatabase.this.endOfDay(date);
        String beginDate = dateFormat.format(date);
        String endDate = dateFormat.format(base);
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String account = messenger.getSessionRepository().getAccount();
        String address = messenger.getServerUrl();
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s BETWEEN '%s' AND '%s' AND %s = '%s' AND %s ='%s'", DB_TABLE_PTT, DB_COL_DATE, beginDate, endDate, DB_COL_ACCOUNT, account, DB_COL_SERVER_ADDRESS, address);
        return rawQuery6(query);
    }

    public void markAllRead() {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%d' WHERE %s ='%s' AND %s = '%s';", DB_TABLE_PTT,
                DB_COL_READ, 1, DB_COL_ACCOUNT, messenger.getSessionRepository().getAccount(), DB_COL_SERVER_ADDRESS, messenger.getServerUrl());


        SQLiteDatabase database = getWritableDatabase(PASSWORD);
        database.execSQL(query);

        SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
        for (int i = 0; i < sparseChannelArray.size(); i++) {
            ProPttChannel channel = sparseChannelArray.valueAt(i);
            channel.setPttBadgeCount(0);
        }
        for (RemotePttSession user : messenger.getRemoteSessions().values()) {
            user.setUnreadCount(0);
        }

        unreadCount = 0;
    }

    public void deleteRecordsAndMedia(ArrayList arrayList, String whereString, String[] whereargs, String lastValue, String fileName, String duration) {
        ContentValues values = new ContentValues();
        values.put(DB_COL_CHANNEL_ID, 0);
        values.put(DB_COL_CELL_TYPE, 0);
        values.put(DB_COL_READ, 0);
        values.put(DB_COL_CHANNEL_TYPE, 0);
        values.put(DB_COL_DURATION, 0);

        updateRowsWhere(values, whereString, whereargs);

        if (deleteRows(whereString, whereargs) > 0) {
            unreadCount = -1;
            PTTRepository2 messenger = PTTRepository2.initInstance(context);
            SparseArray<ProPttChannel> sparseChannelArray = messenger.getChannels();
            for (int i = 0; i < sparseChannelArray.size(); i++) {
                ProPttChannel channel = sparseChannelArray.valueAt(i);
                channel.setPttBadgeCount(-1);
            }
            for (RemotePttSession user : messenger.getRemoteSessions().values()) {
                user.setUnreadCount(-1);
            }

            // Delete Local Files
            if (arrayList != null)
                for (int i = 0; i < arrayList.size(); i++) {
                    String filePath = arrayList.get(i).toString();
                    File fileToDelete = new File(filePath);
                    if (fileToDelete.exists())
                        fileToDelete.delete();
                }
        }
    }


    // Overwrites the column's values in older rows with underscores of the same length.
    public void maskColumnValues(String columnName, String address, String account, PTTRepository2 messenger, String lastDate) {
        String whereString = DB_COL_SERVER_ADDRESS + "=? AND " + DB_COL_ACCOUNT + "=? AND " + DB_COL_DATE + "<? AND " + columnName + "=?";
        String selectQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s'", columnName, DB_TABLE_PTT, DB_COL_SERVER_ADDRESS, address, DB_COL_ACCOUNT, account);
        Cursor c = rawQuery6(selectQuery);
        DLog.log(TAG,"cursor.getColumnCount : " + c.getColumnCount() + "cursor.getCount : " + c.getCount());
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String value = null;
                try {
                    value = c.getString(0);
                } catch (IllegalStateException e) {
                    e.getStackTrace();
                }
                DLog.log(TAG,"cursor.getString : " + i + " : " + value);

                if (value != null) {
                    int len = value.length();
                    String realValue = (new String(new char[len])).replace("\0", "_");
                    String args[] = new String[]{
                            messenger.getServerUrl(),
                            messenger.getSessionRepository().getAccount(),
                            lastDate,
                            value
                    };
                    updateRowsWhere(singleValue(columnName, realValue), whereString, args);
                }
                c.moveToNext();
            }

        }
        c.close();
    }

}
