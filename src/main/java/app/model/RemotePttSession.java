package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.data.PttDatabase;
import app.model2.DateFormats;
import app.model2.MessageRecord;
import app.model2.PTTRepository2;

import com.lorletra.propttsdk.utils.DLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Per-channel view over the local "ptt" message table, scoped by server address, account and
 * channel id. It keeps its own unread count and adjusts the database-wide total in
 * database.unreadCount to match.
 */
public class RemotePttSession {

    private final String logTag = this.getClass().getSimpleName();
    private String channelId;
    private String channelName;
    private String lastUserName;
    private Date   lastDate   = null;
    private Date   endDate    = null;
    // -1 until the unread count has been loaded from the database
    private int unreadCount = -1;

    private PTTRepository2 settings;
    private PttDatabase database = null;
    private ProPttClient channelStore;

    private String serverAddress = "";
    private String account = "";
    private Context context;

    public RemotePttSession(Context c, String channelId, String channelName){
        this.lastUserName = "";
        this.channelId = channelId;
        this.channelName = channelName;
        this.context = c;
        this.settings = PTTRepository2.initInstance(c);
        this.serverAddress = this.settings.getServerUrl();
        this.account = this.settings.getSessionRepository().getAccount();
        this.channelStore = ProPttClient.getInstance2(c);
        this.database = PttDatabase.getInstance(c);
    }

    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the last second of the 24 hours starting at date, e.g. 10:00 on day D gives 09:59:59
     * on day D+1. A local midnight gives 23:59:59 the same day. Returns null if the calendar
     * throws, which callers then pass to format.
     */
    private Date endOfDay(Date date) {
        Date endDate = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.SECOND, -1);
            endDate=calendar.getTime();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return endDate;
    }

    public void decrementUnread() {
        unreadCount = unreadCount - 1;
    }

    public void clearChannel(){
        try {
            String userAccount = settings.getSessionRepository().getAccount();
            // Only the channel id is matched here, so rows for this channel under any account or
            // server are removed.
            String whereClause = "KEY_CHANNEL_ID_11=" + quote(channelId);

            database.deleteMatching(whereClause);

            // Only a loaded, positive count is taken off the global total, so the -1 "not loaded"
            // marker is never subtracted.
            if (unreadCount > 0) {
                database.unreadCount -= unreadCount;
            }
            unreadCount = 0;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the channel's rows from date up to just before endOfDay(date), using UTC text
     * timestamps compared as strings.
     */
    public void deleteRecordsForDay(Date date) {
        try {
            DateFormat dateFormatGmt0 = DateFormats.getUtcFullFormat();
            Date dateEnd = endOfDay(date);
            String dateStartGMT0 = dateFormatGmt0.format(date);
            String dateEndGMT0 = dateFormatGmt0.format(dateEnd);

            // a one-to-one record names its channel in KEY_CHANNEL_ID_11 (KEY_CHANNEL_ID is 0), as addRecord stores it
            String whereClause = "KEY_CHANNEL_ID_11=" + quote(getChannelId()) + " AND KEY_DATE>=" + quote(dateStartGMT0) + " AND KEY_DATE<" + quote(dateEndGMT0);

            database.deleteMatching(whereClause);
            // The deleted rows may be read or unread, so both counts are reset to -1 to be
            // counted again.
            if(unreadCount > 0) {
                database.unreadCount = -1;
            }
            unreadCount = -1;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the distinct days that have records for this channel, in ascending order. An empty
     * table yields a single entry for the current moment.
     */
    public List getRecordDates() {
        DateFormat dateFormatGmt0 = DateFormats.getUtcFullFormat();
        DateFormat dateFormat = DateFormats.getDateFormat();
        Set<Date> dates = new HashSet<>();

        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s " +
                "WHERE %s = %s AND %s = %s AND %s =%s",
                "KEY_DATE", "ptt",
                "KEY_ACCOUNT", quote(settings.getSessionRepository().getAccount()),
                "KEY_SERVER_ADDRESS", quote(settings.getServerUrl()),
                "KEY_CHANNEL_ID_11", quote(getChannelId()));
        Cursor cursor = database.rawQuery6(sql);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                try {
                    // reduce each timestamp to its day
                    Date date = dateFormatGmt0.parse(cursor.getString(0));
                    // Formatting with the day-only pattern and parsing back drops the time of day,
                    // so the set keeps one Date per calendar day. Rows that fail to parse are
                    // skipped.
                    dates.add(dateFormat.parse(dateFormat.format(date)));
                } catch(Exception e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();

        List<Date> datesList = new ArrayList<>();
        // copy the distinct days into a sortable list
        for (Date d : dates) {
            datesList.add(d);
        }
        Collections.sort(datesList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareDates((Date) o1, (Date) o2);
            }

            private int compareDates(Date date1, Date date2) {
                // A null on either side compares as equal rather than throwing.
                if (date1 == null || date2 == null) {
                    return 0;
                }
                return date1.compareTo(date2);
            }
        });
        if(datesList.size() == 0){
            datesList.add(new Date());
        }
        return datesList;
    }

    /**
     * Returns the first column of the newest row by _id for this server and account across all
     * channels, or -1 when there are none. The value is read as an int.
     */
    public long getLatestRecordId() {
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %s AND %s = %s ORDER BY _id DESC LIMIT 1",
                "ptt",
                "KEY_SERVER_ADDRESS", quote(PTTRepository2.initInstance(context).getServerUrl()),
                "KEY_ACCOUNT", quote(PTTRepository2.initInstance(context).getSessionRepository().getAccount()));
        Cursor c = PttDatabase.getInstance(context).rawQuery6(sql);
        long recordId = -1;
        if( c.moveToFirst()) {
            recordId = c.getInt(0);
        }
        c.close();
        return recordId;
    }

    public String getLastUserName(){
        return this.lastUserName;
    }

    public Date getLastDate(){
        return this.lastDate;
    }

    public String getLastDateText(){
        String lastDateText = "";
        if (this.lastDate != null) {
            lastDateText = DateFormats.getMinuteFormat().format(this.lastDate);
        }
        return lastDateText;
    }

    /**
     * Lazily loads on first use. countRecords returns the count but does not store it, so the
     * value stays -1 until refreshUnreadCount or a setter runs.
     */
    public int getUnreadCount() {
        if( unreadCount < 0) {
            this.countRecords();
        }
        return unreadCount;
    }

    public String getChannelId(){
        return this.channelId;
    }

    public String getChannelName(){
        return this.channelName;
    }

    public void incrementUnread() {
        unreadCount = unreadCount + 1;
    }

    /**
     * Inserts a message row for the current time and, when needed, a date separator row ahead of
     * it. It then updates the unread totals and the last-sender fields.
     */
    public void addRecord(int read, String userId, String userName, String location, String mediaPath, int duration){
        Date date = new Date();
        String tmpAccount = settings.getSessionRepository().getAccount();
        String tmpServerAddress = settings.getServerUrl();
        String lastDateText = database.getLatestDateForChannelId11(this.channelId, tmpServerAddress, tmpAccount);
        int cellType = 0;
        DateFormat dateFormat = DateFormats.getDateFormat();
        Map dateMap = database.getDateMapForChannelName(this.getChannelId());
        Set<String> datesSet = dateMap.keySet();
        String currentDateText = dateFormat.format(date);

        // insert a date separator row when this is the first record of the day
        if( lastDateText == null || datesSet.contains( currentDateText) == false) {
            ContentValues dateInitialValues = new ContentValues();
            dateInitialValues.put("KEY_SERVER_ADDRESS", tmpServerAddress);
            dateInitialValues.put("KEY_ACCOUNT", tmpAccount);
            dateInitialValues.put("KEY_CHANNEL_ID", 0);
            dateInitialValues.put("KEY_CELL_TYPE", 1);
            dateInitialValues.put("KEY_READ", 1);
            dateInitialValues.put("KEY_USERID", userId);
            dateInitialValues.put("KEY_USERNAME", userName);
            dateInitialValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format( date));
            dateInitialValues.put("KEY_CHANNEL_TYPE", "1");
            dateInitialValues.put("KEY_CHANNEL_NAME", this.channelName);
            dateInitialValues.put("KEY_CHANNEL_ID_11", this.channelId);
            long id = database.insertRecord(dateInitialValues);
            // This separator record object is built but not used afterwards.
            MessageRecord record = new MessageRecord();
            record.setId(id);
            record.setCellType(1);
            record.setReadState(1);
            record.setUserId(userId);
            record.setUserName(userName);
            record.setDate(DateFormats.getUtcFullFormat().format(date));
            record.setSecondaryChannelId(this.channelId);
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("KEY_SERVER_ADDRESS", tmpServerAddress);
        initialValues.put("KEY_ACCOUNT", tmpAccount);
        initialValues.put("KEY_CHANNEL_ID", 0);
        initialValues.put("KEY_READ", read);
        initialValues.put("KEY_USERID", userId);
        initialValues.put("KEY_USERNAME", userName);
        initialValues.put("KEY_DATE", DateFormats.getUtcFullFormat().format(date));
        initialValues.put("KEY_LOCATION", location);
        initialValues.put("KEY_MEDIA_PATH", mediaPath);
        initialValues.put("KEY_DURATION", duration);
        initialValues.put("KEY_CELL_TYPE", cellType);
        initialValues.put("KEY_CHANNEL_TYPE", "1");
        initialValues.put("KEY_CHANNEL_NAME", this.channelName);
        initialValues.put("KEY_CHANNEL_ID_11", this.channelId);
        long id = database.insertRecord(initialValues);

        MessageRecord record = new MessageRecord();
        record.setId(id);
        record.setCellType(cellType);
        record.setReadState(read);
        record.setUserId(userId);
        record.setUserName(userName);
        record.setDate(DateFormats.getUtcFullFormat().format( date));
        record.setMediaPath(mediaPath);
        record.setDuration(duration);

        if( location != null) {
            record.setLocation(location);
        }

        record.setSecondaryChannelId(this.channelId);
        if( read == 0) {
            // Unloaded counts (-1) are left alone so they are reloaded from the database rather
            // than becoming 0.
            if (unreadCount >= 0) {
                incrementUnread();
            }
            if (database.unreadCount >= 0) {
                database.unreadCount++;
            }
        }
        this.lastUserName = userName;
        this.lastDate = date;
    }

    /**
     * No-op once the count is loaded. Otherwise it counts the unread rows (KEY_READ = 0) for this
     * channel. The global total is then overwritten with this channel's count.
     */
    public void refreshUnreadCount() {
        if( unreadCount >= 0) {
            return;
        }
        String sql = String.format
                (Locale.ENGLISH, "SELECT count(*) FROM %s " +
                        "WHERE  %s =%s AND %s =%s AND %s = %s AND %s = '%s'",
                        "ptt",
                        "KEY_CHANNEL_ID_11", quote(channelId),
                        "KEY_ACCOUNT", quote(settings.getSessionRepository().getAccount()),
                        "KEY_SERVER_ADDRESS", quote(settings.getServerUrl()),
                        "KEY_READ", 0
                );
        Cursor c = database.rawQuery6(sql);
        if (c.moveToFirst()) {
            unreadCount = c.getInt(0);
        }
        c.close();
        database.unreadCount = unreadCount;
    }

    public void loadLastRecord() {
        String tmpAccount = settings.getSessionRepository().getAccount();
        // Ascending order with LIMIT 1 picks the oldest message row, and cell type 0 excludes date
        // separators. The loop therefore runs at most once.
        String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT * FROM %s" +
                        " WHERE %s = %s AND %s = %s AND %s = %s AND %s = '%s' ORDER BY _id ASC LIMIT 1",
                "ptt",
                "KEY_CHANNEL_ID_11", quote(this.getChannelId()),
                "KEY_SERVER_ADDRESS", quote(settings.getServerUrl()),
                "KEY_ACCOUNT", quote(tmpAccount),
                "KEY_CELL_TYPE", 0
        );
        Cursor c = PttDatabase.getInstance(context).rawQuery6(sql);
        DateFormat fullDateFormat = DateFormats.getFullFormat();
        while (c.moveToNext()) {
            // Columns 6 and 7 are taken as user name and date by position, so this depends on the
            // table's column order.
            String userName = c.getString( 6);
            String dateText = c.getString( 7);
            try {
                // This parses with the full local format, while rows are written with the UTC
                // format. On a parse failure lastDate keeps its previous value.
                this.lastDate = fullDateFormat.parse( dateText);
            } catch( Exception e) {
                e.printStackTrace();
            }
            this.lastUserName = userName;
        }
        c.close();
        refreshUnreadCount();
    }

    /**
     * Counts all rows for this channel, read or not, including date separators.
     */
    public int countRecords() {
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s " +
                        "WHERE %s = %s AND %s = %s AND %s = %s ORDER BY KEY_DATE ASC",
                "ptt",
                "KEY_ACCOUNT", quote(settings.getSessionRepository().getAccount()),
                "KEY_SERVER_ADDRESS", quote(settings.getServerUrl()),
                "KEY_CHANNEL_ID_11", quote(channelId)
        );
        Cursor c = database.rawQuery6(sql);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * BETWEEN is inclusive of both bounds, unlike the exclusive upper bound in
     * deleteRecordsForDay. The caller owns the returned cursor and must close it.
     */
    public Cursor queryRecordsForDay(Date date) {
        DateFormat dateFormatGmt0 = DateFormats.getUtcFullFormat();
        Date dateEnd = endOfDay(date);
        String dateStartGMT0 = dateFormatGmt0.format(date);
        String dateEndGMT0 = dateFormatGmt0.format(dateEnd);
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s " +
                        "WHERE %s BETWEEN %s AND %s AND %s = %s " +
                        "AND %s =%s AND %s =%s " +
                        "ORDER BY KEY_DATE ASC",
                "ptt",
                "KEY_DATE", quote(dateStartGMT0), quote(dateEndGMT0),
                "KEY_ACCOUNT", quote(settings.getSessionRepository().getAccount()),
                "KEY_SERVER_ADDRESS", quote(settings.getServerUrl()),
                "KEY_CHANNEL_ID_11", quote(getChannelId())
        );
        Cursor c = database.rawQuery6(sql);
        return c;
    }

    /**
     * Uses bound arguments rather than quoted literals. Afterwards both counts are reset to -1 so
     * the next read reloads them.
     */
    public void markReadForDay(Date date) {
        try {
            ContentValues args = new ContentValues();
            args.put("KEY_READ", 1);
            DateFormat dateFormatUtc = DateFormats.getUtcFullFormat();
            Date dateEnd = endOfDay(date);
            String dateStartGMT0 = dateFormatUtc.format(date);
            String dateEndGMT0 = dateFormatUtc.format(dateEnd);

            String whereClause = "KEY_SERVER_ADDRESS=? AND KEY_ACCOUNT=? AND KEY_CHANNEL_ID_11=? AND KEY_DATE>=? AND KEY_DATE<?";
            String[] whereArgs = {settings.getServerUrl(), settings.getSessionRepository().getAccount(), getChannelId(), dateStartGMT0, dateEndGMT0};
            DLog.log(logTag, "whereClause : " + whereClause);
            DLog.log(logTag, "dateStartGMT0 : " + dateStartGMT0 + " dateEndGMT0 : " + dateEndGMT0);
            database.updateRows(args, whereClause, whereArgs);

            if (unreadCount > 0) {
                database.unreadCount = -1;
            }
            unreadCount = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Replaces this channel's share of the global total: the old positive count is taken out and
     * the new one added.
     */
    public void setUnreadCount(int unreadCount) {
        if( this.unreadCount > 0) {
            database.unreadCount -= this.unreadCount;
        }
        database.unreadCount += unreadCount;
        this.unreadCount = unreadCount;
    }

    public void updateField(String key, String columnName, int value) {
        try {
            database.setFieldNotifyUser(key, columnName, value, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Changing the read flag can change the unread count. It is only reloaded if it is
        // currently -1, because refreshUnreadCount returns early otherwise.
        if (columnName.equals("KEY_READ")) {
            refreshUnreadCount();
        }
    }
}
