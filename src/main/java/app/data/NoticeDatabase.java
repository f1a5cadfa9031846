/*
 * Keeps notices as JSON text rows in one encrypted table, each row tagged with server address,
 * account, notice id and read flag. Inserts, updates and deletes take values and where clauses
 * built by the caller and go straight to the writable database. The unread count is scoped to the
 * current server and account from PTTRepository2 and is counted fresh on every call. Reads go
 * through rawQuery5, which retries with a second passphrase if the first open throws.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.lorletra.propttsdk.utils.DLog;

import app.model2.PTTRepository2;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class NoticeDatabase extends SQLiteOpenHelper
{
    private static NoticeDatabase instance;

    private Context context;

    private NoticeDatabase(Context context)
    {
        // Database version 1; raising it makes onUpgrade drop every stored notice.
        super(context, "notice.db", null, 1);
        this.context = context;
    }

    public static NoticeDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NoticeDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createSql = buildCreateTableSql();
        db.execSQL(createSql);
    }

    private String buildCreateTableSql()
    {
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> fields = new ArrayList<>();
        fields.add(new Pair<String, String>("KEY_SERVER_ADDRESS",              "TEXT"));
        fields.add(new Pair<String, String>("KEY_ACCOUNT",                     "TEXT"));
        fields.add(new Pair<String, String>("KEY_NOTICE_ID",                   "INTEGER"));
        fields.add(new Pair<String, String>("KEY_READ",                        "INTEGER"));
        fields.add(new Pair<String, String>("KEY_NOTICE_JSON",                 "TEXT"));

        for (Pair<String, String> field : fields)
        {
            sb.append(field.first).append(" ").append(field.second).append(",");
        }

        // Produces CREATE TABLE notices ( _id INTEGER PRIMARY KEY AUTOINCREMENT,KEY_SERVER_ADDRESS
        // TEXT, ... ,KEY_NOTICE_JSON TEXT); with the columns in list order.
        sb = new StringBuilder("CREATE TABLE ").append("notices")
                .append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(sb.substring(0, sb.length() - 1)) // delete last ","
                .append(");");

        DLog.log("NoticeDB", "getCreateTableString : " + sb.toString());

        return sb.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL( "DROP TABLE IF EXISTS notices" );
        onCreate( db );
    }

    public void insertNotice(ContentValues values)
    {
        DLog.log("NoticeDB", "insert values : " +  values);
        // The new row id is not returned to the caller.
        getWritableDatabase("test123").insert("notices", null, values);
    }

    public void updateNotices(ContentValues values, String whereClause, String[] whereArgs)
    {
        DLog.log("NoticeDB", "update values : " +  values + " whereClause : " + whereClause);
        getWritableDatabase("test123").update("notices", values, whereClause, whereArgs);
    }

    public void deleteNotices(String whereClause, String[] whereArgs)
    {
        // As with SQLiteDatabase.delete, a null where clause removes every notice of every account
        // and server.
        getWritableDatabase("test123").delete("notices", whereClause, whereArgs);
    }

    public int getUnreadNoticeCount()
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        // The arguments follow the query's order, server address first and then account.
        String[] args = new String[]{
                String.valueOf(messenger.getServerUrl()),
                String.valueOf(messenger.getSessionRepository().getAccount())};

        int count = 0;
        Cursor cursor = rawQuery5("SELECT count(*) FROM notices WHERE KEY_SERVER_ADDRESS = ? AND KEY_ACCOUNT = ? AND KEY_READ = 0", args);
        if (cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    private Cursor rawQuery5(String sql, String[] args)
    {
        try
        {
            // If the query with the first passphrase throws, it runs once more with the second,
            // and an exception from that retry reaches the caller, which must close the returned
            // cursor.
            return getReadableDatabase("test123").rawQuery(sql, args);
        }   catch (Exception e) {
            return getReadableDatabase("").rawQuery(sql, args);
        }
    }

    public Cursor rawQuery5(String sql)
    {
        return rawQuery5(sql, null);
    }
}
