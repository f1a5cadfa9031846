/*
 * Shows the current account's server notices from a local notices table, where each row is keyed
 * by server address, account and notice id. initViews reads the language, account and server from
 * prefs. It requests notices only when the server config holds a NewNotificationCount, and shows a
 * progress dialog while waiting. On the UI thread, onNotices records every received id in
 * noticeIds, refreshes the JSON of rows it already has, and inserts new rows as unread. It then
 * calls loadNotices2, which rebuilds the list from the table and deletes rows whose ids that
 * response did not contain. Tapping a notice marks it read in memory and in the table.
 */
package com.lorletra.proptt.ui;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.NoticeAdapter;
import app.data.NoticeDatabase;
import app.model2.BillingItem;
import app.model2.ClientConfig;
import app.model2.DateFormats;
import app.model2.PTTRepository2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticesActivity extends RootActivity {
    private NoticeAdapter adapter;
    /**
     * Holds the items for the list; each NoticeAdapter is created over this same list.
     */
    private ArrayList notices = new ArrayList();
    /**
     * Ids from the most recent onNotices response, used as a set (key and value are the same id);
     * loadNotices2 keeps only table rows found here.
     */
    private SparseArray noticeIds = new SparseArray();
    private ExpandableListView noticesList;
    private JSONObject profile;
    private String language, title, content, account, serverAddress2;
    /**
     * Only ever raised, in loadNotices2, to the highest notice id kept from the table.
     */
    private int maxNoticeId = 0;
    private NoticeDatabase database;
    private Resources resources;
    private View actionBar;
    /**
     * Passed as the second argument of the notices request in initViews.
     */
    public static int noticePageSize = 20;
    /**
     * noticeId and date are overwritten on every loop pass in onNotices.
     */
    private int noticeId;
    /**
     * Formats parsed UTC dates for display in the device locale's medium date and time style.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private String date;
    private ClientConfig user;

    //region Database Utility Functions

    private void updateNoticeJson(int noticeId, String noticeJson) {
        // Replaces only the stored JSON, so refreshing a notice from the server keeps its read
        // flag; errors are printed and swallowed.
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("KEY_NOTICE_JSON", noticeJson);

            // Filters by server, account and id, the same three columns that deleteNotice and
            // markNoticeRead use.
            String whereClause = "KEY_SERVER_ADDRESS" + "=? AND " + "KEY_ACCOUNT" + "=? AND " + "KEY_NOTICE_ID" + "=?";
            String[] whereArgs = {RootActivity.prefs.getServerUrl(), account, String.valueOf(noticeId)};

            database.updateNotices(updateValues, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteNotice(int noticeId) {
        try {
            String whereClause = "KEY_SERVER_ADDRESS" + "=? AND " + "KEY_ACCOUNT" + "=? AND " + "KEY_NOTICE_ID" + "=?";
            String[] whereArgs = {RootActivity.prefs.getServerUrl(), account, String.valueOf(noticeId)};
            database.deleteNotices(whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onNotices calls this with read 0, so every newly seen notice starts unread.
     */
    private void insertNotice(int noticeId, int read, String json) {
        try {
            ContentValues values = new ContentValues();

            // serverAddress2 is copied in initViews from the same preference the update and delete
            // filters read when they are called.
            values.put("KEY_SERVER_ADDRESS", serverAddress2);
            values.put("KEY_ACCOUNT", account);
            values.put("KEY_NOTICE_ID", noticeId);
            values.put("KEY_READ", read);
            values.put("KEY_NOTICE_JSON", json);

            DLog.log(logTag, values.toString());

            database.insertNotice(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with 1 from the group click handler.
     */
    private void markNoticeRead(int noticeId, int read) {
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("KEY_READ", read);

            String whereClause = "KEY_SERVER_ADDRESS" + "=? AND " + "KEY_ACCOUNT" + "=? AND " + "KEY_NOTICE_ID" + "=?";
            String[] whereArgs = {RootActivity.prefs.getServerUrl(), account, String.valueOf(noticeId)};

            database.updateNotices(updateValues, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    private void loadNotices2() {
        if (notices != null) {
            notices.clear();
        }

        BillingItem billing;
        // sqlEscapeString quotes the values, and String.valueOf turns a null into the text "null";
        // rows come back newest id first.
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %s AND %s = %s ORDER BY %s DESC",
                "notices",
                "KEY_SERVER_ADDRESS",
                DatabaseUtils.sqlEscapeString(String.valueOf(serverAddress2)),
                "KEY_ACCOUNT",
                DatabaseUtils.sqlEscapeString(String.valueOf(account)),
                "KEY_NOTICE_ID");

        DLog.log(logTag, "loadNotices() : " + query);

        Cursor cursor = database.rawQuery5(query);
        while (cursor.moveToNext()) {
            // Columns are read by position (3 id, 4 read flag, 5 JSON), so the table's column
            // order must stay in step.
            int noticeId = cursor.getInt(3);
            // Notices the server no longer lists are removed from the local store
            if (noticeIds.get(noticeId) == null) {
                // noticeIds is cleared and refilled by every response, so a row survives only if
                // the latest response listed it; continue skips building an item for it.
                deleteNotice(noticeId);
                continue;
            }

            if (maxNoticeId < noticeId) {
                maxNoticeId = noticeId;
            }
            int read = cursor.getInt(4);
            String noticeJSON = cursor.getString(5);
            try {
                JSONObject noticeJsonObj = new JSONObject(noticeJSON);

                String title = null;
                String content = null;

                try {
                    // The local title and content are used when the notice language equals the
                    // user's language, otherwise the default ones. A missing key throws
                    // JSONException and drops only this notice. A decoding error leaves title and
                    // content null.
                    if (language.equals(noticeJsonObj.getString("Language"))) {
                        title = URLDecoder.decode(noticeJsonObj.getString("LocalTitle"), "UTF-8");
                        content = URLDecoder.decode(noticeJsonObj.getString("LocalContent"), "UTF-8");
                    } else {
                        title = URLDecoder.decode(noticeJsonObj.getString("Title"), "UTF-8");
                        content = URLDecoder.decode(noticeJsonObj.getString("Content"), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String date = noticeJsonObj.getString("UpdateDate");

                Date dateDate = null;
                try {
                    dateDate = DateFormats.getUtcDateTimeFormat().parse(date);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                String dateFormatted = dateDate != null ? dateFormat.format(dateDate) : date;

                // The group click handler later reads this item back through getCode and
                // setQuantity.
                billing = new BillingItem(noticeId, title, content, dateFormatted, read);
                notices.add(billing);

                DLog.log(logTag, "Load from noticeDB => noticeID : " + noticeId + ", read : " + read + ", title : " + title + ", content : " + content + ", date : " + dateDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        // A fresh adapter is built on every load, so the click handler's adapter field always
        // points at the current list.
        adapter = new NoticeAdapter(this, notices);
        noticesList.setAdapter(adapter);
    }

    private void initViews() {
        // Defaults to the device's language code, which loadNotices2 and onNotices compare with
        // each notice's Language field.
        language = RootActivity.prefs.getStringPref("KEY_USER_LANUAGE", Locale.getDefault().getLanguage());
        user = RootActivity.prefs.getSessionRepository();
        account = user.getUserId();
        serverAddress2 = RootActivity.prefs.getServerUrl();

        database = NoticeDatabase.getInstance(this);
        noticesList = (ExpandableListView) findViewById(R.id.notices_expandable);
        resources = getResources();
        actionBar = findViewById(R.id.notices_action_bar);
        ((TextView) actionBar.findViewById(R.id.action_bar_title)).setText(resources.getString(R.string.News));
        actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // onNotices zeroes NewNotificationCount in this object after each response.
        profile = PTTRepository2.initInstance(this).getServerConfigObject();
        try {
            // Throws when the count is missing, which skips the request
            profile.getInt("NewNotificationCount");

            // The reply arrives through onNotices, which dismisses the dialog shown next.
            RootActivity.networkManager.getNotices(0, noticePageSize);
            showProgressDialog();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        noticesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groupPosition indexes the adapter's list, the same list that loadNotices2
                // filled.
                BillingItem item = adapter.getNotice(groupPosition);

                item.setQuantity(1);

                markNoticeRead(item.getCode(), 1);

                // Returning false lets the list expand or collapse the group as usual.
                setResult(RESULT_OK);
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);

        // Must follow setContentView because initViews looks up views.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotices(final String jsonData) {
        super.onNotices(jsonData);

        // Parsing, database writes and the list rebuild all run on the UI thread, so they cannot
        // overlap with click handling.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so the set reflects only this response.
                    noticeIds.clear();
                    JSONArray noticeArray = new JSONObject(jsonData).getJSONArray("Notice");
                    for (int i = 0; i < noticeArray.length(); i++) {
                        title = null;
                        content = null;

                        JSONObject noticeObject = noticeArray.getJSONObject(i);
                        String noticeJSON = noticeObject.toString();
                        // A missing ID throws, which aborts the rest of the loop and the call to
                        // loadNotices2.
                        noticeId = noticeObject.getInt("ID");
                        noticeIds.put(noticeId, noticeId);

                        date = noticeObject.getString("UpdateDate");

                        try {
                            if (language.equals(noticeObject.getString("Language"))) {
                                title = URLDecoder.decode(noticeObject.getString("LocalTitle"), "UTF-8");
                                content = URLDecoder.decode(noticeObject.getString("LocalContent"), "UTF-8");
                            } else {
                                title = URLDecoder.decode(noticeObject.getString("Title"), "UTF-8");
                                content = URLDecoder.decode(noticeObject.getString("Content"), "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            Date dateDate = DateFormats.getUtcDateTimeFormat().parse(date);
                            date = dateFormat.format(dateDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Looks up whether this server, account and id already has a row.
                        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %s AND %s = %s AND %s = '%d'",
                                "notices",
                                "KEY_SERVER_ADDRESS",
                                DatabaseUtils.sqlEscapeString(String.valueOf(serverAddress2)),
                                "KEY_ACCOUNT",
                                DatabaseUtils.sqlEscapeString(String.valueOf(account)),
                                "KEY_NOTICE_ID",
                                noticeId);

                        Cursor cursor = database.rawQuery5(query);

                        // For a known id, only the JSON is refreshed. For a new id, the notice is
                        // inserted unread and userInfo's max id may rise: with a stored max of 40,
                        // a new id 42 makes it 42, while an existing id 45 leaves it at 40.
                        if (cursor.moveToNext()) {
                            updateNoticeJson(noticeId, noticeJSON);
                        } else {
                            insertNotice(noticeId, 0, noticeJSON);

                            if (userInfo.getMaxNoticeId() < noticeId) {
                                userInfo.setMaxNoticeId(noticeId);
                            }
                        }

                        cursor.close();
                    }

                    // Rebuilds the list only after every notice from this response has been
                    // written.
                    loadNotices2();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Runs even if parsing above failed.
                    profile.put("NewNotificationCount", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog is dismissed whether or not the response parsed.
                dismissProgressDialog();
            }
        });
    }
}
