/*
 * Checks the PTT history feature on top of TeamTest, where Alice is signed in to channel 1001 and
 * Bob is another client in it. What Alice's speaker plays is counted by
 * RecordingAudioTrack.voiced, which only grows, so every wait on audio resets it first. Progress
 * is read straight from PttDatabase by records, while the screens are driven by clicks. bobTalks
 * makes each heard record, and the tests then play, replay, delete or keep those records.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.channel.PttSessionTest.RecordingAudioTrack;
import app.data.PttDatabase;
import app.model2.PttPreferences;

/**
 * PTT history: Alice signs in from the launcher against the server stand-in and joins channel
 * 1001; Bob, a second SDK client in it, talks with a tone on his microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class HistoryTest extends TeamTest {

    @Override
    protected void beforeSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIn.toneMicrophone(() -> true);
        RecordingAudioTrack.voiced.set(0);
    }

    /** The PTT records (not the days), as the history screen's day query finds them. */
    private static int records(int read) {
        // The day asked for is the one of ten minutes ago, 10 × 60000 ms before now.
        Cursor rows = PttDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecordsOnDate(
                RuntimeEnvironment.getApplication(), new java.util.Date(System.currentTimeMillis() - 10 * 60000));
        int count = 0;
        // Rows of type 0 are the PTT records, not the day rows, and KEY_READ is 0 for unread and 1
        // for read, as the tests use it.
        while (rows.moveToNext())
            if (rows.getInt(rows.getColumnIndex("KEY_CELL_TYPE")) == 0 && rows.getInt(rows.getColumnIndex("KEY_READ")) == read)
                count++;
        // The cursor is closed on every call, because the tests call this over and over inside
        // polling loops.
        rows.close();
        return count;
    }

    /** Bob talks until Alice's speaker has played a second of him; his talk is her heard-th record unread. */
    private void bobTalks(int heard) throws Exception {
        // The reset makes the 16000 below count only this talk, which the doc comment gives as one
        // second of playback.
        RecordingAudioTrack.voiced.set(0);
        bobTeam.lockNormalChannel();
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);
        bobTeam.unlockNormalChannel();
        // Waiting for Bob's own unlock event puts the check after the talk has ended on his side
        // too.
        bobTeamEvents.await("onUnLocked", bobTeam);
        // heard is the total number of unread records expected after this talk, so a second talk
        // passes 2.
        await(() -> records(0) == heard);
    }

    private PTTHistoryActivity openHistory() {
        // btn_ptt opens the history screen, and follow returns that screen once it is started.
        main.findViewById(R.id.btn_ptt).performClick();
        return follow(main, PTTHistoryActivity.class);
    }

    /** Taps that row of the history screen's "more" menu. */
    private static void more(PTTHistoryActivity history, int item) throws Exception {
        // The menu button is tapped only once enabled; item is the position in the dialog's
        // more_list.
        View more = history.findViewById(R.id.img_more);
        await(more::isEnabled);
        more.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.more_list)).performItemClick(null, item, item);
    }

    @Test
    public void heardTalkIsListedPlaysAndReplays() throws Exception {
        bobTalks(1);

        // the history screen lists it unread; played, it sounds and is read
        PTTHistoryActivity history = openHistory();
        ListView rows = history.findViewById(R.id.list_history);
        // Finds the first PTT row in the listed cursor, skipping day rows; the lambda gives null
        // while none is listed.
        int record = await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Cursor row = (Cursor) rows.getAdapter().getItem(i);
                if (row.getInt(row.getColumnIndex("KEY_CELL_TYPE")) == 0)
                    return i;
            }
            return null;
        });
        RecordingAudioTrack.voiced.set(0);
        rows.performItemClick(null, record, record);
        // 8000 samples, half the 16000 that stands for a second, is taken as proof that the record
        // played.
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        // Playing the record marks it read, so exactly one read record is expected.
        await(() -> records(1) == 1);

        // the main screen's last-PTT button replays it
        RecordingAudioTrack.voiced.set(0);
        View lastPtt = main.findViewById(R.id.btn_window_noti_last_ptt);
        lastPtt.performClick();
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        playedToItsEnd();

        // the key, the notification and the widget ask the service for the same replay
        RecordingAudioTrack.voiced.set(0);
        // The same replay is asked for by starting the service with action.lastPTT for channel
        // 1001; 0 and 2 are the start flags and the start id.
        service.withIntent(new Intent(main, PTTService.class).setAction("action.lastPTT").putExtra("channelID", 1001)).startCommand(0, 2);
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        playedToItsEnd();
    }

    /** The replay goes on to its end (the player's end tells the notification). */
    private static void playedToItsEnd() throws Exception {
        // The wait ends only when the voiced count holds still over 400 ms, meaning playback has
        // stopped.
        await(() -> {
            long voiced = RecordingAudioTrack.voiced.get();
            Thread.sleep(400);
            return voiced == RecordingAudioTrack.voiced.get();
        });
    }

    @Test
    public void playAllPlaysTheDaysTalksInTurnAndTheDayIsDeleted() throws Exception {
        bobTalks(1);
        bobTalks(2);
        PTTHistoryActivity history = openHistory();
        // Item 1 plays all of the day's records, here both unread talks, one after the other.
        more(history, 1);
        // each talk is read as its turn comes
        await(() -> records(1) == 2);
        playedToItsEnd();

        // Item 3 asks to delete the day, and txt_delete_button confirms it, which leaves no PTT
        // rows, read or unread.
        more(history, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        assertEquals(0, records(0) + records(1));
    }

    @Test
    public void ownTalkIsRecordedOnlyWhenTheSettingSays() throws Exception {
        PttPreferences settings = PttPreferences.getInstance(main);
        View talk = main.findViewById(R.id.btn_cover_lock);
        // The false run comes first: had it saved a record, the true run's wait for exactly one
        // read record would not be met.
        for (boolean kept : new boolean[] {false, true}) {
            settings.setSaveSendingPttHistory(kept);
            long now = SystemClock.uptimeMillis();
            // Both events share one timestamp; the talk lasts as long as the sleep between the
            // down and up touches.
            talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
            Thread.sleep(600);
            talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example");
            // Alice's channel is awaited back to unlocked, so her talk has ended locally before
            // records are counted.
            await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED);
            if (kept)
                await(() -> records(1) == 1);
            else {
                // With no record to wait for, a short sleep gives a save the time to happen before
                // the test asserts that none did.
                Thread.sleep(300);
                assertEquals(0, records(1));
            }
        }
    }

    @Test
    public void keepingTheLastTenRecordsDropsTheOldest() throws Exception {
        // Save starts off until a row is chosen; row 12 keeps the last 10
        PTTDeletionCycleSettingActivity retention = Robolectric.buildActivity(PTTDeletionCycleSettingActivity.class).setup().get();
        View save = retention.findViewById(R.id.save_button);
        assertFalse(save.isEnabled());
        ListView rows = retention.findViewById(R.id.other_setting_list_view);
        // Row 12's own view is passed to the click, and choosing the row is what enables save.
        rows.performItemClick(rows.getAdapter().getView(12, null, rows), 12, 12);
        save.performClick();

        // Ten records are saved directly, and the final count shows that records(1) counts them as
        // read.
        for (int i = 0; i < 10; i++)
            team.savePttRecord(1, "alice@ptt.example", "Alice", "", "talk" + i + ".ptt", 1000, 0);
        bobTalks(1);
        // Ten read records plus Bob's unread one make eleven; keeping the last ten drops the
        // oldest read one, which leaves nine read.
        await(() -> records(1) == 9);
    }
}



