/*
 * Keeps a single buddy table in a SQLCipher-encrypted database, with columns for the server,
 * account, user, status and group of each entry. One shared helper comes from getInstance.
 * onCreate builds the table from a column list, and onUpgrade drops the table and builds it again.
 * Writes open the database with a fixed passphrase. rawQuery2 retries a failed read with the other
 * key and returns a cursor that the caller must close.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class BuddyDatabase extends SQLiteOpenHelper
{
    private static BuddyDatabase instance;

    private Context context;

    private BuddyDatabase(Context context)
    {
        // Database file name and schema version 1; raising the version makes the next open run
        // onUpgrade, which discards every buddy row.
        super(context, "buddy.db", null, 1);
        this.context = context;
    }

    /**
     * The helper is built on the first call and reused after that, so the context of the first
     * call is kept and later ones are ignored.
     */
    public static BuddyDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BuddyDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createSql = buildCreateTableSql();
        db.execSQL(createSql);
    }

    /**
     * Each pair becomes "NAME TYPE," and the final comma is cut before wrapping, so the statement
     * ends "...,KEY_INCLUDED_GROUP_IDS TEXT);" after the autoincrement _id column.
     */
    private String buildCreateTableSql()
    {
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> fields = new ArrayList<>();
        fields.add(new Pair<String, String>("KEY_SERVER_ADDRESS",              "TEXT"));
        fields.add(new Pair<String, String>("KEY_ACCOUNT",                     "TEXT"));
        fields.add(new Pair<String, String>("KEY_USERID",                      "TEXT"));
        fields.add(new Pair<String, String>("KEY_USERNAME",                    "TEXT"));
        fields.add(new Pair<String, String>("KEY_STATUS",                      "INTEGER"));
        fields.add(new Pair<String, String>("KEY_PHOTO_CHANEGE_NUMBER",        "INTEGER"));
        fields.add(new Pair<String, String>("KEY_INCLUDED_GROUP_IDS",          "TEXT"));

        for (Pair<String, String> field : fields)
        {
            sb.append(field.first).append(" ").append(field.second).append(",");
        }

        sb = new StringBuilder("CREATE TABLE ").append("buddy")
                .append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(sb.substring(0, sb.length() - 1)) // delete last ","
                .append(");");

        DLog.log("BuddyDB", "getCreateTableString : " + sb.toString());

        return sb.toString();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every version change takes this path, so all stored buddies are lost and onCreate
        // rebuilds the table empty.
        db.execSQL( "DROP TABLE IF EXISTS buddy" );
        onCreate( db );
    }

    public void insertValues(ContentValues values)
    {
        DLog.log("BuddyDB", "insert values : " +  values);
        getWritableDatabase("test123").insert("buddy", null, values);
    }

    /**
     * Any exception from opening or querying triggers exactly one retry with the other key; if
     * that retry also fails, the exception reaches the caller.
     */
    public Cursor rawQuery2(String sql)
    {
        try
        {
            net.sqlcipher.Cursor cursor = getReadableDatabase("test123").rawQuery(sql, null);
            return cursor;
        }   catch (Exception e) {
            // 암호 키로 열 수 없으면 빈 키로 다시 연다
            net.sqlcipher.Cursor cursor = getReadableDatabase("").rawQuery(sql, null);
            e.getStackTrace();
            return cursor;
        }
    }

    public void updateValues(ContentValues values, String whereClause, String[] whereArgs)
    {
        DLog.log("BuddyDB", "update values : " +  values + " whereClause : " + whereClause + " whereArgs : " + whereArgs );
        getWritableDatabase("test123").update("buddy", values, whereClause, whereArgs);
    }

    public void updateUserField(String userId, String field, int value)
    {
        // Only the value and the user id are bound; the column name is formatted straight into the
        // SQL text, so field must be an existing column name of the buddy table.
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = ? WHERE %s = ?;", "buddy", field, "KEY_USERID");
        getWritableDatabase("test123").execSQL( sql, new Object[]{value, userId} );
    }
}
