/*
 * Exercises talking on the main screen: joining and leaving, holding the lock with the talk
 * button, hearing Bob, switching slots and channels, mute, speaker routing, speaker auto-off, VOX
 * and the master lock. Alice's microphone yields a tone or silence depending on the speaking flag.
 * Played audio is counted by the RecordingAudioTrack shadow's voiced counter, so hearing is
 * checked by that counter passing a threshold. Bob is a second SDK client whose events go to
 * Recorder instances and are awaited with their arguments; lock events carry 0 for the normal lock
 * and 1 for the master lock. Button state is read back from the drawable resource each button
 * shows.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.channel.PttSessionTest.Recorder;
import app.channel.PttSessionTest.RecordingAudioTrack;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * Talking from the main screen: Alice signs in from the launcher against the server stand-in and
 * joins, talks and listens with the screen's buttons; Bob is a second SDK client in the channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class TalkTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    private PTTClient bob;
    /**
     * bobEvents records events from Bob's client and bobChannelEvents those from his channel, such
     * as onLocked, onUnLocked and onLeaved.
     */
    private final Recorder bobEvents = new Recorder(), bobChannelEvents = new Recorder();
    /** What Alice's microphone hears: a tone, or silence. */
    private static volatile boolean speaking = true;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // The microphone reads speaking through the supplier, so a test switches the tone by
        // assigning the flag; volatile makes the change visible to other threads reading it.
        StandIn.toneMicrophone(() -> speaking);
        // Static state outlives a test, so speaking and the voiced counter are reset before each
        // one.
        speaking = true;
        RecordingAudioTrack.voiced.set(0);
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }

    /** Bob signs in as a second client and joins the channel. */
    private PTTChannel bobJoins(int channelId) {
        bob = StandIn.signInBob(bobEvents);
        return StandIn.bobJoins(bob, bobEvents, bobChannelEvents, channelId);
    }

    /**
     * dispatchTouchEvent goes through the view's touch handling, which performClick bypasses.
     * Press and release are separate calls, so a test can hold the button between them. Down time
     * and event time are both now, at point 10, 10 inside the view.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static void pressKey(MainActivity main, int keyCode) {
        main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static int image(ImageButton button) {
        // Returns the resource id the button's drawable was created from, for comparison with
        // R.drawable constants.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void joinTalkAndLeaveWithTheScreensButtons() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        ProPttChannel team = StandIn.channelInSlot(1001);
        TextView memberCount = main.findViewById(R.id.text_volume);

        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        await(() -> "1".contentEquals(memberCount.getText()));
        PTTChannel bobChannel = bobJoins(1001);
        await(() -> "2".contentEquals(memberCount.getText()));

        // hold the talk button: the lock is Alice's, Bob hears her microphone
        ImageButton talk = main.findViewById(R.id.btn_cover_lock);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Pressing makes Alice take the normal lock, index 0, which Bob's client then reports as
        // locked by someone else.
        bobChannelEvents.await("onLocked", bobChannel, 0, "alice@ptt.example", "Alice");
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE, bobChannel.getNormalLockStatus());
        await(() -> image(talk) == R.drawable.cover_lock_by_me);
        TextView talkTime = main.findViewById(R.id.text_tot);
        // The talk time shown must already be a number below the channel's tot, which shows the
        // countdown is running.
        await(() -> talkTime.getText().length() > 0 && Integer.parseInt(talkTime.getText().toString()) < team.getTot());
        // Played audio reaching 16000 on the voiced counter shows Alice's tone is being heard.
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);

        touch(talk, MotionEvent.ACTION_UP);
        bobChannelEvents.await("onUnLocked", bobChannel, 0, "alice@ptt.example");
        await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED);

        // leave with the same button
        main.findViewById(R.id.btn_connect).performClick();
        // The same connect button toggles, so this second click leaves the channel.
        await(() -> !team.isConnected());
        bobChannelEvents.await("onLeaved", bobChannel, "alice@ptt.example");
    }

    @Test
    public void bobsTalkShowsOnAlicesScreenAndPlays() throws Exception {
        // Bob joins before Alice signs in, so the count already reads 2 when she connects.
        PTTChannel bobChannel = bobJoins(1001);
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        ProPttChannel team = StandIn.channelInSlot(1001);
        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        // Bob was there before her
        TextView memberCount = main.findViewById(R.id.text_volume);
        await(() -> "2".contentEquals(memberCount.getText()));

        // Bob taking the lock must show his name, the locked-by-other image and his name in the
        // notice, and his voice must play.
        bobChannel.lockNormalChannel();
        ImageButton talk = main.findViewById(R.id.btn_cover_lock);
        TextView locker = main.findViewById(R.id.text_window_tot);
        await(() -> "Bob".contentEquals(locker.getText()) && image(talk) == R.drawable.cover_lock_by_other);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.text_window_noti_message)).getText().toString());
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);

        // pressing while he talks asks for no lock: the button shows the request waiting
        touch(talk, MotionEvent.ACTION_DOWN);
        // Pressing while Bob holds the lock shows the waiting image. Releasing returns to the
        // locked-by-other image, and Bob still holds the lock.
        await(() -> image(talk) == R.drawable.cover_lock_requesting);
        touch(talk, MotionEvent.ACTION_UP);
        await(() -> image(talk) == R.drawable.cover_lock_by_other);
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_ME, bobChannel.getNormalLockStatus());

        // the lock holder's label names him
        main.findViewById(R.id.text_cover_location).performClick();
        // Clicking the location label opens a dialog naming the lock holder and showing his id.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("bob@ptt.example", ((TextView) dialog.findViewById(R.id.fail_to_check_id)).getText().toString());

        bobChannel.unlockNormalChannel();
        // Once Bob unlocks, the button shows the unlocked image and Alice's channel reports the
        // lock free.
        await(() -> image(talk) == R.drawable.cover_lock_un);
        assertEquals(PTTConst.LOCK_STATE_UNLOCKED, team.getNormalLockStatus());
    }

    @Test
    public void slotsAndChannelsSwitchFromButtonsDrawerAndKeys() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        // Channel 1002 is awaited separately, since its slot may fill after 1001's.
        ProPttChannel team = StandIn.channelInSlot(1001), field = await(() -> StandIn.channelInSlot(1002));
        PTTRepository2 repository = PTTRepository2.initInstance(main);
        TextView name = main.findViewById(R.id.text_channel_name);
        // This array is indexed by getSlotType, so slot types 0, 1 and 2 must match buttons a, b
        // and c.
        int[] slotButtons = {R.id.btn_slot_a, R.id.btn_slot_b, R.id.btn_slot_c};

        // the slot buttons bring each slot's channel in front
        main.findViewById(slotButtons[field.getSlotType()]).performClick();
        await(() -> "Field".contentEquals(name.getText()));
        assertSame(field, repository.getCurrentChannel());
        main.findViewById(slotButtons[team.getSlotType()]).performClick();
        await(() -> "Team".contentEquals(name.getText()));
        assertSame(team, repository.getCurrentChannel());

        // the channel keys move to the next slot with a channel; with "skip disconnected
        // channels" on, to the next connected one only
        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        PttPreferences preferences = PttPreferences.getInstance(main);
        preferences.setSkipConnectedChannel(true);
        // Each key press is followed by starting the service so it handles the key. With skipping
        // on, the main looper is idled and team must still be in front, since field is not
        // connected.
        pressKey(main, 221);
        StandIn.startService(service);
        ShadowLooper.idleMainLooper();
        assertSame(team, repository.getCurrentChannel());
        preferences.setSkipConnectedChannel(false);
        pressKey(main, 221);
        StandIn.startService(service);
        // With skipping off, key 221 moves to field; key 220 then moves back to team.
        await(() -> repository.getCurrentChannel() == field && "Field".contentEquals(name.getText()));
        pressKey(main, 220);
        StandIn.startService(service);
        await(() -> repository.getCurrentChannel() == team && "Team".contentEquals(name.getText()));

        // the right drawer's list joins the channel picked into the slot in front, in place of
        // the one there
        int slot = team.getSlotType();
        // The slot in front is recorded so field can be checked to land in it.
        ListView list = main.findViewById(R.id.list_channels);
        // The adapter item that is the very field object is found, and the go layout on a newly
        // built view of its row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == field)
                list.getAdapter().getView(i, null, list).findViewById(R.id.layout_go).performClick();
        }
        // Field must take team's slot, connect and come to the front, while team is disconnected.
        await(() -> field.getSlotType() == slot && field.isConnected() && repository.getCurrentChannel() == field);
        await(() -> !team.isConnected() && "Field".contentEquals(name.getText()));
    }

    /** Alice signs in and joins 1001 with the connect button; Bob joins too. */
    private PTTChannel bothJoin(MainActivity main) throws Exception {
        ProPttChannel team = StandIn.channelInSlot(1001);
        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        return bobJoins(1001);
    }

    @Test
    public void muteSilencesTheChannelAndTheSpeakerButtonRoutesTheSound() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        PTTChannel bobChannel = bothJoin(main);
        ProPttChannel team = StandIn.channelInSlot(1001);

        main.findViewById(R.id.btn_mute).performClick();
        // The selected state shows mute is on.
        assertTrue(main.findViewById(R.id.btn_mute).isSelected());
        // The counter is reset so that only sound played while muted is counted.
        RecordingAudioTrack.voiced.set(0);
        bobChannel.lockNormalChannel();
        await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE);
        // A fixed real-time sleep gives playback time to produce sound if mute were off; the count
        // must stay at 0.
        Thread.sleep(1500);
        assertEquals(0, RecordingAudioTrack.voiced.get());
        bobChannel.unlockNormalChannel();
        await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED);
        // Bob's client too has the lock freed before he takes it again
        bobChannelEvents.await("onUnLocked", bobChannel);

        main.findViewById(R.id.btn_mute).performClick();
        assertFalse(main.findViewById(R.id.btn_mute).isSelected());
        bobChannel.lockNormalChannel();
        // Unmuted, Bob's voice must play again.
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);
        bobChannel.unlockNormalChannel();

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The starting speaker state is read rather than assumed. The click must flip it and show
        // the image for the other route: headset when the speaker was on, speaker when it was off.
        boolean speaker = audio.isSpeakerphoneOn();
        ImageButton speakerButton = main.findViewById(R.id.btn_cover_speaker);
        speakerButton.performClick();
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        assertEquals(speaker ? R.drawable.selector_cover_headset : R.drawable.selector_cover_speaker, image(speakerButton));
    }

    @Test
    public void speakerAutoOffTurnsTheSpeakerOffOnceAlicesLockSoundEnds() throws Exception {
        MainActivity main = StandIn.signInAndJoin(service);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        if (!audio.isSpeakerphoneOn())
            main.findViewById(R.id.btn_cover_speaker).performClick();
        // The speaker is turned on first if it was off, so its switching off below can be seen.
        assertTrue(audio.isSpeakerphoneOn());
        touch(main.findViewById(R.id.btn_cover_lock), MotionEvent.ACTION_DOWN);
        // Each poll idles the main looper by 100 ms so delayed tasks run, until the speaker turns
        // off after Alice's lock sound.
        await(() -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return !audio.isSpeakerphoneOn();
        });
    }

    @Test
    public void voxTakesTheLockWhileAliceSpeaksAndFreesItInSilence() throws Exception {
        // Alice is silent from the start, so VOX has no cause to take the lock before the test
        // speaks.
        speaking = false;
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        PttPreferences.getInstance(main).setVoxType(PttPreferences.VoxType.VOX_AUTO);
        PTTChannel bobChannel = bothJoin(main);
        ProPttChannel team = StandIn.channelInSlot(1001);
        View vox = main.findViewById(R.id.btn_vox);
        // The VOX button is awaited until enabled before the click turns VOX on for the channel.
        await(vox::isEnabled);
        vox.performClick();
        assertTrue(team.isVoxEnabled());

        // A full real second of silence with VOX on must leave the lock free.
        Thread.sleep(1000);
        assertEquals(PTTConst.LOCK_STATE_UNLOCKED, team.getNormalLockStatus());
        speaking = true;
        bobChannelEvents.await("onLocked", bobChannel, 0, "alice@ptt.example");
        // Alice's tone must reach the 8000 threshold on the voiced counter before the microphone
        // goes silent again.
        await(() -> RecordingAudioTrack.voiced.get() >= 8000);
        speaking = false;
        // Silence makes VOX free the lock, which Bob sees as unlocked.
        bobChannelEvents.await("onUnLocked", bobChannel, 0, "alice@ptt.example");
        await(() -> team.getNormalLockStatus() == PTTConst.LOCK_STATE_UNLOCKED);
    }

    @Test
    public void theOwnersMasterLockButtonTakesAndGivesBackTheMasterLock() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        PTTChannel bobChannel = bothJoin(main);
        View master = main.findViewById(R.id.btn_ptt_multi_lock);
        // The master lock button is awaited until enabled before it is pressed.
        await(master::isEnabled);
        touch(master, MotionEvent.ACTION_DOWN);
        // The master lock arrives as index 1 in Bob's onLocked, and his master lock status shows
        // it held by someone else.
        bobChannelEvents.await("onLocked", bobChannel, 1, "alice@ptt.example");
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE, bobChannel.getMasterLockStatus());
        touch(master, MotionEvent.ACTION_UP);
        bobChannelEvents.await("onUnLocked", bobChannel, 1, "alice@ptt.example");
    }
}
