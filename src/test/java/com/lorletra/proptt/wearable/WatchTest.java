package com.lorletra.proptt.wearable;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.ui.TeamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.channel.PttSessionTest.RecordingAudioTrack;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;

/**
 * The watch app (its own JVM, Watch) beside Alice's phone app, signed in and joined to Team with
 * Bob, a second SDK client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class WatchTest extends TeamTest {

    @Override
    protected void beforeSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the phone's own microphone is silent: what Bob hears is the watch's
        StandIn.toneMicrophone(() -> false);
        RecordingAudioTrack.voiced.set(0);
    }

    @Test
    public void showsTheUserAndOnePagePerSlotWhoseSwipeMovesThePhonesSlot() throws Exception {
        ProPttChannel field = await(() -> StandIn.channelInSlot(1002));
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        try (Watch watch = new Watch()) {
            // the slot in front, then the user's page before it, then the next slot
            watch.shows("[1001] Team", "2");
            watch.does("swipe 200");
            watch.shows("alice@ptt.example", "Online");
            watch.does("swipe -200");
            watch.does("swipe -200");
            watch.shows("[1002] Field");
            await(() -> repository.getForegroundChannel() == field);
        }
    }

    @Test
    public void holdingTheTalkButtonTalksThroughThePhoneAndShowsTheTalker() throws Exception {
        try (Watch watch = new Watch()) {
            watch.shows("[1001] Team", "2");
            // held: the phone takes the lock, Bob hears the watch's microphone; the talk time counts down
            watch.does("press btn_cover_lock");
            bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
            await(() -> RecordingAudioTrack.voiced.get() >= 16000);
            assertEquals("wear_lock_by_me", watch.does("image btn_cover_lock"));
            await(() -> Integer.parseInt(watch.does("text text_tot")) < 60);
            // released: the lock is free
            watch.does("release btn_cover_lock");
            bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example");
            await(() -> "wear_lock_un".equals(watch.does("image btn_cover_lock")));
            // Bob talks: the watch names him and counts his talk time down
            bobTeam.lockNormalChannel();
            watch.shows("Bob");
            assertEquals("wear_lock_by_other", watch.does("image btn_cover_lock"));
            await(() -> Integer.parseInt(watch.does("text text_tot")) < 60);
        }
    }
}
