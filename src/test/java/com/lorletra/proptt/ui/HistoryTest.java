package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.api.PTTConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import app.channel.PttSessionTest.Recorder;
import app.channel.PttSessionTest.RecordingAudioTrack;
import app.data.PttDatabase;
import app.model.ProPttChannel;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * PTT history: Alice signs in from the launcher against the server stand-in and joins channel
 * 1001; Bob, a second SDK client in it, talks with a tone on his microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class HistoryTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    private PTTClient bob;
    private PTTChannel bobTeam;
    private final Recorder bobEvents = new Recorder(), bobTeamEvents = new Recorder();
    private MainActivity main;
    private ProPttChannel team;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                // in real time (the SystemClock of the test does not wait), so a talk is as long as it lasts
                try {
                    Thread.sleep(length / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i + 1 < offset + length; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 300 * sample / 16000.0));
                    buffer[i] = (byte) v;
                    buffer[i + 1] = (byte) (v >> 8);
                }
                return length;
            }
        });
        RecordingAudioTrack.voiced.set(0);
        main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        team = StandIn.channelInSlot(1001);
        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        bob = StandIn.signInBob(bobEvents);
        bobTeam = StandIn.bobJoins(bob, bobEvents, bobTeamEvents, 1001);
    }

    @After
    public void tearDown() {
        if (bob != null)
            bob.disconnect(true);
        StandIn.stop(server);
    }

    /** The PTT records (not the days), as the history screen's day query finds them. */
    private static int records(int read) {
        Cursor rows = PttDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecordsOnDate(
                RuntimeEnvironment.getApplication(), new java.util.Date(System.currentTimeMillis() - 10 * 60000));
        int count = 0;
        while (rows.moveToNext())
            if (rows.getInt(rows.getColumnIndex("KEY_CELL_TYPE")) == 0 && rows.getInt(rows.getColumnIndex("KEY_READ")) == read)
                count++;
        rows.close();
        return count;
    }

    @Test
    public void heardTalkIsListedPlaysAndReplays() throws Exception {
        bobTeam.lockNormalChannel();
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);
        bobTeam.unlockNormalChannel();
        await(() -> records(0) == 1);

        // the history screen lists it unread; played, it sounds and is read
        main.findViewById(R.id.btn_ptt).performClick();
        PTTHistoryActivity history = follow(main, PTTHistoryActivity.class);
        ListView rows = history.findViewById(R.id.list_history);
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
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        await(() -> records(1) == 1);

        // the main screen's last-PTT button replays it
        RecordingAudioTrack.voiced.set(0);
        View lastPtt = main.findViewById(R.id.btn_window_noti_last_ptt);
        lastPtt.performClick();
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        // played to its end (the player's end tells the notification)
        await(() -> {
            long voiced = RecordingAudioTrack.voiced.get();
            Thread.sleep(400);
            return voiced == RecordingAudioTrack.voiced.get();
        });
    }

    @Test
    public void ownTalkIsRecordedOnlyWhenTheSettingSays() throws Exception {
        PttPreferences settings = PttPreferences.getInstance(main);
        View talk = main.findViewById(R.id.btn_cover_lock);
        for (boolean kept : new boolean[] {false, true}) {
            settings.setSaveSendingPttHistory(kept);
            long now = SystemClock.uptimeMillis();
            talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
            SystemClock.sleep(600);
            talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example");
            await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED);
            SystemClock.sleep(300);
            assertEquals(kept ? 1 : 0, records(1));
        }
    }

    @Test
    public void retentionScreenSavesOnlyAChoice() {
        PTTDeletionCycleSettingActivity retention = Robolectric.buildActivity(PTTDeletionCycleSettingActivity.class).setup().get();
        assertFalse(retention.findViewById(R.id.save_button).isEnabled());
    }
}



