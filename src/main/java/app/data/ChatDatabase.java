/*
 * Stores chat messages in an encrypted chat11 table through one shared SQLCipher helper. Rows are
 * keyed by account, server address, room id and cell type. onCreate builds the table and a
 * composite index, and onUpgrade keeps rows only on the step from version 3 to 4. deleteWhere
 * limits every delete to the current account and server taken from PTTRepository2, and it removes
 * referenced image files before it removes the rows. Reads go through synchronized rawQuery3
 * overloads, which retry with the other key when the first open fails.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.lorletra.propttsdk.utils.DLog;

import app.model2.PTTRepository2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ChatDatabase extends SQLiteOpenHelper
{
    private static ChatDatabase instance;

    private Context context;

    private ChatDatabase(Context context)
    {
        // Version 4 is passed to the helper, so opening a file written at an older version runs
        // onUpgrade.
        super(context, "chat11.db", null, 4); //TODO : 테이블 생성시 새로운 필드 추가 시 DB 버전 추가
        this.context = context;
    }

    /**
     * Builds the shared helper lazily; the context of the first call is kept and later ones are
     * ignored.
     */
    public static ChatDatabase getInstance(Context context)
    {

        if (instance == null)
        {
            instance = new ChatDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createSql = buildCreateTableSql();

        db.execSQL(createSql);

        // The leading index columns match the account and server filter that deleteWhere uses; a
        // failure here is only logged, so the new table stays usable without the index.
        try{ db.execSQL("CREATE INDEX IF NOT EXISTS chat11db_svraddr_accnt_chid ON chat11 (KEY_ACCOUNT, KEY_SERVER_ADDRESS, KEY_CHAT_ROOM_ID, KEY_CELL_TYPE)");
        }catch (Exception e){
            DLog.log("CHAT11DB","ChatDB rawQuery ========================== : " + e.getMessage());
        }
    }

    private String buildCreateTableSql()
    {
        StringBuilder sb = new StringBuilder();

        List<Pair<String, String>> fields = new ArrayList<>();

        fields.add(new Pair<String, String>("KEY_SERVER_ADDRESS",              "TEXT"));
        fields.add(new Pair<String, String>("KEY_ACCOUNT",                     "TEXT"));
        fields.add(new Pair<String, String>("KEY_CHAT_ROOM_ID",                "TEXT"));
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

        fields.add(new Pair<String, String>("KEY_CHATROOM_NAME",               "TEXT"));
        fields.add(new Pair<String, String>("KEY_LOCATION",                     "TEXT"));

        for (Pair<String, String> field : fields)
        {
            sb.append(field.first).append(" ").append(field.second).append(",");
        }

        // Pairs are joined as "NAME TYPE," with the trailing comma cut, giving "CREATE TABLE
        // chat11 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,KEY_SERVER_ADDRESS TEXT,...,KEY_LOCATION
        // TEXT);".
        sb = new StringBuilder("CREATE TABLE ").append("chat11")
                .append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(sb.substring(0, sb.length() - 1)) // delete last ","
                .append(");");

        DLog.log("CHAT11DB", "getCreateTableString : " + sb.toString());

        return sb.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only an upgrade from 3 to 4 keeps the messages and rebuilds just the index; an upgrade
        // from 2 to 4, for example, takes the else branch and drops every row.
        if(oldVersion == 3 && newVersion == 4) {
            try{
                db.execSQL("DROP INDEX IF EXISTS chat11db_svraddr_accnt_chid");
            }catch (Exception e){
                DLog.log("CHAT11DB","Chat11DB rawQuery ========================== : " + e.getMessage());
            }

            try{ db.execSQL("CREATE INDEX IF NOT EXISTS chat11db_svraddr_accnt_chid ON chat11 (KEY_ACCOUNT, KEY_SERVER_ADDRESS, KEY_CHAT_ROOM_ID, KEY_CELL_TYPE)");
            }catch (Exception e){
                DLog.log("CHAT11DB","Chat11DB rawQuery ========================== : " + e.getMessage());
            }

        } else {
            db.execSQL( "DROP TABLE IF EXISTS chat11" );
            onCreate( db );
        }
    }

    /**
     * whereClause must not be null. An empty clause deletes every message of the current account
     * and server. Any other clause is appended as raw SQL, so "KEY_READ = 0" becomes "... AND
     * KEY_READ = 0". The method returns 0 whatever the number of rows removed.
     */
    public int deleteWhere(String whereClause)
    {
        PTTRepository2 messenger = PTTRepository2.initInstance(context);
        if (whereClause.isEmpty() == false) whereClause = "AND " + whereClause;

        // Both bind values pass through String.valueOf, so a null account or server URL is matched
        // as the text "null".
        String[] args = new String[]{
                String.valueOf(messenger.getSessionRepository().getAccount()),
                String.valueOf(messenger.getServerUrl())};

        String query = String.format(Locale.ENGLISH, "SELECT _Id, KEY_IMAGE FROM %s WHERE %s = ? AND %s = ? %s"
                , "chat11", "KEY_ACCOUNT", "KEY_SERVER_ADDRESS", whereClause);

        String imgUri;
        // Files are removed before the rows because their paths live only in KEY_IMAGE; deleting
        // the rows first would leave the image files on disk with nothing pointing at them.
        Cursor cursor = rawQuery3(query, args);
        if (cursor.getCount() > 0 && cursor.moveToFirst())
        {
            do
            {
                int n = cursor.getInt(0);
                imgUri = cursor.getString(1);
                DLog.log("CHAT11DB", "deleteWhere imgUri : " + imgUri);

                // Null or empty paths are skipped, and failed file deletes are swallowed, so one
                // bad file never stops the row delete below.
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
            } while (cursor.moveToNext());

        }
        if (cursor.isClosed() == false) cursor.close();

        // Uses the same filter and arguments as the select, so it removes the rows whose images
        // were just handled.
        query = String.format("DELETE FROM %s WHERE %s = ? AND %s = ? %s"
                , "chat11", "KEY_ACCOUNT", "KEY_SERVER_ADDRESS", whereClause);
        getWritableDatabase("test123").execSQL(query, args);

        return 0;
    }

    /**
     * Synchronized on the helper like the public overload, so reads through either method open the
     * database one at a time; the caller owns the returned cursor.
     */
    private synchronized Cursor rawQuery3(String sql, String[] args)
    {
        try{
            return getReadableDatabase("test123").rawQuery(sql, args);
        } catch (Exception e ) {
            // 암호 키로 열 수 없으면 빈 키로 다시 연다
            return getReadableDatabase("").rawQuery(sql, args);
        }
    }

    /**
     * Same retry rule without bind arguments; an exception from the second attempt propagates to
     * the caller.
     */
    public synchronized Cursor rawQuery3(String sql)
    {
        try{
            net.sqlcipher.Cursor  cursor  = getReadableDatabase("test123").rawQuery(sql, null);
            return cursor;
        } catch (Exception e ) {
            // 암호 키로 열 수 없으면 빈 키로 다시 연다
            net.sqlcipher.Cursor  cursor  = getReadableDatabase("").rawQuery(sql, null);
            e.getStackTrace();
            return cursor;
        }
    }
}
