/*
 * Exercises the app's model layer under Robolectric in three ways. One test signs the app in
 * through PTTService against a local PttServer and follows a second SDK client's actions into the
 * channel model and the chat, notice and PTT databases. Another writes a version 2 PTT database by
 * hand and checks that its row survives when the app opens it. A third checks that preferences are
 * kept per user id. Every test clears the app's static singletons first, and the session test's
 * server and client are shut down in teardown.
 */
package app.model;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.NoticesActivity;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import app.channel.PttSessionTest.Recorder;
import app.data.ChatDatabase2;
import app.data.NoticeDatabase;
import app.data.PttDatabase;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * The app's model as PTTService fills it from the SDK, and its databases and preferences. The
 * session runs against the server stand-in on the app's plain port, 8088.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Set only by the session test and left null in the others, so stopServer skips it.
     */
    private PttServer server;

    /** The app's singletons outlive a test's application: each test starts them anew. */
    @Before
    public void resetSingletons() throws Exception {
        // Clears the static instances, so that each getInstance or initInstance below builds them
        // on this test's application.
        StandIn.reset();
    }

    /**
     * Runs even when the test failed; StandIn.stop disconnects the app's client before it stops
     * the server.
     */
    @After
    public void stopServer() {
        if (server != null)
            StandIn.stop(server);
    }

    /**
     * Reads the column from the cursor's last row, or returns null when the cursor is empty, and
     * always closes the cursor; the null lets await keep polling until a row appears.
     */
    private static String text(Cursor cursor, String column) {
        try {
            return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void channelModelAndRecordsFollowTheSession() throws Exception {
        server = StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        PTTRepository2 repository = PTTRepository2.initInstance(app);
        StandIn.typedServerAddress();
        // The app key is the SHA-512 of the password, the same form signInBob passes for the
        // second account.
        repository.getSessionRepository().setUserId("alice@ptt.example");
        repository.getSessionRepository().setAppKey(Util.sha512("alice-pass"));

        // PTTService signs in with the stored account and opens the session's channels
        Robolectric.buildService(PTTService.class).create().startCommand(0, 1);
        // Polls until the repository's channel map holds id 1001, which happens only once the
        // session has opened its channels.
        ProPttChannel team = await(() -> repository.getChannels().get(1001));
        // getChannels and getChannelMap must hand back the same channel object for the id.
        assertEquals(team, repository.getChannelMap().get(1001));
        team.joinChannel();

        // the notices screen keeps the server's notices in the app's database, unread
        Robolectric.buildActivity(NoticesActivity.class).setup();
        // the reply to the screen's first request may come before the screen is in front to get it
        ProPttClient.getInstance2(app).getNotices(0, 10);
        NoticeDatabase notices = NoticeDatabase.getInstance(app);
        // The test expects the server to hold exactly one notice for this account.
        await(() -> notices.getUnreadNoticeCount() == 1);

        Recorder bobEvents = new Recorder(), bobChannelEvents = new Recorder();
        PTTClient bob = StandIn.signInBob(bobEvents);
        bob.openPTTChannel(1001, bobChannelEvents.as(PTTChannelEvent.class));
        // The second argument of onChannelOpened is the opened PTTChannel.
        PTTChannel bobTeam = (PTTChannel) bobEvents.await("onChannelOpened")[1];
        bobTeam.join();
        // The app's member map is keyed by account id, and the second client's join has to reach
        // it before the lock is tested.
        await(() -> team.getMembers().containsKey("bob@ptt.example"));

        // the talk lock and the channel's messages reach Alice's channel model
        bobTeam.lockNormalChannel();
        // getLockerName is empty while nobody holds the lock, and mapping empty to null lets await
        // poll until a name arrives; the display name is compared, not the account id.
        assertEquals("Bob", await(() -> team.getLockerName().isEmpty() ? null : team.getLockerName()));
        // The lock is also confirmed on the second client's side before it unlocks, so the unlock
        // cannot overtake the lock.
        bobChannelEvents.await("onLocked", bobTeam);
        bobTeam.unlockNormalChannel();
        await(() -> team.getLockerName().isEmpty());
        bobTeam.sendPublicMessage("on my way");
        ChatDatabase2 chat = ChatDatabase2.getInstance(app);
        // The chat table is queried only after channel 1001 is listed among the chat channels,
        // that is, after the message has been stored.
        await(() -> ProPttChannel.getChannelIdsForChat(app).contains(1001));
        // text reads the last row, so the newest message of channel 1001 is the one compared.
        assertEquals("on my way", text(chat.rawQuery4("SELECT * FROM chat WHERE KEY_CHANNEL_ID = 1001"), "KEY_MESSAGE"));

        // a private message lands in Alice's one-to-one chat with Bob
        bob.sendPrivateMessage("alice@ptt.example", "see you");
        // The one-to-one chat is keyed by the sender's account id and exists only after the
        // private message has arrived.
        OneToOneChat room = await(() -> repository.getOneToOneChats().get("bob@ptt.example"));
        // await again, because the room can exist before its message is stored.
        assertEquals("see you", await(() -> text(room.getRecentMessages(10), "KEY_MESSAGE")));

        // a PTT record is kept for the history screen's day query, unread
        team.savePttRecord(0, "bob@ptt.example", "Bob", "", "ptt1.amr", 3, 0);
        PttDatabase ptt = PttDatabase.getInstance(app);
        // getRecordsOnDate selects a whole day, so a moment one minute before now selects the day
        // of the record just saved.
        Cursor day = ptt.getRecordsOnDate(app, new Date(System.currentTimeMillis() - 60000));
        String media = null;
        // Other rows of the day may have other cell types; only rows of cell type 0, the value
        // passed to savePttRecord, give the media path, and the last such row wins.
        while (day.moveToNext())
            if (day.getInt(day.getColumnIndex("KEY_CELL_TYPE")) == 0)
                media = day.getString(day.getColumnIndex("KEY_MEDIA_PATH"));
        day.close();
        assertEquals("ptt1.amr", media);
        // The record saved above must be the only unread one.
        assertEquals(1, ptt.getUnreadCount());

        bobTeam.leave();
        // Waits until the leave has removed the account from team.getAllowedChannels().
        await(() -> !team.getAllowedChannels().contains("bob@ptt.example"));
        // Only the second client is disconnected here; the app's own session is ended by
        // stopServer.
        bob.disconnect(true);
    }

    @Test
    public void recordsOfSchemaVersionTwoStayAfterTheUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        // a version 2 history: the table before the lock index column, with one record
        app.getDatabasePath("ptt.db").getParentFile().mkdirs();
        // Opened directly rather than through PttDatabase, so no upgrade runs while the old schema
        // is being written.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ptt.db"), null);
        old.execSQL("CREATE TABLE ptt (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY_SERVER_ADDRESS TEXT, KEY_ACCOUNT TEXT,"
                + " KEY_CHANNEL_ID INTEGER, KEY_READ INTEGER, KEY_USERID TEXT, KEY_USERNAME TEXT, KEY_DATE TEXT, KEY_LOCATION TEXT,"
                + " KEY_MEDIA_PATH TEXT, KEY_DURATION INTEGER, KEY_CELL_TYPE INTEGER, KEY_CHANNEL_TYPE INTEGER, KEY_CHANNEL_NAME TEXT,"
                + " KEY_CHANNEL_ID_11 TEXT)");
        // Only the account and the media path are set; every other column of the row stays null.
        old.execSQL("INSERT INTO ptt (KEY_ACCOUNT, KEY_MEDIA_PATH) VALUES ('alice@ptt.example', 'ptt1.amr')");
        // setVersion stamps user_version 2, which the app's helper compares with its own version
        // to decide whether to upgrade.
        old.setVersion(2);
        old.close();

        // opened at version 4, the record is still there, with the lock index column
        Cursor rows = PttDatabase.getInstance(app).rawQuery6("SELECT KEY_MEDIA_PATH, KEY_LOCK_INDEX FROM ptt");
        assertTrue(rows.moveToFirst());
        assertEquals("ptt1.amr", rows.getString(0));
        rows.close();
    }

    @Test
    public void preferencesPersistForEachUser() {
        Context app = RuntimeEnvironment.getApplication();
        PTTRepository2 repository = PTTRepository2.initInstance(app);
        repository.getSessionRepository().setUserId("alice@ptt.example");
        PttPreferences settings = PttPreferences.getInstance(app);
        // loadAllPreferences reads the values of whichever user id is current, so it is called
        // again after every setUserId.
        settings.loadAllPreferences();
        settings.setSendLocation(true);

        repository.getSessionRepository().setUserId("bob@ptt.example");
        settings.loadAllPreferences();
        // A user who never set the option reads false.
        assertFalse(settings.isSendLocation());

        repository.getSessionRepository().setUserId("alice@ptt.example");
        settings.loadAllPreferences();
        // Switching back yields the stored true, so the second user's load did not overwrite the
        // first user's value.
        assertTrue(settings.isSendLocation());
    }
}
